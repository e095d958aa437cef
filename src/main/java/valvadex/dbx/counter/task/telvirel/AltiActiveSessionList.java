/*
 * Collects, on each counter tick, the lock-wait pairs and the active sessions of the monitored
 * database through DaoProxy queries, and ships them as packs and tag-count records through
 * DataPackSender. Each process call first refreshes metadata on a 10-minute check: counter names,
 * stat numbers, and in the list variant tablespace names. It then reads lock waits, turns the
 * holder session ids into extra bind parameters for the session query, and calls getActiveSession.
 * getActiveSession keeps alternating per-session snapshots in static maps, so each tick can
 * compute per-session stat deltas and detect executions that finished, restarted or changed SQL.
 * Per-SQL totals are accumulated by sqlStatSum and sqlStatSum_TC and sent every five minutes,
 * after which the accumulating maps are switched and cleared.
 */
package valvadex.dbx.counter.task.telvirel;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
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

public class AltiActiveSessionList implements IDBCounterTask {

	/**
	 * Tags the agent's own connection with the module marker so the session query can recognise
	 * and skip it; it is executed only when skip_valvadex is set and altiVer is at least 70100.
	 */
	static String sqlSetModule = "execute set_module('ValvaDex8D#',null)";

	/**
	 * Looks up the seqnum of five named session statistics; the rows fill idxStat1..idxStat5 on
	 * the first metadata pass and are then formatted into sqlActiveSession_sesstat_2.
	 */
	static String sqlIndex = "select seqnum,name from v$statname where name in('data page gets','data page read','memory table access count','rebuild count','execute success count')";
	/**
	 * Stat numbers for the five names in sqlIndex, in the order data page gets, data page read,
	 * memory table access count, rebuild count, execute success count; each stays 0 until sqlIndex
	 * returns its name, and each picks the slot for a v$sesstat row in getActiveSession.
	 */
	static int idxStat1 = 0;
	static int idxStat2 = 0;
	static int idxStat3 = 0;
	static int idxStat4 = 0;
	static int idxStat5 = 0;
	
	/**
	 * Pairs each waiting transaction's session (column 1) with the session of the transaction it
	 * waits for (column 5) through v$lock_wait; this form returns eight columns, with
	 * wait_for_trans_id in column 6.
	 */
	static String sqlLock="select t1.session_id,l1.lock_desc,l1.lock_item_type,l1.tbs_id,\n" + 
			"t2.session_id,w.wait_for_trans_id,l2.lock_desc,l2.lock_item_type\n" + 
			"from v$lock_wait w,v$lock l1,v$lock l2,v$transaction t1,v$transaction t2\n" + 
			"where w.trans_id=l1.trans_id and w.wait_for_trans_id=l2.trans_id\n" + 
			"and l1.trans_id=t1.id and l2.trans_id=t2.id";
	/**
	 * Seven-column variant chosen when tablespace_lock is configured: the same lock-wait pairs
	 * plus, through union all, every pairing of transactions that both hold a TBS lock item.
	 */
	static String sqlLock2="select t1.session_id,l1.lock_desc,l1.lock_item_type,l1.tbs_id,\n" + 
			"      t2.session_id,l2.lock_desc,l2.lock_item_type\n" + 
			"      from v$lock_wait w,v$lock l1,v$lock l2,v$transaction t1,v$transaction t2\n" + 
			"      where w.trans_id=l1.trans_id and w.wait_for_trans_id=l2.trans_id\n" + 
			"      and l1.trans_id=t1.id and l2.trans_id=t2.id\n" + 
			"union all\n" + 
			"select t1.session_id,l1.lock_desc,l1.lock_item_type,l1.tbs_id,\n" + 
			"      t2.session_id,l2.lock_desc,l2.lock_item_type\n" + 
			"      from v$lock l1,v$lock l2,v$transaction t1,v$transaction t2\n" + 
			"	where l1.LOCK_ITEM_TYPE = 'TBS' and l2.LOCK_ITEM_TYPE = 'TBS'\n" + 
			"and l1.trans_id=t1.id and l2.trans_id=t2.id";
	/**
	 * Holder session ids from the current tick's lock rows, cleared before each lock read and
	 * turned into bind parameters for the active-session query.
	 */
	static LinkedList<Integer> holderPidList = new LinkedList<Integer>();
	/**
	 * Number of lock rows read this tick; reported as lock_wait_sessions, and when above 0 it
	 * triggers sending the lock packs.
	 */
	static int lockCount = 0;
	/**
	 * Integer bind parameters (type 2) for the holder ids, rebuilt on every tick in the same order
	 * as the placeholders appended to sqlActiveSession.
	 */
	public static LinkedList<DaoProxy.sqlParam> holderPidParam = new LinkedList<DaoProxy.sqlParam>();
	
	/**
	 * Session query of the current tick: sqlActiveSession1, the optional holder clause, then
	 * sqlActiveSession2, which closes the parenthesis opened before task_state='EXECUTING'.
	 */
	static String sqlActiveSession;
	/**
	 * Joins each session to its current statement and computes curtime in seconds inside the same
	 * query, so elapse_time is a difference of two values both taken from the database side; the
	 * comment marker after select is what older servers are matched on to find the agent's own
	 * session.
	 */
	static String sqlActiveSession1 = "select /* ValvaDex8D#1 */ s.*\n" + 
			",t.seqnum,t.event,t.p1,t.p2,t.p3,t.wait_time,t.second_in_time,cast(curtime as integer) curtime,query_start_time,t.query\n" + 
			"from v$session s,v$statement t\n" + 
			",(select to_number(sysdate - to_date('1970-01-01 09:00:00','yyyy-mm-dd hh24:mi:ss'))*60*60*24 as curtime from dual) cur\n" + 
			"where s.current_stmt_id=t.id\n" + 
			"and (task_state='EXECUTING'";

	static String sqlActiveSession2 = ")";

	/**
	 * Prefix of the per-session statistics query; getActiveSession appends one placeholder per
	 * accepted sid and then sqlActiveSession_sesstat_2.
	 */
	static String sqlActiveSession_sesstat = "select sid,seqnum,value from v$sesstat\n" + 
			"where sid in (";
	/**
	 * Closing part of the statistics query with the five stat numbers filled in; it stays null
	 * until the first metadata pass formats sqlActiveSession_sesstat_2_SRC.
	 */
	static String sqlActiveSession_sesstat_2;
	static String sqlActiveSession_sesstat_2_SRC = ")\n" + 
				"and seqnum in (%d,%d,%d,%d,%d)";
	static String sqlActiveSession_sesstat_Param = "select ? from dual";
	
	/**
	 * Read on each day change by the list variant of process, mapping tablespace ids to names for
	 * the lock records.
	 */
	static String sqlTablespace = "select id,name from v$tablespaces";
	
	/**
	 * Lock query fixed once by the constructor; the lock callbacks compare it by reference with
	 * sqlLock to choose column positions.
	 */
	static String sqlLockFinal;
	
	/**
	 * Integer bind parameters for the statistics query, one per accepted sid, in
	 * activeSessionSidList order.
	 */
	private static LinkedList<DaoProxy.sqlParam> sidParam = new LinkedList<DaoProxy.sqlParam>();

	/**
	 * Tablespace id to name, filled by sqlTablespace; entries are only added or overwritten in
	 * this class, and ids not in it get an empty name in the lock records.
	 */
	private static IntKeyMap<String> tablespaceNames = new IntKeyMap<String>();

	/**
	 * Running totals for one SQL hash under one grouping key over a five-minute window: nElapse
	 * and nWait are summed seconds of sampled run time, nMax the longest elapse seen, nExec the
	 * ticks that detected a new execution, and stat1..stat5 the summed stat deltas.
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
		long stat5 = 0;

		SqlStat() {
		}
	}

	/**
	 * Snapshot of one session kept from one tick to the next: its elapse_time, cumulative stat
	 * values and SQL, plus the text fields used when the session is reported in the xview record.
	 */
	static class Session1 {
		int pid;
		int sqlHash;
		String sqlParam;
		int elapse_time;
		long stat1;
		long stat2;
		long stat3;
		long stat4;
		long stat5;
		String db;
		String username;
		String comm_name;
		String client_app;
		String module;

		Session1(int pidValue, int sqlHashValue, String sqlParamValue, int elapse_timeValue, long stat1Value,
				long stat2Value, long stat3Value, long stat4Value, long stat5Value, String dbValue, String usernameValue,
				String comm_nameValue, String client_appValue, String moduleValue) {
			pid = pidValue;
			sqlHash = sqlHashValue;
			sqlParam = sqlParamValue;
			elapse_time = elapse_timeValue;
			stat1 = stat1Value;
			stat2 = stat2Value;
			stat3 = stat3Value;
			stat4 = stat4Value;
			stat5 = stat5Value;
			db = dbValue;
			username = usernameValue;
			comm_name = comm_nameValue;
			client_app = client_appValue;
			module = moduleValue;
		}
	}

	/**
	 * Composite key for sshKeyMap made of the SQL hash and the HashUtil hashes of db, username,
	 * comm_name, client_app and module; equals compares all six fields, so equal combinations
	 * share one SqlStat.
	 */
	static class SqlStatSSHKey {
		private int sqlHash;
		private int db;
		private int username;
		private int comm_name;
		private int client_app;
		private int module;
		
		SqlStatSSHKey(int sqlHashValue, int dbValue, int usernameValue, int comm_nameValue, int client_appValue,
				int moduleValue) {
			sqlHash = sqlHashValue;
			db = dbValue;
			username = usernameValue;
			comm_name = comm_nameValue;
			client_app = client_appValue;
			module = moduleValue;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			SqlStatSSHKey other = (SqlStatSSHKey) o;
			return other.sqlHash == sqlHash && other.db == db && other.username == username
					&& other.comm_name == comm_name && other.client_app == client_app && other.module == module;
		}

		@Override
		public int hashCode() {
			// Objects.hash over the same six fields keeps hashCode consistent with equals.
			return Objects.hash(sqlHash, db, username, comm_name, client_app, module);
		}
	}

	/**
	 * Two snapshot maps alternated by periodic getActiveSession calls: currSessionsMap receives
	 * this tick's sessions while prevSessionsMap holds the previous tick's. Example: with
	 * sessionsMapIdx 0, curr becomes sessionsMap1 and prev sessionsMap0; the next call reverses
	 * them, and since prev is cleared at the end of each call, each map is empty when it becomes
	 * current.
	 */
	private static IntKeyMap<Session1> sessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> sessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> currSessionsMap;
	private static IntKeyMap<Session1> prevSessionsMap;
	private static int sessionsMapIdx = 0;
	/**
	 * ptime of the last periodic snapshot; compared with reqPrevSessionTime to choose which
	 * previous map a delta is taken against, and used to throttle request calls.
	 */
	private static long prevSessionTime = 0;

	/**
	 * Second alternating pair used only when getActiveSession runs with bPeriod false, so such
	 * calls leave the periodic pair untouched.
	 */
	private static IntKeyMap<Session1> reqSessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqSessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqCurrSessionsMap;
	private static IntKeyMap<Session1> reqPrevSessionsMap;
	private static int reqSessionsMapIdx = 0;
	private static long reqPrevSessionTime = 0;

	/**
	 * Result for one session in the current periodic tick: nInterval is the seconds credited this
	 * tick, bExec whether a new execution was detected, bWait whether a real wait event was
	 * reported.
	 */
	static class Session2 {
		int id;
		int nInterval;
		boolean bExec;
		boolean bWait;
		int sqlHash;
		String sqlParam;
	}

	/**
	 * SqlStat per composite key for the tag-count SQL statistics; filled by sqlStatSum_TC and
	 * cleared after each five-minute send.
	 */
	private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<SqlStatSSHKey, SqlStat>();
	
	/**
	 * Per-hash SqlStat map for one tag-plus-key string, created on demand by the create override
	 * of sqlStatsMap0 and sqlStatsMap1.
	 */
	public static class SqlStats {
		private IntKeyLinkedMap<SqlStat> sqlStatMap = new IntKeyLinkedMap<SqlStat>(10001, 1).setMax(1001);
	}

