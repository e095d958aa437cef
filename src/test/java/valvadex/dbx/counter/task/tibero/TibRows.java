/*
 * Builds a RowsConnection whose answers play a Tibero 6 instance for the agent's Tibero tasks.
 * Each on() call ties a fragment of a query to one or more tables. RowsConnection picks the
 * longest fragment contained in the SQL text, so fragments only need to tell apart queries that
 * share a view. Where two tables are given, the first run of a query gets the first table and
 * every later run the second, so each counter grows once between the first and second cycle and
 * then stays. The session rows come from sessions(), which lets tests answer v$session again with
 * other elapsed and CPU values.
 */
package valvadex.dbx.counter.task.tibero;

import static valvadex.dbx.dao.RowsConnection.table;

import java.util.List;

import valvadex.dbx.dao.RowsConnection;

/**
 * What a Tibero 6 instance answers to the agent's queries, made by the tests: session 77 runs an
 * UPDATE waiting on the row lock that session 66 holds; the counters grow between the first and the
 * second run of each query.
 */
public class TibRows {
	/**
	 * The waiter's statement; its two literals turn into the hashed text "update t set a = ? where
	 * id = ?" that the tests look up.
	 */
	static final String UPDATE_SQL = "update t set a = 1 where id = 5";

	/**
	 * The columns of the v$session answer. Table.row throws IllegalArgumentException for a name
	 * not in this list and leaves the columns it does not name null; TibRulesTest uses the list
	 * alone to make an empty session table.
	 */
	static final String SESSION_COLUMNS = "sid,serial#,username,ipaddr,command,status,schemaname,type,sql_id,prev_sql_id,"
			+ "sql_et,logon_time,state,wlock_wait,wait_event,event_name,wait_time,id1,id2,seq#,pga_used_mem,sql_trace,"
			+ "prog_name,client_pid,pid,wthr_id,os_thr_id,osuser,machine,terminal,module,action,client_info,"
			+ "client_identifier,pdml_enabled,pdml_status,pddl_status,pq_status,row_wait_obj_id,row_wait_file_no,"
			+ "row_wait_block_no,row_wait_row_no,consumer_group,consumed_cpu_time,cputime,usn,used_blk,used_rec";

	/** The lock holder and the waiter, the waiter this far into its statement (ms) with this CPU time. */
	static RowsConnection.Table sessions(long waiterSqlEt, long waiterCpu) {
		// Session 66 is idle with no sql_id and holds the lock. Session 77 runs q7q7q7q7q7q7q and
		// waits on event 120, which v$event_name names WE_WLOCK_TX. The CPU value fills both
		// consumed_cpu_time and cputime, so the version 6 and version 5 forms of the query read
		// the same number.
		return table(SESSION_COLUMNS)
				.row("sid", 66, "serial#", 11, "username", "TIBERO", "ipaddr", "10.0.0.6", "status", "READY", "schemaname",
						"TIBERO", "type", "WTHR", "sql_id", null, "prev_sql_id", "p1p1p1p1p1p1p", "sql_et", 0, "state", "IDLE",
						"sql_trace", "DISABLED", "prog_name", "tbsql", "pid", 4101, "osuser", "app", "machine", "app06",
						"module", "billing", "pdml_enabled", "NO", "pdml_status", "DISABLED", "pddl_status", "ENABLED",
						"pq_status", "ENABLED", "consumed_cpu_time", 10, "cputime", 10, "usn", 3, "used_blk", 2, "used_rec", 1)
				.row("sid", 77, "serial#", 12, "username", "TIBERO", "ipaddr", "10.0.0.7", "command", 6, "status", "RUNNING",
						"schemaname", "TIBERO", "type", "WTHR", "sql_id", "q7q7q7q7q7q7q", "prev_sql_id", "", "sql_et",
						waiterSqlEt, "state", "WAITING", "wlock_wait", "WLOCK_TX", "wait_event", 120, "event_name",
						"WE_WLOCK_TX", "wait_time", 25, "sql_trace", "DISABLED", "prog_name", "tbsql", "pid", 4202, "osuser",
						"app", "machine", "app07", "module", "billing", "pdml_enabled", "NO", "pdml_status", "DISABLED",
						"pddl_status", "ENABLED", "pq_status", "ENABLED", "consumed_cpu_time", waiterCpu, "cputime",
						waiterCpu);
	}

