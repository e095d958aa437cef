/*
 * Samples SQL Server's per-statement cumulative counters from sys.dm_exec_query_stats on a timer
 * and sends how much each counter grew since the previous sample. Between samples the last
 * snapshot of each statement is kept in a shared expiring map and also written to QueryStat.dat,
 * so a restart can pick up the old baseline. The constructor loads that file, and process runs the
 * query at most once per interval. On each run, process rewrites the file, computes deltas against
 * the map, sends one TagCountPack per known statement and replaces the map entry with the new
 * snapshot.
 */
package valvadex.dbx.counter.task.mssql;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgentV2;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

public class MsQueryStat implements IDBTask {

	/**
	 * Cumulative totals for one plan_handle and statement offset, as of the last sample; they are
	 * the baseline the next sample subtracts.
	 */
	static class QueryStat {
		long execution_count = 0;
		long total_worker_time = 0;
		long total_physical_reads = 0;
		long total_logical_writes = 0;
		long total_logical_reads = 0;
		long total_elapsed_time = 0;
		long total_rows = 0;
	}

	/**
	 * Template formatted once in process: %d becomes the TOP row limit and %s the optional
	 * row-count columns. Rows are ordered by average elapsed time per execution. Offsets are
	 * halved because they count bytes in Unicode text, and an end offset of -1 means the end of
	 * the batch. The callbacks read columns 1 to 5 by position, so their order must not change.
	 */
	private static String SQL_QUERY_STAT = "SELECT /* ValvaDex5Q#1 */ TOP %d db_name(st.dbid),\r\n" + 
			"qs.sql_handle,qs.plan_handle,qs.creation_time,\r\n" + 
			"SUBSTRING(\r\n" + 
			"st.[text], qs.statement_start_offset/2+1,\r\n" + 
			"(CASE WHEN qs.statement_end_offset = -1 THEN DATALENGTH (st.[text])\r\n" + 
			"ELSE qs.statement_end_offset\r\n" + 
			"END - qs.statement_start_offset )/2 + 1\r\n" + 
			") AS text,qs.last_execution_time,qs.execution_count,\r\n" + 
			"qs.total_worker_time,qs.last_worker_time,qs.min_worker_time,qs.max_worker_time,\r\n" + 
			"qs.total_physical_reads,qs.last_physical_reads,qs.min_physical_reads,qs.max_physical_reads,\r\n" + 
			"qs.total_logical_writes,qs.last_logical_writes,qs.min_logical_writes,qs.max_logical_writes,\r\n" + 
			"qs.total_logical_reads,qs.last_logical_reads,qs.min_logical_reads,qs.max_logical_reads,\r\n" + 
			"qs.total_elapsed_time,qs.last_elapsed_time,qs.min_elapsed_time,qs.max_elapsed_time,\r\n" + 
			"%sqs.statement_start_offset,\r\n" + 
			"qs.query_hash\r\n" + 
			"FROM\r\n" + 
			"sys.dm_exec_query_stats qs\r\n" + 
			"OUTER APPLY sys.dm_exec_sql_text(qs.sql_handle) st\r\n" + 
			"where st.dbid != 32767\r\n" + 
            "order by qs.total_elapsed_time/qs.execution_count desc";
	
	/**
	 * Snapshot file that process truncates and rewrites on every run.
	 */
	String fileLast;
	/**
	 * Entries not accessed for 3 hours are dropped, which keeps statements that have left the plan
	 * cache from piling up. The map is static, so every instance shares it.
	 */
	private static Map<String, QueryStat> queryStatMap = ExpiringMap.builder()
			.expirationPolicy(ExpirationPolicy.ACCESSED).maxSize(10000).expiration(3, TimeUnit.HOURS).build();
	/**
	 * Time of the last gate check; process does real work at most once per 30 minutes of its time
	 * argument.
	 */
	private static long last_check = 0L;
	boolean firstLoad = true;
	
	/**
	 * Sampling interval in hours, read from configuration in the constructor.
	 */
	private static int interval_hour = 1;
	private static long last_time = 0L;
	
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	/**
	 * When set to 1, it counts timed runs so that debug output stops after seven runs.
	 */
	private static int debugtimingperiod = 0;
	
