package valvadex.dbx.counter.task.cubrid;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.dao.HttpConnection;
import valvadex.dbx.dao.HttpInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.dbx.os.SqlInfoMap;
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
import valvadex.util.Pair;
import valvadex.util.StringKeyLinkedMap;

public class CubActiveSessionList implements IDBCounterTask{

	Configure conf = Configure.getInstance();	
	private static String sql_connection_check = "select /*ValvaDex9D#1*/ 1";

	private static String db;
	private static String db_user;
	private static String db_pwd;
	private static boolean do_reset = true;
	
	public static interface SqlStatTag {
		char DB = 'B';
		char USER = 'U';
		char HOST = 'H';
		char PROGRAM = 'P';
	}
	
	public static class SqlStat {
		int nElapse = 0;
		int nMax = 0;
		int nExec = 0;
		SqlStat() {}
	}

	/**
	 * Equality uses the SQL hash and the name hashes. Different strings whose hashes collide fall
	 * into the same entry.
	 */
	static class SqlStatSSHKey {
		private int sqlHash;
		private int db;
		private int user;
		private int host;
		private int program;

		SqlStatSSHKey(int sqlHash, int db, int user, int host, int program) {
			this.sqlHash = sqlHash;
			this.db = db;
			this.user = user;
			this.host = host;
			this.program = program;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SqlStatSSHKey other = (SqlStatSSHKey) o;
			return other.sqlHash == this.sqlHash && other.db == this.db && other.user == this.user && other.host == this.host &&
					other.program == this.program;
		}

		@Override
		public int hashCode() {
			return Objects.hash(sqlHash, db, user, host, program);
		}
	}

	/**
	 * Cleared at every five-minute send.
	 */
	private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<>();

	public static class Session1 {
		int pid;
		float query_time;
		int sqlHash;
		String sqlParam;

		String user;
		String host;
		String program;

		Session1(int pid, float query_time, int sqlHash, String sqlParam, String user, String host, String program) {
			this.pid = pid;
			this.query_time = query_time;
			this.sqlHash = sqlHash;
			this.sqlParam = sqlParam;
			this.user = user;
			this.host = host;
			this.program = program;
		}
	}
	
	static class SqlStats {
		private IntKeyLinkedMap<SqlStat> sqlStatMap = new IntKeyLinkedMap<SqlStat>(10001, 1.0f).setMax(1001);
		public SqlStats() {
		}
	}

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

	private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;

	private int sqlStatsMapIdx = 0;	
	private static IntKeyMap<Session1> sessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> sessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> currSessionsMap;
	private static IntKeyMap<Session1> prevSessionsMap;
	private static int sessionsMapIdx = 0;

	private static int long_run_session_sec = Integer.MAX_VALUE;	
	
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse = 0;
	private static int debugtimingperiod = 0;
	private static boolean debugdetail = false;
	private static String debugStr = "";
	private int interval = 0;
	private static int elapse_interval = 0;

	private static long last_check = 0;
	private static long last_date = 0;
	private long last_time = 0;
	private long llastSqlStat = 0;
	private static int ndebugsqlstatcnt = 0;
	private static int node_state_none_count = 0;
	private static boolean use_xcub = false;

	private static int active_sessions = 0;
	private static int total_sessions = 0;
	private static int lock_wait_sessions = 0;
	private static int total_query_time = 0;
	private static int long_running_sessions = 0;

	private static int xview_min_sec = 0;
	
	public static int node_state = 0;
	public static int prev_node_state = 0;
	public static int last_success_node_state = 0;
	static boolean checkReplication = false;

	static ListValue xview_pid = null;
	static ListValue xview_sqlHash = null;
	static ListValue xview_sqlParam = null;
	static ListValue xview_query_time = null;
	static ListValue xview_user = null;
	static ListValue xview_host = null;
	static ListValue xview_program = null;
	static ListValue xview_dbname = null;	

	static int query_hash = 0;
	static int query_param = 0;

