/*
 * Polls Db2 monitoring table functions on each TagCountPack tick and turns lock waits, active
 * statements, ended long statements and five-minute SQL statistics into TagCountPacks that
 * DataPackSender sends. process(TagCountPack) drives each tick: it picks the version-specific
 * session query on first load, reads lock waiters and holders, swaps the two session maps, and
 * calls getActiveSession to fill per-row lists. It then reports the sessions left in the previous
 * map as ended. getActiveSession matches each row to the previous tick's Session1 by application
 * handle and feeds sqlStatSum_TC, which adds into sshKeyMap until the next five-minute unit;
 * send_TC then sends that map and it is cleared. Most state is static, so the map swap, the
 * clearing of the previous map and the rebuilding of the xview lists each tick must stay in step.
 */
package valvadex.dbx.counter.task.db2;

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
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgentV2;
import valvadex.dbx.os.ProcessInfoMap;
import valvadex.dbx.trace.ParsedSql;
import valvadex.dbx.trace.TraceSQL;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntKeyMap;
import valvadex.util.Pair;
import valvadex.util.StringKeyLinkedMap;

/**
 * Most fields are static, so every instance shares the counters, maps and chosen query, and the
 * constructor and init() write those shared fields through this.
 */
public class Db2ActiveSessionList implements IDBCounterTask {
    /**
     * One row per lock waiter, left-joined to the holder's lock with the same lock_name; when no
     * holder lock row matches, the hld_ columns are NULL, so getInt reads the handle as 0 and the
     * strings come back null.
     */
    static String sqlLock = ""
            + "SELECT al.req_application_handle AS req_application_handle,\n" 
            + "al.lock_mode_requested AS req_lock_mode,\n"
            + "al.lock_status AS req_lock_status,\n"
            + "al.lock_object_type AS req_object_type,\n"
            + "l.application_handle AS hld_application_handle,\n" 
            + "l.lock_mode AS hld_lock_mode,\n"
            + "l.lock_status AS hld_lock_status,\n"
            + "l.lock_object_type AS hld_object_type\n"
            + "FROM table(MON_GET_APPL_LOCKWAIT(NULL, -2)) al\n"
            + "LEFT outer JOIN TABLE(MON_GET_locks('', -2)) l\n"
            + "ON al.hld_application_handle = l.application_handle\n"
            + "AND l.lock_name = al.lock_name";
    
    
    /**
     * Stays null until the first-load branch of process(TagCountPack) assigns one of the three
     * templates below; the 11 template's %s takes where_opt_0 or where_opt_1. In the 11 and 10.1
     * templates, query_start_time and current_time carry the same CURRENT TIMEZONE term, so it
     * cancels when the code subtracts them.
     */
    static String sqlActiveSession;
    // from MON_GET_ACTIVITY, MON_GET_CONNECTION & APPLICATIONS
    static String sqlActiveSession_11 = ""
	+ "SELECT\n"
	+ "p.AUTHID AS USERNAME,\n"
	+ "p.DB_NAME  AS DBNAME,\n"
	+ "a.application_handle,\n"
	+ "a.activity_state,\n"
	+ "a.appl_id,\n"
	+ "c.client_pid,\n"
	+ "local_START_TIME,\n"
	+ "INT((DAYS(local_start_time) - DAYS(TIMESTAMP('1970-01-01-00.00.00'))) * 86400 + MIDNIGHT_SECONDS(local_start_time) - CURRENT TIMEZONE) AS query_start_time,\n"
	+ "INT((DAYS(CURRENT_TIMESTAMP) - DAYS(TIMESTAMP('1970-01-01-00.00.00'))) * 86400 + MIDNIGHT_SECONDS(CURRENT_TIMESTAMP) - CURRENT TIMEZONE) AS current_time,\n"
	+ "STMT_EXEC_TIME,\n"
	+ "c.CLIENT_APPLNAME,\n"
	+ "activity_type,\n"
	+ "c.client_hostname,\n" 
	+ "c.client_ipaddr,\n" 
	+ "c.client_port_number,\n"
	+ "LAST_REFERENCE_TIME,\n"            
	+ "VARCHAR(a.stmt_text) AS stmt_text\n"
	+ "FROM\n"
	+ "TABLE(MON_GET_ACTIVITY(NULL, -2)) AS a\n"
	+ "JOIN\n"
	+ "SYSIBMADM.APPLICATIONS AS p\n"
	+ "ON\n"
	+ "a.appl_id = p.APPL_ID\n"
	+ "JOIN \n"                              
	+ "TABLE(MON_GET_CONNECTION(NULL, -2)) AS c\n"
	+ "ON\n"
	+ "c.APPLICATION_HANDLE = a.APPLICATION_HANDLE\n"
	+ " WHERE %s";

	// from workload occurrence activities & MON_GET_ACTIVITY_DETAILS
	static String sqlActiveSession_10_1 = "" // 10.1
	+"WITH A1 AS \r\n"
	+"   (SELECT * FROM TABLE(wlm_get_workload_occurrence_activities(null, -1)) \r\n"
	+"    WHERE activity_id > 0 ) \r\n"
	+"SELECT A1.application_handle, \r\n"
	+"  total_act_time AS STMT_EXEC_TIME, \r\n"
	+"  A1.local_start_time, \r\n"
	+"INT((DAYS(local_start_time) - DAYS(TIMESTAMP('1970-01-01-00.00.00'))) * 86400 + MIDNIGHT_SECONDS(local_start_time) - CURRENT TIMEZONE) AS query_start_time,\n"
	+"INT((DAYS(CURRENT_TIMESTAMP) - DAYS(TIMESTAMP('1970-01-01-00.00.00'))) * 86400 + MIDNIGHT_SECONDS(CURRENT_TIMESTAMP) - CURRENT TIMEZONE) AS current_time,\n"
	+"  A1.activity_type,\r\n"
	+"  actmetrics.client_wrkstnname,\r\n"
	+"  actmetrics.client_applname AS client_applname,\r\n"
	+"  actmetrics.stmt_text AS stmt_text FROM A1, \r\n"
	+"TABLE(MON_GET_ACTIVITY_DETAILS(A1.application_handle, A1.uow_id,A1.activity_id, -1)) \r\n"
	+"    AS ACTDETAILS, \r\n"
	+"XMLTABLE (XMLNAMESPACES( DEFAULT 'http://www.ibm.com/xmlns/prod/db2/mon'), \r\n"
	+" '$actmetrics/db2_activity_details' \r\n"
	+" PASSING XMLPARSE(DOCUMENT ACTDETAILS.DETAILS) AS \"actmetrics\" \r\n"
	+" COLUMNS \"STMT_TEXT\" VARCHAR(1024) PATH 'stmt_text', \r\n"
	+" \"TOTAL_ACT_TIME\" INTEGER PATH 'activity_metrics/total_act_time', \r\n"
	+" \"CLIENT_APPLNAME\" VARCHAR(1024) PATH 'client_applname',\r\n"
	+" \"CLIENT_WRKSTNNAME\" VARCHAR(1024) PATH 'client_wrkstnname') \r\n"
	+" AS ACTMETRICS";

