/*
 * Pulls Oracle AWR history at most once an hour and forwards it as three data packs: system
 * statistics, system wait events and per-SQL statistics. Each run first reads the newest snapshot
 * id and its end time, then picks which snapshots to read from the gap to the id kept from the
 * previous run, capped at five. The three queries run in a fixed order with a ten-second pause
 * between them. Each query's callback builds rows into a pack that is sent once that query
 * finishes. The snapshot ids and the hour gate live in static fields, so all instances share one
 * schedule and one position in the history.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.util.Date;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.db.DbAWRSqlStatPack;
import valvadex.lang.pack.db.DbAWRSysEventPack;
import valvadex.lang.pack.db.DbAWRSysStatPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

public class OraAWR implements IDBTask {

	
	// dba_hist_snapshot 로 부터 가장 큰 snap id 를 가져오도록 한다.
	
	static String sqlLastSnapId = "select /* ValvaDex3R#1 */ max(snap_id) from dba_hist_snapshot";
	/**
	 * String.format fills in the snapshot id; the end_interval_time it returns becomes the time
	 * stamp of all three packs.
	 */
	static String sqlLastSnapTime = "select /* ValvaDex3R#1 */ end_interval_time from dba_hist_snapshot where snap_id=%d";

	/**
	 * Only statistics with a positive value are read, so zero counters never reach the pack.
	 */
	static String sqlSysStat1 = "select /* ValvaDex3R#2 */ * from dba_hist_sysstat where snap_id=%d and value>0";
	/**
	 * The range forms take an exclusive lower and an inclusive upper id, so the ids 100 and 103
	 * read snapshots 101 to 103.
	 */
	static String sqlSysStatR = "select /* ValvaDex3R#2 */ * from dba_hist_sysstat where snap_id>%d and snap_id<=%d and value>0";

	static String sqlSystemEvent1 = "select /* ValvaDex3R#3 */ * from dba_hist_system_event where snap_id=%d";
	static String sqlSystemEventR = "select /* ValvaDex3R#3 */ * from dba_hist_system_event where snap_id>%d and snap_id<=%d";

	static String sqlSqlStat1 = "select /* ValvaDex3R#4 */ * from dba_hist_sqlstat where snap_id=%d";
	static String sqlSqlStatR = "select /* ValvaDex3R#4 */ * from dba_hist_sqlstat where snap_id>%d and snap_id<=%d";

	
	/**
	 * Start time of the last run, which gates runs to one per hour; init resets it to 0.
	 */
	private static long last_check = 0;
	private static boolean doShot = false;
	/**
	 * Highest snapshot already sent; 0 means no run has finished yet.
	 */
	private static long lastSnapId = 0;
	/**
	 * Newest snapshot id of the current run, taken from the max query and raised further by any
	 * higher snap_id in the result rows.
	 */
	private static long currentSnapId;
	/**
	 * End time in epoch milliseconds of the newest snapshot, used as the time of every pack in the
	 * run.
	 */
	private static long javaTime = 0;
	
	private boolean debugbeginend = false;
	
	public OraAWR() {
		if ((Configure.getInstance().debug&Configure.debugBeginEnd)!=0) {
			debugbeginend = true;
		}
	}
	
	@Override
	public void init() {
		
		// Zero lets the hour check in process pass on the next call, since any epoch-millisecond
		// time exceeds one hour.
		last_check = 0; // AWR job 실행 여부 판단
		
		
	}
	
	/**
	 * Holds a query's start time, then, after subtraction, its duration in milliseconds for the
	 * logs.
	 */
	private long timeElapse = 0;
	@Override
	public void process(long time) {
		// A run at time t allows the next one only when time exceeds t plus 3600000, which is one
		// hour.
		if (time - last_check > 3600000) {
			last_check = time;
			doShot = true;
		}
		
		if (doShot == false) {
			return;
		}
		
		doShot = false;
		
		// max(snap_id) yields one row, so currentSnapId is set here before the time query below is
		// built from it.
		DaoProxy.read1(sqlLastSnapId, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				long snap_id = rs.getLong(1);
				Logger.sysout("[AWR]last snap id: " + snap_id);
				currentSnapId = snap_id;
			}
		});
		
		String sql = String.format(sqlLastSnapTime, currentSnapId);
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String snap_time = rs.getString(1);
				
			    Date date1 = rs.getTimestamp(1);
			    
			    javaTime = date1.getTime();
			    Logger.sysout("[AWR]last snap time: " + snap_time + "( "+ javaTime +" )");
			}
		});
		
		
		
		// On the first run the gap is zero, so only the newest snapshot is read rather than the
		// whole history.
		if (lastSnapId == 0) {
			lastSnapId = currentSnapId;
		}
		
		// Example: last 100 and newest 103 give 3, so the range query reads 101 to 103; newest 108
		// gives 8, the lower bound moves to 103, and only the last five snapshots are read.
		int snapCount = (int) (currentSnapId - lastSnapId);
		// With no new snapshot since the last run the gap still counts as one, so the newest
		// snapshot is read and sent again.
		if (snapCount == 0) {
			snapCount = 1;
		} 
		if (snapCount > 5) {
			lastSnapId = currentSnapId - 5;
		}
		
		
		/**
		 *  AWR. sysstat
		 */
		
		String sqlSysStat;
		// Exactly one new snapshot uses the equality query; any larger gap, including a capped
		// one, uses the range from lastSnapId.
		if (snapCount == 1) {
			sqlSysStat = String.format(sqlSysStat1, currentSnapId);
		} else {
			sqlSysStat = String.format(sqlSysStatR, lastSnapId, currentSnapId);
		}
		
		timeElapse = System.currentTimeMillis();
		/** AWR SysStat */
		final DbAWRSysStatPack awrSysStatPack = new DbAWRSysStatPack();
		awrSysStatPack.time = javaTime;
		DaoProxy.read1(sqlSysStat, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				long snap_id = rs.getLong("snap_id");
				String stat_name = rs.getString("stat_name");
				long value = rs.getLong("value");
				// Only the hash of the stat name goes into the row; the name itself appears only
				// in the log line.
				int stat_hash = HashUtil.hash(stat_name);

				IntMapValue row = new IntMapValue();
				row.put(DbAWRSysStatPack.stat_hash, stat_hash);
				row.put(DbAWRSysStatPack.value, value);
				awrSysStatPack.add("", row);
				
				Logger.sysout("[AWR]sysstat. snap id: " + snap_id + " , "  + stat_name + " : " + value);
				// Each row can only raise currentSnapId, so the next two queries use the highest
				// snap_id seen.
				currentSnapId = Math.max(currentSnapId, snap_id);
			}
		});
		DataPackSender.send(awrSysStatPack);
		timeElapse = System.currentTimeMillis() - timeElapse;			
		Logger.printlnf("WA559", "AWR sysstat. elapse: " + timeElapse);
		// The pauses keep the calling thread blocked for at least twenty seconds per run.
		ThreadUtil.sleep(10000);
		
		
		
		/**
		 *  AWR. system event 
		 */
		
		String sqlSystemEvent;
		// Uses currentSnapId as the sysstat rows may have raised it, while snapCount and
		// lastSnapId stay as chosen before.
		if (snapCount == 1) {
			sqlSystemEvent = String.format(sqlSystemEvent1, currentSnapId);
		} else {
			sqlSystemEvent = String.format(sqlSystemEventR, lastSnapId, currentSnapId);
		}
		timeElapse = System.currentTimeMillis();
		/** AWR SysEvent */
		final DbAWRSysEventPack awrSysEventPack = new DbAWRSysEventPack();
		awrSysEventPack .time = javaTime;
		DaoProxy.read1(sqlSystemEvent, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				// Takes the first column of select * as the snap id, unlike the sysstat callback,
				// which reads it by name.
				long snap_id = rs.getLong(1);
				String event_name = rs.getString("event_name");
				long total_waits = rs.getLong("total_waits");
				long total_timeouts = rs.getLong("total_timeouts");
				// The wait time comes from time_waited_micro, so it is in microseconds.
				long time_waited = rs.getLong("time_waited_micro");
				int event_hash = HashUtil.hash(event_name);
				
				IntMapValue row = new IntMapValue();
				row.put(DbAWRSysEventPack.event_hash, event_hash);
				row.put(DbAWRSysEventPack.total_waits, total_waits);
				row.put(DbAWRSysEventPack.total_timeouts, total_timeouts);
				row.put(DbAWRSysEventPack.time_waited, time_waited);
				awrSysEventPack.add("", row);
				
				Logger.sysout("[AWR]system event. snap id: " + snap_id + " : " + event_name + "  time_waited: " + time_waited);
				currentSnapId = Math.max(currentSnapId, snap_id);
			}
		});
		DataPackSender.send(awrSysEventPack);
		timeElapse = System.currentTimeMillis() - timeElapse;			
		Logger.printlnf("WA559", "AWR system event. elapse: " + timeElapse);
		
		
		ThreadUtil.sleep(10000);
		
		/**
		 * AWR sql stat
		 */
		String sqlSqlStat;
		if (snapCount == 1) {
			sqlSqlStat = String.format(sqlSqlStat1, currentSnapId);
		} else {
			sqlSqlStat = String.format(sqlSqlStatR, lastSnapId, currentSnapId);
		}
		timeElapse = System.currentTimeMillis();
		
		final DbAWRSqlStatPack awrSqlStatPack = new DbAWRSqlStatPack();
		awrSqlStatPack.time = javaTime;
		DaoProxy.read1(sqlSqlStat, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				long snap_id = rs.getLong(1);
				String sql_id = rs.getString("sql_id");
				// Every row carries the constant 1 as sql_hash; the statement is identified by
				// sql_id.
				int sql_hash = 1;
				
				IntMapValue row = new IntMapValue();
				row.put(DbAWRSqlStatPack.sql_id, sql_id);
				row.put(DbAWRSqlStatPack.sql_hash, sql_hash);
				row.put(DbAWRSqlStatPack.module, rs.getString("module"));
				row.put(DbAWRSqlStatPack.action, rs.getString("action"));
				row.put(DbAWRSqlStatPack.schema, rs.getString("parsing_schema_name"));
				// Each result row becomes its own pack row, so over a range of snapshots the same
				// sql_id can appear once per snapshot; nothing is summed here.
				row.put(DbAWRSqlStatPack.fetchs, rs.getLong("fetches_delta"));
				row.put(DbAWRSqlStatPack.end_of_fetch, rs.getLong("end_of_fetch_count_delta"));
				row.put(DbAWRSqlStatPack.sorts, rs.getLong("sorts_delta"));
				row.put(DbAWRSqlStatPack.executions, rs.getLong("executions_delta"));
				row.put(DbAWRSqlStatPack.px_servers_execs, rs.getLong("px_servers_execs_delta"));
				row.put(DbAWRSqlStatPack.loads, rs.getLong("loads_delta"));
				row.put(DbAWRSqlStatPack.invalidations, rs.getLong("invalidations_delta"));
				row.put(DbAWRSqlStatPack.parse_calls, rs.getLong("parse_calls_delta"));
				row.put(DbAWRSqlStatPack.disk_reads, rs.getLong("disk_reads_delta"));
				row.put(DbAWRSqlStatPack.buffer_gets, rs.getLong("buffer_gets_delta"));
				row.put(DbAWRSqlStatPack.row_processed, rs.getLong("rows_processed_delta"));
				row.put(DbAWRSqlStatPack.cpu_time, rs.getLong("cpu_time_delta"));
				row.put(DbAWRSqlStatPack.elapsed_time, rs.getLong("elapsed_time_delta"));
				row.put(DbAWRSqlStatPack.iowait, rs.getLong("iowait_delta"));
				row.put(DbAWRSqlStatPack.clwait, rs.getLong("clwait_delta"));
				row.put(DbAWRSqlStatPack.apwait, rs.getLong("apwait_delta"));
				row.put(DbAWRSqlStatPack.ccwait, rs.getLong("ccwait_delta"));
				row.put(DbAWRSqlStatPack.direct_writes, rs.getLong("direct_writes_delta"));
				row.put(DbAWRSqlStatPack.plsexec_time, rs.getLong("plsexec_time_delta"));
				row.put(DbAWRSqlStatPack.javexec_time, rs.getLong("javexec_time_delta"));
				row.put(DbAWRSqlStatPack.io_offload_elig_bytes, rs.getLong("io_offload_elig_bytes_delta"));
				row.put(DbAWRSqlStatPack.io_interconnect_bytes, rs.getLong("io_interconnect_bytes_delta"));
				row.put(DbAWRSqlStatPack.physical_read_requests, rs.getLong("physical_read_requests_delta"));
				row.put(DbAWRSqlStatPack.physical_read_bytes, rs.getLong("physical_read_bytes_delta"));
				row.put(DbAWRSqlStatPack.physical_write_requests, rs.getLong("physical_write_requests_delta"));
				row.put(DbAWRSqlStatPack.physical_write_bytes, rs.getLong("physical_write_bytes_delta"));
				row.put(DbAWRSqlStatPack.optimized_physical_reads, rs.getLong("optimized_physical_reads_delta"));
				row.put(DbAWRSqlStatPack.cell_uncompresed_bytes, rs.getLong("cell_uncompressed_bytes_delta"));
				row.put(DbAWRSqlStatPack.io_offload_return_bytes, rs.getLong("io_offload_return_bytes_delta"));
				awrSqlStatPack.add("", row);
				
				Logger.sysout("[AWR]sqlstat last snap id: " + snap_id);
				currentSnapId = Math.max(currentSnapId, snap_id);
			}
		});
		DataPackSender.send(awrSqlStatPack);
		// Only here, after all three packs are sent, does lastSnapId advance, so the next run's
		// range starts after the highest id seen.
		lastSnapId = currentSnapId;
		// Unlike the other two queries, the sqlstat elapsed time is logged only when the begin/end
		// debug flag is set.
		if (debugbeginend) {
			timeElapse = System.currentTimeMillis() - timeElapse;			
			Logger.printlnf("WA559", "AWR sqlstat. elapse: " + timeElapse);
		}
		
		
		

	}

}
