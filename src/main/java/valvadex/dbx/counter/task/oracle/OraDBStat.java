/*
 * Collects Oracle system statistics each time a counter pack is processed and writes per-interval
 * deltas, gauge readings and derived hit ratios into it. At most once a day, checked every ten
 * minutes, it looks up the configured statistic names in v$sysstat, records their statistic
 * numbers and name hashes, registers the names and builds the value query. Later calls run that
 * query and compare each value with the one kept from the previous call. In multi-container mode
 * rows are keyed per container, summed across containers and also reported under an empty database
 * name. Both process overloads share the static state, and the second also copies values and
 * ratios into tag count packs matched by their dbName tag.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.control.CommonHelper;
import valvadex.dbx.control.OraHelper;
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

/**
 * Counter task whose state is almost all static, so every instance reads and updates the same
 * maps, the same SQL text and the same timers.
 */
public class OraDBStat implements IDBCounterTask {

	/**
	 * Left open on purpose: the quoted statistic names and a closing parenthesis are appended when
	 * the index list is loaded.
	 */
	static String sqlIndex = "select /* ValvaDex3Q#1 */ statistic#,name from v$sysstat where name in (";
	static String sqlStat = "select /* ValvaDex3Q#2 */ statistic#,value from v$sysstat where statistic# in (";
	static String sqlStatCon = "select /* ValvaDex3Q#2 */ statistic#,value,s.con_id,c.name from v$con_sysstat s,v$containers c\n" + "where s.con_id=c.con_id\n"
			+ "and c.con_id<>2\n" + "and statistic# in (";

	/**
	 * Holds the name lookup while the index list loads and is then replaced by the value query, so
	 * it is only usable after the first load has run.
	 */
	static String sql;
	static String strStatNo;

	static String sqllatch;

	/**
	 * Statistics that are read as current levels, not running totals; their raw value is reported
	 * each time instead of a difference.
	 */
	static String[] currentValueIndex = {
			//
			"logons current", "opened cursors current", "pinned cursors current",
			//
			"session connect time", "process last non-idle time" };
	/**
	 * Returns three percentages rounded to two decimals in one row: reload-based hit ratio, pin
	 * hit ratio and get hit ratio.
	 */
	static String LibraryCacheRatio = "select /* ValvaDex3Q#3 */ round( (1-sum(reloads)/sum(pins))*100,2),\n" + "round( (sum(pinhits)/sum(pins))*100,2),\n"
			+ "round( (sum(gethits)/sum(gets))*100,2)\n" + "from v$librarycache";

	static String LatchHitRatio = "select /* ValvaDex3Q#4 */ round( (1-sum( misses)/sum( gets))*100, 2) \nfrom v$latch";

	/**
	 * Grouped by container name, so it can return several rows; the left join lets the name come
	 * back null, which the latch reader maps to the empty database name.
	 */
	static String LatchHitRatioCon = "select /* ValvaDex3Q#4 */ \n" + "round((1 - sum(l.misses) / sum(l.gets)) * 100, 2) as latch_ratio,c.name \n" + "from v$latch l\n"
			+ "left join v$containers c on l.con_id = c.con_id\n" + "where l.con_id<>2 \n" + "group by c.name";

	/**
	 * Percentage of shared pool bytes whose name is 'free memory'.
	 */
	static String SharedPoolFreeMem = "select /* ValvaDex3Q#5 */ (sum(decode(name, 'free memory', bytes)) / sum(bytes)) *100\n" + "from v$sgastat\n" + "where pool= 'shared pool'";

	/**
	 * Stays false until the end of the first process call, which keeps the ratio block from
	 * running while every delta is still 0.
	 */
	static boolean firstCallDone = false;
	/**
	 * Statistic number to name hash, filled during the index load and read for every value row.
	 */
	static IntMapValue statIndexMap = new IntMapValue();
	/**
	 * Last raw value per key index + con_id * 65536, used to form the next delta.
	 */
	static IntMapValue prevStatValue = new IntMapValue();
	/**
	 * Marks gauge statistics with 1; any other statistic number reads back as 0 and is treated as
	 * a cumulative counter.
	 */
	static IntMapValue statCurrMap = new IntMapValue();
	/**
	 * Per-call total of deltas by name hash across containers; cleared at the start of each call.
	 */
	static IntMapValue statSum = new IntMapValue();	
	/**
	 * Per-call total of deltas by statistic number across containers, written to the first tag
	 * pack.
	 */
	static IntMapValue statIndexSum = new IntMapValue();	

