/*
 * Samples database statistics from v$sysstat on each call and writes each sample's per-period
 * delta into a DbRealCounterPack, and the two-argument overload also copies it by name into a
 * TagCountPack. At most every ten minutes, and only when the day number has changed, it reloads
 * which statistics to watch. The configured index list becomes a name filter, the matching seqnums
 * are mapped to name hashes, their names are registered, and the per-call value query is rebuilt
 * in the shared sql field. Every field is static, so all instances share the baselines, the query
 * and the timestamps. Replication gaps are read in the same call and sent as separate packs for as
 * long as that query keeps returning rows.
 */
package valvadex.dbx.counter.task.telvirel;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.control.AltiHelper;
import valvadex.dbx.control.CommonHelper;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

public class AltiDBStat implements IDBCounterTask {


	static String sqlIndex = "select seqnum,name from v$sysstat";	
	static String sqlStat = "select seqnum,value from v$sysstat";
	static String sqlRepGap = "select * from v$repgap a left outer join SYSTEM_.SYS_REPL_HOSTS_ b on a.rep_name=b.replication_name";
	/**
	 * Value query rebuilt at each daily reload and reused by every call until the next one; a call
	 * after init or reset triggers the reload because last_check and last_date are then 0.
	 */
	static String sql;
	static String strStatNo;

	/**
	 * Cleared before each replication query and set again by any returned row, so once that query
	 * comes back empty it is not run again until init sets it back to true.
	 */
	static boolean getReplGap = true;
	static int getReplGapCnt = 0;
	static long rep_gap_max = 0;

	/**
	 * Statistics whose reported figure is the raw current value rather than the difference from
	 * the previous sample.
	 */
	static String[] currentValueIndex = {"logon current"};
	/**
	 * seqnum to name hash; the hash is the counter key put into the DbRealCounterPack.
	 */
	static IntMapValue statIndexMap = new IntMapValue();
	/**
	 * Last raw value per seqnum, the baseline for the next delta; it is never cleared, so it
	 * carries across reloads.
	 */
	static IntMapValue prevStatValue = new IntMapValue();
	/**
	 * Holds 1 for each seqnum whose name is in currentValueIndex.
	 */
	static IntMapValue statCurrMap = new IntMapValue();
	static IntMapValue statSum = new IntMapValue();
	/**
	 * seqnum to name, filled only during the two-argument overload's reload and used there as the
	 * TagCountPack field name.
	 */
	static Map<Integer, String> statNameMap = new HashMap<Integer, String>();
	/**
	 * Pack time of the last ten-minute check.
	 */
	private static long last_check = 0;
	/**
	 * Day number of the last index reload; setting it to 0 forces a reload at the next check.
	 */
	private static long last_date = 0;
	
	static String debugStr;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	
	/**
	 * Copies the configured debug bits into the static flags. Timing also turns on begin/end
	 * logging, and the one-minute timing mode additionally starts the period counter that later
	 * switches timing off.
	 */
	public AltiDBStat(){
		Configure conf = Configure.getInstance();
		if( (conf.debug & Configure.debugBeginEnd) != 0 ) {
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
	 * Registers a counter's display name, and its unit when one is given, under the hash key used
	 * in the packs.
	 */
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null)
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
	}

	/**
	 * Zeroing both timestamps makes the next process call reload the statistic index; unlike init,
	 * it leaves the replication flag as it is.
	 */
	public static void reset() {
		last_check = 0;
		last_date = 0;
	}
	
