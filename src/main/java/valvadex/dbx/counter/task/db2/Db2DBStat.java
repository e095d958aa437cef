/*
 * Gathers Db2 database-level monitoring figures into a TagCountPack on each process(TagCountPack)
 * call. The call first reads two configuration limits. It then reads either one database-wide
 * counter row or one row per connection, depending on the Db2 version, and turns those cumulative
 * counters into per-call deltas by keeping the previous raw values in the static prevValue map. It
 * then adds transaction-log figures (version 10 and up) and host memory and CPU figures. Query
 * choice and day tracking are refreshed when more than ten minutes of pack time have passed, and
 * init() forces that refresh on the next call.
 */
package valvadex.dbx.counter.task.db2;

import java.sql.ResultSet;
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

public class Db2DBStat implements IDBCounterTask {
	/**
	 * Database-wide query used on version 10.5 and later, and on major version 11 and up; process
	 * turns its cumulative counters into deltas stored under keys "1" to "14".
	 */
	static String sqlStat = "SELECT CONNECTIONS_TOP, appls_cur_cons, ROWS_DELETED,\n"
			+ "ROWS_INSERTED, ROWS_UPDATED, ROWS_MODIFIED, ROWS_READ, ROWS_RETURNED, ROWS_READ,\n"
			+ "DIRECT_READS, DIRECT_READ_TIME, DIRECT_WRITES, DIRECT_WRITE_TIME,\n"
			+ "TOTAL_RUNSTATS_TIME, TOTAL_ROLLBACK_PROC_TIME , TOTAL_APP_ROLLBACKS, TOTAL_APP_COMMITS\n"
			+ "FROM TABLE (MON_GET_DATABASE(-2))";
	/**
	 * Per-connection query used on older versions; it lacks the ROWS_DELETED, ROWS_INSERTED and
	 * ROWS_UPDATED columns, so that branch reports only keys "4" to "14", summed over connections.
	 */
	static String sqlStat10_1 = "SELECT APPLICATION_HANDLE, MEMBER, ROWS_MODIFIED, ROWS_READ, ROWS_RETURNED, ROWS_READ,\n"
			+ "DIRECT_READS, DIRECT_READ_TIME, DIRECT_WRITES, DIRECT_WRITE_TIME,\n"
			+ "TOTAL_RUNSTATS_TIME, TOTAL_ROLLBACK_PROC_TIME , TOTAL_APP_ROLLBACKS, TOTAL_APP_COMMITS\n"
			+ "FROM TABLE (MON_GET_CONNECTION(NULL,-2))";
	/**
	 * Set from sqlStat or sqlStat10_1 on the first call after construction or init(), and null
	 * until then.
	 */
	static String sqlStatFinal = null;

	static String sqlLog = "SELECT LOG_READS, LOG_WRITES, TOTAL_LOG_AVAILABLE, TOTAL_LOG_USED \n"
			+ "FROM TABLE(MON_GET_TRANSACTION_LOG(-2))";
	
	/**
	 * Each returned row holds one name/value pair; the memory callback matches the name and stores
	 * the value in the field of the same name.
	 */
	static String sqlMem = "SELECT name, value FROM SYSIBMADM.ENV_SYS_RESOURCES WHERE name IN ('MEMORY_TOTAL','MEMORY_FREE','MEMORY_SWAP_TOTAL','MEMORY_SWAP_FREE','CPU_USAGE_TOTAL')\n";
	
	/**
	 * Both configuration queries select one setting by name, and only the value column is read, as
	 * an int.
	 */
	static String sqlMaxCon = "select name, value from SYSIBMADM.DBMCFG where name = 'max_coordagents'";
	
	static String sqlMaxAppl = "select value from SYSIBMADM.DBCFG where name = 'maxappls'";
	
	/**
	 * Previous raw counter per column, keyed "1".."14". The MON_GET_CONNECTION branch keys it by
	 * application handle, member and column instead, so each connection keeps its own previous value.
	 */
	static MapValue prevValue = new MapValue();
	 
