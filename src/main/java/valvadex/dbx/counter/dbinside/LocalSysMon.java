/*
 * The single instance keeps the previous /proc/stat counters between calls. Each addSysPerf call,
 * through either overload, therefore measures CPU over the interval since the call before it. Each
 * call runs sample, which rereads /proc/stat and /proc/meminfo, refreshes the float fields and
 * sets cpuOk and memOk. The caller then gets only the figures whose flag is set. Both entry points
 * are synchronized, so one caller's sample cannot be overwritten by another's before its results
 * are put.
 */
package valvadex.dbx.counter.dbinside;

import java.io.BufferedReader;
import java.io.FileReader;

import valvadex.dbx.Logger;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;

/**
 * CPU and memory use of this host, read from /proc, for the agent that runs inside the database
 * server. CPU figures are percentages of the time since the previous call (the first sample is
 * taken when the instance is made); memory_usage is the used share of MemTotal.
 */
public class LocalSysMon {
	private static LocalSysMon instance;

	public static synchronized LocalSysMon getIntance() {
		if (instance == null)
			instance = new LocalSysMon();
		return instance;
	}

	private long[] prevCpu;
	private float cpu, userCpu, sysCpu, ioWaitCpu, memUsage;
	private boolean cpuOk, memOk;

	private LocalSysMon() {
		// A null result from an unreadable file leaves prevCpu null, so the first sample only
		// stores its counters and gives no CPU figures.
		prevCpu = readCpu();
	}

	public synchronized void addSysPerf(DbRealCounterPack p) {
		sample();
		if (cpuOk) {
			p.put("", DbRealCounterPack.cpu, cpu);
			p.put("", DbRealCounterPack.user_cpu, userCpu);
			p.put("", DbRealCounterPack.sys_cpu, sysCpu);
			p.put("", DbRealCounterPack.iowait_cpu, ioWaitCpu);
		}
		if (memOk)
			p.put("", DbRealCounterPack.memory_usage, memUsage);
	}

	public synchronized void addSysPerf(TagCountPack tc) {
		sample();
		if (cpuOk) {
			tc.put("cpu", cpu);
			tc.put("user cpu", userCpu);
			tc.put("sys cpu", sysCpu);
			tc.put("iowait cpu", ioWaitCpu);
		}
		if (memOk)
			tc.put("memory", memUsage);
	}

	private void sample() {
		long[] now = readCpu();
		cpuOk = false;
		if (now != null && prevCpu != null) {
			// user nice system idle iowait irq softirq steal
			long total = 0;
			long[] d = new long[8];
			for (int i = 0; i < 8; i++) {
				d[i] = now[i] - prevCpu[i];
				total += d[i];
			}
			// Example: deltas user 30, system 10, idle 50, iowait 10 and all others 0 give a total
			// of 100. That yields user 30, sys 10, iowait 10 and cpu 100 - 60 = 40. The total is 0
			// when no tick has passed since the previous read, and the check skips the division.
			if (total > 0) {
				userCpu = (d[0] + d[1]) * 100f / total;
				sysCpu = (d[2] + d[5] + d[6]) * 100f / total;
				ioWaitCpu = d[4] * 100f / total;
				cpu = Math.max(0f, 100f - (d[3] + d[4]) * 100f / total);
				cpuOk = true;
			}
		}
		// A failed read keeps the older counters, so the next good read measures from them.
		if (now != null)
			prevCpu = now;

		memOk = false;
		long memTotal = -1, free = -1, available = -1, buffers = 0, cached = 0;
		try {
			BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"));
			try {
				String line;
				while ((line = r.readLine()) != null) {
					String[] f = line.split("\\s+");
					if (f.length < 2)
						continue;
					long v = Long.parseLong(f[1]);
					if (f[0].equals("MemTotal:"))
						memTotal = v;
					else if (f[0].equals("MemFree:"))
						free = v;
					else if (f[0].equals("MemAvailable:"))
						available = v;
					else if (f[0].equals("Buffers:"))
						buffers = v;
					else if (f[0].equals("Cached:"))
						cached = v;
				}
			} finally {
				r.close();
			}
		} catch (Exception e) {
			Logger.println("WA681", 600, "LocalSysMon /proc/meminfo: " + e);
		}
		// Without a MemAvailable line, free plus buffers plus cached stands in. For example,
		// MemTotal 8000000 with 2000000 available gives memUsage 75.
		if (available < 0 && free >= 0)
			available = free + buffers + cached;
		if (memTotal > 0 && available >= 0) {
			memUsage = (memTotal - available) * 100f / memTotal;
			memOk = true;
		}
	}

	private static long[] readCpu() {
		try {
			BufferedReader r = new BufferedReader(new FileReader("/proc/stat"));
			try {
				// The first line holds the summed counters. f[0] is its label, so counters start
				// at f[1], and counters past the end of a short line stay 0.
				String[] f = r.readLine().trim().split("\\s+");
				long[] v = new long[8];
				for (int i = 0; i < 8 && i + 1 < f.length; i++)
					v[i] = Long.parseLong(f[i + 1]);
				return v;
			} finally {
				r.close();
			}
		} catch (Exception e) {
			Logger.println("WA680", 600, "LocalSysMon /proc/stat: " + e);
		}
		return null;
	}
}