	/**
	 * Also re-enables the replication-gap query, which stops running once it returns no rows.
	 */
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
		getReplGap = true;		
	}
	
	@Override
	public void process(TagCountPack p) {
	}
	
	/**
	 * The pack time drives the ten-minute check, while the day number comes from DateUtil.now();
	 * each call then reads every selected statistic once.
	 */
	@Override
	public void process(final DbRealCounterPack p) {

		// Runs the index check at most once per 600000 ms of pack time. For example, with
		// last_check at 1,000,000, a pack at 1,500,000 skips the check and a pack at 1,700,000
		// runs it.
		if(p.time - last_check > 60000 * 10){
			last_check = p.time;
			
			// Day number from dividing DateUtil.now() by 86400000, so the index is reloaded only
			// when that number changes even though the check runs every ten minutes.
			long today = DateUtil.now() / 86400000L;
			if (last_date != today) {
				last_date = today;

				boolean allStat = false;
				String strIndexNames = "";
				String[] indexList = CommonHelper.LoadIndex(DbInfo.DB_ALTI, "stat").toStringArray();
				// A single entry of ALL drops the name filter so every statistic is loaded;
				// otherwise the names become a quoted list, e.g. a and b give 'a','b'.
				if (indexList.length == 1 && indexList[0].equals("ALL")) {
					allStat = true;
					Logger.sysout("IndexNames (stat): ALL");
				} else {
					for (String index : indexList) {
						if (!strIndexNames.isEmpty())
							strIndexNames += ',';
						strIndexNames += '\'';
						strIndexNames += index;
						strIndexNames += '\'';
					}
					Logger.sysout("IndexNames (stat): " + strIndexNames);
				}

				sql = sqlIndex;
				if (!allStat) {	
					sql += " where name in (" + strIndexNames + ")";
				}
				Logger.sysout(sql);

				strStatNo = "";
				// Each returned row adds its seqnum to the value query's list, maps it to its name
				// hash and registers the name; rows whose name is in currentValueIndex are marked
				// so their raw value is sent.
				DaoProxy.read1(sql, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int statNo = rs.getInt(1);
						String statName = rs.getString(2);
						int statHash = HashUtil.hash(statName);

						statIndexMap.put(statNo, statHash);
						
						if(!strStatNo.isEmpty()) {
							strStatNo += ",";
						}
						strStatNo += statNo;
						sendCounter(statHash, statName, null);
						Logger.sysout("Index: " + statNo + " : " + statName + "  hash value: " + statHash);
						
						for(int i=0; i<currentValueIndex.length; i++){
							if(currentValueIndex[i].equals(statName)){
								Logger.sysout("Current value index: " + statName);
								statCurrMap.put(statNo, 1);
								break;
							}
						}

						// Runs on every row, so the helper's map holds all the current-value
						// markers once the loop ends.
						AltiHelper.statCurrMap.putAll(statCurrMap);
					}
				});

				// If no statistic matched, clearing last_date lets the next ten-minute check retry
				// the load on the same day.
				if (strStatNo.isEmpty()) last_date = 0;

				sql = sqlStat;
				if(!allStat){
					// Limits the value query to the seqnums just found, e.g. rows 5 and 9 give
					// where seqnum in (5,9).
					sql += " where seqnum in (" + strStatNo + ")";
					Logger.sysout("StatNo : (" + statIndexMap.size() + ") " + strStatNo);
				}
			}
		}
		
		debugStr = "Stat: ";
		if( debugbeginend ) {
			if( debugtiming ) {
				// In one-minute timing mode the counter starts at 1 and is post-incremented on
				// each call. Calls that see 1 through 20 are timed, and the call that sees 21
				// switches all debug logging off.
				if( debugtimingperiod > 0 && debugtimingperiod++ > 20 ) {
					debugbeginend = debugtiming = false;			
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf( "WA902", "AltiDBStat query begin" );
				}
			} else {
				Logger.printlnf( "WA902", "AltiDBStat query begin" );
			}
		}


		statSum.clear();
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int index = rs.getInt(1);
				long value = rs.getLong(2);
				long prevValue = prevStatValue.getLong(index);
				int statHash = statIndexMap.getInt(index);
				String dbname = "";

				// With no previous value there is no baseline yet, so 0 is sent instead of a
				// difference.
				if (!prevStatValue.containsKey(index)) {
					p.put(dbname, statHash, 0L);
				} else {
					int currValue = statCurrMap.getInt(index);
					
					long delta;
					// Current-value statistics report the sample itself, e.g. 12 sessions gives
					// 12; the others report the growth since the previous call, e.g. 130 after 100
					// gives 30.
					if (currValue == 1) {
						delta = value;
					} else {
						delta = value - prevValue;
					}

					p.put(dbname, statHash, delta);

					// Only seqnums below 30 are added to the debug line.
					if( index < 30 ) {
						debugStr += index + ":" + delta + ", ";
					}
				}

				// Stored after the delta is computed, so the next call measures from this sample.
				prevStatValue.put(index, value);
			}
		});

		// rep_gap_max is reset and the flag cleared before reading. Each row sets the flag again,
		// sends its own replication pack and raises the maximum, so a query with no rows leaves
		// the maximum at 0 and stops later reads.
		if(getReplGap) {
			rep_gap_max = 0;
			getReplGap = false;

				DaoProxy.read1(sqlRepGap, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						String rep_name = rs.getString("rep_name");
						String host_ip = rs.getString("host_ip");
						long rep_gap = rs.getLong("rep_gap");

						getReplGap = true;

						if (rep_gap_max < rep_gap)
							rep_gap_max = rep_gap;

						TagCountPack tc = new TagCountPack();
						tc.category = "db_telvirel_replication";
						tc.time = p.time;
						tc.putTag("oname", DbInfo.oname);
						tc.put("rep_name", rep_name);
						tc.put("host_ip", host_ip);
						tc.put("rep_gap", rep_gap);


						DataPackSender.send(tc);
					}
				});
			// The maximum is put even when no rows came back, in which case it is 0.
			p.put("", DbRealCounterPack.Telvirel_2.rep_gap_max, rep_gap_max);
		}
		

		if( debugbeginend ) {
			if( debugtiming ) {
				// timeElapse held the start time and now becomes the elapsed milliseconds.
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf( "WA903", "AltiDBStat query end : " + debugStr + (debugtiming ? "  elapse: "+ timeElapse: "" ) );
		}
	}
	
	/**
	 * Performs the same sampling as the single-pack overload, and also records each delta in
	 * tcList[0] under the statistic name, so tcList must have at least one element.
	 */
	@Override
	public void process(final DbRealCounterPack p, final TagCountPack[] tcList) {

		if(p.time - last_check > 60000 * 10){
			last_check = p.time;
			
			long today = DateUtil.now() / 86400000L;
			if (last_date != today) {
				last_date = today;

				boolean allStat = false;
				String strIndexNames = "";
				String[] indexList = CommonHelper.LoadIndex(DbInfo.DB_ALTI, "stat").toStringArray();
				if (indexList.length == 1 && indexList[0].equals("ALL")) {
					allStat = true;
					Logger.sysout("IndexNames (stat): ALL");
				} else {
					for (String index : indexList) {
						if (!strIndexNames.isEmpty())
							strIndexNames += ',';
						strIndexNames += '\'';
						strIndexNames += index;
						strIndexNames += '\'';
					}
					Logger.sysout("IndexNames (stat): " + strIndexNames);
				}

				sql = sqlIndex;
				if (!allStat) {	
					sql += " where name in (" + strIndexNames + ")";
				}
				Logger.sysout(sql);

				strStatNo = "";
				DaoProxy.read1(sql, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int statNo = rs.getInt(1);
						String statName = rs.getString(2);
						int statHash = HashUtil.hash(statName);

						statIndexMap.put(statNo, statHash);
						// Only this overload fills statNameMap, which the value loop below uses to
						// name the tag-pack fields.
						statNameMap.put(statNo, statName);
						
						if(!strStatNo.isEmpty()) {
							strStatNo += ",";
						}
						strStatNo += statNo;
						sendCounter(statHash, statName, null);
						Logger.sysout("Index: " + statNo + " : " + statName + "  hash value: " + statHash);
						
						for(int i=0; i<currentValueIndex.length; i++){
							if(currentValueIndex[i].equals(statName)){
								Logger.sysout("Current value index: " + statName);
								statCurrMap.put(statNo, 1);
								break;
							}
						}

						AltiHelper.statCurrMap.putAll(statCurrMap);
					}
				});

				if (strStatNo.isEmpty()) last_date = 0;

				sql = sqlStat;
				if(!allStat){
					sql += " where seqnum in (" + strStatNo + ")";
					Logger.sysout("StatNo : (" + statIndexMap.size() + ") " + strStatNo);
				}
			}
		}
		
		debugStr = "Stat: ";
		if( debugbeginend ) {
			if( debugtiming ) {
				if( debugtimingperiod > 0 && debugtimingperiod++ > 20 ) {
					debugbeginend = debugtiming = false;			
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf( "WA902", "AltiDBStat query begin" );
				}
			} else {
				Logger.printlnf( "WA902", "AltiDBStat query begin" );
			}
		}


		statSum.clear();
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int index = rs.getInt(1);
				long value = rs.getLong(2);
				long prevValue = prevStatValue.getLong(index);
				int statHash = statIndexMap.getInt(index);
				String dbname = "";

				if (!prevStatValue.containsKey(index)) {
					p.put(dbname, statHash, 0L);
					// First samples get 0 in the tag pack as well, matching the counter pack.
					tcList[0].put(statNameMap.get(Integer.valueOf(index)), 0);
				} else {
					int currValue = statCurrMap.getInt(index);
					
					long delta;
					if (currValue == 1) {
						delta = value;
					} else {
						delta = value - prevValue;
					}

					p.put(dbname, statHash, delta);
					tcList[0].put(statNameMap.get(Integer.valueOf(index)), delta);

					if( index < 30 ) {
						debugStr += index + ":" + delta + ", ";
					}
				}

				prevStatValue.put(index, value);
			}
		});

		if(getReplGap) {
			rep_gap_max = 0;
			getReplGap = false;
			DaoProxy.read1(sqlRepGap, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String rep_name = rs.getString("rep_name");
					String host_ip = rs.getString("host_ip");
					long rep_gap = rs.getLong("rep_gap");

					getReplGap = true;

					if (rep_gap_max < rep_gap)
						rep_gap_max = rep_gap;

					TagCountPack tc = new TagCountPack();
					tc.category = "db_telvirel_replication";
					tc.time = p.time;
					tc.putTag("oname", DbInfo.oname);
					tc.put("rep_name", rep_name);
					tc.put("host_ip", host_ip);
					tc.put("rep_gap", rep_gap);

					DataPackSender.send(tc);
				}
			});
			p.put("", DbRealCounterPack.Telvirel_2.rep_gap_max, rep_gap_max);
			// The maximum is also copied into the tag pack under its plain name.
			tcList[0].put("rep_gap_max", rep_gap_max);
		}
		
		if( debugbeginend ) {
			if( debugtiming ) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf( "WA903", "AltiDBStat query end : " + debugStr + (debugtiming ? "  elapse: "+ timeElapse: "" ) );
		}
	}

}
