/*
 * Samples active SAP ASE sessions from the master..mon* monitoring tables on each process call and
 * turns them into tag-count packs. process first lists lock waits and appends the blocking SPIDs
 * to the session query, then calls getActiveSession. That method reads sessions into one of two
 * alternating snapshot maps, attaches SQL text, computes per-session counter deltas against the
 * previous snapshot and reports sessions whose statement ended. Deltas are summed per statement
 * and client key in sshKeyMap, and send_TC flushes them at each five-minute boundary.
 * getActiveSessionRR reuses the query built by process for an on-demand snapshot, so process must
 * have run first.
 */
package valvadex.dbx.counter.task.sap_ase;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import valvadex.dbx.data.DataTextAgentV2;
import valvadex.dbx.trace.ParsedSql;
import valvadex.dbx.trace.TraceSQL;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntKeyMap;
import valvadex.util.StringKeyLinkedMap;

public class SapASEActiveSessionList implements IDBCounterTask {
	/**
	 * Returns one row per waiting SPID together with the SPID blocking it. Both go into the lock
	 * pack, and the holders are also added to the session query.
	 */
	private static String sqlLock = "select /* ValvaDex10A#5 */ SPID,BlockingSPID from master..monProcess where BlockingSPID > 0";
	/**
	 * Loaded once, on the first process call, into wait_event_list so that later rows can
	 * translate a WaitEventID into its text.
	 */
	private static String sqlWaitEvent = "select /* ValvaDex10A#6 */ WaitEventID, Description from master..monWaitEventInfo";
	/**
	 * Open prefix: getActiveSession appends one placeholder per active SPID plus the closing
	 * parenthesis before running it, so the statement is only valid after that completion.
	 */
	private static String sqlActiveSession_sesstat = "select /* ValvaDex10A#3 */ SPID, CPUTime, WaitTime, PhysicalReads, LogicalReads, PagesRead\r\n"
			+ " , PhysicalWrites, PagesWritten, MemUsageKB, LocksHeld, TableAccesses, IndexAccesses, TempDbObjects, WorkTables\r\n"
			+ ", Transactions, Commits, Rollbacks from master..monProcessActivity where SPID in (";
	/**
	 * Pieces used to grow the IN list. With SPIDs 10, 11 and 12 the prefix becomes "... in
	 * (?,?,?)", and three parameters are bound in the same order.
	 */
	static String sqlActiveSession_param = "?";
	static String sqlActiveSession_connect = ",";
	static String sqlActiveSession_2 = ")";
	/**
	 * Built from sqlActiveSession_SRC according to sap_ase_opt, on the first process call after
	 * construction or init.
	 */
	static String sqlActiveSession;
	/**
	 * sqlActiveSession plus the current holder clause. It is rebuilt on every process call and is
	 * also read by getActiveSessionRR.
	 */
	static String sqlActiveSessionLast;
	/**
	 * Template with three %s slots filled by String.format: the SQL text column, an optional join,
	 * and an extra filter inside the WHERE parentheses. "%%" becomes a literal "%" in the LIKE
	 * pattern after formatting. Both readers fetch columns 1 to 19 by position, so reordering the
	 * select list breaks them.
	 */
	private static String sqlActiveSession_SRC ="select /* ValvaDex10A#1 */ A.SPID,A.KPID,A.FamilyID,A.BatchID, A.DBName, A.WaitEventID, A.BlockingSPID\r\n"
			+ ",A.EngineNumber, A.Login, A.Application, A.Command\r\n"
			+ ",B.ClientHost, B.ClientIP, B.ClientOSPID\r\n"
			+ ",C.PlansAltered, C.PlanID, DATEDIFF(SECOND, C.StartTime, GETDATE()) AS runtime, C.StartTime, %s\r\n"
			+ "from master..monProcess A inner join master..monProcessLookup B on A.SPID=B.SPID left outer join master..monProcessStatement C on A.SPID=C.SPID %s\r\n"
			+ "where (A.BatchID != 0 and A.Command != 'AWAITING COMMAND' and A.SPID not in (select spid from master.dbo.sysprocesses where program_name like 'AseTune%%') %s)";
	/**
	 * Used when sap_ase_opt is 2. The full statement text is fetched separately for the active
	 * SPIDs and may arrive as several rows per SPID.
	 */
	private static String SQLActiveSession_Text = "SELECT /* ValvaDex10A#4 */ SPID,SQLText from master..monProcessSQLText where SPID in (";

	/**
	 * The constructor clears this when conf.sesstat is off. No per-session counter deltas are then
	 * read and no SQL statistics are accumulated.
	 */
	private static boolean use_sesstat = true;
	/**
	 * The list index equals the WaitEventID; addWithResizeList leaves gaps between IDs as null.
	 */
	private static List<String> wait_event_list;
	private static long last_check = 0;
	private static long last_date = 0;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	/**
	 * Non-zero only in the one-minute timing mode, where it counts calls so that timing output
	 * switches itself off.
	 */
	private static int debugtimingperiod = 0;
	private static boolean debugdetail = false;
	/**
	 * Chooses how SQL text is obtained. 1 joins the first text line into the session query, 2
	 * fetches the whole text in a second query, and any other value yields an empty text column,
	 * so query_hash stays 0.
	 */
	private static int sap_ase_opt = 2;
	private static int totalElapseTime;
	/**
	 * Sessions whose runtime in seconds reaches this value are counted as long-running.
	 */
	private static int longRunSessionSec = 10;
	private static int longRunSessions;
	/**
	 * Minimum runtime in seconds for a vanished session to be reported in the xview pack.
	 */
	private static int xview_min_sec = 0;
	static String debugStr;
	/**
	 * Latch that lets the text cache reset fire only once per window and re-arms once the window
	 * has passed.
	 */
	private static boolean do_reset = true;
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
	/**
	 * SPIDs returned by the latest session query, in row order. It drives the IN lists of the text
	 * and sesstat queries.
	 */
	static LinkedList<Integer> activeSessionSidList = new LinkedList<Integer>(); // session sid list
	/**
	 * Shared by the text query and the sesstat query, so it is cleared before each of them is
	 * built.
	 */
	private static LinkedList<DaoProxy.sqlParam> spidParam = new LinkedList<DaoProxy.sqlParam>(); // session sid list
	
	// RR
	static LinkedList<Integer> activeSessionSidListRR = new LinkedList<Integer>(); // session sid list(RR)
	private static LinkedList<DaoProxy.sqlParam> spidParamRR = new LinkedList<DaoProxy.sqlParam>(); // session sid list(RR)


	/**
	 * Last Session2 per SPID. Entries are overwritten each cycle and are read by the sesstat
	 * callback in the same cycle.
	 */
	private static IntKeyMap<SapASEActiveSessionList.Session2> session2Map = new IntKeyMap<SapASEActiveSessionList.Session2>();
	/**
	 * Five-minute unit of the last SQL statistics flush; a later unit seen in process triggers
	 * send_TC.
	 */
	static private long lLastSqlStat = 0;
	/**
	 * Time of the previous process call, used to derive the interval in seconds.
	 */
	static private long last_time = 0;

	private static int ndebugsqlstatcnt;
	/**
	 * init sets this again so that the query text and the wait-event table are rebuilt on the next
	 * process call.
	 */
	private static boolean firstLoad = true;
	// xview
	static ListValue xview_spid_list = null;
	/**
	 * These lists collect finished statements for the xview pack. process replaces them with new
	 * lists before each getActiveSession call, which fills them and puts them into tc_xview.
	 */
	static ListValue xview_kpid_list = null;
	static ListValue xview_familyid_list = null;
	static ListValue xview_batchid_list = null;
	static ListValue xview_dbname_list = null;
	static ListValue xview_login_list = null;
	static ListValue xview_application_list = null;
	static ListValue xview_command_list = null;
	static ListValue xview_clienthost_list = null;
	static ListValue xview_clientip_list = null;
	static ListValue xview_clientospid_list = null;
	static ListValue xview_plansaltered_list = null;
	static ListValue xview_runtime_list = null;
	static ListValue xview_query_hash_list = null;
	static ListValue xview_query_param_list = null;

