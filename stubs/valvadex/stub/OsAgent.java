package valvadex.stub;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the OS agent (xos), which runs on the database host and can't be had here.
 * Every few seconds it sends this machine's own figures, read from /proc and the file system, to
 * the agent's xos port in the packets RecvOSInfo reads (little-endian: 4-byte tag, u16 body length,
 * u16 count, body): CPU, MEM2, DISK, NET, PRC2 and PCMD (processes and their command lines), DSKU
 * (disk usage, every twelfth round and after an INIT), then END. It answers INIT, FLLS (file list)
 * and GFIL (file contents) with the files named by -files (default: the files in
 * /var/log/postgresql and /var/log/mysql).
 * Usage: OsAgent [-host 127.0.0.1] [-port 3002] [-from ADDRESS] [-tcp] [-interval SECONDS] [-files A,B]
 * -from binds the socket to that local address, the one the agent's `xos` setting names.
 */
public class OsAgent implements Runnable {
	static final int MAX_BODY = 30000;

	String host = "127.0.0.1", from;
	int port = 3002, interval = 5;
	boolean tcp;
	List<String> files = new ArrayList<String>();

	DatagramSocket udp;
	Socket sock;
	OutputStream out;
	long[] cpuLast, diskLast, netLast;
	long timeLast;
	volatile boolean diskUsageDue;
	Map<Integer, long[]> procLast = new HashMap<Integer, long[]>();

	public static void main(String[] args) {
		new OsAgent(args).run();
	}

