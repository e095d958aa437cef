package valvadex.dbx.counter.task.oracle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntKeyMap;
import valvadex.util.StringKeyLinkedMap;

// Oracle active-session counter task.
public class OraActiveSessionList implements IDBCounterTask {

	/**
	 * Marks the monitoring connection's own session by setting its module through
	 * dbms_application_info.
	 */
	static String sqlSetModule = "call /* ValvaDex3D#1 */ dbms_application_info.set_module('ValvaDex3D#',null)";

	static String sqlIndex = "select /* ValvaDex3D#2 */ statistic#,name from v$sysstat where name in ('session logical reads','physical reads','execute count','parse count (hard)','parse count (total)','opened cursors current','db block changes','session pga memory')";

	/**
	 * Statistic numbers looked up by name with sqlIndex. They stay 0 until that lookup runs, so
	 * templates formatted earlier would filter on statistic# 0.
	 */
	static int idxStat1 = 0;
	static int idxStat2 = 0;
	static int idxStat3 = 0;
	static int idxStat4 = 0;
	static int idxStat5 = 0;
	static int idxStat6 = 0;
	static int idxStat7 = 0;
	static int idxStat8 = 0;

	/**
	 * "on commit preserve rows" keeps the inserted numbers across commits until the session ends.
	 * Delete before refilling, or rows repeat.
	 */
	static String sesstat_idx_create = "create /* ValvaDex3D#2 */ global temporary table valvadex_ssidx(ss# number) on commit preserve rows";
	static String sesstat_idx_insert = "insert /* ValvaDex3D#2 */ into valvadex_ssidx values (%d)";
	static String sesstat_idx_delete = "delete /* ValvaDex3D#2 */ from valvadex_ssidx";
	static boolean use_sesstat_temptable = false;

	static int debugtime;
	
	static String sqlLock = "select /* ValvaDex3D#3 */ l1.type,l1.sid waiter_sid,l1.request,l2.sid holder_sid,l2.lmode,l1.id1,l1.id2 from v$lock l1 left outer join v$lock l2 on l2.lmode<>0 and l2.id1=l1.id1 and l2.id2=l1.id2 where l1.request<>0 and l1.sid != l2.sid";
	
	/**
	 * Keeps parallel slaves only: the row where sid equals qcsid is the coordinator itself.
	 */
	static String sqlPQ = "select sid,qcsid,qcinst_id from v$px_session where sid<>qcsid";  

	static String sqlActiveSession;
	/**
	 * The sixteen %d take the eight statistic numbers twice: once for the per-column CASE pivot,
	 * once for the IN list. They must come in the same idxStat1..idxStat8 order both times, or
	 * stat columns get swapped.
	 */
	static String sqlActiveSession_SRC = "with /* ValvaDex3D#4 */ sesstat as (\n"
			+ "select sid,\n"
			+ "max(case when statistic#=%d then value end) stat1,\n"
			+ "max(case when statistic#=%d then value end) stat2,\n"
			+ "max(case when statistic#=%d then value end) stat3,\n"
			+ "max(case when statistic#=%d then value end) stat4,\n"
			+ "max(case when statistic#=%d then value end) stat5,\n"
			+ "max(case when statistic#=%d then value end) stat6,\n"
			+ "max(case when statistic#=%d then value end) stat7,\n"
			+ "max(case when statistic#=%d then value end) stat8\n"
			+ "from v$sesstat where statistic# in (%d,%d,%d,%d,%d,%d,%d,%d)\n"
			+ "group by sid\n"
			+ ")\n"
			+ "select %ssaddr,s.sid,s.serial#,s.username,command,taddr,lockwait,s.status,schemaname,\n"
			+ "osuser,p.spid,process,machine,s.terminal,s.program,type,sql_address,s.sql_hash_value,s.sql_id,\n"
			+ "sql_child_number,prev_sql_addr,prev_hash_value,prev_sql_id,\n"
			+ "prev_child_number,s.module,s.action,client_info,row_wait_obj#,\n"
			+ "row_wait_file#,row_wait_block#,row_wait_row#,logon_time,last_call_et,pdml_status,\n"
			+ "pddl_status,pq_status,client_identifier,blocking_session_status,\n"
			+ "blocking_instance,blocking_session,\n"
			+ "seq#,event#,event,p1,p2,p3,wait_class#,wait_time,\n"
			+ "seconds_in_wait,service_name,t.stat1,t.stat2,t.stat3,t.stat4,t.stat5,\n"
			+ "t.stat6,t.stat7,t.stat8,x.xidusn,x.used_ublk,x.used_urec,q.sql_fulltext,q2.sql_fulltext prev_sql_text\n"
			+ "%s%sfrom v$session s,v$sqlarea q,v$sqlarea q2,v$process p,sesstat t,v$transaction x%s\n"
			+ "where s.sql_id=q.sql_id(+)\n"
			+ "and s.prev_sql_id=q2.sql_id(+)\n"
			+ "and s.taddr=x.addr(+)\n"
			+ "%sand s.paddr=p.addr(+)\n"
			+ "and s.sid=t.sid\n"
			+ "and (s.status='ACTIVE' "
			;