	/**
	 * Two buffers for the per-tag statistics; sqlStatsMap points at the one being filled, and
	 * intern calls create when it meets an unknown key.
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
	 * Starts on sqlStatsMap0; after each five-minute send it switches to the other buffer and
	 * clears that one, so the buffer just sent keeps its data until the following switch.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;
	private int sqlStatsMapIdx = 0;

	/**
	 * Sids of the rows accepted in the current session read, in row order; the statistics query is
	 * built from them.
	 */
	static LinkedList<Integer> activeSessionSidList = new LinkedList<Integer>();
	/**
	 * Session2 per sid for the current tick, cleared at the start of each getActiveSession call; a
	 * sid is absent when its row had no query text or the call was not periodic.
	 */
	private static IntKeyMap<Session2> session2Map = new IntKeyMap<Session2>();
	/**
	 * Five-minute unit of the last SQL statistics send; the constructor seeds it from construction
	 * time, so the first send happens once the unit advances.
	 */
	private static long lLastSqlStat = 0L;
	private static int ndebugsqlstatcnt;

	/**
	 * Time of the previous process call in ms; intervalTime is the gap to it in whole seconds.
	 */
	private long last_time = 0l;

	/**
	 * True until the first metadata pass runs sqlIndex; init sets it back, so a re-init loads the
	 * stat numbers again.
	 */
	private static boolean firstLoad = true;
	/**
	 * Metadata passes done since the last day change; counter names are sent on the first three
	 * 10-minute checks of each day, and the value 1 also makes the next query build log the
	 * session query text.
	 */
	private static int first = 0;
	/**
	 * ptime of the last 10-minute metadata check; 0 after init, so the next process call always
	 * runs it.
	 */
	private static long last_check = 0;
	private static long last_date = 0;
	/**
	 * When set, the agent's own session is kept out of the results; skip_sid caches its sid once
	 * found, and skipped records whether that session was seen in the current read.
	 */
	private static boolean skip_valvadex = false;
	private static int skip_sid = 0;
	private static boolean skipped = false;
	/**
	 * One-line summary of lock pairs and session ids built up during each tick and logged at its
	 * end.
	 */
	private static String debugStr;
	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	/**
	 * Nonzero only in the one-minute timing mode, where it counts ticks: it starts at 1, and the
	 * tick that finds it at 21 turns every debug flag off, after 20 timed ticks.
	 */
	private static int debugtimingperiod = 0;
	/**
	 * Cleared by the constructor when conf.sesstat is false; the statistics query is then skipped
	 * and the rows carry no stat fields.
	 */
	private static boolean use_sesstat = true;
	/**
	 * Per-tick counters reset at the start of each process call and copied into the counter pack
	 * afterward; getActiveSession adds to active_sessions, total_elapse_time,
	 * long_running_sessions and wait_sessions.
	 */
	private static int active_sessions = 0;
	private static int total_sessions = 0;
	private static int total_elapse_time = 0;
	private static int long_running_sessions = 0;
	private static int wait_sessions = 0;
	private static int pq_sessions = 0;
	/**
	 * seqnum of the 'no wait event' event, learned from the first row that reports it and kept
	 * from then on; -1 until then.
	 */
	private static int no_event_no = -1;
	private static int long_running_session_sec = 10;
	/**
	 * Server version number from AltiInfo.version, compared with 60300, 60500 and 70100 to decide
	 * which columns are read; 60100 until the constructor runs.
	 */
	private static int altiVer = 60100;
	private static int alti_opt = 0;
	
	/**
	 * Minimum elapse_time in seconds for a session that disappeared to be reported in the xview
	 * record.
	 */
	private static int xviewSkipSession_time = 0;
	/**
	 * Columns of the xview record, recreated on every getActiveSession call; each position
	 * describes a previous execution that ended, restarted, began within the interval or changed
	 * SQL.
	 */
	static ListValue xview_id = null;
	static ListValue xview_sql_hash = null;
	static ListValue xview_sql_param = null;
	static ListValue xview_elapse_time = null;
	static ListValue xview_db = null;
	static ListValue xview_username = null;
	static ListValue xview_comm_name = null;
	static ListValue xview_client_app = null;
	static ListValue xview_module = null;
	private static boolean do_reset = true;

	/**
	 * Single-character prefixes placed before the key text in sqlStatsMap keys; send filters on
	 * the first character to split one map into per-dimension packs.
	 */
	public interface SqlStatTag {
		char DB = 'B';
		char USERNAME = 'U';
		char COMM_NAME = 'C';
		char CLIENT_APP = 'P';
		char MODULE = 'M';
	}

	/**
	 * Reads the configuration once into static fields: debug bits, sesstat use, thresholds and
	 * server version, and fixes the lock query variant. Example: the debugTiming1Min bit sets
	 * debugtimingperiod to 1 so timing switches itself off, while debugTiming alone keeps it on.
	 */
	public AltiActiveSessionList() {
		
		this.last_time = DateUtil.currentTime();
		lLastSqlStat = DateUtil.getFiveMinUnit(last_time);

		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		
		if (!conf.sesstat) {
			use_sesstat = false;
			Logger.sysout("sesstat = false");
		}
		long_running_session_sec = conf.long_run_session_sec;
		skip_valvadex = conf.skip_valvadex_session;
		alti_opt = conf.alti_opt;
		altiVer = AltiInfo.version;
		xviewSkipSession_time = conf.xview_min_sec;
		
		if (conf.tablespace_lock) {
			sqlLockFinal = sqlLock2;
		} else {
			sqlLockFinal = sqlLock;
		}
	}