	public CubActiveSessionList() {
		last_time = DateUtil.currentTime();
		llastSqlStat = DateUtil.getFiveMinUnit(last_time);
		if((conf.debug & Configure.debugBeginEnd) != 0) debugbeginend = true;

		if((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		
		if((conf.debug & Configure.debugDetail) != 0) debugdetail = true;

		// Any value other than "0" turns on mapping SQL_ID to SQL text. SQL hashes, parameters,
		// session tracking and SQL stats are produced only then.
		if (! conf.xcub.equals("0"))
			use_xcub = true;
		
		long_run_session_sec = conf.long_run_session_sec;
		xview_min_sec = conf.xview_min_sec;

		db = conf.db;
		db_user = conf.db_user;
		// An empty db_user means the credentials come from the db.user file. If that file is
		// unusable, db_user stays empty and db_pwd is left as it was.
		if (db_user.equals("")){
			Pair<String, String> p = DbUser.getUserPassword(conf.db_uid, null);			
			if (p == null){
				Logger.sysout("File not exist or Invalid file: db.user");
			}else{
				db_user = p.getLeft();
				db_pwd = p.getRight();
			}
		}else{
			db_pwd = conf.db_pwd;
		}

		if (conf._counter_interval_force == 0) {
			// The interval is at least 5000 ms unless forced, then converted to whole seconds:
			// 7500 ms gives 7.
			interval = conf._counter_interval < 5000 ? 5000 : conf._counter_interval;
		} else {
			interval = conf._counter_interval_force;
		}
		interval /= 1000;
		// Slack for deciding whether a running query is the same execution. A 5 s interval gives
		// 3; a forced 2 s interval gives 1.
		if (interval >= 5)
			elapse_interval = interval - 2;
		else
			elapse_interval = interval - 1;

		query_hash = HashUtil.hash("query hash");
		query_param = HashUtil.hash("query param");
	}
	
	public void init() {
		last_check = 0;
		last_date = 0;
		node_state_none_count = 0;
		HttpConnection.setConnType(1);
	}

	public void process(DbRealCounterPack p) {

		// Connection check only; the result is ignored.
		DaoProxy.read1(sql_connection_check, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
			}
		});

		// Position within the current hour, in ms. Text is reset at most once per hour, on a tick
		// in the first 20 s; any later tick re-arms it. At 10:00:15 it resets if armed, at
		// 10:00:25 or later it re-arms.
		long today_1H = p.time % (60*60*1000);
		if (today_1H > 20*1000)
			do_reset = true;
		else {
			if (do_reset) {
				do_reset = false;
				TraceSQL.resetText();
				Logger.sysout("===== TraceSQL.resetText()");
			}
		}

		if (p.time - last_check > 10*60*1000){
			last_check = p.time;
			// Day number shifted by 15 minutes, so the day rolls over 15 minutes before midnight:
			// 23:50 already counts as the next day. It is checked at most every 10 minutes, and
			// last_date starts at 0, so counter names and units are sent on the first check and
			// then once per day.
			long today = (DateUtil.now() + 15*60*1000) / (24*60*60*1000);
			if (last_date != today) {
				last_date = today;
				DbActiveSessionPack.Cubrid.send(new H3<Integer, String, String>() {	public void process(Integer key, String name, String unit) {
					DataTextAgent.DB_COUNTER_NAME.add(key, name);
					if (unit != null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}});
				DbLockInfoPack.Cubrid.send(new H3<Integer, String, String>() {	public void process(Integer key, String name, String unit) {
					DataTextAgent.DB_COUNTER_NAME.add(key, name);
					if (unit != null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}});
				DbSqlStatPack.Cubrid.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
			}
		}
		DbLockInfoPack lockInfoPack = null;
		DbActiveSessionPack actPack = new DbActiveSessionPack();
		actPack.time = p.time;
		actPack.oid = p.oid;
		actPack.pcode = p.pcode;

		TagCountPack tc = new TagCountPack();
		tc.time = p.time;
		tc.category = "db_cubrid_active_session";
		tc.putTag("oname", DbInfo.oname);
		tc.putTag("!rectype", 2L);
		tc.putTag("_no_5m_hour_","");

		TagCountPack lock_tc = new TagCountPack();
		lock_tc.time = p.time;
		lock_tc.category = "db_cubrid_lockinfo";
		lock_tc.putTag("oname", DbInfo.oname);
		lock_tc.putTag("_no_5m_hour_","");

		TagCountPack tc_xview = new TagCountPack();
		tc_xview.time = p.time;
		tc_xview.category = "db_cubrid_xview";
		tc_xview.putTag("oname", DbInfo.oname);
		tc_xview.putTag("_no_5m_hour_","");

		String strTime="";
		// In one-minute timing mode, the begin/end logs run for 20 ticks, then all debug output is
		// switched off. Without debug, debugStr gets a time prefix and goes to sysout at the end.
		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0) {
					if (debugtimingperiod++ > 20) {
						debugbeginend = false;
						debugtiming = false;
						debugdetail = false;
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA904", "CubActive Session begin");
						debugStr = "Session: ";
					}
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA904", "CubActive Session begin");
					debugStr = "Session: ";
				}
			} else {
				Logger.printlnf("WA904", "CubActive Session begin");
				debugStr = "Session: ";
			}
		} else {
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			strTime = sdfDate.format(p.time);
			debugStr = "["+strTime+"] Session: ";
		} 

