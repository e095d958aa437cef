/*
 * Collects Tibero system statistics in two phases. Periodically, process(DbRealCounterPack) turns
 * the configured stat names into stat numbers, registers each name's hash as a counter and builds
 * the query. Every call then reads the current values and puts per-interval deltas into the pack.
 * On servers below major version 6 it also sums selected stats into derived physical and logical
 * read counters. Previous values, seen marks, the built SQL and the remembered stat numbers are
 * static and shared by all instances; init and reset clear the timers so the next call reloads.
 */
package valvadex.dbx.counter.task.tibero;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.control.CommonHelper;
import valvadex.dbx.control.TibHelper;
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

public class TibDBStat implements IDBCounterTask {
	
	static String sqlIndex = "select stat#,name from v$sysstat where name in (";
	static String sqlStat = "select stat#,value from v$sysstat where stat# in (";
	static String sql;
	static String strStatNo;

	/**
	 * Stat names listed here are reported as their current value instead of a delta, through
	 * statCurrMap.
	 */
	static String[] currentValueIndex = { "" };

	static IntMapValue statIndexMap = new IntMapValue();
	static IntMapValue prevStatValue = new IntMapValue();
	/**
	 * Holds 1 for each key that already has a stored previous value. A 0 means the next row for
	 * that key is its first sample.
	 */
	static IntMapValue prevStatSeen = new IntMapValue();
	static IntMapValue statCurrMap = new IntMapValue();
	static IntMapValue statSum = new IntMapValue();
	
	private static long last_check = 0;
	private static long last_date = 0;
	/**
	 * Stat numbers that feed the derived read counters on versions below 6. They are set while the
	 * names are loaded.
	 */
	private static int pr1idx, pr2idx;
	private static int lr1idx, lr2idx, lr3idx, lr4idx, lr5idx, lr6idx;

