/*
 * Samples Db2 buffer pool monitor counters into a tag counter pack. Each process(TagCountPack)
 * call lists pool names and then runs one monitor query. For every pool and member row it turns
 * cumulative read counters into deltas against the previous call, kept in the static prevValue
 * map. It also sums the raw cumulative values to compute hit ratios. A call must first pass the
 * ten-minute gate, which builds the main query text, and all state is static, so every instance
 * shares it.
 */
package valvadex.dbx.counter.task.db2;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

/**
 * Only the TagCountPack overload of process does any work; the other two overloads are empty.
 */
public class Db2BufferPool implements IDBCounterTask {
	/**
	 * Lists pool names, leaving out null names and the four named system pools; the main query
	 * leaves out the same four, so the totals cover only the other pools.
	 */
	static String sqlname= "select bp_name from TABLE(MON_GET_BUFFERPOOL('', -2)) WHERE bp_name IS NOT NULL AND bp_name NOT IN "
			+ " ('IBMSYSTEMBP4K','IBMSYSTEMBP8K','IBMSYSTEMBP16K','IBMSYSTEMBP32K')";

	// %s receives the column-organized (Db2 11+) columns
	static String sqlbufferpool = " SELECT\n" +
			"bp_name, member,\n" +
			"pool_data_lbp_pages_found, pool_async_data_lbp_pages_found,\n" +
			"pool_index_lbp_pages_found, pool_async_index_lbp_pages_found,\n" +
			"pool_xda_lbp_pages_found, pool_async_xda_lbp_pages_found,\n" +
			"pool_data_l_reads + pool_temp_data_l_reads AS data_logical_reads,\n" +
			"pool_data_p_reads + pool_temp_data_p_reads AS data_physical_reads,\n" +
			"pool_index_l_reads + pool_temp_index_l_reads AS index_logical_reads,\n" +
			"pool_index_p_reads + pool_temp_index_p_reads AS index_physical_reads,\n" +
			"pool_xda_l_reads + pool_temp_xda_l_reads AS xda_logical_reads,\n" +
			"pool_xda_p_reads + pool_temp_xda_p_reads AS xda_physical_reads,\n" +
			"pool_data_gbp_l_reads AS gbp_data_logical_reads,\n" +
			"pool_data_gbp_p_reads AS gbp_data_physical_reads,\n" +
			"pool_index_gbp_l_reads AS gbp_index_logical_reads,\n" +
			"pool_index_gbp_p_reads AS gbp_index_physical_reads,\n" +
			"pool_xda_gbp_l_reads AS gbp_xda_logical_reads,\n" +
			"pool_xda_gbp_p_reads AS gbp_xda_physical_reads\n" +
			"%sFROM TABLE(MON_GET_BUFFERPOOL('', -2)) AS METRICS\n" +
			"WHERE bp_name NOT IN ('IBMSYSTEMBP4K','IBMSYSTEMBP8K','IBMSYSTEMBP16K','IBMSYSTEMBP32K')";
	
	/**
	 * The main query with the version-dependent columns filled into the %s slot; it stays null
	 * until the first call that passes the ten-minute gate, and is rebuilt on the next gated pass
	 * after init().
	 */
	static String sqlbufferpoolFinal;
	/**
	 * Holds the last raw counter per pool and member, keyed by pool name and member plus a counter suffix from "1" to
	 * "16". It persists across calls and init(), so deltas continue after a reset.
	 */
	static MapValue prevValue = new MapValue();
	
