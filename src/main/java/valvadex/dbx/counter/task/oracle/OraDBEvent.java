/*
 * Collects Oracle wait-event counters as per-call deltas of the cumulative figures in the v$
 * views. Every ten minutes, and only when the day number has changed, it loads the configured
 * event names and resolves them to event numbers. It registers three hashed counter names per
 * event and builds the sampling SQL. Each process call runs that SQL, subtracts the previous
 * reading kept in static maps keyed by event number and container id, and puts the difference into
 * the pack. With multi-container stats it also adds sums over containers under an empty database
 * name. All state is static, so every instance shares it.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.control.CommonHelper;
import valvadex.dbx.counter.CountCollector;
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

public class OraDBEvent implements IDBCounterTask {

	/**
	 * The query is left open; process appends the quoted name list and the closing parenthesis.
	 */
	static String sqlIndex = "select /* ValvaDex3E#1 */ event#,name from v$event_name where name in (";
	/**
	 * Columns are read by position: 1 event number, 2 waits, 3 timeouts, 4 time waited.
	 */
	static String sqlEvent = "select /* ValvaDex3E#2 */ n.event#,total_waits,total_timeouts,time_waited from v$system_event e,v$event_name n\r\n"
			+ "where n.name = e.event and event# in (";
	/**
	 * Container variant: adds con_id and the container name as columns 5 and 6, and leaves out
	 * container id 2.
	 */
	static String sqlEventCon = "select /* ValvaDex3E#2 */ n.event#,total_waits,total_timeouts,time_waited,e.con_id,c.name\n" 
    + "from v$con_system_event e,v$event_name n,v$containers c\n" 
	+ "where e.con_id=c.con_id\n" 
	+ "and c.con_id<>2\n" 
	+ "and n.name=e.event and event# in (";
	
	/**
	 * Holds the most recently built statement: the name lookup while the list is rebuilt, then the
	 * sampling query that every later call runs.
	 */
	static String sql = null;
	
	/**
	 * Comma-separated event numbers, appended inside the lookup callback and then spliced into the
	 * sampling query.
	 */
	static String strEventNo;
	/**
	 * The offsets keep one event's three counters apart while event numbers stay below 10000, e.g.
	 * event 123 maps to keys 123, 10123 and 20123.
	 */
	static IntMapValue eventIndexMap = new IntMapValue();   // (key - eventNo (+10000, +20000),  value - counter hash code )
	/**
	 * Example key: event 123 in container 3 gives 123 + 3*65536 = 196731.
	 */
	static IntMapValue prevTotalWaitsValue = new IntMapValue();	 //key : eventNo + con_id*65536,  value : prev value
	static IntMapValue prevTotalTimeoutsValue = new IntMapValue();	
	static IntMapValue prevTimeWaitedValue = new IntMapValue();	
	
	/**
	 * Entries are only added, never removed, so a key keeps its history across list rebuilds.
	 */
	static Set<Integer> prevSampledKeys = new HashSet<Integer>();	 //keys (eventNo + con_id*65536) that already have a prev value
	
	/**
	 * Per counter hash, the sum of this call's deltas over all containers; cleared at the start of
	 * each call.
	 */
	static IntMapValue eventSum = new IntMapValue();
	static IntMapValue eventIndexSum = new IntMapValue();   // (key - eventNo (+10000, +20000),  value - sum data)
	/**
	 * Filled only by the TagCountPack variant of process; it maps the same keys as eventIndexMap
	 * to counter names.
	 */
	static Map <Integer, String> eventNameMap = new HashMap<Integer, String>();
	
	/**
	 * Pack time of the last ten-minute check; zero makes the next call check again.
	 */
	private static long last_check = 0;
	/**
	 * Day number of the last list rebuild; zero forces a rebuild at the next check.
	 */
	private static long last_date = 0;
	
	private static boolean useMultiDbStat = false;
	
	static String debugStr;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	/**
	 * 0 times every call; 1 starts a counter that allows 20 timed calls and then turns debugging
	 * off.
	 */
	private static int debugtimingperiod = 0;
	
	/**
	 * When set, the TagCountPack variant divides the waits and timeouts deltas by
	 * CountCollector.delta_interval.
	 */
	private static boolean interval_delta = false;
	
	/**
	 * Copies configuration into the static flags, so each new instance overwrites what earlier
	 * ones set. useMultiDbStat is only ever set to true here.
	 */
	public OraDBEvent() {
		Configure conf = Configure.getInstance();
		
		interval_delta = conf.interval_sec;
		
		if (OraInfo.dbMulti && conf.multi_db_stat) useMultiDbStat = true;
		
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		
	}
	
	/**
	 * Registers the display name, and the unit if one is given, for a counter hash with
	 * DataTextAgent.
	 */
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null) {
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
		}
	}

	/**
	 * Zeroes both timestamps so the next process call rebuilds the event list, the same as init.
	 */
	public static void reset() {
		last_check = 0;
		last_date = 0;
	}

	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
	}

	@Override
	public void process(TagCountPack p) {
	}

	/**
	 * Samples the events and writes the deltas into p, keyed by counter hash and database name.
	 */
	@Override
	public void process(DbRealCounterPack p) {
		// Runs at most once per 10 minutes (600000 ms). The event list and SQL are rebuilt only
		// when the day number (DateUtil.now() / DateUtil.MILLIS_PER_DAY) has also changed.
		if (p.time - last_check > 600000L) {
			last_check = p.time;

			// Integer division of epoch millis by a day's length gives a day number that changes
			// once per day.
			long today = DateUtil.now() / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;

				// Example: names a and b become 'a','b' for the SQL IN list.
				String strIndexNames = "";
				String[] indexList = CommonHelper.LoadIndex(DbInfo.DB_ORA, "event").toStringArray();
				for (String index : indexList) {
					if (strIndexNames.isEmpty() == false) {
						strIndexNames += ',';
					}
					strIndexNames += '\'';
					strIndexNames += index;
					strIndexNames += '\'';
				}
				// On RAC, two global-cache events are added to the configured list.
				if(OraInfo.isRAC) {
					strIndexNames += ",'gc cr request','gc current request'";
				}

				Logger.sysout("IndexNames (event): " + strIndexNames);
				sql = sqlIndex + strIndexNames + ")";
				Logger.sysout(sql);

				// Cleared before the callback appends, so the list holds only this lookup's event
				// numbers.
				strEventNo = "";

				DaoProxy.read1(sql, new H2<String, ResultSet>() {

					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int eventNo = rs.getInt(1);
						String eventRawName = rs.getString(2);

						if (strEventNo.isEmpty() == false) {
							strEventNo += ",";
						}
						strEventNo += eventNo;
						
						Logger.sysout("Index: " + eventNo + " : " + eventRawName);
						
						// The counter key is the hash of the name with its suffix, so the same
						// name always yields the same key.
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

				// If no event resolved, the day stamp is cleared so the lookup is retried at the
				// next ten-minute check instead of the next day.
				if (strEventNo.isEmpty()) last_date = 0;
				Logger.sysout("EventNo : (" + eventIndexMap.size() + ") " + strEventNo);
				if(useMultiDbStat) 	sql = sqlEventCon;
				else 				sql = sqlEvent;
				// For example, event numbers 5 and 9 give "... event# in (5,9)".
				sql = sql + strEventNo + ")";
			}
		}//if today

		
		// Rebuilt on each call; the row callback appends the deltas for the debug log.
		debugStr = "Event : ";
		
		
		if (debugbeginend == true) {

			if(debugtiming) {
				// The counter is compared before it is incremented: calls with values 1 to 20 are
				// timed, and the call that sees 21 turns debugging off.
				if(debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "OraDBEvent query begin");
				}
			} else {
				Logger.printlnf("WA902", "OraDBEvent query begin");
			}
		}
		// Cleared so the container sums cover only this call's rows.
		eventSum.clear();
						
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
												
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int index = rs.getInt(1);
				long total_waits = rs.getLong(2);
				long total_timeouts = rs.getLong(3);
				long time_waited = rs.getLong(4);
				// Without multi-container stats con_id stays 0, so the key reduces to the event
				// number and dbname stays empty.
				int con_id = 0;
				String dbname = "";
				if(useMultiDbStat){
					con_id = rs.getInt(5);
					dbname = rs.getString(6);
					if (dbname == null)	dbname = "";
				}

				int eventHash = eventIndexMap.getInt(index);
				long prevValue = prevTotalWaitsValue.getLong(index + con_id*65536);

				long value;
				// A key not yet in prevSampledKeys means no earlier sample, so the first reading reports 0
				// rather than the whole cumulative total since instance start.
				boolean hasPrev = !prevSampledKeys.add(index + con_id*65536);
				if (!hasPrev) {
					value = 0;
				} else {
					// Example: a previous reading of 1200 and a current reading of 1500 give a
					// delta of 300.
					value = total_waits - prevValue;
				}
				p.put(dbname, eventHash, value);
				
				// The cumulative reading is stored only after the delta has been computed from the
				// old value; swapping the two steps would always yield 0.
				prevTotalWaitsValue.put(index + con_id*65536, total_waits);
				
				if(useMultiDbStat){
					long sum = eventSum.getLong(eventHash);
					sum += value;
					eventSum.put(eventHash, sum);
				}else{
					debugStr += index + ":" + value + ",";
				}
				

				//////////////
				eventHash = eventIndexMap.getInt(index + 10000);
				// Timeouts use the +10000 counter hash but the same previous-value key as the
				// waits.
				prevValue = prevTotalTimeoutsValue.getLong(index + con_id*65536);

				if (!hasPrev) {
					value = 0;
				} else {
					value = total_timeouts - prevValue;
				}

				p.put(dbname, eventHash, value);
				
				prevTotalTimeoutsValue.put(index + con_id*65536, total_timeouts);
				
				if(useMultiDbStat){
					long sum = eventSum.getLong(eventHash);
					sum += value;
					eventSum.put(eventHash, sum);
				}else{
					debugStr += value + ",";
				}
				
				


				//////////////
				eventHash = eventIndexMap.getInt(index + 20000);
				prevValue = prevTimeWaitedValue.getLong(index + con_id*65536);

				if (!hasPrev) {
					value = 0;
				} else {
					value = time_waited - prevValue;
				}

				p.put(dbname, eventHash, value);
				
				prevTimeWaitedValue.put(index + con_id*65536, time_waited);
				
				if(useMultiDbStat){
					long sum = eventSum.getLong(eventHash);
					sum += value;
					eventSum.put(eventHash, sum);
				}else{
					debugStr += value + "; ";
				}
				
				
				
			}

		});
		
		// Adds per-counter totals across containers under an empty database name, e.g. deltas of 5
		// and 7 from two containers give 12. The debug text uses the loop position, not the hash.
		if(useMultiDbStat){
			int[] hash = eventSum.keyArray();
			for(int i=0; i<hash.length; i++){
				long value = eventSum.getLong(hash[i]);
				p.put("", hash[i], value);		
				debugStr += i + ":" + value + ", ";
			}
		}
		
		// Elapsed time is reported only when timing was started at the beginning of this call.
		if(debugbeginend == true) {
			if(debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "OraDBEvent query end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}

	}

	/**
	 * Same flow as the single-pack variant, but it also records counter names. Each delta is put
	 * under its counter name into every TagCountPack whose dbName tag equals the row's database
	 * name. In multi-container mode, per-event totals go into tcList[0].
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		if (p.time - last_check > 600000L) {
			last_check = p.time;

			long today = DateUtil.now() / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;

				String strIndexNames = "";
				String[] indexList = CommonHelper.LoadIndex(DbInfo.DB_ORA, "event").toStringArray();
				for (String index : indexList) {
					if (strIndexNames.isEmpty() == false) {
						strIndexNames += ',';
					}
					strIndexNames += '\'';
					strIndexNames += index;
					strIndexNames += '\'';
				}
				if(OraInfo.isRAC) {
					strIndexNames += ",'gc cr request','gc current request'";
				}

				Logger.sysout("IndexNames (event): " + strIndexNames);
				sql = sqlIndex + strIndexNames + ")";
				Logger.sysout(sql);

				strEventNo = "";

				DaoProxy.read1(sql, new H2<String, ResultSet>() {

					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int eventNo = rs.getInt(1);
						String eventRawName = rs.getString(2);

						if (strEventNo.isEmpty() == false) {
							strEventNo += ",";
						}
						strEventNo += eventNo;
						
						Logger.sysout("Index: " + eventNo + " : " + eventRawName);
						
						String eventName = eventRawName + " total waits";
						int eventHash = HashUtil.hash(eventName);
						eventIndexMap.put(eventNo, eventHash);
						// Names are stored under the same keys as the hashes, so the tag packs can
						// be filled by name.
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
				Logger.sysout("EventNo : (" + eventIndexMap.size() + ") " + strEventNo);
				if(useMultiDbStat) 	sql = sqlEventCon;
				else 				sql = sqlEvent;
				sql = sql + strEventNo + ")";
			}
		}//if today

		
		debugStr = "Event : ";
		
		if (debugbeginend == true) {

			if(debugtiming) {
				if(debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "OraDBEvent query begin");
				}
			} else {
				Logger.printlnf("WA902", "OraDBEvent query begin");
			}
		}
		eventSum.clear();
		// Keyed by event-number key rather than hash, so the totals can be mapped back to names
		// through eventNameMap.
		eventIndexSum.clear();			
		
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
												
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int index = rs.getInt(1);
				long total_waits = rs.getLong(2);
				long total_timeouts = rs.getLong(3);
				long time_waited = rs.getLong(4);
				int con_id = 0;
				String dbname = "";
				if(useMultiDbStat){
					con_id = rs.getInt(5);
					dbname = rs.getString(6);
					if (dbname == null)	dbname = "";
				}

				int eventHash = eventIndexMap.getInt(index);
				long prevValue = prevTotalWaitsValue.getLong(index + con_id*65536);
				
				int eventIndex = index;
				String eventName = eventNameMap.get(eventIndex);

				long value;
				boolean hasPrev = !prevSampledKeys.add(index + con_id*65536);
				if (!hasPrev) {
					value = 0;
				} else {
					value = total_waits - prevValue;
				}
				
				// Long division truncates, e.g. 7 / 5 gives 1.
				if(interval_delta) value /= CountCollector.delta_interval;
				p.put(dbname, eventHash, value);
				
				// Only packs whose dbName tag equals the row's name receive the value; in
				// single-database mode that name is the empty string.
				for (int i=0; i<tcList.length; i++) {
					// dbName에 해당하는 TagCountPack에 put
					if (dbname.equals(tcList[i].getTagString("dbName"))) {
						tcList[i].put(eventName, value);
					}
				}
				
				prevTotalWaitsValue.put(index + con_id*65536, total_waits);
				
				if(useMultiDbStat){
					long sum = eventSum.getLong(eventHash);
					sum += value;
					eventSum.put(eventHash, sum);
					// Per-event total across containers, later written to tcList[0] under the
					// counter's name.
					long sum_i = eventIndexSum.getLong(index);
					sum_i += value;
					eventIndexSum.put(index, sum_i);
					
				}else{
					debugStr += index + ":" + value + ",";
				}
				

				//////////////
				eventHash = eventIndexMap.getInt(index + 10000);
				eventIndex = index + 10000;
				eventName = eventNameMap.get(eventIndex);
				
				prevValue = prevTotalTimeoutsValue.getLong(index + con_id*65536);

				if (!hasPrev) {
					value = 0;
				} else {
					value = total_timeouts - prevValue;
				}

				if(interval_delta) value /= CountCollector.delta_interval;
				p.put(dbname, eventHash, value);
				
				for (int i=0; i<tcList.length; i++) {
					// dbName에 해당하는 TagCountPack에 put
					if (dbname.equals(tcList[i].getTagString("dbName"))) {
						tcList[i].put(eventName, value);
					}
				}
				
				prevTotalTimeoutsValue.put(index + con_id*65536, total_timeouts);
				
				if(useMultiDbStat){
					long sum = eventSum.getLong(eventHash);
					sum += value;
					eventSum.put(eventHash, sum);
					
				    long sum_i = eventIndexSum.getLong(index + 10000);
				    sum_i += value;
				    eventIndexSum.put(eventIndex, sum_i);
				    
				}else{
					debugStr += value + ",";
				}
				
				


				//////////////
				eventHash = eventIndexMap.getInt(index + 20000);
				eventIndex = index + 20000;
				eventName = eventNameMap.get(eventIndex);
				
				prevValue = prevTimeWaitedValue.getLong(index + con_id*65536);

				if (!hasPrev) {
					value = 0;
				} else {
					value = time_waited - prevValue;
				}
				
				p.put(dbname, eventHash, value);
				for (int i=0; i<tcList.length; i++) {
					// dbName에 해당하는 TagCountPack에 put
					if (dbname.equals(tcList[i].getTagString("dbName"))) {
						tcList[i].put(eventName, value);
					}
				}
				
				prevTimeWaitedValue.put(index + con_id*65536, time_waited);
				
				if(useMultiDbStat){
					long sum = eventSum.getLong(eventHash);
					sum += value;
					eventSum.put(eventHash, sum);
					
				    long sum_i = eventIndexSum.getLong(index + 20000);
				    sum_i += value;
				    eventIndexSum.put(eventIndex, sum_i);
				    
				}else{
					debugStr += value + "; ";
				}
				
				
				
			}

		});
		
		if(useMultiDbStat){
			int[] hash = eventSum.keyArray();
			for(int i=0; i<hash.length; i++){
				long value = eventSum.getLong(hash[i]);
				p.put("", hash[i], value);		
				debugStr += i + ":" + value + ", ";
			}
			
				// tcList must be non-empty in multi-container mode, because all per-event totals
				// go into its first pack.
				int[] eventIndexes = eventIndexSum.keyArray();
				for (int i=0; i<eventIndexes.length; i++) {
					long value_i = eventIndexSum.getLong(eventIndexes[i]);
					tcList[0].put(eventNameMap.get(eventIndexes[i]), value_i);
					
				}
		}
		
		if(debugbeginend == true) {
			if(debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "OraDBEvent query end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}

	}
	
	

}
