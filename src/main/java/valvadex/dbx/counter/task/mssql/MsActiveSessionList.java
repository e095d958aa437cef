/*
 * Samples SQL Server lock waits and active sessions on each counter tick and turns them into packs
 * handed to DataPackSender. process first runs the lock query. The blocking holders it finds are
 * appended as an extra session filter to the active-session query that getActiveSession runs next.
 * Each session row is compared with the previous tick's snapshot, held in a pair of maps that swap
 * roles every call, to get per-interval CPU, read and write deltas. The same rows feed per-SQL
 * statistics in static maps, which are sent and emptied whenever a tick crosses into a new
 * five-minute unit. All of this state is static and unsynchronized, so every instance and both
 * process overloads share it.
 */
package valvadex.dbx.counter.task.mssql;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.dbx.trace.ParsedSql;
import valvadex.dbx.trace.TraceSQL;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbLockInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSqlStatPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntKeyMap;
import valvadex.util.StringKeyLinkedMap;

public class MsActiveSessionList implements IDBCounterTask {

	Configure conf = Configure.getInstance();
	
	/**
	 * Returns one row per waiting request: session_id is the waiter and blocking_session_id is the
	 * holder. Only rows with a positive holder id come back, so a tick with no blocking gives no
	 * rows and lockCount stays 0.
	 */
	static String sqlLock = "select session_id,blocking_session_id from sys.dm_exec_requests where blocking_session_id>0";
	/**
	 * Stays null until process formats sqlActiveSession_SRC for the server version on the first
	 * ten-minute check after construction or init. Every query built from it depends on that step
	 * having run.
	 */
	static String sqlActiveSession ;

	/**
	 * The three %s slots are filled in process: the dop column (major version 13 and up), a
	 * database-id argument to object_name (above 9), and the database-id expression used for
	 * db_name (above 10). The statement_start_offset and statement_end_offset values count bytes
	 * of NVARCHAR text, so they are halved and shifted to be 1-based; an end offset of -1 means
	 * the statement runs to the end of the batch. Sessions with no request row have a NULL
	 * D.status, so the final predicate drops them unless the holder clause appended later adds
	 * them back.
	 */
	static String sqlActiveSession_SRC = "select /* ValvaDex5D#4 */ A.session_id%s\n" +
			",[ObjectID]=G.objectid\n" +
			",[Object]=CONVERT(NVARCHAR(MAX),object_name(G.objectid%s))\n" +
			",G.text AS full_text\n" +
			",SUBSTRING(\r\n" +
			"G.[text], D.statement_start_offset/2+1, \r\n" +
			"(CASE WHEN D.statement_end_offset = -1 THEN DATALENGTH (G.[text]) \r\n" +
			"ELSE D.statement_end_offset \r\n" +
			"END - D.statement_start_offset )/2 + 1\r\n" +
			") AS text \n" +
			",[Database]=db_name(isnull(G.dbid,%s))\n" +
			",[Status]=isnull(D.status,A.status)\n" +
			",A.login_time\n" +
			",A.last_request_start_time\n" +
			",[Elapsed_Time]=isnull(D.total_elapsed_time,DATEDIFF(MILLISECOND,A.last_request_end_time,GETDATE()))\n" +
			",D.wait_type\n" +
			",[Wait_Time]=D.wait_time/1000.0\n" +
			",D.wait_resource\n" +
			",D.last_wait_type\n" +
			",D.blocking_session_id\n" +
			",D.Command\n" +
			",D.percent_complete\n" +
			",[Completion_Time]=CASE WHEN D.estimated_completion_time=0 THEN NULL ELSE CONVERT(VARCHAR(19),DATEADD(SECOND,D.estimated_completion_time/1000.0,GETDATE()),120) END\n" +
			",A.memory_usage\n" +
			",[cpu_time]=A.cpu_time+isnull(D.cpu_time,0)\n" +
			",[reads]=A.Reads+isnull(D.Reads,0)\n" +
			",[writes]=A.Writes+isnull(D.Writes,0)\n" +
			",[logical_reads]=A.logical_reads+isnull(D.logical_reads,0)\n" +
			",[row_count]=isnull(D.row_count,A.row_count)\n" +
			",D.granted_query_memory\n" +
			",[Isolation]=D.transaction_isolation_level\n" +
			",[Host]=A.host_name\n" +
			",[Application]=A.program_name\n" +
			",[User]=A.login_name\n" +
			",[Client]=C.client_net_address\n" +
			",[Plan_Handle]=sys.fn_varbintohexsubstring(1,D.plan_handle,1,0)\n" +
			",[sql_handle]=ISNULL(D.sql_handle,C.most_recent_sql_handle), D.query_hash\n" +
			"from sys.dm_exec_sessions A\n" +
			" left outer join sys.dm_exec_connections C ON A.session_id=C.session_id\n" +
			" left outer join sys.dm_exec_requests D ON A.session_id=D.session_id\n" +
			" outer apply sys.dm_exec_sql_text(ISNULL(D.sql_handle,C.most_recent_sql_handle)) G\n" +
			"where\n" +
			" D.status<>'sleeping' and D.status<>'background'\n";

	/**
	 * Variant of the session query that drops the connections join, takes SQL text only from the
	 * request's sql_handle, and returns a constant 0 as Client. It has no full_text, sql_handle or
	 * query_hash columns, and only two %s slots.
	 */
	static String sqlActiveSessionPaas = "select /* ValvaDex5D#5 */ A.session_id\n" +
			",[ObjectID]=G.objectid\n" +
			",[Object]=CONVERT(NVARCHAR(MAX),object_name(G.objectid%s))\n" +
			",G.text\n" +
			",[Database]=db_name(isnull(G.dbid,%s))\n" +
			",[Status]=isnull(D.status,A.status)\n" +
			",A.login_time\n" +
			",A.last_request_start_time\n" +
			",[Elapsed_Time]=isnull(D.total_elapsed_time,DATEDIFF(MILLISECOND,A.last_request_end_time,GETDATE()))\n" +
			",D.wait_type\n" +
			",[Wait_Time]=D.wait_time/1000.0\n" +
			",D.wait_resource\n" +
			",D.last_wait_type\n" +
			",D.Command\n" +
			",D.percent_complete\n" +
			",[Completion_Time]=CASE WHEN D.estimated_completion_time=0 THEN NULL ELSE CONVERT(VARCHAR(19),DATEADD(SECOND,D.estimated_completion_time/1000.0,GETDATE()),120) END\n" +
			",A.memory_usage\n" +
			",[cpu_time]=A.cpu_time+isnull(D.cpu_time,0)\n" +
			",[reads]=A.Reads+isnull(D.Reads,0)\n" +
			",[writes]=A.Writes+isnull(D.Writes,0)\n" +
			",[logical_reads]=A.logical_reads+isnull(D.logical_reads,0)\n" +
			",[row_count]=isnull(D.row_count,A.row_count)\n" +
			",D.granted_query_memory\n" +
			",[Isolation]=D.transaction_isolation_level\n" +
			",[Host]=A.host_name\n" +
			",[Application]=A.program_name\n" +
			",[User]=A.login_name\n" +
			",[Client]=0\n" +
			",[Plan_Handle]=sys.fn_varbintohexsubstring(1,D.plan_handle,1,0)\n" +
			"from sys.dm_exec_sessions A\n" +
			" left outer join sys.dm_exec_requests D ON A.session_id=D.session_id\n" +
			" outer apply sys.dm_exec_sql_text(D.sql_handle) G\n" +
			"where\n" +
			" D.status<>'sleeping' and D.status<>'background'\n";

	/**
	 * The session query that is actually run, rebuilt on every tick as sqlActiveSession followed
	 * by that tick's holder clause.
	 */
	static String sqlActiveSessionLast;
	/**
	 * Number of waiter rows returned by the lock query in the current tick; reset to 0 before the
	 * query runs.
	 */
	static int lockCount;
	static String debugStr;
	/**
	 * Holder ids in lock-query order, so one holder blocking several sessions appears once per
	 * waiter. Duplicates only repeat a value inside the SQL IN list.
	 */
	static LinkedList<Integer> holderIdList = new LinkedList<Integer>();
	/**
	 * Holds either nothing or one clause of the form " or A.session_id in (...)". Because SQL AND
	 * binds tighter than OR, this clause adds the holder sessions to the result even when they are
	 * sleeping.
	 */
	static StringBuilder whereHolderId = new StringBuilder();

	/**
	 * Time of the previous tick in milliseconds. intervalTime is derived from it, and the first
	 * tick measures from construction time.
	 */
	private static long last_time = 0L;

	/**
	 * Finished-request lists for the xview pack. process recreates them before each
	 * getActiveSession call, which appends requests it sees replaced, and process then appends
	 * sessions that vanished.
	 */
	static ListValue xview_id_list = null;
	static ListValue xview_sql_hash_list = null;
	static ListValue xview_sql_param_list = null;
	static ListValue xview_elapse_time_list = null;
	static ListValue xview_db_list = null;
	static ListValue xview_user_list = null;
	static ListValue xview_host_list = null;
	static ListValue xview_application_list = null;
	static ListValue xview_client_list = null;
	static ListValue xview_mssql_query_hash_list = null;

