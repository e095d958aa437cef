/*
 * Collects Tibero wait-event statistics in two phases. Periodically, process(DbRealCounterPack)
 * turns the configured event names into event numbers, registers three counter names per event and
 * builds the sampling query. Every call then runs that query and writes per-interval deltas of
 * total waits, total timeouts and time waited into the pack. All state is static, so instances
 * share the event map, the built SQL and the previous cumulative values. init and reset clear the
 * timers, so the next call reloads the names.
 */
package valvadex.dbx.counter.task.tibero;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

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

public class TibDBEvent implements IDBCounterTask {
	
	/**
	 * Both statements stop at "in (" and are completed in process with a comma-separated list and
	 * a closing parenthesis.
	 */
	static String sqlIndex = "select event#,name from v$event_name where name in (";
	static String sqlEvent = "select idx,total_waits,total_timeouts,time_waited from v$system_event\n" + 
							"where idx in (";
	static String sql;
	static String strEventNo;

	/**
	 * Maps an event number to a counter hash for each of the three kinds. For example, event 12 is
	 * keyed 12 for total waits, 10012 for timeouts and 20012 for time waited.
	 */
	static IntMapValue eventIndexMap = new IntMapValue();
	static IntMapValue prevTotalWaitsValue = new IntMapValue();
	static IntMapValue prevTotalTimeoutsValue = new IntMapValue();
	static IntMapValue prevTimeWaitedValue = new IntMapValue();
	static IntMapValue eventSum = new IntMapValue();
	/**
	 * Keys whose first row has already been seen. The first sample of each key reports zero for
	 * all three values.
	 */
	static Set<Integer> prevSampled = new HashSet<Integer>();
	
	private static long last_check = 0;
	private static long last_date = 0;
	private static boolean useMultiDbStat = false;
	static String debugStr;
	
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	
	/**
	 * Registers a counter hash with its display name, and with its unit when one is given, in the
	 * shared text tables.
	 */
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null)
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
	}

	public static void reset() {
		last_check = 0;
		last_date = 0;
	}

	public TibDBEvent() {
		Configure conf = Configure.getInstance();

		if ((conf.debug & Configure.debugBeginEnd) != 0) debugbeginend = true;
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
	}


	public void init() {
		last_check = 0;
		last_date = 0;
	}

	@Override
	public void process(TagCountPack p) {
	}

	@Override
	public void process(DbRealCounterPack p) {
		if (p.time - last_check > 600000) {		// 10분마다 Index 테이블 갱신 여부 확인
			last_check = p.time;
			
			// If it's a next day, reload the index table
			long today = DateUtil.now() / DateUtil.MILLIS_PER_DAY;
			// The day number is epoch millis divided by millis per day. A new day reloads the
			// names, and so does last_date being 0 after init, reset or an empty load.
			if (last_date != today) {
				last_date = today;

				String strIndexNames = "";
				String[] indexList = CommonHelper.LoadIndex(DbInfo.DB_TIB, "event").toStringArray();
				for (String index : indexList) {
					// Quotes each configured name, so names a and b become 'a','b' inside the in
					// list.
					if (!strIndexNames.isEmpty()) strIndexNames += ',';
					strIndexNames += '\'';
					strIndexNames += index;
					strIndexNames += '\'';
				}

				Logger.sysout("IndexNames (event): " + strIndexNames);
				sql = sqlIndex + strIndexNames + ")";
				Logger.sysout(sql);

				strEventNo = "";
				DaoProxy.read1(sql, new H2<String,ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int eventNo = rs.getInt(1);
						String eventRawName = rs.getString(2);
						
						
						// Collects the event numbers, in row order, for the sampling query's in
						// list.
						if (!strEventNo.isEmpty()) strEventNo += ",";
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
				
				// When no event matched, clearing last_date makes the next ten-minute check try
				// the load again.
				if (strEventNo.isEmpty()) last_date = 0;
				Logger.sysout("EventNo : (" + eventIndexMap.size() + ") " + strEventNo);
				
				sql = sqlEvent + strEventNo + ")";	// 실제 Read에 사용할 문장 완성
			}
		}

		debugStr = "Event : ";
		if (debugbeginend) {
			if (debugtiming) {
				// In one-minute mode the counter starts at 1. The post-increment allows 20 timed
				// calls, and the 21st turns timing and begin/end logging off.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "TibDBEvent query begin");
				}
			} else
				Logger.printlnf("WA902", "TibDBEvent query begin");
		}

		// The sums are cleared on each call and are only added to when useMultiDbStat is set.
		eventSum.clear();
		
		DaoProxy.read1(sql, new H2<String,ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int index = rs.getInt(1);
				long total_waits = rs.getLong(2);
				long total_timeouts = rs.getLong(3);
				long time_waited = rs.getLong(4);
    			
    			long prevValue;
    			long value;
    			int con_id = 0;
    			String dbname = "";
    			
				int eventHash = eventIndexMap.getInt(index);
    			// With con_id at 0, the key reduces to the event number itself.
    			prevValue = prevTotalWaitsValue.getLong(index + con_id * 65536);
    			// Set.add returns true only the first time a key is added, so firstSample is
    			// decided once per row and reused for all three values.
    			boolean firstSample = prevSampled.add(index + con_id * 65536);
    			// Otherwise the value is the delta against the previous cumulative total: 150
    			// waits now after 120 before gives 30.
    			if (firstSample)
    				value = 0;
    			else
    				value = total_waits - prevValue;
    			p.put(dbname, eventHash, value);
    			// The raw total is stored after use, so the next call takes its difference against
    			// this sample.
    			prevTotalWaitsValue.put(index + con_id * 65536, total_waits);
    			if (useMultiDbStat) {
					long sum = eventSum.getLong(eventHash);
					sum += value;
					eventSum.put(eventHash, sum);
    			} else
    				debugStr += index + ":" + value + "," ;

				eventHash = eventIndexMap.getInt(index + 10000);
    			prevValue = prevTotalTimeoutsValue.getLong(index + con_id * 65536);
    			if (firstSample)
    				value = 0;
    			else
    				value = total_timeouts - prevValue;
    			p.put(dbname, eventHash, value);
    			prevTotalTimeoutsValue.put(index + con_id * 65536, total_timeouts);
    			if (useMultiDbStat) {
					long sum = eventSum.getLong(eventHash);
					sum += value;
					eventSum.put(eventHash, sum);
    			} else
    				debugStr += value + ",";

				eventHash = eventIndexMap.getInt(index + 20000);
    			prevValue = prevTimeWaitedValue.getLong(index + con_id * 65536);
    			if (firstSample)
    				value = 0;
    			else
    				value = time_waited - prevValue;
    			p.put(dbname, eventHash, value);
    			prevTimeWaitedValue.put(index + con_id * 65536, time_waited);
    			if (useMultiDbStat) {
					long sum = eventSum.getLong(eventHash);
					sum += value;
					eventSum.put(eventHash, sum);
    			} else
    				debugStr += value + "; ";
    			
			}
		});

		// The elapsed time is measured from the begin stamp only when timing is on.
		if (debugbeginend) {
			if (debugtiming) timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA903", "TibDBEvent query end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}

}
