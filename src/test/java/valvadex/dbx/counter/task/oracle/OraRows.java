/*
 * Builds a scripted Oracle connection for the agent's tasks and a configured home behind the
 * licence check. Each db.on call ties a fragment of query text to one or more tables, and where
 * several are given the later ones answer later runs of that query, which is how the counters grow
 * between reads. The session tables, the lock row, the statement texts and the plan and bind rows
 * all share two sessions: sid 45 running statement b2b2b2b2b2b2b (hash 2222, plan 3333) and sid
 * 21, the transaction holding the row it waits for. The tests register fragments again to change
 * what later runs get.
 */
package valvadex.dbx.counter.task.oracle;

import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;

import valvadex.dbx.counter.task.postgres.PgServer;
import valvadex.dbx.dao.RowsConnection;

/**
 * What an Oracle instance answers to the agent's queries, made by the tests: session 45 runs an
 * UPDATE waiting on the row lock that session 21 holds in its open transaction; the counters grow
 * between the first and the second run of each query.
 */
public class OraRows {
	/**
	 * The waiter's statement text, given to sql_id b2b2b2b2b2b2b in the statement-text table
	 * below.
	 */
	static final String UPDATE_SQL = "update emp set sal = sal + 100 where empno = 7839";

	/**
	 * Header of every session table; the rows set only the columns they name. The
	 * stats-in-one-query test reuses it with plan_hash_value and prev_plan_hash_value cut out and
	 * stat columns added.
	 */
	static final String SESSION_COLUMNS = "con_id,plan_hash_value,prev_plan_hash_value,saddr,sid,serial#,username,command,"
			+ "taddr,lockwait,status,schemaname,osuser,spid,process,machine,terminal,program,type,sql_address,sql_hash_value,"
			+ "sql_id,sql_child_number,prev_sql_addr,prev_hash_value,prev_sql_id,prev_child_number,module,action,client_info,"
			+ "row_wait_obj#,row_wait_file#,row_wait_block#,row_wait_row#,logon_time,last_call_et,pdml_status,pddl_status,"
			+ "pq_status,client_identifier,blocking_session_status,blocking_instance,blocking_session,seq#,event#,event,p1,p2,"
			+ "p3,wait_class#,wait_time,seconds_in_wait,service_name,xidusn,used_ublk,used_urec,plsql_entry_object_id,"
			+ "plsql_entry_subprogram_id,plsql_object_id,plsql_subprogram_id,port,sql_exec_start,sql_exec_id,prev_exec_start,"
			+ "prev_exec_id,final_blocking_session_status,final_blocking_instance,final_blocking_session,cpu_used";

	/** The lock holder (idle in its transaction) and the waiter, the waiter this far into its call. */
	static RowsConnection.Table sessions(int waiterCallEt, long waiterPlan) {
		// Keeps the waiter's cpu_used at 2000, so only callers that pass a larger figure give it
		// CPU between two reads.
		return sessions(waiterCallEt, waiterPlan, 2000);
	}

	static RowsConnection.Table sessions(int waiterCallEt, long waiterPlan, long waiterCpuUsed) {
		// Sid 21 is INACTIVE but has a taddr and xidusn 7, so it sits idle in an open transaction;
		// sid 45 runs command 6 (UPDATE in the command-name table) on event row lock contention
		// with blocking_session 21. The waiter's last_call_et, plan and cpu_used come from the
		// arguments so two reads can differ, e.g. 12 then 17 seconds for a 5 s gap.
		return table(SESSION_COLUMNS)
				.row("con_id", 0, "sid", 21, "serial#", 301, "username", "SCOTT", "command", 0, "taddr", "0A1B", "status",
						"INACTIVE", "schemaname", "SCOTT", "osuser", "app", "spid", "4101", "machine", "app01", "program",
						"java@app01", "type", "USER", "prev_sql_id", "a1a1a1a1a1a1a", "prev_hash_value", 1111,
						"prev_plan_hash_value", 5555, "module", "billing", "last_call_et", 30, "wait_time", -1, "event",
						"SQL*Net message from client", "xidusn", 7, "used_ublk", 1, "used_urec", 1, "cpu_used", 1000)
				.row("con_id", 0, "sid", 45, "serial#", 502, "username", "SCOTT", "command", 6, "status", "ACTIVE", "lockwait",
						"0C2D", "schemaname", "SCOTT", "osuser", "app", "spid", "4202", "machine", "app02", "program",
						"java@app02", "type", "USER", "sql_id", "b2b2b2b2b2b2b", "sql_hash_value", 2222, "sql_child_number", 0,
						"plan_hash_value", waiterPlan, "module", "billing", "last_call_et", waiterCallEt, "wait_time", 0,
						"event", "enq: TX - row lock contention", "blocking_session_status", "VALID", "blocking_session", 21,
						"cpu_used", waiterCpuUsed);
	}

