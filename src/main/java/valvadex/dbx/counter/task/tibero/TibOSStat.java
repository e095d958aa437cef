/*
 * Turns Tibero's cumulative host CPU counters in v$osstat2 into percentages on each call: total
 * busy, user, system and I/O wait, each as a share of idle plus busy time since the previous call.
 * On the first call, or the next one after init, it looks up the stat ids and baseline values by
 * name and builds an IN-list query from those ids. It uses the older column and names when
 * TibInfo.version is below 6006. Every call then reads current values, derives deltas, rolls
 * current into previous and puts the four figures into the pack. All state is static, so every
 * instance shares one baseline, and TibInfo.Init must have set the version first.
 */
package valvadex.dbx.counter.task.tibero;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;

public class TibOSStat implements IDBCounterTask
{
	static String sql_index = "select id,stat_name,value from v$osstat2";
	static String sql_index5 = "select id,name,value from v$osstat2";
	static String sql;
	static String sql_SRC = "select id,value from v$osstat2 where id in (";
	static String strStatNo;
	static long num_cpus = 0;
	static long physical_memory_bytes = 0;
	
	/**
	 * Each id and prev/cur pair tracks one counter. The delta is cur minus the prev from the last
	 * call, and it keeps its old value when no row for that id comes back.
	 */
	static int idleTimeIdx = 0;
	static long prevIdleTime, curIdleTime, idleTimeDelta = 0;
	static int busyTimeIdx = 0;
	static long prevBusyTime, curBusyTime, busyTimeDelta = 0;
	static int userTimeIdx = 0;
	static long prevUserTime, curUserTime, userTimeDelta = 0;
	static int sysTimeIdx = 0;
	static long prevSysTime, curSysTime, sysTimeDelta = 0;
	static int ioWaitTimeIdx = 0;
	static long prevIoWaitTime, curIoWaitTime, ioWaitTimeDelta = 0;
	
	private static boolean firstLoad = true;
	static String debugStr;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse = 0;
	private static int debugtimingperiod = 0;
	