	private static int logicalReadsHash, physicalReadsHash;
	private static long logicalReads, physicalReads;
	private static long prevLogicalReads= 0, prevPhysicalReads = 0;
	private static boolean useMultiDbStat = false;
	static String debugStr;
	
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null)
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
	}

	public static void reset() {
		last_check = 0;
		last_date = 0;
	}

	public TibDBStat() {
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
			if (last_date != today) {
				last_date = today;

				String strIndexNames = "";
				String[] indexList = CommonHelper.LoadIndex(DbInfo.DB_TIB, "stat").toStringArray();
				for (String index : indexList) {
					// Quotes each configured name, so names a and b become 'a','b' inside the in
					// list.
					if (!strIndexNames.isEmpty()) strIndexNames += ',';
					strIndexNames += '\'';
					strIndexNames += index;
					strIndexNames += '\'';
				}

				Logger.sysout("IndexNames (stat): " + strIndexNames);
				sql = sqlIndex + strIndexNames + ")";
				Logger.sysout(sql);

				strStatNo = "";
				DaoProxy.read1(sql, new H2<String,ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int statNo = rs.getInt(1);
						String statName = rs.getString(2);
						
						// The counter key is the hash of the stat name as the server returns it.
						int statHash = HashUtil.hash(statName);
						statIndexMap.put(statNo, statHash);
						
						if (!strStatNo.isEmpty()) strStatNo += ",";
						strStatNo += statNo;
						
						sendCounter(statHash, statName, null);
						
						Logger.sysout("Index: " + statNo + " : " + statName + "  hash value: " + statHash);
						
						// Below major version 6, the stat numbers of eight named stats are
						// remembered for the read totals; names are compared exactly.
						if (TibInfo.versionMajor < 6) {
							if (statName.equals("block disk read")) pr1idx = statNo;
							else if (statName.equals("multi block disk read - blocks")) pr2idx = statNo;
							else if (statName.equals("consistent block gets")) lr1idx = statNo;
							else if (statName.equals("consistent multi gets - blocks")) lr2idx = statNo;
							else if (statName.equals("block gets (CRX)")) lr3idx = statNo;
							else if (statName.equals("block gets (CRX for uhdrblk) ")) lr4idx = statNo;
							else if (statName.equals("current block gets")) lr5idx = statNo;
							else if (statName.equals("current block gets - no wait")) lr6idx = statNo;
						}
						
						// Marks the stat number when its name appears in currentValueIndex. The
						// break stops the scan at the first match.
						for (int i = 0; i < currentValueIndex.length; i++) {
							if (currentValueIndex[i].equals(statName)) {
								Logger.sysout("Current value index: " + statName);
								statCurrMap.put(statNo, 1);
								break;
							}
						}
						
						// The helper's map is refreshed after every row, so by the end of the load
						// it holds every mark made during it.
						TibHelper.statCurrMap.putAll(statCurrMap);
					}
				});

				if (TibInfo.versionMajor < 6) {
					logicalReadsHash = HashUtil.hash("logical reads");
					physicalReadsHash = HashUtil.hash("physical reads");
				}
				
				// When no stat matched, clearing last_date makes the next ten-minute check retry
				// the load.
				if (strStatNo.isEmpty()) last_date = 0;
				Logger.sysout("StatNo : (" + statIndexMap.size() + ") " + strStatNo);
				
				sql = sqlStat + strStatNo + ")";	// 실제 Read에 사용할 문장 완성
			}
		}

		debugStr = "Stat: ";
		if (debugbeginend) {
			if (debugtiming) {
				// The counter starts at 1, so the post-increment allows 20 timed calls before the
				// 21st turns timing and begin/end logging off.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "TibDBStat query begin");
				}
			} else
				Logger.printlnf("WA902", "TibDBStat query begin");
		}

		// The per-call accumulators start at zero, and only rows that already have a previous
		// value add to them.
		statSum.clear();
		logicalReads = 0;
		physicalReads = 0;
		DaoProxy.read1(sql, new H2<String,ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int index = rs.getInt(1);
				long value = rs.getLong(2);
    			
    			int con_id = 0;
				if (useMultiDbStat)
					// not selected by the Tibero query
					con_id = rs.getInt(3);
    			
    			// A key combines the stat number and con_id with a stride of 65536. con_id stays 0
    			// unless useMultiDbStat is set.
    			long prevValue = prevStatValue.getLong(index + con_id * 65536);
				int statHash = statIndexMap.getInt(index);
				String dbname = "";
				if (useMultiDbStat) {
					// not selected by the Tibero query
					dbname = rs.getString(4);
					if (dbname == null) dbname = "";
				}
    			long delta;

    			// On the first sight of a key the code reports 0 and skips the sums. The value is
    			// still stored below, so the next call yields a real delta.
    			if (prevStatSeen.getInt(index + con_id * 65536) == 0) {
    				p.put(dbname, statHash, 0L);
    				delta = 0;
    			} else {
    				int currMark = statCurrMap.getInt(index);
    				// Example: a value of 500 after 420 gives a delta of 80. If the stat is marked
    				// as a current value, it gives 500.
    				if (currMark == 1) delta = value;
    				else delta = value - prevValue;
    				p.put(dbname, statHash, delta);
    				
					if (useMultiDbStat) {
						long sum = statSum.getLong(statHash);
						sum += delta;
						statSum.put(statHash, sum);
					} else
						debugStr += index + ":" + delta + ", " ;
    			}

    			// delta is 0 on a first sample, so new keys add nothing to the read totals.
    			if (TibInfo.versionMajor < 6) {
    				if (index == pr1idx || index == pr2idx)
	    				physicalReads += delta;
    				else if (index == lr1idx || index == lr2idx || index == lr3idx
							|| index == lr4idx || index == lr5idx || index == lr6idx)
	    				logicalReads += delta;
    			}

    			// Stored after use, so the next call takes its difference against this sample and
    			// marks the key as seen.
    			prevStatValue.put(index + con_id * 65536, value);
    			prevStatSeen.put(index + con_id * 65536, 1);
			}
		});

		// The derived totals are written under the empty database name once all rows have been
		// read.
		if (TibInfo.versionMajor < 6) {
			p.put("", physicalReadsHash, physicalReads);
			p.put("", logicalReadsHash, logicalReads);
		}

		if (debugbeginend) {
			// The elapsed time is the gap from the begin stamp and is computed only when timing is
			// on.
			if (debugtiming) timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA903", "TibDBStat query end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}

	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}

}