	static String sqlActiveSession_P1;
	static String sqlActiveSession_P1_SRC = "select /* ValvaDex3D#5 */ %ssaddr,s.sid,s.serial#,s.username,command,taddr,lockwait,s.status,schemaname,\n"
		+ "osuser,p.spid,process,machine,s.terminal,s.program,type,sql_address,s.sql_hash_value,s.sql_id,\n"
		+ "sql_child_number,prev_sql_addr,prev_hash_value,prev_sql_id,\n"
		+ "prev_child_number,s.module,s.action,client_info,row_wait_obj#,\n"
		+ "row_wait_file#,row_wait_block#,row_wait_row#,logon_time,last_call_et,pdml_status,\n"
		+ "pddl_status,pq_status,client_identifier,blocking_session_status,\n"
		+ "blocking_instance,blocking_session,\n"
		+ "seq#,event#,event,p1,p2,p3,wait_class#,wait_time,\n"
		+ "seconds_in_wait,service_name,\n"
		+ "x.xidusn,x.used_ublk,x.used_urec,q.sql_fulltext,q2.sql_fulltext prev_sql_text\n"
		+ "%s%sfrom v$session s,v$sqlarea q,v$sqlarea q2,v$process p,v$transaction x%s\n"
		+ "where s.sql_id=q.sql_id(+)\n"
		+ "and s.prev_sql_id=q2.sql_id(+)\n"
		+ "and s.taddr=x.addr(+)\n"
		+ "%sand s.paddr=p.addr(+)\n"
		+ "and (s.status='ACTIVE' ";

	private static LinkedList<DaoProxy.sqlParam> sidParam = new LinkedList<>();
	
	static String sqlActiveSession_sesstat;
	/**
	 * The sid list is built from the three parts below. For three sids the tail reads "and sid in
	 * (?,?,?)", with one bind parameter per sid.
	 */
	static String sqlActiveSession_sesstat_SRC = "select /* ValvaDex3D#5 */ sid,statistic#,value from v$sesstat\n"
			+ "where statistic# in (select %d from dual union all\n"
			+ "select %d from dual union all\n"
			+ "select %d from dual union all\n"
			+ "select %d from dual union all\n"
			+ "select %d from dual union all\n"
			+ "select %d from dual union all\n"
			+ "select %d from dual union all\n"
			+ "select %d from dual)\n"
			+ "and sid in (";
	static String sqlActiveSession_sesstat_Param = "?";
	static String sqlActiveSession_sesstat_connect = ",";
	static String sqlActiveSession_sesstat_2 = ")";

	/**
	 * Variant that joins valvadex_ssidx instead of listing the statistic numbers inline. The table
	 * must hold one row per statistic number, filled with sesstat_idx_insert.
	 */
	static String sqlActiveSession_sesstat_3 = "select /* ValvaDex3D#5 */ sid,statistic#,value from v$sesstat v,valvadex_ssidx i\n"
				+ "where v.statistic#=i.ss#\n"
				+ "and sid in (";


