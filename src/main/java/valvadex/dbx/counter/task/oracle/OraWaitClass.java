/*
 * Reports Oracle wait-class time as per-interval deltas, one `TagCountPack` per container. Each
 * call queries cumulative `time_waited` per container and wait class. It stores the values in a
 * static map keyed by "con_id,wait class" and reports how much each grew since the previous call.
 * Rows are packed by container: when `con_id` changes, the current pack is sent and a new one is
 * started, and the last pack is sent after the query. The two `process` overloads run the same
 * flow. The three-argument form can also divide the delta by the collector interval. Once a day,
 * wait-class counter names and units are registered.
 */
package valvadex.dbx.counter.task.oracle;

import java.util.HashMap;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbWaitClassPack;
import valvadex.util.DateUtil;

public class OraWaitClass implements IDBCounterTask {
	
	/**
	 * Non-container query. It returns the same four columns as `sql1`, with a blank container
	 * name.
	 */
	static String sql = "select /* ValvaDex3W#1 */ con_id, '' as name, wait_class,time_waited from v$system_wait_class";
	/**
	 * Multitenant query. It unions per-container rows with system-wide rows. Rows with `con_id` 0
	 * keep id 0 and a blank name. The left join keeps rows that have no matching container. Rows
	 * with `con_id` 2 are excluded.
	 */
	static String sql1 = "select /* ValvaDex3W#1 */ case when w.con_id = 0 then 0 else c.con_id end as con_id, case when w.con_id = 0\n"
						+"then '' else c.name end as name, w.wait_class, w.time_waited\n"
						+"from (select con_id, wait_class, time_waited from v$con_system_wait_class union all\n"
						+"select con_id, wait_class, time_waited from v$system_wait_class) w left join v$containers c ON w.con_id = c.con_id where w.con_id<>2";
	private static long last_check = 0;
	private static long last_date = 0;	
	/**
	 * Previous cumulative `time_waited` per "con_id,wait class". It is static and is not cleared
	 * by `init`, so deltas carry on across re-initialisation.
	 */
	private static HashMap<String, Long> waitClassMap = new HashMap<String, Long>();
	
	/**
	 * This pack is reused across calls. If the query returns no rows, nothing is sent for that
	 * call.
	 */
	TagCountPack tc_wait = new TagCountPack();
	
	private static class  Key{
		private final int key1;
		private final int key2;
		public Key(int key1, int key2) {
			this.key1 = key1;
			this.key2 = key2;
		}
	}
	
	private static boolean debugbeginend    = false;
	private static boolean debugdetail      = false;
	private static boolean debugtiming      = false;
	private static long timeElapse;
	private static int debugtimingperiod    = 0;
	/**
	 * Set from `conf.interval_sec`. It is used only by the three-argument `process` to divide
	 * deltas.
	 */
	private static boolean interval_delta = false;
	/**
	 * `pre_con_id` and `waitClassfirst` track the container being packed within one query. They
	 * are reset after every query.
	 */
	private static int pre_con_id = -1;
	private static boolean waitClassfirst = false;
	
