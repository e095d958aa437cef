/*
 * Collects PostgreSQL session, lock, replication and per-statement statistics on each real-time
 * counter cycle and forwards them as packs through DataPackSender. process(DbRealCounterPack)
 * drives the work: it runs the blocking-lock query, appends the holder pids to the active-session
 * query, calls getActiveSession, then getMasterSlave and getHorizonXid, and at each five-minute
 * boundary flushes the aggregated SQL statistics. Almost all state is static and carried between
 * cycles. Two session maps swapped each cycle detect finished executions, and two statistics maps
 * swapped at each five-minute boundary accumulate elapsed, wait, max and execution figures.
 * Version-specific SQL is fixed on the first call, before any session query runs.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.ResultSet;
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
import valvadex.dbx.os.ProcessInfoMap;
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

/**
 * Only process(DbRealCounterPack) does work; the other two process overloads are empty. Because
 * the fields are static, every instance reads and writes the same session maps, statistics and
 * node state.
 */
public class PgActiveSessionList implements IDBCounterTask{

	/**
	 * Self-join of pg_locks: a returned row pairs a granted lock with an ungranted one on the same
	 * target held by a different pid, so each row is one holder/waiter pair. IS NOT DISTINCT FROM
	 * lets null members of the target tuple compare equal.
	 */
	static String sqlLock =
		"WITH l AS\n"+
		"(\n"+
		"SELECT /* ValvaDex2D#3 */ (locktype,database,relation,page,tuple,virtualxid,transactionid,classid,objid,objsubid) AS target\n"+
		",locktype,pid,mode,granted\n"+
		"FROM pg_catalog.pg_locks\n"+
		")\n"+
		"SELECT holder.locktype,holder.pid,holder.mode,waiter.pid,waiter.mode\n"+
		"FROM l holder\n"+
		"INNER JOIN l waiter\n"+
		"ON NOT waiter.granted\n"+
		"AND holder.granted\n"+
		"AND waiter.pid!=holder.pid\n"+
		"AND waiter.target IS NOT DISTINCT FROM holder.target";

	/**
	 * Same holder/waiter join, but the CTE is first narrowed with pg_blocking_pids to ungranted
	 * locks of blocked pids and granted locks of the pids blocking them. It replaces sqlLock on
	 * 9.6 and later when lock_update is configured.
	 */
	static String sqlLock_96 =
		"WITH l AS\n"+
		"(\n"+
		"SELECT /* ValvaDex2D#3 */ (locktype,database,relation,page,tuple,virtualxid,transactionid,classid,objid,objsubid) AS target\n"+
		",locktype,pid,mode,granted\n"+
		"FROM pg_catalog.pg_locks\n"+
		"where (pid in (select pid from pg_stat_activity where pg_blocking_pids(pid)::text!='{}') and not granted)\n"+
		"or (pid in (select unnest(pg_blocking_pids(pid)) from pg_stat_activity where pg_blocking_pids(pid)::text!='{}') and granted)\n"+
		")\n"+
		"SELECT holder.locktype,holder.pid,holder.mode,waiter.pid,waiter.mode\n"+
		"FROM l holder\n"+
		"INNER JOIN l waiter\n"+
		"ON NOT waiter.granted\n"+
		"AND holder.granted\n"+
		"AND waiter.pid!=holder.pid\n"+
		"AND waiter.target IS NOT DISTINCT FROM holder.target";

	/**
	 * Built once at first load from sqlActiveSession_SRC92 and read by process only after that
	 * block has run.
	 */
	static String sqlActiveSession;
	/**
	 * The six %s slots are filled in order: wait columns (placed before state), optional
	 * backend_xmin/backend_xid, backend_type and query_id columns, then the state filter and the
	 * optional WalSender filter. Times are whole epoch seconds; runtime is fractional seconds
	 * since query_start.
	 */
	static String sqlActiveSession_SRC92 =
		"SELECT /* ValvaDex2D#4 */ datname,pid,extract(epoch from current_timestamp-query_start) as runtime,\n" +
		"extract(epoch from backend_start)::integer as backend_start,\n"+
		"extract(epoch from xact_start)::integer as xact_start,\n"+
		"extract(epoch from query_start)::integer as query_start,\n"+
		"extract(epoch from state_change)::integer as state_change,\n"+
		"application_name,client_addr,client_hostname,client_port,usename,%s state,query %s %s %s\n"+
		"FROM pg_stat_activity\n"+
		"WHERE %s %s";

	// pg_opt 0: non-idle, 1: active, 2: active + idle in transaction
	static String where_opt_0 = "state<>'idle' and state is not null ";
	static String where_opt_1 = "state='active' ";
	static String where_opt_2 = "state='active' or state='idle in transaction' ";
	/**
	 * sqlActiveSession plus the lock-holder clause and the optional order and limit, rebuilt every
	 * cycle and read by getActiveSession.
	 */
	static String sqlActiveSessionLast;

	static String sqlStatReplication =
		"select /* ValvaDex2D#2 */ client_addr from pg_stat_replication where application_name!='pg_basebackup'";

	/**
	 * Each replica row gives the replay lag in megabytes rounded to two places, e.g. 5242880 bytes
	 * behind gives 5.00. The union all appends one extra row whose first column is the current WAL
	 * location and whose other columns are null.
	 */
	static String sqlMasterStat =
		"select /* ValvaDex2D#2 */ null,round(pg_xlog_location_diff(pg_current_xlog_location(), replay_location) / 1024 / 1024,2) as total, client_addr,\n"+
		"state,sync_state,backend_start,backend_xmin " +
		"from pg_stat_replication where application_name!='pg_basebackup' union all select pg_current_xlog_location(),null,null,null,null,null,null as table";
	/**
	 * Adds the replication slot name by matching the sender pid to active_pid; chosen for 9.5 and
	 * 9.6.
	 */
	static String sqlMasterStat_95 =
		"select /* ValvaDex2D#2 */ null,round(pg_xlog_location_diff(pg_current_xlog_location(), replay_location) / 1024 / 1024,2) as total, a.client_addr,\n"+
		"a.state,a.sync_state,a.backend_start,a.backend_xmin,b.slot_name " +
		"from pg_stat_replication a left outer join pg_replication_slots b on (a.pid=b.active_pid) where a.application_name!='pg_basebackup' union all select pg_current_xlog_location(),null,null,null,null,null,null,null as table";
	/**
	 * Variant built on the renamed wal functions, chosen from version 10.
	 */
	static String sqlMasterStat_10 =
		"select /* ValvaDex2D#2 */ null,round(pg_wal_lsn_diff(pg_current_wal_lsn(), replay_lsn) / 1024 / 1024,2) as total,a.client_addr,\n"+
		"a.state,a.sync_state,a.backend_start,a.backend_xmin, b.slot_name from pg_stat_replication a left outer join pg_replication_slots b on (a.pid=b.active_pid) where a.application_name!='pg_basebackup' union all select pg_current_wal_lsn(),null,null,null,null,null,null,null as table";

	static String sqlCurrentLocation =
		"select /* ValvaDex2D#1 */ pg_current_xlog_location()";
	static String sqlCurrentLocation_10 =
		"select /* ValvaDex2D#1 */ pg_current_wal_lsn()";

	static String sqlSlaveStat =
		"select /* ValvaDex2D#2 */ pg_is_wal_replay_paused(), pg_last_wal_receive_lsn(), pg_last_wal_replay_lsn(), pg_last_xact_replay_timestamp()";
	/**
	 * Its single boolean tells node detection whether the server is in recovery.
	 */
	static String sqlReadOnly =
		"select /* ValvaDex2D#2 */ pg_is_in_recovery()";
	/**
	 * The %s is filled once with PgInfo.identifier at first load, so only this server's row is
	 * read.
	 */
	static String sqlAuroraReplicaStatus =
		"select /* ValvaDex2D#5 */ session_id,active_txns,log_stream_speed_in_kib_per_second,pending_read_ios,read_ios,cpu,replica_lag_in_msec from aurora_replica_status() where server_id='%s'";
	/**
	 * Counts replica rows; used as the replica count when this node is the master.
	 */
	static String sqlAuroraReplicaCount =
		"select /* ValvaDex2D#6 */ count(*) from aurora_replica_status() where session_id != 'MASTER_SESSION_ID'";
	/**
	 * Column 3 is 1 when the receive and replay positions differ; columns 4 and 5 are now and the
	 * last replayed transaction time, both in epoch seconds.
	 */
	static String sqlLogDelay =
		"SELECT /* ValvaDex2D#7 */ pg_last_xlog_receive_location(), pg_last_xlog_replay_location(),\n"+
		"CASE WHEN pg_last_xlog_receive_location() = pg_last_xlog_replay_location() THEN 0 ELSE 1 END as hasdelay,\n"+
		"EXTRACT (EPOCH FROM now()) as nowtime, extract(epoch from pg_last_xact_replay_timestamp()) AS logtime";
	static String sqlLogDelay_96 =
		"SELECT /* ValvaDex2D#7 */ pg_last_xlog_receive_location(), pg_last_xlog_replay_location(),\n"+
		"CASE WHEN pg_last_xlog_receive_location() = pg_last_xlog_replay_location() THEN 0 ELSE 1 END as hasdelay,\n"+
		"EXTRACT (EPOCH FROM now()) as nowtime, extract(epoch from pg_last_xact_replay_timestamp()) AS logtime";
	/**
	 * Used from version 10 on, where the xlog functions are named wal.
	 */
	static String sqlLogDelay_10=
		"SELECT /* ValvaDex2D#7 */ pg_last_wal_receive_lsn(), pg_last_wal_replay_lsn(),\n "+
		"CASE WHEN pg_last_wal_receive_lsn() = pg_last_wal_replay_lsn() THEN 0 ELSE 1 END as hasdelay,\n"+
		"EXTRACT (EPOCH FROM now()) as nowtime, extract(epoch from pg_last_xact_replay_timestamp()) AS logtime";
	/**
	 * One row per WAL receiver; getMasterSlave counts these rows on 9.6 and later.
	 */
	static String sqlSlot =
		"select /* ValvaDex2D#6 */ slot_name from pg_stat_wal_receiver";