	/**
	 * Resets the metadata schedule, so the next process call resends counter names, reloads stat
	 * numbers and searches again for the agent's own session.
	 */
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
		firstLoad = true;
		skip_sid = 0;

	}

	/**
	 * Tag-count packs alone get no work from this task.
	 */
	@Override
	public void process(TagCountPack p) {
	}

	/**
	 * Runs one tick: resets the counters, refreshes metadata when due, reads lock waits, builds
	 * the session query with the holder ids, collects sessions into the counter pack, and every
	 * five minutes sends the SQL statistics. The lock read must come before the session read,
	 * since its holders become bind parameters of the session query.
	 */
	@Override
	public void process(DbRealCounterPack p) {
		active_sessions=0;
		total_sessions=0;
		total_elapse_time=0;
		long_running_sessions=0;
		wait_sessions=0;
		pq_sessions=0;

		// Milliseconds into the current hour, counted from the epoch. A tick within the first 20 s
		// resets the SQL text cache once, and any later tick re-arms it. Example: ticks at
		// hh:00:05 and hh:00:15 reset only once, and hh:00:25 re-arms for the next hour.
		long today_1H = p.time % (3600 * 1000L);
		
		if(today_1H <= 20  * 1000L) {
			if(do_reset) {
				do_reset = false;
				TraceSQL.resetText();
				Logger.sysout("===== TraceSQL.resetText()");
			}
		} else {
			do_reset = true;
		}
		// Metadata check at most once every 600,000 ms. Example: last_check 0 makes the first call
		// qualify, and a call 400 s after a check does not.
		if (p.time - last_check > 600 * 1000) {
			last_check = p.time;
			// Day number of DateUtil.now() taken as epoch milliseconds and shifted forward 15
			// minutes, so the counter rolls over 15 minutes before each 86,400,000 ms boundary and
			// restarts first.
			long today = (DateUtil.now() + 900 * 1000) / 86400000L;
			if (last_date != today) {
				last_date = today;
				first = 0;
			}
			// Counter names and units go out on three consecutive checks per day, roughly 30
			// minutes at the 10-minute spacing.
			if (first < 3) {
				first++;

				Logger.sysout("===== alti active session index send");

				// Each send callback registers a counter key's name, and its unit when present,
				// with DataTextAgent; the flush later in the tick ships them.
				DbActiveSessionPack.Telvirel_2.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
				DbLockInfoPack.Telvirel_2.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

				DbSqlStatPack.Telvirel_2.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

				if (firstLoad) {
					firstLoad = false;
					// Tags the connection before any session read, so the marker can already be
					// found in the module column.
					if ((skip_valvadex) && (altiVer >= 70100)) {
						DaoProxy.execute(sqlSetModule);
					}
					// Reads the five stat numbers; a name the query does not return leaves its
					// index at 0.
					DaoProxy.read1(sqlIndex, new H2<String, ResultSet>() {
						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							int statNo = rs.getInt(1);
							String statName = rs.getString(2);
							Logger.sysout("load sesstat name : " + statName);
							if (statName.equals("data page gets")) {
								idxStat1 = statNo;
							} else if (statName.equals("data page read")) {
								idxStat2 = statNo;
							} else if (statName.equals("memory table access count")) {
								idxStat3 = statNo;
							} else if (statName.equals("rebuild count")) {
								idxStat4 = statNo;
							} else if (statName.equals("execute success count")) {
								idxStat5 = statNo;
							} 
						}
					});
					Logger.sysout("sesstat idx : " + idxStat1 + " , " + idxStat2 + " , " + idxStat3 + " , " + idxStat4
							+ " , " + idxStat5);
					// Has to run before any statistics query is built, because getActiveSession
					// appends this text to it.
					sqlActiveSession_sesstat_2 = String.format(sqlActiveSession_sesstat_2_SRC, idxStat1, idxStat2,
							idxStat3, idxStat4, idxStat5);
				}
			}
		}

		// Each lock row goes both into a DbLockInfoPack and, as one entry in each parallel list,
		// into a tag-count pack.
		DbLockInfoPack lockInfoPack = new DbLockInfoPack();
		lockInfoPack.time = p.time;
		lockInfoPack.oid = p.oid;
		lockInfoPack.pcode = p.pcode;
		
		TagCountPack tc_lock = new TagCountPack();
		tc_lock.time = p.time;
		tc_lock.category = "db_telvirel_lockinfo";

		tc_lock.putTag("oname", DbInfo.oname);

		ListValue tc_holder_desc = new ListValue();
		ListValue tc_holder_id = new ListValue();
		ListValue tc_holder_type = new ListValue();
		ListValue tc_waiter_id = new ListValue();
		ListValue tc_waiter_desc = new ListValue();
		ListValue tc_waiter_type = new ListValue();
		ListValue tc_tbs_id = new ListValue();
	
		// Seconds since the previous tick, truncated; it caps the per-session interval credited in
		// getActiveSession. Example: ticks 5,400 ms apart give 5.
		long intervalTime = (p.time - this.last_time) / 1000;
		this.last_time = p.time;
		String strTime = "";
		lockCount = 0;
		holderPidList.clear();
		// With debug begin/end on, debugStr starts without a time stamp and goes to printlnf;
		// otherwise it is prefixed with the tick time as HH:mm:ss and logged through sysout.
		if (debugbeginend) {
			debugStr = "Lock: ";
			if (debugtiming) {
				if ((debugtimingperiod > 0) && (debugtimingperiod++ > 20)) {
					debugbeginend = false;
					debugtiming = false;
					debugdetail = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA904", "AltiActive Session lock begin");
				}
			} else {
				Logger.printlnf("WA904", "AltiActive Session lock begin");
			}
		} else {
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			strTime = sdfDate.format(p.time);
			debugStr = "[" + strTime + "] Lock: ";
		}
		// Each row is one waiter/holder pair; a holder blocking several waiters is added to
		// holderPidList once per row.
		DaoProxy.read1(sqlLockFinal,new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				IntMapValue row = new IntMapValue();
				int waiter_pid = rs.getInt(1);
				String lock_desc = rs.getString(2);
				String holder_type = rs.getString(3);
				int tbs_id = rs.getInt(4);
				int holder_pid = rs.getInt(5);
				// l2.lock_desc and l2.lock_item_type: columns 7 and 8 in sqlLock's eight-column
				// layout, 6 and 7 in sqlLock2's seven-column one.
				String waiter_desc = rs.getString(sqlLockFinal == sqlLock ? 7 : 6);
				String waiter_type = rs.getString(sqlLockFinal == sqlLock ? 8 : 7);
				holderPidList.add(holder_pid);

				debugStr += (lock_desc + ":" + waiter_pid + ":" + holder_pid + ", ");

				row.put(DbLockInfoPack.Telvirel_2.holder_id, holder_pid);
				row.put(DbLockInfoPack.Telvirel_2.holder_desc, lock_desc);
				row.put(DbLockInfoPack.Telvirel_2.holder_type, holder_type);
				row.put(DbLockInfoPack.Telvirel_2.waiter_id, waiter_pid);
				row.put(DbLockInfoPack.Telvirel_2.waiter_desc, waiter_desc);
				row.put(DbLockInfoPack.Telvirel_2.waiter_type, waiter_type);
				row.put(DbLockInfoPack.Telvirel_2.tbs_id, tbs_id);

				lockInfoPack.add("", row);
				
				tc_holder_id.add(holder_pid);
				tc_holder_desc.add(lock_desc);
				tc_holder_type.add(holder_type);
				tc_waiter_id.add(waiter_pid);
				tc_waiter_desc.add(waiter_desc);
				tc_waiter_type.add(waiter_type);
				tc_tbs_id.add(tbs_id);
				
				lockCount++;
			}
		});
		tc_lock.put("holder id",tc_holder_id);
		tc_lock.put("holder desc",tc_holder_desc);
		tc_lock.put("holder type",tc_holder_type);
		tc_lock.put("waiter id",tc_waiter_id);
		tc_lock.put("waiter desc",tc_waiter_desc);
		tc_lock.put("waiter type",tc_waiter_type);
		tc_lock.put("tbs_id",tc_tbs_id);
	
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA905",
					"AltiActive Session lock end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		}
		// Lock packs are sent only when at least one pair was read, while lock_wait_sessions is
		// always written, 0 on a quiet tick.
		if (lockCount > 0) {
			if (!debugbeginend) {
				Logger.sysout(debugStr);
			}
			DataPackSender.send(lockInfoPack);
			DataPackSender.send(tc_lock);
		}
		p.put("", DbRealCounterPack.Telvirel_2.lock_wait_sessions, lockCount);
		// Builds the holder clause with one placeholder per holder. Example: holders 7 and 9 give
		// " or s.id in (?,?)" with integer parameters 7 and 9, so the condition becomes
		// (task_state='EXECUTING' or s.id in (?,?)) and lock holders are listed even when they are
		// not executing. With no holders the clause is empty.
		Iterator<Integer> it = holderPidList.iterator();
		String holderPid = "";
		holderPidParam.clear();
		if (it.hasNext()) {
			holderPid = " or s.id in (";
			for (;;) {
				holderPid += '?';
				DaoProxy.sqlParam param = new DaoProxy.sqlParam();
				param.type = 2;
				param.n = it.next();
				holderPidParam.add(param);
				if (it.hasNext()) {
					holderPid += ',';
				} else {
					break;
				}
			}
			holderPid += ')';
		}

		sqlActiveSession = sqlActiveSession1 + holderPid + sqlActiveSession2;
		// The built query is logged once, on the first build after a metadata pass has set first
		// to 1.
		if (first == 1) {
			first++;
			Logger.sysout(sqlActiveSession);
		}

		DbActiveSessionPack actPack = new DbActiveSessionPack();
		actPack.time = p.time;
		actPack.oid = p.oid;
		actPack.pcode = p.pcode;
		
		TagCountPack tc = new TagCountPack();
		tc.time = p.time;
		tc.category = "db_telvirel_active_session";
		tc.putTag("oname", DbInfo.oname);
		
		if (debugbeginend) {
			Logger.printlnf("WA906", "AltiActive Session list begin");
			debugStr = "Session: ";
			if (debugtiming) {
				timeElapse = System.currentTimeMillis();
			}
		} else {
			debugStr = "[" + strTime + "] Session: ";
		}
		// bPeriod true selects the periodic snapshot pair and the path that classifies executions
		// and feeds the SQL statistics.
		getActiveSession(p.time, holderPidParam, actPack,intervalTime,true,tc);
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA907",
					"AltiActive Session list end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		} else {
			Logger.sysout(debugStr);
		}
		// Names registered during this tick are flushed ahead of the packs sent next.
		DataTextAgent.getInstance().flush();
		DataPackSender.send(actPack);
		DataPackSender.send(tc);
		p.put("", DbRealCounterPack.Telvirel_2.active_sessions,active_sessions);
		p.put("", DbRealCounterPack.Telvirel_2.total_sessions,total_sessions);
		p.put("", DbRealCounterPack.Telvirel_2.total_elapse_time,total_elapse_time);
		p.put("", DbRealCounterPack.Telvirel_2.long_running_sessions,long_running_sessions);
		p.put("", DbRealCounterPack.Telvirel_2.wait_sessions,wait_sessions);
		p.put("", DbRealCounterPack.Telvirel_2.pq_sessions,pq_sessions);
	
		// Five-minute send: once the five-minute unit of p.time moves past the last one, one
		// DbSqlStatPack per tag and the tag-count statistics are sent, then the buffers switch and
		// sshKeyMap is cleared so the next window starts from zero.
		long lFive = DateUtil.getFiveMinUnit(p.time);
		if (lFive > lLastSqlStat) {
			lLastSqlStat = lFive;
			ndebugsqlstatcnt = 0;
			if (debugtiming) {
				timeElapse = System.currentTimeMillis();
			}
			String[] keyNames = sqlStatsMap.keyArray();

			send(keyNames, (short) 1, SqlStatTag.DB, p.time);
			send(keyNames, (short) 2, SqlStatTag.USERNAME, p.time);
			send(keyNames, (short) 3, SqlStatTag.COMM_NAME, p.time);
			send(keyNames, (short) 4, SqlStatTag.CLIENT_APP, p.time);
			send(keyNames, (short) 5, SqlStatTag.MODULE, p.time);
			send_TC(p.time);
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.sysout("===== Sql Stat: cnt (" + ndebugsqlstatcnt + ")  time : " + p.time
					+ (debugtiming ? ("  elapse: " + timeElapse) : ""));
			if (sqlStatsMapIdx == 0) {
				sqlStatsMapIdx = 1;
				sqlStatsMap = sqlStatsMap1;
			} else {
				sqlStatsMapIdx = 0;
				sqlStatsMap = sqlStatsMap0;
			}
			sqlStatsMap.clear();
			sshKeyMap.clear();
		}
	}

	/**
	 * Reads active and lock-holding sessions with sqlParams bound to the holder placeholders, adds
	 * one row per session to actPack and one entry per list to tc, and updates the shared
	 * counters. It then reads cumulative session statistics, turns them into per-tick deltas
	 * against the previous snapshot, feeds sqlStatSum and sqlStatSum_TC, stores this tick's
	 * snapshot and sends finished executions in an xview pack. Callers build sqlActiveSession
	 * first; with bPeriod false the request pair is used, and the call returns without reading
	 * when either previous snapshot is under a second old.
	 */
	public static void getActiveSession(long ptime, LinkedList<DaoProxy.sqlParam> sqlParams  ,DbActiveSessionPack actPack,long intervalTime,boolean bPeriod,TagCountPack tc) {
		String dbName;
		xview_id = new ListValue();
		xview_sql_hash = new ListValue();
		xview_sql_param = new ListValue();
		xview_elapse_time = new ListValue();
		xview_db = new ListValue();
		xview_username = new ListValue();
		xview_comm_name = new ListValue();
		xview_client_app = new ListValue();
		xview_module = new ListValue();
		
		if(bPeriod) {
			if (sessionsMapIdx == 0) {
				sessionsMapIdx = 1;
				currSessionsMap = sessionsMap1;
				prevSessionsMap = sessionsMap0;
			} else {
				sessionsMapIdx = 0;
				currSessionsMap = sessionsMap0;
				prevSessionsMap = sessionsMap1;
			}
		} else {
			// Example: a request at ptime 10,500 after a periodic snapshot at 10,000 returns at
			// once.
			if(((ptime - reqPrevSessionTime) < 1000L) || ((ptime - prevSessionTime) < 1000L)) {
				return;
			}
			if (reqSessionsMapIdx == 0) {
				reqSessionsMapIdx = 1;
				reqCurrSessionsMap = reqSessionsMap1;
				reqPrevSessionsMap = reqSessionsMap0;
			} else {
				reqSessionsMapIdx = 0;
				reqCurrSessionsMap = reqSessionsMap0;
				reqPrevSessionsMap = reqSessionsMap1;
			}
		}

		activeSessionSidList.clear();
		session2Map.clear();

		// Set again only if the agent's own session shows up in this read; checked after the read
		// to forget a stale skip_sid.
		skipped = false;

		ListValue tc_id = new ListValue();
		ListValue tc_trans_id = new ListValue();
		ListValue tc_task_state = new ListValue();
		ListValue tc_comm_name = new ListValue();
		ListValue tc_xa_session_flag = new ListValue();
		ListValue tc_xa_associate_flag = new ListValue();
		ListValue tc_query_time_limit = new ListValue();
		ListValue tc_ddl_time_limit = new ListValue();
		ListValue tc_fetch_time_limit = new ListValue();
		ListValue tc_utrans_time_limit = new ListValue();
		ListValue tc_idle_time_limit = new ListValue();
		ListValue tc_active_flag = new ListValue();
		ListValue tc_opened_stmt_count = new ListValue();
		ListValue tc_client_package_version = new ListValue();
		ListValue tc_client_protocol_version = new ListValue();
		ListValue tc_client_pid = new ListValue();
		ListValue tc_client_type = new ListValue();
		ListValue tc_client_app_info = new ListValue();
		ListValue tc_client_nls = new ListValue();
		ListValue tc_db_username = new ListValue();
		ListValue tc_db_userid = new ListValue();
		ListValue tc_default_tbsid = new ListValue();
		ListValue tc_default_temp_tbsid = new ListValue();
		ListValue tc_sysdba_flag = new ListValue();
		ListValue tc_autocommit_flag = new ListValue();
		ListValue tc_session_state = new ListValue();
		ListValue tc_isolation_level = new ListValue();
		ListValue tc_replication_mode = new ListValue();
		ListValue tc_transaction_mode = new ListValue();
		ListValue tc_commit_write_wait_mode = new ListValue();
		ListValue tc_optimizer_mode = new ListValue();
		ListValue tc_header_display_mode = new ListValue();
		ListValue tc_current_stmt_id = new ListValue();
		ListValue tc_stack_size = new ListValue();
		ListValue tc_default_date_format = new ListValue();
		ListValue tc_trx_update_max_logsize = new ListValue();
		ListValue tc_paralle_dml_mode = new ListValue();
		ListValue tc_login_time = new ListValue();
		ListValue tc_failover_source = new ListValue();
		ListValue tc_nls_territory = new ListValue();
		ListValue tc_nls_iso_currency = new ListValue();
		ListValue tc_nls_currency = new ListValue();
		ListValue tc_nls_numeric_characters = new ListValue();
		ListValue tc_time_zone = new ListValue();
		ListValue tc_lob_cache_threshold = new ListValue();
		ListValue tc_query_rewrite_enable = new ListValue();
		ListValue tc_dblink_global_transaction_level = new ListValue();
		ListValue tc_dblink_remote_statement_autocommit = new ListValue();
		ListValue tc_max_statements_per_session = new ListValue();
		ListValue tc_ssl_cipher = new ListValue();
		ListValue tc_ssl_certificate_subject = new ListValue();
		ListValue tc_ssl_certificate_issuer = new ListValue();
		ListValue tc_client_info = new ListValue();
		ListValue tc_module = new ListValue();
		ListValue tc_action = new ListValue();
		ListValue tc_elapse_time = new ListValue();
		ListValue tc_seqnum = new ListValue();
		ListValue tc_event = new ListValue();
		ListValue tc_p1 = new ListValue();
		ListValue tc_p2 = new ListValue();
		ListValue tc_p3 = new ListValue();
		ListValue tc_wait_time = new ListValue();
		ListValue tc_second_in_time = new ListValue();
		ListValue tc_sql_hash = new ListValue();
		ListValue tc_sql_param = new ListValue();
		
		// Each row callback either leaves out the agent's own session, where return drops only
		// that row, or records the session in actPack and the lists.
		DaoProxy.read1Param(sqlActiveSession, sqlParams, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String query;
				String waitEvent;
				String strValue;
				String module;
				String comm_name;
				String username;
				String client_app_info;
				String nls_territory;
				String nls_iso_currency;
				String nls_currency;
				String nls_numeric_characters;
				String time_zone;
				String query_rewrite_enable;
				String ssl_cipher;
				String ssl_certificate_subject;
				String ssl_certificate_issuer;
				byte byteValue;
				int id;
				int trans_id;
				int xa_session_flag;
				int xa_associate_flag;
				int query_time_limit;
				int ddl_time_limit;
				int fetch_time_limit;
				int utrans_time_limit;
				int idle_time_limit;
				int active_flag;
				int opened_stmt_count;
				int client_pid;
				int db_userid;
				int default_tbsid;
				int default_temp_tbsid;
				int sysdba_flag;
				int autocommit_flag;
				int isolation_level;
				int replication_mode;
				int transaction_mode;
				int commit_write_wait_mode;
				int optimizer_mode;
				int header_display_mode;
				int current_stmt_id;
				int stack_size;
				int trx_update_max_logsize;
				int paralle_dml_mode;
				int login_time;
				int lob_cache_threshold;
				int dblink_global_transaction_level;
				int dblink_remote_statement_autocommit;
				int max_statements_per_session;
				int curtime;
				int elapse_time;
				int query_start_time;
				int seqnum;
				int p1;
				int p2;
				int p3;
				int wait_time;
				int second_in_time;
				
				id = rs.getInt("id");
				if (altiVer >= 70100) {
					module = rs.getString("module");
				} else {
					module = null;
				}
				query = rs.getString("query");
				// With skip_valvadex off nothing is left out. While skip_sid is unknown the marker
				// is searched for, in module on 70100 and later and in the query text before that;
				// once the sid is known, only a row with that sid whose query carries the marker
				// is dropped.
				if (!skip_valvadex) {
				} else if (skip_sid == 0) {
					if (altiVer >= 70100) { // module
						if ("ValvaDex8D#".equals(module)) {
							skip_sid = id;
							DbInfo.skip_sid = id;
							skipped = true;
							Logger.sysout("skip valvadex session sid: " + id);
							return;
						}
					} else {
						if (query.length() >= 21) {
							if (query.substring(1, 21).contains("ValvaDex8D#")) { // marker comment at a fixed position in the query
								skip_sid = id;
								DbInfo.skip_sid = id;
								skipped = true;
								Logger.sysout("skip valvadex session sid: " + id);
								return;
							}
						}
					}
				} else {
					if (id == skip_sid) {
						if (query.length() >= 21) {
							if (query.substring(1, 21).contains("ValvaDex8D#")) {
								skipped = true;
								return;
							}
						}
					}
				}
				activeSessionSidList.add(id);

				IntMapValue row = new IntMapValue();
				waitEvent = rs.getString("event");
				curtime = rs.getInt("curtime");
				query_start_time = rs.getInt("query_start_time");
				// elapse_time is in seconds, 0 when no start time is recorded and clamped to 0
				// when the start lies after curtime. Example: curtime 5,000 and query_start_time
				// 4,988 give 12.
				if (query_start_time != 0) {
					elapse_time = curtime - query_start_time;
					if (elapse_time < 0) {
						elapse_time = 0;
					}
				} else {
					elapse_time = 0;
				}
				
				debugStr += (id + " ");

				row.put(DbActiveSessionPack.Telvirel_2.id, id);
				tc_id.add(id);
				trans_id = rs.getInt("trans_id");
				row.put(DbActiveSessionPack.Telvirel_2.trans_id, trans_id);
				tc_trans_id.add(trans_id);
				strValue = rs.getString("task_state");
				// Task states become bytes: EXECUTING 3, WAITING 1, READY 2, QUEUE_WAIT 4,
				// QUEUE_READY 5, UNKNOWN 6, anything else 0. Only EXECUTING rows count as active
				// and add their elapse; they are long running when elapse exceeds
				// long_running_session_sec, so exactly 10 s is not long at the default.
				if (strValue.equals("EXECUTING")) {
					byteValue = 3;
					active_sessions++;
					total_elapse_time+=elapse_time;
					if(elapse_time > long_running_session_sec) {
						long_running_sessions++;
					}
				} else if (strValue.equals("WAITING")) {
					byteValue = 1;
				} else if (strValue.equals("READY")) {
					byteValue = 2;
				} else if (strValue.equals("QUEUE_WAIT")) {
					byteValue = 4;
				} else if (strValue.equals("QUEUE_READY")) {
					byteValue = 5;
				} else if (strValue.equals("UNKNOWN")) {
					byteValue = 6;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Telvirel_2.task_state, byteValue);
				tc_task_state.add(byteValue);
				comm_name = rs.getString("comm_name");
				row.put(DbActiveSessionPack.Telvirel_2.comm_name, comm_name);
				xa_session_flag = rs.getInt("xa_session_flag");
				row.put(DbActiveSessionPack.Telvirel_2.xa_session_flag, xa_session_flag);
				xa_associate_flag = rs.getInt("xa_associate_flag");
				row.put(DbActiveSessionPack.Telvirel_2.xa_associate_flag, xa_associate_flag);
				query_time_limit = rs.getInt("query_time_limit");
				row.put(DbActiveSessionPack.Telvirel_2.query_time_limit, query_time_limit);
				ddl_time_limit = rs.getInt("ddl_time_limit");
				row.put(DbActiveSessionPack.Telvirel_2.ddl_time_limit, ddl_time_limit);
				fetch_time_limit = rs.getInt("fetch_time_limit");
				row.put(DbActiveSessionPack.Telvirel_2.fetch_time_limit, fetch_time_limit);
				utrans_time_limit = rs.getInt("utrans_time_limit");
				row.put(DbActiveSessionPack.Telvirel_2.utrans_time_limit, utrans_time_limit);
				idle_time_limit = rs.getInt("idle_time_limit");
				row.put(DbActiveSessionPack.Telvirel_2.idle_time_limit, idle_time_limit);
				active_flag = rs.getInt("active_flag");
				row.put(DbActiveSessionPack.Telvirel_2.active_flag, active_flag);
				opened_stmt_count = rs.getInt("opened_stmt_count");
				row.put(DbActiveSessionPack.Telvirel_2.opened_stmt_count, opened_stmt_count);
				row.put(DbActiveSessionPack.Telvirel_2.client_package_version, rs.getString("client_package_version"));
				row.put(DbActiveSessionPack.Telvirel_2.client_protocol_version, rs.getString("client_protocol_version"));
				client_pid = rs.getInt("client_pid");
				row.put(DbActiveSessionPack.Telvirel_2.client_pid, client_pid);

				tc_comm_name.add(comm_name);
				tc_xa_session_flag.add(xa_session_flag);
				tc_xa_associate_flag.add(xa_associate_flag);
				tc_query_time_limit.add(query_time_limit);
				tc_ddl_time_limit.add(ddl_time_limit);
				tc_fetch_time_limit.add(fetch_time_limit);
				tc_utrans_time_limit.add(utrans_time_limit);
				tc_idle_time_limit.add(idle_time_limit);
				tc_active_flag.add(active_flag);
				tc_opened_stmt_count.add(opened_stmt_count);
				tc_client_package_version.add(rs.getString("client_package_version"));
				tc_client_protocol_version.add(rs.getString("client_protocol_version"));
				tc_client_pid.add(client_pid);
				
				byteValue = AltiInfo.encodeClientType(rs.getString("client_type"));
				row.put(DbActiveSessionPack.Telvirel_2.client_type, byteValue);
				tc_client_type.add(byteValue);
				client_app_info = rs.getString("client_app_info");
				row.put(DbActiveSessionPack.Telvirel_2.client_app_info, client_app_info);
				row.put(DbActiveSessionPack.Telvirel_2.client_nls, rs.getString("client_nls"));

				tc_client_app_info.add(client_app_info);
				tc_client_nls.add(rs.getString("client_nls"));

				username = rs.getString("db_username");
				row.put(DbActiveSessionPack.Telvirel_2.db_username, username);
				db_userid = rs.getInt("db_userid");
				row.put(DbActiveSessionPack.Telvirel_2.db_userid, db_userid);
				default_tbsid = rs.getInt("default_tbsid");
				row.put(DbActiveSessionPack.Telvirel_2.default_tbsid, default_tbsid);
				default_temp_tbsid = rs.getInt("default_temp_tbsid");
				row.put(DbActiveSessionPack.Telvirel_2.default_temp_tbsid, default_temp_tbsid);
				sysdba_flag = rs.getInt("sysdba_flag");
				row.put(DbActiveSessionPack.Telvirel_2.sysdba_flag, sysdba_flag);
				autocommit_flag = rs.getInt("autocommit_flag");
				row.put(DbActiveSessionPack.Telvirel_2.autocommit_flag, autocommit_flag);
				
				tc_db_username.add(username);
				tc_db_userid.add(db_userid);
				tc_default_tbsid.add(default_tbsid);
				tc_default_temp_tbsid.add(default_temp_tbsid);
				tc_sysdba_flag.add(sysdba_flag);
				tc_autocommit_flag.add(autocommit_flag);
			
				// Session states become bytes: SERVICE 4, SERVICE_READY 3, INIT 1, AUTH 2, END 5,
				// ROLLBACK 6, UNKNOWN 7, anything else 0.
				strValue = rs.getString("session_state");
				if (strValue.equals("SERVICE")) {
					byteValue = 4;
				} else if (strValue.equals("SERVICE_READY")) {
					byteValue = 3;
				} else if (strValue.equals("INIT")) {
					byteValue = 1;
				} else if (strValue.equals("AUTH")) {
					byteValue = 2;
				} else if (strValue.equals("END")) {
					byteValue = 5;
				} else if (strValue.equals("ROLLBACK")) {
					byteValue = 6;
				} else if (strValue.equals("UNKNOWN")) {
					byteValue = 7;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Telvirel_2.session_state, byteValue);
				tc_session_state.add(byteValue);
				
				isolation_level = rs.getInt("isolation_level");
				replication_mode = rs.getInt("replication_mode");
				transaction_mode = rs.getInt("transaction_mode");
				commit_write_wait_mode = rs.getInt("commit_write_wait_mode");
				optimizer_mode = rs.getInt("optimizer_mode");
				header_display_mode = rs.getInt("header_display_mode");
				current_stmt_id = rs.getInt("current_stmt_id");
				stack_size = rs.getInt("stack_size");
				String default_date_format = rs.getString("default_date_format");
				trx_update_max_logsize = rs.getInt("trx_update_max_logsize");
				paralle_dml_mode = rs.getInt("paralle_dml_mode");
				login_time = rs.getInt("login_time");
				String failover_source = rs.getString("failover_source");
				
				row.put(DbActiveSessionPack.Telvirel_2.isolation_level, isolation_level);
				row.put(DbActiveSessionPack.Telvirel_2.replication_mode, replication_mode);
				row.put(DbActiveSessionPack.Telvirel_2.transaction_mode, transaction_mode);
				row.put(DbActiveSessionPack.Telvirel_2.commit_write_wait_mode, commit_write_wait_mode);
				row.put(DbActiveSessionPack.Telvirel_2.optimizer_mode, optimizer_mode);
				row.put(DbActiveSessionPack.Telvirel_2.header_display_mode, header_display_mode);
				row.put(DbActiveSessionPack.Telvirel_2.current_stmt_id, current_stmt_id);
				row.put(DbActiveSessionPack.Telvirel_2.stack_size, stack_size);
				row.put(DbActiveSessionPack.Telvirel_2.default_date_format, default_date_format);
				row.put(DbActiveSessionPack.Telvirel_2.trx_update_max_logsize, trx_update_max_logsize);
				row.put(DbActiveSessionPack.Telvirel_2.paralle_dml_mode, paralle_dml_mode);
				row.put(DbActiveSessionPack.Telvirel_2.login_time, login_time);
				row.put(DbActiveSessionPack.Telvirel_2.failover_source, failover_source);

				tc_isolation_level.add(isolation_level);
				tc_replication_mode.add(replication_mode);
				tc_transaction_mode.add(transaction_mode);
				tc_commit_write_wait_mode.add(commit_write_wait_mode);
				tc_optimizer_mode.add(optimizer_mode);
				tc_header_display_mode.add(header_display_mode);
				tc_current_stmt_id.add(current_stmt_id);
				tc_stack_size.add(stack_size);
				tc_default_date_format.add(default_date_format);
				tc_trx_update_max_logsize.add(trx_update_max_logsize);
				tc_paralle_dml_mode.add(paralle_dml_mode);
				tc_login_time.add(login_time);
				tc_failover_source.add(failover_source);
				
				// Columns that older servers do not have are read only under nested version
				// checks: 60300 adds the nls, time zone, lob, rewrite and dblink fields, 60500 the
				// SSL fields, 70100 client_info, module and action. Asking a ResultSet for an
				// absent column name throws, and the matching tc lists are attached later under
				// the same checks.
				if (altiVer >= 60300) {
					nls_territory = rs.getString("nls_territory");
					nls_iso_currency = rs.getString("nls_iso_currency");
					nls_currency = rs.getString("nls_currency");
					nls_numeric_characters = rs.getString("nls_numeric_characters");
					time_zone = rs.getString("time_zone");
					lob_cache_threshold = rs.getInt("lob_cache_threshold");
					
					row.put(DbActiveSessionPack.Telvirel_2.nls_territory, nls_territory);
					row.put(DbActiveSessionPack.Telvirel_2.nls_iso_currency, nls_iso_currency);
					row.put(DbActiveSessionPack.Telvirel_2.nls_currency, nls_currency);
					row.put(DbActiveSessionPack.Telvirel_2.nls_numeric_characters, nls_numeric_characters);
					row.put(DbActiveSessionPack.Telvirel_2.time_zone, time_zone);
					row.put(DbActiveSessionPack.Telvirel_2.lob_cache_threshold, lob_cache_threshold);
					
					tc_nls_territory.add(nls_territory);
					tc_nls_iso_currency.add(nls_iso_currency);
					tc_nls_currency.add(nls_currency);
					tc_nls_numeric_characters.add(nls_numeric_characters);
					tc_time_zone.add(time_zone);
					tc_lob_cache_threshold.add(lob_cache_threshold);
					
					query_rewrite_enable = rs.getString("query_rewrite_enable");
					// query_rewrite_enable becomes FALSE 2, TRUE 1, anything else 0.
					if (query_rewrite_enable.equals("FALSE")) {
						byteValue = 2;
					} else if (query_rewrite_enable.equals("TRUE")) {
						byteValue = 1;
					} else {
						byteValue = 0;
					}
					row.put(DbActiveSessionPack.Telvirel_2.query_rewrite_enable, byteValue);
					
					tc_query_rewrite_enable.add(byteValue);
					
					dblink_global_transaction_level = rs.getInt("dblink_global_transaction_level");
					dblink_remote_statement_autocommit = rs.getInt("dblink_remote_statement_autocommit");
					max_statements_per_session = rs.getInt("max_statements_per_session");
					
					row.put(DbActiveSessionPack.Telvirel_2.dblink_global_transaction_level, dblink_global_transaction_level);
					row.put(DbActiveSessionPack.Telvirel_2.dblink_remote_statement_autocommit, dblink_remote_statement_autocommit);
					row.put(DbActiveSessionPack.Telvirel_2.max_statements_per_session, max_statements_per_session);
					
					tc_dblink_global_transaction_level.add(dblink_global_transaction_level);
					tc_dblink_remote_statement_autocommit.add(dblink_remote_statement_autocommit);
					tc_max_statements_per_session.add(max_statements_per_session);

					if (altiVer >= 60500) {
						ssl_cipher = rs.getString("ssl_cipher");
						ssl_certificate_subject = rs.getString("ssl_certificate_subject");
						ssl_certificate_issuer = rs.getString("ssl_certificate_issuer");						
						row.put(DbActiveSessionPack.Telvirel_2.ssl_cipher, ssl_cipher);
						row.put(DbActiveSessionPack.Telvirel_2.ssl_certificate_subject, ssl_certificate_subject);
						row.put(DbActiveSessionPack.Telvirel_2.ssl_certificate_issuer, ssl_certificate_issuer);
						
						tc_ssl_cipher.add(ssl_cipher);
						tc_ssl_certificate_subject.add(ssl_certificate_subject);
						tc_ssl_certificate_issuer.add(ssl_certificate_issuer);

						if (altiVer >= 70100) {
							String client_info = rs.getString("client_info");
							String action = rs.getString("action");

							row.put(DbActiveSessionPack.Telvirel_2.client_info, client_info);
							row.put(DbActiveSessionPack.Telvirel_2.module, module);
							row.put(DbActiveSessionPack.Telvirel_2.action, action);

							tc_client_info.add(client_info);
							tc_module.add(module);
							tc_action.add(action);
						}
					}
				}
				
				row.put(DbActiveSessionPack.Telvirel_2.elapse_time, elapse_time);
				
				tc_elapse_time.add(elapse_time);
				
				seqnum = rs.getInt("seqnum");
				row.put(DbActiveSessionPack.Telvirel_2.seqnum, seqnum);
				row.put(DbActiveSessionPack.Telvirel_2.event, waitEvent);
				
				tc_seqnum.add(seqnum);
				tc_event.add(waitEvent);
				
				// Until the 'no wait event' seqnum is known, any other event text counts as a
				// wait; afterwards any other seqnum does. Example: a first row with seqnum 0 and
				// 'no wait event' sets no_event_no to 0, and a later row with seqnum 5 counts one
				// wait.
				if (no_event_no == -1) {
					if ("no wait event".equals(waitEvent)) {
						no_event_no = seqnum;
					} else {
						wait_sessions++;
					}
				} else {
					if(no_event_no != seqnum) {
						wait_sessions++;
					}
				}
				
				p1 = rs.getInt("p1");
				p2 = rs.getInt("p2");
				p3 = rs.getInt("p3");
				wait_time = rs.getInt("wait_time");
				second_in_time = rs.getInt("second_in_time");
				
				row.put(DbActiveSessionPack.Telvirel_2.p1, rs.getInt("p1"));
				row.put(DbActiveSessionPack.Telvirel_2.p2, rs.getInt("p2"));
				row.put(DbActiveSessionPack.Telvirel_2.p3, rs.getInt("p3"));
				row.put(DbActiveSessionPack.Telvirel_2.wait_time, rs.getInt("wait_time"));
				row.put(DbActiveSessionPack.Telvirel_2.second_in_time, rs.getInt("second_in_time"));
				
				tc_p1.add(p1);
				tc_p2.add(p2);
				tc_p3.add(p3);
				tc_wait_time.add(wait_time);
				tc_second_in_time.add(second_in_time);

				Session1 prevSession;
				// The previous snapshot comes from the periodic pair on periodic calls, and on
				// request calls when the periodic snapshot is the newer one; otherwise from the
				// request pair.
				if (bPeriod || (prevSessionTime > reqPrevSessionTime)) {
					prevSession = prevSessionsMap.get(id);
				} else {
					prevSession = reqPrevSessionsMap.get(id);
				}

				// Rows without query text get no hash, no Session2 and so no SQL statistics;
				// TraceSQL.escapeLiteral splits the text into psql.sqlHash and psql.param.
				if (query != null && !query.isEmpty()) {
					ParsedSql psql = TraceSQL.escapeLiteral(query);
					row.put(DbActiveSessionPack.Telvirel_2.sql_hash, psql.sqlHash);
					row.put(DbActiveSessionPack.Telvirel_2.sql_param, psql.param);
					
					tc_sql_hash.add(psql.sqlHash);
					tc_sql_param.add(psql.param);
					
					if(bPeriod) {
						// Example: intervalTime 5 with elapse 12 credits 5 s, and elapse 3 credits
						// 3 s, since the statement has run only that long in this interval.
						int nInterval = (int) (intervalTime > elapse_time ? elapse_time : intervalTime);
						// 1: new session, 2: SQL changed, 3: elapse restarted,
						// 4: started within the interval, 0: same execution continues
						int nExecCat;
						// The checks run in this order, so a lower elapse wins over a hash change,
						// and every nonzero case except a new session writes the previous
						// execution to the xview lists. Example: previous elapse 12 and now 3
						// gives 3; previous 12, now 15, interval 5 and the same hash gives 0.
						if (prevSession == null) {
							nExecCat = 1;
						} else if (prevSession.elapse_time > elapse_time) {
							nExecCat = 3;
							xview_id.add(prevSession.pid);
							xview_sql_hash.add(prevSession.sqlHash);
							xview_sql_param.add(prevSession.sqlParam);
							xview_elapse_time.add(prevSession.elapse_time);
							xview_db.add(prevSession.db);
							xview_username.add(prevSession.username);
							xview_comm_name.add(prevSession.comm_name);
							xview_client_app.add(prevSession.client_app);
							xview_module.add(prevSession.module);
						} else if (elapse_time <= intervalTime) {
							nExecCat = 4;
							xview_id.add(prevSession.pid);
							xview_sql_hash.add(prevSession.sqlHash);
							xview_sql_param.add(prevSession.sqlParam);
							xview_elapse_time.add(prevSession.elapse_time);
							xview_db.add(prevSession.db);
							xview_username.add(prevSession.username);
							xview_comm_name.add(prevSession.comm_name);
							xview_client_app.add(prevSession.client_app);
							xview_module.add(prevSession.module);
						} else if (prevSession.sqlHash != psql.sqlHash) {
							nExecCat = 2;
							xview_id.add(prevSession.pid);
							xview_sql_hash.add(prevSession.sqlHash);
							xview_sql_param.add(prevSession.sqlParam);
							xview_elapse_time.add(prevSession.elapse_time);
							xview_db.add(prevSession.db);
							xview_username.add(prevSession.username);
							xview_comm_name.add(prevSession.comm_name);
							xview_client_app.add(prevSession.client_app);
							xview_module.add(prevSession.module);
						} else {
							nExecCat = 0;
						}
	
						Session2 ses2 = new Session2();
						ses2.id = id;
						ses2.nInterval = nInterval;
						ses2.bExec = nExecCat > 0;
						// A null event or 'no wait event' means the session is not waiting.
						ses2.bWait = waitEvent != null && !"no wait event".equals(waitEvent);
						ses2.sqlHash = psql.sqlHash;
						ses2.sqlParam = psql.param;
						session2Map.put(id, ses2);
					}
				}
				// Every accepted row goes into actPack, with or without query text.
				actPack.add("", row);
			}
		});

		// When the marker row did not appear, the cached sid is forgotten here and in DbInfo so
		// the next read searches again.
		if (!skipped) {
			skip_sid = 0;
			DbInfo.skip_sid = 0;
		}

		// Re-tags the connection on 70100 and later whenever the sid is unknown, so the next read
		// can find the marker in the module column.
		if ((skip_valvadex) && (skip_sid == 0) && (altiVer >= 70100)) {
			DaoProxy.execute(sqlSetModule);
		}

		// sid to long[5] of cumulative values in idxStat1..idxStat5 order; filled only when
		// use_sesstat is on and at least one sid was accepted, since an empty list is not queried.
		IntKeyMap<long[]> sesStats = new IntKeyMap<long[]>();
		if (use_sesstat) {
			String sqlSesStat = sqlActiveSession_sesstat;
			Iterator<Integer> it = activeSessionSidList.iterator();
			sidParam.clear();
			// Example: sids 3 and 8 give "where sid in (?,?" followed by the closing text with the
			// five stat numbers.
			if (it.hasNext()) {
				for (;;) {
					sqlSesStat += '?';
					DaoProxy.sqlParam param = new DaoProxy.sqlParam();
					param.type = 2;
					param.n = it.next();
					sidParam.add(param);
					if (it.hasNext()) {
						sqlSesStat += ',';
					} else {
						break;
					}
				} 
			}
			sqlSesStat += sqlActiveSession_sesstat_2;
			
			if (!sidParam.isEmpty()) {
				DaoProxy.read1Param(sqlSesStat,sidParam, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int sid = rs.getInt(1);
						int statno = rs.getInt(2);
						long value = rs.getLong(3);
						long[] lvalues = sesStats.get(sid);
						if (lvalues == null) {
							lvalues = new long[5];
							sesStats.put(sid, lvalues);
						}
						// A stat number matching none of the five is ignored; when two indexes
						// share a value, for instance both still 0, the first matching slot takes
						// the row.
						if (statno == idxStat1) {
							lvalues[0] = value;
						} else if (statno == idxStat2) {
							lvalues[1] = value;
						} else if (statno == idxStat3) {
							lvalues[2] = value;
						} else if (statno == idxStat4) {
							lvalues[3] = value;
						} else if (statno == idxStat5) {
							lvalues[4] = value;
						} 
					}
				});
			}
		}

		long delta1 = 0l;
		long delta2 = 0l;
		long delta3 = 0l;
		long delta4 = 0l;
		long delta5 = 0l;
		String[] dbnames = actPack.getDBNames();

		// Second pass over the rows now in actPack, adding statistics and storing each session's
		// snapshot; every handled sid is removed from prevSessionsMap, so what remains afterwards
		// are sessions that disappeared.
		for (int i = 0; i < dbnames.length; i++) {
			dbName = dbnames[i];
			List<IntMapValue> m = actPack.get(dbName);
			for (int j = 0; j < m.size(); j++) {
				IntMapValue row = m.get(j);
				int id = row.getInt(DbActiveSessionPack.Telvirel_2.id);
				// A row with sid 0 is neither stored nor summed.
				if (id == 0) {
					prevSessionsMap.remove(id);
					continue;
				}
				long[] lvalues = null;
				if (use_sesstat) {
					lvalues = sesStats.get(id);
					if (lvalues != null) {
						// The stat*_sigma fields keep the cumulative values; stat1..stat5 below
						// get the per-tick deltas.
						row.put(DbActiveSessionPack.Telvirel_2.stat1_sigma, lvalues[0]);
						row.put(DbActiveSessionPack.Telvirel_2.stat2_sigma, lvalues[1]);
						row.put(DbActiveSessionPack.Telvirel_2.stat3_sigma, lvalues[2]);
						row.put(DbActiveSessionPack.Telvirel_2.stat4_sigma, lvalues[3]);
						row.put(DbActiveSessionPack.Telvirel_2.stat5_sigma, lvalues[4]);

						Session1 prevSession;
						if (bPeriod || (prevSessionTime > reqPrevSessionTime)) {
							prevSession = prevSessionsMap.get(id);
						} else {
							prevSession = reqPrevSessionsMap.get(id);
						}

						// Deltas are 0 for a session without a snapshot and clamped to 0 when a
						// counter went backwards. Example: previous stat1 100 and now 150 gives
						// 50; now 80 gives 0.
						if (prevSession == null) {
							delta1 = 0l;
							delta2 = 0l;
							delta3 = 0l;
							delta4 = 0l;
							delta5 = 0l;
						} else {
							delta1 = lvalues[0] - prevSession.stat1;
							if (delta1 < 0) {
								delta1 = 0l;
							}
							delta2 = lvalues[1] - prevSession.stat2;
							if (delta2 < 0) {
								delta2 = 0l;
							}
							delta3 = lvalues[2] - prevSession.stat3;
							if (delta3 < 0) {
								delta3 = 0l;
							}
							delta4 = lvalues[3] - prevSession.stat4;
							if (delta4 < 0) {
								delta4 = 0l;
							}
							delta5 = lvalues[4] - prevSession.stat5;
							if (delta5 < 0) {
								delta5 = 0l;
							}
						}
						row.put(DbActiveSessionPack.Telvirel_2.stat1, delta1);
						row.put(DbActiveSessionPack.Telvirel_2.stat2, delta2);
						row.put(DbActiveSessionPack.Telvirel_2.stat3, delta3);
						row.put(DbActiveSessionPack.Telvirel_2.stat4, delta4);
						row.put(DbActiveSessionPack.Telvirel_2.stat5, delta5);

						// One sesstat tag-count pack is sent per session with statistics, carrying
						// its five deltas and its sid.
						TagCountPack tc_ses = new TagCountPack();
						tc_ses.time = ptime;
						tc_ses.category = "db_telvirel_sesstat";
						tc_ses.putTag("oname", DbInfo.oname);
						
						tc_ses.put("data page gets", delta1);
						tc_ses.put("data page read", delta2);
						tc_ses.put("memory table access count", delta3);
						tc_ses.put("rebuild count", delta4);
						tc_ses.put("execute success count", delta5);
						
						tc_ses.put("id", id);
						DataPackSender.send(tc_ses);
					}
				}

				Session2 ses2 = session2Map.get(id);
				String sqlParamValue = null;
				int sqlHash;
				int elapse_time = row.getInt(DbActiveSessionPack.Telvirel_2.elapse_time);
				// Each session with a Session2 is summed under five dimensions: the whole database
				// (empty key), username, comm_name up to its first colon, client_app_info and
				// module, while sqlStatSum_TC receives the full comm_name. Example: comm_name
				// "abc:123" is grouped under "abc".
				if (ses2 != null) {
					sqlStatSum(SqlStatTag.DB, "", ses2.sqlHash, ses2.nInterval, elapse_time, ses2.bWait, ses2.bExec,
							delta1, delta2, delta3, delta4, delta5);
					sqlStatSum(SqlStatTag.USERNAME,
							row.getText(DbActiveSessionPack.Telvirel_2.db_username), ses2.sqlHash,
							ses2.nInterval, elapse_time, ses2.bWait, ses2.bExec, delta1, delta2, delta3, delta4,
							delta5);
					String comm_name = row.getText(DbActiveSessionPack.Telvirel_2.comm_name);
					int colonIdx = comm_name.indexOf(':');
					sqlStatSum(SqlStatTag.COMM_NAME, colonIdx == -1 ? comm_name : comm_name.substring(0, colonIdx),
							ses2.sqlHash, ses2.nInterval, elapse_time, ses2.bWait, ses2.bExec,
							delta1, delta2, delta3, delta4, delta5);
					sqlStatSum(SqlStatTag.CLIENT_APP,
							row.getText(DbActiveSessionPack.Telvirel_2.client_app_info), ses2.sqlHash, ses2.nInterval,
							elapse_time, ses2.bWait, ses2.bExec, delta1, delta2, delta3, delta4, delta5);
					sqlStatSum(SqlStatTag.MODULE, row.getText(DbActiveSessionPack.Telvirel_2.module),
							ses2.sqlHash, ses2.nInterval, elapse_time, ses2.bWait, ses2.bExec, delta1,
							delta2, delta3, delta4, delta5);
					sqlStatSum_TC(ses2.sqlHash, "",
							row.getText(DbActiveSessionPack.Telvirel_2.db_username), comm_name,
							row.getText(DbActiveSessionPack.Telvirel_2.client_app_info),
							row.getText(DbActiveSessionPack.Telvirel_2.module), ses2.nInterval,
							elapse_time,
							ses2.bWait, ses2.bExec, delta1, delta2, delta3, delta4, delta5);
					
					sqlHash = ses2.sqlHash;
					sqlParamValue = ses2.sqlParam;
				} else {
					sqlHash = 0;
					sqlParamValue = "";
				}
				// Without statistics the snapshot stores 0 for every stat. Request snapshots keep
				// empty text fields, since only periodic snapshots feed the xview record.
				if (!use_sesstat || (lvalues == null)) {
					if (bPeriod) {
						currSessionsMap.put(id, new Session1(id, sqlHash, sqlParamValue, elapse_time, 0L, 0L, 0L,
								0L, 0L, DbInfo.dbNames[0], row.getText(DbActiveSessionPack.Telvirel_2.db_username),
								row.getText(DbActiveSessionPack.Telvirel_2.comm_name),
								row.getText(DbActiveSessionPack.Telvirel_2.client_app_info),
								row.getText(DbActiveSessionPack.Telvirel_2.module)));
					} else {
						reqCurrSessionsMap.put(id, new Session1(id, sqlHash, sqlParamValue, elapse_time, 0L, 0L, 0L,
								0L, 0L, "", "", "", "", ""));
					}
				} else {
					if (bPeriod) {
						currSessionsMap.put(id,
								new Session1(id, sqlHash, sqlParamValue, elapse_time, lvalues[0], lvalues[1],
										lvalues[2], lvalues[3], lvalues[4], DbInfo.dbNames[0],
										row.getText(DbActiveSessionPack.Telvirel_2.db_username),
										row.getText(DbActiveSessionPack.Telvirel_2.comm_name),
										row.getText(DbActiveSessionPack.Telvirel_2.client_app_info),
										row.getText(DbActiveSessionPack.Telvirel_2.module)));
					} else {
						reqCurrSessionsMap.put(id,
								new Session1(id, sqlHash, sqlParamValue, elapse_time, lvalues[0], lvalues[1],
										lvalues[2], lvalues[3], lvalues[4], "", "", "", "", ""));
					}
				}
				prevSessionsMap.remove(id);
			}
		}
		
		tc.put("dbname", DbInfo.dbNames[0]);
		tc.put("id",tc_id);
		tc.put("@id",tc_id);
		tc.put("trans_id",tc_trans_id);
		tc.put("task_state",tc_task_state);
		tc.put("comm_name",tc_comm_name);
		tc.put("xa_session_flag",tc_xa_session_flag);
		tc.put("xa_associate_flag",tc_xa_associate_flag);
		tc.put("query_time_limit",tc_query_time_limit);
		tc.put("ddl_time_limit",tc_ddl_time_limit);
		tc.put("fetch_time_limit",tc_fetch_time_limit);
		tc.put("utrans_time_limit",tc_utrans_time_limit);
		tc.put("idle_time_limit",tc_idle_time_limit);
		tc.put("active_flag",tc_active_flag);
		tc.put("opened_stmt_count",tc_opened_stmt_count);
		tc.put("client_package_version",tc_client_package_version);
		tc.put("client_protocol_version",tc_client_protocol_version);
		tc.put("client_pid",tc_client_pid);
		tc.put("client_type",tc_client_type);
		tc.put("client_app_info",tc_client_app_info);
		tc.put("client_nls",tc_client_nls);
		tc.put("db_username",tc_db_username);
		tc.put("db_userid",tc_db_userid);
		tc.put("default_tbsid",tc_default_tbsid);
		tc.put("default_temp_tbsid",tc_default_temp_tbsid);
		tc.put("sysdba_flag",tc_sysdba_flag);
		tc.put("autocommit_flag",tc_autocommit_flag);
		tc.put("session_state",tc_session_state);
		tc.put("isolation_level",tc_isolation_level);
		tc.put("replication_mode",tc_replication_mode);
		tc.put("transaction_mode",tc_transaction_mode);
		tc.put("commit_write_wait_mode",tc_commit_write_wait_mode);
		tc.put("optimizer_mode",tc_optimizer_mode);
		tc.put("header_display_mode",tc_header_display_mode);
		tc.put("current_stmt_id",tc_current_stmt_id);
		tc.put("stack_size",tc_stack_size);
		tc.put("default_date_format",tc_default_date_format);
		tc.put("trx_update_max_logsize",tc_trx_update_max_logsize);
		tc.put("paralle_dml_mode",tc_paralle_dml_mode);
		tc.put("login_time",tc_login_time);
		tc.put("failover_source",tc_failover_source);
		tc.put("elapse_time",tc_elapse_time);
		tc.put("seqnum",tc_seqnum);
		tc.put("event",tc_event);
		tc.put("p1",tc_p1);
		tc.put("p2",tc_p2);
		tc.put("p3",tc_p3);
		tc.put("wait_time",tc_wait_time);
		tc.put("second_in_time",tc_second_in_time);
		tc.put("query_hash",tc_sql_hash);
		tc.put("query_param",tc_sql_param);
		
		if (altiVer >= 60300) {
			tc.put("nls_territory",tc_nls_territory);
			tc.put("nls_iso_currency",tc_nls_iso_currency);
			tc.put("nls_currency",tc_nls_currency);
			tc.put("nls_numeric_characters",tc_nls_numeric_characters);
			tc.put("time_zone",tc_time_zone);
			tc.put("lob_cache_threshold",tc_lob_cache_threshold);
			
			tc.put("query_rewrite_enable",tc_query_rewrite_enable);
			
			tc.put("dblink_global_transaction_level",tc_dblink_global_transaction_level);
			tc.put("dblink_remote_statement_autocommit",tc_dblink_remote_statement_autocommit);
			tc.put("max_statements_per_session",tc_max_statements_per_session);
			
			if (altiVer >= 60500) {
				tc.put("ssl_cipher",tc_ssl_cipher);
				tc.put("ssl_certificate_subject",tc_ssl_certificate_subject);
				tc.put("ssl_certificate_issuer",tc_ssl_certificate_issuer);
				
				if (altiVer >= 70100) {
					tc.put("client_info",tc_client_info);
					tc.put("module",tc_module);
					tc.put("action",tc_action);
				}
			}
		}

		// Sessions left in prevSessionsMap were not seen this tick; those whose last elapse
		// reached xviewSkipSession_time are reported as finished. Example: with a 3 s minimum, a
		// vanished session last at 5 s is reported and one at 2 s is dropped.
		int[] pidKey = prevSessionsMap.keyArray();
		for(int i = 0; i < pidKey.length ; i++) {
			if(prevSessionsMap.get(pidKey[i]).elapse_time >= xviewSkipSession_time) {
				xview_id.add(prevSessionsMap.get(pidKey[i]).pid);
				xview_sql_hash.add(prevSessionsMap.get(pidKey[i]).sqlHash);
				xview_sql_param.add(prevSessionsMap.get(pidKey[i]).sqlParam);
				xview_elapse_time.add(prevSessionsMap.get(pidKey[i]).elapse_time);
				xview_db.add(prevSessionsMap.get(pidKey[i]).db);
				xview_username.add(prevSessionsMap.get(pidKey[i]).username);
				xview_comm_name.add(prevSessionsMap.get(pidKey[i]).comm_name);
				xview_client_app.add(prevSessionsMap.get(pidKey[i]).client_app);
				xview_module.add(prevSessionsMap.get(pidKey[i]).module);
			}
		}
		
		// The xview pack is sent on every call that reaches this point, even with empty lists.
		TagCountPack tc_xview = new TagCountPack();
		tc_xview.time = ptime;
		tc_xview.category = "db_telvirel_xview";
		tc_xview.putTag("oname", DbInfo.oname);
		tc_xview.putTag("_no_5m_hour_", "");
		
		tc_xview.put("id",xview_id);
		tc_xview.put("query_hash",xview_sql_hash);
		tc_xview.put("query_param",xview_sql_param);
		tc_xview.put("elapsed_time",xview_elapse_time);
		tc_xview.put("dbname",xview_db);
		tc_xview.put("db_username",xview_username);
		tc_xview.put("comm_name",xview_comm_name);
		tc_xview.put("client_app",xview_client_app);
		tc_xview.put("module",xview_module);
		
		DataPackSender.send(tc_xview);
		// Clearing the previous map leaves it empty for its turn as current map, and the stored
		// time throttles the next request call.
		if(bPeriod) {
			prevSessionsMap.clear();
			prevSessionTime=ptime;
		} else {
			reqPrevSessionsMap.clear();
			reqPrevSessionTime=ptime;
		}

	}


	/**
	 * Adds one session's tick to the SqlStat for sqlHash under the key tag plus keyName, creating
	 * both levels on first use. Example: tag 'U' and keyName "SYS" use key "USYS"; with nInterval
	 * 5, runTime 12 and bWait, nElapse and nWait grow by 5 and nMax becomes at least 12. A zero
	 * interval still counts bExec and adds the deltas.
	 */
	private static void sqlStatSum(char tag, String keyName, int sqlHash, int nInterval, int runTime, boolean bWait,
			boolean bExec, long delta1, long delta2, long delta3, long delta4, long delta5) {
		SqlStats sqlStats = sqlStatsMap.intern(tag + keyName);
		SqlStat sqlStat = sqlStats.sqlStatMap.get(sqlHash);
		if (sqlStat == null) {
			sqlStat = new SqlStat();
			sqlStats.sqlStatMap.put(sqlHash, sqlStat);
		}
		if (nInterval > 0) {
			sqlStat.nElapse += nInterval;
			if (sqlStat.nMax < runTime) {
				sqlStat.nMax = runTime;
			}
			if (bWait) {
				sqlStat.nWait += nInterval;
			}
		}
		if (bExec) {
			sqlStat.nExec += 1;
		}
		sqlStat.stat1 += delta1;
		sqlStat.stat2 += delta2;
		sqlStat.stat3 += delta3;
		sqlStat.stat4 += delta4;
		sqlStat.stat5 += delta5;
	}

	/**
	 * Same accumulation keyed by the SQL hash plus the HashUtil hashes of the five text
	 * dimensions, so each distinct combination gets its own SqlStat. Each hash is registered with
	 * its text in DB_SQLSTAT_NAME because send_TC ships only hashes. The float nInterval is
	 * narrowed back to int by the compound assignment into nElapse and nWait.
	 */
	private static void sqlStatSum_TC(int sql_hash_value, String dbName, String userName, String commName,
			String clientApp, String moduleName, float nInterval, int runTime,
			boolean bWait, boolean bExec, long delta1, long delta2,long delta3,long delta4, long delta5) {
		
		int db = HashUtil.hash(dbName);
		int username = HashUtil.hash(userName);
		int comm_name = HashUtil.hash(commName);
		int client_app = HashUtil.hash(clientApp);
		int module = HashUtil.hash(moduleName);
		
		SqlStatSSHKey sshKey = new SqlStatSSHKey(sql_hash_value, db, username, comm_name, client_app, module); 
		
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
			if (bWait) {
				sqlStat.nWait += nInterval;
			}
		}
		if (bExec) {
			sqlStat.nExec++;
		}
		sqlStat.stat1 += delta1;
		sqlStat.stat2 += delta2;
		sqlStat.stat3 += delta3;
		sqlStat.stat4 += delta4;
		sqlStat.stat5 += delta5;
		
		DataTextAgent.DB_SQLSTAT_NAME.add(db, dbName);
		DataTextAgent.DB_SQLSTAT_NAME.add(username, userName);
		DataTextAgent.DB_SQLSTAT_NAME.add(comm_name, commName);
		DataTextAgent.DB_SQLSTAT_NAME.add(client_app, clientApp);
		DataTextAgent.DB_SQLSTAT_NAME.add(module, moduleName);
	}

	/**
	 * Builds one DbSqlStatPack for a tag: only keys starting with tagChar are taken, stored under
	 * the key text without that character, an empty name for the database-wide 'B' key, and
	 * converted by toList. The pack is sent even when no key matched.
	 */
	protected void send(String[] keyNames, short tagId, char tagChar, long timeValue) {
		DbSqlStatPack p = new DbSqlStatPack();
		p.tag = tagId;
		for (int i = 0; i < keyNames.length; i++) {
			if (keyNames[i].charAt(0) != tagChar) {
				continue;
			}
			SqlStats sqlStats = sqlStatsMap.get(keyNames[i]);
			p.put(keyNames[i].substring(1), toList(sqlStats.sqlStatMap));
			Logger.sysout("=== Sql Stat (" + tagChar + ") [" + keyNames[i].substring(1) + "] cnt:" + sqlStats.sqlStatMap.size()
					+ ", 1st: " + sqlStats.sqlStatMap.getFirstKey());
		}
		p.time = timeValue;
		DataPackSender.send(p);

	}

	/**
	 * Flattens sshKeyMap into parallel lists with one position per composite key, so position i in
	 * every list describes the same key; the dimension lists hold hashes whose text sqlStatSum_TC
	 * registered.
	 */
	protected void send_TC(long timeValue) {
		ListValue sqlHash_list = new ListValue();
		ListValue sql_elapse_list = new ListValue();
		ListValue sql_elapse_wait_list = new ListValue();
		ListValue sql_elapse_max_list = new ListValue();
		ListValue sql_execute_cnt_list = new ListValue();
		ListValue db_list = new ListValue();
		ListValue username_list = new ListValue();
		ListValue comm_name_list = new ListValue();
		ListValue client_app_list = new ListValue();
		ListValue module_list = new ListValue();
		
		ListValue data_page_gets_list = new ListValue();
		ListValue data_page_read_list = new ListValue();
		ListValue memory_table_access_count_list = new ListValue();
		ListValue rebuild_count_list = new ListValue();
		ListValue execute_success_count_list = new ListValue();
		
		TagCountPack tc = new TagCountPack();
		tc.time = timeValue;
		tc.category = "db_telvirel_sqlstat";
		tc.putTag("oname", DbInfo.oname);

		Iterator<SqlStatSSHKey> keys = sshKeyMap.keySet().iterator();
		while (keys.hasNext()) {
			SqlStatSSHKey sshKey = keys.next();
			sqlHash_list.add(sshKey.sqlHash);
			db_list.add(sshKey.db);
			username_list.add(sshKey.username);
			comm_name_list.add(sshKey.comm_name);
			client_app_list.add(sshKey.client_app);
			module_list.add(sshKey.module);
			
			SqlStat sqlstat = sshKeyMap.get(sshKey);
			sql_elapse_list.add(sqlstat.nElapse);
			sql_elapse_max_list.add(sqlstat.nMax);
			sql_execute_cnt_list.add(sqlstat.nExec);
			sql_elapse_wait_list.add(sqlstat.nWait);
			
			data_page_gets_list.add(sqlstat.stat1);
			data_page_read_list.add(sqlstat.stat2);
			memory_table_access_count_list.add(sqlstat.stat3);
			rebuild_count_list.add(sqlstat.stat4);
			execute_success_count_list.add(sqlstat.stat5);
			
		}
		tc.put("query_hash", sqlHash_list);
		tc.put("elapsed_time", sql_elapse_list);
		tc.put("elapsed_max", sql_elapse_max_list);
		tc.put("elapsed_wait", sql_elapse_wait_list);
		tc.put("execute_count", sql_execute_cnt_list);
		tc.put("db", db_list);
		tc.put("usename", username_list);
		tc.put("comm_name", comm_name_list);
		tc.put("client_app", client_app_list);
		tc.put("module", module_list);
		
		tc.put("data page gets", data_page_gets_list);
		tc.put("data page read", data_page_read_list);
		tc.put("memory table access count", memory_table_access_count_list);
		tc.put("rebuild count", rebuild_count_list);
		tc.put("execute success count", execute_success_count_list);
		
		DataPackSender.send(tc);
	}

	/**
	 * Copies each SqlStat into an IntMapValue keyed by its hash, in the map's key order, counting
	 * the rows in ndebugsqlstatcnt for the send log line.
	 */
	private IntKeyLinkedMap<IntMapValue> toList(IntKeyLinkedMap<SqlStat> rec) {
		IntKeyLinkedMap<IntMapValue> out = new IntKeyLinkedMap<IntMapValue>();
		IntEnumer en = rec.keys();
		while (en.hasMoreElements()) {
			int sqlHash = en.nextInt();
			SqlStat stat = rec.get(sqlHash);

			IntMapValue r = new IntMapValue();
			r.put(DbSqlStatPack.Telvirel_2.sqlHash, sqlHash);
			r.put(DbSqlStatPack.Telvirel_2.sql_elapse, stat.nElapse);
			r.put(DbSqlStatPack.Telvirel_2.sql_elapse_wait, stat.nWait);
			r.put(DbSqlStatPack.Telvirel_2.sql_elapse_max, stat.nMax);
			r.put(DbSqlStatPack.Telvirel_2.sql_execute_cnt, stat.nExec);

			r.put(DbSqlStatPack.Telvirel_2.stat1, stat.stat1);
			r.put(DbSqlStatPack.Telvirel_2.stat2, stat.stat2);
			r.put(DbSqlStatPack.Telvirel_2.stat3, stat.stat3);
			r.put(DbSqlStatPack.Telvirel_2.stat4, stat.stat4);
			r.put(DbSqlStatPack.Telvirel_2.stat5, stat.stat5);
			out.put(sqlHash, r);
			ndebugsqlstatcnt++;
		}
		return out;
	}

	/**
	 * Same tick as the single-pack process, with these differences: a day change also reloads
	 * tablespace names, lock records carry a tbs_name list, the tag-count packs carry _no_5m_hour_
	 * and the session pack !rectype 2, and the counters are also written to tcList[0], which must
	 * exist.
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		active_sessions=0;
		total_sessions=0;
		total_elapse_time=0;
		long_running_sessions=0;
		wait_sessions=0;
		pq_sessions=0;

		long today_1H = p.time % (3600 * 1000L);
		
		if(today_1H <= 20  * 1000L) {
			if(do_reset) {
				do_reset = false;
				TraceSQL.resetText();
				Logger.sysout("===== TraceSQL.resetText()");
			}
		} else {
			do_reset = true;
		}
		if (p.time - last_check > 600 * 1000) {
			last_check = p.time;
			long today = (DateUtil.now() + 900 * 1000) / 86400000L;
			if (last_date != today) {
				last_date = today;
				// Tablespace names refresh once per day number, before the lock read that looks
				// them up.
				DaoProxy.read1(sqlTablespace, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						int tablespaceNo = rs.getInt(1);
						String tablespaceName = rs.getString(2);
						Logger.sysout("Tablespace Names: " + tablespaceName);
						tablespaceNames.put(tablespaceNo, tablespaceName);
					}
				});
				first = 0;
			}
			if (first < 3) {
				first++;

				Logger.sysout("===== alti active session index send");

				DbActiveSessionPack.Telvirel_2.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
				DbLockInfoPack.Telvirel_2.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

				DbSqlStatPack.Telvirel_2.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

				if (firstLoad) {
					firstLoad = false;
					if ((skip_valvadex) && (altiVer >= 70100)) {
						DaoProxy.execute(sqlSetModule);
					}
					DaoProxy.read1(sqlIndex, new H2<String, ResultSet>() {
						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							int statNo = rs.getInt(1);
							String statName = rs.getString(2);
							Logger.sysout("load sesstat name : " + statName);
							if (statName.equals("data page gets")) {
								idxStat1 = statNo;
							} else if (statName.equals("data page read")) {
								idxStat2 = statNo;
							} else if (statName.equals("memory table access count")) {
								idxStat3 = statNo;
							} else if (statName.equals("rebuild count")) {
								idxStat4 = statNo;
							} else if (statName.equals("execute success count")) {
								idxStat5 = statNo;
							} 
						}
					});
					Logger.sysout("sesstat idx : " + idxStat1 + " , " + idxStat2 + " , " + idxStat3 + " , " + idxStat4
							+ " , " + idxStat5);
					sqlActiveSession_sesstat_2 = String.format(sqlActiveSession_sesstat_2_SRC, idxStat1, idxStat2,
							idxStat3, idxStat4, idxStat5);
				}
			}
		}

		DbLockInfoPack lockInfoPack = new DbLockInfoPack();
		lockInfoPack.time = p.time;
		lockInfoPack.oid = p.oid;
		lockInfoPack.pcode = p.pcode;
		
		TagCountPack tc_lock = new TagCountPack();
		tc_lock.time = p.time;
		tc_lock.category = "db_telvirel_lockinfo";

		tc_lock.putTag("_no_5m_hour_", "");
		tc_lock.putTag("oname", DbInfo.oname);

		ListValue tc_holder_id = new ListValue();
		ListValue tc_holder_desc = new ListValue();
		ListValue tc_holder_type = new ListValue();
		ListValue tc_waiter_id = new ListValue();
		ListValue tc_waiter_desc = new ListValue();
		ListValue tc_waiter_type = new ListValue();
		ListValue tc_tbs_id = new ListValue();
		ListValue tc_tbs_name = new ListValue();
	
		long intervalTime = (p.time - this.last_time) / 1000;
		this.last_time = p.time;
		String strTime = "";
		lockCount = 0;
		holderPidList.clear();
		if (debugbeginend) {
			debugStr = "Lock: ";
			if (debugtiming) {
				if ((debugtimingperiod > 0) && (debugtimingperiod++ > 20)) {
					debugbeginend = false;
					debugtiming = false;
					debugdetail = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA904", "AltiActive Session lock begin");
				}
			} else {
				Logger.printlnf("WA904", "AltiActive Session lock begin");
			}
		} else {
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			strTime = sdfDate.format(p.time);
			debugStr = "[" + strTime + "] Lock: ";
		}
		DaoProxy.read1(sqlLockFinal,new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				IntMapValue row = new IntMapValue();
				int waiter_pid = rs.getInt(1);
				String lock_desc = rs.getString(2);
				String holder_type = rs.getString(3);
				int tbs_id = rs.getInt(4);
				int holder_pid = rs.getInt(5);
				// l2.lock_desc and l2.lock_item_type: columns 7 and 8 in sqlLock's eight-column
				// layout, 6 and 7 in sqlLock2's seven-column one.
				String waiter_desc = rs.getString(sqlLockFinal == sqlLock ? 7 : 6);
				String waiter_type = rs.getString(sqlLockFinal == sqlLock ? 8 : 7);
				holderPidList.add(holder_pid);

				debugStr += (lock_desc + ":" + waiter_pid + ":" + holder_pid + ", ");

				row.put(DbLockInfoPack.Telvirel_2.holder_id, holder_pid);
				row.put(DbLockInfoPack.Telvirel_2.holder_desc, lock_desc);
				row.put(DbLockInfoPack.Telvirel_2.holder_type, holder_type);
				row.put(DbLockInfoPack.Telvirel_2.waiter_id, waiter_pid);
				row.put(DbLockInfoPack.Telvirel_2.waiter_desc, waiter_desc);
				row.put(DbLockInfoPack.Telvirel_2.waiter_type, waiter_type);
				row.put(DbLockInfoPack.Telvirel_2.tbs_id, tbs_id);

				// Ids not in tablespaceNames, including any read before the first refresh, get an
				// empty name so tc_tbs_name stays aligned with the other lock lists.
				if (tablespaceNames.containsKey(tbs_id)) {
					tc_tbs_name.add(tablespaceNames.get(tbs_id));
				} else {
					tc_tbs_name.add("");
				}

				lockInfoPack.add("", row);
				
				tc_holder_id.add(holder_pid);
				tc_holder_desc.add(lock_desc);
				tc_holder_type.add(holder_type);
				tc_waiter_id.add(waiter_pid);
				tc_waiter_desc.add(waiter_desc);
				tc_waiter_type.add(waiter_type);
				tc_tbs_id.add(tbs_id);
				
				lockCount++;
			}
		});
		tc_lock.put("holder id",tc_holder_id);
		tc_lock.put("holder desc",tc_holder_desc);
		tc_lock.put("holder type",tc_holder_type);
		tc_lock.put("waiter id",tc_waiter_id);
		tc_lock.put("waiter desc",tc_waiter_desc);
		tc_lock.put("waiter type",tc_waiter_type);
		tc_lock.put("tbs_id",tc_tbs_id);
		tc_lock.put("tbs_name",tc_tbs_name);
	
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA905",
					"AltiActive Session lock end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		}
		if (lockCount > 0) {
			if (!debugbeginend) {
				Logger.sysout(debugStr);
			}
			DataPackSender.send(lockInfoPack);
			DataPackSender.send(tc_lock);
		}
		p.put("", DbRealCounterPack.Telvirel_2.lock_wait_sessions, lockCount);
		// tcList[0] receives the same values as the counter pack under readable names.
		tcList[0].put("lock_wait_sessions", lockCount);

		Iterator<Integer> it = holderPidList.iterator();
		String holderPid = "";
		holderPidParam.clear();
		if (it.hasNext()) {
			holderPid = " or s.id in (";
			for (;;) {
				holderPid += '?';
				DaoProxy.sqlParam param = new DaoProxy.sqlParam();
				param.type = 2;
				param.n = it.next();
				holderPidParam.add(param);
				if (it.hasNext()) {
					holderPid += ',';
				} else {
					break;
				}
			}
			holderPid += ')';
		}
		sqlActiveSession = sqlActiveSession1 + holderPid + sqlActiveSession2;
		if (first == 1) {
			first++;
			Logger.sysout(sqlActiveSession);
		}

		DbActiveSessionPack actPack = new DbActiveSessionPack();
		actPack.time = p.time;
		actPack.oid = p.oid;
		actPack.pcode = p.pcode;
		
		TagCountPack tc = new TagCountPack();
		tc.time = p.time;
		tc.category = "db_telvirel_active_session";
		tc.putTag("oname", DbInfo.oname);
		tc.putTag("_no_5m_hour_", "");
		tc.putTag("!rectype", 2l);
		
		if (debugbeginend) {
			Logger.printlnf("WA906", "AltiActive Session list begin");
			debugStr = "Session: ";
			if (debugtiming) {
				timeElapse = System.currentTimeMillis();
			}
		} else {
			debugStr = "[" + strTime + "] Session: ";
		}
		getActiveSession(p.time, holderPidParam, actPack,intervalTime,true,tc);
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA907",
					"AltiActive Session list end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		} else {
			Logger.sysout(debugStr);
		}
		DataTextAgent.getInstance().flush();
		DataPackSender.send(actPack);
		DataPackSender.send(tc);
		p.put("", DbRealCounterPack.Telvirel_2.active_sessions,active_sessions);
		p.put("", DbRealCounterPack.Telvirel_2.total_sessions,total_sessions);
		p.put("", DbRealCounterPack.Telvirel_2.total_elapse_time,total_elapse_time);
		p.put("", DbRealCounterPack.Telvirel_2.long_running_sessions,long_running_sessions);
		p.put("", DbRealCounterPack.Telvirel_2.wait_sessions,wait_sessions);
		p.put("", DbRealCounterPack.Telvirel_2.pq_sessions,pq_sessions);
		tcList[0].put("active_sessions",active_sessions);
		tcList[0].put("total_sessions",total_sessions);
		tcList[0].put("total_elapse_time",total_elapse_time);
		tcList[0].put("long_running_sessions",long_running_sessions);
		tcList[0].put("wait_sessions",wait_sessions);
		tcList[0].put("pq_sessions",pq_sessions);

		long lFive = DateUtil.getFiveMinUnit(p.time);
		if (lFive > lLastSqlStat) {
			lLastSqlStat = lFive;
			ndebugsqlstatcnt = 0;
			if (debugtiming) {
				timeElapse = System.currentTimeMillis();
			}
			String[] keyNames = sqlStatsMap.keyArray();

			send(keyNames, (short) 1, SqlStatTag.DB, p.time);
			send(keyNames, (short) 2, SqlStatTag.USERNAME, p.time);
			send(keyNames, (short) 3, SqlStatTag.COMM_NAME, p.time);
			send(keyNames, (short) 4, SqlStatTag.CLIENT_APP, p.time);
			send(keyNames, (short) 5, SqlStatTag.MODULE, p.time);
			send_TC(p.time);
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.sysout("===== Sql Stat: cnt (" + ndebugsqlstatcnt + ")  time : " + p.time
					+ (debugtiming ? ("  elapse: " + timeElapse) : ""));
			if (sqlStatsMapIdx == 0) {
				sqlStatsMapIdx = 1;
				sqlStatsMap = sqlStatsMap1;
			} else {
				sqlStatsMapIdx = 0;
				sqlStatsMap = sqlStatsMap0;
			}
			sqlStatsMap.clear();
			sshKeyMap.clear();
		}
	}
}