	/**
	 * Filled by the first query during one call and cleared at the end of process, so it does not
	 * grow from call to call.
	 */
	private static List<String> bp_name_list = new ArrayList<>();
	/**
	 * Scratch values for the counter being handled in the row callback: the current raw reading,
	 * the stored prior reading and their difference.
	 */
	static long currL ;
	static long prevL ;
	static long deltaL;
	/**
	 * Per-call sums of raw cumulative logical reads over all rows; the suffixes c, d, i and x
	 * match the col, data, index and xda counters added into them, and they divide pages found to
	 * give hit ratios since counting began, not for the interval.
	 */
	static long sum_c ;//col counting
	static long sum_d ;
	static long sum_i ;
	static long sum_x ;
	/**
	 * The same raw sums for the gbp logical reads, used as divisors of the gbp hit ratios.
	 */
	static long sumG_c ;
	static long sumG_d ;
	static long sumG_i ;
	static long sumG_x ;
	/**
	 * Per-call sums of deltas since the previous call; a pool and member seen for the first time
	 * adds 0 because its prior key is missing.
	 */
	static long sum_data_logical_reads;
	static long sum_data_physical_reads;
	static long sum_index_logical_reads;
	static long sum_index_physical_reads;
	static long sum_col_logical_reads;
	static long sum_col_physical_reads;
	static long sum_xda_logical_reads;
	static long sum_xda_physical_reads;
	static long sum_gbp_logical_reads;
	static long sum_gbp_physical_reads;
	static long sum_gbp_index_logical_reads;
	static long sum_gbp_index_physical_reads;
	static long sum_data_hit_ratio;
	static long sum_index_hit_ratio;
	static long sum_data_reads;
	static long sum_index_reads;
	static long sum_column_reads;
	static long sum_gbp_xda_logical_reads;
	static long sum_gbp_xda_physical_reads;
	static long sum_gbp_col_logical_reads;
	static long sum_gbp_col_physical_reads;
	/**
	 * Derived once per call after the row callback; read totals add logical and physical deltas,
	 * and the found totals feed the overall ratios.
	 */
	static long data_reads_total;
	static long index_reads_total;
	static long col_reads_total;
	static long xda_reads_total;
	static long reads_total;
	static long reads_logical_total;
	static long gbp_reads_logical_total;
	static long pages_found_total;
	static long gbp_pages_found_total;
	/**
	 * Percentages, each set to 0 when its divisor is 0, so an empty result gives 0 rather than
	 * NaN.
	 */
	static float column_hit_ratio;
	static float data_hit_ratio;
	static float index_hit_ratio;
	static float xda_hit_ratio;
	static float gbp_column_hit_ratio;
	static float gbp_data_hit_ratio;
	static float gbp_index_hit_ratio;
	static float gbp_xda_hit_ratio;
	static float total_hit_ratio;
	static float gbp_total_hit_ratio;
	/**
	 * Raw per-row pages found and async pages found, overwritten for each row.
	 */
	static long column_pages_found;
	static long async_column_pages_found;
	static long data_pages_found;
	static long async_data_pages_found;
	static long index_pages_found;
	static long async_index_pages_found;
	static long xda_pages_found;
	static long async_xda_pages_found;
	/**
	 * Per-call sums of pages served without a physical read: gbp logical minus gbp physical reads,
	 * or local pages found minus async pages found.
	 */
	static long gbp_column_pages_found_sum ;
	static long gbp_data_pages_found_sum ;
	static long gbp_index_pages_found_sum ;
	static long gbp_xda_pages_found_sum ;
	static long column_pages_found_sum;
	static long data_pages_found_sum;
	static long index_pages_found_sum;
	static long xda_pages_found_sum ;
	private static int first = 0;
	/**
	 * True after construction and init(); the next gated pass builds sqlbufferpoolFinal and sets
	 * it false.
	 */
	private static boolean firstLoad = true;
	/**
	 * p.time of the last gated pass; 0 lets the next call through the gate.
	 */
	private static long last_check = 0;
	/**
	 * Day number last seen by the gate; a change resets first.
	 */
	private static long last_date = 0;
	/**
	 * Debug switches set from Configure bits in the constructor; being static, they apply to all
	 * instances.
	 */
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	/**
	 * Holds the start time, then the elapsed milliseconds once the call ends.
	 */
	private static long timeElapse;
	/**
	 * Call counter for the one-minute timing mode; 0 means no limit.
	 */
	private static int debugtimingperiod = 0;
    private static boolean debugdetail = false;
    private static boolean debugInfo = false;

	/**
	 * Maps Configure debug bits onto the static flags. Because of the else-if, debugTiming wins
	 * over debugTiming1Min, and either timing bit also turns on begin/end logging. The constructor
	 * never clears a flag.
	 */
	public Db2BufferPool() {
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
        if ((conf.debug & Configure.debugDetail) != 0) {
            debugdetail = true;
        }
        if ((conf.debug & Configure.debugInfo) != 0) {
            debugInfo = true;
        }
	}

	/**
	 * Reopens the ten-minute gate and forces the query text to be rebuilt on the next call;
	 * prevValue is left as it is, so deltas carry on.
	 */
	public void init() {
		last_check = 0;
		last_date = 0;
		firstLoad = true;
	}

