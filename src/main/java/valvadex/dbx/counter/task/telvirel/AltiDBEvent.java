/*
 * Samples wait-event statistics from v$system_event and turns them into per-interval DB counter
 * values. Both process overloads share static state. When more than 600000 ms of pack time have
 * passed since the last check and the day number has changed, they rebuild the event query from
 * the configured "event" index list. During that rebuild they register three hashed counter names
 * per event and cache the hashes. Every call then runs the cached query and puts each event's
 * change since the previous sample into the pack; init or reset clears the timers so the next call
 * rebuilds.
 */
package valvadex.dbx.counter.task.telvirel;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.control.CommonHelper;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

/**
 * All state is static, so every instance shares the cached query, name hashes and previous
 * readings.
 */
public class AltiDBEvent implements IDBCounterTask {
	static String sqlIndex = "select event_id,event from v$system_event";
	static String sqlEvent = "select event_id,total_waits,total_timeouts,time_waited from v$system_event";
	/**
	 * Assigned only during a rebuild; calls between rebuilds reuse the last query built here.
	 */
	static String sql;
	/**
	 * Static so the anonymous row callback can append event ids to it.
	 */
	static String strEventNo;

	/**
	 * Holds three counter hashes per event, keyed by event id plus 0, 10000 or 20000 for total
	 * waits, total timeouts and time waited; event 7 uses keys 7, 10007 and 20007.
	 */
	static IntMapValue eventIndexMap = new IntMapValue();
	/**
	 * Each of these three maps keeps the last cumulative reading per event id, so the next sample
	 * can report a difference.
	 */
	static IntMapValue prevTotalWaitsValue = new IntMapValue();
	static IntMapValue prevTotalTimeoutsValue = new IntMapValue();
	static IntMapValue prevTimeWaitedValue = new IntMapValue();
	static IntMapValue eventSum = new IntMapValue();
	/**
	 * Uses the same keys as eventIndexMap, but only the two-argument process fills it.
	 */
	static Map<Integer, String> eventNameMap = new HashMap<Integer, String>();

	/**
	 * Sets the static debug flags from configuration bits. debugTiming takes precedence over
	 * debugTiming1Min, and only the latter sets a nonzero period, which limits how long timing
	 * stays on.
	 */
	public AltiDBEvent() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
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