	/**
	 * Oldest backend_xmin holder among sessions other than this connection, with the first 50
	 * characters of its query; at most one row.
	 */
	static String sqlXid_M =
		"SELECT /* ValvaDex2D#2 */ pid, age(backend_xmin), datname, usename, state, backend_xmin, substring(query, 1, 50) as shorten_query,\n" +
		"extract(epoch from age(now(), query_start)) AS age\n" +
		"FROM pg_stat_activity\n" +
		"WHERE backend_xmin IS NOT NULL \n" +
		"AND pid <> pg_backend_pid()\n" +
		"ORDER BY age(backend_xmin) DESC\n" +
		"LIMIT 1";
	/**
	 * Same question asked of replication senders, ignoring pg_basebackup; at most one row.
	 */
	static String sqlXid_S =
		"SELECT /* ValvaDex2D#2 */ pid, client_addr, age(backend_xmin), backend_xmin\n" +
		"FROM pg_stat_replication\n" +
		"WHERE backend_xmin IS NOT NULL \n" +
		"AND pid <> pg_backend_pid() AND application_name!='pg_basebackup'\n" +
		"ORDER BY age(backend_xmin) DESC\n" +
		"LIMIT 1";

	/**
	 * Returns every node's public address and type; the row matching this server decides its role.
	 */
	static String sqlYBNodeCheck =
			"SELECT /* ValvaDex2D#8 */ public_ip, node_type\r\n" +
			"FROM yb_servers()";
	
	static String sqlSlaveSlot=
			" select /* ValvaDex2D#2 */ slot_name from pg_stat_wal_receiver";
	
	/**
	 * Counts getMasterSlave calls that ended with node_state at or below 0; process stops calling
	 * once it passes 3 unless checkReplication is set. Reset on a new day, in init and on any
	 * node-state change.
	 */
	static int masterCheckCnt=0;
	/**
	 * Calls since the last forced re-detection; the 13th call resets it and node_state to 0.
	 */
	static int masterReCheckCnt=0;
	/**
	 * Replica count: rows of sqlStatReplication, or the replica count query on DB_AURORA.
	 */
	static int masterCnt;
	/**
	 * 0 undetected, 1 primary, 2 standby; -1 replaces 0 when a state change lands on 0, and -2
	 * marks a standby with no WAL receiver row.
	 */
	public static int node_state=0;
	/**
	 * State seen at the end of the previous getMasterSlave call; a difference triggers logging and
	 * re-arming.
	 */
	static int prev_node_state=0;
	static double prevLogTime=0;
	/**
	 * Standby delay in seconds, reset to 0 at the start of each standby check.
	 */
	static float replication_delay=0;
	/**
	 * Lag of the last master-stat row in megabytes; replication_lag_max keeps the largest over one
	 * call's rows and is what process reports.
	 */
	static float replication_lag=0;
	/**
	 * Rows of sqlSlot in the current call; zero on 9.6 and later moves node_state to -2.
	 */
	static int wal_receiver_count=0;
	static long active_txns=0;
	static long pending_read_ios=0;
	static long read_ios=0;
	static float log_stream_speed_in_kib_per_second=0;
	static float cpu=0;
	static float replication_lag_max=0;
	static int replication_broken=0;
	/**
	 * Set on the first node-state change and never cleared here; once true, getMasterSlave runs
	 * every cycle.
	 */
	static boolean checkReplication = false;
	static String instance_name="";

	/**
	 * Holds the "or pid in (...)" clause built from lock holders; emptied at the start of every
	 * cycle, so nothing is appended when no lock is waited on.
	 */
	static StringBuilder whereHolderPid = new StringBuilder();
	static String sqlActiveSession_order = " ORDER BY query_start";
	static String sqlActiveSession_limit_SRC= " limit %d";
	static String sqlActiveSession_limit;
	/**
	 * Holder/waiter pairs found this cycle and reported as lock_wait_sessions, so one holder
	 * blocking three sessions counts 3.
	 */
	static int lockCount;
	static String debugStr;
	private static boolean debugInfo = false;

	/**
	 * Holder pid of every lock row, duplicates included.
	 */
	static LinkedList<Integer> holderPidList = new LinkedList<Integer>();

	/**
	 * Pack time of the previous cycle; the gap to the next cycle caps how much elapsed time one
	 * sample adds to the statistics.
	 */
	private long last_time=0;
	static int check_replication_broken=0;

	/**
	 * Accumulators for one statement within one five-minute window: fElapse and fWait are seconds,
	 * fMax is the longest runtime seen and nExec the executions counted.
	 */
	public static class SqlStat {
		float fElapse=0;
		float fWait=0;
		float fMax=0;
		int nExec=0;

		SqlStat() {
		}
	}

	/**
	 * Snapshot of one session's current statement, kept across one cycle to tell a continuing
	 * execution from a new one and to feed the xview pack when it ends.
	 */
	public static class Session1 {
		int pid;
		int query_start; float runtime; int sqlHash; String sqlParam; String db; String application; String user; String host;
		Session1(int pid1,int query_start1, float runtime1,int sqlHash1,String sqlParam1,String db1,
				String application1,String user1, String host1) {
			pid=pid1; query_start=query_start1; runtime=runtime1; sqlHash=sqlHash1; sqlParam=sqlParam1; db=db1;
			application=application1; user=user1; host=host1;
		}
	}

	// key of the sqlstat tag count: sqlHash + hashed db, application, user, host
	static class SqlStatSSHKey {
		private int	sqlHash;
		private int db;
		private int application;
		private int user;
		private int host;
		SqlStatSSHKey(int sqlHash1,int db1, int application1, int user1, int host1) {
			sqlHash=sqlHash1; db=db1; application=application1; user=user1; host=host1;
		}
		/**
		 * equals compares all five hashes and hashCode hashes the same five, so sessions with the
		 * same statement, database, application, user and host share one SqlStat.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SqlStatSSHKey other = (SqlStatSSHKey) o;

			return other.sqlHash == sqlHash && other.db==db && other.application==application && other.user==user && other.host==host;
		}

		@Override
		public int hashCode() {
			return Objects.hash(sqlHash, db, application, user,host);
		}
	}

	/**
	 * Five-minute accumulators keyed by statement plus hashed names; emptied right after send_TC.
	 */
	private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<SqlStatSSHKey, SqlStat>();

	/**
	 * Per-statement accumulators for one tag-prefixed name; the maps below create one on demand.
	 */
	static class SqlStats {
		// per sqlHash statistics for one key (db, user, host or application)
		private IntKeyLinkedMap<SqlStat> sqlStatMap = new IntKeyLinkedMap<SqlStat>(10001, 1.0f).setMax(1001);
	}

	/**
	 * The two statistics maps used alternately; create supplies an empty SqlStats the first time
	 * intern meets a key.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap0 = new StringKeyLinkedMap<SqlStats>() {
		@Override
		public SqlStats create(String keyname) {
			return new SqlStats();
		}
	};
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap1 = new StringKeyLinkedMap<SqlStats>() {
		@Override
		public SqlStats create(String keyname) {
			return new SqlStats();
		}
	};
	/**
	 * Map of the running window; starts at sqlStatsMap0 and is switched after each five-minute
	 * send.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;

	/**
	 * Instance field, unlike the maps it selects; 0 means sqlStatsMap0 is the running map.
	 */
	private int sqlStatsMapIdx = 0;