	static String sqlActiveSession_S1;
	static String sqlActiveSession_S1_SRC = "select /* ValvaDex3D#4 */ %s%ssaddr,s.sid,s.serial#,s.username,command,taddr,lockwait,s.status,schemaname,\n"
		+ "osuser,p.spid,process,machine,s.terminal,s.program,type,sql_address,s.sql_hash_value,s.sql_id,\n"
		+ "sql_child_number,prev_sql_addr,prev_hash_value,prev_sql_id,\n"
		+ "prev_child_number,s.module,s.action,client_info,row_wait_obj#,\n"
		+ "row_wait_file#,row_wait_block#,row_wait_row#,logon_time,last_call_et,pdml_status,\n"
		+ "pddl_status,pq_status,client_identifier,blocking_session_status,\n"
		+ "blocking_instance,blocking_session,\n"
		+ "seq#,event#,event,p1,p2,p3,wait_class#,wait_time,\n"
		+ "seconds_in_wait,service_name,\n"
		+ "x.xidusn,x.used_ublk,x.used_urec\n"
		+ "%s%sfrom v$session s,v$process p,v$transaction x%s %s\n"
		+ "where s.taddr=x.addr(+)\n"
		+ "%s%sand s.paddr=p.addr(+)\n"
		+ "and (s.status='ACTIVE' ";

	/**
	 * Closes the "(s.status='ACTIVE' " group opened in every active-session template.
	 */
	static String sqlActiveSession2 = ")";

	/**
	 * The caller appends the quoted sql_id list and the closing parenthesis. S1 has no v$sqlarea
	 * join, so text is fetched separately through this query.
	 */
	static String sqlActiveSession_S2 = "select /* ValvaDex3D#4 */ sql_id,sql_fulltext,hash_value from v$sqlarea where sql_id in (";
	static String sqlActiveSession_S2_short = "select /* ValvaDex3D#4 */ sql_id,sql_text,hash_value from v$sqlarea where sql_id in (";


	static String sqlActiveSession_SRC_sid = "select %ssaddr,s.sid,s.serial#,s.username,command,taddr,lockwait,s.status,schemaname,\n"
		+ "osuser,p.spid,process,machine,s.terminal,s.program,type,sql_address,s.sql_hash_value,s.sql_id,\n"
		+ "sql_child_number,prev_sql_addr,prev_hash_value,prev_sql_id,\n"
		+ "prev_child_number,s.module,s.action,client_info,row_wait_obj#,\n"
		+ "row_wait_file#,row_wait_block#,row_wait_row#,logon_time,last_call_et,pdml_status,\n"
		+ "pddl_status,pq_status,client_identifier,blocking_session_status,\n"
		+ "blocking_instance,blocking_session,\n"
		+ "seq#,event#,event,p1,p2,p3,wait_class#,wait_time,\n"
		+ "seconds_in_wait,service_name,t.stat1,t.stat2,t.stat3,t.stat4,t.stat5,\n"
		+ "t.stat6,t.stat7,t.stat8,x.xidusn,x.used_ublk,x.used_urec,q.sql_fulltext,q2.sql_fulltext prev_sql_text\n"
		+ "%s%sfrom v$session s,v$sqlarea q,v$sqlarea q2,v$process p,sesstat t,v$transaction x%s\n"
		+ "where s.sql_id=q.sql_id(+)\n"
		+ "and s.prev_sql_id=q2.sql_id(+)\n"
		+ "and s.taddr=x.addr(+)\n"
		+ "%sand s.paddr=p.addr(+)\n"
		+ "and s.sid=t.sid\n"
		+ "and (s.status='ACTIVE' "
		;


	static String sqlCommand = "select * from v$sqlcommand";
	private static LinkedList<DaoProxy.sqlParam> sqlIdParam = new LinkedList<>();

	public static String sqlActiveSessionLast;
	public static String sqlActiveSessionLast_sid;
	public static LinkedList<DaoProxy.sqlParam> holderPidParam = new LinkedList<>();

	static int lockCount;
	static String debugStr;
	static LinkedList<Integer> holderPidList = new LinkedList<>();
	static int pqCount;