	/**
	 * Grouping key of the SQL statistics: the statement hash plus hashes of database, application,
	 * login and client host. The same statement from two hosts therefore gives two entries.
	 */
	static class SqlStatSSHKey {
		private long query_hash;
		private long dbname;
		private long application;
		private long user;
		private long host;

		SqlStatSSHKey(long query_hash, long dbname, long application, long user, long host) {
			this.query_hash = query_hash;
			this.dbname = dbname;
			this.application = application;
			this.user = user;
			this.host = host;
		}

		/**
		 * Compares all five hashes, consistent with hashCode, so the key works correctly in
		 * sshKeyMap.
		 */
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			SapASEActiveSessionList.SqlStatSSHKey other = (SapASEActiveSessionList.SqlStatSSHKey) o;
			return other.query_hash == query_hash && other.dbname == dbname && other.application == application && other.user == user
					&& other.host == host;

		}

		public int hashCode() {
			return Objects.hash(query_hash, dbname, application, user, host);
		}
	}

	/**
	 * Running totals for one key during a five-minute window. nElapse and nWait are in seconds,
	 * nMax is the longest runtime seen and nExec the number of statement starts. stat1 to stat6
	 * hold summed CPU, physical read, logical read, pages read, physical write and memory deltas.
	 */
	public static class SqlStat {
		int nElapse = 0;
		int nWait = 0;
		int nMax = 0;
		int nExec = 0;
		long query_hash = 0;

		//sesStat
		long stat1 = 0;
		long stat2 = 0;
		long stat3 = 0;
		long stat4 = 0;
		long stat5 = 0;
		long stat6 = 0;

		SqlStat() {

		}

	}

	/**
	 * Snapshot of one SPID from a single sample. starttime is compared with the next sample to
	 * detect a new statement. stat1 to stat16 keep the raw cumulative monProcessActivity values in
	 * select order so the next sample can subtract them.
	 */
	public static class Session1 {
		int spid;
		int kpid;
		int familyid;
		int batchid;
		int runtime;
		int plansaltered;
		int starttime;
		int waiteventid;
		int clientospid;
		int blockingspid;
		int enginenumber;
		int planid;
		String dbname;
		String login;
		String application;
		String command;
		String clienthost;
		String clientip;
		String query_param;
		long query_hash;

		//sesStat
		long stat1;
		long stat2;
		long stat3;
		long stat4;
		long stat5;
		long stat6;
		long stat7;
		long stat8;
		long stat9;
		long stat10;
		long stat11;
		long stat12;
		long stat13;
		long stat14;
		long stat15;
		long stat16;

		Session1(int spid, int kpid, int familyid, int batchid, int runtime, int plansaltered, int starttime, int waiteventid,
				 String dbname, String login, String application, String command, String clienthost, String clientip, int clientospid,
				 String query_param, long query_hash, long stat1, long stat2, long stat3, long stat4, long stat5, long stat6, long stat7,
				 long stat8, long stat9, long stat10, long stat11, long stat12, long stat13, long stat14, long stat15, long stat16,
				 int blockingspid, int enginenumber, int planid) {
			this.spid = spid;
			this.kpid = kpid;
			this.familyid = familyid;
			this.batchid = batchid;
			this.runtime = runtime;
			this.plansaltered = plansaltered;
			this.starttime = starttime;
			this.waiteventid = waiteventid;
			this.dbname = dbname;
			this.login = login;
			this.application = application;
			this.command = command;
			this.clienthost = clienthost;
			this.clientip = clientip;
			this.clientospid = clientospid;
			this.query_param = query_param;
			this.query_hash = query_hash;
			this.stat1 = stat1;
			this.stat2 = stat2;
			this.stat3 = stat3;
			this.stat4 = stat4;
			this.stat5 = stat5;
			this.stat6 = stat6;
			this.stat7 = stat7;
			this.stat8 = stat8;
			this.stat9 = stat9;
			this.stat10 = stat10;
			this.stat11 = stat11;
			this.stat12 = stat12;
			this.stat13 = stat13;
			this.stat14 = stat14;
			this.stat15 = stat15;
			this.stat16 = stat16; 
			this.blockingspid = blockingspid;
			this.enginenumber = enginenumber;
			this.planid = planid;
		}
	}

	/**
	 * Per-SPID facts handed from the session pass to the sesstat pass: seconds to credit, whether
	 * a new statement began, whether the session waits, and the statement hash.
	 */
	static class Session2 {
		int spid;
		int nInterval;
		boolean bExec;
		boolean bWait;
		long query_hash;

	}

	/**
	 * Which of sqlStatsMap0 and sqlStatsMap1 is current; it flips at every five-minute flush.
	 */
	private int sqlStatsMapIdx = 0;
	/**
	 * Two maps alternate as current and previous snapshot, so no map is allocated per cycle. The
	 * previous one is emptied at the end of getActiveSession and reused next time.
	 */
	private static IntKeyMap<Session1> sessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> sessionsMap1 = new IntKeyMap<Session1>();
	/**
	 * Set at the start of every getActiveSession call; null before the first call.
	 */
	private static IntKeyMap<Session1> currSessionsMap;
	private static IntKeyMap<Session1> prevSessionsMap;
	private static int sessionsMapIdx = 0;
	private static long prevSessionTime = 0;
	// RR
	private static IntKeyMap<Session1> reqSessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqSessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqCurrSessionsMap;
	private static IntKeyMap<Session1> reqPrevSessionsMap;
	private static int reqSessionsMapIdx = 0;
	private static long reqPrevSessionTime = 0;


	/**
	 * Accumulates a SqlStat per key between five-minute flushes. It is cleared right after send_TC
	 * reads it.
	 */
	private static Map<SapASEActiveSessionList.SqlStatSSHKey, SapASEActiveSessionList.SqlStat> sshKeyMap = new HashMap<SapASEActiveSessionList.SqlStatSSHKey, SapASEActiveSessionList.SqlStat>();

	public static class SqlStats {
		private IntKeyLinkedMap<SqlStat> sqlStatMap = new IntKeyLinkedMap<SqlStat>(10001, 1.0f).setMax(1001);
	}

	/**
	 * The anonymous subclass supplies create, so a new SqlStats is made for a key name on demand.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap0 = new StringKeyLinkedMap<SapASEActiveSessionList.SqlStats>() {
		public SqlStats create(String keyname) {
			return new SqlStats();
		}
	};
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap1 = new StringKeyLinkedMap<SapASEActiveSessionList.SqlStats>() {
		public SqlStats create(String keyname) {
			return new SqlStats();
		}
	};
	/**
	 * Points at sqlStatsMap0 or sqlStatsMap1. Whichever map it points to after a flip is cleared.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;

	private static IntKeyMap<Integer> sqlStartEtMap = new IntKeyMap<Integer>();
	/**
	 * Blocking SPIDs from the lock query, one entry per waiting row, so a holder blocking two
	 * sessions appears twice.
	 */
	static LinkedList<Integer> holderIdList = new LinkedList<Integer>();
	/**
	 * Either empty or " or A.SPID in (...)". It is appended after the closing parenthesis of the
	 * session query's WHERE, so holders are listed even when the main filter would drop them, such
	 * as an idle holder.
	 */
	static StringBuilder whereHolderId = new StringBuilder();
	static int lockCount;
	static int active_sessions;

	/**
	 * Reads configuration into static fields, so every instance shares and overwrites them.
	 * debugTiming implies begin/end logging. debugTiming1Min does the same only when debugTiming
	 * is off, and sets a counter that ends timing after 20 calls.
	 */
	public SapASEActiveSessionList() {
		last_time = DateUtil.currentTime();
		lLastSqlStat = DateUtil.getFiveMinUnit(last_time);

		Configure conf = Configure.getInstance();
		longRunSessionSec = conf.long_run_session_sec;
		xview_min_sec = conf.xview_min_sec;
		if (!(conf.sesstat)) {
			use_sesstat = false;
			Logger.sysout("sesstat = false");
		}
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
		sap_ase_opt = conf.sap_ase_opt;
	}

	@Override
	public void process(DbRealCounterPack p) {
	}

	@Override
	public void process(TagCountPack p) {
	}

	/**
	 * Clears the check state and forces the first-load setup to run again on the next process
	 * call.
	 */
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
		firstLoad = true;
	}

	/**
	 * One cycle runs the lock list, then the session list, then the five-minute SQL statistics
	 * flush. tcList[0] receives the summary counters, so the array must have at least one element
	 * with its time set.
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		if (firstLoad) {
			// With sap_ase_opt 1, the select gets D.SQLText, the joins gain monProcessSQLText on
			// SPID and LineNumber, and the WHERE keeps only SequenceInLine 1. Otherwise the column
			// is an empty string literal and the other two slots are empty.
			sqlActiveSession = String.format(sqlActiveSession_SRC, sap_ase_opt == 1 ? "D.SQLText" : "''",
					sap_ase_opt == 1 ? "left outer join master..monProcessSQLText D on A.SPID=D.SPID and A.LineNumber=D.LineNumber" : "",
					sap_ase_opt == 1 ? "and SequenceInLine=1" : "");
			wait_event_list = new ArrayList<String>();
			// Each description is stored at its ID index. For IDs 0, 1 and 5 the list becomes size
			// 6, with nulls at 2 to 4.
			DaoProxy.read1(sqlWaitEvent, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws java.lang.Exception {
					int wait_event_id = rs.getInt(1);
					String description = rs.getString(2);
					addWithResizeList(wait_event_list, wait_event_id, description);
				}
			});
			firstLoad = false;
		}

		// reset the SQL text cache once in the first 20 seconds of each hour
		long today_1H = tcList[0].time % 3600000L;
		// time % 3600000 gives the milliseconds into the current hour, and 20000 is the first 20
		// seconds. do_reset becomes true again on any later call, so a reset needs a call inside
		// that window.
		if (today_1H <= 20000) {
			if (do_reset) {
				do_reset = false;
				//Text는 지정된 시간마다 reset해준다.
				valvadex.dbx.trace.TraceSQL.resetTextV2();
				Logger.sysout("===== TraceSQL.resetText()");
			}
		} else
			do_reset = true;

		if (debugbeginend) {
			if (debugtiming) {
				// The counter starts at 1. Calls that see 1 to 20 log timing; the 21st call sees
				// 21, which is above 20, and turns both flags off for good.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA904", "Sap ASE Session lock begin");
					debugStr = "Lock: ";
				}
			} else {
				Logger.printlnf("WA904", "Sap ASE Session lock begin");
				debugStr = "Lock: ";
			}
		} else {
			// Without debug logging, the summary line gets an HH:mm:ss prefix from the pack time
			// and is printed through sysout instead.
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			debugStr = "[" + sdfDate.format(p.time) + "] Lock: ";
		}

		TagCountPack tc_lock = new TagCountPack();
		tc_lock.time = p.time;
		tc_lock.category = "db_sap_ase_lockinfo";
		tc_lock.putTag("oname", DbInfo.oname);
		tc_lock.putTag("_no_5m_hour_", "");
		final ListValue tc_holder_id_list = new ListValue();
		final ListValue tc_waiter_id_list = new ListValue();

		// The lock state is static and reused, so it is reset before the callback adds to it.
		// Otherwise last cycle's holders would stay in the query.
		lockCount = 0;
		whereHolderId.setLength(0);
		holderIdList.clear();
		DaoProxy.read1(sqlLock, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws java.lang.Exception {
				int holder_id = rs.getInt("BlockingSPID");
				int waiter_id = rs.getInt("SPID");
				holderIdList.add(holder_id);
				debugStr += (holder_id + ":" + waiter_id + ", ");
				tc_holder_id_list.add(holder_id);
				tc_waiter_id_list.add(waiter_id);
				lockCount++;
			}
		});
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA905", "Sap ASE Session lock end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
		// With no waits nothing is sent and whereHolderId stays empty, so the session query runs
		// without the holder clause.
		if (lockCount > 0) {
			if (!debugbeginend) {
				Logger.sysout(debugStr);
			}
			tc_lock.put("holder_spid", tc_holder_id_list);
			tc_lock.put("waiter_spid", tc_waiter_id_list);
			DataPackSender.send(tc_lock);
			// Holders 12 and 15 give " or A.SPID in (12,15)".
			Iterator<Integer> it = holderIdList.iterator();
			if (it.hasNext()) {
				whereHolderId.append(" or A.SPID in (");
				while (true) {
					whereHolderId.append(it.next());
					if (it.hasNext()) {
						whereHolderId.append(',');
					} else
						break;
				}
				whereHolderId.append(')');
			}
		}
		// Counts waiting rows, not distinct holders.
		tcList[0].put("lock_wait_sessions", lockCount);
		sqlActiveSessionLast = sqlActiveSession + whereHolderId;

		// Whole seconds since the previous call; the first call measures from construction time.
		long intervalTime = (tcList[0].time - last_time) / 1000;
		last_time = tcList[0].time;

		TagCountPack tc = new TagCountPack();
		tc.time = tcList[0].time;
		tc.category = "db_sap_ase_active_session";
		tc.putTag("oname", DbInfo.oname);
		tc.putTag("_no_5m_hour_", "");
		tc.putTag("rectype", 2L);

		TagCountPack tc_xview = new TagCountPack();
		tc_xview.time = tcList[0].time;
		tc_xview.category = "db_sap_ase_xview";
		tc_xview.putTag("oname", DbInfo.oname);
		tc_xview.putTag("_no_5m_hour_", "");

		// These static totals grow inside the session callback, so they must be zeroed here before
		// it runs.
		totalElapseTime = 0;
		longRunSessions = 0;
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis();
			}
			Logger.printlnf("WA906", "Sap ASE Session list begin");
			debugStr = "Session: ";
		} else {
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			debugStr = "[" + sdfDate.format(p.time) + "] Session: ";
		}
		// Fresh lists are needed each cycle because the previous ones were put into an earlier
		// xview pack.
		xview_spid_list = new ListValue();
		xview_kpid_list = new ListValue();
		xview_familyid_list = new ListValue();
		xview_batchid_list = new ListValue();
		xview_dbname_list = new ListValue();
		xview_login_list = new ListValue();
		xview_application_list = new ListValue();
		xview_command_list = new ListValue();
		xview_clienthost_list = new ListValue();
		xview_clientip_list = new ListValue();
		xview_clientospid_list = new ListValue();
		xview_plansaltered_list = new ListValue();
		xview_runtime_list = new ListValue();
		xview_query_hash_list = new ListValue();
		xview_query_param_list = new ListValue();
		active_sessions = 0;

		// Must follow the lock step because it reads sqlActiveSessionLast, built just above.
		getActiveSession(tcList[0].time, intervalTime, tc, tc_xview);
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA907", "Sap ASE Session list end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		} else {
			Logger.sysout(debugStr);
		}

		tcList[0].put("total_elapsed_time", totalElapseTime);
		tcList[0].put("long_running_sessions", longRunSessions);
		tcList[0].put("active_sessions", active_sessions);
		DataTextAgentV2.getInstance().flush();
		if (tc.size() > 0) {
			DataPackSender.send(tc);
		}

		// AGG
		long lFive = DateUtil.getFiveMinUnit(p.time);
		// Calls at 10:04:55 and 10:05:03 fall into different five-minute units, so the second call
		// flushes the totals collected since the last flush.
		if (lFive > lLastSqlStat) {
			lLastSqlStat = lFive;
			ndebugsqlstatcnt = 0;
			if (debugtiming) {
				timeElapse = System.currentTimeMillis();
			}
			send_TC(p.time);
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.sysout("===== Sql Stat: cnt (" + ndebugsqlstatcnt + ")  time : " + p.time + (debugtiming ? "  elapse: " + timeElapse : ""));
			// After the flip, the newly current SqlStats map and the aggregation map are emptied
			// so the next window starts from zero.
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
	 * Lists active sessions and fills tc with one entry per session in position-aligned lists.
	 * With sap_ase_opt 2, the entries are built after a second text query, in a different order
	 * from the session query. Counter deltas, SQL aggregation and the xview pack for finished
	 * statements follow, and the previous snapshot is cleared at the end.
	 */
	public static void getActiveSession(long ptime, long intervalTime, TagCountPack tc, TagCountPack tc_xview) {
		final ListValue tc_spid_list = new ListValue();
		final ListValue tc_kpid_list = new ListValue();
		final ListValue tc_familyid_list = new ListValue();
		final ListValue tc_batchid_list = new ListValue();
		final ListValue tc_dbname_list = new ListValue();
		final ListValue tc_waiteventid_list = new ListValue();
		final ListValue tc_waitevent_list = new ListValue();
		final ListValue tc_blockingspid = new ListValue();
		final ListValue tc_enginenumber_list = new ListValue();
		final ListValue tc_login_list = new ListValue();
		final ListValue tc_application_list = new ListValue();
		final ListValue tc_command_list = new ListValue();
		final ListValue tc_clienthost_list = new ListValue();
		final ListValue tc_clientip_list = new ListValue();
		final ListValue tc_clientospid_list = new ListValue();
		final ListValue tc_plansaltered_list = new ListValue();
		final ListValue tc_planid_list = new ListValue();
		final ListValue tc_runtime_list = new ListValue();
		final ListValue tc_query_hash = new ListValue();
		final ListValue tc_query_param = new ListValue();

		// The map filled in the last call becomes prev. The other map, emptied at the end of the
		// last call, becomes curr.
		if (sessionsMapIdx == 0) {
			sessionsMapIdx = 1;
			currSessionsMap = sessionsMap1;
			prevSessionsMap = sessionsMap0;
		} else {
			sessionsMapIdx = 0;
			currSessionsMap = sessionsMap0;
			prevSessionsMap = sessionsMap1;
		}
		activeSessionSidList.clear();

		// Returns one row per session that is running a batch and not awaiting a command,
		// excluding the program-name pattern, plus any lock holders. The callback counts the rows
		// and records each one in currSessionsMap.
		DaoProxy.read1(sqlActiveSessionLast, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws java.lang.Exception {
				active_sessions++;
				int spid = rs.getInt(1);
				int kpid = rs.getInt(2);
				int familyid = rs.getInt(3);
				int batchid = rs.getInt(4);
				String dbname = rs.getString(5);
				if (dbname == null)
					dbname = "";
				int waiteventid = rs.getInt(6);
				// Text for the wait event, taken from the table loaded on first use.
				String waitevent = wait_event_list.get(waiteventid);
				int blockingspid = rs.getInt(7);
				int enginenumber = rs.getInt(8);
				String login = rs.getString(9);
				if (login == null)
					login = "";
				String application = rs.getString(10);
				if (application == null)
					application = "";
				String command = rs.getString(11);
				if (command == null)
					command = "";
				String clienthost = rs.getString(12);
				if (clienthost == null)
					clienthost = "";
				String clientip = rs.getString(13);
				if (clientip == null)
					clientip = "";

				int clientospid = rs.getInt(14);
				int plansaltered = rs.getInt(15);
				int planid = rs.getInt(16);
				int runtime = rs.getInt(17);
				// Stays 0 when the outer join gave no statement start time. It is only compared
				// for equality with the previous sample, where a change marks a new statement.
				int startTime = 0;
				Timestamp start_time = rs.getTimestamp(18);
				if (start_time != null) {
					startTime = (int) start_time.getTime() / 1000;
				}
				// Sum of the runtimes of all listed sessions, in seconds.
				totalElapseTime += runtime;
				long query_hash = 0;
				String query_param = "";
				if (runtime >= longRunSessionSec) {
					longRunSessions++;
				}
				debugStr += spid + " ";
				activeSessionSidList.add(spid);
				// In this branch the text comes from column 19 of the same row, so pack entries
				// are filled directly. With option 2 only the snapshot is stored here, and the
				// entries are built after the text query.
				if (sap_ase_opt != 2) {
					tc_spid_list.add(spid);
					tc_kpid_list.add(kpid);
					tc_familyid_list.add(familyid);
					tc_batchid_list.add(batchid);
					tc_dbname_list.add(dbname);
					tc_waiteventid_list.add(waiteventid);
					tc_waitevent_list.add(waitevent);
					tc_blockingspid.add(blockingspid);
					tc_enginenumber_list.add(enginenumber);
					tc_login_list.add(login);
					tc_application_list.add(application);
					tc_command_list.add(command);
					tc_clienthost_list.add(clienthost);
					tc_clientip_list.add(clientip);
					tc_clientospid_list.add(clientospid);
					tc_plansaltered_list.add(plansaltered);
					tc_planid_list.add(planid);
					tc_runtime_list.add(runtime);

					//query_hash
					String sqlText = rs.getString(19);
					// Literals are moved out of the text into the parameter string and the hash is
					// taken from the rest, so statements differing only in literal values share a
					// hash. With no text the hash stays 0.
					if (sqlText != null && !sqlText.isEmpty()) {
						ParsedSql psql = TraceSQL.escapeLiteralV2(sqlText);
						query_hash = psql.sqlHashL;
						query_param = psql.param;
						tc_query_hash.add(query_hash);
						tc_query_param.add(psql.param);
					} else {
						tc_query_hash.add(query_hash);
						tc_query_param.add(query_param);
					}

					// Seconds to credit are the smaller of the interval and the runtime. An
					// interval of 5 s and a runtime of 3 s give 3, since the statement ran for
					// only part of the interval.
					int nInterval = (int) (intervalTime > runtime ? runtime : intervalTime);
					// No previous snapshot means a new session or statement. A different start
					// time means the earlier statement finished, so its last snapshot goes to the
					// xview lists without the xview_min_sec check.
					Session1 session1 = prevSessionsMap.get(spid);
					boolean bExec;
					if (session1 == null) {
						bExec = true;
					} else if (session1.starttime != startTime) {
						xview_spid_list.add(session1.spid);
						xview_kpid_list.add(session1.kpid);
						xview_familyid_list.add(session1.familyid);
						xview_batchid_list.add(session1.batchid);
						xview_dbname_list.add(session1.dbname);
						xview_login_list.add(session1.login);
						xview_application_list.add(session1.application);
						xview_command_list.add(session1.command);
						xview_clienthost_list.add(session1.clienthost);
						xview_clientip_list.add(session1.clientip);
						xview_clientospid_list.add(session1.clientospid);
						xview_plansaltered_list.add(session1.plansaltered);
						xview_runtime_list.add(session1.runtime);
						xview_query_hash_list.add(session1.query_hash);
						xview_query_param_list.add(session1.query_param);
						bExec = true;
					} else {
						bExec = false;
					}
					// A WaitEventID of 0 is treated as not waiting.
					boolean bWait = waiteventid != 0;
					Session2 ses2 = new Session2();
					ses2.spid = spid;
					ses2.nInterval = nInterval;
					ses2.bExec = bExec;
					ses2.bWait = bWait;
					ses2.query_hash = query_hash;
					session2Map.put(spid, ses2);
				}
				// Stored for every row whatever the option. The counters start at zero and are
				// filled by the sesstat pass.
				currSessionsMap.put(spid,
						new Session1(spid, kpid, familyid, batchid, runtime, plansaltered, startTime, waiteventid, dbname, login,
								application, command, clienthost, clientip, clientospid, query_param, query_hash, 0, 0, 0, 0, 0, 0, 0,  
								0, 0, 0, 0, 0, 0, 0, 0,0,blockingspid, enginenumber, planid));
			}
		});
		// The IN list and sqlTextMap are built together. Each SPID is seeded with an empty builder
		// so that SPIDs without text rows still get a pack entry.
		if (sap_ase_opt == 2) {
			String sqlFullText = SQLActiveSession_Text;
			Iterator<Integer> it = activeSessionSidList.iterator();
			spidParam.clear();
			final Map<Integer, StringBuilder> sqlTextMap = new HashMap<Integer, StringBuilder>();
			if (it.hasNext()) {
				while (true) {
					sqlFullText += sqlActiveSession_param;
					DaoProxy.sqlParam  param = new DaoProxy.sqlParam();
					param.type = 2;
					param.n = it.next();
					spidParam.add(param);
					sqlTextMap.put(param.n,new StringBuilder());
					if (it.hasNext()) {
						sqlFullText += sqlActiveSession_connect;
					} else
						break;
				}
			}
			sqlFullText += sqlActiveSession_2;
			if (!spidParam.isEmpty()) {
				DaoProxy.read1Param(sqlFullText, spidParam, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws java.lang.Exception {
						int spid = rs.getInt(1);
						String sqlText = rs.getString(2);
						// Text split over several rows is joined per SPID in the order the rows
						// arrive.
						sqlTextMap.computeIfAbsent(spid, k -> new StringBuilder()).append(sqlText).append("");
					}
				});
				// Iterates every seeded SPID, giving one pack entry per distinct active SPID.
				// currSessionsMap holds each of them because the SPIDs came from the same session
				// query.
				for (int spid : sqlTextMap.keySet()) {
					tc_spid_list.add(spid);
					tc_kpid_list.add(currSessionsMap.get(spid).kpid);
					tc_familyid_list.add(currSessionsMap.get(spid).familyid);
					tc_batchid_list.add(currSessionsMap.get(spid).batchid);
					tc_dbname_list.add(currSessionsMap.get(spid).dbname);
					tc_waiteventid_list.add(currSessionsMap.get(spid).waiteventid);
					tc_waitevent_list.add(wait_event_list.get(currSessionsMap.get(spid).waiteventid));
					tc_blockingspid.add(currSessionsMap.get(spid).blockingspid);
					tc_enginenumber_list.add(currSessionsMap.get(spid).enginenumber);
					tc_login_list.add(currSessionsMap.get(spid).login);
					tc_application_list.add(currSessionsMap.get(spid).application);
					tc_command_list.add(currSessionsMap.get(spid).command);
					tc_clienthost_list.add(currSessionsMap.get(spid).clienthost);
					tc_clientip_list.add(currSessionsMap.get(spid).clientip);
					tc_clientospid_list.add(currSessionsMap.get(spid).clientospid);
					tc_plansaltered_list.add(currSessionsMap.get(spid).plansaltered);
					tc_planid_list.add(currSessionsMap.get(spid).planid);
					tc_runtime_list.add(currSessionsMap.get(spid).runtime);
					// trim removes surrounding whitespace, so text made only of blanks counts as
					// empty.
					String fullSQLText = sqlTextMap.getOrDefault(spid, new StringBuilder()).toString().trim();
					long query_hash = 0;
					String query_param = "";
					Session1 prevSession1;
					
					// With empty text, query_hash stays 0, so the statement is not aggregated.
					if (fullSQLText != null && !fullSQLText.isEmpty()) {
						// The hash and parameters are written back into the current snapshot, so a
						// later xview report of this session carries them.
						ParsedSql psql = TraceSQL.escapeLiteralV2(fullSQLText);
						query_hash = psql.sqlHashL;
						query_param = psql.param;
						currSessionsMap.get(spid).query_hash = query_hash;				
						currSessionsMap.get(spid).query_param = query_param;
					}
						
						prevSession1 = prevSessionsMap.get(spid);
						
						// Same crediting rule as in the other branch, using the stored runtime.
						int nInterval = (int) (intervalTime > currSessionsMap.get(spid).runtime ? currSessionsMap.get(spid).runtime : intervalTime);
						Session1 session1 = prevSessionsMap.get(spid);
						
						boolean bExec;
						if (session1 == null) {
							bExec = true;
						} else if (session1.starttime != currSessionsMap.get(spid).starttime) {
							// Same finished-statement rule as in the first branch.
							xview_spid_list.add(session1.spid);
							xview_kpid_list.add(session1.kpid);
							xview_familyid_list.add(session1.familyid);
							xview_batchid_list.add(session1.batchid);
							xview_dbname_list.add(session1.dbname);
							xview_login_list.add(session1.login);
							xview_application_list.add(session1.application);
							xview_command_list.add(session1.command);
							xview_clienthost_list.add(session1.clienthost);
							xview_clientip_list.add(session1.clientip);
							xview_clientospid_list.add(session1.clientospid);
							xview_plansaltered_list.add(session1.plansaltered);
							xview_runtime_list.add(session1.runtime);
							xview_query_hash_list.add(session1.query_hash);
							xview_query_param_list.add(session1.query_param);
							bExec = true;
						} else {
							bExec = false;
						}

						boolean bWait = currSessionsMap.get(spid).waiteventid != 0;
						Session2 ses2 = new Session2();
						ses2.spid = spid;
						ses2.nInterval = nInterval;
						ses2.bExec = bExec;
						ses2.bWait = bWait;
						ses2.query_hash = query_hash;
						session2Map.put(spid, ses2);

						// Puts the same object back; its fields were already changed in place.
						currSessionsMap.put(spid, currSessionsMap.get(spid));
					tc_query_hash.add(query_hash);
					tc_query_param.add(query_param);

				}
				sqlTextMap.clear();
			}
		}

		// sesstat Table
		IntKeyMap<long[]> sesStats = new IntKeyMap<long[]>();
		// Reads each active SPID's cumulative counters and turns them into deltas against the
		// previous snapshot.
		if (use_sesstat) {
			String sqlSesStat = sqlActiveSession_sesstat;
			Iterator<Integer> it = activeSessionSidList.iterator();
			spidParam.clear();
			if (it.hasNext()) {
				while (true) {
					sqlSesStat += sqlActiveSession_param;
					DaoProxy.sqlParam  param = new DaoProxy.sqlParam();
					param.type = 2;
					param.n = it.next();
					spidParam.add(param);
					if (it.hasNext()) {
						sqlSesStat += sqlActiveSession_connect;
					} else
						break;
				}
			}
			sqlSesStat += sqlActiveSession_2;

			// With no active SPIDs the query is skipped, so no deltas or statistics are produced
			// this cycle.
			if (!spidParam.isEmpty()) {
				DaoProxy.read1Param(sqlSesStat, spidParam, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws java.lang.Exception {
						int spid = rs.getInt(1);
						long cputime = rs.getLong(2);
						long waittime = rs.getLong(3);
						long physicalReads = rs.getLong(4);
						long logicalReads = rs.getLong(5);
						long pagesRead = rs.getLong(6);
						long physicalWrites = rs.getLong(7);
						long pagesWritten = rs.getLong(8);
						long memUsageKB = rs.getLong(9);
						int locksHeld = rs.getInt(10);
						long tableAccesses = rs.getLong(11);
						long indexAccesses = rs.getLong(12);
						long tempDbObjects = rs.getLong(13);
						long workTables = rs.getLong(14);
						long transactions = rs.getLong(15);
						long commits = rs.getLong(16);
						long rollbacks = rs.getLong(17);

						// Arrays are keyed by SPID, so a repeated SPID row overwrites the same
						// array.
						long[] lvalues = sesStats.get(spid);
						if (lvalues == null) {
							lvalues = new long[16];
							sesStats.put(spid, lvalues);
						}
						// Removing the previous snapshot both supplies the base for the deltas and
						// keeps the session out of the vanished-session report below.
						Session1 prevSession1 = prevSessionsMap.remove(spid);

						lvalues[0] = cputime;
						lvalues[1] = waittime;
						lvalues[2] = physicalReads;
						lvalues[3] = logicalReads;
						lvalues[4] = pagesRead;
						lvalues[5] = physicalWrites;
						lvalues[6] = pagesWritten;
						lvalues[7] = memUsageKB;
						lvalues[8] = locksHeld;
						lvalues[9] = tableAccesses;
						lvalues[10] = indexAccesses;
						lvalues[11] = tempDbObjects;
						lvalues[12] = workTables;
						lvalues[13] = transactions;
						lvalues[14] = commits;
						lvalues[15] = rollbacks;
						// The current snapshot keeps the raw values so the next cycle can subtract
						// them.
						Session1 session1 = currSessionsMap.get(spid);
						session1.stat1 = lvalues[0];
						session1.stat2 = lvalues[1];
						session1.stat3 = lvalues[2];
						session1.stat4 = lvalues[3];
						session1.stat5 = lvalues[4];
						session1.stat6 = lvalues[5];
						session1.stat7 = lvalues[6];
						session1.stat8 = lvalues[7];
						session1.stat9 = lvalues[8];
						session1.stat10 = lvalues[9];
						session1.stat11 = lvalues[10];
						session1.stat12 = lvalues[11];
						session1.stat13 = lvalues[12];
						session1.stat14 = lvalues[13];
						session1.stat15 = lvalues[14];
						session1.stat16 = lvalues[15];
						currSessionsMap.put(spid, session1);

						long delta1, delta2, delta3, delta4, delta5, delta6, delta7, delta8, delta9, delta10, delta11, delta12, delta13,
								delta14, delta15, delta16;
						// A session seen for the first time reports zero deltas, because its
						// counters so far cover time before it was sampled.
						if (prevSession1 == null) {
							delta1 = delta2 = delta3 = delta4 = delta5 = delta6 = delta7 = delta8 = delta9 = delta10 = delta11 = delta12 = delta13 = delta14 = delta15 = delta16 = 0;
						} else {
							// Negative differences are clamped to 0, for example when a SPID is
							// reused and its counters restart: a previous CPU of 150 and a current
							// CPU of 10 give -140, reported as 0.
							delta1 = (lvalues[0] - prevSession1.stat1);
							if (delta1 < 0)
								delta1 = 0;
							delta2 = (lvalues[1] - prevSession1.stat2);
							if (delta2 < 0)
								delta2 = 0;
							delta3 = (lvalues[2] - prevSession1.stat3);
							if (delta3 < 0)
								delta3 = 0;
							delta4 = (lvalues[3] - prevSession1.stat4);
							if (delta4 < 0)
								delta4 = 0;
							delta5 = (lvalues[4] - prevSession1.stat5);
							if (delta5 < 0)
								delta5 = 0;
							delta6 = (lvalues[5] - prevSession1.stat6);
							if (delta6 < 0)
								delta6 = 0;
							delta7 = (lvalues[6] - prevSession1.stat7);
							if (delta7 < 0)
								delta7 = 0;
							delta8 = (lvalues[7] - prevSession1.stat8);
							if (delta8 < 0)
								delta8 = 0;
							delta9 = (lvalues[8] - prevSession1.stat9);
							if (delta9 < 0)
								delta9 = 0;
							delta10 = (lvalues[9] - prevSession1.stat10);
							if (delta10 < 0)
								delta10 = 0;
							delta11 = (lvalues[10] - prevSession1.stat11);
							if (delta11 < 0)
								delta11 = 0;
							delta12 = (lvalues[11] - prevSession1.stat12);
							if (delta12 < 0)
								delta12 = 0;
							delta13 = (lvalues[12] - prevSession1.stat13);
							if (delta13 < 0)
								delta13 = 0;
							delta14 = (lvalues[13] - prevSession1.stat14);
							if (delta14 < 0)
								delta14 = 0;
							delta15 = (lvalues[14] - prevSession1.stat15);
							if (delta15 < 0)
								delta15 = 0;
							delta16 = (lvalues[15] - prevSession1.stat16);
							if (delta16 < 0)
								delta16 = 0;
						}

						{
							// One pack per SPID per cycle, carrying the deltas.
							TagCountPack tc_ses = new TagCountPack();
							tc_ses.time = ptime;
							tc_ses.category = "db_sap_ase_sesstat";
							tc_ses.putTag("oname", DbInfo.oname);
							tc_ses.put("CPUTime", delta1);
							tc_ses.put("WaitTime", delta2);
							tc_ses.put("PhysicalReads", delta3);
							tc_ses.put("LogicalReads", delta4);
							tc_ses.put("PagesRead", delta5);
							tc_ses.put("PhysicalWrites", delta6);
							tc_ses.put("PagesWritten", delta7);
							tc_ses.put("MemUsageKB", delta8);
							tc_ses.put("LocksHeld", delta9);
							tc_ses.put("TableAccesses", delta10);
							tc_ses.put("IndexAccesses", delta11);
							tc_ses.put("TempDbObjects", delta12);
							tc_ses.put("WorkTables", delta13);
							tc_ses.put("Transactions", delta14);
							tc_ses.put("Commits", delta15);
							tc_ses.put("Rollbacks", delta16);
							tc_ses.put("SPID", spid);
							DataPackSender.send(tc_ses);
						}
						// Only statements with a known hash are aggregated. The call passes the
						// CPU, physical read, logical read, pages read, physical write and memory
						// deltas, in that order, as the six summed values.
						Session2 ses2 = session2Map.get(spid);
						if(ses2 !=null) {
							if (ses2.query_hash != 0) {
								sqlStatSum_TC(session1.query_hash, session1.dbname, session1.application, session1.login, session1.clienthost,
										ses2.nInterval, session1.runtime, ses2.bWait, ses2.bExec, 
										delta1, delta3, delta4, delta5, delta6, delta8);
							}
						}
					}
				});
			}
		}

		// 이전 interval에서 남은 Session을 출력
		if (!use_sesstat) {
			// Without sesstat, nothing has removed the still-active sessions from the previous
			// snapshot, so it is done here. What remains are the sessions that vanished since the
			// last cycle.
			for (int spid : activeSessionSidList) {
				prevSessionsMap.remove(spid);
			}
		}
		// Vanished sessions go to xview only when their last runtime reached xview_min_sec.
		final int[] spidkey = prevSessionsMap.keyArray();
		for (int i = 0; i < spidkey.length; i++) {
			if (prevSessionsMap.get(spidkey[i]).runtime >= xview_min_sec) {
				xview_spid_list.add(prevSessionsMap.get(spidkey[i]).spid);
				xview_kpid_list.add(prevSessionsMap.get(spidkey[i]).kpid);
				xview_familyid_list.add(prevSessionsMap.get(spidkey[i]).familyid);
				xview_batchid_list.add(prevSessionsMap.get(spidkey[i]).batchid);
				xview_dbname_list.add(prevSessionsMap.get(spidkey[i]).dbname);
				xview_login_list.add(prevSessionsMap.get(spidkey[i]).login);
				xview_application_list.add(prevSessionsMap.get(spidkey[i]).application);
				xview_command_list.add(prevSessionsMap.get(spidkey[i]).command);
				xview_clienthost_list.add(prevSessionsMap.get(spidkey[i]).clienthost);
				xview_clientip_list.add(prevSessionsMap.get(spidkey[i]).clientip);
				xview_clientospid_list.add(prevSessionsMap.get(spidkey[i]).clientospid);
				xview_plansaltered_list.add(prevSessionsMap.get(spidkey[i]).plansaltered);
				xview_runtime_list.add(prevSessionsMap.get(spidkey[i]).runtime);
				xview_query_hash_list.add(prevSessionsMap.get(spidkey[i]).query_hash);
				xview_query_param_list.add(prevSessionsMap.get(spidkey[i]).query_param);
			}
		}
		// Every list is put in the same column order, even when empty.
		tc_xview.put("SPID", xview_spid_list);
		tc_xview.put("KPID", xview_kpid_list);
		tc_xview.put("FamilyID", xview_familyid_list);
		tc_xview.put("BatchID", xview_batchid_list);
		tc_xview.put("DBName", xview_dbname_list);
		tc_xview.put("Login", xview_login_list);
		tc_xview.put("Application", xview_application_list);
		tc_xview.put("Command", xview_command_list);
		tc_xview.put("ClientHost", xview_clienthost_list);
		tc_xview.put("ClientIP", xview_clientip_list);
		tc_xview.put("ClientOSPID", xview_clientospid_list);
		tc_xview.put("PlansAltered", xview_plansaltered_list);
		tc_xview.put("runtime", xview_runtime_list);
		tc_xview.put("query_hash", xview_query_hash_list);
		tc_xview.put("query_param", xview_query_param_list);
		if (tc_xview.size() > 0) {
			DataPackSender.send(tc_xview);
		}
		// The SPID list doubles as the row identifier.
		tc.putTag("!rectype", 2L);
		tc.put("@id", tc_spid_list);
		tc.put("SPID", tc_spid_list);
		tc.put("KPID", tc_kpid_list);
		tc.put("BatchID", tc_batchid_list);
		tc.put("DBName", tc_dbname_list);
		tc.put("WaitEventID", tc_waiteventid_list);
		tc.put("WaitEvent", tc_waitevent_list);
		tc.put("BlockingSPID", tc_blockingspid);
		tc.put("EngineNumber", tc_enginenumber_list);
		tc.put("Login", tc_login_list);
		tc.put("Application", tc_application_list);
		tc.put("Command", tc_command_list);
		tc.put("ClientHost", tc_clienthost_list);
		tc.put("ClientIP", tc_clientip_list);
		tc.put("ClientOSPID", tc_clientospid_list);
		tc.put("PlansAltered", tc_plansaltered_list);
		tc.put("PlanID", tc_planid_list);
		tc.put("runtime", tc_runtime_list);
		tc.put("query_hash", tc_query_hash);
		tc.put("query_param", tc_query_param);

		// Emptied here so that after the next flip this map starts the cycle as an empty current
		// map.
		prevSessionsMap.clear();
		prevSessionTime = ptime;
	}

	/**
	 * Adds one session's share to the statistics of its key. The four text values are hashed and
	 * their hash-to-text pairs registered alongside. nInterval is a float, and the compound
	 * additions convert it back to int.
	 */
	static private void sqlStatSum_TC(long query_hash, String dbname1, String application1, String user1, String host1, float nInterval,
			int runTime, boolean bWait, boolean bExec
			, long delta1, long delta2, long delta3, long delta4, long delta5, long delta6) {
		long dbname = HashUtil.hash(dbname1);
		long application = HashUtil.hash(application1);
		long user = HashUtil.hash(user1);
		long host = HashUtil.hash(host1);

		SqlStatSSHKey sshKey = new SqlStatSSHKey(query_hash, dbname, application, user, host);

		SqlStat sqlStat = sshKeyMap.get(sshKey);
		if (sqlStat == null) {
			sqlStat = new SqlStat();
			sshKeyMap.put(sshKey, sqlStat);
		}
		// Elapsed and wait time are credited only when seconds are credited, while bExec counts a
		// start even when nInterval is 0.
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
		sqlStat.stat6 += delta6;
		DataTextAgentV2.DB_SQLSTAT_NAME.add(dbname, dbname1);
		DataTextAgentV2.DB_SQLSTAT_NAME.add(application, application1);
		DataTextAgentV2.DB_SQLSTAT_NAME.add(user, user1);
		DataTextAgentV2.DB_SQLSTAT_NAME.add(host, host1);
	}
	
	/**
	 * Emits one pack with one row per key from sshKeyMap, in position-aligned lists;
	 * ndebugsqlstatcnt counts the rows for the log line in process. It is called only at a
	 * five-minute boundary, and process clears the map afterwards.
	 */
	protected void send_TC(long time) {
		ListValue query_hash_list = new ListValue();
		ListValue sql_elapse_list = new ListValue();
		ListValue sql_elapse_wait_list = new ListValue();
		ListValue sql_elapse_max_list = new ListValue();
		ListValue sql_execute_cnt_list = new ListValue();
		ListValue dbname_list = new ListValue();
		ListValue application_list = new ListValue();
		ListValue user_list = new ListValue();
		ListValue host_list = new ListValue();
		ListValue cpu_list = new ListValue();
		ListValue physical_reads_list = new ListValue();
		ListValue logical_reads_list = new ListValue();
		ListValue page_reads_list = new ListValue();
		ListValue physical_writes_list = new ListValue();
		ListValue memUsage_list = new ListValue();
		ListValue id_list = new ListValue();
		TagCountPack tc = new TagCountPack();
		tc.time = time;
		tc.category = "db_sap_ase_sqlstat";
		tc.putTag("oname", DbInfo.oname);
		tc.putTag("!rectype", 2L);

		Iterator<SapASEActiveSessionList.SqlStatSSHKey> keys = sshKeyMap.keySet().iterator();
		while (keys.hasNext()) {
			SapASEActiveSessionList.SqlStatSSHKey sshKey = keys.next();
			// The key's hash is used as the row id, and two keys may share it.
			int id = sshKey.hashCode();
			query_hash_list.add(sshKey.query_hash);
			dbname_list.add(sshKey.dbname);
			application_list.add(sshKey.application);
			user_list.add(sshKey.user);
			host_list.add(sshKey.host);
			SapASEActiveSessionList.SqlStat sqlstat = sshKeyMap.get(sshKey);
			sql_elapse_list.add(sqlstat.nElapse);
			sql_elapse_wait_list.add(sqlstat.nWait);
			sql_elapse_max_list.add(sqlstat.nMax);
			sql_execute_cnt_list.add(sqlstat.nExec);

			// stat1 to stat6 follow the argument order of sqlStatSum_TC, so the labels here depend
			// on that order.
			cpu_list.add(sqlstat.stat1);
			physical_reads_list.add(sqlstat.stat2);
			logical_reads_list.add(sqlstat.stat3);
			page_reads_list.add(sqlstat.stat4);
			physical_writes_list.add(sqlstat.stat5);
			memUsage_list.add(sqlstat.stat6);
			id_list.add(id);
			ndebugsqlstatcnt++;
		}
		tc.put("@id", id_list);
		tc.put("query_hash", query_hash_list);
		tc.put("elapsed_time", sql_elapse_list);
		tc.put("elapsed_max", sql_elapse_max_list);
		tc.put("elapsed_wait", sql_elapse_wait_list);
		tc.put("execute_count", sql_execute_cnt_list);
		tc.put("DBName", dbname_list);
		tc.put("Application", application_list);
		tc.put("Login", user_list);
		tc.put("ClientHost", host_list);
		tc.put("CPUTime", cpu_list);
		tc.put("PhysicalReads", physical_reads_list);
		tc.put("LogicalReads", logical_reads_list);
		tc.put("PageReads", page_reads_list);
		tc.put("PhysicalWrites", physical_writes_list);
		tc.put("MemUsageKB", memUsage_list);
		DataPackSender.send(tc);
	}
	
	/**
	 * Grows the list with nulls until the index is valid, then sets it. Size 2 and index 5 add
	 * four nulls (sizes 3 to 6) and put the value at 5.
	 */
	static void addWithResizeList(List<String> list, int index, String value) {
        while (list.size() <= index) {
            list.add(null); // Add null to fill up to the required size
        }
        list.set(index, value); // Set the value at the specified index
    }
	
	/**
	 * Builds an on-demand list of active sessions as map rows, without touching the snapshot,
	 * delta or statistics state of the regular cycle. It depends on sqlActiveSessionLast and
	 * wait_event_list from process, so it also lists the holders from the last lock check.
	 * reqCurrSessionsMap is scratch state, created at the start and cleared at the end.
	 */
	public static MapValue getActiveSessionRR(long time) {
		MapValue m = new MapValue();
		ListValue rows = new ListValue();

		activeSessionSidListRR.clear();
		reqCurrSessionsMap = new IntKeyMap<Session1>();

		// Same columns and null handling as getActiveSession, but without totals or debug output.
		DaoProxy.read1(sqlActiveSessionLast, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws java.lang.Exception {
				int spid = rs.getInt(1);
				int kpid = rs.getInt(2);
				int familyid = rs.getInt(3);
				int batchid = rs.getInt(4);
				String dbname = rs.getString(5);
				if (dbname == null)
					dbname = "";
				int waiteventid = rs.getInt(6);
				String waitevent = wait_event_list.get(waiteventid);
				int blockingspid = rs.getInt(7);
				int enginenumber = rs.getInt(8);
				String login = rs.getString(9);
				if (login == null)
					login = "";
				String application = rs.getString(10);
				if (application == null)
					application = "";
				String command = rs.getString(11);
				if (command == null)
					command = "";
				String clienthost = rs.getString(12);
				if (clienthost == null)
					clienthost = "";
				String clientip = rs.getString(13);
				if (clientip == null)
					clientip = "";

				int clientospid = rs.getInt(14);
				int plansaltered = rs.getInt(15);
				int planid = rs.getInt(16);
				int runtime = rs.getInt(17);
				int startTime = 0;
				Timestamp start_time = rs.getTimestamp(18);
				if (start_time != null) {
					startTime = (int) start_time.getTime() / 1000;
				}
				long query_hash = 0;
				String query_param = "";
				activeSessionSidListRR.add(spid);
				// Option 2 only records the snapshot here; its rows are built below after the text
				// query.
				if (sap_ase_opt != 2) {
					String sqlText = rs.getString(19);
					if (sqlText != null && !sqlText.isEmpty()) {
						ParsedSql psql = TraceSQL.escapeLiteralV2(sqlText);
						query_hash = psql.sqlHashL;
						query_param = psql.param;
					}
					MapValue row = new MapValue();
					row.put("SPID", spid);
					row.put("KPID", kpid);
					row.put("FamilyID", familyid);
					row.put("BatchID", batchid);
					row.put("DBName", dbname);
					row.put("WaitEventID", waiteventid);
					row.put("WaitEvent", waitevent);
					row.put("BlockingSPID", blockingspid);
					row.put("EngineNumber", enginenumber);
					row.put("Login", login);
					row.put("Application", application);
					row.put("Command", command);
					row.put("ClientHost", clienthost);
					row.put("ClientIP", clientip);
					row.put("ClientOSPID", clientospid);
					row.put("PlansAltered", plansaltered);
					row.put("PlanID", planid);
					row.put("runtime", runtime);
					row.put("query_hash", query_hash);
					row.put("query_param", query_param);
					row.put("time", time);
					rows.add(row);
				}
				// Stored for every row so the option 2 pass can read the session fields by SPID.
				reqCurrSessionsMap.put(spid, new Session1(spid, kpid, familyid, batchid, runtime, plansaltered, startTime, waiteventid,
						dbname, login, application, command, clienthost, clientip, clientospid, query_param, query_hash, 0, 0, 0, 
						0, 0, 0, 0, 0, 0, 0, 0, 0,0, 0, 0,0,blockingspid, enginenumber, planid));
			}
		});
		if (sap_ase_opt == 2) {			
			String sqlFullText = SQLActiveSession_Text;
			Iterator<Integer> it = activeSessionSidListRR.iterator();
			spidParamRR.clear();
			final Map<Integer, StringBuilder> sqlTextMap = new HashMap<Integer, StringBuilder>();
			if (it.hasNext()) {
				while (true) {
					sqlFullText += sqlActiveSession_param;
					DaoProxy.sqlParam  param = new DaoProxy.sqlParam();
					param.type = 2;
					param.n = it.next();
					spidParamRR.add(param);
					sqlTextMap.put(param.n,new StringBuilder());
					if (it.hasNext()) {
						sqlFullText += sqlActiveSession_connect;
					} else
						break;
				}
			}
			sqlFullText += sqlActiveSession_2;
			if (!spidParamRR.isEmpty()) {
				DaoProxy.read1Param(sqlFullText, spidParamRR, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws java.lang.Exception {
						int spid = rs.getInt(1);
						String sqlText = rs.getString(2);
						sqlTextMap.computeIfAbsent(spid, k -> new StringBuilder()).append(sqlText).append("");
					}
				});
				// One row per distinct SPID, with the text joined across rows as in
				// getActiveSession.
				for (int spid : sqlTextMap.keySet()) {					
					String fullSQLText = sqlTextMap.getOrDefault(spid, new StringBuilder()).toString().trim();
					long query_hash = 0;
					String query_param = "";
					if (fullSQLText != null && !fullSQLText.isEmpty()) {
						ParsedSql psql = TraceSQL.escapeLiteralV2(fullSQLText);
						query_hash = psql.sqlHashL;
						query_param = psql.param;
					}
					
					MapValue row = new MapValue();
					row.put("SPID", spid);
					row.put("KPID", reqCurrSessionsMap.get(spid).kpid);
					row.put("BatchID", reqCurrSessionsMap.get(spid).batchid);
					row.put("DBName", reqCurrSessionsMap.get(spid).dbname);
					row.put("WaitEventID", reqCurrSessionsMap.get(spid).waiteventid);
					row.put("WaitEvent", wait_event_list.get(reqCurrSessionsMap.get(spid).waiteventid));
					row.put("BlockingSPID", reqCurrSessionsMap.get(spid).blockingspid);
					row.put("EngineNumber", reqCurrSessionsMap.get(spid).enginenumber);
					row.put("Login", reqCurrSessionsMap.get(spid).login);
					row.put("Application", reqCurrSessionsMap.get(spid).application);
					row.put("Command", reqCurrSessionsMap.get(spid).command);
					row.put("ClientHost", reqCurrSessionsMap.get(spid).clienthost);
					row.put("ClientIP", reqCurrSessionsMap.get(spid).clientip);
					row.put("ClientOSPID", reqCurrSessionsMap.get(spid).clientospid);
					row.put("PlansAltered", reqCurrSessionsMap.get(spid).plansaltered);
					row.put("PlanID", reqCurrSessionsMap.get(spid).planid);
					row.put("runtime", reqCurrSessionsMap.get(spid).runtime);
					row.put("query_hash", query_hash);
					row.put("query_param", query_param);
					row.put("time", time);
					rows.add(row);
				}
				sqlTextMap.clear();
			}
		}
		// The whole result is a single list of rows placed in the returned map.
		m.put("", rows);
		reqCurrSessionsMap.clear();
		return m;
	}
}