	/**
	 * Double buffer for session snapshots: each cycle one map is filled as currSessionsMap while
	 * the other, as prevSessionsMap, holds the previous cycle's sessions.
	 */
	private static IntKeyMap<Session1> sessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> sessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> currSessionsMap;
	private static IntKeyMap<Session1> prevSessionsMap;
	private static int sessionsMapIdx = 0;

	//정각부터 5분 단위로 통계를 낸다.
	private static long lLastSqlStat = 0;
	/**
	 * Rows written by toList since the last send; only logged.
	 */
	private static int ndebugsqlstatcnt = 0;

	/**
	 * Housekeeping passes today. Counter names are sent while it is below 3, and process also
	 * moves it from 1 to 2, so names go out twice a day and the session SQL is logged once.
	 */
	private static int first = 0;
	private static boolean firstLoad = true;
	/**
	 * Pack time of the last ten-minute housekeeping pass; 0 forces one on the next call.
	 */
	private static long last_check = 0;
	private static long last_date = 0;
	private static long last_date_h = 0;
	/**
	 * When set, rows whose query carries the ValvaDex2D# marker are dropped; skip_sid remembers
	 * the pid of the first such row and skipped records whether any row was dropped this cycle.
	 */
	private static boolean skip_valvadex = false;
	private static int skip_sid = 0;
	private static boolean skipped;
	private static int limit_session = 0;
	private static boolean limit_session_order = true;

	/**
	 * Read once in the constructor; 0, 1 and 2 select the state filter, and 4 names the holder
	 * column procpid.
	 */
	private static int pg_opt = 0;
	
	//debugging
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse = 0;
	/**
	 * 0 keeps timing logs on; 1 when one-minute timing is configured, then counts cycles until all
	 * debug output turns off.
	 */
	private static int debugtimingperiod = 0;
	private static boolean debugdetail = false;
	private static boolean use_xos = false;
	private static boolean use_horizonXid = false;
	/**
	 * Minimum runtime in seconds for a finished statement to enter the xview pack; taken from
	 * xview_min_sec.
	 */
	private static int xviewSkipSession_time = 0;
	private static String replication_name = "";

	private static SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");

	/**
	 * Columns of the xview pack, replaced with fresh lists each cycle; getActiveSession appends
	 * statements that were replaced and process appends sessions that disappeared.
	 */
	static ListValue xview_pid = null;
	static ListValue xview_sqlHash = null;
	static ListValue xview_sqlParam = null;
	static ListValue xview_runTime = null;
	static ListValue xview_datname = null;
	static ListValue xview_application = null;
	static ListValue xview_user = null;
	static ListValue xview_host = null;

	private static String slave_ip="";

	private static boolean isRDS = false;


	/**
	 * Reads configuration once. lLastSqlStat starts at the current five-minute unit, so the first
	 * statistics send waits for the next boundary. The else makes debugTiming win over
	 * debugTiming1Min when both bits are set.
	 */
	public PgActiveSessionList() {

		last_time = DateUtil.currentTime();
		lLastSqlStat = DateUtil.getFiveMinUnit(last_time);
		Logger.sysout("PgActiveSessionList : "+ PgInfo.version+ " ------------------------------------------");
		Configure conf = Configure.getInstance();
		pg_opt = conf.pg_opt;
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		else
		if ((conf.debug & Configure.debugTiming1Min) != 0) {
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
		skip_valvadex = conf.skip_valvadex_session;
		limit_session = conf.limit_active_session;
		limit_session_order = conf.limit_active_session_order;
		if (limit_session > 0) {
			sqlActiveSession_limit = String.format(sqlActiveSession_limit_SRC, limit_session);
		} 

		// Any xos value other than "0" turns on per-pid OS statistics in getActiveSession.
		if (conf.xos.compareTo("0") != 0) {
			use_xos = true;
		}
		node_state = conf.node_state;

		// An empty rds_instance falls back to cloud_watch_instance.
		if (conf.rds_instance.equals("")) {
			instance_name=conf.cloud_watch_instance;
		} else {
			instance_name=conf.rds_instance;
		}
		replication_name = conf.replication_name;
		if (conf.pg_horizonxid) {
			use_horizonXid = true;
		}
		xviewSkipSession_time = conf.xview_min_sec;
		
		slave_ip = conf.slave_ip;
	}

	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
		last_date_h = 0;
		firstLoad = true;
		skip_sid = 0;
		masterCheckCnt=0;
	}

	@Override
	public void process(TagCountPack p) {

	}
	/**
	 * True until the text reset has run in the current hour's first 20 seconds.
	 */
	private static boolean do_reset = true;

	/**
	 * Runs one collection cycle. The lock query must run before the session SQL is assembled,
	 * because its holder pids are appended to it. Session maps are swapped before getActiveSession
	 * fills one, and the previous map is drained into xview and cleared only after the query, so
	 * the map reused next cycle starts empty.
	 */
	@Override
	public void process(DbRealCounterPack p) {
		// This is milliseconds past the top of the hour. Text is reset once within the first 20 s,
		// and do_reset is re-armed by any later sample in the hour.
		long today_1H = p.time % 3600000;
		// 매시 정각에 text 리셋

		if (p.time - last_check > 600000) {
			// Housekeeping runs at most once per 600000 ms of pack time; the first call always
			// passes because last_check starts at 0.
			last_check =p.time;
			// Day number shifted 15 minutes ahead: a clock at 86400000*N + 85500000, 15 minutes
			// before the boundary, already gives N+1, so the daily reset arrives 15 minutes early.
			long today = (DateUtil.now()+900000) / 86400000;
			long today_1h = DateUtil.now() / 3600000;

			// A new day re-sends counter names and gives node detection four fresh tries.
			if (last_date != today) {
				last_date = today;
				first = 0;
				masterCheckCnt=0;
			}

			// Version SQL is fixed once here. Before 9.6 the boolean waiting column is aliased as
			// wait_event so getActiveSession can read one name.
			if (firstLoad) {
				firstLoad = false;
				String str1;
				if(PgInfo.version < 90600 ) {
					str1 =  "waiting as wait_event,";
				}else {
					str1 =  "wait_event_type,wait_event,";
				}
				// Example: version 140005 gets backend_xmin/backend_xid, backend_type and
				// query_id; 90500 gets only the xmin/xid pair.
				String str2 = (PgInfo.version >= 90400 ? ",backend_xmin ,backend_xid" : "");
				String str3 = (PgInfo.version >= 100000 ? ",backend_type" : "");
				String str4 = (PgInfo.version >= 140000 ? ",query_id" : "");

				// skip replication (WalSender) sessions
				String str5;

				// WalSender sessions are dropped only when skip_repl_session is 2 or more and the
				// wait_event column exists (9.6 and later).
				if(Configure.getInstance().skip_repl_session >=2 && PgInfo.version >= 90600) {
					str5= "and (wait_event is null or wait_event not like 'WalSender%') ";
				}else {
					str5="";
				}

				if(pg_opt == 0) {
					sqlActiveSession = String.format(sqlActiveSession_SRC92, str1, str2, str3, str4, where_opt_0, str5);
				} else if(pg_opt == 1) {
					sqlActiveSession = String.format(sqlActiveSession_SRC92, str1, str2, str3, str4, where_opt_1, str5);
				} else if(pg_opt == 2) {
					// where_opt_2 joins two states with or, so it is wrapped in parentheses to
					// keep the following "and" filter applied to both states.
					sqlActiveSession = String.format(sqlActiveSession_SRC92, str1, str2, str3, str4, "(" + where_opt_2 + ") ", str5);
				}

				// Version 10 and later use the _10 statements; 9.6 gets the 9.6 delay query and
				// the slot-aware master query, and 9.5 only the latter.
				if(PgInfo.version >= 100000) {
					sqlLogDelay=sqlLogDelay_10;
					sqlMasterStat = sqlMasterStat_10;
					sqlCurrentLocation = sqlCurrentLocation_10;
				}else
				{
					if(PgInfo.version >= 90600) {
						sqlLogDelay=sqlLogDelay_96;
						sqlMasterStat = sqlMasterStat_95;
					}else {
						if(PgInfo.version >= 90500) {
							sqlMasterStat = sqlMasterStat_95;
						}
					}
				}

				// On 9.6 and later with lock_update, the narrowed lock query replaces the full
				// join.
				if(Configure.getInstance().lock_update && (PgInfo.version >= 90600 )) {
					sqlLock= sqlLock_96;
				}

				//point by cloud type
				if (DbInfo.dbLoc==DbInfo.DB_AWSRDS) {
					isRDS=true;
				}
				// Fills the %s with this server's identifier before the first replica status
				// query.
				if (DbInfo.dbLoc==DbInfo.DB_AURORA) {
					sqlAuroraReplicaStatus = String.format(sqlAuroraReplicaStatus, PgInfo.identifier);
				}
			}

			if (first < 3) {
				first++;
				// Each pack type hands its key/name/unit triples to the callback, which registers
				// them with DataTextAgent; a unit is registered only when present.
				DbActiveSessionPack.Pg.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
				DbLockInfoPack.Pg.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
				DbSqlStatPack.Pg.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
			}
		}

		// With samples at 5 s and 15 s past the hour only the first resets the text; the next
		// sample after 20 s re-arms do_reset.
		if (today_1H <= 20000) {
			if (do_reset) {
				do_reset = false;
				TraceSQL.resetText();
				Logger.yellow("TraceSQL.resetText()");
			}
		} else {
			do_reset = true;
		}

		// lock info
		final TagCountPack tc_lock = new TagCountPack();
		tc_lock.time = p.time;
		tc_lock.category = "db_postgresql_lockinfo";
		tc_lock.putTag("oname", DbInfo.oname);
		tc_lock.putTag("_no_5m_hour_","");

		// Lock rows go out twice: as rows of a DbLockInfoPack and as parallel columns of the
		// lockinfo tag count pack.
		final DbLockInfoPack lockInfoPack = new DbLockInfoPack();
		lockInfoPack.time = p.time;
		lockInfoPack.oid = p.oid;
		lockInfoPack.pcode = p.pcode;

		final ListValue tc_lock_type = new ListValue();
		final ListValue tc_holder_pid = new ListValue();
		final ListValue tc_holder_mode = new ListValue();
		final ListValue tc_waiter_pid = new ListValue();
		final ListValue tc_waiter_mode = new ListValue();

		// Milliseconds since the previous cycle; on the first call it is measured from
		// construction.
		final long intervalTimeMillis = p.time -  last_time;
		last_time = p.time;

		if (debugbeginend) {
			debugStr = "Lock: " ;
			if (debugtiming) {
				// With one-minute timing the counter climbs each cycle; on the 21st cycle it turns
				// all debug output off, so 20 cycles are timed.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
					debugdetail = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA904","PgActive Session lock begin");
				}
			} else {
				Logger.printlnf("WA904","PgActive Session lock begin");
			}
		} else {
			debugStr = "[" + sdfDate.format(p.time) + "] Lock: ";
		}
		