	/**
	 * The varargs array comes back as it is, so rows can be written inline as table() arguments.
	 */
	static Object[] r(Object... values) {
		return values;
	}

	/**
	 * major and stable fill PRODUCT_MAJOR and STABLE_VERSION in v$version and the version in
	 * v$instance; for "6" and "FS07", TibInfo.Init gives version 6007 and dbVersion
	 * "6.0.199301-FS07".
	 */
	public static RowsConnection tibero(String major, String stable) {
		RowsConnection db = new RowsConnection();
		db.on("from v$version", table("name,value", r("PRODUCT_NAME", "Tibero"), r("PRODUCT_MAJOR", major),
				r("PRODUCT_MINOR", " "), r("BUILD_NUMBER", "199301"), r("STABLE_VERSION", stable)));
		db.on("version,instance_name,instance_number from v$instance", table("version,instance_name,instance_number",
				r(major, "tibero", 1)));
		db.on("from v$license", table("licensee", r("ACME")));
		db.on("stat_name='NUM_CPU_CORES'", table("value", r(4)));

		// TibActiveSessionList
		db.on("name in ('logical reads'", table("stat#,name", r(10, "logical reads"), r(11, "physical reads"),
				r(12, "execute count"), r(13, "parse count (hard)"), r(14, "parse count (total)"), r(15, "block updates")));
		// One row lock: sid 77 waits for WLOCK_TX, held by sid 66, which is the pair the lock pack
		// carries.
		db.on("from v$lock l1", table("type,waiter_sid,requested,holder_sid,lmode,id1,id2", r("WLOCK_TX", 77, 5, 66, 5, 7, 8)));
		// On the first run the waiter is 9000 ms into its statement with CPU 20; on later runs it
		// is 14000 ms in with CPU 23, a growth of 3 over the tests' 5 s cycles.
		db.on("from v$session s", sessions(9000, 20), sessions(14000, 23));
		// The answer below keeps only the rows whose sql_id is among the bound parameters: a run
		// that binds q7q7q7q7q7q7q alone gets one row, UPDATE_SQL.
		final RowsConnection.Table texts = table("sql_id,sql_text", r("q7q7q7q7q7q7q", UPDATE_SQL),
				r("p1p1p1p1p1p1p", "update t set a = 2 where id = 6"));
		RowsConnection.Answer asked = new RowsConnection.Answer() {
			public RowsConnection.Table rows(String sql, List<Object> params) {
				RowsConnection.Table t = table("sql_id,sql_text");
				for (Object[] row : texts.rows())
					if (params.contains(row[0]))
						t.add(row);
				return t;
			}
		};
		// One answer serves both text queries, so whichever one a task runs gets the same rows.
		db.on("select sql_id,sql_text from v$sqlarea", asked);
		db.on("select sql_id,sql_text from v$sqltext_with_newlines2", asked);
		// Per waiter stat#: logical reads go from 100 to 180, physical reads from 5 to 9 and block
		// updates from 2 to 3, deltas of 80, 4 and 1.
		db.on("sid,stat#,value from v$sesstat", table("sid,stat#,value", r(77, 10, 100), r(77, 11, 5), r(77, 15, 2)),
				table("sid,stat#,value", r(77, 10, 180), r(77, 11, 9), r(77, 15, 3)));

		// TibSessionCounts, TibDBStat, TibDBEvent, TibOSStat, TibWaitClass
		db.on("count(1) tot_sess_cnt", table("tot_sess_cnt,act_sess_cnt,long_run_cnt,wait_sess_cnt,total_et",
				r(20, 2, 0, 1, 9000)));
		// This list starts with physical reads rather than logical reads, which keeps it apart
		// from the session list's stat-name query; stat# 20 and 30 are named only here.
		db.on("name in ('physical reads'", table("stat#,name", r(11, "physical reads"), r(10, "logical reads"),
				r(20, "execute count"), r(30, "the number of user commits performed")));
		// Two turns: logical reads from 500 to 700 and commits from 1000 to 1040 give the deltas
		// 200 and 40 that TibCycleTest expects.
		db.on("stat#,value from v$sysstat where stat# in", table("stat#,value", r(11, 50), r(10, 500), r(20, 70), r(30, 1000)),
				table("stat#,value", r(11, 60), r(10, 700), r(20, 75), r(30, 1040)));
		db.on("event#,name from v$event_name where name in", table("event#,name", r(120, "WE_WLOCK_TX")));
		db.on("from v$system_event\nwhere idx in", table("idx,total_waits,total_timeouts,time_waited", r(120, 10, 0, 300)),
				table("idx,total_waits,total_timeouts,time_waited", r(120, 14, 1, 420)));
		db.on("select id,stat_name,value from v$osstat2", table("id,stat_name,value", r(1, "NUM_CPUS", 4),
				r(2, "IDLE_TIME", 1000), r(3, "BUSY_TIME", 500), r(4, "USER_TIME", 400), r(5, "SYS_TIME", 90),
				r(6, "IOWAIT_TIME", 10)));
		// Busy goes from 500 to 540 and idle from 1000 to 1060, so 40 of the 100 ticks between the
		// two runs are busy.
		db.on("select id,value from v$osstat2 where id in",
				table("id,value", r(2, 1000), r(3, 500), r(4, 400), r(5, 90), r(6, 10)),
				table("id,value", r(2, 1060), r(3, 540), r(4, 430), r(5, 98), r(6, 12)));
		// Waits per class; the idle class grows most, and TibCycleTest expects it to be dropped
		// from the sent rows.
		db.on("from v$system_event group by class",
				table("class,time_waited", r("STAT_CLASS_USER_IO", 100), r("STAT_CLASS_IDLE", 9000), r("STAT_CLASS_LOCK", 50)),
				table("class,time_waited", r("STAT_CLASS_USER_IO", 160), r("STAT_CLASS_IDLE", 9500), r("STAT_CLASS_LOCK", 80)));

		// the slow tasks
		db.on("from v$statname", table("stat#,name,class_name", r(10, "logical reads", "STAT_CLASS_CACHE")));
		db.on("event#,name,class from v$event_name", table("event#,name,class", r(120, "WE_WLOCK_TX", "STAT_CLASS_LOCK")));
		// Two parameters, the number of DbSettingsPack rows TibCycleTest expects.
		db.on("from v$parameters", table("name,value", r("DB_BLOCK_SIZE", "8192"), r("MAX_SESSION_COUNT", "100")));
		db.on("select instance_name from v$instance", table("instance_name", r("tibero")));
		// usr001 has used 30 and YES; usr002 has a size equal to its MAXSIZE, 50.
		db.on("FROM DBA_DATA_FILES DF", table("tbs,dat,size,MAXSIZE,autoextensible,used",
				r("USR", "/tibero/usr001.dtf", 100, 32768, "YES", 30), r("USR", "/tibero/usr002.dtf", 50, 50, "NO", 5)));
		// The fractional size 50.25 and used 1.5 check that decimals still read as numbers.
		db.on("from dba_temp_files group by", table("tbs,dat,SIZE,USED,maxsize,autoextensible",
				r("TEMP", "/tibero/temp001.dtf", 50.25, 1.5, 0, "No")));
		db.on("select * from v$sga", table("name,total,used", r("SHARED POOL", 1000, 400), r("DATABASE BUFFER", 8000, 8000)));
		// One table of 12 Mbytes, the row the tables pack carries.
		db.on("sum(bytes)/1024/1024 Mbytes", table("owner,table_name,Mbytes", r("TIBERO", "T", 12)));
		return db;
	}
}