	// plans and binds queued for saving
	public static List<SavingPlan> savingPlanList = Collections.synchronizedList(new ArrayList<>());
	public static List<Long> bindCheckList = Collections.synchronizedList(new ArrayList<>());
	private static Map<Long, Integer> savingPlanCheck = new HashMap<>();
	/**
	 * ACCESSED policy: an entry lives 8 hours after its last read or write, and at most 10000
	 * entries are kept, the oldest going first once full.
	 */
	private static Map<Long, Long> planChangeCheckMap = ExpiringMap.builder()
			.expirationPolicy(ExpirationPolicy.ACCESSED).maxSize(10000).expiration(8L, TimeUnit.HOURS).build();
	/**
	 * Same policy with a 15-minute window and 2000 entries, so an entry not touched for 15 minutes
	 * is seen as new again.
	 */
	public static Map<Long, Integer> bindCheckMap = ExpiringMap.builder().expirationPolicy(ExpirationPolicy.ACCESSED)
			.maxSize(2000).expiration(15L, TimeUnit.MINUTES).build();
	static boolean savingPlan = true;
	static boolean savingBind = true;

	static class SavingPlan {
		long sql_hash_value;
		long plan_hash_value;
		int child_number;
	}

	static class PrevCpuInfo {
		int pid;
		long cputime;
		long ptime;
		
	}

	private static IntKeyMap<PrevCpuInfo> prevCpuInfoMap = new IntKeyMap<PrevCpuInfo>();

	static LinkedList<Integer> activeSessionSidList = new LinkedList<>();
	private static boolean testSqlFull = false;
	static String prevSqlId = "";
	static String sqlFull = "";
	private long last_time = 0L;

	public static class SqlStat{

		int nElapse = 0;
		int nWait = 0;
		int nMax = 0;
		int nExec = 0; // 수행횟수
		HashSet<String> sql_ids = new HashSet<String>();
		String sql_id = "";

		long stat1 =0;
		long stat2 =0;
		long stat3 =0;	
		long stat4 =0;	
		long stat5 =0;	

		SqlStat() {
		}
	}

	static class Session1 {
		int pid;
		long sql_hash_value;
		int last_call_et;
		
		long stat1, stat2, stat3, stat4, stat5, stat6, stat7, stat8;
		
		int serial;
		String con_name;
		String machine;
		String module;
		String program;
		String sql_id;
		String schemaname;
		int sql_hash;
		String sql_param;
		
		Session1(
		int pid1,
		long sql_hash_value1,
		int last_call_et1,
		long stat1a,
		long stat2a,
		long stat3a,
		long stat4a,
		long stat5a,
		long stat6a,
		long stat7a,
		long stat8a,
		int serial1,
		String con_name1,
		String machine1,
		String module1,
		String program1,
		String sql_id1,
		String schemaname1,
		int sql_hash1,
		String sql_param1
		) {
			pid = pid1;
			sql_hash_value = sql_hash_value1;
			last_call_et = last_call_et1;
			stat1 = stat1a;
			stat2 = stat2a;
			stat3 = stat3a;
			stat4 = stat4a;
			stat5 = stat5a;
			stat6 = stat6a;
			stat7 = stat7a;
			stat8 = stat8a;
			serial = serial1;
			con_name = con_name1;
			machine = machine1;
			module = module1;
			program = program1;
			sql_id = sql_id1;
			schemaname = schemaname1;
			sql_hash = sql_hash1;
			sql_param = sql_param1;
		}
	}

	
	static class Session2 {
		int sid;
		
		int nInterval;
		
		boolean bExec;
		boolean bWait;
		int sqlHash;

		long sql_hash_value;
	}
	
	static class SqlStatSSHKey{
		private long sqlHash;
		private int db;
		private int schemaname;
		private int machine;
		private int program;
		private int module;
		private int osuser;
		private long plan_hash_value;
		SqlStatSSHKey(long sqlHash1, int db1, int schemaname1, int machine1,  
				int program1, int module1, int osuser1, long plan_hash_value1) {
			sqlHash = sqlHash1;
			db = db1;
			schemaname = schemaname1;
			machine = machine1;
			program = program1;
			module = module1;
			osuser = osuser1;
			plan_hash_value = plan_hash_value1;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			// Every one of the eight fields takes part. Adding a field means adding it here and in
			// hashCode, or equal keys will land in different buckets.
			SqlStatSSHKey other = (SqlStatSSHKey) o;
			return other.sqlHash == sqlHash && other.db == db && other.schemaname == schemaname
				&& other.machine == machine && other.program == program && other.module == module
				&& other.osuser == osuser && other.plan_hash_value == plan_hash_value;
		}