	private int query_stat_row_limit = 10000;
	private int query_count = 0;

	/**
	 * Reassigned to a fresh object for every row inside the callbacks. Each map value must be its
	 * own object, or all entries would alias one set of counters.
	 */
	private QueryStat querystat = new QueryStat();
	
	/**
	 * interval_hour has to be set before loadMap, because loadMap's staleness check depends on it.
	 */
	public MsQueryStat() {
		long time = DateUtil.currentTime();
		
		Configure conf = Configure.getInstance();
		
		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
		
		// Both flag sets turn timing on. Only the 1Min flag limits it to a fixed number of runs.
		if ((conf.debug & (Configure.debugTiming|Configure.debugTimingLongTerm)) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & (Configure.debugTiming1Min)) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

		interval_hour = conf.query_interval;
		query_stat_row_limit = conf.query_stat_row_limit;

		fileLast = SystemX.getProperty("valvadex.home", ".") + "/QueryStat.dat";

		queryStatMap = loadMap(time);
	}

	@Override
	public void init() {
		// Resets the timers so the next process call passes both gates at once. The map and the
		// file stay as they are.
		last_check = 0L;
		last_time = 0L;
		firstLoad = true;
	}

	/**
	 * Runs at most every 30 minutes. A query only runs when the sampling interval has also passed.
	 */
	@Override
	public void process(final long time) {
		// 주기적 체크
		if (time - last_check < 30 * 60000L) {
			return;
		}
		last_check = time;
		
		// The static template is formatted here with the row limit. The four row-count columns are
		// added only when the server's major version is 11 or higher.
		if (firstLoad) {
			firstLoad = false;
			// mssql 버전에 따른 쿼리 수정
			SQL_QUERY_STAT = String.format(SQL_QUERY_STAT
				, query_stat_row_limit
				, MsInfo.versionMajor>=11?"qs.total_rows,qs.last_rows,qs.min_rows,qs.max_rows,":"");
		}		

		// The gate is one minute short of the interval. With 1 hour it needs 59 minutes, so a
		// check arriving 60 minutes later still passes even if timing drifts a little.
		if (time - last_time >= (interval_hour * 60 - 1) * 60000L) {
			last_time = time;

			if (debugbeginend)
			{
				if (debugtiming) {
					 // Trace with period starting at 1: checks at values 1 through 7 are false and
					 // log "begin". The check at 8 is true and turns debugging off.
					 if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
						 debugbeginend = false;
						 debugtiming = false;
					 } else {
						 timeElapse = System.currentTimeMillis();
					     Logger.printlnf("WA912", "Ms QueryStat begin");
					 }
			    } else {				
			    	Logger.printlnf("WA912", "Ms QueryStat begin");
			    }
			}

			// The file is truncated before the query runs. Only rows returned by this run get
			// written.
			try (FileOutputStream fout = new FileOutputStream(fileLast);
				 DataOutputStream dout = new DataOutputStream(fout)) {
				// With no baseline in memory, this run only records snapshots and sends nothing.
				// Deltas start with the next run.
				if (queryStatMap.isEmpty()) {
					DaoProxy.read1(SQL_QUERY_STAT, new H2<String, ResultSet>() {
						public void process(String dummydname, ResultSet rs) throws Exception {
							querystat = new QueryStat();
							
							// Column 3 is plan_handle, which together with statement_start_offset
							// makes up the map key.
							String plan_handle = rs.getString(3);
							long execution_count = rs.getLong("execution_count");
							long total_worker_time = rs.getLong("total_worker_time");
							long total_physical_reads = rs.getLong("total_physical_reads");
							long total_logical_writes = rs.getLong("total_logical_writes");
							long total_logical_reads = rs.getLong("total_logical_reads");
							long total_elapsed_time = rs.getLong("total_elapsed_time");
							int statement_start_offset = rs.getInt("statement_start_offset");

							long total_rows = 0L;
							// total_rows exists only when the template included the row columns.
							// Otherwise 0 is stored.
							if (MsInfo.versionMajor >= 11) {
								total_rows = rs.getLong("total_rows");
							}
							
							querystat.execution_count = execution_count;
							querystat.total_worker_time = total_worker_time;
							querystat.total_physical_reads = total_physical_reads;
							querystat.total_logical_writes = total_logical_writes;
							querystat.total_logical_reads = total_logical_reads;
							querystat.total_elapsed_time = total_elapsed_time;
							querystat.total_rows = total_rows;
						
							// Appends the record to the file and puts the snapshot into the map.
							write(dout, plan_handle, statement_start_offset, querystat);
						}
					});
				} else {
					// query_count is reset and counted only in this branch, so the end log shows
					// rows processed in delta runs.
					query_count = 0;

					DaoProxy.read1(SQL_QUERY_STAT, new H2<String, ResultSet>() {
						public void process(String dummydname, ResultSet rs) throws Exception {
							querystat = new QueryStat();
							
							// Columns 1 to 5 are read by position: database name, sql_handle,
							// plan_handle, creation time and statement text.
							String db = rs.getString(1);
							String sql_handle = rs.getString(2);
							String plan_handle = rs.getString(3);
							String cached_time = rs.getString(4);
							String text = rs.getString(5);
							String last_execution_time = rs.getString("last_execution_time");

							long last_worker_time = rs.getLong("last_worker_time");
							long min_worker_time = rs.getLong("min_worker_time");
							long max_worker_time = rs.getLong("max_worker_time");

							long last_physical_reads = rs.getLong("last_physical_reads");
							long min_physical_reads = rs.getLong("min_physical_reads");
							long max_physical_reads = rs.getLong("max_physical_reads");

							long last_logical_writes = rs.getLong("last_logical_writes");
							long min_logical_writes = rs.getLong("min_logical_writes");
							long max_logical_writes = rs.getLong("max_logical_writes");

							long last_logical_reads = rs.getLong("last_logical_reads");
							long min_logical_reads = rs.getLong("min_logical_reads");
							long max_logical_reads = rs.getLong("max_logical_reads");

							long last_elapsed_time = rs.getLong("last_elapsed_time");
							long min_elapsed_time = rs.getLong("min_elapsed_time");
							long max_elapsed_time = rs.getLong("max_elapsed_time");
							
							long execution_count = rs.getLong("execution_count");
							long total_worker_time = rs.getLong("total_worker_time");
							long total_physical_reads = rs.getLong("total_physical_reads");
							long total_logical_writes = rs.getLong("total_logical_writes");
							long total_logical_reads = rs.getLong("total_logical_reads");
							long total_elapsed_time = rs.getLong("total_elapsed_time");
							int statement_start_offset = rs.getInt("statement_start_offset");
							
							querystat.execution_count = execution_count;
							querystat.total_worker_time = total_worker_time;
							querystat.total_physical_reads = total_physical_reads;
							querystat.total_logical_writes = total_logical_writes;
							querystat.total_logical_reads = total_logical_reads;
							querystat.total_elapsed_time = total_elapsed_time;
							
							long total_rows = 0L;
							long last_rows = 0L;
							long max_rows = 0L;
							long min_rows = 0L;
							
							if (MsInfo.versionMajor >= 11) {
								total_rows = rs.getLong("total_rows");
								last_rows = rs.getLong("last_rows");
								max_rows = rs.getLong("max_rows");
								min_rows = rs.getLong("min_rows");
							}
							
							querystat.total_rows = total_rows;

							// A pack is sent only for statements whose key survived from the
							// previous sample. New statements just become the baseline.
							if (!plan_handle.isEmpty() && queryStatMap.containsKey(plan_handle + statement_start_offset)) {
								// Each total is sent as current minus previous, and a negative
								// result is sent as 0. For example, a previous execution_count of
								// 100 and a current one of 130 send 30, while a current value of
								// 90 sends 0.
								long prev_execution_count = queryStatMap.get(plan_handle + statement_start_offset).execution_count;
								long prev_total_worker_time = queryStatMap.get(plan_handle + statement_start_offset).total_worker_time;
								long prev_total_physical_reads = queryStatMap.get(plan_handle + statement_start_offset).total_physical_reads;
								long prev_total_logical_writes = queryStatMap.get(plan_handle + statement_start_offset).total_logical_writes;
								long prev_total_logical_reads = queryStatMap.get(plan_handle + statement_start_offset).total_logical_reads;
								long prev_total_elapsed_time = queryStatMap.get(plan_handle + statement_start_offset).total_elapsed_time;
								long prev_total_rows = queryStatMap.get(plan_handle + statement_start_offset).total_rows;
								
								TagCountPack tc = new TagCountPack();
								tc.time = time;
								tc.putTag("oname", DbInfo.oname);
								tc.category = "db_mssql_query_stats";
								
								tc.putTag("_no_5m_hour_","");
								
								tc.putTag("db", db);
								tc.put("sql_handle", sql_handle);
								tc.put("plan_handle", plan_handle);
								tc.put("cached_time", cached_time);
								
								// The pack carries only a 64-bit hash of the statement text. The
								// text itself is registered under that hash in
								// DataTextAgentV2.SQL.
								long hash = HashUtil.hash64(text);
								DataTextAgentV2.SQL.add(hash, text);
								tc.put("query_hash", hash);
								
								tc.put("last_execution_time", last_execution_time);

								// worker time
								tc.put("last_worker_time", last_worker_time);
								tc.put("min_worker_time", min_worker_time);
								tc.put("max_worker_time", max_worker_time);
								
								// elapsed time
								tc.put("last_elapsed_time", last_elapsed_time);
								tc.put("max_elapsed_time", max_elapsed_time);
								tc.put("min_elapsed_time", min_elapsed_time);

								// physical reads
								tc.put("last_physical_reads", last_physical_reads);
								tc.put("min_physical_reads", min_physical_reads);
								tc.put("max_physical_reads", max_physical_reads);

								// logical writes
								tc.put("last_logical_writes", last_logical_writes);
								tc.put("min_logical_writes", min_logical_writes);
								tc.put("max_logical_writes", max_logical_writes);
								
								// logical reads
								tc.put("last_logical_reads", last_logical_reads);
								tc.put("min_logical_reads", min_logical_reads);
								tc.put("max_logical_reads", max_logical_reads);

								// Rows (버전 11 이상)
								tc.put("last_rows", last_rows);
								// Below major version 11 these row values stay 0.
								tc.put("min_rows", min_rows);
								tc.put("max_rows", max_rows);

								
								// execution_count	Total number of times the query plan has been executed since it was last compiled.
								tc.put("execution_count", (execution_count-prev_execution_count) < 0 ? 0 : (execution_count-prev_execution_count));
	
								// total_worker_time	Total amount of CPU time that was consumed by executions of this query plan since it was compiled.
								tc.put("total_worker_time", (total_worker_time-prev_total_worker_time) < 0 ? 0 : (total_worker_time-prev_total_worker_time));
	
								// total_elapsed_time	Total amount of elapsed time that was consumed by executions of this query plan since it was compiled.
								tc.put("total_elapsed_time", (total_elapsed_time-prev_total_elapsed_time) < 0 ? 0 : (total_elapsed_time-prev_total_elapsed_time));
	
								// total_physical_reads	Total number of physical reads performed by executions of this query plan since it was compiled.
								tc.put("total_physical_reads", (total_physical_reads-prev_total_physical_reads) < 0 ? 0 : (total_physical_reads-prev_total_physical_reads));
	
								// total_logical_writes	Total number of logical writes performed by executions of this query plan since it was compiled.
								tc.put("total_logical_writes", (total_logical_writes-prev_total_logical_writes) < 0 ? 0 : (total_logical_writes-prev_total_logical_writes));
	
								// total_logical_reads	Total number of logical reads performed by executions of this query plan since it was compiled.
								tc.put("total_logical_reads", (total_logical_reads-prev_total_logical_reads) < 0 ? 0 : (total_logical_reads-prev_total_logical_reads));

								// 버전 11 이상
								tc.put("total_rows", (total_rows-prev_total_rows) < 0 ? 0 : (total_rows-prev_total_rows));
								
								long mssql_query_hash = 0L;
								byte[] mssql_query_hash_bytes = rs.getBytes("query_hash");
								if (mssql_query_hash_bytes != null) {
									// The query_hash bytes are read as one big-endian long. A null
									// hash is sent as 0.
									mssql_query_hash = ByteBuffer.wrap(mssql_query_hash_bytes).getLong();
								}
								tc.put("mssql_query_hash", mssql_query_hash);
								
								// The pack is sent before write replaces the map entry, because
								// the deltas must be taken against the old snapshot.
								DataPackSender.send(tc);
							}
							
							// Runs for every row, whether or not a pack was sent.
							write(dout, plan_handle, statement_start_offset, querystat);
							
							query_count++;
						}				
					});					
				}
					
				// In timing mode, timeElapse is turned from a start timestamp into a duration.
				if (debugbeginend) {
					if (debugtiming) {
						timeElapse = System.currentTimeMillis() - timeElapse;
					}

					Logger.printlnf("WA913", "Ms QueryStat end. count : " + query_count + (debugtiming ? ",  elapse: " + timeElapse : ""));
				}
			} catch (IOException e) {
				// Errors opening or closing the file are only logged. last_time has already
				// advanced, so the next attempt waits a full interval.
				Logger.printStackTrace(e);
			}
		}
	}

	/**
	 * Rebuilds the baseline from QueryStat.dat into the shared map and returns that map. If the
	 * file is too old, empty, missing or unreadable, the map is returned unchanged.
	 */
	public static Map<String, QueryStat> loadMap(final long time) {
		String fileLast = SystemX.getProperty("valvadex.home", ".") + "/QueryStat.dat";
		File file = new File(fileLast);

		if (file.isFile()) {
			try {
				BasicFileAttributes readAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
				long fileTime = readAttributes.lastModifiedTime().toMillis();
				// A file last modified more than interval_hour hours plus 30 seconds ago is
				// ignored. With 1 hour that limit is 3,630,000 ms.
				if (time - fileTime > interval_hour * 60 * 60 * 1000L + 30 * 1000L) {
					return queryStatMap;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		try (FileInputStream fin_proc = new FileInputStream(fileLast)) {
			try (DataInputStream din = new DataInputStream(fin_proc)) {
				// Avoids a readUTF on an empty file, which would throw.
				if (din.available() == 0) {
					return queryStatMap;
				}
				// The field order must match write exactly: the key text, then seven longs ending
				// with rows and elapsed time, then the offset.
				do {
					QueryStat querystat = new QueryStat();
					String plan_handle = din.readUTF();
					querystat.execution_count = din.readLong();
					querystat.total_worker_time = din.readLong();
					querystat.total_physical_reads = din.readLong();
					querystat.total_logical_writes = din.readLong();
					querystat.total_logical_reads = din.readLong();
					querystat.total_rows = din.readLong();
					querystat.total_elapsed_time = din.readLong();
					int statement_start_offset = din.readInt();
					
					// Uses the same key as process: plan_handle followed by the decimal offset, so
					// "P" with offset 120 becomes "P120".
					queryStatMap.put(plan_handle + statement_start_offset, querystat);
				} while (din.available() != 0);
			}
		} catch (FileNotFoundException e) {
			// A missing file is expected on first start; process creates it on its first run.
			Logger.sysout(fileLast + " created.");
		} catch (Exception e) {
			// A truncated or malformed record stops the loading, but the entries read before it
			// stay in the map.
			Logger.sysout("Ms QueryStat loadMap exception: " + e);
		}

		return queryStatMap;
	}

	/**
	 * Appends one snapshot record in the layout loadMap reads, then makes it the in-memory
	 * baseline for the key.
	 */
	public static void write(DataOutputStream dout, String plan_handle, int statement_start_offset, QueryStat querystat) {
		try {
			dout.writeUTF(plan_handle);
			dout.writeLong(querystat.execution_count);
			dout.writeLong(querystat.total_worker_time);
			dout.writeLong(querystat.total_physical_reads);
			dout.writeLong(querystat.total_logical_writes);
			dout.writeLong(querystat.total_logical_reads);
			dout.writeLong(querystat.total_rows);
			dout.writeLong(querystat.total_elapsed_time);
			dout.writeInt(statement_start_offset);

			// Because of this put, the map holds the latest snapshot for every row the query
			// returned.
			queryStatMap.put(plan_handle + statement_start_offset, querystat);
		} catch (IOException e) {
			// A failed write is printed but the row is skipped, so the file can lack a record that
			// the map holds.
			e.printStackTrace();
		}
	}
}
