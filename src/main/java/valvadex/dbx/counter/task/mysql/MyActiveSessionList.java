/*
 * Collects monitoring data from a MySQL-family server on each process(DbRealCounterPack) cycle:
 * InnoDB lock waits and, optionally, metadata lock waits; the filtered active-session list; the
 * replication role and status; and per-statement runtime statistics. All results go out as packs
 * through DataPackSender. Nearly all state is static and shared across cycles: double-buffered
 * session maps that reveal finished statements, double-buffered statistics maps flushed on time
 * boundaries, and the node_state role machine in getMasterSlave. The constructor picks SQL
 * variants from MyInfo and Configure and encodes the server kind in myMarType. makeSql then builds
 * the session query whenever needSql is set. Each cycle runs the lock step before the session
 * step, because the lock step produces whereHolderId, which is appended to the session query.
 */
package valvadex.dbx.counter.task.mysql;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.CountCollector;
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
import valvadex.util.LongKeyMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * An instance reads Configure and MyInfo once to pick its queries and flags. Because most fields
 * are static, their values outlive the instance. The constructor also rewrites several static
 * query strings in place.
 */
public class MyActiveSessionList implements IDBCounterTask {

	/**
	 * InnoDB lock-wait query on information_schema. Each row pairs a blocking transaction
	 * (holder_*) with a waiting one (waiter_*), both identified by their processlist thread id so
	 * they can be matched to session ids. The constructor replaces it with sqlLock8 when myMaria
	 * is 1 and versionMajor is 8 or more.
	 */
	private static String sqlLock = "select /* ValvaDex6D#7 */ distinct th.trx_mysql_thread_id holder_id,lh.lock_mode holder_mode,lh.lock_type holder_type,th.trx_state holder_state,lh.lock_table holder_table, lh.lock_index holder_index,\n"
			+ " tw.trx_mysql_thread_id waiter_id,lw.lock_mode waiter_mode,lw.lock_type waiter_type,tw.trx_state waiter_state,lw.lock_table waiter_table,lw.lock_index waiter_index\n"
			+ "from information_schema.innodb_lock_waits w,\n" + " information_schema.innodb_locks lh,information_schema.innodb_locks lw,\n"
			+ " information_schema.innodb_trx th,information_schema.innodb_trx tw\n" + "where w.requesting_trx_id=lw.lock_trx_id \n"
			+ " and w.blocking_trx_id=lh.lock_trx_id\n" + " and w.requesting_trx_id=tw.trx_id\n" + " and w.blocking_trx_id=th.trx_id";

	/**
	 * Same holder/waiter pairing, read from performance_schema lock tables. The trailing %s is
	 * filled once in the constructor, either with a filter that drops WAITING holder locks or with
	 * nothing. object_name and index_name are aliased to the column labels sqlLock uses, so one
	 * row callback reads both queries.
	 */
	private static String sqlLock8 = "select /* ValvaDex6D#8 */ distinct th.trx_mysql_thread_id holder_id,lh.lock_mode holder_mode,lh.lock_type holder_type,th.trx_state holder_state,lh.object_name holder_table, lh.index_name holder_index,\n"
			+ " tw.trx_mysql_thread_id waiter_id,lw.lock_mode waiter_mode,lw.lock_type waiter_type,tw.trx_state waiter_state,lw.object_name waiter_table,lw.index_name waiter_index\n"
			+ "from performance_schema.data_lock_waits w,\n" + " performance_schema.data_locks lh,performance_schema.data_locks lw,\n"
			+ " information_schema.innodb_trx th,information_schema.innodb_trx tw\n" + "where w.requesting_engine_lock_id=lw.engine_lock_id\n"
			+ " and w.blocking_engine_lock_id=lh.engine_lock_id\n" + " and w.requesting_engine_transaction_id=tw.trx_id\n"
			+ " and w.blocking_engine_transaction_id=th.trx_id%s";


	/**
	 * Session query used when the low byte of myMarType is 0x11: performance_schema threads
	 * left-joined to the processlist for the statement text. The %s receives connection_type and
	 * thread_os_id when bThreadOsId is set. The text ends in 'and ', so makeSql must always append
	 * a command filter.
	 */
	private static String sqlActiveSession_thr = "select /* ValvaDex6D#4 */ processlist_id,processlist_user,processlist_host,processlist_db,processlist_command,processlist_state,thread_id,processlist_time,type,name%s,i.info\n"
			+ "from performance_schema.threads p left outer join information_schema.processlist i on p.processlist_id=i.id\n"
			+ "where type<>'BACKGROUND' and ";

	private static String sqlActiveSession_thr_command = "processlist_command<>'Sleep'";

	private static String sqlActiveSession_50000 = "show /* ValvaDex6D#6 */ processlist";

	/**
	 * Plain processlist variant; it ends in 'where ' and depends on makeSql appending a filter.
	 */
	private static String sqlActiveSession_proc = "select /* ValvaDex6D#5 */ * from information_schema.processlist\n" + "where ";

	private static String sqlActiveSession_proc_command = "command<>'Sleep'";

	/**
	 * Processlist variants with extra progress columns, chosen in makeSql for myMaria 2 by the
	 * version bits in myMarType: M55 when no version bit is set, M101 for 0x100, M103 for 0x200
	 * and above. getActiveSession reads the added columns under the same bit tests.
	 */
	private static String sqlActiveSessionM55 = "select /* ValvaDex6D#9 */ id,user,host,db,command,time,state,info,time_ms,stage,max_stage,progress\n"
			+ "from information_schema.processlist\n" + "where ";

	private static String sqlActiveSessionM101 = "select /* ValvaDex6D#10 */ id,user,host,db,command,time,state,info,time_ms,stage,max_stage,progress,\n"
			+ "memory_used,examined_rows,query_id,tid\n" + "from information_schema.processlist\n" + "where ";
	private static String sqlActiveSessionM103 = "select /* ValvaDex6D#11 */ id,user,host,db,command,time,state,info,time_ms,stage,max_stage,progress,\n"
			+ "memory_used,max_memory_used,examined_rows,query_id,tid\n" + "from information_schema.processlist\n" + "where ";
	/**
	 * Default command filter for the three variants above. A configured skip_command list replaces
	 * it entirely.
	 */
	private static String sqlActiveSessionM_command = "command<>'Sleep' and command<>'Daemon'";
	/**
	 * Filter fragments built by makeSql. makeSql only assigns them when the related setting is
	 * non-empty, so a value built earlier survives later rebuilds.
	 */
	private static String whereSkipCommandDefault = "";
	private static String whereSkipCommand = "";
	private static String whereSkipUser = "";

	private static String sqlMasterStatus = "show /* ValvaDex6D#12 */ slave hosts";
	private static String sqlMasterStatus_80400 = "show /* ValvaDex6D#12 */ replicas";

	private static String sqlReadOnly = "select /* ValvaDex6D#13 */ @@read_only";

	private static String sqlShowMaster = "show /* ValvaDex6D#14 */ master status";
	private static String sqlShowMaster_80400 = "show /* ValvaDex6D#14 */ binary log status";
	private static String sqlSlaveStatus = "show /* ValvaDex6D#15 */ slave status";
	private static String sqlSlaveStatus_80400 = "show /* ValvaDex6D#15 */ replica status";
	/**
	 * Aurora replica status. Only rows updated in the last 180 seconds are read, and Role is
	 * derived as writer or reader from the session id.
	 */
	private static String sqlAuroraRepl = "select /* ValvaDex6D#16 */ server_id AS Instance_Identifier, if(session_id = 'MASTER_SESSION_ID','writer', 'reader') as Role,cpu,replica_lag_in_milliseconds as AuroraReplicaLag from information_schema.replica_host_status where last_update_timestamp > now()-interval 180 second";
	static String sqlInstanceName = "show /* ValvaDex6D#17 */ variables like 'aurora_server_id'";

	/**
	 * Per-statement counters: nElapse is the seconds of runtime charged across cycles, nMax the
	 * largest runtime seen, and nExec the number of executions detected.
	 */
	public static class SqlStat {
		int nElapse = 0;
		int nMax = 0;
		int nExec = 0;

		SqlStat() {
			super();
		}
	}

	/**
	 * Map key for the tag-count statistics: the statement hash plus HashUtil hashes of db, user
	 * and host. equals and hashCode cover all four fields, so rows with the same four values share
	 * one SqlStat.
	 */
	static class SqlStatSSHKey {
		private int sqlHash;
		private int db;
		private int user;
		private int host;

		SqlStatSSHKey(int hashSql, int hashDb, int hashUser, int hashHost) {
			super();
			this.sqlHash = hashSql;
			this.db = hashDb;
			this.user = hashUser;
			this.host = hashHost;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			SqlStatSSHKey other = (SqlStatSSHKey) o;
			return other.sqlHash == this.sqlHash && other.db == this.db && other.user == this.user && other.host == this.host;
		}

		@Override
		public int hashCode() {
			return Objects.hash(sqlHash, db, user, host);
		}

	}

	/**
	 * SqlStat per composite key, filled by sqlStatSum_TC. process clears it right after send_TC,
	 * so each send covers one interval.
	 */
	private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<>();

	/**
	 * Stats per statement hash for one db, user or host key on the DbSqlStatPack path.
	 */
	static class SqlStats {
		private IntKeyLinkedMap<SqlStat> sqlStatMap = new IntKeyLinkedMap<SqlStat>(10001, 1.0f).setMax(1001);
	}

	/**
	 * Two alternating maps keyed by a tag char plus a name; create supplies a fresh SqlStats for a
	 * new name. At a five-minute boundary process sends the current map, points sqlStatsMap at the
	 * other one and clears that, so the map just sent is only cleared at the next swap.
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
	 * The map that currently receives sqlStatSum updates; only process switches it.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;
	private int sqlStatsMapIdx = 0;
	/**
	 * Snapshot of one session's running statement as seen in one cycle. The next cycle uses it to
	 * detect a new execution, and it supplies the row data for the xview pack once the statement
	 * ends.
	 */
	public static class Session1 {
		long pid;
		int time1;
		int sqlHash;
		String sqlParam;
		String db;
		String user;
		String host;

		Session1(long newPid, int newTime, int newSqlHash, String newSqlParam, String newDb, String newUser, String newHost) {
			this.pid = newPid;
			this.time1 = newTime;
			this.sqlHash = newSqlHash;
			this.sqlParam = newSqlParam;
			this.db = newDb;
			this.user = newUser;
			this.host = newHost;
		}
	}