	public static List<String> dats = null;
	static List<String> bp_name_list = null;
	
	/**
	 * Shared scratch values for the delta steps, plus the running sums of the per-connection
	 * branch; being static they are shared by all instances, and the sums are zeroed at the start
	 * of that branch on each call.
	 */
	static long currL, prevL, deltaL, sum_total_app_commits, sum_total_app_rollbacks, 
	sum_total_rollback_proc_time, sum_total_runstats_time, sum_rows_deleted, sum_rows_inserted, sum_rows_updated, 
	sum_rows_modified, sum_rows_read, sum_rows_returned, sum_direct_reads, sum_direct_read_time, sum_direct_writes, sum_direct_write_time;
	
	/**
	 * Kept between rows and between calls, so the memory percentage can use a total or free value
	 * read in an earlier row or an earlier call.
	 */
	int memory_total = 0
	, memory_free = 0
	, memory_swap_total = 0
	, memory_swap_free = 0
	, cpu_usage_total = 0;
	
	int memory_used_p = 0;

	private static int first = 0;
	/**
	 * firstLoad, last_check and last_date are static, so a refresh made through one instance
	 * applies to all; init() clears all three.
	 */
	private static boolean firstLoad = true;
	private static long last_check = 0;
	private static long last_date = 0;
	
    /**
     * Debug switches derived from the Configure.debug bit mask by the constructor; they are
     * static, so they apply to every instance, and a later constructor never sets one back to
     * false.
     */
    private static boolean debugbeginend = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;
    private static boolean debugdetail = false;
    private static boolean debugInfo = false;
	