	/**
	 * Reads debug bits from Configure into static flags. Either timing bit also turns on begin/end
	 * logging. The plain timing bit wins over the one-minute variant, which sets debugtimingperiod
	 * to 1 to limit how many calls are timed.
	 */
	public TibOSStat() {
		Configure conf = Configure.getInstance();
		if( (conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if( (conf.debug & Configure.debugTiming) != 0 ) {
			debugbeginend = true;
			debugtiming = true;
		} else if( (conf.debug & Configure.debugTiming1Min) != 0 ) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
	}
	
	/**
	 * Makes the next process call rediscover the ids and reseed the baselines.
	 */
	public void init() {
		firstLoad = true;
	}

	
	public void process(TagCountPack pack) {
	
	
	}

	

	public void process(DbRealCounterPack pack) {
		
		// Discovery also seeds the prev values, so the deltas on this same call cover only the
		// moments between the two queries.
		if( firstLoad ) {
			firstLoad = false;
			
			Logger.sysout(sql_index);
			strStatNo = "";
			if (TibInfo.version < 6006) {
				DaoProxy.read1(sql_index5, new H2<String,ResultSet>() {
					@Override
					public void process(String dummydbname,ResultSet rs) throws Exception {
						int osStatId = rs.getInt(1);
						String name = rs.getString(2);
						long value = rs.getLong(3);
						
						if (name.equals("CPUS"))
							num_cpus = value;
						else if (name.equals("PHYSICAL_MEMORY_BYTES"))
							physical_memory_bytes = value;
						else if (name.equals("IDLE_CPU_TIME")) {
							idleTimeIdx = osStatId;
							prevIdleTime = value;
						} else if (name.equals("BUSY_CPU_TIME")) {
							busyTimeIdx = osStatId;
							prevBusyTime = value;
						} else if (name.equals("USER_CPU_TIME")) {
							userTimeIdx = osStatId;
							prevUserTime = value;
						} else if (name.equals("SYS_CPU_TIME")) {
							sysTimeIdx = osStatId;
							prevSysTime = value;
						} else if (name.equals("IOWAIT_CPU_TIME")) {
							ioWaitTimeIdx = osStatId;
							prevIoWaitTime = value;
						}
						
						// matches needs the whole name to match; strStatNo collects the ids as
						// "a,b,c" for the IN list.
						if (name.matches("IDLE_CPU_TIME|BUSY_CPU_TIME|USER_CPU_TIME|SYS_CPU_TIME|IOWAIT_CPU_TIME")) {
							if (!strStatNo.isEmpty())
								strStatNo += ",";
							strStatNo += osStatId;
						}
						
						Logger.sysout("Index: " + osStatId + " : " + name);
					}
	
				});
			} else {
				DaoProxy.read1(sql_index, new H2<String,ResultSet>() {
					@Override
					public void process(String dummydbname,ResultSet rs) throws Exception {
						int osStatId = rs.getInt(1);
						String statName = rs.getString(2);
						long value = rs.getLong(3);
						
						if (statName.equals("NUM_CPUS"))
							num_cpus = value;
						else if (statName.equals("PHYSICAL_MEMORY_BYTES"))
							physical_memory_bytes = value;
						else if (statName.equals("IDLE_TIME")) {
							idleTimeIdx = osStatId;
							prevIdleTime = value;
						} else if (statName.equals("BUSY_TIME")) {
							busyTimeIdx = osStatId;
							prevBusyTime = value;
						} else if (statName.equals("USER_TIME")) {
							userTimeIdx = osStatId;
							prevUserTime = value;
						} else if (statName.equals("SYS_TIME")) {
							sysTimeIdx = osStatId;
							prevSysTime = value;
						} else if (statName.equals("IOWAIT_TIME")) {
							ioWaitTimeIdx = osStatId;
							prevIoWaitTime = value;
						}
						
						if (statName.matches("IDLE_TIME|BUSY_TIME|USER_TIME|SYS_TIME|IOWAIT_TIME")) {
							if (!strStatNo.isEmpty())
								strStatNo += ",";
							strStatNo += osStatId;
						}
						
						Logger.sysout("Index: " + osStatId + " : " + statName);
					}
	
				});
			}
			
			// When no time stat is found, firstLoad stays true, so discovery is tried again on the
			// next call.
			if (strStatNo.isEmpty()) firstLoad = true;
			Logger.sysout("StatNo : " + strStatNo);
			sql = sql_SRC + strStatNo + ")";
		}
		
		if( debugbeginend ) {
			if( debugtiming ) {
				if( debugtimingperiod > 0 ) {
					// Post-increment check: calls that see period values 1 to 20 are timed, and
					// the call that sees 21 turns all debug logging off for good.
					if( debugtimingperiod++ > 20 ) {
						debugbeginend = false;
						debugtiming = false;
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA902", "TibOSStat query begin");
					}
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "TibOSStat query begin");
				}
			} else {
				Logger.printlnf("WA902", "TibOSStat query begin");
			}
		}

		
		DaoProxy.read1(sql, new H2<String,ResultSet>() {
			@Override
			public void process(String dummydbname,ResultSet rs) throws Exception {
				int osStatId = rs.getInt(1);
				long value = rs.getLong(2);
				if (osStatId == idleTimeIdx) {
					idleTimeDelta = value - prevIdleTime;
					curIdleTime = value;
				} else if (osStatId == busyTimeIdx) {
					busyTimeDelta = value - prevBusyTime;
					curBusyTime = value;
				} else if (osStatId == userTimeIdx) {
					userTimeDelta = value - prevUserTime;
					curUserTime = value;
				} else if (osStatId == sysTimeIdx) {
					sysTimeDelta = value - prevSysTime;
					curSysTime = value;
				} else if (osStatId == ioWaitTimeIdx) {
					ioWaitTimeDelta = value - prevIoWaitTime;
					curIoWaitTime = value;
				}
			}
		});
		
		// Percentages use idle plus busy as the base, floored at 1 to avoid dividing by zero. Idle
		// 300 and busy 100 give 400, so cpu is 25, and a user delta of 60 gives 15.
		long totalTimeDelta = idleTimeDelta + busyTimeDelta;
		if (totalTimeDelta <= 0)
			totalTimeDelta = 1;
		
		float cpu = busyTimeDelta * 100f / totalTimeDelta;
		
		float userCpu = userTimeDelta * 100f / totalTimeDelta;
		float sysCpu = sysTimeDelta * 100f / totalTimeDelta;
		float ioWaitCpu = ioWaitTimeDelta * 100f / totalTimeDelta;
		
		// Out-of-range values are only logged with their raw counters; they are still put into the
		// pack below.
		if (cpu > 100 || cpu < 0 || userCpu > 100 || userCpu < 0 || sysCpu > 100 || sysCpu < 0
				|| ioWaitCpu > 100 || ioWaitCpu < 0)	// log out-of-range values
		{
			Logger.printlnf("WA401", "cpu/user/sys/io: " + cpu + "/" + userCpu + "/" + sysCpu + "/" + ioWaitCpu
					+ "\n\tidle: " + curIdleTime + "/" + prevIdleTime + ", busy: " + curBusyTime + "/" + prevBusyTime
					+ ", user: " + curUserTime + "/" + prevUserTime + ", sys: " + curSysTime + "/" + prevSysTime
					+ ", io: " + curIoWaitTime + "/" + prevIoWaitTime);
		}
		
		// Current values become the baseline for the next call's deltas.
		prevIdleTime = curIdleTime;
		prevBusyTime = curBusyTime;
		prevUserTime = curUserTime;
		prevSysTime = curSysTime;
		prevIoWaitTime = curIoWaitTime;
		

		if (debugbeginend) {
			if( debugtiming ) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			} 
			Logger.printlnf("WA903", "TibOSStat query end.  CPU: " +  cpu + "  User: " + userCpu + "  Sys: " + sysCpu 
							+ " IO: " + ioWaitCpu		
							+ (debugtiming ? "  elapse: " + timeElapse : ""));
		}

		pack.put("", DbRealCounterPack.cpu, cpu);
		pack.put("", DbRealCounterPack.user_cpu, userCpu);
		pack.put("", DbRealCounterPack.sys_cpu, sysCpu);
		pack.put("", DbRealCounterPack.iowait_cpu, ioWaitCpu);
	}
	
	public void process(DbRealCounterPack pack, TagCountPack[] tagCountPack) {
	} 
	
}