	/**
	 * Double-buffered session snapshots keyed by session id. Each cycle process swaps their roles.
	 * getActiveSession fills currSessionsMap and removes from prevSessionsMap every id it sees
	 * again. The ids left in prevSessionsMap are sessions whose statements ended; process reports
	 * them and then clears that map.
	 */
	private static LongKeyMap<Session1> sessionsMap0 = new LongKeyMap<Session1>();
	private static LongKeyMap<Session1> sessionsMap1 = new LongKeyMap<Session1>();
	private static LongKeyMap<Session1> currSessionsMap;
	private static LongKeyMap<Session1> prevSessionsMap;
	private static int sessionsMapIdx = 0;

	/**
	 * Last time unit sent, for the DbSqlStatPack path (five-minute units) and for the tag-count
	 * path (five-minute units, or one-minute units when sqlstat_send_interval is 1). Both start at
	 * the constructor's current unit, so the first send waits for the next boundary.
	 */
	private static long llastSqlStat = 0;
	private static long llastSqlStat_v2 = 0;
	private static int ndebugsqlstatcnt = 0;

	/**
	 * Only the value 1 changes behaviour, giving one-minute tag-count statistics; any other value
	 * keeps five-minute units.
	 */
	private static int sqlstat_send_interval = 5;

	private static long last_check = 0;
	private static long last_date = 0;

	/**
	 * Number of counter-metadata sends since the last day change, capped at three.
	 */
	private static int first = 0;

	/**
	 * skip_sid holds the session id caught running this class's own marked queries, and that
	 * session is kept out of the list. skipped records whether that session showed up in the
	 * current query; if it did not, the id is forgotten.
	 */
	private static boolean skip_valvadex = false;
	private static long skip_sid = 0L;
	private static boolean skipped = false;

	private static boolean forcePerformanceSchemaOff = false;
	private static int totalRunTime = 0;
	private static String replUser = null;
	private static boolean skipSysTotalRuntime = false;
	private static boolean skipSysSession = false;
	/**
	 * Number of rows counted by the last session query, or -1 when the query threw. The -1 value
	 * keeps that cycle from counting toward the performance_schema OFF check.
	 */
	private static int activeSessions = 0;
	/**
	 * Cycle counters that trigger performance_schema rechecks: OFF after 10 cycles with no active
	 * sessions, ON after 1000 cycles spent without the 0x10 bit.
	 */
	private static int activeSessionsCheckToPeformanceSchemaOFF = 0;
	private static int activeSessionsCheckToPeformanceSchemaON = 0;
	private static int longRunSessionSec = 10;
	private static int longRunSessions = 0;
	private static int waiting_for_table_flush_sessions = 0;
	private static boolean bThreadOsId = false;
	private static boolean use_xos = false;
	/**
	 * Server description bits set by the constructor: 0x01, 0x02 or 0x04 for myMaria 1, 2 or 3;
	 * for myMaria 2 the version adds 0x100, 0x200 or 0x300; 0x10 means performance_schema is in
	 * use. A low byte of exactly 0x11 selects the threads query and processlist_* column names
	 * wherever they are used.
	 */
	private static int myMarType = 0;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse = 0;
	private static int debugtimingperiod = 0;
	private static boolean debugdetail = false;
	private static boolean rdsVersion = false;

	private static SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");

	private static DbActiveSessionPack.MyCommand myCommand = new DbActiveSessionPack.MyCommand();

	public static boolean useStatGeneral = false;
	public static boolean useTagCount = false;

	/* replication */
	static int masterCheckCnt = 0;
	static int masterRecheckCnt = 0;
	static int nodeRecheckCnt = 0;
	static int masterCnt, slaveCnt;
	/**
	 * Besides the roles noted in init, -1 follows error 1227 from the replica status query and 3
	 * marks an isGalera node. prev_node_state holds the last logged value so getMasterSlave can
	 * detect changes.
	 */
	public static int node_state = 0;
	public static int prev_node_state = 0;
	static int seconds_behind_master;
	static String slave_io_state;
	static String master_host;
	static String master_user;
	static String master_log_file;
	static String relay_log_file;
	static String slave_io_running;
	static String slave_sql_running;
	static String last_error;
	static String replicate_do_db;
	static String replicate_ignore_db;
	static String replicate_do_table;
	static String replicate_ignore_table;
	static String last_io_error;
	static String last_sql_error;
	static String slave_sql_running_state;

	static String file;
	static String binlog_do_db;
	static String binlog_ignore_db;
	static String relay_master_log_file;

	static int master_port;
	static int last_io_errno;
	static int last_errno;
	static int last_sql_errno;
	static long read_master_log_pos;
	static long relay_log_pos;
	static long position;

	static int auroraReplicaLag = 0;

	/**
	 * Set at the first role change to any state other than -1. From then on getMasterSlave runs
	 * every cycle and node_state is reported, instead of only in the early checks after a day
	 * change or role change.
	 */
	static boolean checkReplication = false;
	private static String replication_name = "";
	private static int xviewSkipSession_time = 0;
	/**
	 * Rows for the xview pack of finished statements. process recreates them before each
	 * getActiveSession call. getActiveSession adds restarted statements and process adds vanished
	 * sessions, so getActiveSession must not run before the lists exist.
	 */
	static ListValue xview_pid = null;
	static ListValue xview_sqlHash = null;
	static ListValue xview_sqlParam = null;
	static ListValue xview_time1 = null;
	static ListValue xview_db = null;
	static ListValue xview_user = null;
	static ListValue xview_host = null;

	/**
	 * Lets the hourly TraceSQL.resetText call fire only once within its 20-second window.
	 */
	private static boolean do_reset = true;
	static String instance_name = "";

	/**
	 * Requests that makeSql rebuild sqlActiveSessionLast. It is true at startup and is set again
	 * whenever the performance_schema bit flips.
	 */
	static boolean needSql = true;

	/**
	 * sqlActiveSessionLast is the filtered query built by makeSql. sqlActiveSessionFinal adds this
	 * cycle's whereHolderId to it, or is plain show processlist below version 50100.
	 */
	static String sqlActiveSessionLast;
	static String sqlActiveSessionFinal;

	/**
	 * False for myMaria 3 or for versions below 50500. In that case neither lock query runs and
	 * whereHolderId stays empty.
	 */
	private boolean doLock = true;
	static int lockCount;
	static String debugStr;
	/**
	 * Holder session ids from this cycle's lock rows, repeats allowed. They become whereHolderId,
	 * so blocking sessions appear in the session list even when the command or user filters would
	 * drop them.
	 */
	static LinkedList<Long> holderIdList = new LinkedList<Long>();

	/**
	 * Text appended after the session filters, for example ' or id in (12,40)'. SQL AND binds
	 * tighter than OR, so the query returns every row that passes the filters plus sessions 12 and
	 * 40. The lock step rebuilds it each cycle before process assembles sqlActiveSessionFinal.
	 */
	static StringBuilder whereHolderId = new StringBuilder();

	static int rowCount;

	private static boolean use_metalock = false;

	/**
	 * Metadata locks joined to threads, so each lock carries the processlist id of its owner.
	 */
	private static String sqlMetaLock = "select object_type,object_schema,object_name,lock_type,lock_status,processlist_id id from performance_schema.metadata_locks m,performance_schema.threads t where m.owner_thread_id=t.thread_id";

	/**
	 * One cycle's metadata locks, split by status and cleared after matching.
	 */
	static LinkedList<metaLocks> pending = new LinkedList<metaLocks>();
	static LinkedList<metaLocks> granted = new LinkedList<metaLocks>();

	/**
	 * Preference order for choosing the holder among granted metadata locks: a type listed earlier
	 * wins. Granted locks whose type is not listed never become a holder.
	 */
	static String[] lock_types = { "EXCLUSIVE", "INTENTION_EXCLUSIVE", "SHARED_WRITE", "SHARED_HIGH_PRIO", "SHARED_READ", "SHARED", "SHARED_UPGRADABLE",
			"SHARED_NO_READ_WRITE", "SHARED_NO_WRITE" };
	static int lock_types_cnt = lock_types.length;
	static int max_lock_type;

	static boolean myVersion5 = false;

	private static long last_time = 0L;