	/**
	 * Both the timing bit and the one-minute timing bit also turn on begin/end logging; the
	 * one-minute bit additionally starts the countdown in debugtimingperiod. The plain timing bit
	 * wins when both are set, because of the else-if.
	 */
	public Db2DBStat() {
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

	@Override
	public void init() {
		// Zeroing last_check lets the next process call pass the ten-minute test, and firstLoad
		// true makes that call pick the statistics query again.
		last_check = 0;
		last_date = 0;
		firstLoad = true;
	}

	@Override
	public void process(DbRealCounterPack p) {
	}
	
	@Override
	public void process(TagCountPack p) {
		// Compares pack time with the last refresh in milliseconds. Example: last_check 1,000,000
		// and p.time 1,600,001 give a gap of 600,001, just over 600,000, so the block runs.
		if (p.time - last_check > 10 * 60 * 1000) {
    		last_check = p.time;
    		if(firstLoad == true) {
    			firstLoad = false;
    			// A version counts as new when the major is 11 or more, or the major is at least
    			// 10 and the minor at least 5; for example 10.5 and 11.1 select sqlStat, while
    			// 10.1 and 9.7 select sqlStat10_1.
    			if((Db2Info.versionMajor >= 10 && Db2Info.versionMinor >= 5) || Db2Info.versionMajor >= 11) {
    				sqlStatFinal = sqlStat;
    			}else {
    				sqlStatFinal = sqlStat10_1;
    			}
    		}
    		
    		// day index, shifted by 15 minutes
    		long today = (DateUtil.now() + 900000L) / 86400000L;
			// Dividing by 86,400,000 ms gives a day number, and the 900,000 ms offset moves each
			// change of day 15 minutes earlier; a new day number resets first to 0.
			if (last_date != today) {
				last_date = today;
				first = 0;
			}
    	}

        if (debugbeginend) {
            if (debugtiming) {
                // Only the one-minute mode counts: the counter starts at 1 and rises on each call,
                // so 20 calls are timed and logged, and the call that finds it at 21 turns
                // begin/end, timing and detail logging off for good.
                if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
                    debugbeginend = false;
                    debugtiming = false;
                    debugdetail = false;
                } else {
                    timeElapse = System.currentTimeMillis();
                    Logger.printlnf("WA902", "Db2DBStat query begin");
                }
            } else {
                Logger.printlnf("WA902", "Db2DBStat query begin");
            }
        }
        
        // The callback ignores the database name it is given and reads the configured value as an
        // int into max_connections; the next query fills max_appls the same way.
        DaoProxy.read1(sqlMaxCon, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int value = rs.getInt("value");
				p.put("max_connections", value);
			}
		});
        
        DaoProxy.read1(sqlMaxAppl, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int value = rs.getInt("value");
				p.put("max_appls", value);
			}
		});

        // Tests the same version rule used at first load, so this branch runs with sqlStatFinal
        // holding the database-wide query.
        if((Db2Info.versionMajor >= 10 && Db2Info.versionMinor >= 5) || Db2Info.versionMajor >= 11) {
        	DaoProxy.read1(sqlStatFinal, new H2<String, ResultSet>() {
    			public void process(String dummydbname, ResultSet rs) throws Exception {
    				int currConn = rs.getInt("APPLS_CUR_CONS");
    				
    				// The running sums here hold values left from earlier calls, or 0; each of
    				// these keys is put again below with this call's delta, which replaces the
    				// value put here.
    				p.put("total_sessions", currConn);
    				p.put("total_commit_count", sum_total_app_commits);
    				p.put("total_rollback_count", sum_total_app_rollbacks);
    				p.put("total_rollback_time", sum_total_rollback_proc_time);
    				p.put("total_runstats_time", sum_total_runstats_time);
    				p.put("rows_deleted", sum_rows_deleted);
    				p.put("rows_inserted", sum_rows_inserted);
    				p.put("rows_updated", sum_rows_updated);
    				p.put("rows_modified", sum_rows_modified);
    				p.put("rows_read", sum_rows_read);
    				p.put("rows_returned", sum_rows_returned);
    				p.put("direct_read", sum_direct_reads);
    				p.put("direct_readtime", sum_direct_read_time);
    				p.put("direct_write", sum_direct_writes);
    				p.put("direct_writetime", sum_direct_write_time);
    				
    				// Repeats the branch condition, so within this branch these three columns,
    				// present only in sqlStat, are read.
    				if((Db2Info.versionMajor >= 10 && Db2Info.versionMinor >= 5) || Db2Info.versionMajor >= 11) {
    					
    					currL = rs.getLong("ROWS_DELETED");
    					prevL = prevValue.getLong("1");
    					// The first sample, with no stored value yet, gives a delta of 0
    					// instead of the whole counter. For example, prev 1000 and curr 1250 give
    					// 250. A counter that drops below its stored value gives a negative delta.
    					deltaL = prevValue.containsKey("1") ? currL - prevL : 0;
    					prevValue.put("1", currL);
    					p.put("rows_deleted", deltaL);
    					
    					currL = rs.getLong("ROWS_INSERTED");
    					prevL = prevValue.getLong("2");
    					deltaL = prevValue.containsKey("2") ? currL - prevL : 0;
    					prevValue.put("2", currL);
    					p.put("rows_inserted", deltaL);
    					
    					currL = rs.getLong("ROWS_UPDATED");
    					prevL = prevValue.getLong("3");
    					deltaL = prevValue.containsKey("3") ? currL - prevL : 0;
    					prevValue.put("3", currL);
    					p.put("rows_updated", deltaL);
    				}
    				
    				
    				// The remaining eleven columns use keys "4" to "14", the same suffixes the
    				// per-connection branch uses, so each suffix stands for the same counter in
    				// both branches.
    				currL = rs.getLong("ROWS_MODIFIED");
					prevL = prevValue.getLong("4");
					deltaL = prevValue.containsKey("4") ? currL - prevL : 0;
					prevValue.put("4", currL);
					p.put("rows_modified", deltaL);
					
					currL = rs.getLong("ROWS_READ");
					prevL = prevValue.getLong("5");
					deltaL = prevValue.containsKey("5") ? currL - prevL : 0;
					prevValue.put("5", currL);
					p.put("rows_read", deltaL);
					
					currL = rs.getLong("ROWS_RETURNED");
					prevL = prevValue.getLong("6");
					deltaL = prevValue.containsKey("6") ? currL - prevL : 0;
					prevValue.put("6", currL);
					p.put("rows_returned", deltaL);
					
					currL = rs.getLong("DIRECT_READS");
					prevL = prevValue.getLong("7");
					deltaL = prevValue.containsKey("7") ? currL - prevL : 0;
					prevValue.put("7", currL);
					p.put("direct_read", deltaL);
					
					currL = rs.getLong("DIRECT_READ_TIME");
					prevL = prevValue.getLong("8");
					deltaL = prevValue.containsKey("8") ? currL - prevL : 0;
					prevValue.put("8", currL);
					p.put("direct_readtime", deltaL);
					
					currL = rs.getLong("DIRECT_WRITES");
					prevL = prevValue.getLong("9");
					deltaL = prevValue.containsKey("9") ? currL - prevL : 0;
					prevValue.put("9", currL);
					p.put("direct_write", deltaL);
					
					currL = rs.getLong("DIRECT_WRITE_TIME");
					prevL = prevValue.getLong("10");
					deltaL = prevValue.containsKey("10") ? currL - prevL : 0;
					prevValue.put("10", currL);
					p.put("direct_writetime", deltaL);
					
					currL = rs.getLong("TOTAL_APP_COMMITS");
					prevL = prevValue.getLong("11");
					deltaL = prevValue.containsKey("11") ? currL - prevL : 0;
					prevValue.put("11", currL);
					p.put("total_commit_count", deltaL);
					
					currL = rs.getLong("TOTAL_APP_ROLLBACKS");
					prevL = prevValue.getLong("12");
					deltaL = prevValue.containsKey("12") ? currL - prevL : 0;
					prevValue.put("12", currL);
					p.put("total_rollback_count", deltaL);
					
					currL = rs.getLong("TOTAL_ROLLBACK_PROC_TIME");
					prevL = prevValue.getLong("13");
					deltaL = prevValue.containsKey("13") ? currL - prevL : 0;
					prevValue.put("13", currL);
					p.put("total_rollback_time", deltaL);

					currL = rs.getLong("TOTAL_RUNSTATS_TIME");
					prevL = prevValue.getLong("14");
					deltaL = prevValue.containsKey("14") ? currL - prevL : 0;
					prevValue.put("14", currL);
					p.put("total_runstats_time", deltaL);
    			}
    		});	
        } else {
        	// The sums restart at zero on each call because they collect only this call's deltas
        	// across all connection rows, not totals since start.
        	sum_total_app_commits = 0L;
			sum_total_app_rollbacks = 0L;
			sum_total_rollback_proc_time = 0L;
			sum_total_runstats_time = 0L;
			sum_rows_deleted = 0L;
			sum_rows_inserted = 0L;
			sum_rows_updated = 0L;
			sum_rows_modified = 0L;
			sum_rows_read = 0L;
			sum_rows_returned = 0L;
			sum_direct_reads = 0L;
			sum_direct_read_time = 0L;
			sum_direct_writes = 0L;
			sum_direct_write_time = 0L;
			// Holds only the raw values of connections present in this result. Once it replaces
			// prevValue, connections that no longer appear are dropped, and a connection seen for
			// the first time adds a delta of 0.
			final MapValue nextValue = new MapValue();
        	DaoProxy.read1(sqlStatFinal, new H2<String, ResultSet>() {
    			public void process(String dummydbname, ResultSet rs) throws Exception {
    				// Every row's keys carry its application handle and member, so each delta is taken
    				// against the value stored for the same connection on the previous call.
    				String h = rs.getString("APPLICATION_HANDLE") + "_" + rs.getString("MEMBER") + "_";
    				// Raw values go into nextValue while lookups still read prevValue, so rows of
    				// this result never affect each other's deltas. Example: a connection whose
    				// stored ROWS_READ is 500 and now reads 800 adds 300 to sum_rows_read.
    				currL = rs.getLong("ROWS_MODIFIED");
					prevL = prevValue.getLong(h + "4");
					deltaL = prevValue.containsKey(h + "4") ? currL - prevL : 0;
					nextValue.put(h + "4", currL);
					sum_rows_modified = sum_rows_modified + deltaL;
					
					currL = rs.getLong("ROWS_READ");
					prevL = prevValue.getLong(h + "5");
					deltaL = prevValue.containsKey(h + "5") ? currL - prevL : 0;
					nextValue.put(h + "5", currL);
					sum_rows_read = sum_rows_read + deltaL;
					
					currL = rs.getLong("ROWS_RETURNED");
					prevL = prevValue.getLong(h + "6");
					deltaL = prevValue.containsKey(h + "6") ? currL - prevL : 0;
					nextValue.put(h + "6", currL);
					sum_rows_returned = sum_rows_returned + deltaL;
					
					currL = rs.getLong("DIRECT_READS");
					prevL = prevValue.getLong(h + "7");
					deltaL = prevValue.containsKey(h + "7") ? currL - prevL : 0;
					nextValue.put(h + "7", currL);
					sum_direct_reads = sum_direct_reads + deltaL;
					
					currL = rs.getLong("DIRECT_READ_TIME");
					prevL = prevValue.getLong(h + "8");
					deltaL = prevValue.containsKey(h + "8") ? currL - prevL : 0;
					nextValue.put(h + "8", currL);
					sum_direct_read_time = sum_direct_read_time + deltaL;
					
					currL = rs.getLong("DIRECT_WRITES");
					prevL = prevValue.getLong(h + "9");
					deltaL = prevValue.containsKey(h + "9") ? currL - prevL : 0;
					nextValue.put(h + "9", currL);
					sum_direct_writes = sum_direct_writes + deltaL;
					
					currL = rs.getLong("DIRECT_WRITE_TIME");
					prevL = prevValue.getLong(h + "10");
					deltaL = prevValue.containsKey(h + "10") ? currL - prevL : 0;
					nextValue.put(h + "10", currL);
					sum_direct_write_time = sum_direct_write_time + deltaL;
					
					currL = rs.getLong("TOTAL_APP_COMMITS");
					prevL = prevValue.getLong(h + "11");
					deltaL = prevValue.containsKey(h + "11") ? currL - prevL : 0;
					nextValue.put(h + "11", currL);
					sum_total_app_commits = sum_total_app_commits + deltaL;
					
					currL = rs.getLong("TOTAL_APP_ROLLBACKS");
					prevL = prevValue.getLong(h + "12");
					deltaL = prevValue.containsKey(h + "12") ? currL - prevL : 0;
					nextValue.put(h + "12", currL);
					sum_total_app_rollbacks = sum_total_app_rollbacks + deltaL;
					
					currL = rs.getLong("TOTAL_ROLLBACK_PROC_TIME");
					prevL = prevValue.getLong(h + "13");
					deltaL = prevValue.containsKey(h + "13") ? currL - prevL : 0;
					nextValue.put(h + "13", currL);
					sum_total_rollback_proc_time = sum_total_rollback_proc_time + deltaL;

					currL = rs.getLong("TOTAL_RUNSTATS_TIME");
					prevL = prevValue.getLong(h + "14");
					deltaL = prevValue.containsKey(h + "14") ? currL - prevL : 0;
					nextValue.put(h + "14", currL);
					sum_total_runstats_time = sum_total_runstats_time + deltaL;
    			}
    		});
        	
        	// Swapped in only after the read has finished, so the next call compares against this
        	// call's snapshot; the eleven summed deltas are then put under the same keys the
        	// database-wide branch uses.
        	prevValue = nextValue;
        	p.put("total_commit_count", sum_total_app_commits);
			p.put("total_rollback_count", sum_total_app_rollbacks);
			p.put("total_rollback_time", sum_total_rollback_proc_time);
			p.put("total_runstats_time", sum_total_runstats_time);
			p.put("rows_modified", sum_rows_modified);
			p.put("rows_read", sum_rows_read);
			p.put("rows_returned", sum_rows_returned);
			p.put("direct_read", sum_direct_reads);
			p.put("direct_readtime", sum_direct_read_time);
			p.put("direct_write", sum_direct_writes);
			p.put("direct_writetime", sum_direct_write_time);
        }
        
        // The transaction-log query runs for major version 10 and up, whatever the minor version.
        if(Db2Info.versionMajor >= 10) {
            DaoProxy.read1(sqlLog, new H2<String, ResultSet>() {
                public void process(String dummydbname, ResultSet rs) throws Exception {
                    long log_reads = rs.getLong("log_reads");
                    long log_writes = rs.getLong("log_writes");
                    long total_log_available = rs.getLong("total_log_available");
                    long total_log_used = rs.getLong("total_log_used");
                    // Casting to float before dividing keeps the fraction; for example 250 used of
                    // 1000 available gives 25.0 percent.
                    float total_log_used_p = (float) total_log_used/total_log_available * 100;
                    
                    p.put("log_reads", log_reads);
                    p.put("log_writes", log_writes);
                    p.put("total_log_available", total_log_available);
                    p.put("total_log_used", total_log_used);
                    p.put("total_log_used_percent", total_log_used_p);

                    if(debugdetail) {
                    	Logger.printlnf("WA902", "Db2DBStat info :  " 
                    			+ "log_reads : " + log_reads
								+ " , log_writes :  " + log_writes 
								+ " , total_log_available : " + total_log_available
								+ " , total_log_used : " + total_log_used
								+ " , total_log_used_percent : " + total_log_used_p
								);
                    }
                }
            });	
        }

        DaoProxy.read1(sqlMem, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				// Each row carries one resource name in column 1 and its value in column 2, read
				// as an int; any other name leaves every field as it was.
				String name = "";
				name = rs.getString(1);
				int value = rs.getInt(2);
				if (name.equals("MEMORY_TOTAL")) {
					memory_total = value;
					p.put("memory_total", memory_total);
				}
				if (name.equals("MEMORY_FREE")) {
					memory_free = value;
					p.put("memory_free", memory_free);
				}
				if (name.equals("MEMORY_SWAP_TOTAL")) {
					memory_swap_total = value;
					p.put("memory_swap_total", memory_swap_total);
				}
				if (name.equals("MEMORY_SWAP_FREE")) {
					memory_swap_free = value;
					p.put("memory_swap_free", memory_swap_free);
				}
				if (name.equals("CPU_USAGE_TOTAL")) {
					cpu_usage_total = value;
					p.put("cpu_usage_total", cpu_usage_total);
				}
				
				// Recomputed after every row with the values known so far. Multiplying by 100
				// before the integer division keeps whole percents; for example, total 16000 and
				// free 4000 give 12000*100/16000 = 75.
				if (memory_total != 0) {
					memory_used_p = (memory_total - memory_free)*100 / memory_total;
					p.put("mem", memory_used_p);
				}
			}
		});
         
        // Prints the instance memory fields, which hold the latest values read in this call or an
        // earlier one.
        if(debugdetail) {
        	Logger.printlnf("WA902", "Db2DBStat info :  " 
        			+ "memory_total : " + memory_total
					+ " , memory_free :  " + memory_free 
					+ " , memory_swap_total : " + memory_swap_total
					+ " , memory_swap_free : " + memory_swap_free
					+ " , cpu_usage_total : " + cpu_usage_total
					);
        }
        
        // timeElapse still holds the start time from the begin step, so the subtraction gives this
        // call's duration in milliseconds; on the call that switched timing off, debugbeginend is
        // already false and nothing is logged.
        if (debugbeginend) {
            if (debugtiming) {
                timeElapse = System.currentTimeMillis() - timeElapse;
            }
            Logger.printlnf("WA903", "Db2DBStat query end : " + (debugtiming ? "  elapse: " + timeElapse : ""));
        }
	}

	/**
	 * Left empty like the other DbRealCounterPack overload; only the TagCountPack form collects
	 * data.
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}
}