	public OsAgent(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("-tcp"))
				tcp = true;
			else if (a.equals("-host"))
				host = args[++i];
			else if (a.equals("-port"))
				port = Integer.parseInt(args[++i]);
			else if (a.equals("-from"))
				from = args[++i];
			else if (a.equals("-interval"))
				interval = Integer.parseInt(args[++i]);
			else if (a.equals("-files"))
				files.addAll(Arrays.asList(args[++i].split(",")));
		}
		if (files.isEmpty())
			for (String dir : new String[] { "/var/log/postgresql", "/var/log/mysql" }) {
				File[] list = new File(dir).listFiles();
				for (int i = 0; list != null && i < list.length; i++)
					if (list[i].isFile())
						files.add(list[i].getPath());
			}
	}

	public void run() {
		System.out.println("OS-agent stand-in: " + (tcp ? "TCP" : "UDP") + " to " + host + ":" + port
				+ (from == null ? "" : " from " + from) + ", every " + interval + " s, files " + files);
		try {
			if (!tcp) {
				udp = new DatagramSocket(new InetSocketAddress(from == null ? "0.0.0.0" : from, 0));
				reader();
			}
			sample();
			for (int round = 0;;) {
				Thread.sleep(interval * 1000L);
				try {
					if (tcp && out == null)
						connect();
					boolean diskUsage = round++ % 12 == 0 || diskUsageDue;
					diskUsageDue = false;
					System.out.println(sendRound(diskUsage));
				} catch (IOException e) {
					System.out.println("send: " + e);
					if (tcp) {
						sock.close();
						out = null;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("OS-agent stand-in stopped: " + e);
		}
	}

	void connect() throws IOException {
		sock = new Socket();
		if (from != null)
			sock.bind(new InetSocketAddress(from, 0));
		sock.connect(new InetSocketAddress(host, port), 3000);
		out = sock.getOutputStream();
		reader();
	}

	/** Answers the agent's requests on the socket the figures go out on. */
	void reader() {
		final Object s = tcp ? sock : udp;
		Thread t = new Thread() {
			public void run() {
				byte[] p = new byte[65536];
				try {
					DataInputStream in = tcp ? new DataInputStream(((Socket) s).getInputStream()) : null;
					while (true) {
						int len;
						if (tcp) {
							in.readFully(p, 0, 8);
							String tag = new String(p, 0, 4, StandardCharsets.ISO_8859_1);
							int n = (p[4] & 0xff) | (p[5] & 0xff) << 8;
							// as RecvOSInfo writes them: INIT's length counts its header, GFIL is a 277-byte buffer
							len = tag.equals("INIT") ? n : tag.equals("GFIL") ? 277 : 8 + n;
							in.readFully(p, 8, len - 8);
						} else {
							DatagramPacket d = new DatagramPacket(p, p.length);
							((DatagramSocket) s).receive(d);
							len = d.getLength();
						}
						try {
							answer(p, len);
						} catch (IOException e) {
							System.out.println("answer: " + e);
						}
					}
				} catch (IOException e) {
					System.out.println("requests: " + e);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	void answer(byte[] p, int len) throws IOException {
		String tag = new String(p, 0, 4, StandardCharsets.ISO_8859_1);
		ByteBuffer in = ByteBuffer.wrap(p, 0, len).order(ByteOrder.LITTLE_ENDIAN);
		if (tag.equals("INIT")) {
			System.out.println("INIT request: " + new String(p, 8, len - 8, StandardCharsets.UTF_8));
			send("INIT", 1, body(64).put("version=stand-in".getBytes(StandardCharsets.US_ASCII)));
			diskUsageDue = true; // the agent has just started listening
		} else if (tag.equals("FLLS")) {
			List<String> have = new ArrayList<String>();
			for (String f : files)
				if (new File(f).isFile())
					have.add(f);
			ByteBuffer b = body(264 * have.size());
			for (String f : have)
				text(b, f, 256).putLong(new File(f).length());
			send("FLLS", have.size(), b);
			System.out.println("FLLS request: " + have.size() + " files");
		} else if (tag.equals("GFIL")) {
			long begin = in.getLong(8);
			int size = Math.max(0, Math.min(in.getInt(16), MAX_BODY - 12));
			int end = 20;
			while (end < len && p[end] != 0)
				end++;
			String name = new String(p, 20, end - 20, StandardCharsets.UTF_8);
			byte[] data = new byte[0];
			if (files.contains(name) && new File(name).isFile()) {
				RandomAccessFile f = new RandomAccessFile(name, "r");
				try {
					f.seek(begin);
					data = new byte[(int) Math.max(0, Math.min(size, f.length() - begin))];
					f.readFully(data);
				} finally {
					f.close();
				}
			}
			send("GFIL", 1, body(12 + data.length).putLong(begin).putInt(data.length).put(data));
			System.out.println("GFIL request: " + name + " from " + begin + ", " + data.length + " bytes");
		} else {
			System.out.println(tag + " request ignored");
		}
	}

	synchronized void send(String tag, int count, ByteBuffer body) throws IOException {
		int n = body.position();
		ByteBuffer p = ByteBuffer.allocate(8 + n).order(ByteOrder.LITTLE_ENDIAN);
		p.put(tag.getBytes(StandardCharsets.US_ASCII)).putShort((short) n).putShort((short) count).put(body.array(), 0, n);
		if (tcp)
			out.write(p.array());
		else
			udp.send(new DatagramPacket(p.array(), p.capacity(), new InetSocketAddress(host, port)));
	}

	static ByteBuffer body(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** A NUL-padded text field of a fixed size. */
	static ByteBuffer text(ByteBuffer b, String s, int size) {
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		int n = Math.min(t.length, size - 1);
		return b.put(t, 0, n).put(new byte[size - n]);
	}

	/** One round: the counters as rates since the last round, then the processes and disk usage. */
	String sendRound(boolean diskUsage) throws IOException {
		long[] cpu0 = cpuLast, disk0 = diskLast, net0 = netLast;
		long time0 = timeLast;
		sample();
		long ms = Math.max(1, timeLast - time0);
		long total = Math.max(1, cpuLast[4] - cpu0[4]);
		ByteBuffer b = body(20);
		for (int i = 0; i < 4; i++)
			b.putInt((int) ((cpuLast[i] - cpu0[i]) * 10000 / total));
		b.putInt(Runtime.getRuntime().availableProcessors());
		send("CPU ", 5, b);
		String line = String.format("CPU user %.2f%% sys %.2f%% iowait %.2f%% idle %.2f%%", b.getInt(0) / 100.0,
				b.getInt(4) / 100.0, b.getInt(8) / 100.0, b.getInt(12) / 100.0);

		Map<String, Long> m = keyValues("/proc/meminfo");
		long buffcache = get(m, "Buffers") + get(m, "Cached") + get(m, "SReclaimable");
		long[] mem = { get(m, "MemTotal"), get(m, "MemFree"), get(m, "MemTotal") - get(m, "MemFree") - buffcache,
				buffcache, get(m, "SwapTotal"), get(m, "SwapFree"), get(m, "MemAvailable") };
		b = body(28);
		for (long v : mem)
			b.putInt((int) (v / 1024));
		send("MEM2", 7, b);
		line += " | MEM2 total " + mem[0] / 1024 + " MB free " + mem[1] / 1024 + " MB used " + mem[2] / 1024 + " MB";

		line += " | DISK" + rates("DISK", disk0, diskLast, ms) + " | NET" + rates("NET ", net0, netLast, ms);
		line += " | PRC2+PCMD " + sendProcesses(ms) + " processes";
		if (diskUsage)
			line += " | DSKU " + sendDiskUsage() + " mounts";
		send("END ", 0, body(0));
		return line + " | END";
	}

	String rates(String tag, long[] before, long[] now, long ms) throws IOException {
		ByteBuffer b = body(16);
		String s = "";
		for (int i = 0; i < 4; i++) {
			b.putInt((int) ((now[i] - before[i]) * 1000 / ms));
			s += " " + b.getInt(i * 4);
		}
		send(tag, 4, b);
		return s + "/s";
	}

	/** Cumulative counters: CPU ticks (user, sys, iowait, idle, total), disk and network. */
	void sample() throws IOException {
		String[] f = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
		long[] t = new long[9];
		for (int i = 1; i <= 8; i++)
			t[i] = Long.parseLong(f[i]);
		cpuLast = new long[] { t[1] + t[2], t[3] + t[6] + t[7], t[5], t[4], t[1] + t[2] + t[3] + t[4] + t[5] + t[6] + t[7] + t[8] };
		// whole disks only (those with a device), so partitions are not counted twice
		diskLast = new long[4];
		for (String l : Files.readAllLines(Paths.get("/proc/diskstats"))) {
			f = l.trim().split("\\s+");
			if (new File("/sys/block/" + f[2] + "/device").exists()) {
				diskLast[0] += Long.parseLong(f[3]);
				diskLast[1] += Long.parseLong(f[5]) * 512;
				diskLast[2] += Long.parseLong(f[7]);
				diskLast[3] += Long.parseLong(f[9]) * 512;
			}
		}
		netLast = new long[4];
		for (String l : Files.readAllLines(Paths.get("/proc/net/dev"))) {
			int c = l.indexOf(':');
			if (c < 0 || l.substring(0, c).trim().equals("lo"))
				continue;
			f = l.substring(c + 1).trim().split("\\s+");
			netLast[0] += Long.parseLong(f[0]);
			netLast[1] += Long.parseLong(f[1]);
			netLast[2] += Long.parseLong(f[8]);
			netLast[3] += Long.parseLong(f[9]);
		}
		timeLast = System.currentTimeMillis();
	}

	/** PRC2 rows (57 bytes each) of the busiest processes, then PCMD with their command lines in the same order. */
	int sendProcesses(long ms) throws IOException {
		double uptime = Double.parseDouble(new String(Files.readAllBytes(Paths.get("/proc/uptime"))).split(" ")[0]);
		List<ByteBuffer> found = new ArrayList<ByteBuffer>(); // a row, then the command line
		Map<Integer, long[]> now = new HashMap<Integer, long[]>();
		for (String name : new File("/proc").list()) {
			if (!name.matches("\\d+"))
				continue;
			int pid = Integer.parseInt(name);
			String dir = "/proc/" + pid + "/", stat, cmd;
			try {
				stat = new String(Files.readAllBytes(Paths.get(dir + "stat")), StandardCharsets.ISO_8859_1);
				cmd = new String(Files.readAllBytes(Paths.get(dir + "cmdline")), StandardCharsets.UTF_8).replace('\0', ' ').trim();
			} catch (IOException e) {
				continue; // ended meanwhile
			}
			String comm = stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')'));
			String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
			Map<String, Long> status = keyValues(dir + "status"), io = keyValues(dir + "io");
			long ticks = Long.parseLong(f[11]) + Long.parseLong(f[12]);
			long[] cur = { ticks, get(io, "read_bytes"), get(io, "write_bytes") }, last = procLast.get(pid);
			now.put(pid, cur);
			if (last == null)
				last = cur;
			byte[] c = (cmd.isEmpty() ? "[" + comm + "]" : cmd).getBytes(StandardCharsets.UTF_8);
			ByteBuffer r = body(57 + Math.min(c.length, 512));
			r.putInt(pid).putInt((int) get(status, "Uid")).putInt((int) (ticks / 100))
					.putInt((int) ((cur[0] - last[0]) * 100000 / ms)) // hundredths of a per cent, at 100 ticks a second
					.putInt((int) (uptime - Long.parseLong(f[19]) / 100.0)).putInt((int) get(status, "VmSize"))
					.putInt((int) get(status, "VmRSS")).putInt((int) get(keyValues(dir + "smaps_rollup"), "Pss"))
					.putInt((int) ((cur[1] - last[1]) * 1000 / ms)).putInt((int) ((cur[2] - last[2]) * 1000 / ms))
					.put((byte) f[0].charAt(0));
			text(r, comm, 16).put(c, 0, r.remaining());
			found.add(r);
		}
		procLast = now;
		Collections.sort(found, new Comparator<ByteBuffer>() {
			public int compare(ByteBuffer a, ByteBuffer b) {
				return b.getInt(12) - a.getInt(12);
			}
		});
		ByteBuffer rows = body(MAX_BODY), cmds = body(MAX_BODY);
		int count = 0, cmdCount = 0;
		for (int i = 0; i < found.size() && rows.remaining() >= 57; i++) {
			byte[] r = found.get(i).array();
			rows.put(r, 0, 57);
			if (cmdCount == count++ && cmds.remaining() >= r.length - 55) {
				cmds.putShort((short) (r.length - 57)).put(r, 57, r.length - 57);
				cmdCount++;
			}
		}
		send("PRC2", count, rows);
		send("PCMD", cmdCount, cmds);
		return count;
	}

	/** DSKU rows (632 bytes each) from /proc/self/mountinfo, for file systems on a device or overlay. */
	int sendDiskUsage() throws IOException {
		ByteBuffer b = body(MAX_BODY);
		int count = 0;
		Set<String> seen = new HashSet<String>();
		for (String l : Files.readAllLines(Paths.get("/proc/self/mountinfo"))) {
			String[] f = l.split(" ");
			int dash = Arrays.asList(f).indexOf("-");
			String point = f[4], fstype = f[dash + 1], source = f[dash + 2];
			File mount = new File(point);
			if (!(source.startsWith("/") || fstype.equals("overlay")) || mount.getTotalSpace() < 1 << 20
					|| !seen.add(point) || b.remaining() < 632)
				continue;
			String optional = String.join(" ", Arrays.copyOfRange(f, 6, dash));
			b.putInt(Integer.parseInt(f[0])).putInt(Integer.parseInt(f[1]));
			text(b, f[2], 16);
			text(b, f[3], 128);
			text(b, point, 128);
			text(b, f[5], 64);
			text(b, optional, 64);
			text(b, fstype, 16);
			text(b, source, 128);
			text(b, f[dash + 3], 64);
			b.putLong(mount.getTotalSpace()).putLong(mount.getFreeSpace());
			count++;
		}
		send("DSKU", count, b);
		return count;
	}

	/** "Name: number ..." lines, e.g. /proc/meminfo (kB), /proc/PID/status, io, smaps_rollup; {} if unreadable. */
	static Map<String, Long> keyValues(String path) {
		Map<String, Long> m = new HashMap<String, Long>();
		try {
			for (String l : Files.readAllLines(Paths.get(path), StandardCharsets.ISO_8859_1)) {
				int c = l.indexOf(':');
				String[] v = l.substring(c + 1).trim().split("\\s+");
				if (c > 0 && v[0].matches("\\d+"))
					m.put(l.substring(0, c), Long.parseLong(v[0]));
			}
		} catch (IOException e) {
		}
		return m;
	}

	static long get(Map<String, Long> m, String key) {
		Long v = m.get(key);
		return v == null ? 0 : v;
	}
}