    /**
     * Same shape as the 10.1 query but without query_start_time and current_time, which is why the
     * version-9 branch of getActiveSession reads its runtime from STMT_EXEC_TIME (mapped from
     * total_act_time) and leaves query_start_time at 0.
     */
    static String sqlActiveSession_9_7 = "" // 9.7
			+"WITH A1 AS \r\n"
			+"			   (SELECT * FROM TABLE(wlm_get_workload_occurrence_activities(null, -1)) \r\n"
			+"			    WHERE activity_id > 0 ) \r\n"
			+"			SELECT A1.application_handle, \r\n"
			+"			  total_act_time AS STMT_EXEC_TIME, \r\n"
			+"			  A1.local_start_time, \r\n"
			+"			  A1.activity_type,\r\n"
			+"			  actmetrics.client_wrkstnname,\r\n"
			+"			  actmetrics.client_applname AS client_applname,\r\n"
			+"			  actmetrics.stmt_text AS stmt_text FROM A1, \r\n"
			+"			TABLE(MON_GET_ACTIVITY_DETAILS(A1.application_handle, A1.uow_id,A1.activity_id, -1)) \r\n"
			+"			    AS ACTDETAILS, \r\n"
			+"			XMLTABLE (XMLNAMESPACES( DEFAULT 'http://www.ibm.com/xmlns/prod/db2/mon'), \r\n"
			+"			 '$actmetrics/db2_activity_details' \r\n"
			+"			 PASSING XMLPARSE(DOCUMENT ACTDETAILS.DETAILS) AS \"actmetrics\" \r\n"
			+"			 COLUMNS \"STMT_TEXT\" VARCHAR(1024) PATH 'stmt_text', \r\n"
			+"			 \"TOTAL_ACT_TIME\" INTEGER PATH 'activity_metrics/total_act_time', \r\n"
			+"			 \"CLIENT_APPLNAME\" VARCHAR(1024) PATH 'client_applname',\r\n"
			+"			 \"CLIENT_WRKSTNNAME\" VARCHAR(1024) PATH 'client_wrkstnname')\r\n"
			+"			 AS actmetrics";


    /**
     * db2_opt 0 keeps only EXECUTING activities; db2_opt 1 also keeps RECEIVING and SUSPENDED
     * ones.
     */
    static String where_opt_0 = "a.activity_state='EXECUTING' and a.activity_state is not null";  
    static String where_opt_1 = "a.activity_state='EXECUTING' or a.activity_state ='RECEIVING ' or a.activity_state = 'SUSPENDED'";  
    /**
     * Static so the anonymous H2 callbacks can update them, because locals captured by an
     * anonymous class must be effectively final; both are reset before each query.
     */
    static int lockCount;
    static String debugStr;

    private static boolean debugInfo = false;

    /**
     * Per-tick totals, zeroed at the top of process(TagCountPack), raised row by row in
     * getActiveSession, then put into the incoming pack.
     */
    private static int active_sessions = 0;
    private static int total_elapse_time = 0;
    private static int long_running_sessions = 0;
	/**
	 * Threshold in seconds; a row counts as long running only when its runtime is strictly
	 * greater, so 10 s does not count at the default of 10. The constructor overwrites it from
	 * configuration.
	 */
	private static int long_running_session_sec = 10;
    /**
     * Time of the previous tick, starting at construction; the difference to p.time is the
     * interval passed to getActiveSession.
     */
    private long last_time = 0;
    /**
     * One-shot latch so TraceSQL.resetTextV2 runs once per hour rather than on every tick inside
     * the first 20 seconds.
     */
    private static boolean do_reset = true;

    /**
     * Accumulator for one (sql, application, user, host) key in the current five-minute window:
     * fElapse sums seconds of runtime seen in each tick, fMax keeps the largest runtime, nExec
     * counts statements judged newly started.
     */
    public static class SqlStat {
        float fElapse = 0;
        float fWait = 0;
        float fMax = 0;
        int nExec = 0;
        SqlStat(){}
    }

    /**
     * Snapshot of one active statement, keyed by application handle, kept from one tick to the
     * next so the next pass can tell a continuing statement from a new or ended one.
     */
    public static class Session1 {
        int    pid;
        long query_start;
        float runtime;
        long sqlHash;
        String sqlParam;
        String application;
        String user;
        String host;
        Session1(int pid, long query_start, float runtime, long sqlHash, String sqlParam, 
        		String application, String user, String host) {
            this.pid = pid;
            this.query_start = query_start;
            this.runtime = runtime;
            this.sqlHash = sqlHash;
            this.sqlParam = sqlParam;
            this.application = application;
            this.user = user;
            this.host = host;
        }
    }
    