		// Double buffer flip. The map that becomes current was cleared at the end of the previous
		// call, so it only collects this tick's sessions. The other map still holds last tick's
		// sessions for matching.
		if (sessionsMapIdx == 0) {
			sessionsMapIdx = 1;
			currSessionsMap = sessionsMap1;
			prevSessionsMap = sessionsMap0;
		} else {
			sessionsMapIdx = 0;
			currSessionsMap = sessionsMap0;
			prevSessionsMap = sessionsMap1;
		}		
		// Seconds since the last tick. On the first call this is measured from construction.
		long intervalTime = (p.time - last_time)/1000;
		last_time = p.time;

		// Heartbeat is polled until 4 calls have found no node state. Once any state change has
		// been seen, checkReplication stays true and polling never stops.
		if (node_state_none_count < 4 || checkReplication) {
			HttpInfo httpInfo = HttpConnection.openConnection(p.time);
			node_state = 0;
			HeartBeatListS hearts = new HeartBeatListS();
			hearts.task = "heartbeatlist";
			hearts.token = HttpInfo.loginToken;
			hearts.dblist = "";
			hearts.dbmodeall = "n";			
			HeartBeatListR heartr;
			try {
				heartr = HttpConnection.execute(httpInfo, hearts, HeartBeatListR.class);
			} catch (Exception e) {
				Logger.sysout("heartbeatlist failed: "+e);
				heartr = null;
			}
			
			if (heartr != null && heartr.status.equals("success")) {//success
				if ("master".equals(heartr.currentnodestate)){
					node_state = 1;			
					last_success_node_state = 1;
				} else if ("slave".equals(heartr.currentnodestate)){
					node_state = 2;
					last_success_node_state = 2;
				} else if ("replica".equals(heartr.currentnodestate)){
					node_state = 4;
					last_success_node_state = 4;
				} else if ("unknown".equals(heartr.currentnodestate)){
					node_state = 5;
				}
			}
			if (node_state == 0) {
				node_state_none_count++;
			}
			if (prev_node_state != node_state) {
				Logger.sysout("node state: " + (
						node_state==1?"master":
						node_state==2?"slave":
						node_state==4?"replica":
						node_state==5?"unknown":
						"none" + ((heartr == null)?"":" : "+heartr.note)
				));				
				// An unknown state is reported as the negative of the last successful role: -1 for
				// master, -2 for slave or replica. It stays 5 if no role ever succeeded.
				// prev_node_state stores the remapped value.
				if (node_state == 5) {
					if (last_success_node_state == 1) node_state = -1;	//unknown 인데 마지막성공이 마스터였음...
					else if (last_success_node_state == 2) node_state = -2;	//unknown 인데 마지막성공이 슬레이브였음...
					else if (last_success_node_state == 4) node_state = -2;	//unknown 인데 마지막성공이 레플리카였음...
				}

				prev_node_state = node_state;				
				checkReplication = true;
			}
			p.put("", DbRealCounterPack.Cubrid.node_state, node_state);
			HttpConnection.release(httpInfo, p.time);
		}

		// Per-tick counters start from zero. total_sessions is not reset, so it keeps its old
		// value when the request fails.
		active_sessions = 0;
		lock_wait_sessions = 0;
		total_query_time = 0;
		long_running_sessions = 0;

		// New lists every tick. They are static so getActiveSession can append finished executions
		// to them.
		xview_pid = new ListValue();
		xview_sqlHash = new ListValue();
		xview_sqlParam = new ListValue();
		xview_query_time = new ListValue();
		xview_user = new ListValue();
		xview_host = new ListValue();
		xview_program = new ListValue();
		xview_dbname = new ListValue();