	/**
	 * 
	 * @param key  hash value
	 * @param name
	 * @param unit
	 */
	public void sendCounter(int key, String name, String unit) {
		// Registers the display name under its hash; the unit is recorded only when one is given.
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null) {
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
		}
	}

	/**
	 * Zeroing both fields makes the next process call rerun the throttle and day checks and
	 * rebuild the queries.
	 */
	public static void reset() {
		last_check = 0;
		last_date = 0;
	}

	private static long last_check = 0;
	private static long last_date = 0;
	static String debugStr;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;

	@Override
	public void init() {
		last_check = 0;
		last_date = 0;

	}

	@Override
	public void process(TagCountPack p) {
	}

	@Override
	public void process(DbRealCounterPack p) {
		// Throttles the rebuild check to once per 600000 ms of pack time; with last_check at 0 any
		// larger pack time passes.
		if (p.time - last_check > 600000) {
			last_check = p.time;
			// Whole days in 86400000 ms units, so now = 200000000 gives day 2; a rebuild runs only
			// when this differs from last_date.
			long today = DateUtil.now() / 86400000;
			if (last_date != today) {
				last_date = today;
				boolean allStat = false;
				String strIndexNames = "";
				/* if event is ALL, make a sql string without name list */
				String[] indexList = CommonHelper.LoadIndex(DbInfo.DB_ALTI, "event").toStringArray();
				// A list holding only "ALL" means no name filter is added to either query.
				if (indexList.length == 1 && indexList[0].equals("ALL")) {
					allStat = true;
					Logger.sysout("IndexNames (event): ALL");
				} else {
					// Quotes and joins names, so ["a", "b"] becomes 'a','b' for the IN clause.
					for (String index : indexList) {
						if (!strIndexNames.isEmpty()) {
							strIndexNames += ',';
						}
						strIndexNames += '\'';
						strIndexNames += index;
						strIndexNames += '\'';
					}
					Logger.sysout("IndexNames (event): " + strIndexNames);
				}
				// Build Query string for Event Index
				sql = sqlIndex;
				if (allStat == false) {
					sql += " where event in (" + strIndexNames + ")";
				}
				Logger.sysout(sql);
				strEventNo = "";
				// Runs once per matching event row, collecting ids and hashing the three counter
				// names built from the raw event name.
				DaoProxy.read1(sql, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int eventNo = rs.getInt(1);
						String eventRawName = rs.getString(2);
						if (!strEventNo.isEmpty()) {
							strEventNo += ",";
						}
						strEventNo += eventNo;
						Logger.sysout("Index: " + eventNo + " : " + eventRawName);
						String eventName = eventRawName + " total waits";
						int eventHash = HashUtil.hash(eventName);
						eventIndexMap.put(eventNo, eventHash);
						sendCounter(eventHash, eventName, null);
						eventName = eventRawName + " total timeouts";
						eventHash = HashUtil.hash(eventName);
						eventIndexMap.put(eventNo + 10000, eventHash);
						sendCounter(eventHash, eventName, null);
						eventName = eventRawName + " time waited";
						eventHash = HashUtil.hash(eventName);
						eventIndexMap.put(eventNo + 20000, eventHash);
						sendCounter(eventHash, eventName, null);
					}
				});
				// With no events found, last_date is cleared so the next ten-minute check tries
				// the rebuild again.
				if (strEventNo.isEmpty()) last_date = 0;
				sql = sqlEvent;
				if (allStat == false) {
					// Restricts the sampling query to the ids just found; in the ALL case every
					// row of the view is read.
					sql += " where event_id in (" + strEventNo + ")";
					Logger.sysout("EventNo : (" + eventIndexMap.size() + ") " + strEventNo);
				}
			}
		}

		debugStr = "Event : ";
		if (debugbeginend) {
			if (debugtiming) {
				// With a period set, each call advances the counter, giving 20 timed calls (values
				// 1 to 20). On the call where the counter reads 21, timing and begin/end logging
				// switch off.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "AltiDBEvent query begin");
				}
			} else {
				Logger.printlnf("WA902", "AltiDBEvent query begin");
			}
		}
		eventSum.clear();
		// Runs once per event row, emitting three deltas into the pack.
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				long valueTowa;
				long valueToti;
				long valueTiwa;
				int index = rs.getInt(1);
				long total_waits = rs.getLong(2);
				long total_timeouts = rs.getLong(3);
				long time_waited = rs.getLong(4);
				int con_id = 0;
				String dbname = "";
				int eventHash = eventIndexMap.getInt(index);
				long prevValue = prevTotalWaitsValue.getLong(index);
				/* No previous value on the first sample, so 0 is reported */
				if (!prevTotalWaitsValue.containsKey(index)) {
					valueTowa = 0;
				} else {
					valueTowa = total_waits - prevValue;
				}
				p.put(dbname, eventHash, valueTowa);
				/* The index will be composed of event index, value type and connection id. */
				prevTotalWaitsValue.put(index + con_id * 65536, total_waits);
				eventHash = eventIndexMap.getInt(index + 10000);
				prevValue = prevTotalTimeoutsValue.getLong(index);
				if (!prevTotalTimeoutsValue.containsKey(index)) {
					valueToti = 0;
				} else {
					valueToti = total_timeouts - prevValue;
				}
				p.put(dbname, eventHash, valueToti);
				// Stored after the delta is computed so the next call compares against this
				// reading.
				prevTotalTimeoutsValue.put(index, total_timeouts);
				eventHash = eventIndexMap.getInt(index + 20000);
				prevValue = prevTimeWaitedValue.getLong(index);
				if (!prevTimeWaitedValue.containsKey(index)) {
					valueTiwa = 0;
				} else {
					valueTiwa = time_waited - prevValue;
				}
				p.put(dbname, eventHash, valueTiwa);
				prevTimeWaitedValue.put(index, time_waited);
				// Only events with ids below 10 go into the debug string, which keeps the log line
				// short.
				if (index < 10) {
					debugStr += "" + index + ":" + valueTowa + "," + valueToti + "," + valueTiwa + "; ";
				}
			}
		});
		if (debugbeginend) {
			if (debugtiming) {
				// Turns the start timestamp into elapsed milliseconds for the end-of-query log.
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903",
					"AltiDBEvent query end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

	/**
	 * Same flow as the single-pack overload, but each delta is also written by counter name into
	 * tcList[0], which must therefore hold at least one pack.
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		if (p.time - last_check > 600000) {
			last_check = p.time;
			long today = DateUtil.now() / 86400000;
			if (last_date != today) {
				last_date = today;
				boolean allStat = false;
				String strIndexNames = "";
				/* if event is ALL, make a sql string without name list */
				String[] indexList = CommonHelper.LoadIndex(DbInfo.DB_ALTI, "event").toStringArray();
				if (indexList.length == 1 && indexList[0].equals("ALL")) {
					allStat = true;
					Logger.sysout("IndexNames (event): ALL");
				} else {
					for (String index : indexList) {
						if (!strIndexNames.isEmpty()) {
							strIndexNames += ',';
						}
						strIndexNames += '\'';
						strIndexNames += index;
						strIndexNames += '\'';
					}
					Logger.sysout("IndexNames (event): " + strIndexNames);
				}
				// Build Query string for Event Index
				sql = sqlIndex;
				if (allStat == false) {
					sql += " where event in (" + strIndexNames + ")";
				}
				Logger.sysout(sql);
				strEventNo = "";
				DaoProxy.read1(sql, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int eventNo = rs.getInt(1);
						String eventRawName = rs.getString(2);
						if (!strEventNo.isEmpty()) {
							strEventNo += ",";
						}
						strEventNo += eventNo;
						Logger.sysout("Index: " + eventNo + " : " + eventRawName);
						String eventName = eventRawName + " total waits";
						int eventHash = HashUtil.hash(eventName);
						eventIndexMap.put(eventNo, eventHash);
						// Names are cached beside the hashes so the sampling callback can key the
						// tag pack by name.
						eventNameMap.put(eventNo, eventName);
						sendCounter(eventHash, eventName, null);
						eventName = eventRawName + " total timeouts";
						eventHash = HashUtil.hash(eventName);
						eventIndexMap.put(eventNo + 10000, eventHash);
						eventNameMap.put(eventNo + 10000, eventName);
						sendCounter(eventHash, eventName, null);
						eventName = eventRawName + " time waited";
						eventHash = HashUtil.hash(eventName);
						eventIndexMap.put(eventNo + 20000, eventHash);
						eventNameMap.put(eventNo + 20000, eventName);
						sendCounter(eventHash, eventName, null);
					}
				});
				if (strEventNo.isEmpty()) last_date = 0;
				sql = sqlEvent;
				if (allStat == false) {
					sql += " where event_id in (" + strEventNo + ")";
					Logger.sysout("EventNo : (" + eventIndexMap.size() + ") " + strEventNo);
				}
			}
		}

		debugStr = "Event : ";
		if (debugbeginend) {
			if (debugtiming) {
				// Same 20-call limit on timing output as in the single-pack overload.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "AltiDBEvent query begin");
				}
			} else {
				Logger.printlnf("WA902", "AltiDBEvent query begin");
			}
		}
		eventSum.clear();
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				long valueTowa;
				long valueToti;
				long valueTiwa;
				int index = rs.getInt(1);
				long total_waits = rs.getLong(2);
				long total_timeouts = rs.getLong(3);
				long time_waited = rs.getLong(4);
				int con_id = 0;
				String dbname = "";
				int eventHash = eventIndexMap.getInt(index);
				long prevValue = prevTotalWaitsValue.getLong(index);
				int eventIndex = index;
				// Looked up from the map that only this overload's rebuild fills.
				String eventName = eventNameMap.get(eventIndex);
				/* No previous value on the first sample, so 0 is reported */
				if (!prevTotalWaitsValue.containsKey(index)) {
					valueTowa = 0;
				} else {
					valueTowa = total_waits - prevValue;
				}
				p.put(dbname, eventHash, valueTowa);
				// The tag pack receives the same delta keyed by the readable counter name, not the
				// hash.
				tcList[0].put(eventName, valueTowa);
				/* The index will be composed of event index, value type and connection id. */
				prevTotalWaitsValue.put(index + con_id * 65536, total_waits);
				eventHash = eventIndexMap.getInt(index + 10000);
				eventName = eventNameMap.get(eventIndex + 10000);
				prevValue = prevTotalTimeoutsValue.getLong(index);
				if (!prevTotalTimeoutsValue.containsKey(index)) {
					valueToti = 0;
				} else {
					valueToti = total_timeouts - prevValue;
				}
				p.put(dbname, eventHash, valueToti);
				tcList[0].put(eventName, valueToti);
				// Stored under the event id, matching the containsKey check used on the next
				// sample.
				prevTotalTimeoutsValue.put(index, total_timeouts);
				eventHash = eventIndexMap.getInt(index + 20000);
				eventName = eventNameMap.get(eventIndex + 20000);
				prevValue = prevTimeWaitedValue.getLong(index);
				if (!prevTimeWaitedValue.containsKey(index)) {
					valueTiwa = 0;
				} else {
					valueTiwa = time_waited - prevValue;
				}
				p.put(dbname, eventHash, valueTiwa);
				// The third measure, time waited, follows the same first-sample-zero rule before
				// being copied to the tag pack.
				tcList[0].put(eventName, valueTiwa);
				prevTimeWaitedValue.put(index, time_waited);
				if (index < 10) {
					debugStr += "" + index + ":" + valueTowa + "," + valueToti + "," + valueTiwa + "; ";
				}
			}
		});
		if (debugbeginend) {
			if (debugtiming) {
				// Elapsed time covers only the sampling query, not the rebuild.
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903",
					"AltiDBEvent query end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}
}