    /**
     * Key for sshKeyMap: equality and Objects.hash cover all four longs, so the same SQL hash from
     * a different application, user or host gets its own SqlStat.
     */
    static class SqlStatSSHKey {
        private long sqlHash;
        private long application;
        private long user;
        private long host;
        SqlStatSSHKey (long sqlHash, long application, long user, long host) {
            this.sqlHash = sqlHash;
            this.application = application;
            this.user = user;
            this.host = host;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SqlStatSSHKey other = (SqlStatSSHKey) o;
            return    other.sqlHash == this.sqlHash
                    && other.application == this.application
                    && other.user == this.user
                    && other.host == this.host;
        }
        @Override
        public int hashCode() {
            return Objects.hash(sqlHash, application, user, host);
        }
    }

    /**
     * Holds the stats for the open five-minute window; send_TC reads it and process clears it
     * right after, so each window starts empty.
     */
    private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<>();

    /**
     * The instance initializer gives each SqlStats its own IntKeyLinkedMap, sized 10001 and set to
     * a max of 1001.
     */
    static class SqlStats {
        private IntKeyLinkedMap<SqlStat> sqlStatMap;
        {
            sqlStatMap = new IntKeyLinkedMap<>(10001, 1.0f).setMax(1001);
        }
        SqlStats(){
        }
    }

    /**
     * create supplies a fresh SqlStats for a key name; sqlStatsMap1 below is built the same way.
     */
    private static StringKeyLinkedMap<SqlStats> sqlStatsMap0 = new StringKeyLinkedMap<SqlStats>(){
        @Override
        public SqlStats create(String keyname) {
            return new SqlStats();
        }
    };

    private static StringKeyLinkedMap<SqlStats> sqlStatsMap1 = new StringKeyLinkedMap<SqlStats>(){
        @Override
        public SqlStats create(String keyname) {
            return new SqlStats();
        }
    };

    /**
     * Points at sqlStatsMap0 or sqlStatsMap1; each five-minute send switches to the other map and
     * clears it.
     */
    private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;   
    private int sqlStatsMapIdx = 0;

    /**
     * Two session buffers that trade places every tick, one collecting this tick's statements
     * while the other still holds the previous tick's.
     */
    private static IntKeyMap<Session1> sessionsMap0 = new IntKeyMap<>();
    private static IntKeyMap<Session1> sessionsMap1 = new IntKeyMap<>();
    /**
     * Set at the start of each session pass in process; getActiveSession relies on both being
     * assigned before it runs with bPeriod true.
     */
    private static IntKeyMap<Session1> currSessionsMap, prevSessionsMap;
    private static int sessionsMapIdx = 0;

    /**
     * Five-minute unit of the last stats send; the constructor starts it at the current unit, so
     * the first send waits for the next boundary.
     */
    private static long lLastSqlStat = 0;
    private static int ndebugsqlstatcnt;

    /**
     * first is zeroed when the day number changes; firstLoad makes process pick the session query
     * once; last_check and last_date pace the ten-minute and daily checks.
     */
    private static int first=0 ;
    private static boolean firstLoad=true;
    private static long last_check=0;
    private static long last_date=0;
    /**
     * skip_sid is the application handle recognised as the agent's own session, and skipped
     * records whether any row was dropped in the current pass.
     */
    private static boolean skip_valvadex = false;
    private static int skip_sid = 0;
    private static boolean skipped = false;
    private static String db = "";
    private static int db2_opt = 0;
    private static boolean debugbeginend = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    /**
     * Non-zero only in one-minute timing mode; it counts ticks up to the point where process turns
     * all debug output off.
     */
    private static int  debugtimingperiod = 0;
    private static boolean debugdetail = false;
    private static boolean use_xos = false;
    /**
     * Minimum runtime in seconds for a statement to be listed in the xview pack.
     */
    private static int xviewSkipSession_time = 0;
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
    
    /**
     * Rebuilt at the start of each session pass; getActiveSession appends statements replaced on a
     * live handle, and process then appends sessions that vanished.
     */
    static ListValue xview_appl_handler = null;
    static ListValue xview_sqlHash      = null;
    static ListValue xview_sqlParam     = null;
    static ListValue xview_runTime      = null;
    static ListValue xview_application  = null;
    static ListValue xview_user         = null;
    static ListValue xview_host         = null;
    static ListValue xview_db           = null;

    /**
     * Login user from configuration or DbUser, also used as the row user when the session query
     * has no USERNAME column.
     */
    private static String user;
    private static String password;

    /**
     * Copies configuration into the shared static fields, so constructing another instance changes
     * the settings every instance sees.
     */
    public Db2ActiveSessionList () {
        last_time = DateUtil.currentTime();
        lLastSqlStat = DateUtil.getFiveMinUnit(last_time);
        Configure conf = Configure.getInstance();
        db2_opt = conf.db2_opt;
        this.db = conf.db;
        // Each debug bit is tested separately; either timing bit also turns on begin/end logging,
        // and debugTiming wins over debugTiming1Min when both are set.
        if ((conf.debug & Configure.debugBeginEnd) != 0) {
            this.debugbeginend = true;
        }
        if ((conf.debug & Configure.debugTiming) != 0) {
            this.debugbeginend = true;
            this.debugtiming = true;
        } else if ((conf.debug & Configure.debugTiming1Min) != 0) {
            this.debugbeginend = true;
            this.debugtiming = true;
            this.debugtimingperiod = 1;
        }
        if ((conf.debug & Configure.debugDetail) != 0) {
            this.debugdetail = true;
        }
        if ((conf.debug & Configure.debugInfo) != 0) {
        	this.debugInfo = true;
        }
        skip_valvadex = conf.skip_valvadex_session;
        long_running_session_sec = conf.long_run_session_sec;
	    // Any xos value other than "0" enables per-process metrics from ProcessInfoMap.
	    if (conf.xos.compareTo("0") != 0) {
            this.use_xos = true;
        }
	    user = conf.db_user;
        // An empty db_user means credentials come from DbUser by db_uid; when that returns null,
        // only a message is logged and user stays empty.
        if (user.equals("")) {
        	Pair<String, String> p = DbUser.getUserPassword(conf.db_uid, null);
        	if (p == null) {
        		Logger.sysout("File not exist or Invalid file: db.user");
        	} else {
            	user = p.getLeft();
                password = p.getRight();
        	}
        } else
        	password = conf.db_pwd;
        // Sessions whose runtime is below this many seconds are kept out of the xview lists.
        xviewSkipSession_time = conf.xview_min_sec;
    }