		@Override
		public int hashCode() {
			return Objects.hash(sqlHash, db, schemaname, machine, program, module, osuser, plan_hash_value);
		}

	}

	private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<>();
	
	public static class SqlStats {
		private IntKeyLinkedMap<SqlStat> sqlStatMap = new IntKeyLinkedMap<SqlStat>(10001,  1.0f).setMax(1001);
	}

	// two maps, switched by sqlStatsMapIdx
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
	 * Starts on map 0. The two maps are static, but sqlStatsMapIdx is per instance.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;
	private int sqlStatsMapIdx = 0;


	
	//스냅샷
	private static IntKeyMap<Session1> sessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> sessionsMap1 = new IntKeyMap<Session1>();
	/**
	 * Null until the first snapshot is assigned from sessionsMap0 or sessionsMap1.
	 */
	private static IntKeyMap<Session1> currSessionsMap ;
	private static IntKeyMap<Session1> prevSessionsMap ;
	private static int sessionsMapIdx = 0;
	private static long prevSessionTime = 0l;

	private static IntKeyMap<Session1> reqSessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqSessionsMap1 = new IntKeyMap<Session1>();
	/**
	 * Null until the first request snapshot is assigned from reqSessionsMap0 or reqSessionsMap1.
	 */
	private static IntKeyMap<Session1> reqCurrSessionsMap ;
	private static IntKeyMap<Session1> reqPrevSessionsMap ;
	private static int  reqSessionsMapIdx = 0;
	private static long  reqPrevSessionTime = 0l;

	private static IntKeyMap<Session2> session2Map = new IntKeyMap<Session2>();
	private static IntKeyMap<Integer> sqlStartEtMap = new IntKeyMap<Integer>();

	private static StringKeyLinkedMap<Integer> sqlIdHashMap=new StringKeyLinkedMap<Integer>();
	private static int sqlIdHashMapCheckCnt=0;
	private static int sqlIdCacheMax = 5000;

	private static StringKeyLinkedMap<Long> sqlIdPlanHashMap=new StringKeyLinkedMap<Long>();
	private static StringKeyLinkedMap<String> sqlIdParamMap=new StringKeyLinkedMap<String>();
	
	private static List<String> commandList;
	
	
	private static long lLastSqlStat = 0;
	private static long lLastSqlStat_v2 = 0;
	
	private static int ndebugsqlstatcnt;

	private static int sqlstat_send_interval = 5;
	private static boolean firstLoad = true;
	private static int first = 0;
	private static long last_check =0;
	private static long last_date=0;
	private static boolean isPdb= false;
	private static int inst_no = 1;
		
	private static boolean skip_valvadex = false;
	private static int skip_sid = 0;
	private static int skip_serial = 0;
	private static boolean skipped ; 
	
	private static boolean debugbeginend = false;
	private static boolean debugbeginend2 = false;
	private static boolean debugdetail = false;
	private static boolean debugdupsid = false;
	private static boolean debugtiming = false;
	private static boolean debugtiming2 = false;
	private static long timeElapse;
	private static long timeElapse2;
	private static int debugtimingperiod = 0;

	private static boolean use_xos = false;
	private static boolean use_sesstat = true;
	private static boolean lock_opt = true;
	private static int xviewSkipSession_time = 0;
	private static boolean do_reset = true;
	private static int ora_opt = 0;