	/**
	 * Does nothing; this task produces data only through process(TagCountPack).
	 */
	public void process(DbRealCounterPack p) {
	}

	/**
	 * Runs both queries on every call; only the query-text build and the day check sit behind the
	 * gate. Results go into p as per-call deltas, totals and percentages.
	 */
	public void process(TagCountPack p) {
		// The gate opens when more than 600000 ms of pack time have passed since it last opened;
		// with last_check at 0, the first call passes for any p.time above 600000.
		if (p.time - last_check > 600000L) {
			last_check = p.time;
			if (firstLoad) {
				firstLoad = false;
				// For versionMajor 11 and up, the column-organized columns go in: the leading
				// comma joins them after gbp_xda_physical_reads, and the trailing newline puts
				// FROM on its own line. Below 11 the slot is empty, so FROM follows directly.
				String extraColumnsSql = Db2Info.versionMajor >= 11
						? ""
						+ ",pool_col_lbp_pages_found, pool_async_col_lbp_pages_found,\n"
						+ "pool_col_l_reads + pool_temp_col_l_reads AS col_logical_reads,\n"
						+ "pool_col_p_reads + pool_temp_col_p_reads AS col_physical_reads,\n"
						+ "pool_col_gbp_l_reads AS gbp_col_logical_reads,\n"
						+ "pool_col_gbp_p_reads AS gbp_col_physical_reads,\n"
						+ "pool_xda_l_reads + pool_temp_xda_l_reads AS xda_logical_reads\n"
						: "";
				sqlbufferpoolFinal = String.format(sqlbufferpool, extraColumnsSql);
			}
			
			
			// Day number from DateUtil.now() shifted forward by 900000 ms, so the day turns 15
			// minutes before each 86400000 ms boundary; for example, a now of 85500000 already
			// gives day 1.
			long today = (DateUtil.now() + 900000L) / 86400000L;
			if (last_date != today) {
				last_date = today;
				first = 0;
			}
		}

        if (debugbeginend) {
            if (debugtiming) {
                // In one-minute mode the counter starts at 1 and is checked before it increments,
                // so calls 1 to 20 log and time. The 21st call sees 21 > 20 and switches
                // begin/end, timing and detail logging off for good, so no end line is logged
                // either.
                if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
                    debugbeginend = false;
                    debugtiming = false;
                    debugdetail = false;
                } else {
                    timeElapse = System.currentTimeMillis();
                    Logger.printlnf("WA902", "Db2BUFFERStat query begin");
                }
            } else {
                Logger.printlnf("WA902", "Db2BUFFERStat query begin");
            }
        }
		// The callback handles one row each time it is invoked and only appends the name to
		// bp_name_list.
		DaoProxy.read1(sqlname, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String bp_name = rs.getString("bp_name");
				bp_name_list.add(bp_name);
			}
		});
		

		// The callback adds into these static sums, so they must be zeroed before each query or
		// values from the previous call would carry over.
		sum_c = 0; // col counting values
		sum_d = 0;
		sum_i = 0;
		sum_x = 0 ;
		sumG_c = 0;
		sumG_d = 0;
		sumG_i = 0 ;
		sumG_x = 0 ;
		column_pages_found_sum = 0;
		data_pages_found_sum = 0;
		index_pages_found_sum = 0;
		xda_pages_found_sum = 0 ;
		gbp_column_pages_found_sum = 0;
		gbp_data_pages_found_sum = 0;
		gbp_index_pages_found_sum = 0;
		gbp_xda_pages_found_sum = 0 ;
		sum_data_logical_reads=0;
		sum_data_physical_reads=0;
		sum_index_logical_reads=0;
		sum_index_physical_reads=0;
		sum_col_logical_reads=0;
		sum_col_physical_reads=0;
		sum_xda_logical_reads = 0;
		sum_xda_physical_reads = 0 ;
		sum_gbp_logical_reads = 0;
		sum_gbp_physical_reads = 0;
		sum_gbp_index_logical_reads = 0;
		sum_gbp_index_physical_reads = 0;
		sum_gbp_xda_logical_reads = 0;
		sum_gbp_xda_physical_reads = 0;
		sum_gbp_col_logical_reads = 0;
		sum_gbp_col_physical_reads = 0;
		// Each row is one pool on one member. The key prefix is name, colon, member, colon, for
		// example BP1:0:, so each counter is tracked per member, and suffixes 1 and 11 give the
		// distinct keys BP1:0:1 and BP1:0:11.
		DaoProxy.read1(sqlbufferpoolFinal, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String bp_name = rs.getString("bp_name") + ":" + rs.getInt("member") + ":";
				// Column counters exist only in the query text built for versionMajor 11 and up,
				// so they are read only then.
				if (Db2Info.versionMajor >= 11) {
					column_pages_found = rs.getLong("pool_col_lbp_pages_found");
					async_column_pages_found = rs.getLong("pool_async_col_lbp_pages_found");
					// Pages found minus async pages found is summed over rows and later divided by
					// the raw logical reads.
					column_pages_found_sum += column_pages_found;
					column_pages_found_sum -= async_column_pages_found;
				}
				data_pages_found = rs.getLong("pool_data_lbp_pages_found");
				async_data_pages_found = rs.getLong("pool_async_data_lbp_pages_found");
				data_pages_found_sum += data_pages_found;
				data_pages_found_sum -= async_data_pages_found;
				index_pages_found = rs.getLong("pool_index_lbp_pages_found");
				async_index_pages_found = rs.getLong("pool_async_index_lbp_pages_found");
				index_pages_found_sum += index_pages_found;
				index_pages_found_sum -= async_index_pages_found;
				xda_pages_found = rs.getLong("pool_xda_lbp_pages_found");
				async_xda_pages_found = rs.getLong("pool_async_xda_lbp_pages_found");
				xda_pages_found_sum += xda_pages_found;
				xda_pages_found_sum -= async_xda_pages_found;
				
				
				// Delta pattern for suffixes 1 to 16: a missing key gives 0, then the current
				// value replaces the stored one. For example, a first call reading 1000 adds 0 and
				// stores 1000; a next call reading 1500 adds 500. The raw value also goes into
				// sum_d as the divisor of the hit ratio.
				currL = rs.getLong("data_logical_reads");
				prevL = prevValue.getLong(bp_name+"1");
				deltaL = prevValue.containsKey(bp_name+"1") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"1", currL);
				sum_data_logical_reads = sum_data_logical_reads+deltaL;
				sum_d = sum_d + currL;
				currL = rs.getLong("data_physical_reads");
				prevL = prevValue.getLong(bp_name+"2");
				deltaL = prevValue.containsKey(bp_name+"2") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"2", currL);
				sum_data_physical_reads = sum_data_physical_reads+deltaL;
				currL = rs.getLong("index_logical_reads");
				prevL = prevValue.getLong(bp_name+"3");
				deltaL = prevValue.containsKey(bp_name+"3") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"3", currL);
				sum_index_logical_reads = sum_index_logical_reads+deltaL;
				sum_i = sum_i + currL;
				currL = rs.getLong("index_physical_reads");
				prevL = prevValue.getLong(bp_name+"4");
				deltaL = prevValue.containsKey(bp_name+"4") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"4", currL);
				sum_index_physical_reads = sum_index_physical_reads+deltaL;
				currL = rs.getLong("xda_logical_reads");
				prevL = prevValue.getLong(bp_name+"7");
				deltaL = prevValue.containsKey(bp_name+"7") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"7", currL);
				sum_xda_logical_reads = sum_xda_logical_reads+deltaL;
				sum_x = sum_x + currL;
				currL = rs.getLong("xda_physical_reads");
				prevL = prevValue.getLong(bp_name+"8");
				deltaL = prevValue.containsKey(bp_name+"8") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"8", currL);
				sum_xda_physical_reads = sum_xda_physical_reads+deltaL;
				// Gbp logical reads are added to the gbp found sum and the physical reads that
				// follow are subtracted, so 200 logical and 50 physical leave 150.
				currL = rs.getLong("gbp_data_logical_reads");
				prevL = prevValue.getLong(bp_name+"9");
				deltaL = prevValue.containsKey(bp_name+"9") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"9", currL);
				sum_gbp_logical_reads = sum_gbp_logical_reads+deltaL;
				gbp_data_pages_found_sum += currL;
				sumG_d += currL;
				currL = rs.getLong("gbp_data_physical_reads");
				prevL = prevValue.getLong(bp_name+"10");
				deltaL = prevValue.containsKey(bp_name+"10") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"10", currL);
				sum_gbp_physical_reads = sum_gbp_physical_reads+deltaL;
				gbp_data_pages_found_sum -=currL;
				currL = rs.getLong("gbp_index_logical_reads");
				prevL = prevValue.getLong(bp_name+"11");
				deltaL = prevValue.containsKey(bp_name+"11") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"11", currL);
				sum_gbp_index_logical_reads= sum_gbp_index_logical_reads+deltaL;
				gbp_index_pages_found_sum += currL;
				sumG_i += currL;
				currL = rs.getLong("gbp_index_physical_reads");
				prevL = prevValue.getLong(bp_name+"12");
				deltaL = prevValue.containsKey(bp_name+"12") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"12", currL);
				sum_gbp_index_physical_reads = sum_gbp_index_physical_reads+deltaL;
				gbp_index_pages_found_sum -=currL;
				currL = rs.getLong("gbp_xda_logical_reads");
				prevL = prevValue.getLong(bp_name+"13") ;
				deltaL = prevValue.containsKey(bp_name+"13") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"13",currL);
				sum_gbp_xda_logical_reads=sum_gbp_xda_logical_reads+deltaL;
				gbp_xda_pages_found_sum += currL;
				sumG_x += currL;
				currL = rs.getLong("gbp_xda_physical_reads");
				prevL = prevValue.getLong(bp_name+"14") ;
				deltaL = prevValue.containsKey(bp_name+"14") ? (currL -prevL ) : 0;
				prevValue.put(bp_name+"14",currL);
				sum_gbp_xda_physical_reads=sum_gbp_xda_physical_reads+deltaL;
				gbp_xda_pages_found_sum -=currL;
				
				// Suffixes 5, 6, 15 and 16 are touched only for versionMajor 11 and up, matching
				// the extra query columns.
				if (Db2Info.versionMajor >= 11) {
					currL = rs.getLong("col_logical_reads");
					prevL = prevValue.getLong(bp_name+"5");
					deltaL = prevValue.containsKey(bp_name+"5") ? (currL -prevL ) : 0;
					prevValue.put(bp_name+"5", currL);
					sum_col_logical_reads = sum_col_logical_reads+deltaL;
					sum_c = sum_c + currL;
					currL = rs.getLong("col_physical_reads");
					prevL = prevValue.getLong(bp_name+"6") ;
					deltaL = prevValue.containsKey(bp_name+"6") ? (currL -prevL ) : 0;
					prevValue.put(bp_name+"6",currL);
					sum_col_physical_reads=sum_col_physical_reads+deltaL;
					currL = rs.getLong("gbp_col_logical_reads");
					prevL = prevValue.getLong(bp_name+"15") ;
					deltaL = prevValue.containsKey(bp_name+"15") ? (currL -prevL ) : 0;
					prevValue.put(bp_name+"15",currL);
					sum_gbp_col_logical_reads=sum_gbp_col_logical_reads+deltaL;
					gbp_column_pages_found_sum += currL;
					sumG_c += currL;
					currL = rs.getLong("gbp_col_physical_reads");
					prevL = prevValue.getLong(bp_name+"16") ;
					deltaL = prevValue.containsKey(bp_name+"16") ? (currL -prevL ) : 0;
					prevValue.put(bp_name+"16",currL);
					sum_gbp_col_physical_reads=sum_gbp_col_physical_reads+deltaL;
					gbp_column_pages_found_sum -= currL;
				}

			}
		});
					// col_reads_total is 0 below version 11 because its sums stay zeroed.
					data_reads_total = sum_data_logical_reads + sum_data_physical_reads;
					index_reads_total = sum_index_logical_reads+sum_index_physical_reads;
					col_reads_total = sum_col_logical_reads+sum_col_physical_reads;
					xda_reads_total = sum_xda_logical_reads+sum_xda_physical_reads;
					reads_total =  data_reads_total+index_reads_total+col_reads_total+xda_reads_total;
					// Hit ratios use cumulative raw values, not deltas: 900 data pages found, 100
					// async and 1000 data logical reads give (900 - 100) / 1000 * 100 = 80.0.
					column_hit_ratio = (sum_c == 0) ? 0 : (((float) column_pages_found_sum / sum_c) *100);
					data_hit_ratio = (sum_d == 0) ? 0 :(((float) data_pages_found_sum / sum_d)*100);
					index_hit_ratio = (sum_i == 0) ? 0 :(((float) index_pages_found_sum / sum_i)*100);
					xda_hit_ratio = (sum_x == 0) ? 0 :(((float) xda_pages_found_sum / sum_x)*100);
					pages_found_total = column_pages_found_sum + data_pages_found_sum + index_pages_found_sum + xda_pages_found_sum;
					reads_logical_total =sum_c + sum_d + sum_i + sum_x;
					// Divides all four found sums by all four logical-read sums together, so
					// busier areas weigh more than they would in an average of the single ratios.
					total_hit_ratio = (reads_logical_total == 0) ? 0 :((float) pages_found_total / (reads_logical_total)*100);	
					// For example, gbp logical 200 and physical 50 give (200 - 50) / 200 * 100 =
					// 75.0.
					gbp_column_hit_ratio = (sumG_c == 0) ? 0 : (((float) gbp_column_pages_found_sum / sumG_c) * 100);
					gbp_data_hit_ratio = (sumG_d == 0) ? 0 : (((float) gbp_data_pages_found_sum / sumG_d) * 100);
					gbp_index_hit_ratio = (sumG_i == 0) ? 0 : (((float) gbp_index_pages_found_sum / sumG_i) * 100);
					gbp_xda_hit_ratio = (sumG_x == 0) ? 0 : (((float) gbp_xda_pages_found_sum / sumG_x) * 100);
					gbp_pages_found_total = gbp_column_pages_found_sum + gbp_data_pages_found_sum + gbp_index_pages_found_sum+ gbp_xda_pages_found_sum ;
					gbp_reads_logical_total = sumG_c + sumG_d + sumG_i + sumG_x ;
					gbp_total_hit_ratio =(gbp_reads_logical_total == 0) ? 0 :((float) gbp_pages_found_total / (gbp_reads_logical_total)*100);
		bp_name_list.clear();
		// Column metrics are added only for versionMajor 11 and up, so readers of p see those keys
		// only then.
		p.put("data_logical_reads", sum_data_logical_reads);
		p.put("data_physical_reads", sum_data_physical_reads);
		p.put("index_logical_reads", sum_index_logical_reads);
		p.put("index_physical_reads", sum_index_physical_reads);
		p.put("xda_logical_reads", sum_xda_logical_reads);
		p.put("xda_physical_reads", sum_xda_physical_reads);
		p.put("gbp_logical_reads", sum_gbp_logical_reads);
		p.put("gbp_physical_reads", sum_gbp_physical_reads);				
		p.put("gbp_index_logical_reads", sum_gbp_index_logical_reads);
		p.put("gbp_index_physical_reads", sum_gbp_index_physical_reads);
		p.put("gbp_xda_logical_reads", sum_gbp_xda_logical_reads);
		p.put("gbp_xda_physical_reads", sum_gbp_xda_physical_reads);
		p.put("data_reads_total", data_reads_total);
		p.put("index_reads_total", index_reads_total);
		p.put("xda_reads_total", xda_reads_total);
		p.put("reads_total", reads_total);
		p.put("data_hit_ratio", data_hit_ratio);
		p.put("index_hit_ratio", index_hit_ratio);
		p.put("xda_hit_ratio", xda_hit_ratio);
		p.put("total_hit_ratio", total_hit_ratio);
		p.put("gbp_data_hit_ratio", gbp_data_hit_ratio);
		p.put("gbp_index_hit_ratio", gbp_index_hit_ratio);
		p.put("gbp_xda_hit_ratio", gbp_xda_hit_ratio);
		p.put("gbp_total_hit_ratio", gbp_total_hit_ratio);
		if (Db2Info.versionMajor >= 11) {
			p.put("col_logical_reads", sum_col_logical_reads);
			p.put("col_physical_reads", sum_col_physical_reads);
			p.put("col_reads_total", col_reads_total);
			p.put("col_hit_ratio", column_hit_ratio);
			p.put("gbp_column_hit_ratio", gbp_column_hit_ratio);
		}
		// The elapsed time is measured from the stamp taken at the start of the call; on the call
		// where the one-minute mode switches itself off, this block is skipped.
		if (debugbeginend) {
            if (debugtiming) {
                timeElapse = System.currentTimeMillis() - timeElapse;
            }
            Logger.printlnf("WA903",
                    "Db2BUFFERStat query end : " + (debugtiming ? "  elapse: " + timeElapse : ""));
        }
	}

	/**
	 * Does nothing; this task handles no pack arrays.
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		
	}

}