		lockInfoPack = getActiveSession(p.time, actPack, intervalTime, true, tc,lock_tc,tc_xview);

		// Sessions still in prevSessionsMap were not seen this tick, because getActiveSession
		// removes every matched pid. Their queries have ended, so those that ran at least
		// xview_min_sec go to the xview lists.
		int[] pidKey = prevSessionsMap.keyArray();
		for (int i=0; i<pidKey.length; i++) {
			if (prevSessionsMap.get(pidKey[i]).query_time >= xview_min_sec) {
				xview_pid.add(prevSessionsMap.get(pidKey[i]).pid);
				xview_sqlHash.add(prevSessionsMap.get(pidKey[i]).sqlHash);
				xview_sqlParam.add(prevSessionsMap.get(pidKey[i]).sqlParam);
				xview_query_time.add(prevSessionsMap.get(pidKey[i]).query_time);
				xview_user.add(prevSessionsMap.get(pidKey[i]).user);
				xview_host.add(prevSessionsMap.get(pidKey[i]).host);
				xview_program.add(prevSessionsMap.get(pidKey[i]).program);
				xview_dbname.add(db);
			}
		}

		// tc_xview, including entries added inside getActiveSession, is sent only when at least
		// one session from last tick went unseen, even if none passed the xview_min_sec filter.
		if (pidKey.length >= 1) {
			tc_xview.put("pid", xview_pid);
			tc_xview.put("query_hash", xview_sqlHash);
			tc_xview.put("query_param", xview_sqlParam);
			tc_xview.put("query_time", xview_query_time);
			tc_xview.put("user", xview_user);
			tc_xview.put("host", xview_host);
			tc_xview.put("program", xview_program);
			tc_xview.put("dbname", xview_dbname);

			DataPackSender.send(tc_xview);
		}

		// Must be emptied here so it can become the current map on the next flip.
		prevSessionsMap.clear();
		
		// Pushes out the texts registered during this tick when xcub is on.
		if (use_xcub) {
			DataTextAgent.getInstance().flush();
		}

