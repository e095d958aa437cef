/*
 * Reports ASE CPU usage as a percentage on each call to process(pack, tags). It reads the server's
 * cumulative busy, idle and I/O busy tick counters and compares them with the values kept from the
 * previous call. The previous totals are static, so every instance shares one baseline. The result
 * goes into the first tag pack under "cpu". The constructor reads debug flags and the I/O-as-busy
 * option from Configure, and the two single-pack process methods do nothing.
 */
package valvadex.dbx.counter.task.sap_ase;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.MapValue;
import valvadex.util.LongKeyMap;

public class SapASEOSStat implements IDBCounterTask {
	static String sqlMonEngine = "select /* ValvaDex10O#1 */ EngineNumber, CPUTime, SystemCPUTime, UserCPUTime, IdleCPUTime, ProcessesAffinitied, StartTime from monEngine where Status='online'";

	static String sqlCpu = "select /* ValvaDex10O#3 */ @@cpu_busy, @@idle, @@io_busy";

	static MapValue prevValueMap = new MapValue();

	static LongKeyMap<CPUMetrics> engineMap = new LongKeyMap<CPUMetrics>();

	static int currI;
	static int prevI, deltaI;
	static long currL;
	static long prevL, deltaL, tempL;

	static long read_deltaL, write_deltaL, iotime_deltaL, cputime_deltaL, syscputime_deltaL, usercputime_deltaL,
			idlecputime_deltaL;

	private static int first = 0;
	private static boolean firstLoad = true;
	private static long last_check = 0;
	private static long last_date = 0;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	private static boolean debugdetail = false;
	private static boolean debugInfo = false;
	
	private static boolean include_cpu_io = true;
	/**
	 * Cumulative counters from the last call. Both start at zero, so the first ratio covers the
	 * counters' whole accumulated totals.
	 */
	private static long prevCpu_busy = 0;
	private static long prevTotal = 0;

	public SapASEOSStat() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		if ((conf.debug & Configure.debugDetail) != 0)
			debugdetail = true;
		if ((conf.debug & Configure.debugInfo) != 0)
			debugInfo = true;

		// whether I/O busy time counts as CPU busy time
		include_cpu_io = conf.include_cpu_io;
	}

	public void init() {
		last_check = 0;
		last_date = 0;

		firstLoad = true;
	}

	public void process(TagCountPack p) {
	}

	public void process(DbRealCounterPack p) {

	}

	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		if (firstLoad) {
			firstLoad = false;
		}
		
		DaoProxy.read1(sqlCpu, new H2<String,ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				
				long cpu_busy = rs.getLong(1);
				long idle = rs.getLong(2);
				long io_busy = rs.getLong(3);
				
				long total_cpu = 0L;

				// whether I/O busy time counts as CPU busy time
				if (include_cpu_io) {
					// Example with include_cpu_io: busy 30, idle 60 and io 10 give a total of 100
					// and a busy count of 40.
					total_cpu = cpu_busy + idle + io_busy;
					cpu_busy += io_busy;
				} else {
					total_cpu = cpu_busy + idle;
				}

				long delta_cpu_busy = cpu_busy - prevCpu_busy;
				long delta_total = total_cpu - prevTotal;

				// Share of elapsed ticks spent busy. If busy grew by 4 and the total by 20 since
				// the last call, usage is 4*100/20 = 20.0.
				float cpuUsage = (float) (delta_cpu_busy * 100.0 / delta_total);
				
				// The baselines are updated only after the computation, so the next call measures
				// just the new interval.
				prevCpu_busy = cpu_busy;
				prevTotal = total_cpu;
				
				// tcList must hold at least one pack, because the value is written to index 0.
				tcList[0].put("cpu", cpuUsage);
				return;
			}
		});

	}
}