	public OraWaitClass() {
		Configure conf = Configure.getInstance();
		interval_delta = conf.interval_sec;
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		
		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}
		
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		
	}
	
	
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null) {
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
		}
	}
	
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
	}
	
	@Override
	public void process(TagCountPack p) {}

	@Override
	public void process(DbRealCounterPack p) {
		
		// The 10-minute gate covers only the metadata and the choice of SQL. The query below runs
		// on every call.
		if (p.time - last_check > 10 * 60 * 1000) {
			last_check = p.time;

			// Whole days since the epoch. A new day number triggers one metadata send.
			long today = DateUtil.now() / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;
				DbWaitClassPack.send((key, name, unit) -> {
					DataTextAgent.DB_COUNTER_NAME.add(key, name);
					if (unit != null) {
						DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
			}
			// This overwrites the static `sql1` with the non-container query. From then on every
			// instance uses it, even if `dbMulti` changes later.
			if(!OraInfo.dbMulti)
				sql1 = sql;
		}
		
		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
					debugdetail = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA912", "OraWaitClass query begin");
				}
			} else Logger.printlnf("WA912", "OraWaitClass query begin");
		}
		
		tc_wait.time = p.time;
		tc_wait.category = "db_oracle_wait_class";
		tc_wait.putTag("oname", DbInfo.oname);
		
		DaoProxy.read1(sql1, (dummydbname, rs) -> {
			int con_id = rs.getInt("con_id");
			String con_name = rs.getString("name");
			String waitName = rs.getString("wait_class");
			long value = rs.getLong("time_waited");
			
			// For example, a previous value of 1500 and a current value of 1800 give a delta of
			// 300. The first sighting of a key gives 0, and a negative difference, such as after a
			// counter reset, is clamped to 0.
			String key = con_id + "," + waitName;
			Long prevValue = waitClassMap.get(key);
			long delta = (prevValue == null) ? 0 : (value - prevValue);
			if (delta < 0)
				delta = 0;
			
			waitClassMap.put(key, value);
			
			// The map key is built before this replacement, so the stored value still uses the raw
			// name. An unnamed class is always reported as 0.
			if (waitName == null) {
				waitName = "";
				delta = 0;
			}
			if (con_name == null) {
				con_name = "";
			}
			
			// rows are grouped by container; a new con_id starts a new pack
			if(pre_con_id != con_id) {				
				// The first row of a query only starts a pack. Every later change of container
				// sends the finished pack first.
				if(waitClassfirst) {
					DataPackSender.send(tc_wait);
				}
				else {
					waitClassfirst = true;
				}
				
				tc_wait = new TagCountPack();
				tc_wait.time = p.time;
				tc_wait.category = "db_oracle_wait_class";
				tc_wait.putTag("oname", DbInfo.oname);
			}
			
			tc_wait.putTag("con_id", con_id);
			tc_wait.putTag("con_name", con_name);
			tc_wait.put(waitName, delta);			
			pre_con_id = con_id;
			
			if (debugdetail) {
				Logger.sysout("con_id: " + con_id + "con_name: " + con_name + "waitName: " + waitName
						+ "delta: " + delta);
			}
		});

		// Sends the last container's pack, if any row arrived, and clears the grouping state for
		// the next call.
		if (waitClassfirst) {
			DataPackSender.send(tc_wait);
		}
		pre_con_id = -1;
		waitClassfirst = false;

		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA913", "OraWaitClass query end." + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		
		if (p.time - last_check > 10 * 60 * 1000) {
			last_check = p.time;

			long today = DateUtil.now() / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;
				DbWaitClassPack.send((key, name, unit) -> {
					DataTextAgent.DB_COUNTER_NAME.add(key, name);
					if (unit != null) {
						DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
			}
			if(!OraInfo.dbMulti)
				sql1 = sql;
		}
		
		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
					debugdetail = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA912", "OraWaitClass query begin");
				}
			} else Logger.printlnf("WA912", "OraWaitClass query begin");
		}
		
		tc_wait.time = p.time;
		tc_wait.category = "db_oracle_wait_class";
		tc_wait.putTag("oname", DbInfo.oname);
		
		DaoProxy.read1(sql1, (dummydbname, rs) -> {
			int con_id = rs.getInt("con_id");
			String con_name = rs.getString("name");
			String waitName = rs.getString("wait_class");
			long value = rs.getLong("time_waited");
			
			String key = con_id + "," + waitName;
			Long prevValue = waitClassMap.get(key);
			long delta = 0;
			if (waitName == null) {
				waitName = "";
				delta = 0;
			}
			
			delta = (prevValue == null) ? 0 : (value - prevValue);
			// With `interval_delta` on, a 300 delta and an interval of 5 give 60. Integer division
			// drops any remainder, and first sightings stay 0.
			if (interval_delta && prevValue != null)
				delta /= CountCollector.delta_interval;
			if (delta < 0)
				delta = 0;
			waitClassMap.put(key, value);
			
			if (con_name == null) {
				con_name = "";
			}
			
			// rows are grouped by container; a new con_id starts a new pack
			if(pre_con_id != con_id) {				
				if(waitClassfirst) {
					DataPackSender.send(tc_wait);
				}
				else {
					waitClassfirst = true;
				}
				
				tc_wait = new TagCountPack();
				tc_wait.time = p.time;
				tc_wait.category = "db_oracle_wait_class";
				tc_wait.putTag("oname", DbInfo.oname);
			}
			
			tc_wait.putTag("con_id", con_id);
			tc_wait.putTag("con_name", con_name);
			tc_wait.put(waitName, delta);	
			pre_con_id = con_id;
			
			if (debugdetail) {
				Logger.sysout("con_id: " + con_id + "con_name: " + con_name + "waitName: " + waitName
						+ "delta: " + delta);
			}
		});

		if (waitClassfirst) {
			DataPackSender.send(tc_wait);
		}
		pre_con_id = -1;
		waitClassfirst = false;

		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA913", "OraWaitClass query end." + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

}