	/**
	 * Fixes query variants, debug flags and myMarType from the MyInfo and Configure values present
	 * at construction. It also runs one query to read instance_name.
	 */
	public MyActiveSessionList() {

		Configure conf = Configure.getInstance();
		last_time = DateUtil.currentTime();
		sqlstat_send_interval = conf.sqlstat_send_interval;
		llastSqlStat = DateUtil.getFiveMinUnit(last_time);
		llastSqlStat_v2 = DateUtil.getFiveMinUnit(last_time);

		if (sqlstat_send_interval == 1)
			llastSqlStat_v2 = DateUtil.getMinUnit(last_time);
		// Fills the %s in sqlLock8 before the version test below may copy it into sqlLock.
		if (conf.mysql8_lock_status) {
			sqlLock8 = String.format(sqlLock8, "\n and lh.lock_status <> 'WAITING'");
		} else {
			sqlLock8 = String.format(sqlLock8, "");
		}

        longRunSessionSec = conf.long_run_session_sec;
		// Bit 1 of my_opt blocks the OFF-to-ON performance_schema switch in process.
		if ((conf.my_opt & 1) == 1)
			forcePerformanceSchemaOff = true;

		// thread_os_id and connection_type are requested only for myMaria 1 at version 50700 or
		// later. The same flag makes getActiveSession read those columns.
		if (MyInfo.version >= 50700 && MyInfo.myMaria == 1) {
			bThreadOsId = true;
		}
		sqlActiveSession_thr = String.format(sqlActiveSession_thr, bThreadOsId ? ",connection_type,thread_os_id" : "");
		if (MyInfo.myMaria == 3 || MyInfo.version < 50500)
			doLock = false;

		if (MyInfo.myMaria == 1 && MyInfo.versionMajor >= 8)
			sqlLock = sqlLock8;

		skip_valvadex = conf.skip_valvadex_session;
		if (conf.xos.compareTo("0") != 0)
			use_xos = true;

		if (conf.metalock && MyInfo.bPerformanceSchema)
			use_metalock = true;

		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
		// Timing mode turns on begin/end logging as well. The one-minute variant also starts
		// debugtimingperiod, after which process switches all debug output off.
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		if ((conf.debug & Configure.debugDetail) != 0)
			debugdetail = true;;

		if (MyInfo.isGalera == 1)
			node_state = 3;

		// Example: myMaria 2 at version 100400 with performance_schema gives 0x02 | 0x200 | 0x10 =
		// 0x212, which makeSql maps to sqlActiveSessionM103.
		if (MyInfo.myMaria == 1)
			myMarType = 1;
		else if (MyInfo.myMaria == 2) {
			myMarType = 2;
			if (MyInfo.version >= 100500)
				myMarType |= 0x300;
			else if (MyInfo.version >= 100300)
				myMarType |= 0x200;
			else if (MyInfo.version >= 100100)
				myMarType |= 0x100;
		} else if (MyInfo.myMaria == 3) {
			myMarType = 4;
		}

		if (MyInfo.bPerformanceSchema) {
			myMarType |= 0x10;
		}
		Logger.sysout("bThreadOsId : " + bThreadOsId + " -----------------------------------------");
		// A value of 1 keeps system sessions in the list but leaves them out of totalRunTime; a
		// value of 2 filters them out of the query through makeSql.
		if (conf.skip_sys_session == 1)
			skipSysTotalRuntime = true;
		else if (conf.skip_sys_session == 2)
			skipSysSession = true;

		replUser = MyInfo.replUser;

		useTagCount = conf.getBoolean("tagcountpack", false);

		// Newer MySQL uses the replica and binary log status statements. getMasterSlave reads the
		// renamed columns under the same test.
		if (MyInfo.version >= 80400 && MyInfo.dbVariety.equals("MySQL")) {
			sqlSlaveStatus = sqlSlaveStatus_80400;
			sqlMasterStatus = sqlMasterStatus_80400;
			sqlShowMaster = sqlShowMaster_80400;
		}
		// show variables like 'aurora_server_id';
		DaoProxy.read1(sqlInstanceName, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				// The second column holds the variable value; getMasterSlave compares it with
				// Instance_Identifier to find this node's role.
				instance_name = rs.getString(2);
			}
		});
		replication_name = conf.replication_name;
		xviewSkipSession_time = conf.xview_min_sec;

		// Servers below 50100 use show processlist, whose rows getActiveSession handles in the
		// myVersion5 branch.
		if (MyInfo.version < 50100) {
			sqlActiveSessionFinal = sqlActiveSession_50000;
			myVersion5 = true;
		}

		save_literal_param = conf.save_literal_param;

	}

	/**
	 * Resets the day and role check state. masterRecheckCnt, checkReplication and the statistics
	 * maps are left untouched.
	 */
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
		skip_sid = 0L;
		masterCheckCnt = 0;
		if (MyInfo.isGalera == 1) {
			node_state = 3;
		} else {
			node_state = 0; // 0: none, 1: master, 2: slave
		}

		if (MyInfo.version < 50100) {
			sqlActiveSessionFinal = sqlActiveSession_50000;
			myVersion5 = true;
		}
	}

	@Override
	public void process(TagCountPack p) {
	}

	/**
	 * One collection cycle. The lock step fills whereHolderId before the session query is built.
	 * getActiveSession runs before the pass over prevSessionsMap. Statistics are flushed last, so
	 * they include this cycle's rows.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void process(DbRealCounterPack p) {
		// Milliseconds into the current hour. The SQL text cache is reset once in the first 20 s
		// of each hour, and any later cycle in the hour re-arms it.
		long today_1H = p.time % 3600000;
		// For a p.time 12 s into an hour, today_1H is 12000 and the reset runs. A cycle at 17 s is
		// skipped because do_reset is now false, and one at 25 s re-arms it.
		if (today_1H <= 20000) {
			if (do_reset) {
				do_reset = false;
				TraceSQL.resetText();
				Logger.sysout("===== TraceSQL.resetText()");
			}
		} else
			do_reset = true;
		// Every ten minutes of pack time, checks for a day change and resends counter metadata.
		if (p.time - last_check > 600000) {
			last_check = p.time;
			// Day number from DateUtil.now() shifted forward by 15 minutes, so it changes 15
			// minutes before the plain 86400000 ms boundary. A change restarts the metadata sends
			// and the early getMasterSlave checks.
			long today = (DateUtil.now() + 15 * 60 * 1000) / 86400000L;
			if (last_date != today) {
				last_date = today;
				first = 0;
				masterCheckCnt = 0; // re-enables getMasterSlave() checks
			}
			// Names and units of the three pack types are registered at most three times after
			// each day change, one per ten-minute check.
			if (first < 3) {
				first++;
				Logger.sysout("===== my active session index send");
				DbActiveSessionPack.Mysql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
				DbLockInfoPack.Mysql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
				DbSqlStatPack.Mysql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
			}
		}
		// Whole seconds since the previous cycle, counted from construction in the first cycle.
		// getActiveSession uses it as the cap on runtime charged to each session.
		long intervalTime = (p.time - last_time) / 1000;
		last_time = p.time;

		if (doLock) {
			DbLockInfoPack lockInfoPack = new DbLockInfoPack();
			lockInfoPack.time = p.time;
			lockInfoPack.oid = p.oid;
			lockInfoPack.pcode = p.pcode;
			TagCountPack tc = new TagCountPack();
			tc.time = p.time;
			tc.category = "db_mysql_lockinfo";
			tc.putTag("oname", DbInfo.oname);
			tc.putTag("_no_5m_hour_", "");


			ListValue tc_holder_pid = new ListValue();
			ListValue tc_holder_mode = new ListValue();
			ListValue tc_holder_type = new ListValue();
			ListValue tc_holder_state = new ListValue();
			ListValue tc_holder_table = new ListValue();
			ListValue tc_holder_index = new ListValue();
			ListValue tc_waiter_pid = new ListValue();
			ListValue tc_waiter_mode = new ListValue();
			ListValue tc_waiter_type = new ListValue();
			ListValue tc_waiter_state = new ListValue();
			ListValue tc_waiter_table = new ListValue();
			ListValue tc_waiter_index = new ListValue();


			// These are static, so they must be reset before any lock rows of this cycle are read.
			lockCount = 0;
			whereHolderId.setLength(0);
			holderIdList.clear();

			if (debugbeginend) {
				Logger.printlnf("WA904", "MyActive Session lock begin");
				if (debugtiming)
					timeElapse = System.currentTimeMillis();
				debugStr = "Lock: ";
			} else
				debugStr = "[" + sdfDate.format(p.time) + "] Lock: ";

			// Each lock-wait row is recorded three times: as a DbLockInfoPack row, as entries in
			// the parallel tag-count lists, and in holderIdList. debugStr gathers holder:waiter
			// pairs.
			DaoProxy.read1(sqlLock, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					long holder_id = rs.getLong("holder_id");
					long waiter_id = rs.getLong("waiter_id");
					holderIdList.add(holder_id);

					debugStr += (holder_id + ":" + waiter_id + ", ");
					row.put(DbLockInfoPack.Mysql.holder_pid, holder_id);
					row.put(DbLockInfoPack.Mysql.holder_mode, rs.getString("holder_mode"));
					row.put(DbLockInfoPack.Mysql.holder_type, rs.getString("holder_type"));
					row.put(DbLockInfoPack.Mysql.holder_state, rs.getString("holder_state"));
					row.put(DbLockInfoPack.Mysql.holder_table, rs.getString("holder_table"));
					row.put(DbLockInfoPack.Mysql.holder_index, rs.getString("holder_index"));

					row.put(DbLockInfoPack.Mysql.waiter_pid, waiter_id);
					row.put(DbLockInfoPack.Mysql.waiter_mode, rs.getString("waiter_mode"));
					row.put(DbLockInfoPack.Mysql.waiter_type, rs.getString("waiter_type"));
					row.put(DbLockInfoPack.Mysql.waiter_state, rs.getString("waiter_state"));
					row.put(DbLockInfoPack.Mysql.waiter_table, rs.getString("waiter_table"));
					row.put(DbLockInfoPack.Mysql.waiter_index, rs.getString("waiter_index"));
					lockInfoPack.add("", row);

					tc_holder_pid.add(holder_id);
					tc_holder_mode.add(rs.getString("holder_mode"));
					tc_holder_type.add(rs.getString("holder_type"));
					tc_holder_state.add(rs.getString("holder_state"));
					tc_holder_table.add(rs.getString("holder_table"));
					tc_holder_index.add(rs.getString("holder_index"));
					tc_waiter_pid.add(waiter_id);
					tc_waiter_mode.add(rs.getString("waiter_mode"));
					tc_waiter_type.add(rs.getString("waiter_type"));
					tc_waiter_state.add(rs.getString("waiter_state"));
					tc_waiter_table.add(rs.getString("waiter_table"));
					tc_waiter_index.add(rs.getString("waiter_index"));
					lockCount++;

				}
			});

			if (debugbeginend) {
				if (debugtiming)
					timeElapse = System.currentTimeMillis() - timeElapse;
				Logger.printlnf("WA905", "MyActive Session lock end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
			}

			// Metadata lock waits are not read as pairs; instead each pending lock is matched to a
			// granted lock with the same object type, schema and name.
			if (use_metalock) {
				if (debugbeginend) {
					Logger.printlnf("WA904", "MyActive Session metalock begin");
					if (debugtiming)
						timeElapse = System.currentTimeMillis();
					debugStr = "Metalock: ";
				} else
					debugStr = "[" + sdfDate.format(p.time) + "] Metalock: ";

				DaoProxy.read1(sqlMetaLock, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {

						metaLocks meta = new metaLocks();
						meta.object_type = (rs.getString("object_type") == null ? "" : rs.getString("object_type"));
						meta.object_schema = (rs.getString("object_schema") == null ? "" : rs.getString("object_schema"));
						meta.object_name = (rs.getString("object_name") == null ? "" : rs.getString("object_name"));
						meta.lock_type = (rs.getString("lock_type") == null ? "" : rs.getString("lock_type"));
						meta.lock_status = (rs.getString("lock_status") == null ? "" : rs.getString("lock_status"));
						meta.id = rs.getLong("id");
						if ("PENDING".equals(meta.lock_status)) {
							pending.add(meta);
						} else {
							granted.add(meta);
						}
						if (debugdetail) {
							Logger.sysout(meta.object_type + " " + meta.object_name + " " + meta.lock_type + " " + meta.lock_status + " " + meta.id);

						}

					}
				});

				int pendingCnt = pending.size();
				if (pendingCnt > 0) {
					int grantedCnt = granted.size();
					for (int i = 0; i < pendingCnt; i++) {
						metaLocks metaPending = pending.get(i);
						metaLocks metaHolder = null;
						// max_lock_type narrows the search: after a match at index k, later
						// granted locks are tried only against indices 0..k. Example for
						// SHARED_READ (4), then EXCLUSIVE (0), then SHARED_WRITE (2) on one table:
						// the holder becomes SHARED_READ, then EXCLUSIVE, and SHARED_WRITE is
						// never tested. A later granted lock of the holder's own type replaces it.
						max_lock_type = lock_types_cnt;
						for (int j = 0; j < grantedCnt; j++) {
							metaLocks metaGranted = granted.get(j);
							if (metaPending.object_type.equals(metaGranted.object_type) && metaPending.object_schema.equals(metaGranted.object_schema)
									&& metaPending.object_name.equals(metaGranted.object_name)) {

								for (int k = 0; k < max_lock_type; k++) {
									if (lock_types[k].equals(metaGranted.lock_type)) {
										max_lock_type = k + 1;
										metaHolder = metaGranted;
									}
								}
							}
						}
						// A pending lock with no listed granted lock on the same object yields no
						// row. Metadata rows carry [META] as their type and an empty index.
						if (metaHolder != null) {
							if (debugdetail) {
								Logger.sysout(
										"waiter: " + metaPending.id + " " + metaPending.lock_type + " " + metaPending.lock_status + "  holder: " + metaHolder.id
												+ " " + metaHolder.lock_type + " " + metaHolder.lock_status + " " + metaPending.object_type + " " + metaPending.object_schema + " "
												+ metaPending.object_name);
							}

							IntMapValue row = new IntMapValue();
							holderIdList.add(metaHolder.id);
							debugStr += metaHolder.id + ":" + metaPending.id + ", ";
							row.put(DbLockInfoPack.Mysql.holder_pid, metaHolder.id);
							row.put(DbLockInfoPack.Mysql.holder_mode, metaHolder.lock_type);
							row.put(DbLockInfoPack.Mysql.holder_type, "[META]");
							row.put(DbLockInfoPack.Mysql.holder_state, metaHolder.lock_status);
							row.put(DbLockInfoPack.Mysql.holder_table, metaHolder.object_name);
							row.put(DbLockInfoPack.Mysql.holder_index, "");
							row.put(DbLockInfoPack.Mysql.waiter_pid, metaPending.id);
							row.put(DbLockInfoPack.Mysql.waiter_mode, metaPending.lock_type);
							row.put(DbLockInfoPack.Mysql.waiter_type, "[META]");
							row.put(DbLockInfoPack.Mysql.waiter_state, metaPending.lock_status);
							row.put(DbLockInfoPack.Mysql.waiter_table, metaPending.object_name);
							row.put(DbLockInfoPack.Mysql.waiter_index, "");
							lockInfoPack.add("", row);
							tc_holder_pid.add(metaHolder.id);
							tc_holder_mode.add(metaHolder.lock_type);
							tc_holder_type.add("[META]");
							tc_holder_state.add(metaHolder.lock_status);
							tc_holder_table.add(metaHolder.object_name);
							tc_holder_index.add("");
							tc_waiter_pid.add(metaPending.id);
							tc_waiter_mode.add(metaPending.lock_type);
							tc_waiter_type.add("[META]");
							tc_waiter_state.add(metaPending.lock_status);
							tc_waiter_table.add(metaPending.object_name);
							tc_waiter_index.add("");
							lockCount++;
						}
					}
					// pending can only be non-empty when pendingCnt was above zero, so this clear
					// plus the unconditional clear of granted leaves both lists empty for the next
					// cycle.
					pending.clear();
				}
				granted.clear();

				if (debugbeginend) {
					if (debugtiming)
						timeElapse = System.currentTimeMillis() - timeElapse;
					Logger.printlnf("WA905", "MyActive Session metalock end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
				}

			}
			tc.put("holder_pid", tc_holder_pid);
			tc.put("holder_mode", tc_holder_mode);
			tc.put("holder_type", tc_holder_type);
			tc.put("holder_state", tc_holder_state);
			tc.put("holder_table", tc_holder_table);
			tc.put("holder_index", tc_holder_index);
			tc.put("waiter_pid", tc_waiter_pid);
			tc.put("waiter_mode", tc_waiter_mode);
			tc.put("waiter_type", tc_waiter_type);
			tc.put("waiter_state", tc_waiter_state);
			tc.put("waiter_table", tc_waiter_table);
			tc.put("waiter_index", tc_waiter_index);

			// Packs and the holder filter are produced only when at least one wait was found,
			// while lock_wait_sessions is reported even when it is zero.
			if (lockCount > 0) {
				if (debugbeginend == false) {
					Logger.sysout(debugStr);
				}
				DataPackSender.send(lockInfoPack);
				DataPackSender.send(tc);

				Iterator<Long> it = holderIdList.iterator();
				if (it.hasNext()) {
					// The column name must match the query makeSql chose: processlist_id for the
					// threads form, id otherwise.
					if ((myMarType & 0xff) == 0x11)
						whereHolderId.append(" or processlist_id in (");
					else
						whereHolderId.append(" or id in (");

					while (true) {
						whereHolderId.append(it.next());
						if (it.hasNext())
							whereHolderId.append(',');
						else
							break;
					}
					whereHolderId.append(')');
				}
			}
			p.put("", DbRealCounterPack.Mysql.lock_wait_sessions, lockCount);
		}
		DbActiveSessionPack actPack = new DbActiveSessionPack();
		actPack.time = p.time;
		actPack.oid = p.oid;
		actPack.pcode = p.pcode;

		TagCountPack tc = new TagCountPack();
		tc.time = p.time;
		tc.category = "db_mysql_active_session";
		tc.putTag("oname", DbInfo.oname);
		tc.putTag("_no_5m_hour_", "");
		tc.putTag("!rectype", 2L);

		TagCountPack tc_xview = new TagCountPack();
		tc_xview.time = p.time;
		tc_xview.category = "db_mysql_xview";
		tc_xview.putTag("oname", DbInfo.oname);
		tc_xview.putTag("_no_5m_hour_", "");

		// Swaps the session maps: last cycle's current map becomes prevSessionsMap, and the map
		// emptied at the end of the last cycle receives this cycle's sessions.
		if (sessionsMapIdx == 0) {
			sessionsMapIdx = 1;
			currSessionsMap = sessionsMap1;
			prevSessionsMap = sessionsMap0;
		} else {
			sessionsMapIdx = 0;
			currSessionsMap = sessionsMap0;
			prevSessionsMap = sessionsMap1;
		}
		totalRunTime = 0;
		longRunSessions = 0;

		// The counter advances only while the server is myMaria 1 without the 0x10 bit and no
		// force-off is set. On the 1001st such cycle it resets, and if performance_schema is now
		// usable the bit is set and the query is rebuilt.
		if (!forcePerformanceSchemaOff && (myMarType & 0xff) == 0x01 && (activeSessionsCheckToPeformanceSchemaON++ >= 1000)) {
			activeSessionsCheckToPeformanceSchemaON = 0;
			if (MyInfo.checkPerformanceSchema()) {
				needSql = true;
				myMarType |= 0x00000010;
				Logger.sysout("performance_schema OFF -> ON");
			}
		}

		if (needSql) {
			needSql = false;
			makeSql();
			Logger.sysout(sqlActiveSessionLast);
		}
		// The holder filter from the lock step is appended after the filters. Below 50100 it is
		// dropped in favour of show processlist.
		sqlActiveSessionFinal = sqlActiveSessionLast + whereHolderId;
		if (MyInfo.version < 50100) {
			sqlActiveSessionFinal = sqlActiveSession_50000;
			myVersion5 = true;
		}
		if (debugbeginend) {
			debugStr = "Session: ";
			if (debugtiming) {
				// In one-minute timing mode debugtimingperiod starts at 1 and counts cycles. The
				// test first succeeds when the value reaches 21, so 20 cycles are timed before all
				// debug output is switched off.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20 * 1) {
					debugbeginend = false;
					debugtiming = false;
					debugdetail = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA906", "MyActive Session list begin");
				}
			} else
				Logger.printlnf("WA906", "MyActive Session list begin");
		} else
			debugStr = "[" + sdfDate.format(p.time) + "] Session: ";

		// Fresh xview lists must exist before getActiveSession adds restarted statements to them.
		// On an exception activeSessions becomes -1, and the packs are still sent with whatever
		// rows were added.
		try {
			xview_pid = new ListValue();
			xview_sqlHash = new ListValue();
			xview_sqlParam = new ListValue();
			xview_time1 = new ListValue();
			xview_db = new ListValue();
			xview_user = new ListValue();
			xview_host = new ListValue();

			getActiveSession(p.time, actPack, intervalTime, true, tc, tc_xview);
		} catch (Exception e) {
			activeSessions = -1;
			System.out.println("getActiveSession exception: " + e);
		}

		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA907", "MyActive Session list end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		} else
			Logger.sysout(debugStr);
		// Counts cycles with no active sessions, not necessarily consecutive ones. Every tenth
		// such cycle rechecks performance_schema; if it is no longer usable, the 0x10 bit is
		// cleared with the mask 0xffef and the query is rebuilt.
		if (activeSessions == 0) {
			activeSessionsCheckToPeformanceSchemaOFF++;;
			if (activeSessionsCheckToPeformanceSchemaOFF >= 10) {
				activeSessionsCheckToPeformanceSchemaOFF = 0;
				if ((myMarType & 0x00000010) != 0 && !(MyInfo.checkPerformanceSchema())) {
					needSql = true;
					myMarType &= 0x0000ffef;
					Logger.sysout("performance_schema ON -> OFF");
				}
			}
		}

		// Ids still in prevSessionsMap were not seen this cycle, so their statements ended. Those
		// last seen running for at least xview_min_sec seconds go to xview. The clear then readies
		// this map to serve as next cycle's current map.
		long[] pidKey = prevSessionsMap.keyArray();
		for (int i = 0; i < pidKey.length; i++) {
			if (prevSessionsMap.get(pidKey[i]).time1 >= xviewSkipSession_time) {
				xview_pid.add(prevSessionsMap.get(pidKey[i]).pid);
				xview_sqlHash.add(prevSessionsMap.get(pidKey[i]).sqlHash);
				xview_sqlParam.add(prevSessionsMap.get(pidKey[i]).sqlParam);
				xview_time1.add(prevSessionsMap.get(pidKey[i]).time1);
				xview_db.add(prevSessionsMap.get(pidKey[i]).db);
				xview_user.add(prevSessionsMap.get(pidKey[i]).user);
				xview_host.add(prevSessionsMap.get(pidKey[i]).host);
			}
		}
		tc_xview.put("pid", xview_pid);
		tc_xview.put("query_hash", xview_sqlHash);
		tc_xview.put("query_param", xview_sqlParam);
		tc_xview.put("time1", xview_time1);
		tc_xview.put("db", xview_db);
		tc_xview.put("user", xview_user);
		tc_xview.put("host", xview_host);
		DataPackSender.send(tc_xview);
		prevSessionsMap.clear();

		p.put("", DbRealCounterPack.Mysql.total_runtime, totalRunTime);
		p.put("", DbRealCounterPack.Mysql.long_running_sessions, longRunSessions);
		p.put("", DbRealCounterPack.Mysql.waiting_for_table_flush_sessions, waiting_for_table_flush_sessions);

		DataTextAgent.getInstance().flush();
		DataPackSender.send(actPack);

		DataPackSender.send(tc);

		// Replication is checked in up to four calls (masterCheckCnt 0 to 3) after a day change or
		// role change while the state is 0 or -1, and on every cycle once checkReplication is set.
		if (masterCheckCnt <= 3 || checkReplication) {

			getMasterSlave(p.time);

			if (checkReplication) {
				p.put("", DbRealCounterPack.Mysql.node_state, node_state);
			}

			// On Aurora the lag is reported for any known role. Otherwise replica counters are
			// reported only for state 2, and a NULL lag stored as -1 sets replication_broken to 1.
			if (node_state == 0 || node_state == -1) {
				masterCheckCnt++;
			} else {
				if (MyInfo.dbLoc == DbInfo.DB_AURORA) {
					p.put("", DbRealCounterPack.Mysql.replication_delay, auroraReplicaLag);
				} else {
					if (node_state == 2) {
						p.put("", DbRealCounterPack.Mysql.seconds_behind_master, seconds_behind_master);
						p.put("", DbRealCounterPack.Mysql.replication_delay, seconds_behind_master);
						p.put("", DbRealCounterPack.Mysql.replication_broken, seconds_behind_master == -1 ? 1L : 0L);
						p.put("", DbRealCounterPack.Mysql.slave_io_state, slave_io_state);
					}
				}
			}
		}

		// At a five-minute boundary the db, user and host statistics are sent with tags 1, 2 and 3
		// and key kinds B, U and H, before the maps swap.
		long lFive = DateUtil.getFiveMinUnit(p.time);
		if (lFive > llastSqlStat) {
			llastSqlStat = lFive;
			String[] keyNames = sqlStatsMap.keyArray();
			send(keyNames, (short) 1, SqlStatTag.DB, p.time);
			send(keyNames, (short) 2, SqlStatTag.USER, p.time);
			send(keyNames, (short) 3, SqlStatTag.HOST, p.time);
			if (sqlStatsMapIdx == 0) {
				sqlStatsMapIdx = 1;
				sqlStatsMap = sqlStatsMap1;
			} else {
				sqlStatsMapIdx = 0;
				sqlStatsMap = sqlStatsMap0;
			}
			sqlStatsMap.clear();
		}

		// Tag-count statistics follow their own boundary: one-minute units when
		// sqlstat_send_interval is 1, five-minute units otherwise.
		long lTime = DateUtil.getFiveMinUnit(p.time);

		if (sqlstat_send_interval == 1)
			lTime = DateUtil.getMinUnit(p.time);
		if (lTime > llastSqlStat_v2) {

			llastSqlStat_v2 = lTime;
			ndebugsqlstatcnt = 0;

			send_TC(p.time);
			Logger.sysout("============ Sql Stat: cnt (" + ndebugsqlstatcnt + ")" + "  time : " + p.time);
			sshKeyMap.clear();
		}

	}

	/**
	 * Updates node_state and sends replica or source detail packs. On Aurora the role comes from
	 * replica_host_status. Other servers are probed for replica status while the state is 0 or 2,
	 * for source status while it is 1, and for the replica hosts list while it is 0 and
	 * masterRecheckCnt is 0.
	 */
	public static void getMasterSlave(long t) {
		// Once 13 increments have accumulated, the state falls back to its starting value so the
		// probes begin again from scratch.
		if (masterRecheckCnt > 12) {
			masterRecheckCnt = 0; // periodic node_state recheck
			if (debugbeginend)
				Logger.sysout("node state recheck! (prev state: " + node_state + ")");
			if (MyInfo.isGalera == 1) {
				node_state = 3;
			} else {
				node_state = 0; // 0: none, 1: master, 2: slave
			}
		}

		// The role is taken from the row whose Instance_Identifier equals instance_name; rows for
		// other instances only affect the lag value.
		if (MyInfo.dbLoc == DbInfo.DB_AURORA) {
			auroraReplicaLag = 0;
			DaoProxy.read1(sqlAuroraRepl, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					auroraReplicaLag += rs.getLong("AuroraReplicaLag");
					auroraReplicaLag /= 1000;
					String role = rs.getString("Role");
					String instance_Identifier = rs.getString("Instance_Identifier");
					if (instance_name.equals(instance_Identifier)) {
						if (role.equals("writer"))
							node_state = 1; // master
						else if (role.equals("reader"))
							node_state = 2; // slave
					}
				}
			});
		} else {
			if (node_state == 2 || node_state == 0) { // node_state: -1, 0, 1, 2, 3
				slaveCnt = 0;
				// When my_showSlave is false no rows are read, so slaveCnt stays 0 and the state
				// becomes 0 unless the last error code is 1227.
				if (DaoProxy.my_showSlave) {
					DaoProxy.read1(sqlSlaveStatus, new H2<String, ResultSet>() {
						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							// Newer MySQL renamed the source and replica columns; both branches
							// fill the same static fields.
							if (MyInfo.version >= 80400 && MyInfo.dbVariety.equals("MySQL")) {
								slave_io_state = rs.getString("Replica_IO_State");
								master_host = rs.getString("Source_Host");
								master_user = rs.getString("Source_User");
								master_port = rs.getInt("Source_Port");
								master_log_file = rs.getString("Source_Log_File");
								slave_io_running = rs.getString("Replica_IO_Running");
								slave_sql_running = rs.getString("Replica_SQL_Running");
								read_master_log_pos = rs.getLong("Read_Source_Log_Pos");
								relay_master_log_file = rs.getString("Relay_Source_Log_File");
								seconds_behind_master = rs.getInt("Seconds_Behind_Source");
								slave_sql_running_state = rs.getString("Replica_SQL_Running_State");

							} else {

								slave_io_state = rs.getString("Slave_IO_State");
								master_host = rs.getString("master_host");
								master_user = rs.getString("master_user");
								master_port = rs.getInt("master_port");
								master_log_file = rs.getString("master_log_file");
								slave_io_running = rs.getString("slave_io_running");
								slave_sql_running = rs.getString("slave_sql_running");
							}
							relay_log_file = rs.getString("relay_log_file");

							last_error = rs.getString("last_error");
							replicate_do_db = rs.getString("replicate_do_db");
							replicate_ignore_db = rs.getString("replicate_ignore_db");
							replicate_do_table = rs.getString("replicate_do_table");
							replicate_ignore_table = rs.getString("replicate_ignore_table");
							last_io_error = rs.getString("last_io_error");
							last_sql_error = rs.getString("last_sql_error");

							if (MyInfo.version >= 100300 && "MariaDB".equals(MyInfo.dbVariety)) {
								slave_sql_running_state = rs.getString("slave_sql_running_state");
							}

							last_io_errno = rs.getInt("last_io_errno");
							last_sql_errno = rs.getInt("last_sql_errno");
							read_master_log_pos = rs.getLong("read_master_log_pos");
							relay_log_pos = rs.getLong("relay_log_pos");
							relay_master_log_file = rs.getString("relay_master_log_file");

							// getInt returns 0 for SQL NULL, so wasNull tells a real zero lag from
							// a NULL one. A NULL is stored as -1 and later reported as broken
							// replication.
							seconds_behind_master = rs.getInt("Seconds_Behind_Master");
							if (seconds_behind_master == 0) {
								if (rs.wasNull()) {
									seconds_behind_master = -1;
									Logger.sysout("second_behind_master: NULL. Replication may have been broken.");
								}
							} else if (debugbeginend)
								Logger.sysout("seconds_behind_master: " + seconds_behind_master);


							// The detail pack is sent only when the node was already known as a
							// replica when the call began. On the call that first finds rows the
							// state is still 0 and becomes 2 only afterwards.
							if (node_state == 2) {
								TagCountPack tc = new TagCountPack();
								tc.category = "db_mysql_slave";
								tc.time = t;
								tc.putTag("oname", DbInfo.oname);
								tc.putTag("_no_5m_hour_", "");
								tc.putTag("node_state", 2L);
								tc.putTag("replication_name", replication_name);
								tc.put("Slave_IO_State", slave_io_state);
								tc.put("Seconds_Behind_Master", seconds_behind_master);
								tc.put("Master_Host", master_host);
								tc.put("Master_User", master_user);
								tc.put("Master_Port", master_port);
								tc.put("Master_Log_File", master_log_file);
								tc.put("Relay_Log_File", relay_log_file);
								tc.put("Slave_IO_Running", slave_io_running);
								tc.put("Slave_SQL_Running", slave_sql_running);
								tc.put("Last_Error", last_error);
								tc.put("Replicate_Do_DB", replicate_do_db);
								tc.put("Replicate_Ignore_DB", replicate_ignore_db);
								tc.put("Replicate_Do_Table", replicate_do_table);
								tc.put("Replicate_Ignore_Table", replicate_ignore_table);
								tc.put("Last_IO_Error", last_io_error);
								tc.put("Last_SQL_Error", last_sql_error);

								if (MyInfo.version >= 100300) {
									tc.put("Slave_SQL_Running_State", slave_sql_running_state);
								}
								tc.put("Last_IO_Errno", last_io_errno);
								tc.put("Last_SQL_Errno", last_sql_errno);
								tc.put("Read_Master_Log_Pos", read_master_log_pos);
								tc.put("Relay_Log_Pos", relay_log_pos);
								tc.put("Relay_Master_Log_File", relay_master_log_file);
								DataPackSender.send(tc);
							}
							slaveCnt++;
						}
					});
				}
				// Error 1227 overrides any rows counted. A node still at 0 becomes a replica once
				// any row is seen, and a replica with no rows falls back to 0.
				if (DaoProxy.lastErrorCode == 1227) {
					node_state = -1; // not super user
				} else {
					if (slaveCnt == 0) {
						node_state = 0;
					} else {
						if (node_state == 0)
							node_state = 2;
					}
				}
			} else if (node_state == 1) {
				DaoProxy.read1(sqlShowMaster, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						file = rs.getString("file");
						position = rs.getLong("position");
						binlog_do_db = rs.getString("binlog_do_db");
						binlog_ignore_db = rs.getString("binlog_ignore_db");

						TagCountPack tc = new TagCountPack();
						tc.category = "db_mysql_master";
						tc.time = t;
						tc.putTag("oname", DbInfo.oname);
						tc.putTag("_no_5m_hour_", "");
						tc.putTag("node_state", 1L);
						tc.putTag("replication_name", replication_name);
						tc.put("File", file);
						tc.put("Position", position);
						tc.put("Binlog_Do_DB", binlog_do_db);
						tc.put("Binlog_Ignore_DB", binlog_ignore_db);
						DataPackSender.send(tc);
					}
				});
			}

			// While no role is known and the recheck counter is 0, any row from the replica hosts
			// listing marks this node as a source. Each row also sends a pack with that replica's
			// Server_Id.
			if (node_state == 0 && masterRecheckCnt == 0) {// if none(0), recheck (show slave hosts)
				masterCnt = 0;
				DaoProxy.read1(sqlMasterStatus, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						masterCnt++;

						TagCountPack tc = new TagCountPack();
						tc.category = "db_mysql_master";
						tc.time = t;
						tc.putTag("oname", DbInfo.oname);
						tc.putTag("_no_5m_hour_", "");
						tc.putTag("Slave_Server_Id", rs.getLong("Server_Id"));
						DataPackSender.send(tc);

						if (debugbeginend)
							Logger.sysout("master cnt: " + masterCnt);
					}
				});
				if (masterCnt == 0) {
					node_state = 0;
				} else {
					node_state = 1;
				}
			}

			// Counts toward the periodic reset. A node that stays at 0 without checkReplication
			// never advances this counter, so the hosts probe repeats on each call.
			if ((node_state == 1 || node_state == 2 || checkReplication)) {
				masterRecheckCnt++;
			}
		}

		// A role change restarts the early-check counter, enables continuous checking unless the
		// new state is -1, and logs the new role.
		if (prev_node_state != node_state) {
			masterCheckCnt = 0;
			if (node_state != -1)
				checkReplication = true;
			prev_node_state = node_state;
			Logger.sysout("node state (" + node_state + "): " + (node_state == 1 ? "MASTER" : (node_state == 2 ? "SLAVE" : (node_state == 3 ? "GALERA" : "NONE"))));
		}
	}

	/**
	 * Builds sqlActiveSessionLast from the template chosen by myMarType, followed by a command
	 * filter and an optional user filter. skip_command and skip_user are re-read from Configure on
	 * every call.
	 */
	private static void makeSql() {
		Configure conf = Configure.getInstance();
		boolean first;

		// Example: skip_command 'Sleep' gives command<>'Sleep', and 'Sleep,Daemon' gives command
		// not in ('Sleep','Daemon'). A configured list replaces the default filter entirely, so
		// Sleep is no longer excluded unless it is listed.
		if (!conf.skip_command.isEmpty()) {
			String[] arrSkipCommand = conf.skip_command.split(",");
			if (arrSkipCommand.length == 1) {
				if ((myMarType & 0xff) == 0x11)
					whereSkipCommand = "processlist_command<>'" + arrSkipCommand[0] + "'";
				else
					whereSkipCommand = "command<>'" + arrSkipCommand[0] + "'";
			} else {
				if ((myMarType & 0xff) == 0x11)
					whereSkipCommand = "processlist_command not in (";
				else
					whereSkipCommand = "command not in (";
				first = true;
				for (String skipCommand : arrSkipCommand) {
					if (!first) {
						whereSkipCommand += ",";
					}
					whereSkipCommand += "'";
					whereSkipCommand += skipCommand;
					whereSkipCommand += "'";
					first = false;
				}
				whereSkipCommand += ")";
			}
			Logger.sysout("skip_command: " + whereSkipCommand);
		}

		// A NULL entry, in any case, becomes an IS NOT NULL test rather than a quoted name. 'app'
		// gives and user<>'app'; 'app,NULL' gives and user<>'app' and user is not null; 'NULL'
		// alone gives only and user is not null; 'a,b,NULL' gives and user not in ('a','b') and
		// user is not null.
		if (!conf.skip_user.isEmpty()) {
			if ((myMarType & 0xff) == 0x11)
				whereSkipUser = " and processlist_user not in (";
			else
				whereSkipUser = " and user not in (";
			first = true;
			int idxNull = -1;
			int idx = 0;
			String[] arrSkipUser = conf.skip_user.split(",");
			for (String skipUser : arrSkipUser) {
				if ("NULL".equalsIgnoreCase(skipUser)) {
					idxNull = idx;
				} else {
					if (!first) {
						whereSkipUser += ",";
					}
					whereSkipUser += "'";
					whereSkipUser += skipUser;
					whereSkipUser += "'";
					first = false;
				}
				idx++;
			}
			whereSkipUser += ")";
			if (idxNull >= 0) {
				if (arrSkipUser.length == 2) {
					if ((myMarType & 0xff) == 0x11)
						whereSkipUser = " and processlist_user<>'" + arrSkipUser[idxNull == 0 ? 1 : 0] + "'";
					else
						whereSkipUser = " and user<>'" + arrSkipUser[idxNull == 0 ? 1 : 0] + "'";
				} else if (arrSkipUser.length == 1)
					whereSkipUser = "";
				if ((myMarType & 0xff) == 0x11)
					whereSkipUser += " and processlist_user is not null";
				else
					whereSkipUser += " and user is not null";
			} else {
				if (arrSkipUser.length == 1) {
					if ((myMarType & 0xff) == 0x11)
						whereSkipUser = " and processlist_user<>'" + arrSkipUser[0] + "'";
					else
						whereSkipUser = " and user<>'" + arrSkipUser[0] + "'";
				}
			}
			Logger.sysout("skip_user: " + whereSkipUser);
		}

		boolean bPerf = false;
		// A low byte of 0x11 takes the threads query. Bit 0x2 takes a processlist variant by
		// version bits, with 0x200 and 0x300 both selecting M103. Anything else takes the plain
		// processlist query.
		if ((myMarType & 0xff) == 0x11) {
			sqlActiveSessionLast = sqlActiveSession_thr;
			whereSkipCommandDefault = sqlActiveSession_thr_command;
			bPerf = true;
		} else if ((myMarType & 0x2) != 0) {
			if ((myMarType & 0xff00) >= 0x0200)
				sqlActiveSessionLast = sqlActiveSessionM103;
			else if ((myMarType & 0xff00) >= 0x0100)
				sqlActiveSessionLast = sqlActiveSessionM101;
			else
				sqlActiveSessionLast = sqlActiveSessionM55;
			whereSkipCommandDefault = sqlActiveSessionM_command;
		} else {
			sqlActiveSessionLast = sqlActiveSession_proc;
			whereSkipCommandDefault = sqlActiveSession_proc_command;
		}
		if (whereSkipCommand.isEmpty())
			sqlActiveSessionLast += whereSkipCommandDefault;
		else
			sqlActiveSessionLast += whereSkipCommand;
		// System-session exclusions apply only with skip_sys_session 2 and no skip_user list; a
		// configured list replaces them.
		if (whereSkipUser.isEmpty()) {
			if (skipSysSession) {
				if (bPerf) {
					sqlActiveSessionLast += " and processlist_user<>'root' and processlist_user is not null";
					if (replUser != null)
						sqlActiveSessionLast += " and processlist_user<>'" + replUser + "'";
				} else {
					sqlActiveSessionLast += " and user<>'system user' and user<>'event_scheduler'";
					if (replUser != null)
						sqlActiveSessionLast += " and user<>'" + replUser + "'";
				}
			}
		} else
			sqlActiveSessionLast += whereSkipUser;
	}

	/**
	 * When false, literal parameters are left out of both the session rows and the query_param
	 * list.
	 */
	private static boolean save_literal_param = true;

	/**
	 * Runs the session query and turns each row into a DbActiveSessionPack row grouped by db plus
	 * entries in the parallel tag-count lists. It also updates the shared counters and the
	 * statement statistics. bPeriod enables per-session tracking. It needs sqlActiveSessionFinal,
	 * the xview lists and both session maps prepared by process.
	 */
	public static void getActiveSession(long ptime, DbActiveSessionPack actPack, long intervalTime, boolean bPeriod, TagCountPack tc, TagCountPack tc_xview) {
		activeSessions = 0;
		waiting_for_table_flush_sessions = 0;
		skipped = false;
		rowCount = 0;

		ListValue tc_id = new ListValue();
		ListValue tc_user = new ListValue();
		ListValue tc_host = new ListValue();
		ListValue tc_db = new ListValue();
		ListValue tc_command = new ListValue();
		ListValue tc_state = new ListValue();
		ListValue tc_os_id = new ListValue();
		ListValue tc_cpu_xos = new ListValue();
		ListValue tc_thread_id = new ListValue();
		ListValue tc_type = new ListValue();
		ListValue tc_name = new ListValue();
		ListValue tc_connection_type = new ListValue();
		ListValue tc_time1 = new ListValue();
		ListValue tc_query_hash = new ListValue();
		ListValue tc_query_param = new ListValue();
		ListValue tc_time_ms = new ListValue();
		ListValue tc_stage = new ListValue();
		ListValue tc_max_stage = new ListValue();
		ListValue tc_progress = new ListValue();
		ListValue tc_memory_used = new ListValue();
		ListValue tc_examined_rows = new ListValue();
		ListValue tc_query_id = new ListValue();
		ListValue tc_tid = new ListValue();
		ListValue tc_max_memory_used = new ListValue();

		Configure conf = Configure.getInstance();
		DaoProxy.read1(sqlActiveSessionFinal, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int os_id;
				long thread_id;
				long id;
				byte byteValue;
				rowCount++;
				IntMapValue row = new IntMapValue();

				String info;
				String user;
				String host;
				String db;
				String state;
				int time1;

				// Threads form: columns carry the processlist_ prefix, and thread columns such as
				// type and name are available.
				if ((myMarType & 0xff) == 0x11) {
					id = rs.getLong("PROCESSLIST_ID");
					info = rs.getString("INFO");
					if (skip_valvadex && info != null) {
						if (skip_sid == 0) {
							if (info.length() >= 20 && info.substring(1, Math.min(info.length(), 21)).contains("ValvaDex6D#")) {
								skip_sid = id;
								DbInfo.skip_sidL = id;
								skipped = true;
								Logger.sysout("skip valvadex session pid: " + id);
								return;
							}
						} else if (id == skip_sid) {
							if (info.length() >= 20 && info.substring(1, Math.min(info.length(), 21)).contains("ValvaDex6D#")) {
								skipped = true;
								return;
							}
						}
					}
					user = rs.getString("PROCESSLIST_USER");
					host = rs.getString("PROCESSLIST_HOST");
					db = rs.getString("PROCESSLIST_DB");
					if (db == null)
						db = "";
					String command = rs.getString("PROCESSLIST_COMMAND");
					state = rs.getString("PROCESSLIST_STATE");
					if (state == null)
						state = "";
					thread_id = rs.getLong("THREAD_ID");
					time1 = rs.getInt("PROCESSLIST_TIME");
					String type = rs.getString("TYPE");
					String name = rs.getString("NAME");
					String connection_type = null;
					os_id = 0;
					if (bThreadOsId) {
						connection_type = rs.getString("CONNECTION_TYPE");
						os_id = rs.getInt("THREAD_OS_ID");
						if (use_xos) {
							ProcessInfoMap.ProcessInfo pi = ProcessInfoMap.get(os_id);
							if (pi != null) {
								row.put(DbActiveSessionPack.Mysql.cpu_xos, pi.cpu);
								tc_cpu_xos.add(pi.cpu);
								if (debugbeginend)
									Logger.sysout("sid: " + id + " , cpu: " + (pi.cpu / 100) + '.' + String.format("%02d", pi.cpu % 100));
							}
						}
					}

					// Session id 1 never adds to totalRunTime. With skipSysTotalRuntime, root,
					// null users and replUser are also left out.
					if (id != 1L && (skipSysTotalRuntime == false || user != null && !user.equals("root") && (replUser == null || !user.equals(replUser))))
						totalRunTime += time1;

					row.put(DbActiveSessionPack.Mysql.id, id);
					row.put(DbActiveSessionPack.Mysql.user, user);
					row.put(DbActiveSessionPack.Mysql.host, host);
					row.put(DbActiveSessionPack.Mysql.db, db);
					tc_id.add(id);
					tc_user.add(user);
					tc_host.add(host);
					tc_db.add(db);
					byteValue = myCommand.getCommandByte(command);
					row.put(DbActiveSessionPack.Mysql.command, byteValue);
					tc_command.add(byteValue);
					row.put(DbActiveSessionPack.Mysql.state, state);
					row.put(DbActiveSessionPack.Mysql.os_id, os_id);
					row.put(DbActiveSessionPack.Mysql.thread_id, thread_id);
					row.put(DbActiveSessionPack.Mysql.time, time1);
					tc_state.add(state);
					tc_os_id.add(os_id);
					tc_thread_id.add(thread_id);
					tc_time1.add(time1);
					// Compact codes: FOREGROUND is 1, BACKGROUND 2, anything else 0. The
					// one_connection thread name becomes O. Connection types map to 1 through 5,
					// and unknown or absent types map to 0.
					if ("FOREGROUND".equals(type))
						byteValue = 1;
					else if ("BACKGROUND".equals(type))
						byteValue = 2;
					else
						byteValue = 0;
					row.put(DbActiveSessionPack.Mysql.type, byteValue);
					tc_type.add(byteValue);
					if ("thread/sql/one_connection".equals(name))
						name = "O";
					row.put(DbActiveSessionPack.Mysql.name, name);
					tc_name.add(name);
					if (connection_type == null)
						byteValue = 0;
					else if (connection_type.equals("Socket"))
						byteValue = 3;
					else if (connection_type.equals("SSL/TLS"))
						byteValue = 2;
					else if (connection_type.equals("TCP/IP"))
						byteValue = 1;
					else if (connection_type.equals("Named Pipe"))
						byteValue = 4;
					else if (connection_type.equals("Shared Memory"))
						byteValue = 5;
					else
						byteValue = 0;
					row.put(DbActiveSessionPack.Mysql.connection_type, byteValue);
					tc_connection_type.add(byteValue);
				} else {
					// Processlist form; the same self-skip test applies here inside a
					// NullPointerException guard.
					id = rs.getLong("Id");
					info = rs.getString("Info");
					try {
						if (skip_valvadex && info != null) {
							if (skip_sid == 0) {
								if (info.length() >= 20 && info.substring(1, Math.min(info.length(), 21)).contains("ValvaDex6D#")) {
									skip_sid = id;
									DbInfo.skip_sidL = id;
									skipped = true;
									Logger.sysout("skip valvadex session pid: " + id);
									return;
								}
							} else if (id == skip_sid) {
								if (info.length() >= 20 && info.substring(1, Math.min(info.length(), 21)).contains("ValvaDex6D#")) {
									skipped = true;
									return;
								}
							}
						}
					} catch (NullPointerException e) {
						System.out.println("NULLPointerException occured");
					}
					user = rs.getString("User");
					host = rs.getString("Host");
					db = rs.getString("db");
					if (db == null)
						db = "";
					String command = rs.getString("Command");
					state = rs.getString("State");
					time1 = rs.getInt("Time");

					// Same totalRunTime rule as above, except that system user and event_scheduler
					// are excluded instead of root.
					if (id != 1L && (skipSysTotalRuntime == false || !(user.equals("system user") || user.equals("event_scheduler")) && (replUser == null || !user.equals(replUser))))
						totalRunTime += time1;

					byteValue = myCommand.getCommandByte(command);
					// For show processlist rows, the command bytes 28 and 7 are dropped before
					// counting. Other rows get their fields only when neither the command nor the
					// user occurs as a substring of the configured skip strings; they are still
					// counted and added either way.
					if (myVersion5) {
						if (byteValue == 28 || byteValue == 7) {
							return;
						}
						if (!conf.skip_command.contains(command) && !conf.skip_user.contains(user)) {
							row.put(DbActiveSessionPack.Mysql.id, id);
							row.put(DbActiveSessionPack.Mysql.user, user);
							row.put(DbActiveSessionPack.Mysql.host, host);
							row.put(DbActiveSessionPack.Mysql.db, db);
							row.put(DbActiveSessionPack.Mysql.command, byteValue);
							row.put(DbActiveSessionPack.Mysql.state, state);
							row.put(DbActiveSessionPack.Mysql.time, time1);
						}
					} else if (myVersion5 == false) {// from 5.1~
						row.put(DbActiveSessionPack.Mysql.id, id);
						row.put(DbActiveSessionPack.Mysql.user, user);
						row.put(DbActiveSessionPack.Mysql.host, host);
						row.put(DbActiveSessionPack.Mysql.db, db);
						row.put(DbActiveSessionPack.Mysql.command, byteValue);
						tc_id.add(id);
						tc_user.add(user);
						tc_host.add(host);
						tc_db.add(db);
						tc_command.add(byteValue);
						row.put(DbActiveSessionPack.Mysql.state, state);
						row.put(DbActiveSessionPack.Mysql.time, time1);
						tc_state.add(state);
						tc_time1.add(time1);
						// Extra columns are read under the same myMarType bits makeSql used to
						// select them: 0x2 for progress fields, version bits from 0x100 for
						// memory, rows, query id and tid, and from 0x200 for max_memory_used. When
						// xos is enabled, tid also keys the ProcessInfoMap CPU lookup.
						if ((myMarType & 0x2) != 0) {
							row.put(DbActiveSessionPack.Mysql.time_ms, rs.getFloat("time_ms"));
							row.put(DbActiveSessionPack.Mysql.stage, rs.getInt("stage"));
							row.put(DbActiveSessionPack.Mysql.max_stage, rs.getInt("max_stage"));
							row.put(DbActiveSessionPack.Mysql.progress, rs.getFloat("progress"));
							tc_time_ms.add(rs.getFloat("time_ms"));
							tc_stage.add(rs.getInt("stage"));
							tc_max_stage.add(rs.getInt("max_stage"));
							tc_progress.add(rs.getFloat("progress"));
							if ((myMarType & 0xff00) >= 0x0100) {
								row.put(DbActiveSessionPack.Mysql.memory_used, rs.getLong("memory_used"));
								row.put(DbActiveSessionPack.Mysql.examined_rows, rs.getInt("examined_rows"));
								row.put(DbActiveSessionPack.Mysql.query_id, rs.getLong("query_id"));
								int tid = rs.getInt("tid");
								row.put(DbActiveSessionPack.Mysql.tid, tid);
								tc_memory_used.add(rs.getLong("memory_used"));
								tc_examined_rows.add(rs.getInt("examined_rows"));
								tc_query_id.add(rs.getLong("query_id"));
								tc_tid.add(tid);
								if (use_xos) {
									ProcessInfoMap.ProcessInfo pi = ProcessInfoMap.get(tid);
									if (pi != null) {
										row.put(DbActiveSessionPack.Mysql.cpu_xos, pi.cpu);
										tc_cpu_xos.add(pi.cpu);
										if (debugbeginend)
											Logger.sysout("sid: " + id + " , cpu: " + (pi.cpu / 100) + '.' + String.format("%02d", pi.cpu % 100));
									}
								}
								if ((myMarType & 0xff00) >= 0x0200)
									row.put(DbActiveSessionPack.Mysql.max_memory_used, rs.getLong("max_memory_used"));
							}
						}
					}
				}
				debugStr += (id + " ");
				if ("Waiting for table flush".equals(state))
					waiting_for_table_flush_sessions++;

				// Only rows with statement text enter statistics and session tracking. Other rows
				// record hash 0 and an empty parameter in the lists.
				if (info != null && !info.isEmpty()) {
					ParsedSql psql = TraceSQL.escapeLiteral(info);
					row.put(DbActiveSessionPack.Mysql.query_hash, psql.sqlHash);
					if(save_literal_param) {
						row.put(DbActiveSessionPack.Mysql.query_param, psql.param);
					}
					tc_query_hash.add(psql.sqlHash);
					if(save_literal_param) {
						tc_query_param.add(psql.param);
					}
					if (bPeriod) {
						currSessionsMap.put(id, new Session1(id, time1, psql.sqlHash, psql.param, db, user, host));
						// Charges at most the cycle length and at most the statement's own
						// runtime. With a 5 s interval, time1 3 charges 3 s and time1 12 charges 5
						// s.
						int nInterval = (int) (intervalTime > time1 ? time1 : intervalTime);
						// Removing the id marks the session as still present, so process will not
						// report it as vanished.
						Session1 session1 = prevSessionsMap.remove(id);
						boolean bExec;
						// An execution counts when the session is new, or when its runtime grew by
						// less than delta_interval, meaning a new statement started. In that case
						// the previous statement goes to xview as finished. If delta_interval were
						// 5, a previous time1 of 30 and a current one of 35 count as the same run,
						// while a current 2 counts as a new one.
						if (session1 == null) {
							bExec = true;
						}
						else if (session1.time1 + CountCollector.delta_interval > time1) { // previous time1 + delta_interval
							bExec = true;

							if (session1.time1 >= xviewSkipSession_time) {
								xview_pid.add(session1.pid);
								xview_sqlHash.add(session1.sqlHash);
								xview_sqlParam.add(session1.sqlParam);
								xview_time1.add(session1.time1);
								xview_db.add(session1.db);
								xview_user.add(session1.user);
								xview_host.add(session1.host);
							}
						}
						else {
							bExec = false;
						}
						sqlStatSum(SqlStatTag.DB, db, psql.sqlHash, nInterval, time1, bExec);
						sqlStatSum(SqlStatTag.USER, user, psql.sqlHash, nInterval, time1, bExec);
						// The port suffix is cut for host statistics only, so 'hostA:5123' becomes
						// 'hostA'. The pack row keeps the full value, and a null host becomes
						// empty here, after the db and user sums are taken.
						if (host == null) {
							host = "";
						} else {
							int colonIdx = host.indexOf(':');
							host = (colonIdx == -1 ? host : host.substring(0, colonIdx));
						}

						sqlStatSum(SqlStatTag.HOST, host, psql.sqlHash, nInterval, time1, bExec);
						sqlStatSum_TC(psql.sqlHash, db, user, host, nInterval, time1, bExec);
					}
				} else {
					tc_query_hash.add(0L);
					if(save_literal_param) {
						tc_query_param.add("");
					}
				}
				// Rows are grouped in the pack by db name, which is empty when the column was
				// NULL.
				actPack.add(db, row);

				// Counts rows whose runtime is at or above long_run_session_sec.
				if (time1 >= longRunSessionSec)
					longRunSessions++;
				activeSessions++;
			}
		}); // end of sqlActiveSession
		tc_xview.put("pid", xview_pid);
		tc_xview.put("query_hash", xview_sqlHash);
		tc_xview.put("query_param", xview_sqlParam);
		tc_xview.put("time1", xview_time1);
		tc_xview.put("db", xview_db);
		tc_xview.put("user", xview_user);
		tc_xview.put("host", xview_host);

		tc.put("id", tc_id);
		tc.put("@id", tc_id);
		tc.put("user", tc_user);
		tc.put("host", tc_host);
		tc.put("db", tc_db);
		tc.put("command", tc_command);
		tc.put("state", tc_state);
		tc.put("os_id", tc_os_id);
		tc.put("cpu_xos", tc_cpu_xos);
		tc.put("thread_id", tc_thread_id);
		tc.put("type", tc_type);
		tc.put("name", tc_name);
		tc.put("connection_type", tc_connection_type);
		tc.put("time1", tc_time1);
		tc.put("query_hash", tc_query_hash);
		if(save_literal_param) {
			tc.put("query_param", tc_query_param);
		}
		tc.put("time_ms", tc_time_ms);
		tc.put("stage", tc_stage);
		tc.put("max_stage", tc_max_stage);
		tc.put("progress", tc_progress);
		tc.put("memory_used", tc_memory_used);
		tc.put("examined_rows", tc_examined_rows);
		tc.put("query_id", tc_query_id);
		tc.put("tid", tc_tid);
		tc.put("max_memory_used", tc_max_memory_used);

		// If the recorded self session was not met this cycle, the id is cleared here and in
		// DbInfo so the next query searches for it again.
		if (!skipped) {
			skip_sid = 0L;
			DbInfo.skip_sidL = 0L;
		}
	}

	/**
	 * The key is the tag char joined to the name: 'B' and 'shop' give 'Bshop', and a null user
	 * gives 'Unull' through string concatenation. Elapsed and max change only when nInterval is
	 * positive, while the execution count changes independently.
	 */
	private static void sqlStatSum(char tag, String keyName, int sqlHash, int nInterval, int runTime, boolean bExec) {
		// sqlStatsMap key: tag + keyName, sqlStatMap key: sqlHash
		SqlStats sqlStats = sqlStatsMap.intern(tag + keyName);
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
	}

	/**
	 * Same accumulation, keyed by hashes of db, user and host. Each call also registers the name
	 * text for those hashes with DataTextAgent.
	 */
	private static void sqlStatSum_TC(int sqlHash, String dbName, String userName, String hostName, float nInterval, int runTime, boolean bExec) {

		int db = HashUtil.hash(dbName);
		int user = HashUtil.hash(userName);
		int host = HashUtil.hash(hostName);

		SqlStatSSHKey sshKey = new SqlStatSSHKey(sqlHash, db, user, host);
		SqlStat sqlStat = sshKeyMap.get(sshKey);

		if (sqlStat == null) {
			sqlStat = new SqlStat();
			sshKeyMap.put(sshKey, sqlStat);
		}

		if (nInterval > 0.0) {
			sqlStat.nElapse += nInterval;
			if (sqlStat.nMax < runTime)
				sqlStat.nMax = runTime;
		}

		if (bExec)
			sqlStat.nExec++;

		DataTextAgent.DB_SQLSTAT_NAME.add(db, dbName);
		DataTextAgent.DB_SQLSTAT_NAME.add(user, userName);
		DataTextAgent.DB_SQLSTAT_NAME.add(host, hostName);

	}

	/**
	 * Builds one DbSqlStatPack from the keys whose first char equals kind, dropping that char:
	 * 'Bshop' is sent as 'shop' under the given tag. It reads sqlStatsMap, so it must run before
	 * process swaps the maps.
	 */
	protected void send(String[] keyNames, short tag, char kind, long time) {
		DbSqlStatPack p = new DbSqlStatPack();
		p.tag = tag;
		for (int i = 0; i < keyNames.length; i++) {
			if (keyNames[i].charAt(0) == kind) {
				SqlStats sqlStats = sqlStatsMap.get(keyNames[i]);
				p.put(keyNames[i].substring(1), toList(sqlStats.sqlStatMap));
			}
		}
		p.time = time;
		DataPackSender.send(p);
	}

	protected void send_TC(long time) {
		ListValue sqlHash_list = new ListValue();
		ListValue sql_elapse_list = new ListValue();
		ListValue sql_elapse_max_list = new ListValue();
		ListValue sql_execute_cnt_list = new ListValue();
		ListValue db_list = new ListValue();
		ListValue user_list = new ListValue();
		ListValue host_list = new ListValue();
		ListValue id_list = new ListValue();

		TagCountPack tc = new TagCountPack();
		tc.time = time;
		tc.category = "db_mysql_sqlstat";
		tc.putTag("oname", DbInfo.oname);
		tc.putTag("!rectype", 2L);
		Iterator<SqlStatSSHKey> keys = sshKeyMap.keySet().iterator();

		while (keys.hasNext()) {
			SqlStatSSHKey sshKey = keys.next();
			int id = sshKey.hashCode();
			id_list.add(id);
			sqlHash_list.add(sshKey.sqlHash);
			db_list.add(sshKey.db);
			user_list.add(sshKey.user);
			host_list.add(sshKey.host);
			sql_elapse_list.add(sshKeyMap.get(sshKey).nElapse);
			sql_elapse_max_list.add(sshKeyMap.get(sshKey).nMax);
			sql_execute_cnt_list.add(sshKeyMap.get(sshKey).nExec);
			ndebugsqlstatcnt++;
		}
		tc.put("@id", id_list);
		tc.put("query_hash", sqlHash_list);
		tc.put("elapsed_time", sql_elapse_list);
		tc.put("elapsed_max", sql_elapse_max_list);
		tc.put("execute_count", sql_execute_cnt_list);
		tc.put("datname", db_list);
		tc.put("usename", user_list);
		tc.put("client_hostname", host_list);
		DataPackSender.send(tc);
	}

	/**
	 * Converts one SqlStats map into per-hash rows in the DbSqlStatPack layout.
	 */
	private IntKeyLinkedMap<IntMapValue> toList(IntKeyLinkedMap<SqlStat> rec) {
		IntKeyLinkedMap<IntMapValue> out = new IntKeyLinkedMap<IntMapValue>();
		IntEnumer en = rec.keys();
		while (en.hasMoreElements()) {
			int sqlHash = en.nextInt();
			SqlStat stat = rec.get(sqlHash);

			IntMapValue r = new IntMapValue();
			r.put(DbSqlStatPack.Mysql.sqlHash, sqlHash);
			r.put(DbSqlStatPack.Mysql.sql_elapse, stat.nElapse);
			r.put(DbSqlStatPack.Mysql.sql_elapse_max, stat.nMax);
			r.put(DbSqlStatPack.Mysql.sql_execute_cnt, stat.nExec);
			out.put(sqlHash, r);
		}
		return out;
	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack tc[]) {
	}

	/**
	 * Key prefix chars shared by sqlStatSum and send, which selects keys by their first char.
	 */
	public interface SqlStatTag {
		static char DB = 'B';
		static char USER = 'U';
		static char HOST = 'H';
	}

}