	static ListValue xview_sid = null;
	static ListValue xview_con_name = null;
	static ListValue xview_machine = null;
	static ListValue xview_module = null;
	static ListValue xview_program = null;
	static ListValue xview_sql_hash = null;
	static ListValue xview_sql_id = null;
	static ListValue xview_schemaname = null;
	static ListValue xview_elapse_time = null;
	static ListValue xview_serial = null;
	
	

	
	public OraActiveSessionList() {

		Configure conf = Configure.getInstance();
		last_time = DateUtil.currentTime();
		
		sqlstat_send_interval = conf.sqlstat_send_interval; 
		lLastSqlStat = (DateUtil.getFiveMinUnit(last_time));
		lLastSqlStat_v2 = (DateUtil.getFiveMinUnit(last_time));
		// Both marks start on a five-minute boundary. With a one-minute send interval the v2 mark
		// moves to the minute boundary instead, e.g. 10:03:40 gives 10:00 for the first and 10:03
		// for the second.
		if ( sqlstat_send_interval == 1 ) {
			lLastSqlStat_v2 = (DateUtil.getMinUnit(last_time));
		}
		
		int backgroundExclude = conf.exclude_background;
		if ( (backgroundExclude & 1) != 0 ) {
			// Each construction appends to these shared static templates, so they are meant to be
			// built once. The appended text lands inside the group opened by "(s.status='ACTIVE'
			// ", which sqlActiveSession2 later closes.
			sqlActiveSession_SRC += " and type='USER' ";
			sqlActiveSession_P1_SRC += " and type='USER' ";
			sqlActiveSession_S1_SRC += " and type='USER' ";
		}
		if ( conf.include_txnsession ) {
			// Appended after the type filter, so the group reads "status='ACTIVE' and type='USER'
			// or s.taddr is not null". Since AND binds tighter, sessions holding a transaction are
			// kept whatever their type.
			sqlActiveSession_SRC += " or s.taddr is not null ";
			sqlActiveSession_P1_SRC += " or s.taddr is not null ";
			sqlActiveSession_S1_SRC += " or s.taddr is not null ";
		}
		
		if ( OraInfo.dbMulti ) {
			isPdb = true;
		}

		// Replaces the static query for good: without full text, only the shorter sql_text column
		// is read.
		if ( !conf.sql_fulltext ) {
			sqlActiveSession_S2 = sqlActiveSession_S2_short;
		}
		
		
		if ( ( conf.debug & Configure.debugBeginEnd) != 0 ) {
			debugbeginend = true;
			debugbeginend2 = true;
		}
		if ( ( conf.debug & Configure.debugSidDup) != 0 ) {
			debugdupsid = true;
		}
		if ( ( conf.debug & Configure.debugDetail) != 0 ) {
			debugdetail = true;
		}

		// The else-if makes debugTiming win over debugTiming1Min. With both bits set,
		// debugtimingperiod stays 0.
		if ( ( conf.debug & Configure.debugTiming) != 0 ) {
			debugbeginend = true;
			debugbeginend2 = true;
			debugtiming = true;
			debugtiming2 = true;
		}
		else if ( ( conf.debug & Configure.debugTiming1Min) != 0 ) {
			debugbeginend = true;
			debugbeginend2 = true;
			debugtiming = true;
			debugtiming2 = true;
			debugtimingperiod = 1;
		}
		if ( ( conf.debug & Configure.debugTimingDebug) != 0 ) {
			debugbeginend2 = true;
			debugtiming2 = true;
		}
		// Any value other than exactly "0" turns this on.
		if ( conf.xos.compareTo("0") != 0 ) {
			use_xos = true;
		}
		if ( !conf.sesstat ) {
			use_sesstat=false;
			Logger.sysout("sesstat = false");
		}
		if ( conf.sesstat_temptable ) {
			use_sesstat_temptable =true;
			Logger.sysout("sesstat_temptable = true");
		}
		
		skip_valvadex= conf.skip_valvadex_session;
		if ( conf.getValue("devtest", "").equals("sqlfull") ) {
			testSqlFull=true;
		}
		
		ora_opt = conf.ora_opt;
		if ( ora_opt != 0 ) {
			Logger.sysout("ora_opt = "+ora_opt);
		}
		// The warning fires only when bit 2 is set and bit 4 is not. The suggested 6 sets both,
		// since 6 = 2 | 4.
		if ( (ora_opt & 2) != 0  && (ora_opt & 4) == 0 ) {
			if ( conf.trace_sql_normalize_enabled) {
				Logger.sysout("trace_sql_normalize_enabled=false or ora_opt=6 recommended!");
				Logger.sysout("\tnormalized sql parameters would be lost!");
			}
		}
		
		lock_opt = conf.lock;
		// The config value replaces the 5000 default even when it is smaller.
		sqlIdCacheMax = conf.sql_id_cache_max;
		xviewSkipSession_time = conf.xview_min_sec;
		
		savingPlan = conf.ora_plan_saving;
		savingBind = conf.ora_bind_saving;
	}
	@Override
	public void init(){
		last_check = 0;
		last_date = 0;
		firstLoad = true;
		skip_sid = 0;
	}
	@Override
	public void process(final TagCountPack p) {
	
	}
}