    /**
     * Resets the pacing fields so the next tick reruns the ten-minute and daily checks and picks
     * the session query again.
     */
    @Override
    public void init() {
        this.last_check = 0;
        this.last_date = 0;
        this.firstLoad=true;
        this.skip_sid =0;
    }

    @Override
    public void process(DbRealCounterPack p) {
    }

    /**
     * Runs one polling tick: lock waits first, then the active-session pass, xview and session
     * packs, and the SQL-stat send when a new five-minute unit begins; lock_wait_sessions,
     * active_sessions, total_elapse_time and long_running_sessions are added to p.
     */
    @Override
    public void process(TagCountPack p) {
    	int today_1H;
    	
        active_sessions = 0;
        total_elapse_time = 0;
        long_running_sessions = 0;        

        // Milliseconds into the current hour; a tick at hh:00:15 gives 15000, which is inside the
        // 20000 window checked below.
        today_1H=(int)(p.time%3600000);

        // last_check starts at 0, so the first tick after construction or init() always enters;
        // later ticks enter at most every ten minutes.
        if (p.time - this.last_check > 600000) {
            this.last_check = p.time;
            
            // Day number with a 15-minute shift, so it rolls over 15 minutes before midnight of
            // the clock DateUtil.now() uses.
            long today = (DateUtil.now()+900000)/86400000L;
            long today_1h = DateUtil.now()/3600000L;
            
            if (this.last_date != today) {
                this.last_date = today;
                this.first=0;
            }
            if (firstLoad == true){ 
                firstLoad = false;
                // Version 10.1 meets the first test; 9.7 fails it on minor 7 and takes the 9
                // branch; 10.5 and 11.x take the 11 template. Only db2_opt 0 or 1 assigns a query
                // in that last branch.
                if (Db2Info.versionMajor <= 10 && Db2Info.versionMinor < 5) {
                    sqlActiveSession = sqlActiveSession_10_1;
                } else if (Db2Info.versionMajor == 9) {
                    sqlActiveSession = sqlActiveSession_9_7;
                } else {
                	if (db2_opt == 0)
                		sqlActiveSession = String.format(sqlActiveSession_11, where_opt_0);
                	else if (db2_opt == 1)
                		sqlActiveSession = String.format(sqlActiveSession_11, where_opt_1);

                }
            }
        } 
        // TraceSQL text is reset once per hour on the first tick within 20 s past the hour. The
        // latch re-arms on any later tick in the hour.
        if (today_1H<=20000) {
            // Resetting the latch in the else branch re-arms it for the next hour.
            if (do_reset) {
                do_reset = false;
				TraceSQL.resetTextV2();
				Logger.yellow("TraceSQL.resetText()");
            }
        } else {
            do_reset = true;
        }
        
        // db_db2_lockinfo
        TagCountPack tc_lock = new TagCountPack();
        // The lock pack reuses the tick's time so lock and session data line up.
        tc_lock.time = p.time;
        tc_lock.category = "db_db2_lockinfo";
        tc_lock.putTag("oname", DbInfo.oname);
        tc_lock.putTag("_no_5m_hour_", "");

        // Interval since the previous tick; on the first tick it runs from construction time.
        long intervalTimeMillis = p.time - this.last_time;
        this.last_time = p.time;

        // lock
        {
            ListValue waiter_application_handleLv = new ListValue();
            ListValue waiter_lock_modeLv = new ListValue();
            ListValue waiter_lock_statusLv = new ListValue();
            ListValue waiter_object_typeLv = new ListValue();
            ListValue holder_application_handleLv = new ListValue();
            ListValue holder_lock_modeLv = new ListValue();
            ListValue holder_lock_statusLv = new ListValue();
            ListValue holder_object_typeLv = new ListValue();
            
            // In begin/end mode debugStr starts bare, otherwise it starts with an HH:mm:ss stamp
            // for the plain log line written when waits exist.
            if (debugbeginend == true) {
            	debugStr = "Lock: ";
				if (debugtiming == true) {
					// The check reads the value before incrementing: debugtimingperiod starts at
					// 1, so ticks 1 to 20 log timing and the tick that reads 21 turns debugging
					// off.
					if ( (debugtimingperiod > 0) && (debugtimingperiod++ > 20) ) {
						debugbeginend = false;
						debugtiming = false;
						debugdetail = false;				
					} else {				
						this.timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA904","Db2Active Session lock begin");
					}
				} else
					Logger.printlnf("WA904","Db2Active Session lock begin");
            } else {
            	// This local formatter shadows the static sdfDate.
            	SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
            	debugStr = "[" + sdfDate.format(p.time) + "] Lock: ";
            }
            // Reset before the query because the callback counts one per row; the lists and the
            // count stay the same length.
            lockCount = 0;
            // read1 calls process once per result row; each row appends to all eight lists, so
            // index i in every list describes the same waiter and holder.
            DaoProxy.read1(sqlLock, new H2<String, ResultSet>() {

                @Override
                public void process( String dummydbname, ResultSet rs) throws Exception {
                    int req_application_handle = rs.getInt("req_application_handle");                   
                    String req_lock_mode = rs.getString("req_lock_mode");
                    String req_lock_status = rs.getString("req_lock_status");
                    String req_object_type = rs.getString("req_object_type");

                    waiter_application_handleLv.add(req_application_handle);
                    waiter_lock_modeLv.add(req_lock_mode);
                    waiter_lock_statusLv.add(req_lock_status);
                    waiter_object_typeLv.add(req_object_type);

                    // getInt returns 0 for SQL NULL, which is what a row without a matching holder
                    // lock gives.
                    int hld_application_handle = rs.getInt("hld_application_handle");                   
                    String hld_lock_mode = rs.getString("hld_lock_mode");
                    String hld_lock_status = rs.getString("hld_lock_status");
                    String hld_object_type = rs.getString("hld_object_type");

                    holder_application_handleLv.add(hld_application_handle);
                    holder_lock_modeLv.add(hld_lock_mode);
                    holder_lock_statusLv.add(hld_lock_status);
                    holder_object_typeLv.add(hld_object_type);
                    // Appends holder:waiter pairs, e.g. "12:34, ", for the log line.
                    Db2ActiveSessionList.debugStr += ("" + hld_application_handle + ":" + req_application_handle + ", ");

                    Db2ActiveSessionList.lockCount++;
                }
            });

            tc_lock.put("waiter_application_handle", waiter_application_handleLv);
            tc_lock.put("waiter_lock_mode", waiter_lock_modeLv);
            tc_lock.put("waiter_lock_status", waiter_lock_statusLv);
            tc_lock.put("waiter_object_type", waiter_object_typeLv);
            tc_lock.put("holder_application_handle", holder_application_handleLv);
            tc_lock.put("holder_lock_mode", holder_lock_modeLv);
            tc_lock.put("holder_lock_status", holder_lock_statusLv);
            tc_lock.put("holder_object_type", holder_object_typeLv);

            if (debugbeginend == true) {
				if (debugtiming == true) {
					timeElapse = System.currentTimeMillis() - timeElapse;
				}
				Logger.printlnf("WA905","Db2Active Session lock end. " + debugStr + (debugtiming == true ? ("  elapse: " + timeElapse) : ""));
            }
            else {
            	// Without begin/end debugging, the lock line is logged only when at least one wait
            	// was found.
            	if (lockCount > 0) {
            		Logger.sysout(debugStr);
            	}
            }
            // The lock pack is sent only when waits exist, but the count is always put, so an idle
            // tick reports 0.
            if (lockCount > 0) {
                DataPackSender.send(tc_lock);
            }     
            p.add("lock_wait_sessions", lockCount);
        }


        // Logs the chosen query only while first equals 1, then advances first so it is logged
        // once.
        if(this.first==1){
            this.first++;
            if (debugInfo) {
                Logger.sysout(sqlActiveSession);
            }
        }

        // Session pack filled by getActiveSession with one list entry per returned row.
        TagCountPack tc = new TagCountPack();
        tc.time = p.time;
        tc.category = "db_db2_active_session";
        tc.putTag("oname", DbInfo.oname);
        tc.putTag("_no_5m_hour_", "");
        tc.putTag("!rectype", 2L);

        // Pack for statements that ended or were replaced since the previous tick.
        TagCountPack tc_xview = new TagCountPack();
        tc_xview.time = p.time;
        tc_xview.category = "db_db2_xview";
        tc_xview.putTag("oname", DbInfo.oname);
        tc_xview.putTag("_no_5m_hour_", "");

        if (debugbeginend == true) {
        	debugStr = "Session: ";        	
        } else {
        	debugStr = "[" + sdfDate.format(p.time) + "] Session: ";
        }
		{
			// The map filled last tick becomes prev, and the other, emptied at the end of the
			// previous tick, becomes curr, so getActiveSession compares against exactly one tick
			// back.
			if (sessionsMapIdx == 0) {
				sessionsMapIdx = 1;
				Db2ActiveSessionList.currSessionsMap = sessionsMap1;
				Db2ActiveSessionList.prevSessionsMap = sessionsMap0;
			} else {
				sessionsMapIdx = 0;
				Db2ActiveSessionList.currSessionsMap = sessionsMap0;
				Db2ActiveSessionList.prevSessionsMap = sessionsMap1;
			}
	        if (debugbeginend == true) {
				Logger.printlnf("WA906","Db2Active Session list begin");
			if (debugtiming == true) {
				timeElapse = System.currentTimeMillis();
			}
	        }
	        // If the query or a row fails, the exception is logged and the three session totals
	        // are not put, but the xview and session packs below are still sent.
	        try {
				xview_appl_handler = new ListValue();
				xview_sqlHash      = new ListValue();
				xview_sqlParam     = new ListValue();
				xview_runTime      = new ListValue();
				xview_application  = new ListValue();
				xview_user         = new ListValue();
				xview_host         = new ListValue();
				xview_db           = new ListValue();
	            // bPeriod true makes getActiveSession fill currSessionsMap, remove matches from
	            // prevSessionsMap and update the SQL stats.
	            getActiveSession(p.time, intervalTimeMillis, true, tc, tc_xview);
	            p.put("active_sessions", active_sessions);
	            p.put("total_elapse_time", total_elapse_time);
	            p.put("long_running_sessions", long_running_sessions);
	        }
	        catch (Exception e){
	            Logger.red(e.toString());
	        }
            if (debugbeginend == true) {
				if (debugtiming == true) {
					timeElapse = System.currentTimeMillis() - timeElapse;
				}
				Logger.printlnf("WA907","Db2Active Session list end. " + debugStr + (debugtiming == true ? ("  elapse: " + timeElapse) : ""));
            }

            // After the pass, prev holds only handles that were absent this tick, which are
            // treated as finished statements.
            int[] pidKey = prevSessionsMap.keyArray();
 
            for (int i =0;i<pidKey.length;i++) {
            	// Example: with xview_min_sec 5, a session last seen at runtime 7 is listed, one
            	// at 3 is not.
            	if (prevSessionsMap.get(pidKey[i]).runtime >= xviewSkipSession_time) {
            		xview_appl_handler.add(prevSessionsMap.get(pidKey[i]).pid);
					xview_sqlHash.add     (prevSessionsMap.get(pidKey[i]).sqlHash);
					xview_sqlParam.add    (prevSessionsMap.get(pidKey[i]).sqlParam);
					xview_runTime.add     (prevSessionsMap.get(pidKey[i]).runtime);
					xview_application.add (prevSessionsMap.get(pidKey[i]).application);
					xview_user.add        (prevSessionsMap.get(pidKey[i]).user);
					xview_host.add        (prevSessionsMap.get(pidKey[i]).host);
					xview_db.add          (db);
            	}
            }
            // Re-puts the same list objects after the ended sessions were appended; dbname is
            // replaced here by the single configured db string.
            tc_xview.put("application_handle", xview_appl_handler);
            tc_xview.put("query_hash",         xview_sqlHash);
            tc_xview.put("query_param",        xview_sqlParam);
            tc_xview.put("runtime",            xview_runTime);
            tc_xview.put("dbname",             db);
            tc_xview.put("application_name",   xview_application);
            tc_xview.put("username",           xview_user);
            tc_xview.put("client_hostname",    xview_host);
            
			
            DataPackSender.send(tc_xview);
            // Must be cleared here because this map becomes currSessionsMap on the next tick and
            // has to start empty.
            prevSessionsMap.clear();
			// Flushed after the xview pack so text entries registered during the pass, such as
			// those added by sqlStatSum_TC, are sent too.
			DataTextAgentV2.getInstance().flush();

            DataPackSender.send(tc);
	        // When the tick crosses into a new five-minute unit, the window just closed is sent
	        // before the maps are reset.
	        long lFive = DateUtil.getFiveMinUnit(p.time);
	        if (lFive > lLastSqlStat) {
	            lLastSqlStat = lFive;
	            ndebugsqlstatcnt = 0;
	            sqlStatsMap.keyArray();
	            send_TC(p.time);
	            if (debugInfo)
	                Logger.cyan("Sql StatPack send cnt ("+ndebugsqlstatcnt+")  time : "+DateUtil.timestamp(p.time));
	            
	            // Switches to the other stats map and clears it, and clears sshKeyMap, so the next
	            // window accumulates from zero.
	            if (sqlStatsMapIdx == 0){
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

    /**
     * Runs the chosen session query and fills tc with parallel per-row lists; with bPeriod true it
     * also tracks statements across ticks and feeds the SQL stats. The xview lists and both
     * session maps must already be set up by process.
     */
    public static void getActiveSession(long ptime, long intervalTimeMillis, boolean bPeriod, TagCountPack tc, TagCountPack tc_xview){    
    	// Cleared per pass; the end of this method uses it to decide whether the remembered
    	// own-session handle is still live.
    	skipped = false;
        // user, dbname, state, appl_handle, appl_id, local_start_time, runtime, user_app, activity_type, pid, sql_text
        ListValue tc_user = new ListValue();
        ListValue tc_dbname = new ListValue();
        ListValue tc_state = new ListValue();
        ListValue tc_application_handle = new ListValue();
        ListValue tc_appl_id = new ListValue();
        ListValue tc_local_start_time = new ListValue();  
        ListValue tc_runtime = new ListValue();
        ListValue tc_application = new ListValue();
        ListValue tc_activity_type = new ListValue();
        ListValue tc_last_reference_time = new ListValue();
        ListValue tc_addr = new ListValue();
        ListValue tc_host = new ListValue();
        ListValue tc_client_port = new ListValue();
        ListValue tc_sqlHash = new ListValue();
        ListValue tc_param = new ListValue();
        ListValue tc_cpu = new ListValue();
        ListValue tc_rss = new ListValue();
        ListValue tc_pss = new ListValue();
        ListValue tc_ioread = new ListValue();
        ListValue tc_iowrite = new ListValue();
        ListValue tc_pid = new ListValue();
        
		// read1 hands each row to process below; every list that gets an entry for a row gets
		// exactly one, which keeps index i aligned across the lists put into tc.
		DaoProxy.read1(sqlActiveSession, new H2<String, ResultSet>() {
            @Override
            public void process( String dummydbname, ResultSet rs) throws Exception {
                int application_handle = rs.getInt("APPLICATION_HANDLE");
                String last_reference_time;
                String dbname;
                String state;
                String appl_id;
                String local_start_time = rs.getString("LOCAL_START_TIME");
                int runTime;
                String application = rs.getString("CLIENT_APPLNAME");
                String activity_type = rs.getString("ACTIVITY_TYPE");
                String addr;
                String host = "";
                String client_port;
                int pid = 0;
                // The row's USERNAME where the query has it, else the agent's login user.
                String user = Db2ActiveSessionList.user;
        		int query_start_time = 0;

                String sqlText = rs.getString("STMT_TEXT");

                //runtime
                if (Db2Info.versionMajor == 9) {
                    runTime = rs.getInt("STMT_EXEC_TIME");
                }
                else {
                	query_start_time = rs.getInt("query_start_time");
                    int curtime = rs.getInt("current_time");
            		// Example: start 1000, current 1012 gives 12 s; clock skew giving a negative
            		// value is clamped to 0, and a missing start (read as 0) gives 0.
            		if (query_start_time != 0) { 
                		runTime = curtime - query_start_time;
                		if (runTime < 0) runTime = 0;
            		} else {
            			runTime = 0;
            		}
                }

                // The totals are raised before the skip check, so a row dropped below still
                // counts.
                active_sessions++;
                total_elapse_time += runTime;
                if (runTime > long_running_session_sec) long_running_sessions++;
                
				// The first row whose text holds the marker in characters 1 to 19 names the
				// agent's own session; that handle is remembered and its rows are left out of
				// every list while the marker keeps appearing.
				if (skip_valvadex) {
					if (skip_sid == 0) {
						if (sqlText != null && sqlText.length() >= 20) {
				            // substring(1, 20) needs at least 20 characters, which the length
				            // check ensures, and skips the text's first character.
				            if (sqlText.substring(1, 20).contains("ValvaDex9D#") == true) {
				            	skip_sid = application_handle;
				            	DbInfo.skip_sid = application_handle;
				            	skipped = true;
				            	Logger.sysout("skip valvadex session application_handle: " + application_handle);
				            	return ;
				            }
				        }
					} else if (application_handle == skip_sid) {
						if (sqlText != null && sqlText.length() >= 20) {
					        if (sqlText.substring(1, 20).contains("ValvaDex9D#") == true) {
					        	skipped = true;
					            return ;
					        }
					    }						
					}
				} 

                // Only the 10.5-and-later query returns these columns; older versions leave these
                // lists empty and the matching keys out of tc.
                if ((Db2Info.versionMajor >= 10 && Db2Info.versionMinor >= 5) || Db2Info.versionMajor >= 11) {
                    user = rs.getString("USERNAME");
                    dbname = rs.getString("DBNAME");
                    state = rs.getString("ACTIVITY_STATE");
                    appl_id = rs.getString("APPL_ID");
                    last_reference_time = rs.getString("LAST_REFERENCE_TIME");
                    addr = rs.getString("CLIENT_IPADDR");
                    client_port = rs.getString("CLIENT_PORT_NUMBER");
                    host = rs.getString("CLIENT_HOSTNAME");
                    pid = rs.getInt("client_pid");      
                    //dbname
                    if (dbname == null) {
                        tc_dbname.add("");
                    } else {
                        tc_dbname.add(dbname);
                    }
                    //addr
                    if (addr == null) {
                        tc_addr.add("");
                    } else {
                        tc_addr.add(addr);
                    }
                    //client_port
                    if (client_port == null) {
                        tc_client_port.add("");
                    } else {
                        tc_client_port.add(client_port);
                    }
                    //state
                    if (state == null) {
                        tc_state.add("");
                    } else {
                        tc_state.add(state);
                    }
                    //appl_id
                    if (appl_id == null) {
                        tc_appl_id.add("");
                    } else {
                        tc_appl_id.add(appl_id);
                    }
                    //last_reference_time
                    if (last_reference_time == null) {
                        tc_last_reference_time.add("");
                    } else {
                        tc_last_reference_time.add(last_reference_time);
                    }
                    //host
                    if (host == null) {
                        tc_host.add("");
                    } else {
                        tc_host.add(host);
                    }                    
                    // pid
                    tc_pid.add(pid);
                }
				// Each version's query returns CLIENT_APPLNAME, so this list is filled for every
				// kept row.
				if (application == null) {
					tc_application.add("");
				} else {
					tc_application.add(application);
				}

		        debugStr += "" + application_handle + " ";
                // Metrics are appended only when ProcessInfoMap knows the pid, so these lists can
                // hold fewer entries than there are rows.
                if (use_xos == true) {
	            			ProcessInfoMap.ProcessInfo pi = ProcessInfoMap.get(pid);
		            		if (pi != null) {
		            			tc_cpu.add(pi.cpu);
		            			tc_rss.add(pi.rss);
		            			tc_pss.add(pi.pss);
		            			tc_ioread.add(pi.ioread);
		            			tc_iowrite.add(pi.iowrite);
				            	if (debugdetail == true) {
				            		// cpu is in hundredths: 1234 prints as 12.34, and 5 prints as
				            		// 0.05.
				            		Logger.sysout( "(xos) pid: " + pid + ", cpu: " + (pi.cpu / 100) + '.' + String.format("%02d", pi.cpu % 100) + ", rss: " + pi.rss +
			            								", pss: " + pi.pss + ", ioread: " + pi.ioread + ", iowrite: " + pi.iowrite);
				            		}
		            		}
		        }
				// Only rows with statement text get a hash, a Session1 entry and a stats update;
				// the rest get empty hash and parameter entries.
				if (sqlText != null && !sqlText.isEmpty()) {
				        ParsedSql psql = TraceSQL.escapeLiteralV2(sqlText);
				        tc_sqlHash.add(psql.sqlHashL);
				        tc_param.add(psql.param);
						if (bPeriod) {
		            		// The pid slot holds the application handle.
		            		currSessionsMap.put(application_handle, new Session1(application_handle, query_start_time, runTime, psql.sqlHashL, 
		        			                               						 psql.param, application, user, host));
		    			    
		            		// Counts only the part of the runtime inside this tick: with a 5000 ms
		            		// interval, runTime 3 gives 3.0 and runTime 30 gives 5.0.
		            		float intervalTime = intervalTimeMillis/1000.0f;
		    			    float fInterval = intervalTime > runTime ? runTime : intervalTime;
		            						
		            		// Removing the match leaves in prev only the handles not seen this
		            		// tick, which process later treats as ended.
		            		Session1 session1 = prevSessionsMap.remove(application_handle);
		            		boolean bExec = false;
		            		if (session1 == null) {
		            			bExec = true;
		            		} else {
		            			// A different start time on the same handle means a new statement,
		            			// so the old one goes to xview and this one counts as an
		            			// execution. On version 9 both start values are 0, so only a new
		            			// handle counts.
		            			if (session1.query_start != query_start_time) {
		            				bExec = true;
								    	if (session1.runtime >= xviewSkipSession_time) {
											xview_appl_handler.add(session1.pid);
											xview_sqlHash.add     (session1.sqlHash);
											xview_sqlParam.add    (session1.sqlParam);
											xview_runTime.add     (session1.runtime);
											xview_application.add (session1.application);
											xview_user.add        (session1.user);
											xview_host.add        (session1.host);
											xview_db.add          (db);
										}
		            			}
		            		}
		    			    
		    					// Runs for every row with text, including continuing statements,
		    					// so elapsed time accrues each tick while nExec rises only on a
		    					// new statement.
		    					sqlStatSum_TC(psql.sqlHashL, application, user, host, fInterval, runTime, bExec);
				         }
                } else {
                	// Keeps the hash and parameter lists aligned with the other per-row lists.
                	tc_sqlHash.add("");
				    tc_param.add("");
                }

                // These lists are filled for every kept row whatever the version.
                tc_user.add(user);
                tc_application_handle.add(application_handle);
                tc_local_start_time.add(local_start_time);
                tc_runtime.add(runTime);
                tc_activity_type.add(activity_type);
            }
        });
        // default tag
        tc.put("application_handle", tc_application_handle);
        // The application handle doubles as the row id.
        tc.put("@id", tc_application_handle);
        tc.put("runtime", tc_runtime);
        tc.put("local_start_time", tc_local_start_time);
        tc.put("application_name", tc_application);
        tc.put("query_hash", tc_sqlHash);
        tc.put("query_param", tc_param);
        
        // 10.5 and later fields
        if ((Db2Info.versionMajor >= 10 && Db2Info.versionMinor >= 5) || Db2Info.versionMajor >= 11) {
            // Put only for 10.5 and later, matching the branch that filled these lists.
            tc.put("username", tc_user);
            tc.put("state", tc_state);
            tc.put("application_id", tc_appl_id);
            tc.put("dbname", tc_dbname);
            tc.put("activity_type", tc_activity_type);
            tc.put("last_reference_time", tc_last_reference_time);
            tc.put("client_addr", tc_addr);
            tc.put("client_hostname", tc_host);
            tc.put("client_port", tc_client_port);
            tc.put("pid", tc_pid);
        }

        // xview field
        tc_xview.put("appl_handler",     xview_appl_handler);
        // process puts these same lists again after appending the sessions that vanished.
        tc_xview.put("query_hash",       xview_sqlHash);
        tc_xview.put("query_param",      xview_sqlParam);
        tc_xview.put("runtime",          xview_runTime);
        tc_xview.put("application_name", xview_application);
        tc_xview.put("username",         xview_user);
        tc_xview.put("client_hostname",  xview_host);
        tc_xview.put("dbname",  xview_db);
        
        // If no row was dropped this pass, the remembered handle is forgotten so the next pass
        // looks for the marker again.
        if (skipped == false) {
        	skip_sid = 0;
        	DbInfo.skip_sid = 0;
        }
    }

    /**
     * Adds one row's runtime to the stats for its sql, application, user and host key, creating
     * the entry on first use; names are hashed so the key holds four longs.
     */
    private static void sqlStatSum_TC(long sqlHash, String appName, String userName, String hostName, float fInterval, float runTime, boolean bExec) {
        long application = HashUtil.hash(appName);
        long user = HashUtil.hash(userName);
        long host = HashUtil.hash(hostName);
        
        SqlStatSSHKey sshKey = new SqlStatSSHKey(sqlHash, application, user, host);
		SqlStat sqlStat = sshKeyMap.get(sshKey);
		if (sqlStat == null){
			sqlStat = new SqlStat();
			sshKeyMap.put(sshKey, sqlStat);
		}
		// A zero fInterval, e.g. runTime 0, leaves elapsed and max unchanged, though the execution
		// count below can still rise.
		if (fInterval > 0) {
			sqlStat.fElapse += fInterval;
			if (sqlStat.fMax < runTime) {
				sqlStat.fMax = runTime;
			}
		}
		// bExec is true only for a handle not seen last tick or one whose start time changed.
		if (bExec) {
		    sqlStat.nExec += 1;
        }
        // Registers each hash with its name so receivers can resolve the hashed application, user
        // and host.
        DataTextAgentV2.DB_SQLSTAT_NAME.add(application, appName);
        DataTextAgentV2.DB_SQLSTAT_NAME.add(user, userName);
        DataTextAgentV2.DB_SQLSTAT_NAME.add(host, hostName);
    }
    
    /**
     * Builds one db_db2_sqlstat pack from every sshKeyMap entry, one list entry per key, and sends
     * it even when the map is empty.
     */
    protected void send_TC(long time) {
        ListValue sqlHash_list = new ListValue(); 
        ListValue sql_elapse_list = new ListValue(); 
        ListValue sql_elapse_wait_list = new ListValue(); 
        ListValue sql_elapse_max_list = new ListValue();
        ListValue sql_execute_cnt_list = new ListValue();
        ListValue application_list = new ListValue();
        ListValue user_list = new ListValue();
        ListValue host_list = new ListValue();
        ListValue id_list = new ListValue();
        int id;
        
        TagCountPack tc = new TagCountPack();
        tc.time = time;
        tc.category = "db_db2_sqlstat";
        tc.putTag("oname", DbInfo.oname);
        tc.putTag("!rectype", 2L);
        
        // All lists receive one entry per key in the same iteration, so index i describes one key
        // throughout.
        for(Iterator<SqlStatSSHKey> keys = sshKeyMap.keySet().iterator(); keys.hasNext();) {
            SqlStatSSHKey sshKey = keys.next();
            // The row id is the key's hashCode, i.e. Objects.hash of its four longs.
            id = sshKey.hashCode();
            sqlHash_list.add(sshKey.sqlHash);
            application_list.add(sshKey.application);
            user_list.add(sshKey.user);
            host_list.add(sshKey.host);
            sql_elapse_list.add(sshKeyMap.get(sshKey).fElapse);
            sql_elapse_wait_list.add(sshKeyMap.get(sshKey).fWait);
            sql_elapse_max_list.add(sshKeyMap.get(sshKey).fMax);
            sql_execute_cnt_list.add(sshKeyMap.get(sshKey).nExec);
            id_list.add(id);
        }

        tc.put("@id",             id_list);
        tc.put("query_hash",      sqlHash_list);
        tc.put("elapsed_time",     sql_elapse_list);
        tc.put("elapsed_max",     sql_elapse_max_list);
        tc.put("elapsed_wait",    sql_elapse_wait_list);
        tc.put("execute_count",   sql_execute_cnt_list);
        tc.put("username",        user_list);
        tc.put("client_hostname", host_list);
        tc.put("application_name",application_list);
        DataPackSender.send(tc);
    }

	/**
	 * Left empty; this task does its work in process(TagCountPack).
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {		
	}
}
