/*
 * Samples the database's OS statistics view and turns it into CPU and memory percentages for
 * counter packs. At most every ten minutes, and only when the day number has changed, an index
 * query reads every stat row. That query records the ids and starting values of six stats and
 * builds the per-sample query from those ids. Both `DbRealCounterPack` overloads share this static
 * state. Each call then runs the per-sample query, takes each cumulative time counter's difference
 * from its previous reading, and writes percentages over idle plus busy time. If the index query
 * finds none of the six stats, sampling stops until `init` runs again.
 */
package valvadex.dbx.counter.task.oracle;

import java.math.BigDecimal;
import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.DateUtil;

public class OraOSStat implements IDBCounterTask {

	/**
	 * The index query returns id, name and value for every stat. `sql_SRC` is only a prefix; the
	 * id list and a closing parenthesis are appended to build `sql`.
	 */
	static String sql_index = "select /* ValvaDex3E#3 */ osstat_id,stat_name,value from v$osstat";
	static String sql;
	static String sql_SRC = "select /* ValvaDex3E#4 */ osstat_id,value from v$osstat where osstat_id in (";
	/**
	 * Comma-separated ids of the six stats of interest, rebuilt on each index reload; for example,
	 * ids 1 and 2 give "1,2".
	 */
	static String strStatNo;

	static long num_cpus = 0L;
	static long physical_memory_bytes = 0L;
	
	/**
	 * Each time stat has three fields: the id found by the index query, the last cumulative
	 * reading, and the difference between the last two readings. Busy, user, sys and iowait time
	 * follow the same pattern.
	 */
	static int idleTimeIdx = 0;
	static BigDecimal idleTime;
	static long idleTimeDelta = 0L;

	static int busyTimeIdx = 0;
	static BigDecimal busyTime;
	static long busyTimeDelta = 0L;
	
	static int userTimeIdx = 0;
	static BigDecimal userTime;
	static long userTimeDelta = 0L;

	static int sysTimeIdx = 0;
	static BigDecimal sysTime;
	static long sysTimeDelta = 0L;

	static int ioWaitTimeIdx = 0;
	static BigDecimal ioWaitTime;
	static long ioWaitTimeDelta = 0L;
	
	/**
	 * Free memory is a gauge rather than a counter, so its raw value is stored and no difference
	 * is taken.
	 */
	static int freeMemoryBytesIdx = 0;
	static long freeMemoryBytes = 0L;

	/**
	 * `last_check` holds the pack time of the last ten-minute check. `last_date` holds the day
	 * number of the last index reload.
	 */
	private static long last_check = 0;
	private static long last_date = 0;

	static String debugStr;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static boolean debugtiming2 = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	/**
	 * Gate for both overloads; false after an index reload finds no matching stats.
	 */
	private static boolean getOSStat = true;