		// Per-cycle lock state is emptied before the query, so holders from earlier cycles never
		// reach this cycle's session SQL.
		lockCount = 0;
		whereHolderPid.setLength(0);
		holderPidList.clear();
		// Result columns: 1 lock type, 2 holder pid, 3 holder mode, 4 waiter pid, 5 waiter mode.
		DaoProxy.read1(sqlLock, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				IntMapValue row = new IntMapValue();
				int holder_pid = rs.getInt(2);
				int waiter_pid = rs.getInt(4);
				holderPidList.add(holder_pid);
				debugStr += (holder_pid + ":" + waiter_pid + ", ");
				row.put(DbLockInfoPack.Pg.lock_type, rs.getString(1));
				row.put(DbLockInfoPack.Pg.holder_pid, holder_pid);
				row.put(DbLockInfoPack.Pg.holder_mode, rs.getString(3));
				row.put(DbLockInfoPack.Pg.waiter_pid, waiter_pid);
				row.put(DbLockInfoPack.Pg.waiter_mode, rs.getString(5));
				lockInfoPack.add("", row);

				tc_lock_type.add(rs.getString(1));
				tc_holder_pid.add(holder_pid);
				tc_holder_mode.add(rs.getString(3));
				tc_waiter_pid.add(waiter_pid);
				tc_waiter_mode.add(rs.getString(5));
				lockCount++;
			}
		});
		tc_lock.put("lock_type", tc_lock_type);
		tc_lock.put("holder_pid", tc_holder_pid);
		tc_lock.put("holder_mode",tc_holder_mode);
		tc_lock.put("waiter_pid", tc_waiter_pid);
		tc_lock.put("waiter_mode",tc_waiter_mode);
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = (System.currentTimeMillis() - timeElapse);
			}
			Logger.printlnf("WA905","PgActive Session lock end. " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}

		// Packs are sent and the holder clause built only when at least one pair was found.
		if(lockCount > 0) {
			if (!debugbeginend && debugInfo) {
				Logger.sysout(debugStr);
			}

			DataPackSender.send(lockInfoPack);

			DataPackSender.send(tc_lock);
			// Holders 101, 205, 101 give "or pid in (101,205,101)"; duplicates are kept and do not
			// change the IN result.
			Iterator<Integer> it = holderPidList.iterator();
			if(it.hasNext()) {
				// pg_opt 4 names the pid column procpid.
				if(pg_opt == 4)
					whereHolderPid.append("or procpid in (");
				else
					whereHolderPid.append("or pid in (");

				while (true) {
					int pid = it.next();
					whereHolderPid.append(pid);
					if (it.hasNext()) {
						whereHolderPid.append(',');
					} else {
						break;
					}
				}
				whereHolderPid.append(')');
			}
		}
		// Reported even when zero, so the counter falls back once locks clear.
		p.put("", DbRealCounterPack.Pg.lock_wait_sessions, lockCount);

		// Holder sessions are OR-ed into the filter so they are listed even when idle. With
		// limit_active_session 50 and ordering on, the tail is " ORDER BY query_start limit 50",
		// keeping the 50 earliest-started queries.
		sqlActiveSessionLast = sqlActiveSession + whereHolderPid;
		if (limit_session > 0) {
			if (limit_session_order) {
				sqlActiveSessionLast += sqlActiveSession_order;
			}
			sqlActiveSessionLast += sqlActiveSession_limit;
		}

		if (first == 1) {
			first++;
			if (debugInfo) Logger.sysout(sqlActiveSessionLast);
		}

		final DbActiveSessionPack actPack = new DbActiveSessionPack();
		actPack.time = p.time;
		actPack.oid = p.oid;
		actPack.pcode = p.pcode;
		
		final TagCountPack tc = new TagCountPack();
		tc.time = p.time;
		tc.category="db_postgresql_active_session";
		tc.putTag("oname", DbInfo.oname);		
		tc.putTag("_no_5m_hour_","");
		tc.putTag("!rectype", 2L);

		final TagCountPack tc_xview = new TagCountPack();
		tc_xview.time = p.time;
		tc_xview.category="db_postgresql_xview";
		tc_xview.putTag("oname", DbInfo.oname);		
		tc_xview.putTag("_no_5m_hour_","");


		if (debugbeginend) {
			debugStr = "Session: ";
		} else {
			debugStr = "[" + sdfDate.format(p.time) + "] Session: ";
		}

		// Flips the double buffer: the map filled last cycle becomes prevSessionsMap and the
		// other, cleared at the end of last cycle, receives this cycle's sessions.
		if (sessionsMapIdx == 0) {
			sessionsMapIdx = 1;
			currSessionsMap = sessionsMap1;
			prevSessionsMap = sessionsMap0;
		} else {
			sessionsMapIdx = 0;
			currSessionsMap = sessionsMap0;
			prevSessionsMap = sessionsMap1;
		}

		if (debugbeginend) {
			Logger.printlnf("WA906","PgActive Session list begin");
			if (debugtiming) {
				timeElapse = System.currentTimeMillis();
			}
		}

		// The xview lists must exist before getActiveSession, whose callback appends replaced
		// statements to them.
		try {
			xview_pid = new ListValue();
			xview_sqlHash = new ListValue();
			xview_sqlParam = new ListValue();
			xview_runTime = new ListValue();
			xview_datname = new ListValue();
			xview_application = new ListValue();
			xview_user = new ListValue();
			xview_host = new ListValue();

			getActiveSession(p.time, actPack, intervalTimeMillis, true, tc, tc_xview);
		} catch (Exception e) {
			// A failed session query is only logged; the rest of the cycle still drains
			// prevSessionsMap and sends the packs.
			Logger.red(e.toString());	
		}
		
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = (System.currentTimeMillis() - timeElapse);
			}
			Logger.printlnf("WA907","PgActive Session list end. " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}

		// xview pack 전처리
		int[] pidKey = prevSessionsMap.keyArray();
		// Anything still in prevSessionsMap was not seen again this cycle, so its statement ended
		// between samples; entries whose runtime reaches xviewSkipSession_time join the xview
		// columns.
		for ( int i = 0; i < pidKey.length ; i++) {
			if ( prevSessionsMap.get(pidKey[i]).runtime >= xviewSkipSession_time ) {
				xview_pid.add(prevSessionsMap.get(pidKey[i]).pid);
				xview_sqlHash.add(prevSessionsMap.get(pidKey[i]).sqlHash);
				xview_sqlParam.add(prevSessionsMap.get(pidKey[i]).sqlParam);
				xview_runTime.add(prevSessionsMap.get(pidKey[i]).runtime);
				xview_datname.add(prevSessionsMap.get(pidKey[i]).db);
				xview_application.add(prevSessionsMap.get(pidKey[i]).application);
				xview_user.add(prevSessionsMap.get(pidKey[i]).user);
				xview_host.add(prevSessionsMap.get(pidKey[i]).host);
			}
		}
		tc_xview.put("pid", xview_pid);
		tc_xview.put("query_hash", xview_sqlHash);
		tc_xview.put("query_param", xview_sqlParam);
		tc_xview.put("runtime", xview_runTime);
		tc_xview.put("datname", xview_datname);
		tc_xview.put("application_name", xview_application);
		tc_xview.put("usename", xview_user);
		tc_xview.put("client_hostname", xview_host);

		DataPackSender.send(tc_xview);

		// Clearing here leaves this map empty when it becomes currSessionsMap next cycle.
		prevSessionsMap.clear();
		// Flushes text registered during this cycle before the session packs are sent.
		DataTextAgent.getInstance().flush();

		DataPackSender.send(tc);
		DataPackSender.send(actPack);

		// replication (master/slave) check
		if(masterCheckCnt<=3 || checkReplication) {
			// Starting from 0, a standalone server stays at 0, bumps masterCheckCnt each call and
			// stops being polled after four calls until the next day or init; once any state
			// change has been seen, detection runs every cycle.
			getMasterSlave(p.time);
			if(checkReplication) {
				p.put("", DbRealCounterPack.Pg.node_state, node_state);
				if (DbInfo.dbLoc==DbInfo.DB_AURORA) {
					p.put("", DbRealCounterPack.cpu, cpu);
					p.put("", DbRealCounterPack.Pg.log_stream_speed_in_kib_per_second, log_stream_speed_in_kib_per_second);
					p.put("", DbRealCounterPack.Pg.pending_read_ios, pending_read_ios);
					p.put("", DbRealCounterPack.Pg.read_ios, read_ios);
				}
			}
			// States at or below 0 count as failed tries; state 1 reports the replica count and
			// the largest lag in megabytes.
			if(node_state<=0) {
				masterCheckCnt++;
			} else if(node_state==1) {
				p.put("", DbRealCounterPack.Pg.replication_count, masterCnt);
				p.put("", DbRealCounterPack.Pg.replication_lag, replication_lag_max);
			}

			// Only state 2 reports the delay; -2 does not.
			if(node_state==2) {
				p.put("", DbRealCounterPack.Pg.replication_delay, replication_delay);
				if (DbInfo.dbLoc==DbInfo.DB_AURORA) {
					p.put("", DbRealCounterPack.Pg.active_txns, active_txns);
				}
			}
		}

		if (PgInfo.version>=90400 && use_horizonXid) {
			getHorizonXid(p.time);
		}

		//Send Sql Stat 5Min
		long lFive =  DateUtil.getFiveMinUnit(p.time) ;  // 5분 단위로 돌린다 (시 ~ 5분, 10분 ...)
		// The first cycle in a new five-minute unit sends the finished window: one DbSqlStatPack
		// per prefix B, U, H and P with tags 1 to 4, then one tag count pack from sshKeyMap.
		if (lFive > lLastSqlStat) {  //5분 단위
			lLastSqlStat = lFive;
			ndebugsqlstatcnt=0;
			String[] keyNames = sqlStatsMap.keyArray();
			send(keyNames,(short)1, SqlStatTag.DB, p.time);
			send(keyNames,(short)2, SqlStatTag.USER, p.time);
			send(keyNames,(short)3, SqlStatTag.HOST, p.time);
			send(keyNames,(short)4, SqlStatTag.APPLICATION, p.time);
		    send_TC(p.time);

			if (debugInfo) Logger.cyan( "Sql StatPack send cnt (" + ndebugsqlstatcnt + ")  time : " + DateUtil.timestamp(p.time));
			// 송신 후 해당 객체를 이제 초기화 시킨다.
			if (sqlStatsMapIdx == 0) {
				// The map just sent keeps its data until it becomes current again; the newly
				// selected map is the one emptied.
				sqlStatsMapIdx = 1;
				sqlStatsMap = sqlStatsMap1;
			} else {
				sqlStatsMapIdx = 0;
				sqlStatsMap = sqlStatsMap0;
			}
			// 내용만 초기화 시켜준다.
			sqlStatsMap.clear();
			// Emptied after send_TC so the next window starts without the previous combinations.
			sshKeyMap.clear();
		}
	}

	/**
	 * Classifies this node and reports replication details for its role. The DB_AURORA and
	 * PgInfo.isYuga paths decide the role from one query each; the common path detects the role
	 * only while node_state is 0 and otherwise reads primary or standby statistics. The closing
	 * block logs changes, arms checkReplication and turns a change to 0 into -1.
	 */
	public static void getMasterSlave (final long t) {
		// Every 13th call forces node_state back to 0 so the role is detected again; on the common
		// path, -1 and -2 change only through this reset.
		masterReCheckCnt++;
		if (masterReCheckCnt > 12) {
			masterReCheckCnt = 0;
			node_state	= 0;	
		}

		// Counters are zeroed first so a call with no rows reports 0; with several rows the last
		// row's values remain.
		if (DbInfo.dbLoc==DbInfo.DB_AURORA) {  //aurora
			masterCnt = 0;
			cpu=0;
			pending_read_ios=0;
			read_ios=0;
			log_stream_speed_in_kib_per_second=0;
			DaoProxy.read1(sqlAuroraReplicaStatus, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String session_id = rs.getString("session_id");
					cpu = rs.getFloat("cpu");
					pending_read_ios = rs.getLong("pending_read_ios");
					read_ios = rs.getLong("read_ios");
					log_stream_speed_in_kib_per_second=rs.getFloat("log_stream_speed_in_kib_per_second");
					// The MASTER_SESSION_ID row marks a writer; any other session id marks a
					// reader, whose lag converts from milliseconds to seconds, e.g. 2500 becomes
					// 2.5.
					if (session_id.equalsIgnoreCase("MASTER_SESSION_ID") ) {
						node_state = 1; // replication master
					} else {
						node_state = 2; // slave
						replication_delay =  (float) 0;
						replication_delay =  (rs.getFloat("replica_lag_in_msec") / 1000);
						active_txns=0;
						active_txns = rs.getLong("active_txns");
					}
				}
			});
			// The replica count is read only when this node came out as the writer.
			if (node_state==1) {
				DaoProxy.read1(sqlAuroraReplicaCount, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						masterCnt = rs.getInt(1);
					}
				});
			}
		} else {
			// Only the row whose public_ip equals PgInfo.ip sets the state; a node type other than
			// primary or read_replica leaves it unchanged.
			if (PgInfo.isYuga) {  //yugabyte
				DaoProxy.read1(sqlYBNodeCheck, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						String public_ip = rs.getString(1);
						String node_type = rs.getString(2);
						if(public_ip.equals(PgInfo.ip) && rs.getRow() >= 1 ) {
							if (node_type.equals("primary")) {
								node_state = 1;
							} else if (node_type.equals("read_replica")) {
								node_state = 2;
							}
						}
					}
				});
			} else {  // 공통 
				// Primary needs replication clients and read-write mode; standby needs no clients
				// and recovery mode. Any other combination keeps 0.
				if (node_state==0) { //replication check
					masterCnt = 0;
					// Counts non-basebackup rows one by one rather than reading a count column.
					DaoProxy.read1(sqlStatReplication, new H2<String, ResultSet>() {
						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							masterCnt++;
						}
					});
					// This callback reads masterCnt filled by the previous query, so the two reads
					// must stay in this order.
					DaoProxy.read1(sqlReadOnly, new H2<String, ResultSet>() {
						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							boolean read_only = rs.getBoolean(1);
							if ((masterCnt > 0 ) && read_only == false) {
								node_state = 1; // replication master(primary)
							} else if ((masterCnt == 0) && read_only == true) {
								node_state = 2; // slave ( stndby)
							}
						}
					});
				} else if (node_state==1) {
					// Reset per call so replication_lag_max is the largest lag among this call's
					// rows.
					replication_lag_max = 0;
					// Each row, including the trailing current-location row, sends its own
					// db_postgresql_master pack. On that row total is SQL NULL, which getFloat
					// returns as 0, so it never raises the maximum.
					DaoProxy.read1(sqlMasterStat, new H2<String, ResultSet>() {
						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							TagCountPack tc = new TagCountPack();
							tc.category="db_postgresql_master";
							tc.time=t;
							tc.putTag("oname", DbInfo.oname);
							tc.putTag("_no_5m_hour_","");
							tc.putTag("node_state", 1L);
							tc.putTag("replication_name", replication_name);
							tc.putTag("client_addr", rs.getString(3));
							tc.put("state", rs.getString(4));
							tc.put("sync_state", rs.getString(5));
							tc.put("backend_start", rs.getString("backend_start"));
							tc.put("backend_xmin", rs.getString("backend_xmin") );
							tc.put("current_location", rs.getString(1));
							if (PgInfo.version>=90600) {
								tc.put("slot_name", rs.getString("slot_name"));
							}
							replication_lag = rs.getFloat("total");
							if (replication_lag_max < replication_lag ) {
								replication_lag_max = replication_lag;
							}
							tc.put("replication_lag", replication_lag);
							DataPackSender.send(tc);
						}
					});
				} else if (node_state==2 || node_state==-2) {
					replication_delay =  0;
					wal_receiver_count=0;

					// One pack is built here and filled by the callbacks below; it is sent even
					// when no row arrives.
					final TagCountPack tc = new TagCountPack();
					tc.category="db_postgresql_slave";
					tc.time=t;
					tc.putTag("oname", DbInfo.oname);

					DaoProxy.read1(sqlLogDelay, new H2<String, ResultSet>() {
						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							int isDelayed = rs.getInt(3);
							double nowtime = rs.getDouble(4);
							double logtime = rs.getDouble(5);

							// logtime is 0 when no transaction has been replayed, as NULL reads as
							// 0. With now 1000.5 and log 990.0 the delay is 10.5 seconds; without
							// a delay it stays 0.
							if(isDelayed == 1) {  // check delayed
								if(logtime == 0) {
									Logger.sysout("Replication may have been broken.");
								}
								replication_delay =  (float) (nowtime - logtime);
							}
							tc.putTag("replication_name", replication_name);
							tc.putTag("_no_5m_hour_","");
							tc.putTag("ip", slave_ip);
							tc.putTag("node_state", 2L);
							tc.put("receive_location", rs.getString(1));
							tc.put("replay_location", rs.getString(2));
							tc.put("replication_delay", replication_delay);
							if(debugbeginend) {
								Logger.sysout("delayed: " + isDelayed + "  now: " + nowtime + "  log: " + logtime);
							}
							prevLogTime = logtime;
						}
					});
					if (PgInfo.version>=90600) {
						DaoProxy.read1(sqlSlot, new H2<String, ResultSet>() {
							@Override
							public void process(String dummydbname, ResultSet rs) throws Exception {
								String slot_name = rs.getString(1);
								tc.put("slot_name", slot_name);
								wal_receiver_count ++;
							}
						});
						// On 9.6 and later, no WAL receiver row marks the standby as -2.
						if (wal_receiver_count==0) {
							node_state=-2;
						}
					}
					DataPackSender.send(tc);
				}
			}
		}

		// Any change restarts the try counter and turns on per-cycle detection. A change to 0 is
		// stored as -1, which no common-path branch handles, so it holds until the 13-call reset.
		if (prev_node_state!=node_state) { 
			masterCheckCnt=0;
			checkReplication=true;
			if(checkReplication && node_state==0) {
				node_state=-1;
			}
			Logger.sysout("node state (" + node_state + "): " + (node_state==1 ? "MASTER" : (node_state==2 ? "SLAVE" : "NONE")) );
			prev_node_state = node_state;
		}
	}


	/**
	 * Reports transaction-horizon holders: every state except standby sends the oldest session
	 * xmin, and a primary also sends the oldest replication-sender xmin. Each query returns at
	 * most one row, so at most two packs go out per call.
	 */
	public static void getHorizonXid (final long t) {
		if (node_state != 2) {
			DaoProxy.read1(sqlXid_M, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					final TagCountPack tc = new TagCountPack();
					tc.putTag("oname", DbInfo.oname);
					tc.putTag("_no_5m_hour_","");
					tc.time=t;
					tc.category = "db_postgresql_horizonxid_m";
					tc.put("pid", rs.getInt(1));
					tc.put("backend_xmin_age", rs.getLong(2));
					tc.put("datname", rs.getString(3));
					tc.put("usename", rs.getString(4));
					tc.put("state", rs.getString(5));
					tc.put("backend_xmin", rs.getLong(6));
					tc.put("query", rs.getString(7));
					tc.put("query_age", rs.getDouble(8));
					DataPackSender.send(tc);
				}
			});

		}
		if (node_state == 1 ) {
			DaoProxy.read1(sqlXid_S, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					final TagCountPack tc = new TagCountPack();
					tc.putTag("oname", DbInfo.oname);
					tc.putTag("_no_5m_hour_","");
					tc.time=t;
					tc.category = "db_postgresql_horizonxid_s";
					tc.put("pid", rs.getInt(1));
					tc.put("client_addr", rs.getString(2));
					tc.put("backend_xmin_age", rs.getLong(3));
					tc.put("backend_xmin", rs.getLong(4));
					DataPackSender.send(tc);
				}
			});
		}
	}

	/**
	 * Runs sqlActiveSessionLast once and, for each returned session, builds an actPack row and one
	 * entry in every tc column. With bPeriod set it also records the session in currSessionsMap,
	 * decides whether a new execution began, and adds the sample to the four name-keyed statistics
	 * and to sshKeyMap. process must set up both session maps and the xview lists first.
	 */
	public static void getActiveSession(final long ptime, final DbActiveSessionPack actPack,
			final long intervalTimeMillis, final boolean bPeriod ,final TagCountPack tc, final TagCountPack tc_xview) {

		// Cleared each call; if no row is skipped, skip_sid is forgotten at the end so the marked
		// session is looked up again.
		skipped = false;
		final ListValue tc_pid = new ListValue();
		final ListValue tc_dbname = new ListValue();
		final ListValue tc_runTime = new ListValue();
		final ListValue tc_xact_runTime = new ListValue();
		final ListValue tc_application = new ListValue();
		final ListValue tc_addr = new ListValue();
		final ListValue tc_host = new ListValue();
		final ListValue tc_client_port = new ListValue();
		final ListValue tc_backend_start = new ListValue();
		final ListValue tc_xact_start = new ListValue();
		final ListValue tc_query_start = new ListValue();
		final ListValue tc_state_change = new ListValue();
		final ListValue tc_user = new ListValue();
		final ListValue tc_waitEventType = new ListValue();
		final ListValue tc_waitEvent = new ListValue();
		final ListValue tc_byteState = new ListValue();
		final ListValue tc_sqlHash = new ListValue();
		final ListValue tc_param = new ListValue();
		final ListValue tc_backend_type = new ListValue();
		final ListValue tc_backend_xmin = new ListValue();
		final ListValue tc_backend_xid = new ListValue();
		final ListValue tc_query_id = new ListValue();

		DaoProxy.read1(sqlActiveSessionLast, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int pid = rs.getInt("pid");
				String sqlText = rs.getString("query");
				
				if(skip_valvadex) {
					if (skip_sid == 0) {
						if (sqlText.length() >= 21 && sqlText.substring(1, 21).contains("ValvaDex2D#")) {
							skip_sid = pid;
							DbInfo.skip_sid = pid;
							skipped = true;
							Logger.sysout("skip valvadex session pid: " + pid);
							return;
						}
					} else {
						// Once a pid is learned, only that pid's marked statements are skipped;
						// other sessions with the marker are listed.
						if (pid == skip_sid) {
							if (sqlText.length() >= 21 && sqlText.substring(1, 21).contains("ValvaDex2D#")) {
								skipped = true;
								return;
							}
						}
					}

				}

				final IntMapValue row = new IntMapValue();

				String dbname = "";
				dbname = rs.getString("datname");

				float runTime = rs.getFloat("runtime");
				// Negative runtimes are clamped to 0, which also keeps fInterval from going below
				// 0.
				if(runTime < 0) runTime = 0;

				int queryStart = rs.getInt("query_start");
				String user = rs.getString("usename");
				String host = rs.getString("client_hostname");
				String addr = rs.getString("client_addr");
				String application = rs.getString("application_name");

				debugStr += pid + " ";
				row.put(DbActiveSessionPack.Pg.pid, pid);
				row.put(DbActiveSessionPack.Pg.datname, dbname);
				row.put(DbActiveSessionPack.Pg.runtime, runTime);
				tc_pid.add(pid);
				// A null datname becomes "" in the tag column, while the pack row keeps null.
				if(dbname == null) {
					tc_dbname.add("");
				} else {
					tc_dbname.add(dbname);
				}
				tc_runTime.add(runTime);

				if (use_xos) {
					ProcessInfoMap.ProcessInfo pi = ProcessInfoMap.get(pid);
					if (pi != null ) {
						row.put(DbActiveSessionPack.Pg.cpu_xos, pi.cpu);
						row.put(DbActiveSessionPack.Pg.rss_xos, pi.rss);
						row.put(DbActiveSessionPack.Pg.pss_xos, pi.pss);
						row.put(DbActiveSessionPack.Pg.ioread_xos, pi.ioread);
						row.put(DbActiveSessionPack.Pg.iowrite_xos, pi.iowrite);

						if (debugdetail) {
							// pi.cpu is in hundredths: 1234 prints as 12.34.
							Logger.sysout("(xos) pid: " + pid
								+ ", cpu: " + (pi.cpu/100) + "." + String.format("%02d", pi.cpu%100)
								+ ", rss: " + pi.rss
								+ ", pss: " + pi.pss
								+ ", ioread: " + pi.ioread
								+ ", iowrite: " + pi.iowrite
								);
						}
					}
				}

				row.put(DbActiveSessionPack.Pg.application_name, application);
				row.put(DbActiveSessionPack.Pg.client_addr, addr);
				row.put(DbActiveSessionPack.Pg.client_hostname, host);
				row.put(DbActiveSessionPack.Pg.client_port, rs.getInt("client_port"));

				row.put(DbActiveSessionPack.Pg.backend_start, rs.getInt("backend_start"));
				row.put(DbActiveSessionPack.Pg.xact_start, rs.getInt("xact_start"));
				row.put(DbActiveSessionPack.Pg.query_start, rs.getInt("query_start"));
				row.put(DbActiveSessionPack.Pg.state_change, rs.getInt("state_change"));
				row.put(DbActiveSessionPack.Pg.usename, user);

				tc_application.add(application);
				tc_user.add(user);
				tc_addr.add(addr);
				tc_client_port.add(rs.getInt("client_port"));
				// Epoch seconds are widened to long before multiplying, since 1700000000 * 1000
				// overflows int.
				tc_backend_start.add((long) rs.getInt("backend_start") * 1000);
				tc_xact_start.add((long) rs.getInt("xact_start") * 1000);
				tc_query_start.add((long) rs.getInt("query_start") * 1000);
				tc_state_change.add((long) rs.getInt("state_change") * 1000);
				
				long curTime = System.currentTimeMillis();
				long xact_startms = rs.getLong("query_start") * 1000;
				float xact_runtime = (float) ((curTime - xact_startms) / 1000.0);

				tc_xact_runTime.add(xact_runtime);
				
				final String waitEventType;
				String waitEvent = rs.getString("wait_event");
				final boolean bWait;
				// Before 9.6 wait_event holds the aliased waiting boolean, so only "t" counts as
				// waiting; from 9.6 any non-null wait event does.
				if (PgInfo.version >= 90600) {
					waitEventType = rs.getString("wait_event_type");
					bWait = (waitEvent != null);
				} else {
					waitEventType = null;
					bWait = "t".equals(waitEvent);
				}
				row.put(DbActiveSessionPack.Pg.wait_event_type, waitEventType);
				row.put(DbActiveSessionPack.Pg.wait_event, waitEvent);

				tc_waitEventType.add(waitEventType);
				tc_waitEvent.add(waitEvent);

				// State text maps to 1 active, 2 idle, 3 idle in transaction, 4 aborted, 5
				// fastpath, 6 disabled; null and any other text map to 0.
				byte byteState;
				String strState = rs.getString("state");
				if (strState == null) {
					byteState = 0;
				} else if (strState.equals("active")) {
					byteState = 1;
				} else if (strState.equals("idle")) {
					byteState = 2;
				} else if (strState.equals("idle in transaction")) {
					byteState = 3;
				} else if (strState.equals("idle in transaction (aborted)")) {
					byteState = 4; 
				} else if (strState.equals("fastpath function call")) {
					byteState = 5;
				} else if (strState.equals("disabled")) {
					byteState = 6;
				} else byteState = 0;
				row.put(DbActiveSessionPack.Pg.state, byteState);

				tc_byteState.add(byteState);

				// With null or empty query text the row stays out of actPack and the statistics,
				// and the tag columns get hash 0 and "" so all lists keep the same length.
				if (sqlText != null && !sqlText.isEmpty()) {
					// The parsed sqlHash is the key every statistic below uses.
					ParsedSql psql = TraceSQL.escapeLiteral(sqlText);
					row.put(DbActiveSessionPack.Pg.query_hash, psql.sqlHash);
					row.put(DbActiveSessionPack.Pg.query_param, psql.param);

					tc_sqlHash.add(psql.sqlHash);
					tc_param.add(psql.param);
					
					// Rows group under their database name, or "" when it is null.
					if (dbname == null) {
						actPack.add("", row);
					} else {
						actPack.add(dbname, row);
					}
					
					if(bPeriod) {
						// Stored with the original host, before the null-host fallback below.
						currSessionsMap.put(pid, new Session1(pid,queryStart,runTime,psql.sqlHash,psql.param,dbname,application,user,host));
						// 같은 query_start 면 같은 실행, 바뀌었으면 새 실행으로 execute_count 를 센다.
						if(host == null) host = addr;
	
						// A sample adds at most the time since the last cycle and never more than
						// the statement has run: with a 5 s interval, a 2.3 s runtime adds 2.3 and
						// a 12 s one adds 5.
						float intervalTime = (float) intervalTimeMillis / 1000;
						float fInterval = (intervalTime > runTime ? runTime : intervalTime);
						// Removing the pid marks the session as still present, so whatever remains
						// in prevSessionsMap after the query has ended.
						Session1 session1 = prevSessionsMap.remove(pid);
						boolean bExec;
						// A pid not seen last cycle, or one whose query_start moved, counts a new
						// execution; in the second case the earlier statement has finished and
						// goes to xview if it ran long enough.
						if(session1 == null) {
							bExec = true;
						} else if(session1.query_start != queryStart) {
							bExec = true;
							// xview data row 객체 전달
							if ( session1.runtime >= xviewSkipSession_time ) {
								xview_pid.add(session1.pid);
								xview_sqlHash.add(session1.sqlHash);
								xview_sqlParam.add(session1.sqlParam);
								xview_runTime.add(session1.runtime);
								xview_datname.add(session1.db);
								xview_application.add(session1.application);
								xview_user.add(session1.user);
								xview_host.add(session1.host);
							}
						} else {
							bExec = false;
						}
						// The same sample feeds four per-name maps and the combined key; host here
						// falls back to client_addr when the hostname is null.
						sqlStatSum(SqlStatTag.DB,dbname,psql.sqlHash, fInterval, runTime, bWait, bExec);  
						sqlStatSum(SqlStatTag.USER,user,psql.sqlHash, fInterval, runTime, bWait, bExec);
						sqlStatSum(SqlStatTag.HOST,host,psql.sqlHash, fInterval, runTime, bWait, bExec);
						sqlStatSum(SqlStatTag.APPLICATION,application,psql.sqlHash, fInterval, runTime, bWait, bExec);
						sqlStatSum_TC(psql.sqlHash, dbname,application,user,host, fInterval, runTime, bWait, bExec);
					}
				} else {
					tc_sqlHash.add(0);
					tc_param.add("");
				}


				//backend_xmin, backend_xid상황 추가
				if (PgInfo.version >= 90400) {
					// Read only from 9.4, the first version whose SELECT includes these columns.
					long backend_xmin = rs.getLong("backend_xmin");
					long backend_xid = rs.getLong("backend_xid");
					row.put(DbActiveSessionPack.Pg.backend_xid, backend_xid);
					row.put(DbActiveSessionPack.Pg.backend_xmin, backend_xmin);
					tc_backend_xmin.add(backend_xmin);
					tc_backend_xid.add(backend_xid);
				}
				if (PgInfo.version >=100000 ) {
					String backend_type =  rs.getString("backend_type");
					row.put(DbActiveSessionPack.Pg.backend_type, backend_type);
					tc_backend_type.add(backend_type);
				}
				if (PgInfo.version >=140000 ) { //Query_id 상황 추가(14버전이상부터)
					long query_id =  rs.getLong("query_id");
					row.put(DbActiveSessionPack.Pg.query_id, query_id);
					tc_query_id.add(query_id);
				}
				// Added last, so it carries the client_addr fallback whenever the statistics
				// branch ran.
				tc_host.add(host);
			}
		});

		// xview packing
		tc_xview.put("pid", xview_pid);
		tc_xview.put("query_hash", xview_sqlHash);
		tc_xview.put("query_param", xview_sqlParam);
		tc_xview.put("runtime", xview_runTime);
		tc_xview.put("datname", xview_datname);
		tc_xview.put("application_name", xview_application);
		tc_xview.put("usename", xview_user);
		tc_xview.put("client_hostname", xview_host);
		
		tc.put("pid", tc_pid);
		tc.put("@id", tc_pid);
		tc.put("datname", tc_dbname);
		tc.put("runtime", tc_runTime);
		tc.put("xact_runtime", tc_xact_runTime);
		tc.put("application_name", tc_application);
		tc.put("client_addr", tc_addr);
		tc.put("client_hostname", tc_host);
		tc.put("client_port", tc_client_port);
		tc.put("backend_start", tc_backend_start);
		tc.put("xact_start", tc_xact_start);
		tc.put("query_start", tc_query_start);
		tc.put("state_change", tc_state_change);
		tc.put("usename", tc_user);
		tc.put("wait_event_type", tc_waitEventType);
		tc.put("wait_event", tc_waitEvent);
		tc.put("state", tc_byteState);
		tc.put("query_hash", tc_sqlHash);
		tc.put("query_param", tc_param);

		// Optional columns are attached only for versions whose query selects them, matching the
		// per-row reads.
		if (PgInfo.version >=90400) {
			tc.put("backend_xmin", tc_backend_xmin);
			tc.put("backend_xid", tc_backend_xid);
		}
		if (PgInfo.version >=100000) {
			tc.put("backend_type", tc_backend_type);
		}
		if (PgInfo.version >=140000) {
			tc.put("query_id", tc_query_id);
		}

		// A cycle with no skipped row forgets the learned pid, here and in DbInfo.
		if (!skipped) {
			skip_sid = 0;
			DbInfo.skip_sid = 0;
		}
	}

	/**
	 * Adds one sample to the statistic for sqlHash under the key tag + name, e.g. 'B' and "sales"
	 * give "Bsales"; a null name gives "B", which send turns into the name "". Elapsed, wait and
	 * max change only for a positive interval, while an execution is counted regardless.
	 */
	private static void sqlStatSum(char tag, String keyName, int sqlHash, float fInterval, float runTime, boolean bWait, boolean bExec) {
		if(keyName == null) keyName = "";
		SqlStats sqlStats = sqlStatsMap.intern(tag + keyName);
		SqlStat sqlStat = sqlStats.sqlStatMap.get(sqlHash);
		
		if ( sqlStat == null)  {
			sqlStat = new SqlStat();
			sqlStats.sqlStatMap.put(sqlHash, sqlStat);
		}

		if(fInterval > 0) {
			sqlStat.fElapse += fInterval;
			if(sqlStat.fMax < runTime) sqlStat.fMax = runTime;
			if(bWait) sqlStat.fWait += fInterval;
		}

		if(bExec) sqlStat.nExec++;
	}

	/**
	 * Same accumulation as sqlStatSum, but keyed on the statement plus hashes of all four names,
	 * so one entry covers one db/application/user/host combination. The hash-to-name pairs are
	 * registered with DB_SQLSTAT_NAME on every sample so the numeric keys sent by send_TC can be
	 * resolved.
	 */
	private static void sqlStatSum_TC(
			int sqlHash,
			String dbName,
			String applicationName,
			String userName,
			String hostName,
			float fInterval, float runTime, boolean bWait, boolean bExec) {
		
		int db = HashUtil.hash(dbName);
		int application = HashUtil.hash(applicationName);
		int user = HashUtil.hash(userName);
		int host = HashUtil.hash(hostName);
		
		SqlStatSSHKey sshKey = new SqlStatSSHKey(sqlHash,db,application,user,host);
		SqlStat sqlStat = sshKeyMap.get(sshKey);
		if ( sqlStat == null)  {
			sqlStat = new SqlStat();
			sshKeyMap.put(sshKey, sqlStat);
		}

		if(fInterval > 0) {
			sqlStat.fElapse += fInterval;
			if(sqlStat.fMax < runTime) sqlStat.fMax = runTime;
			if(bWait) sqlStat.fWait += fInterval;
		}

		if(bExec) sqlStat.nExec++;
		
		DataTextAgent.DB_SQLSTAT_NAME.add(db, dbName);
		DataTextAgent.DB_SQLSTAT_NAME.add(application, applicationName);
		DataTextAgent.DB_SQLSTAT_NAME.add(user, userName);
		DataTextAgent.DB_SQLSTAT_NAME.add(host, hostName);

	}

	/**
	 * Packs every key whose first character is tag2, dropping that prefix for the pack's name;
	 * tag1 numbers the grouping as process passes it (1 database, 2 user, 3 host, 4 application).
	 * Reads sqlStatsMap, so it must run before the map is switched.
	 */
	protected void send(String[] keyNames, short tag1,char tag2, long time1) {
		DbSqlStatPack p = new DbSqlStatPack();
		p.tag = tag1;
		for (int i = 0; i < keyNames.length; i++) {
			if (keyNames[i].charAt(0) == tag2) {
				SqlStats sqlStats = sqlStatsMap.get(keyNames[i]);
				p.put(keyNames[i].substring(1), toList(sqlStats.sqlStatMap));
				if(debugInfo) Logger.green("Sql Stat (" + tag2 + ") [" + keyNames[i].substring(1) + "] : " + sqlStats.sqlStatMap.getFirstKey());
			}
		}
		p.time = time1;
		DataPackSender.send(p);
	}

	/**
	 * Turns one name's statistics into rows keyed by sqlHash, in the map's key order, counting
	 * each row in ndebugsqlstatcnt.
	 */
	private IntKeyLinkedMap<IntMapValue> toList(IntKeyLinkedMap<SqlStat> rec) {
		IntKeyLinkedMap<IntMapValue> out = new IntKeyLinkedMap<IntMapValue>();
		IntEnumer en = rec.keys();
		while (en.hasMoreElements()) {
			int sqlHash = en.nextInt();
			SqlStat stat = rec.get(sqlHash);
			IntMapValue r = new IntMapValue();
			r.put(DbSqlStatPack.Pg.sqlHash, sqlHash);
			r.put(DbSqlStatPack.Pg.sql_elapse, stat.fElapse);
			r.put(DbSqlStatPack.Pg.sql_elapse_wait, stat.fWait);
			r.put(DbSqlStatPack.Pg.sql_elapse_max, stat.fMax);
			r.put(DbSqlStatPack.Pg.sql_execute_cnt, stat.nExec);
			out.put(sqlHash, r);
			ndebugsqlstatcnt++;
		}
		return out;
	}

	/**
	 * Writes one db_postgresql_sqlstat pack with parallel columns, one position per sshKeyMap
	 * entry; names are sent as their hashes. Must run before sshKeyMap is cleared.
	 */
	protected void send_TC(long time1) {
		ListValue sqlHash_list = new ListValue();
		ListValue sql_elapse_list = new ListValue();
		ListValue sql_elapse_wait_list = new ListValue();
		ListValue sql_elapse_max_list = new ListValue();
		ListValue sql_execute_cnt_list = new ListValue();
		ListValue db_list = new ListValue();
		ListValue application_list = new ListValue();
		ListValue user_list = new ListValue();
		ListValue host_list = new ListValue();
	
		final TagCountPack tc = new TagCountPack();
		tc.time = time1;
		tc.category="db_postgresql_sqlstat";
		tc.putTag("oname", DbInfo.oname);	
		  
		Iterator<SqlStatSSHKey> keys = sshKeyMap.keySet().iterator();
			
		while (keys.hasNext()) {
			final SqlStatSSHKey sshKey  = keys.next();
			sqlHash_list.add(sshKey.sqlHash);
			db_list.add(sshKey.db);
			application_list.add(sshKey.application);
			user_list.add(sshKey.user);
			host_list.add(sshKey.host);
			sql_elapse_list.add(sshKeyMap.get(sshKey).fElapse);
			sql_elapse_wait_list.add(sshKeyMap.get(sshKey).fWait);
			sql_elapse_max_list.add(sshKeyMap.get(sshKey).fMax );
			sql_execute_cnt_list.add(sshKeyMap.get(sshKey).nExec );
		}
		tc.put("query_hash", sqlHash_list);
		tc.put("elapsed_time", sql_elapse_list);
		tc.put("elapsed_max", sql_elapse_max_list);
		tc.put("elapsed_wait", sql_elapse_wait_list);
		tc.put("execute_count",sql_execute_cnt_list );
		tc.put("datname", db_list);
		tc.put("usename",user_list );
		tc.put("client_hostname",host_list );
		tc.put("application_name", application_list);

		DataPackSender.send(tc);
	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	
	}

	/**
	 * Single-character prefixes for sqlStatsMap keys; send splits keys by them, so each must be a
	 * distinct first character.
	 */
	public interface SqlStatTag {
		char DB = 'B';
		char USER = 'U';
		char HOST = 'H';		
		char APPLICATION = 'P';
	}
}