	/**
	 * Statistic number to its name, filled only by the tag-pack overload's index load; it supplies
	 * the keys written into tag packs.
	 */
	static Map<Integer, String> statNameMap = new HashMap<Integer, String>();

	/**
	 * last_check is the pack time of the last ten-minute check; last_date is the day number of the
	 * last index load, where 0 forces a reload.
	 */
	private static long last_check = 0;
	private static long last_date = 0;
	private static boolean useMultiDbStat = false;
	
	static String debugStr;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;

	/**
	 * When set, the tag-pack overload divides counter deltas by the collection interval.
	 */
	private static boolean interval_delta = false;
	
	public OraDBStat() {
		// Debug options are bit flags: begin/end logging, timing, or timing limited to the first
		// twenty calls.
		Configure conf = Configure.getInstance();
		interval_delta = conf.interval_sec;
		if ((conf.debug & Configure.debugBeginEnd )!= 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming )!= 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min )!= 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		
		// Fixed at construction; it chooses the per-container queries and the con_id and
		// container-name columns.
		if (OraInfo.dbMulti) {
			useMultiDbStat = true;
		}
	}

	/**
	 * Registers a display name, and a unit when given, for a counter key.
	 */
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null)
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
	}

	/**
	 * Zeroing both timers makes the next process call run the ten-minute check and reload the
	 * index list.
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
	
	@Override
	public void process(final DbRealCounterPack p) {
		
		// Pack time is in milliseconds, so this fires when more than 600000 ms have passed since
		// the last check, and always on the first call while last_check is 0.
		if ((p.time - last_check) > 1000 * 60 * 10) {
			last_check = p.time;
			
			// Whole days since the epoch, so the index list is rebuilt only when the day number
			// changes or last_date was cleared.
			final long today = DateUtil.now() / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;

				String strIndexNames = "";
				// Joins the configured names as a quoted SQL list; names a and b become 'a','b'.
				String[] indexList = (CommonHelper.LoadIndex(DbInfo.DB_ORA, "stat")).toStringArray();

				/**
				 * Oracle의 index list를 가져옵니다.
				 */
				for (String index : indexList) {
					if (strIndexNames.isEmpty() == false)
						strIndexNames += ',';
					strIndexNames += '\'';
					strIndexNames += index;
					strIndexNames += '\'';
				}				
				// RAC instances also collect the two global cache receive-time statistics.
				if (OraInfo.isRAC) {
					strIndexNames += ",'gc cr block receive time','gc current block receive time'";
				}
				
				Logger.sysout("IndexNames (stat): " + strIndexNames);

				sql = sqlIndex + strIndexNames + ")";
				Logger.sysout(sql);

				/**
				 * 수집 할 Oracle Index list
				 */
				strStatNo = "";
				// Called once per returned row; each row adds a statistic number to the comma list
				// used in the value query.
				DaoProxy.read1(sql, new H2<String, ResultSet>() {

					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int statNo = rs.getInt(1);
						String statName = rs.getString(2);
						int statHash = HashUtil.hash(statName);
						statIndexMap.put(statNo, statHash);
						if (!strStatNo.isEmpty())
							strStatNo += ",";
						strStatNo += statNo;
						
						// for ratio rule..
						if (statName.equals("physical reads")) {
							// These five hashes feed the buffer cache and parse ratios later in
							// the call.
							physical_reads_hash = statHash;
						} else if (statName.equals("db block gets")) {
							db_block_gets_hash = statHash;
						} else if (statName.equals("consistent gets")) {
							consistent_gets_hash = statHash;
						} else if (statName.equals("parse count (hard)")) {
							parse_count_hard_hash = statHash;
						} else if (statName.equals("parse count (total)")) {
							parse_count_total_hash = statHash;
						}
						
						sendCounter(statHash, statName, null);
						Logger.sysout("Index: " + statNo + " : " + statName + "  hash value: " + statHash);

						for (int i = 0; i < currentValueIndex.length; i++) {
							if (currentValueIndex[i].equals(statName)) {
								Logger.sysout("Current value index: " + statName);
								statCurrMap.put(statNo, 1);
								break;
							}
						}
						// Copies the gauge marks into the helper's shared map after every row.
						OraHelper.statCurrMap.putAll(statCurrMap);

					}
				});

				// With no statistics found, the day marker is cleared so the next ten-minute check
				// tries the load again.
				if (strStatNo.isEmpty()) last_date = 0;
				Logger.sysout("StatNo : (" + statIndexMap.size() + ") " + strStatNo);
				if (useMultiDbStat) {
					sql = sqlStatCon;
					sqllatch = LatchHitRatioCon;
				}else {
					sql = sqlStat;
					sqllatch = LatchHitRatio;
				}
				
				// Completes the value query; an empty number list leaves "in ()" in the text.
				sql += strStatNo + ")"; // add Values...

			}

		}

		debugStr = "Stat: ";
		if (debugbeginend) {
			if (debugtiming) {
				// Post-increment counts calls: with the one-minute option, calls 1 to 20 are timed
				// and the 21st turns all debug logging off. With plain timing the counter stays 0
				// and timing never stops.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "OraDBStat query begin");
				}
			} else {
				Logger.printlnf("WA902", "OraDBStat query begin");
			}
		}
		// Cleared before the query so sums cover only this call's rows.
		statSum.clear();		
		// 동적 쿼리를 가져와 view를 참조하여 value 값을 수집합니다.
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int index = rs.getInt(1);
				long value = rs.getLong(2);
				int con_id = 0;
				if (useMultiDbStat) {
					con_id = rs.getInt(3);
				}
				// Packs statistic and container into one key so the same statistic in different
				// containers keeps separate history; statistic 12 in container 3 gives 12 + 3 *
				// 65536 = 196620.
				long prevValue = prevStatValue.getLong(index + con_id * 65536);
				int statHash = statIndexMap.getInt(index);
				String dbname = "";
				if (useMultiDbStat) {
					dbname = rs.getString(4);
					if (dbname == null)
						dbname = "";
				}
				// 첫 수집 값은 0으로 전달
				if (!prevStatValue.containsKey(index + con_id * 65536)) {
					p.put(dbname, statHash, 0);
				} else {
					long delta;
					// Gauges report value as is; counters report value minus the previous reading.
					int currMark = statCurrMap.getInt(index);
					if (currMark == 1) {
						delta = value;
					} else {
						delta = value - prevValue;
					}
					// A counter that goes backwards, for example after the instance restarts, is
					// reported as 0 instead of a negative delta.
					if (delta < 0)
						delta = 0;
					p.put(dbname, statHash, delta);
					// Only deltas go into the sums, so a container's first reading adds nothing.
					if (useMultiDbStat) {
						long sum = statSum.getLong(statHash);
						sum = sum + delta;
						statSum.put(statHash, sum);
					}
					else {
						debugStr += index + ":" + delta + ", ";
					}
				}
				// Stored after the delta is taken, so the next call compares against this reading.
				prevStatValue.put(index + con_id * 65536, value);
			}
		});

		// Writes the cross-container totals under the empty database name; the debug text lists
		// loop positions, not statistic numbers.
		if (useMultiDbStat) {
			int[] hash = statSum.keyArray();
			for (int i = 0 ; i < hash.length; i++) {
				long value = statSum.getLong(hash[i]);
				p.put("", hash[i], value);
				debugStr += i + ":" + value  + ", ";
			}			
		} 
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "OraDBStat query end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		}

		// firstCallDone is false only on the very first call. Ratios are skipped then because every
		// delta is still 0.
		if (Configure.getInstance().ora_ratio && firstCallDone) {
			// 계산 로직 필요한 counter
			
			for (String dbName : p.getDBNames()) {
				
				// Reads back the deltas just written for this database; a name missing from the
				// index list leaves its hash field at 0.
				long physical_reads = p.getLong(dbName, physical_reads_hash);
				long db_block_gets = p.getLong(dbName, db_block_gets_hash);
				long consistent_gets = p.getLong(dbName, consistent_gets_hash);
				long parse_count_hard = p.getLong(dbName, parse_count_hard_hash);
				long parse_count_total = p.getLong(dbName, parse_count_total_hash);

				//BufferRatio
				float BufferRatio = (float) Math.round((Math.round((1 - ((float) physical_reads) / (db_block_gets + consistent_gets)) * 10000) / (float) 10000) * 100 * 100)
						/ 100;

				//softParseRatio
				float SoftParseRatio = (float) Math
						.round((Math.round((1 - ((float) parse_count_hard) / parse_count_total) * 10000) / (float) 10000) * 100 * 100) / 100;

				//HardParseRatio
				float HardParseRatio = (float) Math.round((Math.round(((float) parse_count_hard) / parse_count_total * 10000) / (float) 10000) * 100 * 100) / 100;

				// Catches totals that would give a ratio below 0. With zero totals the float
				// division gives NaN, which Math.round turns into 0.
				if (physical_reads > db_block_gets + consistent_gets) {
					// 계산 결과 논리적일 수 없는 경우 보정.
					BufferRatio = 0;
				}
				if (parse_count_hard > parse_count_total) {
					// 계산 결과 논리적일 수 없는 경우 보정.
					SoftParseRatio = 0;
					HardParseRatio = 0;
				}

				p.put(dbName, DbRealCounterPack.Oracle.buffer_cache_hit_ratio, BufferRatio);
				p.put(dbName, DbRealCounterPack.Oracle.soft_parse_ratio, SoftParseRatio);
				p.put(dbName, DbRealCounterPack.Oracle.hard_parse_ratio, HardParseRatio);
			}

			// Library cache, shared pool and the non-container latch ratio are written only under
			// the empty database name.
			DaoProxy.read1(LibraryCacheRatio, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					float cache = rs.getFloat(1);
					float cachePin = rs.getFloat(2);
					float cacheGet = rs.getFloat(3);

					p.put("", DbRealCounterPack.Oracle.library_cache_hit_ratio, cache);
					p.put("", DbRealCounterPack.Oracle.library_cache_pin_hit_ratio, cachePin);
					p.put("", DbRealCounterPack.Oracle.library_cache_get_hit_ratio, cacheGet);

				}

			});

			DaoProxy.read1(sqllatch, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					float latch = rs.getFloat(1);
					if (useMultiDbStat) {
						String dbname = rs.getString(2);
						if (dbname == null) {
							p.put("", DbRealCounterPack.Oracle.latch_hit_ratio, latch);
						} else {
							p.put(dbname, DbRealCounterPack.Oracle.latch_hit_ratio, latch);
						}
					} else {
						p.put("", DbRealCounterPack.Oracle.latch_hit_ratio, latch);
					}
				}
			});

			DaoProxy.read1(SharedPoolFreeMem, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					float freeMem = rs.getFloat(1);
					// Rounds to two decimals: 12.3456 becomes 12.35. The query gives the
					// percentage of shared pool bytes listed as free memory.
					float freeMemRatio = Math.round(freeMem * 100) / (float) 100;
					p.put("", DbRealCounterPack.Oracle.shared_pool_free_mem_ratio, freeMemRatio);
				}
			});
		}

		// Set after the ratio block, so the first call fills prevStatValue and only later calls
		// compute ratios.
		firstCallDone = true;
	}
	
	/**
	 * Name hashes of the five ratio inputs, set as rows arrive during the index load. Unlike the
	 * rest of the state they belong to the instance.
	 */
	int physical_reads_hash;
	int db_block_gets_hash;
	int consistent_gets_hash;
	int parse_count_hard_hash;
	int parse_count_total_hash;

	@Override
	public void process(final DbRealCounterPack p, final TagCountPack[] tcList) {
		
		// Same daily load as the other overload, except that statistic names are also stored in
		// statNameMap for tag-pack keys.
		if ((p.time - last_check) > 1000 * 60 * 10) {
			last_check = p.time;
			
			final long today = DateUtil.now() / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;

				String strIndexNames = "";
				String[] indexList = (CommonHelper.LoadIndex(DbInfo.DB_ORA, "stat")).toStringArray();

				/**
				 * Oracle의 index list를 가져옵니다.
				 */
				for (String index : indexList) {
					if (strIndexNames.isEmpty() == false)
						strIndexNames += ',';
					strIndexNames += '\'';
					strIndexNames += index;
					strIndexNames += '\'';
				}				
				if (OraInfo.isRAC) {
					strIndexNames += ",'gc cr block receive time','gc current block receive time'";
				}
				
				Logger.sysout("IndexNames (stat): " + strIndexNames);

				sql = sqlIndex + strIndexNames + ")";
				Logger.sysout(sql);

				/**
				 * 수집 할 Oracle Index list
				 */
				strStatNo = "";
				DaoProxy.read1(sql, new H2<String, ResultSet>() {

					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int statNo = rs.getInt(1);
						String statName = rs.getString(2);
						int statHash = HashUtil.hash(statName);
						statIndexMap.put(statNo, statHash);
						// Lets value rows be written into tag packs under the statistic's name.
						statNameMap.put(statNo, statName);
						if (!strStatNo.isEmpty())
							strStatNo += ",";
						strStatNo += statNo;
						
						// for ratio rule..
						if (statName.equals("physical reads")) {
							physical_reads_hash = statHash;
						} else if (statName.equals("db block gets")) {
							db_block_gets_hash = statHash;
						} else if (statName.equals("consistent gets")) {
							consistent_gets_hash = statHash;
						} else if (statName.equals("parse count (hard)")) {
							parse_count_hard_hash = statHash;
						} else if (statName.equals("parse count (total)")) {
							parse_count_total_hash = statHash;
						}
						
						sendCounter(statHash, statName, null);
						Logger.sysout("Index: " + statNo + " : " + statName + "  hash value: " + statHash);

						for (int i = 0; i < currentValueIndex.length; i++) {
							if (currentValueIndex[i].equals(statName)) {
								Logger.sysout("Current value index: " + statName);
								statCurrMap.put(statNo, 1);
								break;
							}
						}
						OraHelper.statCurrMap.putAll(statCurrMap);

					}
				});

				if (strStatNo.isEmpty()) last_date = 0;
				Logger.sysout("StatNo : (" + statIndexMap.size() + ") " + strStatNo);
				if (useMultiDbStat) {
					sql = sqlStatCon;
					sqllatch = LatchHitRatioCon;
				}else {
					sql = sqlStat;
					sqllatch = LatchHitRatio;
				}
				
				sql += strStatNo + ")"; // add Values...

			}

		}

		debugStr = "Stat: ";
		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "OraDBStat query begin");
				}
			} else {
				Logger.printlnf("WA902", "OraDBStat query begin");
			}
		}
		statSum.clear();	
		// Cleared each call along with statSum so both hold only this call's per-statistic totals.
		statIndexSum.clear();
		// 동적 쿼리를 가져와 view를 참조하여 value 값을 수집합니다.
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int index = rs.getInt(1);
				long value = rs.getLong(2);
				int con_id = 0;
				if (useMultiDbStat) {
					con_id = rs.getInt(3);
				}
				long prevValue = prevStatValue.getLong(index + con_id * 65536);
				int statHash = statIndexMap.getInt(index);
				String dbname = "";
				if (useMultiDbStat) {
					dbname = rs.getString(4);
					if (dbname == null)
						dbname = "";
				}
				// 첫 수집 값은 0으로 전달
				if (!prevStatValue.containsKey(index + con_id * 65536)) {
					// A first reading sends 0 both to the counter pack and to every tag pack whose
					// dbName tag equals this row's dbname; in single-database mode that name is
					// "".
					p.put(dbname, statHash, 0);					
					long delta = 0;
					for (int i = 0; i < tcList.length; i++) {
						if (dbname.equals(tcList[i].getTagString("dbName"))) {
							tcList[i].put(statNameMap.get(index),delta);
						}
					}					
				} else {
					long delta;
					int currMark = statCurrMap.getInt(index);
					if (currMark == 1) {
						delta = value;
					} else {
						delta = value - prevValue;
					}
					// Integer division by the collection interval gives a per-interval rate and
					// truncates. A delta of 7 over an interval of 5 becomes 1. Gauges keep their
					// reading.
					if (interval_delta && currMark != 1) {
						delta /= CountCollector.delta_interval;
					}
					if (delta < 0)
						delta = 0;
					p.put(dbname, statHash, delta);
					
					// Each tag pack for the same database gets the delta under the statistic's
					// name rather than its hash.
					for (int i = 0; i < tcList.length; i++) {
						if (dbname.equals(tcList[i].getTagString("dbName"))) {
							tcList[i].put(statNameMap.get(index),delta);
						}
					}
					
					if (useMultiDbStat) {
						long sum = statSum.getLong(statHash);
						sum = sum + delta;
						statSum.put(statHash, sum);
						
						// Same sum as above but keyed by statistic number, so tcList[0] can take
						// it under a name.
						long sum_i = statIndexSum.getLong(index);
						sum_i = sum_i + delta;
						statIndexSum.put(index, sum_i);							
					}
					else {
						debugStr += index + ":" + delta + ", ";
					}
				}
				prevStatValue.put(index + con_id * 65536, value);
			}
		});

		if (useMultiDbStat) {
			int[] hash = statSum.keyArray();
			for (int i = 0 ; i < hash.length; i++) {
				long value = statSum.getLong(hash[i]);
				p.put("", hash[i], value);
				debugStr += i + ":" + value  + ", ";
			}		
			
			// Totals across containers go to the first tag pack, so this path relies on tcList
			// holding at least one pack.
			int[] statNos = statIndexSum.keyArray();
			for (int i = 0 ; i < statNos.length; i++) {
				long value_i = statIndexSum.getLong(statNos[i]);
				tcList[0].put(statNameMap.get(statNos[i]),value_i);
			}
		} 
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "OraDBStat query end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		}

		if (Configure.getInstance().ora_ratio && firstCallDone) {
			// 계산 로직 필요한 counter
			
			for (String dbName : p.getDBNames()) {
				
				long physical_reads = p.getLong(dbName, physical_reads_hash);
				long db_block_gets = p.getLong(dbName, db_block_gets_hash);
				long consistent_gets = p.getLong(dbName, consistent_gets_hash);
				long parse_count_hard = p.getLong(dbName, parse_count_hard_hash);
				long parse_count_total = p.getLong(dbName, parse_count_total_hash);

				//BufferRatio
				float BufferRatio = (float) Math.round((Math.round((1 - ((float) physical_reads) / (db_block_gets + consistent_gets)) * 10000) / (float) 10000) * 100 * 100)
						/ 100;

				//softParseRatio
				float SoftParseRatio = (float) Math
						.round((Math.round((1 - ((float) parse_count_hard) / parse_count_total) * 10000) / (float) 10000) * 100 * 100) / 100;

				//HardParseRatio
				float HardParseRatio = (float) Math.round((Math.round(((float) parse_count_hard) / parse_count_total * 10000) / (float) 10000) * 100 * 100) / 100;

				if (physical_reads > db_block_gets + consistent_gets) {
					// 계산 결과 논리적일 수 없는 경우 보정.
					BufferRatio = 0;
				}
				if (parse_count_hard > parse_count_total) {
					// 계산 결과 논리적일 수 없는 경우 보정.
					SoftParseRatio = 0;
					HardParseRatio = 0;
				}

				p.put(dbName, DbRealCounterPack.Oracle.buffer_cache_hit_ratio, BufferRatio);
				p.put(dbName, DbRealCounterPack.Oracle.soft_parse_ratio, SoftParseRatio);
				p.put(dbName, DbRealCounterPack.Oracle.hard_parse_ratio, HardParseRatio);
			}
			
			// 계산 로직 필요한 counter
			
			for (int i = 0; i < tcList.length; i++) {
				String dbName = tcList[i].getTagString("dbName");
				long physical_reads = p.getLong(dbName, physical_reads_hash);
				long db_block_gets = p.getLong(dbName, db_block_gets_hash);
				long consistent_gets = p.getLong(dbName, consistent_gets_hash);
				long parse_count_hard = p.getLong(dbName, parse_count_hard_hash);
				long parse_count_total = p.getLong(dbName, parse_count_total_hash);

				//BufferRatio
				float BufferRatio = (float) Math.round((Math.round((1 - ((float) physical_reads) / (db_block_gets + consistent_gets)) * 10000) / (float) 10000) * 100 * 100)
						/ 100;

				//softParseRatio
				float SoftParseRatio = (float) Math
						.round((Math.round((1 - ((float) parse_count_hard) / parse_count_total) * 10000) / (float) 10000) * 100 * 100) / 100;

				//HardParseRatio
				float HardParseRatio = (float) Math.round((Math.round(((float) parse_count_hard) / parse_count_total * 10000) / (float) 10000) * 100 * 100) / 100;

				if (physical_reads > db_block_gets + consistent_gets) {
					// 계산 결과 논리적일 수 없는 경우 보정.
					BufferRatio = 0;
				}
				if (parse_count_hard > parse_count_total) {
					// 계산 결과 논리적일 수 없는 경우 보정.
					SoftParseRatio = 0;
					HardParseRatio = 0;
				}
				tcList[i].put("buffer cache hit ratio", BufferRatio);
				tcList[i].put("soft parse ratio", SoftParseRatio);
				tcList[i].put("hard parse ratio", HardParseRatio);
			}
			

			DaoProxy.read1(LibraryCacheRatio, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					float cache = rs.getFloat(1);
					float cachePin = rs.getFloat(2);
					float cacheGet = rs.getFloat(3);

					p.put("", DbRealCounterPack.Oracle.library_cache_hit_ratio, cache);
					p.put("", DbRealCounterPack.Oracle.library_cache_pin_hit_ratio, cachePin);
					p.put("", DbRealCounterPack.Oracle.library_cache_get_hit_ratio, cacheGet);
					
					// Library cache ratios are instance-wide, so only the first tag pack receives
					// them.
					tcList[0].put("library cache hit ratio", cache);
					tcList[0].put("library cache pin_hit ratio", cachePin);
					tcList[0].put("library cache get_hit ratio", cacheGet);					

				}

			});

			DaoProxy.read1(sqllatch, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					float latch = rs.getFloat(1);
					if (useMultiDbStat) {
						String dbname = rs.getString(2);
						if (dbname == null) {
							p.put("", DbRealCounterPack.Oracle.latch_hit_ratio, latch);
							tcList[0].put("latch hit ratio", latch);
						} else {
							p.put(dbname, DbRealCounterPack.Oracle.latch_hit_ratio, latch);
							// A named container's latch ratio goes to every tag pack carrying that
							// dbName; unmatched names reach only the counter pack.
							for (int i = 0; i < tcList.length; i++) {
								if (dbname.equals(tcList[i].getTagString("dbName"))) {
									tcList[i].put("latch hit ratio",latch);
								}
							}
						}
					} else {
						p.put("", DbRealCounterPack.Oracle.latch_hit_ratio, latch);
						tcList[0].put("latch hit ratio", latch);
					}
				}
			});

			DaoProxy.read1(SharedPoolFreeMem, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					float freeMem = rs.getFloat(1);
					// Rounds to two decimals as in the other overload and also stores the result
					// in the first tag pack.
					float freeMemRatio = Math.round(freeMem * 100) / (float) 100;
					p.put("", DbRealCounterPack.Oracle.shared_pool_free_mem_ratio, freeMemRatio);
					tcList[0].put("shared pool free mem ratio", freeMemRatio);					
				}
			});
		}

		firstCallDone = true;
	}

}