	/**
	 * Maps debug flag bits onto the static switches. `debugTimingDebug` turns on all three
	 * switches. `debugTiming1Min` turns on timing with a period counter of 1, which limits timed
	 * logging to 20 samples before both switches are cleared.
	 */
	public OraOSStat() {
		Configure conf = Configure.getInstance();
		if ( (conf.debug & Configure.debugBeginEnd) != 0 || (conf.debug & Configure.debugTimingDebug) != 0) {
			debugbeginend = true;
		}
		
		if ((conf.debug & Configure.debugTimingDebug) != 0) {
			debugtiming2 = true;
		}
		
		if ((conf.debug & Configure.debugTiming) != 0 || (conf.debug & Configure.debugTimingDebug) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		
	}

	/**
	 * Zeroing both markers makes the next `process` call pass the ten-minute check and the day
	 * check, so the index query reruns and the baselines are reset.
	 */
	public void init() {
		last_check = 0;
		last_date = 0;
		getOSStat = true;
	}


	/**
	 * Tag-only packs get no OS statistics here.
	 */
	public void process(TagCountPack p) {

	}

	public void process(DbRealCounterPack p) {

		// Once disabled, returns without writing anything into the pack.
		if ( !getOSStat ) return;
		
		// 10 * 60000 ms is ten minutes, measured on the pack's own time rather than the wall
		// clock.
		if (p.time - last_check > 10 * 60000) {
			last_check = p.time;

			// Integer division gives a day number, so the index is reloaded at most once per
			// change of day number.
			long today = DateUtil.now() / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;

				Logger.sysout(sql_index);
				
				// Cleared before the reload so that ids from a previous reload do not accumulate.
				strStatNo = "";
				
				// The callback handles one row at a time. Storing the value as a baseline means
				// the first sample's differences are measured from the time of the index query.
				DaoProxy.read1(sql_index, new H2<String, ResultSet>() {
					public void process(String dbname, ResultSet rs) throws Exception {
						
						int osStatId = rs.getInt(1);
						String statName = rs.getString(2);
						BigDecimal value = rs.getBigDecimal(3);

						if (statName.equals("NUM_CPUS")) {
							num_cpus = value.longValue();
						} else if (statName.equals("PHYSICAL_MEMORY_BYTES")) {
							physical_memory_bytes = value.longValue();
						} else if (statName.equals("IDLE_TIME")) {
							idleTimeIdx = osStatId;
							idleTime = value;
						} else if (statName.equals("BUSY_TIME")) {
							busyTimeIdx = osStatId;
							busyTime = value;
						} else if (statName.equals("USER_TIME")) {
							userTimeIdx = osStatId;
							userTime = value;
						} else if (statName.equals("SYS_TIME")) {
							sysTimeIdx = osStatId;
							sysTime = value;
						} else if (statName.equals("IOWAIT_TIME")) {
							ioWaitTimeIdx = osStatId;
							ioWaitTime = value;
						} else if (statName.equals("FREE_MEMORY_BYTES")) {
							freeMemoryBytesIdx = osStatId;
						}

						// `matches` tests the whole name against the alternatives. `NUM_CPUS` and
						// `PHYSICAL_MEMORY_BYTES` are therefore read only at index time and never
						// sampled.
						if (statName.matches("IDLE_TIME|BUSY_TIME|USER_TIME|SYS_TIME|IOWAIT_TIME|FREE_MEMORY_BYTES")) {
							if ( !strStatNo.isEmpty() ) strStatNo += ",";
							strStatNo += osStatId;	
						}
	
						Logger.sysout("Index: " + osStatId  + " : " + statName );
					}
	
				});

				Logger.sysout("OSStatNo : " + strStatNo );

				// For example, ids 1, 2 and 3 give "... where osstat_id in (1,2,3)".
				sql = sql_SRC + strStatNo + ")";

			}
			// In this overload the check runs at every ten-minute check, not only after a reload.
			// An empty list would otherwise produce an "in ()" query.
			if ( strStatNo.isEmpty() ) {
				getOSStat = false;
				return;
			}
			getOSStat = true;
		}

		if (debugbeginend) {
			if (debugtiming) {
				// A period of zero or less times every call. Otherwise the counter lets values 1
				// through 20 pass, and on the 21st call all begin/end logging is turned off.
				if ( (debugtimingperiod <= 0) || (debugtimingperiod++ <= 20) ) {
					timeElapse = System.currentTimeMillis();
				} else {
					debugbeginend = false;
					debugtiming = false;
				}
			}

			// debugbeginend is false here only when timing was just switched off
			if (debugbeginend && !debugtiming2) Logger.printlnf("WA902", "OraOSStat query begin");
		}


		// Each row is matched to a stat by id. The difference is the current cumulative value
		// minus the stored one, and the stored value is then replaced so the next call measures
		// from here.
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dbname, ResultSet rs) throws Exception {
				int osStatId = rs.getInt(1);
				BigDecimal value = rs.getBigDecimal(2);
				
				if ( osStatId == idleTimeIdx ) {
					idleTimeDelta = value.subtract(idleTime).longValue();
					idleTime = value;
				} else if ( osStatId == busyTimeIdx ) {
					busyTimeDelta = value.subtract(busyTime).longValue();
					busyTime = value;
				} else if ( osStatId == userTimeIdx ) {
					userTimeDelta = value.subtract(userTime).longValue();
					userTime = value;
				} else if ( osStatId == sysTimeIdx ) {
					sysTimeDelta = value.subtract(sysTime).longValue();
					sysTime = value;
				} else if ( osStatId == ioWaitTimeIdx ) {
					ioWaitTimeDelta = value.subtract(ioWaitTime).longValue();
					ioWaitTime = value;
				} else if ( osStatId == freeMemoryBytesIdx ) {
					freeMemoryBytes = value.longValue();
				}

			}
		});

		// Idle plus busy time is the denominator; it is clamped to 1 to avoid division by zero
		// when nothing changed. Example: idle 300, busy 100, user 60, sys 30, iowait 10 give a
		// total of 400, cpu 25.0, user 15.0, sys 7.5, busy 25.0 and iowait 2.5.
		long totalTimeDelta = idleTimeDelta + busyTimeDelta;
		if ( totalTimeDelta <= 0L ) totalTimeDelta = 1L;

		float cpu =  (userTimeDelta + sysTimeDelta + ioWaitTimeDelta) * 100.0f / totalTimeDelta;
		float userCpu = userTimeDelta * 100.0f / totalTimeDelta;
		float sysCpu = sysTimeDelta * 100.0f / totalTimeDelta;
		float busyCpu = busyTimeDelta * 100.0f / totalTimeDelta;
		float ioWaitCpu = ioWaitTimeDelta * 100.0f / totalTimeDelta;
		// Reports 0 until free memory has been sampled. Example: 8000 bytes of physical memory
		// with 2000 free gives 75.0.
		float memUsage = freeMemoryBytes == 0L ? 0.0f : ((physical_memory_bytes - freeMemoryBytes) * 100.0f / physical_memory_bytes);		

		// Negative percentages, from a counter that went backwards, are reported as zero.
		if ( cpu < 0 ) cpu = 0.0f;
		if ( userCpu < 0 ) userCpu = 0.0f;
		if ( sysCpu < 0 ) sysCpu = 0.0f;
		if ( busyCpu < 0 ) busyCpu = 0.0f;
		if ( ioWaitCpu < 0 ) ioWaitCpu = 0.0f;
		if ( memUsage < 0 ) memUsage = 0.0f;

		// The elapsed time is printed only while timing is still enabled.
		if (debugbeginend) {
			if (debugtiming) timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA903", 
					"OraOSStat query end."
				+  "  CPU: "   + cpu
				+  "  User: "  + userCpu
				+  "  Sys: "   + sysCpu
				+ " busy: " + busyCpu
				+ " IO: " + ioWaitCpu
 				+ " MEM: " + memUsage
				+ ( debugtiming ? "  elapse: " + timeElapse : "" ) );
		}

		// All six metrics are stored under the empty key.
		p.put("", DbRealCounterPack.cpu, cpu);
		p.put("", DbRealCounterPack.user_cpu, userCpu);
		p.put("", DbRealCounterPack.sys_cpu, sysCpu);
		p.put("", DbRealCounterPack.busy_cpu, busyCpu);
		p.put("", DbRealCounterPack.iowait_cpu, ioWaitCpu);
		p.put("", DbRealCounterPack.memory_usage, memUsage);
	}

	/**
	 * Same sampling as the single-pack overload, but the results are also written by name into the
	 * first tag pack. `tcList` must hold at least one element.
	 */
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {

		if ( !getOSStat ) return;
		
		if (p.time - last_check > 10 * 60000) {
			last_check = p.time;

			long today = DateUtil.now() / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;

				Logger.sysout(sql_index);
				
				strStatNo = "";
				
				DaoProxy.read1(sql_index, new H2<String, ResultSet>() {
					public void process(String dbname, ResultSet rs) throws Exception {
						
						int osStatId = rs.getInt(1);
						String statName = rs.getString(2);
						BigDecimal value = rs.getBigDecimal(3);

						if (statName.equals("NUM_CPUS")) {
							num_cpus = value.longValue();
						} else if (statName.equals("PHYSICAL_MEMORY_BYTES")) {
							physical_memory_bytes = value.longValue();
						} else if (statName.equals("IDLE_TIME")) {
							idleTimeIdx = osStatId;
							idleTime = value;
						} else if (statName.equals("BUSY_TIME")) {
							busyTimeIdx = osStatId;
							busyTime = value;
						} else if (statName.equals("USER_TIME")) {
							userTimeIdx = osStatId;
							userTime = value;
						} else if (statName.equals("SYS_TIME")) {
							sysTimeIdx = osStatId;
							sysTime = value;
						} else if (statName.equals("IOWAIT_TIME")) {
							ioWaitTimeIdx = osStatId;
							ioWaitTime = value;
						} else if (statName.equals("FREE_MEMORY_BYTES")) {
							freeMemoryBytesIdx = osStatId;
						}

						if (statName.matches("IDLE_TIME|BUSY_TIME|USER_TIME|SYS_TIME|IOWAIT_TIME|FREE_MEMORY_BYTES")) {
							if ( !strStatNo.isEmpty() ) strStatNo += ",";
							strStatNo += osStatId;	
						}
	
						Logger.sysout("Index: " + osStatId  + " : " + statName );
					}
	
				});

				// In this overload the empty-list check happens only right after a reload; it
				// disables sampling and returns before the query is built.
				if ( strStatNo.isEmpty() ) {
					getOSStat = false;
					return;
				}
				getOSStat = true;
				Logger.sysout("OSStatNo : " + strStatNo );
				

				sql = sql_SRC + strStatNo + ")";

			}
		}

		if (debugbeginend) {
			if (debugtiming) {
				if ( (debugtimingperiod <= 0) || (debugtimingperiod++ <= 20) ) {
					timeElapse = System.currentTimeMillis();
				} else {
					debugbeginend = false;
					debugtiming = false;
				}
			}

			// debugbeginend is false here only when timing was just switched off
			if (debugbeginend && !debugtiming2) Logger.printlnf("WA902", "OraOSStat query begin");
		}


		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dbname, ResultSet rs) throws Exception {
				int osStatId = rs.getInt(1);
				BigDecimal value = rs.getBigDecimal(2);
				
				if ( osStatId == idleTimeIdx ) {
					idleTimeDelta = value.subtract(idleTime).longValue();
					idleTime = value;
				} else if ( osStatId == busyTimeIdx ) {
					busyTimeDelta = value.subtract(busyTime).longValue();
					busyTime = value;
				} else if ( osStatId == userTimeIdx ) {
					userTimeDelta = value.subtract(userTime).longValue();
					userTime = value;
				} else if ( osStatId == sysTimeIdx ) {
					sysTimeDelta = value.subtract(sysTime).longValue();
					sysTime = value;
				} else if ( osStatId == ioWaitTimeIdx ) {
					ioWaitTimeDelta = value.subtract(ioWaitTime).longValue();
					ioWaitTime = value;
				} else if ( osStatId == freeMemoryBytesIdx ) {
					freeMemoryBytes = value.longValue();
				}

			}
		});

		long totalTimeDelta = idleTimeDelta + busyTimeDelta;
		if ( totalTimeDelta <= 0L ) totalTimeDelta = 1L;

		float cpu =  (userTimeDelta + sysTimeDelta + ioWaitTimeDelta) * 100.0f / totalTimeDelta;
		float userCpu = userTimeDelta * 100.0f / totalTimeDelta;
		float sysCpu = sysTimeDelta * 100.0f / totalTimeDelta;
		float busyCpu = busyTimeDelta * 100.0f / totalTimeDelta;
		float ioWaitCpu = ioWaitTimeDelta * 100.0f / totalTimeDelta;
		float memUsage = freeMemoryBytes == 0L ? 0.0f : ((physical_memory_bytes - freeMemoryBytes) * 100.0f / physical_memory_bytes);		

		if ( cpu < 0 ) cpu = 0.0f;
		if ( userCpu < 0 ) userCpu = 0.0f;
		if ( sysCpu < 0 ) sysCpu = 0.0f;
		if ( busyCpu < 0 ) busyCpu = 0.0f;
		if ( ioWaitCpu < 0 ) ioWaitCpu = 0.0f;
		if ( memUsage < 0 ) memUsage = 0.0f;

		if (debugbeginend) {
			if (debugtiming) timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA903", 
					"OraOSStat query end."
				+  "  CPU: "   + cpu
				+  "  User: "  + userCpu
				+  "  Sys: "   + sysCpu
				+ " busy: " + busyCpu
				+ " IO: " + ioWaitCpu
 				+ " MEM: " + memUsage
				+ ( debugtiming ? "  elapse: " + timeElapse : "" ) );
		}

		p.put("", DbRealCounterPack.cpu, cpu);
		p.put("", DbRealCounterPack.user_cpu, userCpu);
		p.put("", DbRealCounterPack.sys_cpu, sysCpu);
		p.put("", DbRealCounterPack.busy_cpu, busyCpu);
		p.put("", DbRealCounterPack.iowait_cpu, ioWaitCpu);
		p.put("", DbRealCounterPack.memory_usage, memUsage);
		// These readable names mirror the six pack keys above, in the same order.
		tcList[0].put("cpu", cpu);
		tcList[0].put("user cpu", userCpu);
		tcList[0].put("sys cpu", sysCpu);
		tcList[0].put("busy cpu", busyCpu);
		tcList[0].put("iowait cpu", ioWaitCpu);
		tcList[0].put("memory", memUsage);
	}
}