	/**
	 * Accumulator for one SQL in one aggregation window. nElapse sums the seconds the SQL was seen
	 * running, nMax keeps the longest single elapsed time, and nExec counts the executions seen
	 * starting. stat1 to stat4 sum the CPU, reads, writes and logical-reads deltas, in that order,
	 * as passed by sqlStatSum and sqlStatSum_TC.
	 */
	public static class SqlStat {
		int nElapse = 0;
		int nWait = 0;
		int nMax = 0;
		int nExec = 0;
		long stat1 = 0;
		long stat2 = 0;
		long stat3 = 0;
		long stat4 = 0;
		long mssql_query_hash = 0L;

		SqlStat() {
		}
	}

	/**
	 * Key for the combined statistics map: the SQL hash plus the hashed db, user, host,
	 * application and client strings. equals and hashCode both cover all six ints, so two rows
	 * aggregate together only when every field matches.
	 */
	static class SqlStatSSHKey {
		private int sqlHash;
		private int db;
		private int user;
		private int host;
		private int application;
		private int client;

		SqlStatSSHKey(int sqlHash, int db, int user, int host, int application, int client) {
			this.sqlHash = sqlHash;
			this.db = db;
			this.user = user;
			this.host = host;
			this.application = application;
			this.client = client;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SqlStatSSHKey other = (SqlStatSSHKey)o;
			return (other.sqlHash == sqlHash &&
					other.db == db &&
					other.user == user &&
					other.host == host &&
					other.application == application &&
					other.client == client);
		}

		@Override
		public int hashCode() {
			return Objects.hash(sqlHash, db, user, host, application, client);
		}
	}

	/**
	 * Per-combination statistics read by send_TC. It is cleared right after each five-minute send,
	 * so it never spans more than one window.
	 */
	private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<SqlStatSSHKey, SqlStat>();

	/**
	 * One SQL-hash-to-SqlStat table per tag-prefixed key such as a database or user name. Its
	 * capacity and bound come from the IntKeyLinkedMap constructor and setMax arguments.
	 */
	static class SqlStats {
		private IntKeyLinkedMap<SqlStat> sqlStatMap = new IntKeyLinkedMap<SqlStat>(10001, 1f).setMax(1001);
	}

	/**
	 * Two buffers for the per-tag statistics. sqlStatsMap points at one of them, and the
	 * five-minute flush switches the pointer and clears the buffer that becomes current. The
	 * create override supplies a fresh SqlStats for a key the map does not yet hold.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap0 = new StringKeyLinkedMap<SqlStats>() {
		public SqlStats create(String keyname) {
			return new SqlStats();
		}
	};

	private static StringKeyLinkedMap<SqlStats> sqlStatsMap1 = new StringKeyLinkedMap<SqlStats>() {
		public SqlStats create(String keyname) {
			return new SqlStats();
		}
	};

	/**
	 * The buffer sqlStatSum writes into; sqlStatsMapIdx records which of the two buffers it is.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;
	private static int sqlStatsMapIdx = 0;

	/**
	 * Single-character prefixes put in front of key names in sqlStatsMap. For example, database
	 * "sales" becomes key "Bsales". send later matches on the first character and strips it again.
	 */
	public interface SqlStatTag {
		public char DB = 'B';
		public char USER = 'U';
		public char HOST = 'H';
		public char APPLICATION = 'A';
		public char CLIENT = 'C';
	}

	/**
	 * Snapshot of one session at one tick. Its cumulative counters are the baseline for the next
	 * tick's deltas, and its request start time tells whether the session has moved on to a new
	 * request. The snapshot also carries the fields reported in xview when the request ends.
	 */
	public static class Session1 {
		int pid;
		int sql_hash;
		long time1;
		int elapsed_time_sec;
		long timeRequest;
		long cpu_time;
		long reads;
		long writes;
		long logical_reads;
		long mssql_query_hash;

		String db;
		String user;
		String host;
		String application;
		String client;

		String sql_param;

		Session1(int pid1, long time2, int elapsed_time_sec1, long timeRequest1, long cpu_time1, long reads1, long writes1, long logical_reads1, int sql_hash1,
				 String db1, String user1, String host1, String app1, String client1, String sql_param1, long mssql_query_hash1) {

			this.pid = pid1;
			this.time1 = time2;
			this.elapsed_time_sec = elapsed_time_sec1;
			this.timeRequest = timeRequest1;
			this.cpu_time = cpu_time1;
			this.reads = reads1;
			this.writes = writes1;
			this.logical_reads = logical_reads1;

			this.sql_hash = sql_hash1;
			this.db = db1;
			this.user = user1;
			this.host = host1;
			this.application = app1;
			this.client = client1;
			this.sql_param = sql_param1;
			this.mssql_query_hash = mssql_query_hash1;
		}
	}

	/**
	 * Periodic snapshot buffers. getActiveSession swaps currSessionsMap and prevSessionsMap on
	 * each periodic call. Matched ids are removed from prev, and process reports what is left as
	 * finished before clearing prev, so prev is empty when it becomes curr on the next swap.
	 */
	private static IntKeyMap<Session1> sessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> sessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> currSessionsMap;
	private static IntKeyMap<Session1> prevSessionsMap;
	private static int sessionsMapIdx = 0;
	private static long prevSessionTime = 0;

	/**
	 * Separate buffers for calls with bPeriod false, so these calls never disturb the periodic
	 * baseline. reqPrevSessionTime and prevSessionTime are used together to throttle these calls
	 * to at most one per second.
	 */
	private static IntKeyMap<Session1> reqSessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqSessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqCurrSessionsMap;
	private static IntKeyMap<Session1> reqPrevSessionsMap;
	private static int reqSessionsMapIdx = 0;
	private static long reqPrevSessionTime = 0;

	/**
	 * Five-minute unit of the last statistics flush. It is set from the construction time, so the
	 * first flush happens once a tick falls in a later unit.
	 */
	private static long llastSqlStat = 0;
	/**
	 * Count of rows built by toList during one flush, used only for the summary log line.
	 */
	private static int ndebugsqlstatcnt;
	private static boolean firstLoad = true;
	private static long last_check = 0;
	private static long last_date = 0;
	/**
	 * Counts the ten-minute checks in the current day index that sent counter metadata; at most
	 * three per day. When it equals 1 after a send, the next built session query is logged once
	 * and first moves on to 2.
	 */
	private static int first = 0;
	private static boolean skip_valvadex = false;
    /**
     * Session id recognized as the agent's own query, 0 while unknown. It is mirrored to
     * DbInfo.skip_sid.
     */
    private static int skip_sid = 0;
	/**
	 * Set when the agent's own row was skipped during the current getActiveSession call. If it
	 * stays false, skip_sid is forgotten at the end of the call.
	 */
	private static boolean skipped;
	private static int totalElapseTime;
	/**
	 * Elapsed-seconds threshold for longRunSessions. The default of 10 is replaced by
	 * configuration in the constructor.
	 */
	private static int longRunSessionSec = 10;
	private static int longRunSessions;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	/**
	 * Non-zero only in one-minute timing mode. It counts timed ticks, and the tick that finds it
	 * above 20 switches debug output off, which gives 20 timed ticks first.
	 */
	private static int debugtimingperiod = 0;
	/**
	 * Armed outside the first 20 seconds of each hour and disarmed by the reset, so
	 * TraceSQL.resetText runs at most once per hour window.
	 */
	private static boolean do_reset = true;
	private static boolean use_dop = false;
	private int xview_min_sec = 0;

	/**
	 * Copies configuration into the shared statics, so constructing a second instance overwrites
	 * settings for all of them. last_time and llastSqlStat start at construction time, so the
	 * first interval and the first five-minute window are measured from here.
	 */
	public MsActiveSessionList() {
		MsActiveSessionList.last_time = DateUtil.currentTime();
		MsActiveSessionList.llastSqlStat = DateUtil.getFiveMinUnit(MsActiveSessionList.last_time);
		Configure conf = Configure.getInstance();
		longRunSessionSec = conf.long_run_session_sec;
		skip_valvadex = conf.skip_valvadex_session;
		// debugTiming and debugTiming1Min both turn on begin/end logging plus timing. Only the
		// one-minute variant sets the period counter that later turns logging off; if both bits
		// are set, debugTiming takes precedence.
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		use_dop = conf.dop;
		xview_min_sec= conf.xview_min_sec;
	}

	/**
	 * Zeroing last_check forces the next process call into the ten-minute block. With last_date at
	 * 0 and firstLoad true, that block sends metadata again and reformats the session query;
	 * skip_sid is also forgotten.
	 */
	public void init() {
		MsActiveSessionList.last_check = 0L;
		MsActiveSessionList.last_date = 0L;
		MsActiveSessionList.firstLoad = true;
		MsActiveSessionList.skip_sid = 0;
	}

	public void process(final TagCountPack p) {
	}