		DataPackSender.send(actPack);
		// Sent only when at least one tag was added.
		if(tc.isEmpty() == false){
			DataPackSender.send(tc);
		}
		if (lockInfoPack != null) {
			lockInfoPack.time = p.time;
			lockInfoPack.oid = p.oid;
			lockInfoPack.pcode = p.pcode;

			DataPackSender.send(lockInfoPack);
			DataPackSender.send(lock_tc);
		}
		
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse; 
				Logger.printlnf("WA905", "CubActive Session end: " + debugStr + " elapse: " + timeElapse );
			} else
				Logger.printlnf("WA905", "CubActive Session end: " + debugStr);
		} else
			Logger.sysout(debugStr);
		
		p.put("", DbRealCounterPack.Cubrid.active_sessions, active_sessions);
		p.put("", DbRealCounterPack.Cubrid.total_sessions, total_sessions);
		p.put("", DbRealCounterPack.Cubrid.lock_wait_sessions, lock_wait_sessions);
		p.put("", DbRealCounterPack.Cubrid.total_query_time,total_query_time);
		p.put("", DbRealCounterPack.Cubrid.long_running_sessions, long_running_sessions);

		if (debugdetail)
			Logger.sysout("session counts(tot act): "+total_sessions+", "+active_sessions);

		// At a five-minute boundary the accumulated SQL stats are sent first. The buffers are then
		// swapped.
		long lFive = DateUtil.getFiveMinUnit(p.time);
		if (lFive > llastSqlStat){

			llastSqlStat = lFive;
			ndebugsqlstatcnt = 0;
			String[] keyNames = sqlStatsMap.keyArray();

			send(keyNames, (short) 1, SqlStatTag.DB, p.time);
			send(keyNames, (short) 2, SqlStatTag.USER, p.time);
			send(keyNames, (short) 3, SqlStatTag.HOST, p.time);
			send(keyNames, (short) 4, SqlStatTag.PROGRAM, p.time);

			send_TC(p.time);
			
			Logger.sysout("============ Sql Stat: cnt (" + ndebugsqlstatcnt + ")" + "  time : " + p.time);

			// After the swap, the map being cleared is the one filled two windows ago. The map
			// just sent stays intact until the next swap.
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

	// Fetches transaction info over HTTP, re-logging in (up to 3 times) when the token is rejected
	public static DbLockInfoPack getActiveSession(long ptime, DbActiveSessionPack actPack, long intervalTime, boolean bPeriod, TagCountPack tc, TagCountPack lock_tc, TagCountPack tc_xview) {
		GetTransactionInfoS infos = new GetTransactionInfoS();
		DbLockInfoPack lockInfoPack = null;

		HttpInfo httpInfo = HttpConnection.openConnection(ptime);
		GetTransactionInfoR infor;

		ListValue tc_user = new ListValue();
		ListValue tc_sql_id = new ListValue();
		ListValue tc_host = new ListValue();
		ListValue tc_pid = new ListValue();
		ListValue tc_program = new ListValue();
		ListValue tc_query_time = new ListValue();
		ListValue tc_tran_time = new ListValue();
		ListValue tc_tranindex = new ListValue();
		ListValue tc_transtatus = new ListValue();
		ListValue tc_lock_holder = new ListValue();
		ListValue tc_sql_hash = new ListValue();
		ListValue tc_sql_param = new ListValue();
		ListValue tc_dbname = new ListValue();
		ListValue tc_holder_pid = new ListValue();
		ListValue tc_waiter_pid = new ListValue();
		ListValue tc_lock_dbname = new ListValue();

		int retry = 0;

		// The loop repeats only while retry > 0, which happens only after a rejected token. With 3
		// as the limit there are at most 4 requests. A successful response, or any other error,
		// ends the loop.
		do {
			infos.task = "gettransactioninfo";
			infos.dbuser = db_user;
			infos.dbpasswd = db_pwd;
			infos.dbname = db;
			infos.token = HttpInfo.loginToken;

			try {
				infor = HttpConnection.execute(httpInfo, infos, GetTransactionInfoR.class);
			} catch (Exception e) {
				infor = null;
				Logger.sysout("cubactivesessionlist execute error: "+e);
			}

			if (infor != null) {//success
				if(infor.status.equals("success"))
				{
					if (infor.transactioninfo != null) {
						int size = infor.transactioninfo.length;
						for (int i=0; i<size; i++) {							
							// This is overwritten for each transactioninfo entry, so it ends up as
							// the count of the last entry.
							total_sessions = infor.transactioninfo[i].transaction.length;
							IntMapValue mapHolder = new IntMapValue();
							for (int j=0; j<total_sessions; j++) {
								GetTransactionInfoR_transaction tr = infor.transactioninfo[i].transaction[j];
								// A value of 0 or more means this transaction waits on that
								// holder. Holder indexes are collected so that holders are
								// reported even when idle (query_time 0). Waiters are counted
								// whether or not bPeriod is set.
								if (tr.wait_for_lock_holder >= 0) {
									mapHolder.put(tr.wait_for_lock_holder, j);
									lock_wait_sessions++;
								}
							}

							int size2 = infor.transactioninfo[i].transaction.length;
							for (int j=0; j<size2; j++) {
								GetTransactionInfoR_transaction tr = infor.transactioninfo[i].transaction[j];
								// tranindex must contain '('. The number before it is the index
								// and the rest is the status: "3(ACTIVE)" gives 3 and "(ACTIVE)".
								int idx = tr.tranindex.indexOf('(');
								int tranindex = Integer.parseInt(tr.tranindex.substring(0, idx));
								if (tr.query_time > 0 || mapHolder.containsKey(tranindex)) {
									IntMapValue row = new IntMapValue();
									row.put(DbActiveSessionPack.Cubrid.user, tr.user);
									row.put(DbActiveSessionPack.Cubrid.sql_id, tr.SQL_ID);
									row.put(DbActiveSessionPack.Cubrid.host, tr.host);								
									row.put(DbActiveSessionPack.Cubrid.pid, tr.pid);
									row.put(DbActiveSessionPack.Cubrid.program, tr.program);
									row.put(DbActiveSessionPack.Cubrid.query_time, tr.query_time);
									row.put(DbActiveSessionPack.Cubrid.tran_time, tr.tran_time);
									row.put(DbActiveSessionPack.Cubrid.tranindex, tranindex);
									row.put(DbActiveSessionPack.Cubrid.transtatus, tr.tranindex.substring(idx));
									row.put(DbActiveSessionPack.Cubrid.lock_holder, tr.wait_for_lock_holder);

									int sqlHash = 0;
									String sql_param = "";
									if(use_xcub)
									{
										long sql_id;
										try {
											// SQL_ID is hex; longValue keeps the low 64 bits. An
											// unparsable value becomes 0.
											sql_id = (new BigInteger(tr.SQL_ID, 16)).longValue();
										} catch (Exception e) {
											sql_id = 0;
											if(debugdetail) Logger.sysout("tranindex: "+tranindex+"  sql_id: "+tr.SQL_ID);
										}

										SqlInfoMap.SqlInfo si = SqlInfoMap.get(sql_id);
										if(si != null)
										{
											if(debugdetail) Logger.sysout("tranindex: "+tranindex+"  SQL_ID: "+Long.toHexString(sql_id)+" : "+si.sql_text);

											ParsedSql psql = TraceSQL.escapeLiteral(si.sql_text);
											sqlHash = psql.sqlHash;
											sql_param = psql.param;

											row.put(DbActiveSessionPack.Cubrid.sql_hash, sqlHash);
											row.put(DbActiveSessionPack.Cubrid.sql_param, sql_param);

											currSessionsMap.put(tranindex, new Session1(tranindex, tr.query_time, sqlHash, sql_param, tr.user, tr.host, tr.program));
											
											// Seconds credited to this tick: the smaller of the
											// tick length and the query time. With a 5 s tick, a 3
											// s query gives 3 and a 12 s query gives 5.
											int nInterval = (int) (intervalTime > (int)tr.query_time ? (int)tr.query_time : intervalTime);
											Session1 session1 = prevSessionsMap.remove(tranindex);
											boolean bExec = false;
											if (session1 == null) {
												bExec = true;
											} else {
												// If the query time did not grow by about one
												// interval, a new execution started on this session,
												// and the previous one is reported as finished. With
												// elapse_interval 3 and a previous 10 s: 14 s means
												// the same execution (13 > 14 is false); 2 s means a
												// new one.
												if (session1.query_time + elapse_interval > tr.query_time) {
													bExec = true;
													if (bPeriod) {
														xview_pid.add(session1.pid);
														xview_sqlHash.add(session1.sqlHash);
														xview_sqlParam.add(session1.sqlParam);
														xview_query_time.add(session1.query_time);
														xview_user.add(session1.user);
														xview_host.add(session1.host);
														xview_program.add(session1.program);
														xview_dbname.add(db);
													}
												}
											}
											sqlStatSum(SqlStatTag.DB, "", psql.sqlHash, nInterval, (int)tr.query_time, bExec);
											sqlStatSum(SqlStatTag.USER, tr.user, psql.sqlHash, nInterval, (int)tr.query_time, bExec);
											sqlStatSum(SqlStatTag.HOST, tr.host, psql.sqlHash, nInterval, (int)tr.query_time, bExec);
											sqlStatSum(SqlStatTag.PROGRAM, tr.program, psql.sqlHash, nInterval, (int)tr.query_time, bExec);

											sqlStatSum_TC(psql.sqlHash, "", tr.user, tr.host, tr.program, nInterval, (int)tr.query_time, bExec);
										}
									}

									// Row-level tag data and counters are collected only for
									// periodic calls.
									if (bPeriod) {
										tc_user.add(tr.user);							
										tc_sql_id.add(tr.SQL_ID);							
										tc_host.add(tr.host);
										tc_pid.add(tr.pid);							
										tc_program.add(tr.program);							
										tc_query_time.add(tr.query_time);							
										tc_tran_time.add(tr.tran_time);
										tc_tranindex.add(tranindex);
										tc_transtatus.add(tr.tranindex.substring(idx));
										tc_lock_holder.add(tr.wait_for_lock_holder);
										tc_dbname.add(db);
										tc_sql_hash.add(sqlHash);
										tc_sql_param.add(sql_param);
									}

									// Rows are added to actPack for every active session, whether
									// or not bPeriod is set.
									actPack.add(db, row);

									if (tr.wait_for_lock_holder >=0) {
										IntMapValue rr = new IntMapValue();
										rr.put(DbLockInfoPack.Cubrid.holder_pid, tr.wait_for_lock_holder);
										rr.put(DbLockInfoPack.Cubrid.waiter_pid, tranindex);
										if (bPeriod) {
											// Created only when a waiter exists, so process sends
											// lock data only in that case.
											if (lockInfoPack == null) lockInfoPack = new DbLockInfoPack();
											lockInfoPack.add("", rr);

											tc_holder_pid.add(tr.wait_for_lock_holder);
											tc_waiter_pid.add(tranindex);
											tc_lock_dbname.add(db);
										}
									}

									if (bPeriod) {
										// Collects transaction indexes for the end-of-tick log
										// line.
										debugStr += tranindex + " ";
										active_sessions++;
										total_query_time += tr.query_time;
										if(tr.query_time > long_run_session_sec) long_running_sessions++;
									}
								}
							}
						}

						if (bPeriod) {
							tc.put("user",tc_user);
							tc.put("sql_id",tc_sql_id);						
							tc.put("pid",tc_pid);							
							// The pid list also serves as the row id.
							tc.put("@id",tc_pid);						
							tc.put("program",tc_program);							
							tc.put("query_time",tc_query_time);							
							tc.put("tran_time",tc_tran_time);
							tc.put("tranindex",tc_tranindex);
							tc.put("transtatus",tc_transtatus);
							tc.put("lock_holder",tc_lock_holder);
							tc.put("query_hash",tc_sql_hash);
							tc.put("query_param",tc_sql_param);
							tc.put("dbname",tc_dbname);

							lock_tc.put("holder_tranindex",tc_holder_pid);
							lock_tc.put("waiter_tranindex",tc_waiter_pid);
							lock_tc.put("dbname",tc_lock_dbname);

							tc_xview.put("pid",xview_pid);
							tc_xview.put("query_hash",xview_sqlHash);
							tc_xview.put("query_param",xview_sqlParam);
							tc_xview.put("query_time",xview_query_time);
							tc_xview.put("user",xview_user);
							tc_xview.put("host",xview_host);
							tc_xview.put("program",xview_program);
							tc_xview.put("dbname",xview_dbname);
						}
					}
					break;
				}
				else
				{
					String err = infor.note;
					Logger.sysout("transactioninfo fail: "+err);
					if (err.contains("invalid token") || err.contains("(token) missing")) {
						try {
							retry++;
							if (retry > 3) {
								Logger.sysout("cubactivesessionlist relogin retry stop: "+retry);
								break;
							} else {
								Logger.sysout("cubactivesessionlist relogin retry: "+retry);
							}
							HttpConnection.login(httpInfo);
						}
						catch (Exception e) {
							Logger.sysout("relogin exception: "+e);
						}
						continue;
					} else
					{
						if (err.contains("Failed to connect to database server,")) {
							ConnectionMaker.errCnt++;
							Logger.sysout("CONNECTION ERROR ++ : " + ConnectionMaker.errCnt);
						}
						// A non-token error ends the loop without retrying.
						retry = 0;
					}	
					break;				
				}
			} else {
				break;
			}
		} while (retry > 0);
		HttpConnection.release(httpInfo, ptime);
		return lockInfoPack;
	}	
	private static void sqlStatSum(char tag, String keyName, int sqlHash, int nInterval, int query_time, boolean bExec) {
		// The key is the tag character followed by the name: 'U' and "dba" give "Udba". The DB
		// dimension uses "" and so gives "B". send() splits the first character back off.
		SqlStats sqlStats = sqlStatsMap.intern(tag+keyName);
		SqlStat sqlStat = sqlStats.sqlStatMap.get(sqlHash);
		if (sqlStat == null) {			
			sqlStat = new SqlStat();
			sqlStats.sqlStatMap.put(sqlHash, sqlStat);			
		}

		// Elapsed seconds and the maximum are updated only when time was credited. Executions are
		// counted separately.
		if (nInterval > 0) {
			sqlStat.nElapse += nInterval;
			if (sqlStat.nMax < query_time) sqlStat.nMax = query_time;
		}
		if (bExec) sqlStat.nExec++;
	}

	/**
	 * Aggregates one row per combination of SQL, db, user, host and program. The names are
	 * registered as text on every call so their hashes can be resolved.
	 */
	private static void sqlStatSum_TC(int sqlHash, String db, String user, String host, String program, float nInterval, int query_time, boolean bExec) {
		int dbHash = HashUtil.hash(db);
		int userHash = HashUtil.hash(user);
		int hostHash = HashUtil.hash(host);
		int programHash = HashUtil.hash(program);

		SqlStatSSHKey sshKey = new SqlStatSSHKey(sqlHash, dbHash, userHash, hostHash, programHash);
		SqlStat sqlStat = sshKeyMap.get(sshKey);
		
		if (sqlStat == null) {			
			sqlStat = new SqlStat();
			sshKeyMap.put(sshKey, sqlStat);			
		}

		if (nInterval > 0) {
			sqlStat.nElapse += nInterval;
			if (sqlStat.nMax < query_time) sqlStat.nMax = query_time;
		}

		if (bExec) sqlStat.nExec++;

		DataTextAgent.DB_SQLSTAT_NAME.add(dbHash, db);
		DataTextAgent.DB_SQLSTAT_NAME.add(userHash, user);
		DataTextAgent.DB_SQLSTAT_NAME.add(hostHash, host);
		DataTextAgent.DB_SQLSTAT_NAME.add(programHash, program);
	}

	/**
	 * One pack per dimension, holding only keys whose first character matches tag2.
	 */
	protected void send(String[] keyNames, short tag1, char tag2, long time1) {
		DbSqlStatPack p = new DbSqlStatPack();
		p.tag = tag1;

		for (int i = 0; i < keyNames.length; i++) {
			if (keyNames[i].charAt(0) == tag2) {
				SqlStats sqlStats = sqlStatsMap.get(keyNames[i]);
				p.put(keyNames[i].substring(1), toList(sqlStats.sqlStatMap));
			}
		}

		p.time = time1;
		DataPackSender.send(p);
	}

	/**
	 * Sends every key in sshKeyMap as parallel lists. Names are sent as hashes, matched by the
	 * texts registered in sqlStatSum_TC.
	 */
	protected void send_TC(long time1) {
		ListValue sqlHash_list = new ListValue();
		ListValue sql_elapse_list = new ListValue();
		ListValue sql_elapse_max_list = new ListValue();
		ListValue sql_execute_cnt_list = new ListValue();
		ListValue db_list = new ListValue();
		ListValue user_list = new ListValue();
		ListValue host_list = new ListValue();
		ListValue program_list = new ListValue();

		TagCountPack tc = new TagCountPack();
		tc.time = time1;
		tc.category = "db_cubrid_sqlstat";
		tc.putTag("oname", DbInfo.oname);

		Iterator<SqlStatSSHKey> keys = sshKeyMap.keySet().iterator();
		while (keys.hasNext()) {
			SqlStatSSHKey sshKey = keys.next();

			sqlHash_list.add(sshKey.sqlHash);
			db_list.add(sshKey.db);
			user_list.add(sshKey.user);
			host_list.add(sshKey.host);
			program_list.add(sshKey.program);
			sql_elapse_list.add(sshKeyMap.get(sshKey).nElapse);
			sql_elapse_max_list.add(sshKeyMap.get(sshKey).nMax);
			sql_execute_cnt_list.add(sshKeyMap.get(sshKey).nExec);
		}

		tc.put("query_hash", sqlHash_list);
		tc.put("elapsed_time", sql_elapse_list);
		tc.put("elapsed_max", sql_elapse_max_list);
		tc.put("execute_count", sql_execute_cnt_list);

		tc.put("db", db_list);
		tc.put("user", user_list);
		tc.put("host", host_list);
		tc.put("program", program_list);
		DataPackSender.send(tc);
	}

	/**
	 * Converts one name's stats to rows keyed by SQL hash and counts them for the send log.
	 */
	private IntKeyLinkedMap<IntMapValue> toList(IntKeyLinkedMap<SqlStat> rec) {

		IntKeyLinkedMap<IntMapValue> out = new IntKeyLinkedMap<IntMapValue>();

		IntEnumer en = rec.keys();
		while (en.hasMoreElements()) {
			int sqlHash = en.nextInt();
			SqlStat stat = rec.get(sqlHash);

			IntMapValue r = new IntMapValue();
			r.put(DbSqlStatPack.Cubrid.sqlHash, sqlHash);
			r.put(DbSqlStatPack.Cubrid.sql_elapse, stat.nElapse);
			r.put(DbSqlStatPack.Cubrid.sql_elapse_max, stat.nMax);
			r.put(DbSqlStatPack.Cubrid.sql_execute_cnt, stat.nExec);
			out.put(sqlHash, r);
			ndebugsqlstatcnt++;
		}
		return out;
	}
	
	public void process(TagCountPack pack) {
	}

	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}
}