	/**
	 * Returns its own varargs array, so a row reads as r(a, b, c) inside table(...).
	 */
	static Object[] r(Object... values) {
		return values;
	}

	/**
	 * The version string goes into v$instance as given; the tests pass several versions to drive
	 * the version branches.
	 */
	public static RowsConnection oracle(String version) {
		RowsConnection db = new RowsConnection();
		db.on("from v$instance", table("version,instance_name,instance_number", r(version, "ORCL", 1)));
		db.on("name,con_id from v$containers", table("name,con_id", r("ORCL", 0)));
		db.on("name='cpu_count'", table("value", r(8)));
		db.on("name='cluster_database'", table("name,value", r("service_names", "ORCL"), r("cluster_database", "FALSE")));
		db.on("from v$version", table("banner", r("Oracle Database 19c Enterprise Edition"), r("TNS for Linux")));

		// OraActiveSessionList
		db.on("from v$sqlcommand", table("command_type,command_name", r(0, "UNKNOWN"), r(3, "SELECT"), r(6, "UPDATE")));
		// These statistic numbers key the v$sesstat rows below: 12 logical reads, 83 physical
		// reads, 145 block changes, 5 open cursors.
		db.on("name in ('session logical reads'", table("statistic#,name", r(12, "session logical reads"),
				r(83, "physical reads"), r(588, "execute count"), r(584, "parse count (hard)"), r(581, "parse count (total)"),
				r(5, "opened cursors current"), r(145, "db block changes"), r(36, "session pga memory")));
		// One TX enqueue in which waiter 45 requests mode 6 on what holder 21 holds in mode 6.
		db.on("from v$lock l1", table("type,waiter_sid,request,holder_sid,lmode,id1,id2", r("TX", 45, 6, 21, 6, 655364, 1234)));
		// Two reads of the same sessions with the waiter's call 12 s, then 17 s old and the plan
		// unchanged.
		db.on("from v$session s,v$process p,v$transaction x", sessions(12, 3333), sessions(17, 3333));
		// Both sessions' statements: sid 21's previous one (hash 1111) and the waiter's current
		// one (hash 2222).
		final RowsConnection.Table texts = table("sql_id,sql_fulltext,hash_value",
				r("a1a1a1a1a1a1a", "update emp set comm = 0 where empno = 7839", 1111), r("b2b2b2b2b2b2b", UPDATE_SQL, 2222));
		// Answers like v$sqlarea with only the texts whose sql_id is among the bound parameters,
		// so a query asking for neither id gets an empty table.
		db.on("from v$sqlarea where sql_id in", new RowsConnection.Answer() {
			public RowsConnection.Table rows(String sql, List<Object> params) {
				RowsConnection.Table asked = table("sql_id,sql_fulltext,hash_value");
				for (Object[] row : texts.rows())
					if (params.contains(row[0]))
						asked.add(row);
				return asked;
			}
		});
		// Between the two reads sid 45 gains 300 logical reads, 5 physical reads, 6 block changes
		// and 1 cursor, while sid 21 stays at 500.
		db.on("sid,statistic#,value from v$sesstat",
				table("sid,statistic#,value", r(45, 12, 1000), r(45, 83, 10), r(45, 145, 20), r(45, 5, 3), r(21, 12, 500)),
				table("sid,statistic#,value", r(45, 12, 1300), r(45, 83, 15), r(45, 145, 26), r(45, 5, 4), r(21, 12, 500)));

		// OraSessionCounts
		db.on("count(1) tot_sess_cnt", table("tot_sess_cnt,act_sess_cnt,long_run_cnt,wait_sess_cnt,txn_sess_cnt,total_et",
				r(40, 2, 1, 1, 1, 42)));

		// OraDBStat
		db.on("name in ('logons current'", table("statistic#,name", r(1, "logons current"), r(6, "user commits"),
				r(12, "session logical reads"), r(83, "physical reads"), r(20, "consistent gets"), r(21, "db block gets"),
				r(581, "parse count (total)"), r(584, "parse count (hard)")));
		// Second read minus the first: commits +30, logical reads +600, physical +30, consistent
		// gets +500, block gets +100, total parses +100, hard parses +5; logons current goes from
		// 30 to 31.
		db.on("statistic#,value from v$sysstat",
				table("statistic#,value", r(1, 30), r(6, 100), r(12, 5000), r(83, 200), r(20, 4000), r(21, 1000), r(581, 900),
						r(584, 90)),
				table("statistic#,value", r(1, 31), r(6, 130), r(12, 5600), r(83, 230), r(20, 4500), r(21, 1100), r(581, 1000),
						r(584, 95)));
		// One row of ratios; the test expects the first, 99.5, as the library cache hit ratio.
		db.on("from v$librarycache", table("a,b,c", r(99.5, 98.0, 97.25)));
		db.on("from v$latch", table("latch", r(99.9)));
		// The test expects this figure rounded to two places, 12.35.
		db.on("from v$sgastat", table("ratio", r(12.3456)));

		// OraDBEvent
		db.on("event#,name from v$event_name where name in", table("event#,name", r(118, "db file sequential read")));
		// Event 118 gains 50 waits, 1 timeout and 200 of time waited between the reads.
		db.on("from v$system_event e,v$event_name n", table("event#,total_waits,total_timeouts,time_waited", r(118, 900, 0, 4500)),
				table("event#,total_waits,total_timeouts,time_waited", r(118, 950, 1, 4700)));

		// OraOSStat: the first read of the values gives the same figures as the index read
		String os = "osstat_id,stat_name,value";
		// Over the two index reads idle gains 600, busy 400, user 300, sys 80 and iowait 20;
		// memory stays 16000 physical with 4000 free, which the test expects as 75.0 used.
		db.on("osstat_id,stat_name,value from v$osstat", table(os, r(0, "NUM_CPUS", 8), r(1, "IDLE_TIME", 10000),
				r(2, "BUSY_TIME", 5000), r(3, "USER_TIME", 4000), r(4, "SYS_TIME", 900), r(5, "IOWAIT_TIME", 100),
				r(1008, "PHYSICAL_MEMORY_BYTES", 16000), r(1009, "FREE_MEMORY_BYTES", 4000)));
		// The first table equals the values above, so the first delta is zero.
		db.on("osstat_id,value from v$osstat where",
				table("osstat_id,value", r(1, 10000), r(2, 5000), r(3, 4000), r(4, 900), r(5, 100), r(1009, 4000)),
				table("osstat_id,value", r(1, 10600), r(2, 5400), r(3, 4300), r(4, 980), r(5, 120), r(1009, 4000)));

		// OraWaitClass, OraUnusableIndex
		db.on("from v$system_wait_class", table("con_id,name,wait_class,time_waited", r(0, null, "User I/O", 1200),
				r(0, null, "Application", 300)), table("con_id,name,wait_class,time_waited", r(0, null, "User I/O", 1500),
				r(0, null, "Application", 360)));
		// A single unusable, non-unique index SCOTT.EMP_SAL_IX with no analysis time.
		db.on("status = 'UNUSABLE'", table("name,owner,table_name,index_name,uniqueness,status,partitioned,temporary,"
				+ "last_analyzed", r(null, "SCOTT", "EMP", "EMP_SAL_IX", "NONUNIQUE", "UNUSABLE", "NO", "N", null)));

		// the slow tasks
		db.on("from v$statname", table("statistic#,name,class", r(6, "user commits", 1)));
		db.on("event#,name,wait_class from v$event_name", table("event#,name,wait_class", r(118, "db file sequential read",
				"User I/O")));
		db.on("ValvaDex3P#1", table("name,value", r("processes", "300"), r("open_cursors", "300")));
		// Two USERS files, one autoextensible with an increment and a maximum, one not.
		db.on("FROM DBA_DATA_FILES DF,", table("con_name,tbs,dat,SIZE,used,autoextensible,increment_by,MAXSIZE",
				r(null, "USERS", "/u01/users01.dbf", 100, 40, "YES", 1280, 32767),
				r(null, "USERS", "/u01/users02.dbf", 50, 10, "NO", 0, 0)));
		db.on("from dba_temp_files d", table("con_name,tbs,dat,SIZE,used,'NO',0,maxsize",
				r(null, "TEMP", "/u01/temp01.dbf", 20, 2, "No", 0, 0)));
		db.on("ValvaDex3S#4", table("name,value", r("Fixed Size", 8900000), r("Database Buffers", 800000000)));
		db.on("from dba_objects where status", table("name,owner,object_name,object_type,status,created,last_ddl_time,timestamp",
				r(null, "SCOTT", "P_BILL", "PROCEDURE", "INVALID", "2024-01-01", "2024-01-02", "2024-01-02:00:00:00")));
		// USERS carries con_id -1.
		db.on("from v$tablespace", table("name,con_id", r("USERS", -1)));
		// The fragment holds a line break, so the query text must break at the same place to get
		// these rows.
		db.on("from dba_segments s\nwhere tablespace_name=", table("con_name,owner,segment_name,partition_name,segment_type,"
				+ "tablespace_name,mb", r(null, "SCOTT", "EMP", null, "TABLE", "USERS", 64)));
		db.on("ValvaDex3T#2", table("name,owner,table_name,Mbytes", r(null, "SCOTT", "EMP", 80), r(null, "SCOTT", "DEPT", 12)));

		// OraSavingPlan and OraBindCapture, asked about the waiter's statement
		db.on("from v$sql_plan where", table("con_name,sql_id,id,parent_id,depth,position,operation,options,object_name,"
				+ "cardinality,cost,access_predicates,filter_predicates,object_owner,plan_hash_value",
				r(null, "b2b2b2b2b2b2b", 0, null, 0, 0, "UPDATE STATEMENT", null, null, null, 2, null, null, null, 3333),
				r(null, "b2b2b2b2b2b2b", 1, 0, 1, 1, "UPDATE", null, "EMP", 1, 2, null, null, "SCOTT", 3333),
				r(null, "b2b2b2b2b2b2b", 2, 1, 2, 1, "INDEX", "UNIQUE SCAN", "PK_EMP", 1, 1, "\"EMPNO\"=7839", null,
						"SCOTT", 3333)));
		// One captured NUMBER bind :B1 = 7839 for the waiter's statement, hash 2222, child 0.
		db.on("from v$sql_bind_capture", table("sql_id,name,position,datatype_string,value_string,last_captured,con_id,"
				+ "hash_value,child_number", r("b2b2b2b2b2b2b", ":B1", 1, "NUMBER", "7839", new Timestamp(1700000000000L), 0,
				2222, 0)));
		// Callers take a pool from this connection; the tests use pool("ORCL", 4).
		return db;
	}

	/**
	 * Behind the licence check: a home whose valvadex.conf holds these lines, SecurityMaster set
	 * as the collector's handshake would (no key made, CypherConf as it starts).
	 */
	public static File behindTheCheck(String... confLines) throws Exception {
		// Oracle defaults: home named valvadex-ora, oname ora-test, oid 2002.
		return behindTheCheck("ora", 2002, confLines);
	}

	/** The same for another dbms: the home named valvadex-name, the oname name-test. */
	public static File behindTheCheck(String name, int oid, String... confLines) throws Exception {
		// Each call makes a new temporary directory, so homes never share a configuration.
		return behindTheCheck(Files.createTempDirectory("valvadex-" + name).toFile(), name, oid, confLines);
	}

	/** The same in a home made before (one the test has already written to). */
	public static File behindTheCheck(File home, String name, int oid, String... confLines) throws Exception {
		// Joins the lines with line breaks and ends with one, then passes the home, the oname,
		// 1001 and the oid on to PgServer.behindTheCheck.
		return PgServer.behindTheCheck(home, name + "-test", 1001, oid, String.join("\n", confLines) + "\n");
	}
}