	/**
	 * One periodic tick. It does the hourly text reset, the metadata resend, the lock query and
	 * holder clause, the session query and deltas, and the finished-session report. Then it sets
	 * the counters on p, sends the packs, and, on a new five-minute unit, flushes and swaps the
	 * SQL statistics. The lock step must come before the session step because it builds
	 * whereHolderId.
	 */
	public void process(final DbRealCounterPack p) {

		// 매 1시간마다 한번 text 집계 한곳을 비워준다.
		long today_1H = p.time % (60 * 60 * 1000);
		// The text reset runs once within the first 20 s of each hour. do_reset is re-armed by
		// any later call in the hour. With 3,615,000 ms, for example,
		// the remainder is 15,000, so the reset runs if it is armed.
		if (today_1H <= 20000) {
			if (MsActiveSessionList.do_reset) {
				MsActiveSessionList.do_reset = false;
				TraceSQL.resetText();
				Logger.yellow("TraceSQL.resetText()");
			}
		} else {
			MsActiveSessionList.do_reset = true;
		}

		// Runs at most once per ten minutes of pack time. today is a day index shifted by 15
		// minutes: it advances 15 minutes before each multiple of 86,400,000 ms. When it changes,
		// first is reset and the metadata is sent again up to three times.
		if (p.time - MsActiveSessionList.last_check > 10 * 60 * 1000) {
			MsActiveSessionList.last_check = p.time;
			long today = (DateUtil.now() + 15 * 60 * 1000) / (24 * 60 * 60 * 1000);
			if (MsActiveSessionList.last_date != today) {
				MsActiveSessionList.last_date = today;
				first = 0;
			}
			if (MsActiveSessionList.first < 3) {
				first++;

				Logger.sysout("===== ms active session index send");

				// Each of the three pack types hands its counter keys, names and units to the
				// handler. Names are always registered, and units only when non-null.
				DbActiveSessionPack.Mssql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if(unit!=null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

				DbLockInfoPack.Mssql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if(unit!=null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
				DbSqlStatPack.Mssql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if(unit!=null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

				if (MsActiveSessionList.firstLoad) {
					MsActiveSessionList.firstLoad = false;
					// Runs only on the first check after construction or init. For major version
					// 13 the slots become ",D.dop", ",G.dbid" and
					// "isnull(D.database_id,A.database_id)". For version 9 they become "", "" and
					// "D.database_id", and the query then has no dop column.
					MsActiveSessionList.sqlActiveSession = String.format(sqlActiveSession_SRC,
							MsInfo.versionMajor >= 13 ? ",D.dop" : "",
							MsInfo.versionMajor > 9 ? ",G.dbid" : "",
							MsInfo.versionMajor > 10 ? "isnull(D.database_id,A.database_id)" : "D.database_id");
				}
			}
		}

		// Tag-count form of the lock information. It is sent together with lockInfoPack, and only
		// when at least one lock row came back.
		final TagCountPack tc_lock = new TagCountPack();
		tc_lock.time = p.time;
		tc_lock.category = "db_mssql_lockinfo";
		tc_lock.putTag("oname", DbInfo.oname);

		final ListValue tc_holder_id_list = new ListValue() ;
		final ListValue tc_waiter_id_list = new ListValue() ;

		final DbLockInfoPack lockInfoPack = new DbLockInfoPack();
		lockInfoPack.time = p.time;
		lockInfoPack.oid = p.oid;
		lockInfoPack.pcode = p.pcode;

		// Whole seconds since the previous tick, truncated. For example, 4,900 ms gives 4. It caps
		// nInterval in the SQL statistics.
		final long intervalTime = (p.time - MsActiveSessionList.last_time) / 1000L;

		MsActiveSessionList.last_time = p.time;
		// Per-tick lock state is cleared before the query, so the holder clause reflects only the
		// current tick's blocking.
		MsActiveSessionList.lockCount = 0;
		MsActiveSessionList.whereHolderId.setLength(0);
		MsActiveSessionList.holderIdList.clear();

		// Begin/end logging. In one-minute timing mode the counter check here may turn it off
		// before this tick's timing starts.
		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA904", "MsActive Session lock begin");
					debugStr = "Lock: ";
				}
			} else {
				Logger.printlnf("WA904", "MsActive Session lock begin");
				debugStr = "Lock: ";
			}
		} else {
			// Without debug logging, debugStr starts with the tick's wall time formatted in the
			// JVM default time zone.
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			debugStr = "[" + sdfDate.format(p.time) + "] " + "Lock: ";
		}

		// The handler reads the waiter and holder ids from rs. It records the holder for the IN
		// clause and adds the pair to both the binary pack and the tag-count lists.
		DaoProxy.read1(MsActiveSessionList.sqlLock, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				IntMapValue row = new IntMapValue();

				int holder_id = rs.getInt("blocking_session_id");
				int waiter_id = rs.getInt("session_id");

				MsActiveSessionList.holderIdList.add(holder_id);
				debugStr += "" + holder_id + ":" + waiter_id + ", ";

				row.put(DbLockInfoPack.Mssql.holder_pid, holder_id);
				row.put(DbLockInfoPack.Mssql.waiter_pid, waiter_id);
				lockInfoPack.add("", row);

				tc_holder_id_list.add(holder_id);
				tc_waiter_id_list.add(waiter_id);
				MsActiveSessionList.lockCount++;
			}
		});

		tc_lock.put("holder_id", tc_holder_id_list);
		tc_lock.put("waiter_id", tc_waiter_id_list);

		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA905", "MsActive Session lock end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		}

		// Example: holder rows 52, 52 and 61 append " or A.session_id in (52,52,61)" to the
		// session query. With no locks the clause stays empty and the query is the plain formatted
		// string.
		if (lockCount > 0) {
			if (!debugbeginend)
				Logger.sysout(debugStr);

			DataPackSender.send(lockInfoPack);
			DataPackSender.send(tc_lock);


			Iterator<Integer> it = holderIdList.iterator();
			if (it.hasNext()) {
				whereHolderId.append(" or A.session_id in (");
				whereHolderId.append(it.next());
				while (it.hasNext()) {
					whereHolderId.append(',');
					whereHolderId.append(it.next());
				}
				whereHolderId.append(')');
			}
		}

		// Always set, so a tick without blocking reports 0 rather than leaving the counter unset.
		p.put("",DbRealCounterPack.Mssql.lock_wait_sessions, lockCount);

		// Active session 수집

		final DbActiveSessionPack actPack = new DbActiveSessionPack();
		actPack.time = p.time;
		actPack.oid = p.oid;
		actPack.pcode = p.pcode;

		final TagCountPack tc = new TagCountPack();
		tc.time = p.time;
		tc.category = "db_mssql_active_session";
		tc.putTag("oname", DbInfo.oname);

		final TagCountPack tc_xview = new TagCountPack();
		tc_xview.time = p.time;
		tc_xview.category = "db_mssql_xview";
		tc_xview.putTag("oname", DbInfo.oname);

		// Both totals are static and are incremented by the row handler inside getActiveSession,
		// so they must be zeroed before that call.
		totalElapseTime = 0;
		longRunSessions = 0;

		MsActiveSessionList.sqlActiveSessionLast = MsActiveSessionList.sqlActiveSession + MsActiveSessionList.whereHolderId;

		if (MsActiveSessionList.first == 1) {
			MsActiveSessionList.first++;

			Logger.sysout(MsActiveSessionList.sqlActiveSessionLast);
		}

		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis();
			Logger.printlnf("WA906", "MsActive Session list begin");
			debugStr = "Session: ";
		} else {
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			debugStr = "[" + sdfDate.format(p.time) + "] " + "Session: ";
		}

		// An exception from the session query is logged, not rethrown, so the tick still reports
		// finished sessions, sends whatever rows were gathered and may flush statistics. The xview
		// lists must be recreated before the call because getActiveSession appends replaced
		// requests to them.
		try {
			xview_id_list = new ListValue();
			xview_sql_hash_list = new ListValue();
			xview_sql_param_list = new ListValue();
			xview_elapse_time_list = new ListValue();
			xview_db_list = new ListValue();
			xview_user_list = new ListValue();
			xview_host_list = new ListValue();
			xview_application_list = new ListValue();
			xview_client_list = new ListValue();
			xview_mssql_query_hash_list = new ListValue();

			getActiveSession(p.time, actPack, intervalTime, true, tc, tc_xview);
		} catch (java.lang.Exception e) {
			Logger.red(e.toString());
		}

		// After getActiveSession, prevSessionsMap holds only snapshots it did not remove, meaning
		// sessions from the last tick not matched in this one. Those whose elapsed seconds reach
		// xview_min_sec are reported as finished. For example, with a threshold of 3, a session
		// last seen at 2 seconds is dropped.
		final int[] pidKey = MsActiveSessionList.prevSessionsMap.keyArray();
		for (int i = 0; i < pidKey.length; i++) {
			if(prevSessionsMap.get(pidKey[i]).elapsed_time_sec >= xview_min_sec) {
				xview_id_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).pid);
				xview_sql_hash_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).sql_hash);
				xview_sql_param_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).sql_param);
				xview_elapse_time_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).elapsed_time_sec);
				xview_db_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).db);
				xview_user_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).user);
				xview_host_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).host);
				xview_application_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).application);
				xview_client_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).client);
				xview_mssql_query_hash_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).mssql_query_hash);
			}
		}

		tc_xview.put("id", xview_id_list);
		tc_xview.put("query_hash", xview_sql_hash_list);
		tc_xview.put("query_param", xview_sql_param_list);
		tc_xview.put("elapse_time", xview_elapse_time_list);
		tc_xview.put("db", xview_db_list);
		tc_xview.put("user", xview_user_list);
		tc_xview.put("host", xview_host_list);
		tc_xview.put("application", xview_application_list);
		tc_xview.put("client", xview_client_list);

		// The xview pack is sent only when at least one finished session was collected.
		if (!tc_xview.get("id").isEmpty()) {
			DataPackSender.send(tc_xview);
		}

		// Emptied so that the next swap hands getActiveSession an empty current map.
		MsActiveSessionList.prevSessionsMap.clear();

		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA907", "MsActive Session list end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		} else {
			Logger.sysout(debugStr);
		}

		// totalElapseTime is the sum of whole elapsed seconds across reported sessions.
		// longRunSessions counts those at or above longRunSessionSec.
		p.put("",DbRealCounterPack.Mssql.total_elapsed_time, totalElapseTime);
		p.put("",DbRealCounterPack.Mssql.long_running_sessions, longRunSessions);

		// Runs after the row handlers and sqlStatSum_TC have added text entries and before actPack
		// and tc are sent.
		DataTextAgent.getInstance().flush();

		DataPackSender.send(actPack);
		DataPackSender.send(tc);

		// Fires on the first tick whose five-minute unit is greater than the last one flushed. The
		// key list is taken from the current buffer before the swap, and each send call picks the
		// keys of one tag; the shorts 1 to 5 pair with the tags B, U, H, A and C.
		long lFive = DateUtil.getFiveMinUnit(p.time);
		if (lFive > MsActiveSessionList.llastSqlStat) {
			MsActiveSessionList.llastSqlStat = lFive;

			MsActiveSessionList.ndebugsqlstatcnt = 0;
			String[] keyNames = MsActiveSessionList.sqlStatsMap.keyArray();

			send(keyNames, (short) 1, SqlStatTag.DB, p.time);
			send(keyNames, (short) 2, SqlStatTag.USER, p.time);
			send(keyNames, (short) 3, SqlStatTag.HOST, p.time);
			send(keyNames, (short) 4, SqlStatTag.APPLICATION, p.time);
			send(keyNames, (short) 5, SqlStatTag.CLIENT, p.time);
			send_TC(p.time);

			Logger.sysout("============ Sql Stat: cnt (" + MsActiveSessionList.ndebugsqlstatcnt + ")  time : " + p.time);

			// The swap makes the other buffer current and clears it, along with sshKeyMap, so the
			// next window starts empty.
			if (MsActiveSessionList.sqlStatsMapIdx == 0) {
				MsActiveSessionList.sqlStatsMapIdx = 1;
				MsActiveSessionList.sqlStatsMap = MsActiveSessionList.sqlStatsMap1;
			} else {
				MsActiveSessionList.sqlStatsMapIdx = 0;
				MsActiveSessionList.sqlStatsMap = MsActiveSessionList.sqlStatsMap0;
			}
			MsActiveSessionList.sqlStatsMap.clear();
			MsActiveSessionList.sshKeyMap.clear();
		}
	}

	/**
	 * Runs the session query and fills actPack, the tag-count lists and the snapshot maps. bPeriod
	 * true means the periodic path: swap the periodic maps, compare with the last periodic
	 * snapshot and feed SQL statistics. False uses the request maps, skips statistics and leaves
	 * tc and tc_xview untouched. tc_xview is filled from the static xview lists, not from a
	 * parameter.
	 */
	public static void getActiveSession(final long ptime, final DbActiveSessionPack actPack, final long intervalTime, final boolean bPeriod, TagCountPack tc, TagCountPack tc_xview) {
		final ListValue tc_id_list = new ListValue();
		final ListValue tc_objectid_list = new ListValue();
		final ListValue tc_object_list = new ListValue();
		final ListValue tc_db_list = new ListValue();
		final ListValue tc_status_list = new ListValue();
		final ListValue tc_elapsed_time_list = new ListValue();
		final ListValue tc_wait_type_list = new ListValue();
		final ListValue tc_wait_time_list = new ListValue();
		final ListValue tc_wait_resource_list = new ListValue();
		final ListValue tc_last_wait_type_list = new ListValue();
		final ListValue tc_blocking_session_id_list = new ListValue();
		final ListValue tc_command_list = new ListValue();
		final ListValue tc_percent_complete_list = new ListValue();
		final ListValue tc_completion_time_list = new ListValue();
		final ListValue tc_memory_usage_list = new ListValue();
		final ListValue tc_row_count_list = new ListValue();
		final ListValue tc_granted_query_memory_list = new ListValue();
		final ListValue tc_isolation_list = new ListValue();
		final ListValue tc_dop_list = new ListValue();
		final ListValue tc_login_time_list = new ListValue();
		final ListValue tc_last_request_start_time_list = new ListValue();
		final ListValue tc_host_list = new ListValue();
		final ListValue tc_application_list = new ListValue();
		final ListValue tc_user_list = new ListValue();
		final ListValue tc_client_list = new ListValue();
		final ListValue tc_plan_handle_list = new ListValue();
		final ListValue tc_sql_handle_list = new ListValue();
		final ListValue tc_sql_hash_list = new ListValue();
		final ListValue tc_sql_param_list = new ListValue();
		final ListValue tc_full_sql_hash_list = new ListValue();
		final ListValue tc_full_sql_param_list = new ListValue();
		final ListValue tc_cpu_usage_list = new ListValue();
		final ListValue tc_mssql_query_hash_list = new ListValue();

		if (bPeriod) {
			if (MsActiveSessionList.sessionsMapIdx == 0) {
				MsActiveSessionList.sessionsMapIdx = 1;
				MsActiveSessionList.currSessionsMap = MsActiveSessionList.sessionsMap1;
				MsActiveSessionList.prevSessionsMap = MsActiveSessionList.sessionsMap0;
			} else {
				MsActiveSessionList.sessionsMapIdx = 0;
				MsActiveSessionList.currSessionsMap = MsActiveSessionList.sessionsMap0;
				MsActiveSessionList.prevSessionsMap = MsActiveSessionList.sessionsMap1;
			}
		} else {
			// Request-path throttle. For example, ptime 10,500 with a periodic snapshot at 10,000
			// returns at once, without swapping or querying.
			if ((ptime - reqPrevSessionTime < 1000) || (ptime - prevSessionTime < 1000)) {
				return;
			}

			if (MsActiveSessionList.reqSessionsMapIdx == 0) {
				MsActiveSessionList.reqSessionsMapIdx = 1;
				MsActiveSessionList.reqCurrSessionsMap = MsActiveSessionList.reqSessionsMap1;
				MsActiveSessionList.reqPrevSessionsMap = MsActiveSessionList.reqSessionsMap0;
			} else {
				MsActiveSessionList.reqSessionsMapIdx = 0;
				MsActiveSessionList.reqCurrSessionsMap = MsActiveSessionList.reqSessionsMap0;
				MsActiveSessionList.reqPrevSessionsMap = MsActiveSessionList.reqSessionsMap1;
			}
		}

		// The agent's own session is recognized by the ValvaDex5D# marker in its SQL text and left out.
		MsActiveSessionList.skipped = false;

		DaoProxy.read1(MsActiveSessionList.sqlActiveSessionLast, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				final int id = rs.getInt("session_id");
				final String text1 = rs.getString("Text");

				// Once skip_sid is known, only that session id is checked for the marker. Another
				// session whose text carries the marker is then treated as an ordinary row.
				if (MsActiveSessionList.skip_valvadex) {
					if (MsActiveSessionList.skip_sid == 0) {
						// The agent's own query carries the ValvaDex5D# marker near its start. Only
						// the characters at index 1 through 20 are searched, and text shorter than
						// 21 characters is never matched. The first matching session becomes
						// skip_sid and is also published to DbInfo.skip_sid. Its row is added to
						// no pack and no list.
						if (text1 != null && text1.length()>=21 && text1.substring(1, (21)).contains("ValvaDex5D#")) {
							MsActiveSessionList.skip_sid = id;
							DbInfo.skip_sid = id;
							MsActiveSessionList.skipped = true;
							Logger.sysout("skip valvadex session pid: " + id);

							return;
						}
					}
					else if (id == MsActiveSessionList.skip_sid) {
						if (text1 != null && text1.length()>=21 && text1.substring(1, (21)).contains("ValvaDex5D#")) {
							MsActiveSessionList.skipped = true;

							return;
						}
					}
				}

				// Each reported session produces one row in actPack, one entry in every tc list
				// and one sesstat pack. All lists are appended in the same order, so index i
				// refers to the same session in each list.
				final IntMapValue row = new IntMapValue();

				long delta1 = 0;
				long delta2 = 0;
				long delta3 = 0;
				long delta4 = 0;

				MsActiveSessionList.debugStr += "" + id + " ";

				final String objectId = rs.getString("ObjectID");
				final String object = rs.getString("Object");

				row.put(DbActiveSessionPack.Mssql.id, id);
				row.put(DbActiveSessionPack.Mssql.objectid, rs.getString("ObjectID"));
				row.put(DbActiveSessionPack.Mssql.object, rs.getString("Object"));

				tc_id_list.add(id);
				tc_objectid_list.add(objectId);
				tc_object_list.add(object);

				// A NULL database becomes an empty string, so the pack key, the statistic keys and
				// the snapshot never hold null here.
				String db = rs.getString("database");
				if (db == null)
					db = "";

				row.put(DbActiveSessionPack.Mssql.db, db);
				tc_db_list.add(db);

				String strValue = rs.getString("status");

				if (strValue == null)
					strValue = "";

				// Status codes sent in the pack: 1 background, 2 running, 3 runnable, 4 sleeping,
				// 5 suspended, 6 dormant, 7 preconnect. A NULL or unlisted status becomes 0.
				byte byteValue;
			    if ("running".equals(strValue)) {
					byteValue = 2;
				} else if ("runnable".equals(strValue)) {
					byteValue = 3;
				} else if ("suspended".equals(strValue)) {
					byteValue = 5;
				} else if ("sleeping".equals(strValue)) {
					byteValue = 4;
				} else if ("background".equals(strValue)) {
					byteValue = 1;
				}  else if ("dormant".equals(strValue)) {
					byteValue = 6;
				}  else if ("preconnect".equals(strValue)) {
					byteValue = 7;
				} else {
					byteValue = 0;
				}

				row.put(DbActiveSessionPack.Mssql.status, byteValue);
				tc_status_list.add(byteValue);

				// Elapsed milliseconds are kept twice. They are truncated to whole seconds for the
				// totals and statistics, and divided as a float for the packs; 2,999 ms gives 2
				// and 2.999.
				final int elapsed_time_ms = rs.getInt("elapsed_time");
				final int elapsed_time_sec = (elapsed_time_ms / 1000);

				final String wait_type = rs.getString("wait_type");
				// JDBC getFloat and getInt return 0 for SQL NULL, so a session without a request
				// reports a wait time of 0 and a blocking id of 0.
				final Float wait_time = rs.getFloat("wait_time");
				final String wait_resource = rs.getString("wait_resource");
				final String last_wait_type = rs.getString("last_wait_type");
				final int blocking_session_id = rs.getInt("blocking_session_id");

				row.put(DbActiveSessionPack.Mssql.elapsed_time, elapsed_time_ms / 1000.f);
				row.put(DbActiveSessionPack.Mssql.wait_type, wait_type);
				row.put(DbActiveSessionPack.Mssql.wait_time, wait_time.floatValue());
				row.put(DbActiveSessionPack.Mssql.wait_resource, wait_resource);
				row.put(DbActiveSessionPack.Mssql.last_wait_type, last_wait_type);
				row.put(DbActiveSessionPack.Mssql.blocking_session_id, blocking_session_id);

				tc_elapsed_time_list.add(elapsed_time_ms / 1000.f);
				tc_wait_type_list.add(wait_type);
				tc_wait_time_list.add(wait_time.floatValue());
				tc_wait_resource_list.add(wait_resource);
				tc_last_wait_type_list.add(last_wait_type);
				tc_blocking_session_id_list.add(blocking_session_id);

				strValue = rs.getString("command");

				final String percent_complete = rs.getString("percent_complete");
				final String completion_time = rs.getString("completion_time");
				final int memory_usage = rs.getInt("memory_usage");
				final String granted_query_memory = rs.getString("granted_query_memory");
				final int isolation = rs.getInt("isolation");

				if (strValue == null)
					strValue = "";

				// The tag-count list keeps the full command, while the pack row gets "S" in place
				// of "SELECT"; other commands pass through unchanged.
				tc_command_list.add(strValue);
				if ("SELECT".equals(strValue))
					strValue = "S";

				row.put(DbActiveSessionPack.Mssql.command, strValue);
				row.put(DbActiveSessionPack.Mssql.percent_complete, rs.getString("percent_complete"));
				row.put(DbActiveSessionPack.Mssql.completion_time, rs.getString("completion_time"));
				row.put(DbActiveSessionPack.Mssql.memory_usage, rs.getInt("memory_usage"));

				final long row_count = rs.getLong("row_count");

				row.put(DbActiveSessionPack.Mssql.row_count, row_count);
				row.put(DbActiveSessionPack.Mssql.granted_query_memory, rs.getString("granted_query_memory"));
				row.put(DbActiveSessionPack.Mssql.isolation, rs.getInt("isolation"));

				tc_percent_complete_list.add(percent_complete);
				tc_completion_time_list.add(completion_time);
				tc_memory_usage_list.add(memory_usage);
				tc_row_count_list.add(row_count);
				tc_granted_query_memory_list.add(granted_query_memory);
				tc_isolation_list.add(isolation);

				// The dop column exists only when the query was formatted for major version 13 or
				// later, so it is read only then and only if the dop option is set.
				if (MsInfo.versionMajor >= 13 && MsActiveSessionList.use_dop) {
					final int dop = rs.getInt("dop");

					row.put(DbActiveSessionPack.Mssql.dop, dop);

					tc_dop_list.add(dop);
				}

				final Timestamp time_login = rs.getTimestamp("login_time");
				// Login and request start times are sent as whole seconds since the epoch.
				// timeRequest is also stored in the snapshot to tell a new request from a
				// continuing one.
				final long timeLogin = time_login.getTime() / 1000L;

				row.put(DbActiveSessionPack.Mssql.login_time, timeLogin);
				tc_login_time_list.add(timeLogin);

				final Timestamp time_request = rs.getTimestamp("last_request_start_time");
				final long timeRequest = time_request.getTime() / 1000L;

				row.put(DbActiveSessionPack.Mssql.last_request_start_time, timeRequest);
				tc_last_request_start_time_list.add(timeRequest);

				final String host = rs.getString("host");

				row.put(DbActiveSessionPack.Mssql.host, host);

				final String application = rs.getString("application");

				row.put(DbActiveSessionPack.Mssql.application, application);

				final String user = rs.getString("user");

				row.put(DbActiveSessionPack.Mssql.user, user);

				final String client = rs.getString("client");

				row.put(DbActiveSessionPack.Mssql.client, client);

				final String plan_handle = rs.getString("plan_handle");

				row.put(DbActiveSessionPack.Mssql.plan_handle, rs.getString("plan_handle"));

				final String sql_handle = rs.getString("sql_handle");

				tc_host_list.add(host);
				tc_application_list.add(application);
				tc_user_list.add(user);
				tc_client_list.add(client);
				tc_plan_handle_list.add(plan_handle);
				tc_sql_handle_list.add(sql_handle);

				MsActiveSessionList.totalElapseTime += elapsed_time_sec;

				// Cumulative session counters. The sigma fields carry them as read, while the
				// delta fields below carry the change since the chosen baseline.
				long cpu_time = rs.getLong("cpu_time");
				long reads = rs.getLong("reads");
				long writes = rs.getLong("writes");
				long logical_reads = rs.getLong("logical_reads");

				row.put(DbActiveSessionPack.Mssql.cpu_time_sigma, cpu_time);
				row.put(DbActiveSessionPack.Mssql.reads_sigma, reads);
				row.put(DbActiveSessionPack.Mssql.writes_sigma, writes);
				row.put(DbActiveSessionPack.Mssql.logical_reads_sigma, logical_reads);

				long deltaTime;
				Session1 prevSession1;

				// Picks the baseline. A request-path call uses the last request snapshot when no
				// periodic snapshot is newer, and otherwise the latest periodic one in
				// currSessionsMap. A periodic call reads prevSessionsMap here, before the remove
				// further down takes the entry out.
				if (!bPeriod && MsActiveSessionList.prevSessionTime <= MsActiveSessionList.reqPrevSessionTime) {
					prevSession1 = MsActiveSessionList.reqPrevSessionsMap.get(id);
				} else {
					prevSession1 = (bPeriod ? MsActiveSessionList.prevSessionsMap : MsActiveSessionList.currSessionsMap).get(id);
				}

				// With no baseline, every delta stays 0 and deltaTime is 1,000 ms, so cpu_usage is
				// 0. A non-positive time difference is also replaced by 1,000 to avoid dividing by
				// zero.
				if (prevSession1 == null) {
					deltaTime = 1000L;
				} else {
					deltaTime = ptime - prevSession1.time1;
					if (deltaTime <= 0) {
						deltaTime = 1000L;
					}

					// A counter that went down gives a delta of 0, and the previous total is kept
					// as the stored baseline. For example, previous CPU 500 and current 200 gives
					// delta 0, and the new snapshot still holds 500.
					delta1 = cpu_time - prevSession1.cpu_time;
					if (delta1 < 0) {
						delta1 = 0;
						cpu_time = prevSession1.cpu_time;
					}
					delta2 = reads - prevSession1.reads;
					if (delta2 < 0) {
						delta2 = 0;
						reads = prevSession1.reads;
					}
					delta3 = writes - prevSession1.writes;
					if (delta3 < 0) {
						delta3 = 0;
						writes = prevSession1.writes;
					}
					delta4 = logical_reads - prevSession1.logical_reads;
					if (delta4 < 0) {
						delta4= 0;
						logical_reads = prevSession1.logical_reads;
					}
				}

				// Percentage of the elapsed interval spent on CPU. For example, a delta of 250
				// over a deltaTime of 5,000 gives 250 * 100 / 5000 = 5.0.
				final float cpu_usage = (float) (delta1 * 100L) / deltaTime;
				MsActiveSessionList.debugStr += "(" + cpu_usage + "%) ";

				row.put(DbActiveSessionPack.Mssql.cpu_time, delta1);
				row.put(DbActiveSessionPack.Mssql.cpu_usage, cpu_usage);
				row.put(DbActiveSessionPack.Mssql.reads, delta2);
				row.put(DbActiveSessionPack.Mssql.writes, delta3);
				row.put(DbActiveSessionPack.Mssql.logical_reads, delta4);

				tc_cpu_usage_list.add(cpu_usage);

				long mssql_query_hash = 0L;
				// The binary query hash is read as a big-endian long through ByteBuffer; a NULL
				// hash stays 0.
				byte[] mssql_query_hash_bytes = rs.getBytes("query_hash");
				if (mssql_query_hash_bytes != null)
					mssql_query_hash = ByteBuffer.wrap(mssql_query_hash_bytes).getLong();
				tc_mssql_query_hash_list.add(mssql_query_hash);

				// One sesstat pack per session row, sent immediately rather than batched with the
				// other packs.
				TagCountPack tc_ses = new TagCountPack();
				tc_ses.time = ptime;
				tc_ses.category = "db_mssql_sesstat";
				tc_ses.putTag("oname", DbInfo.oname);
				tc_ses.put("cpu_time", delta1);
				tc_ses.put("reads", delta2);
				tc_ses.put("wrties", delta3);
				tc_ses.put("logical_reads", delta4);
				tc_ses.put("id", id);

				DataPackSender.send(tc_ses);

				int sqlHash = 0;
				String param = "";
				int fullSqlHash = 0;
				String fullParam = "";

				// Hash and parameters come from TraceSQL.escapeLiteral for the current statement
				// and, separately, for the whole batch text. A row with no statement text keeps
				// hash 0 and empty parameters and does not feed the SQL statistics.
				if (text1 != null && !text1.isEmpty()) {
					final ParsedSql psql = TraceSQL.escapeLiteral(text1);
					sqlHash = psql.sqlHash;
					param   = psql.param;
					row.put(DbActiveSessionPack.Mssql.sql_hash, sqlHash);
					row.put(DbActiveSessionPack.Mssql.sql_param, param);

					final String full_text = rs.getString("full_text");
					final ParsedSql full_text_psql = TraceSQL.escapeLiteral(full_text);
					fullSqlHash = full_text_psql.sqlHash;
					fullParam = full_text_psql.param;

					if (bPeriod) {
						// Seconds credited to this SQL in this window: the smaller of the tick
						// interval and the session's elapsed time. With a 5-second interval, 3
						// seconds elapsed gives 3 and 120 seconds elapsed gives 5.
						int nInterval = (int) ((intervalTime > elapsed_time_sec) ? elapsed_time_sec : intervalTime);
						boolean bExec;
						// Removing the entry marks the session as still present, so the leftover
						// loop in process will not report it as finished.
						Session1 session1 = MsActiveSessionList.prevSessionsMap.remove(id);

						// bExec is true for a session id unseen last tick, or for one whose
						// request start time moved forward. In the second case the old request is
						// appended to the xview lists at once, with no minimum-seconds check. An
						// unchanged start time means the same request is still running and is not
						// counted again.
						if (session1 == null) {
							bExec = true;
						}
						else if (session1.timeRequest < timeRequest) {
							MsActiveSessionList.xview_id_list.add(session1.pid);
							MsActiveSessionList.xview_sql_hash_list.add(session1.sql_hash);
							MsActiveSessionList.xview_sql_param_list.add(session1.sql_param);
							MsActiveSessionList.xview_elapse_time_list.add(session1.elapsed_time_sec);
							MsActiveSessionList.xview_db_list.add(session1.db);
							MsActiveSessionList.xview_user_list.add(session1.user);
							MsActiveSessionList.xview_host_list.add(session1.host);
							MsActiveSessionList.xview_application_list.add(session1.application);
							MsActiveSessionList.xview_client_list.add(session1.client);
							MsActiveSessionList.xview_mssql_query_hash_list.add(session1.mssql_query_hash);
							bExec = true;
						}
						else {
							bExec = false;
						}

						// The same deltas are added under each of the five tag keys and once more
						// under the combined key, so each view of the statistics sums the same
						// totals.
						MsActiveSessionList.sqlStatSum(SqlStatTag.DB, db, psql.sqlHash, nInterval, elapsed_time_sec, bExec, delta1,  delta2,  delta3,  delta4);
						MsActiveSessionList.sqlStatSum(SqlStatTag.USER, user, psql.sqlHash, nInterval, elapsed_time_sec, bExec, delta1,  delta2,  delta3,  delta4);
						MsActiveSessionList.sqlStatSum(SqlStatTag.HOST, host, psql.sqlHash, nInterval, elapsed_time_sec, bExec, delta1,  delta2,  delta3,  delta4);
						MsActiveSessionList.sqlStatSum(SqlStatTag.APPLICATION, application, psql.sqlHash, nInterval, elapsed_time_sec, bExec, delta1,  delta2,  delta3,  delta4);
						MsActiveSessionList.sqlStatSum(SqlStatTag.CLIENT, client, psql.sqlHash, nInterval, elapsed_time_sec, bExec, delta1,  delta2,  delta3,  delta4);
						MsActiveSessionList.sqlStatSum_TC(sqlHash, db, user, host, application, client, nInterval, elapsed_time_sec, bExec, delta1,  delta2,  delta3,  delta4, mssql_query_hash);
					}
				}

				// Hash lists are filled for every row, with 0 and an empty string when the row has
				// no text, to keep them aligned with the other lists.
				tc_sql_hash_list.add(sqlHash);
				tc_sql_param_list.add(param);
				tc_full_sql_hash_list.add(fullSqlHash);
				tc_full_sql_param_list.add(fullParam);

				actPack.add(db, row);

				// The stored totals are the clamped ones from above, so a counter that dropped
				// keeps its old baseline until it grows past it.
				if (bPeriod) {
					MsActiveSessionList.currSessionsMap.put(id, new Session1(id, ptime, elapsed_time_sec, timeRequest, cpu_time, reads, writes, logical_reads, sqlHash, db, user, host, application, client, param, mssql_query_hash));
				} else {
					MsActiveSessionList.reqCurrSessionsMap.put(id, new Session1(id, ptime, elapsed_time_sec, timeRequest, cpu_time, reads, writes, logical_reads, sqlHash, db, user, host, application, client, param, mssql_query_hash));
				}

				if (elapsed_time_sec >= longRunSessionSec) {
					longRunSessions++;
				}
			}
		});
		// Only the periodic path puts its lists into tc and tc_xview. The dop list is attached
		// under the same condition that filled it.
		if (bPeriod) {
			tc_xview.put("id", xview_id_list);
			tc_xview.put("query_hash", xview_sql_hash_list);
			tc_xview.put("query_param", xview_sql_param_list);
			tc_xview.put("elapse_time", xview_elapse_time_list);
			tc_xview.put("db", xview_db_list);
			tc_xview.put("user", xview_user_list);
			tc_xview.put("host", xview_host_list);
			tc_xview.put("application", xview_application_list);
			tc_xview.put("client", xview_client_list);
			tc_xview.put("mssql_query_hash", xview_mssql_query_hash_list);

			tc.put("id", tc_id_list);
			tc.put("@id", tc_id_list);
			tc.put("objectid", tc_objectid_list);
			tc.put("object", tc_object_list);
			tc.put("db", tc_db_list);
			tc.put("status", tc_status_list);
			tc.put("elapse_time", tc_elapsed_time_list);
			tc.put("wait_type", tc_wait_type_list);
			tc.put("wait_time", tc_wait_time_list);
			tc.put("wait_resource", tc_wait_resource_list);
			tc.put("last_wait_type", tc_last_wait_type_list);
			tc.put("blocking_session_id", tc_blocking_session_id_list);
			tc.put("command", tc_command_list);
			tc.put("percent_complete", tc_percent_complete_list);
			tc.put("completion_time", tc_completion_time_list);
			tc.put("memory_usage", tc_memory_usage_list);
			tc.put("row_count", tc_row_count_list);
			tc.put("granted_memory_usage", tc_granted_query_memory_list);
			tc.put("isolation", tc_isolation_list);

			if (MsInfo.versionMajor >= 13 && MsActiveSessionList.use_dop) {
				tc.put("dop", tc_dop_list);
			}

			tc.put("login_time", tc_login_time_list);
			tc.put("last_request_start_time", tc_last_request_start_time_list);
			tc.put("host", tc_host_list);
			tc.put("application", tc_application_list);
			tc.put("user", tc_user_list);
			tc.put("client", tc_client_list);
			tc.put("plan_handle", tc_plan_handle_list);
			tc.put("sql_handle", tc_sql_handle_list);
			tc.put("query_hash", tc_sql_hash_list);
			tc.put("query_param", tc_sql_param_list);
			tc.put("full_query_hash", tc_full_sql_hash_list);
			tc.put("full_query_param", tc_full_sql_param_list);
			tc.put("cpu_usage", tc_cpu_usage_list);
			tc.put("mssql_query_hash", tc_mssql_query_hash_list);
		}

		// A tick that never skipped the agent's row forgets skip_sid, so the next tick searches
		// all rows for the marker again.
		if (!MsActiveSessionList.skipped) {
			MsActiveSessionList.skip_sid = 0;
			DbInfo.skip_sid = 0;
		}

		// The request path clears its previous buffer after use, so that buffer is empty when the
		// next swap makes it current.
		if (bPeriod) {
			MsActiveSessionList.prevSessionTime = ptime;
		} else {
			MsActiveSessionList.reqPrevSessionsMap.clear();
			MsActiveSessionList.reqPrevSessionTime = ptime;
		}
	}

	/**
	 * Adds one observation to the per-tag table. The key is the tag character joined with the
	 * name; a null name is joined as the text "null", so a null host becomes "Hnull". An nInterval
	 * of 0 (a first tick, or a request younger than a second) changes neither nElapse nor nMax,
	 * though the execution count and deltas still accumulate.
	 */
	private static void sqlStatSum(char tag, String keyName, int sqlHash, int nInterval, int runTime, boolean bExec,
								   long delta1,  long delta2,  long delta3,  long delta4) {
		SqlStats sqlStats = MsActiveSessionList.sqlStatsMap.intern((tag + keyName));
		SqlStat sqlStat = sqlStats.sqlStatMap.get(sqlHash);

		if (sqlStat == null) {
			sqlStat = new SqlStat();
			sqlStats.sqlStatMap.put(sqlHash, sqlStat);
		}

		if (nInterval > 0) {
			sqlStat.nElapse += nInterval;
			if (sqlStat.nMax < runTime)
				sqlStat.nMax = runTime;
		}

		if (bExec)
			sqlStat.nExec++;

		sqlStat.stat1 += delta1;
		sqlStat.stat2 += delta2;
		sqlStat.stat3 += delta3;
		sqlStat.stat4 += delta4;
	}

	/**
	 * Same accumulation as sqlStatSum, keyed on all five hashed names plus the SQL hash together.
	 * The query hash is overwritten by the latest row, and each hash is registered with its
	 * original string in DB_SQLSTAT_NAME.
	 */
	private static void sqlStatSum_TC(int sqlHash, final String db1, final String user1, final String host1, final String application1, final String client1, float nInterval,
									  int runTime, boolean bExec,
									  long delta1, long delta2, long delta3, long delta4, long mssql_query_hash) {
		int db = HashUtil.hash(db1);
		int user = HashUtil.hash(user1);
		int host =  HashUtil.hash(host1);
		int application = HashUtil.hash(application1);
		int client = HashUtil.hash(client1);

		SqlStatSSHKey sshKey = new SqlStatSSHKey(sqlHash, db, user, host, application, client);

		SqlStat sqlStat = sshKeyMap.get(sshKey);

		if (sqlStat == null) {
			sqlStat = new SqlStat();
			sshKeyMap.put(sshKey, sqlStat);
		}

		if (nInterval > 0) {
			sqlStat.nElapse += nInterval;
			if (sqlStat.nMax < runTime) {
				sqlStat.nMax = runTime;
			}
		}

		if (bExec) {
			sqlStat.nExec++;
		}

		sqlStat.stat1 += delta1;
		sqlStat.stat2 += delta2;
		sqlStat.stat3 += delta3;
		sqlStat.stat4 += delta4;
		sqlStat.mssql_query_hash = mssql_query_hash;

		DataTextAgent.DB_SQLSTAT_NAME.add(db, db1);
		DataTextAgent.DB_SQLSTAT_NAME.add(user, user1);
		DataTextAgent.DB_SQLSTAT_NAME.add(host, host1);
		DataTextAgent.DB_SQLSTAT_NAME.add(application, application1);
		DataTextAgent.DB_SQLSTAT_NAME.add(client, client1);
	}

	/**
	 * Builds one DbSqlStatPack for one tag. It selects keys whose first character is tag2, strips
	 * that character to get the name, and converts each name's table with toList. The pack is sent
	 * even when no key matched.
	 */
	protected void send(String[] keyNames, short tag, char tag2, long time) {
		DbSqlStatPack p = new DbSqlStatPack();

		p.tag = tag;
		for (int i = 0; i < keyNames.length; i++) {
			if (keyNames[i].charAt(0) == tag2) {
				SqlStats sqlStats = sqlStatsMap.get(keyNames[i]);
				p.put(keyNames[i].substring(1), toList(sqlStats.sqlStatMap));

				Logger.sysout("============= Sql Stat (" + tag2 + ") [" + keyNames[i].substring(1) + "] : "
						+ sqlStats.sqlStatMap.getFirstKey());
			}
		}

		p.time = time;
		DataPackSender.send(p);
	}

	/**
	 * Flattens sshKeyMap into parallel lists: index i in every list belongs to the same key. The
	 * pack is sent even when the map is empty.
	 */
	protected void send_TC(long time){
		final ListValue sql_hash_list = new ListValue();
		final ListValue sql_elapse_list  = new ListValue();
		final ListValue sql_elapse_max_list = new ListValue();
		final ListValue sql_execute_cnt_list = new ListValue();

		final ListValue db_list = new ListValue();
		final ListValue user_list = new ListValue();
		final ListValue host_list = new ListValue();
		final ListValue application_list = new ListValue();
		final ListValue client_list = new ListValue();
		final ListValue cpu_time_list = new ListValue();
		final ListValue reads_list = new ListValue();
		final ListValue writes_list = new ListValue();
		final ListValue logical_reads_list = new ListValue();
		final ListValue mssql_query_hash_list = new ListValue();

		TagCountPack tc = new TagCountPack();
		tc.time = time;
		tc.category = "db_mssql_sqlstat";
		tc.putTag("oname", DbInfo.oname);
		Iterator<SqlStatSSHKey> keys = sshKeyMap.keySet().iterator();
		while(keys.hasNext()){
			SqlStatSSHKey sshKey = keys.next();
			sql_hash_list.add(sshKey.sqlHash);
			sql_elapse_list.add(sshKeyMap.get(sshKey).nElapse);
			sql_elapse_max_list.add(sshKeyMap.get(sshKey).nMax);
			sql_execute_cnt_list.add(sshKeyMap.get(sshKey).nExec);
			db_list.add(sshKey.db);
			user_list.add(sshKey.user);
			host_list.add(sshKey.host);
			application_list.add(sshKey.application);
			client_list.add(sshKey.client);
			SqlStat sqlstat = sshKeyMap.get(sshKey);
			cpu_time_list.add(sqlstat.stat1);
			reads_list.add(sqlstat.stat2);
			writes_list.add(sqlstat.stat3);
			logical_reads_list.add(sqlstat.stat4);
			mssql_query_hash_list.add(sqlstat.mssql_query_hash);
		}
		tc.put("query_hash", sql_hash_list);
		tc.put("elapsed_time", sql_elapse_list);
		tc.put("elapsed_max", sql_elapse_max_list);
		tc.put("execute_count", sql_execute_cnt_list);
		tc.put("db",db_list);
		tc.put("user",user_list);
		tc.put("host",host_list);
		tc.put("application",application_list);
		tc.put("client_list",client_list);
		tc.put("cpu_time",cpu_time_list);
		tc.put("reads",reads_list);
		tc.put("writes",writes_list);
		tc.put("logical_reads",logical_reads_list);
		tc.put("mssql_query_hash",mssql_query_hash_list);

		DataPackSender.send(tc);
	}

	/**
	 * Copies each SqlStat into an IntMapValue keyed by the DbSqlStatPack field ids, in the source
	 * map's key order. Each row increments ndebugsqlstatcnt for the flush log line.
	 */
	private IntKeyLinkedMap<IntMapValue> toList(IntKeyLinkedMap<SqlStat> rec) {
		IntKeyLinkedMap<IntMapValue> out = new IntKeyLinkedMap<IntMapValue>();
		IntEnumer en = rec.keys();
		while (en.hasMoreElements()) {
			int sqlHash = en.nextInt();
			SqlStat stat = rec.get(sqlHash);

			IntMapValue r = new IntMapValue();

			r.put(DbSqlStatPack.Mssql.sqlHash, sqlHash);
			r.put(DbSqlStatPack.Mssql.sql_elapse, stat.nElapse);
			r.put(DbSqlStatPack.Mssql.sql_elapse_max, stat.nMax);
			r.put(DbSqlStatPack.Mssql.sql_execute_cnt, stat.nExec);
			r.put(DbSqlStatPack.Mssql.stat1, stat.stat1);
			r.put(DbSqlStatPack.Mssql.stat2, stat.stat2);
			r.put(DbSqlStatPack.Mssql.stat3, stat.stat3);
			r.put(DbSqlStatPack.Mssql.stat4, stat.stat4);
			out.put(sqlHash, r);
			ndebugsqlstatcnt++;
		}
		return out;
	}

	/**
	 * Same as process(DbRealCounterPack), with these differences: it also writes lock and elapsed
	 * counters into tcList[0] and tags the packs with "_no_5m_hour_".
	 */
	public void process(final DbRealCounterPack p, TagCountPack[] tcList) {

		// 매 1시간마다 한번 text 집계 한곳을 비워준다.
		long today_1H = p.time % (60 * 60 * 1000);
		if (today_1H <= 20000) {
			if (MsActiveSessionList.do_reset) {
				MsActiveSessionList.do_reset = false;
				TraceSQL.resetText();
				Logger.yellow("TraceSQL.resetText()");
			}
		} else {
			MsActiveSessionList.do_reset = true;
		}

		if (p.time - MsActiveSessionList.last_check > 10 * 60 * 1000) {
			MsActiveSessionList.last_check = p.time;
			long today = (DateUtil.now() + 15 * 60 * 1000) / (24 * 60 * 60 * 1000);
			if (MsActiveSessionList.last_date != today) {
				MsActiveSessionList.last_date = today;
				first = 0;
			}
			if (MsActiveSessionList.first < 3) {
				first++;

				Logger.sysout("===== ms active session index send");

				DbActiveSessionPack.Mssql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if(unit!=null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

				DbLockInfoPack.Mssql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if(unit!=null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
				DbSqlStatPack.Mssql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if(unit!=null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

				if (MsActiveSessionList.firstLoad) {
					MsActiveSessionList.firstLoad = false;
					MsActiveSessionList.sqlActiveSession = String.format(sqlActiveSession_SRC,
							MsInfo.versionMajor >= 13 ? ",D.dop" : "",
							MsInfo.versionMajor > 9 ? ",G.dbid" : "",
							MsInfo.versionMajor > 10 ? "isnull(D.database_id,A.database_id)" : "D.database_id");
				}
			}
		}

		final TagCountPack tc_lock = new TagCountPack();
		tc_lock.time = p.time;
		tc_lock.category = "db_mssql_lockinfo";
		tc_lock.putTag("oname", DbInfo.oname);
		// Besides the category and oname tags, every tag-count pack built in this overload also
		// carries "_no_5m_hour_".
		tc_lock.putTag("_no_5m_hour_", "");

		final ListValue tc_holder_id_list = new ListValue() ;
		final ListValue tc_waiter_id_list = new ListValue() ;

		final DbLockInfoPack lockInfoPack = new DbLockInfoPack();
		lockInfoPack.time = p.time;
		lockInfoPack.oid = p.oid;
		lockInfoPack.pcode = p.pcode;

		final long intervalTime = (p.time - MsActiveSessionList.last_time) / 1000L;

		MsActiveSessionList.last_time = p.time;
		MsActiveSessionList.lockCount = 0;
		MsActiveSessionList.whereHolderId.setLength(0);
		MsActiveSessionList.holderIdList.clear();

		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA904", "MsActive Session lock begin");
					debugStr = "Lock: ";
				}
			} else {
				Logger.printlnf("WA904", "MsActive Session lock begin");
				debugStr = "Lock: ";
			}
		} else {
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			debugStr = "[" + sdfDate.format(p.time) + "] " + "Lock: ";
		}

		DaoProxy.read1(MsActiveSessionList.sqlLock, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				IntMapValue row = new IntMapValue();

				int holder_id = rs.getInt("blocking_session_id");
				int waiter_id = rs.getInt("session_id");

				MsActiveSessionList.holderIdList.add(holder_id);
				debugStr += "" + holder_id + ":" + waiter_id + ", ";

				row.put(DbLockInfoPack.Mssql.holder_pid, holder_id);
				row.put(DbLockInfoPack.Mssql.waiter_pid, waiter_id);
				lockInfoPack.add("", row);

				tc_holder_id_list.add(holder_id);
				tc_waiter_id_list.add(waiter_id);
				MsActiveSessionList.lockCount++;
			}
		});

		tc_lock.put("holder_id", tc_holder_id_list);
		tc_lock.put("waiter_id", tc_waiter_id_list);

		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA905", "MsActive Session lock end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		}

		if (lockCount > 0) {
			if (!debugbeginend)
				Logger.sysout(debugStr);

			DataPackSender.send(lockInfoPack);
			DataPackSender.send(tc_lock);

			Iterator<Integer> it = holderIdList.iterator();
			if (it.hasNext()) {
				whereHolderId.append(" or A.session_id in (");
				whereHolderId.append(it.next());
				while (it.hasNext()) {
					whereHolderId.append(',');
					whereHolderId.append(it.next());
				}
				whereHolderId.append(')');
			}
		}

		p.put("",DbRealCounterPack.Mssql.lock_wait_sessions, lockCount);
		// tcList must hold at least one element. Element 0 receives the same lock count written to
		// p.
		tcList[0].put("lock_wait_sessions", lockCount);

		// Active session 수집

		final DbActiveSessionPack actPack = new DbActiveSessionPack();
		actPack.time = p.time;
		actPack.oid = p.oid;
		actPack.pcode = p.pcode;

		final TagCountPack tc = new TagCountPack();
		tc.time = p.time;
		tc.category = "db_mssql_active_session";
		tc.putTag("oname", DbInfo.oname);
		// Only this overload adds the "!rectype" tag, with value 2, to the active-session pack.
		tc.putTag("!rectype", 2L);
		tc.putTag("_no_5m_hour_", "");

		final TagCountPack tc_xview = new TagCountPack();
		tc_xview.time = p.time;
		tc_xview.category = "db_mssql_xview";
		tc_xview.putTag("oname", DbInfo.oname);
		tc_xview.putTag("_no_5m_hour_", "");

		totalElapseTime = 0;
		longRunSessions = 0;

		MsActiveSessionList.sqlActiveSessionLast = MsActiveSessionList.sqlActiveSession + MsActiveSessionList.whereHolderId;

		if (MsActiveSessionList.first == 1) {
			MsActiveSessionList.first++;

			Logger.sysout(MsActiveSessionList.sqlActiveSessionLast);
		}

		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis();
			Logger.printlnf("WA906", "MsActive Session list begin");
			debugStr = "Session: ";
		} else {
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			debugStr = "[" + sdfDate.format(p.time) + "] " + "Session: ";
		}

		try {
			xview_id_list = new ListValue();
			xview_sql_hash_list = new ListValue();
			xview_sql_param_list = new ListValue();
			xview_elapse_time_list = new ListValue();
			xview_db_list = new ListValue();
			xview_user_list = new ListValue();
			xview_host_list = new ListValue();
			xview_application_list = new ListValue();
			xview_client_list = new ListValue();
			xview_mssql_query_hash_list = new ListValue();

			getActiveSession(p.time, actPack, intervalTime, true, tc, tc_xview);
		} catch (java.lang.Exception e) {
			Logger.red(e.toString());
		}

		// Same leftover scan as in the other overload: snapshots not matched this tick are
		// reported as finished when they reach xview_min_sec.
		final int[] pidKey = MsActiveSessionList.prevSessionsMap.keyArray();
		for (int i = 0; i < pidKey.length; i++) {
			if(prevSessionsMap.get(pidKey[i]).elapsed_time_sec >= xview_min_sec){
				xview_id_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).pid);
				xview_sql_hash_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).sql_hash);
				xview_sql_param_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).sql_param);
				xview_elapse_time_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).elapsed_time_sec);
				xview_db_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).db);
				xview_user_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).user);
				xview_host_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).host);
				xview_application_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).application);
				xview_client_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).client);
				xview_mssql_query_hash_list.add(MsActiveSessionList.prevSessionsMap.get(pidKey[i]).mssql_query_hash);
			}
		}

		tc_xview.put("id", xview_id_list);
		tc_xview.put("query_hash", xview_sql_hash_list);
		tc_xview.put("query_param", xview_sql_param_list);
		tc_xview.put("elapse_time", xview_elapse_time_list);
		tc_xview.put("db", xview_db_list);
		tc_xview.put("user", xview_user_list);
		tc_xview.put("host", xview_host_list);
		tc_xview.put("application", xview_application_list);
		tc_xview.put("client", xview_client_list);
		// This overload also attaches the query-hash list to the xview pack here, after the
		// leftover scan.
		tc_xview.put("mssql_query_hash", xview_mssql_query_hash_list);

		if (!tc_xview.get("id").isEmpty()) {
			DataPackSender.send(tc_xview);
		}

		MsActiveSessionList.prevSessionsMap.clear();

		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA907", "MsActive Session list end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		} else {
			Logger.sysout(debugStr);
		}

		p.put("",DbRealCounterPack.Mssql.total_elapsed_time, totalElapseTime);
		p.put("",DbRealCounterPack.Mssql.long_running_sessions, longRunSessions);

		// The same totals written to p are copied into tcList[0] under text keys.
		tcList[0].put("total_elapsed_time", totalElapseTime);
		tcList[0].put("long_running_sessions", longRunSessions);

		DataTextAgent.getInstance().flush();

		DataPackSender.send(actPack);
		DataPackSender.send(tc);

		// Same five-minute flush and buffer swap as the other overload, over the same shared maps,
		// so whichever overload sees the new unit first sends the data.
		long lFive = DateUtil.getFiveMinUnit(p.time);
		if (lFive > MsActiveSessionList.llastSqlStat) {
			MsActiveSessionList.llastSqlStat = lFive;

			MsActiveSessionList.ndebugsqlstatcnt = 0;
			String[] keyNames = MsActiveSessionList.sqlStatsMap.keyArray();

			send(keyNames, (short) 1, SqlStatTag.DB, p.time);
			send(keyNames, (short) 2, SqlStatTag.USER, p.time);
			send(keyNames, (short) 3, SqlStatTag.HOST, p.time);
			send(keyNames, (short) 4, SqlStatTag.APPLICATION, p.time);
			send(keyNames, (short) 5, SqlStatTag.CLIENT, p.time);
			send_TC(p.time);

			Logger.sysout("============ Sql Stat: cnt (" + MsActiveSessionList.ndebugsqlstatcnt + ")  time : " + p.time);

			if (MsActiveSessionList.sqlStatsMapIdx == 0) {
				MsActiveSessionList.sqlStatsMapIdx = 1;
				MsActiveSessionList.sqlStatsMap = MsActiveSessionList.sqlStatsMap1;
			} else {
				MsActiveSessionList.sqlStatsMapIdx = 0;
				MsActiveSessionList.sqlStatsMap = MsActiveSessionList.sqlStatsMap0;
			}
			MsActiveSessionList.sqlStatsMap.clear();
			MsActiveSessionList.sshKeyMap.clear();
		}
	}
}
