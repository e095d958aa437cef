/*
 * Samples an Oracle instance once per counter cycle. The process methods query lock waits and
 * parallel query slaves, fold those sids into the active-session query, and hand that query to
 * getActiveSession, which turns each session row into pack and tag-count entries. Statistic deltas
 * come from comparing each row with the previous snapshot, held in one of two swapped maps.
 * Per-SQL totals build up in sqlStatsMap and sshKeyMap, and send and send_TC flush them at
 * five-minute or one-minute boundaries. The first load after construction or init must format the
 * query templates before any cycle builds sqlActiveSessionLast from them, and the ora_opt bits
 * pick the template family.
 */
package valvadex.dbx.counter.task.oracle;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.dbx.data.DataTextAgentV2;
import valvadex.dbx.os.ProcessInfoMap;
import valvadex.dbx.trace.ParsedSql;
import valvadex.dbx.trace.TraceSQL;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbLockInfoPack;
import valvadex.lang.pack.db.DbPqInfoPack;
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

// Oracle active-session counter task.
/**
 * Collects Oracle lock waits, parallel query slaves and active sessions once per counter cycle and
 * sends them as packs and tag counts. Nearly all state is static, so every instance shares the
 * same caches, queries and debug flags.
 * Collects Oracle active sessions and derives per-session stat and CPU deltas by comparing each
 * snapshot with the previous one.
 * Oracle collector run once per interval. It gathers lock waits, parallel query slaves and active
 * sessions, and rolls SQL stats into five-minute or one-minute sends. Nearly all state is static,
 * so every instance in the process shares one set of caches, flags and query texts.
 */
public class OraActiveSessionList implements IDBCounterTask {

	/**
	 * Marks the monitoring connection's own session by setting its module through
	 * dbms_application_info.
	 * Marks the agent's own connection with a module name, so the skip logic can recognize its
	 * session.
	 * Runs only when skip_valvadex is set, on the first load. It labels the agent's own session with
	 * a module name.
	 */
	static String sqlSetModule = "call /* ValvaDex3D#1 */ dbms_application_info.set_module('ValvaDex3D#',null)";

	/**
	 * Returns statistic# and name for the eight statistics. The callback matches rows by name, not
	 * by position, so the order of names in the IN list does not matter. Each name string must
	 * still match exactly the text the callback compares against.
	 */
	static String sqlIndex = "select /* ValvaDex3D#2 */ statistic#,name from v$sysstat where name in ('session logical reads','physical reads','execute count','parse count (hard)','parse count (total)','opened cursors current','db block changes','session pga memory')";

	/**
	 * Statistic numbers looked up by name with sqlIndex. They stay 0 until that lookup runs, so
	 * templates formatted earlier would filter on statistic# 0.
	 * statistic# values matched against rows of the sesstat query. They are 0 until set.
	 * Each stays 0 until sqlIndex returns the matching name from v$sysstat, and the query
	 * templates are formatted with whatever value is present at that moment.
	 */
	static int idxStat1 = 0;
	static int idxStat2 = 0;
	static int idxStat3 = 0;
	static int idxStat4 = 0;
	static int idxStat5 = 0;
	static int idxStat6 = 0;
	static int idxStat7 = 0;
	static int idxStat8 = 0;

	// temporary table
	// 1. create table
	// 3. insert statistic# in valvadex_ssidx
	// 4. select * from valvadex_ssidx   // debug print
	// 5. sqlActiveSession_sesstat =
	static String sesstat_idx_create = "create /* ValvaDex3D#2 */ global temporary table valvadex_ssidx(ss# number) on commit preserve rows";
	/**
	 * The %d is filled with one statistic# per insert, so eight inserts fill valvadex_ssidx.
	 */
	static String sesstat_idx_insert = "insert /* ValvaDex3D#2 */ into valvadex_ssidx values (%d)";
	/**
	 * valvadex_ssidx is an Oracle global temporary table, so its preserved rows are private to the
	 * session that inserted them. This delete empties a table left from an earlier run, so the
	 * eight inserts that follow do not duplicate the statistic numbers.
	 */
	static String sesstat_idx_delete = "delete /* ValvaDex3D#2 */ from valvadex_ssidx";
	/**
	 * Turned on from configuration in the constructor. First load turns it off when the create
	 * statement returns anything other than 955 (logged as table already present) or 1 (treated as
	 * created).
	 */
	static boolean use_sesstat_temptable = false;

	static int debugtime;
	
	/**
	 * The callback reads the columns by position: 1 lock type, 2 waiter sid, 3 requested mode, 4
	 * holder sid, 5 held mode, 6 id1, 7 id2. Reordering the select list changes what lands in each
	 * pack field. Holders are v$lock rows with a nonzero lmode on the same id1 and id2 as the
	 * waiter's request.
	 */
	static String sqlLock = "select /* ValvaDex3D#3 */ l1.type,l1.sid waiter_sid,l1.request,l2.sid holder_sid,l2.lmode,l1.id1,l1.id2 from v$lock l1 left outer join v$lock l2 on l2.lmode<>0 and l2.id1=l1.id1 and l2.id2=l1.id2 where l1.request<>0 and l1.sid != l2.sid";
	
	/**
	 * Keeps parallel slaves only: the row where sid equals qcsid is the coordinator itself.
	 * sid<>qcsid drops the query coordinator itself, leaving only its slave sessions.
	 */
	static String sqlPQ = "select sid,qcsid,qcinst_id from v$px_session where sid<>qcsid";  

	/**
	 * Full form. First load fills it only when the 1 bit of ora_opt is set and the 2 bit is clear.
	 * It carries the eight statistics inline through the sesstat subquery, so no second sesstat
	 * query is run.
	 */
	static String sqlActiveSession;
	/**
	 * String.format needs 21 arguments in this order: the eight statistic numbers for the CASE
	 * columns, the same eight for the IN list, then the con_id columns, PL/SQL columns, version
	 * columns, container table and container join. The text ends inside an open
	 * "(s.status='ACTIVE' ". Example: with both constructor filters and holders 12 and 40, the
	 * tail reads (s.status='ACTIVE' and type='USER' or s.taddr is not null or s.sid in (?,?)). AND
	 * binds before OR there.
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

	/**
	 * P1 form, used when both the 1 and 2 bits of ora_opt are clear. It takes five format
	 * arguments: con_id columns, PL/SQL columns, version columns, container table and container
	 * join. It has no statistics columns; getActiveSession fetches them afterwards with
	 * sqlActiveSession_sesstat.
	 */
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

	/**
	 * Bound integer parameters (type 2) for the sesstat sid list, one per sid in
	 * activeSessionSidList. They are cleared and rebuilt on each getActiveSession call that runs
	 * the separate sesstat query.
	 */
	private static LinkedList<DaoProxy.sqlParam> sidParam = new LinkedList<>();
	
	/**
	 * Separate statistics query for the P1 and S1 forms. getActiveSession completes this prefix
	 * with one marker per sid and a closing parenthesis. Rows come back as sid, statistic#, value.
	 */
	static String sqlActiveSession_sesstat;
	/**
	 * All eight %d slots take statistic numbers. The union all of dual rows builds the statistic#
	 * list, and the text stops at "sid in (" for the caller to finish.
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
	/**
	 * These three pieces build a bound IN list: a marker per sid, a separator between markers and
	 * a closing parenthesis.
	 * Pieces for building an "in (?,?,...)" list of sids after the sesstat prefix. They are reset
	 * when the temp-table form is chosen.
	 */
	static String sqlActiveSession_sesstat_Param = "?";
	static String sqlActiveSession_sesstat_connect = ",";
	static String sqlActiveSession_sesstat_2 = ")";

	/**
	 * Variant that joins valvadex_ssidx instead of listing the statistic numbers inline. The table
	 * must hold one row per statistic number, filled with sesstat_idx_insert.
	 * Join form of the sesstat query. It filters on the statistic numbers stored in valvadex_ssidx
	 * instead of the numbers being formatted into the text.
	 */
	static String sqlActiveSession_sesstat_3 = "select /* ValvaDex3D#5 */ sid,statistic#,value from v$sesstat v,valvadex_ssidx i\n"
				+ "where v.statistic#=i.ss#\n"
				+ "and sid in (";


	/**
	 * S1 form, chosen when the 2 bit of ora_opt is set. It takes eight format arguments: con_id
	 * columns, plan hash columns, PL/SQL columns, version columns, container table, the two v$sql
	 * tables, container join and plan join. It selects neither SQL text nor statistics, so
	 * getActiveSession fetches both in later queries.
	 */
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
	 * Closes the parenthesis left open by "and (s.status='ACTIVE' " at the end of each template,
	 * after the constructor filters and the holder clause.
	 */
	static String sqlActiveSession2 = ")";

	/**
	 * The caller appends the quoted sql_id list and the closing parenthesis. S1 has no v$sqlarea
	 * join, so text is fetched separately through this query.
	 * Prefix completed with one placeholder per sql_id and a closing parenthesis.
	 */
	static String sqlActiveSession_S2 = "select /* ValvaDex3D#4 */ sql_id,sql_fulltext,hash_value from v$sqlarea where sql_id in (";
	/**
	 * The constructor swaps this in for sqlActiveSession_S2 when sql_fulltext is off. It reads the
	 * shorter sql_text column but keeps the same three-column shape, which the callback reads by
	 * position.
	 */
	static String sqlActiveSession_S2_short = "select /* ValvaDex3D#4 */ sql_id,sql_text,hash_value from v$sqlarea where sql_id in (";


	/**
	 * The tag-list process method replaces this at first load with a P1-formatted text ending in
	 * "and s.sid = %d)". That text still needs one sid formatted in before it can run.
	 */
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


	/**
	 * Read at first load on version 11 and later. The callback takes column 1 as the command
	 * number and column 2 as its name, so it depends on the column order of v$sqlcommand.
	 */
	static String sqlCommand = "select * from v$sqlcommand";
	/**
	 * In the S1 form, collects one string parameter (type 1) for each sql_id or prev_sql_id not
	 * yet in sqlIdHashMap. The same id can be added more than once; that only repeats a value
	 * inside the IN list of the text query.
	 */
	private static LinkedList<DaoProxy.sqlParam> sqlIdParam = new LinkedList<>();

	/**
	 * Exact text that getActiveSession runs on its next call. It is rebuilt every cycle because
	 * the holder sid list changes from cycle to cycle.
	 */
	public static String sqlActiveSessionLast;
	public static String sqlActiveSessionLast_sid;
	/**
	 * Cleared and refilled on every cycle, so it only ever holds the current cycle's holder and PQ
	 * sids, one int parameter each.
	 * Rebuilt on every pass with one bound integer per extra sid for the active-session query. It
	 * is public and static, so its contents always belong to the latest pass.
	 */
	public static LinkedList<DaoProxy.sqlParam> holderPidParam = new LinkedList<>();

	/**
	 * Number of lock rows this cycle. Only the lock block resets or increments it, so with
	 * lock_opt off the reported lock_wait_sessions stays at its initial 0.
	 */
	static int lockCount;
	/**
	 * Log line shared by all phases. Each phase (lock, PQ, session) resets it and the query
	 * callbacks append to it, so nothing may reset it between a query and that phase's log call.
	 */
	static String debugStr;
	/**
	 * Holds lock holder sids first, then PQ slave sids, in query order. It can hold duplicates.
	 * Each entry becomes one bound marker in the " or s.sid in (...)" clause.
	 */
	static LinkedList<Integer> holderPidList = new LinkedList<>();
	static int pqCount;

	// plans and binds queued for saving
	//bind capture
	public static List<SavingPlan> savingPlanList = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Like savingPlanList above, a synchronized list, so each single add or remove holds the
	 * list's lock. It holds keys of the form child number << 32 | sql hash value, appended when a
	 * key first enters bindCheckMap.
	 */
	public static List<Long> bindCheckList = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Plan hashes already queued in savingPlanList, so each plan is queued once. It is a plain
	 * HashMap that only the hourly reset in the tag-list process method empties.
	 */
	private static Map<Long, Integer> savingPlanCheck = new HashMap<>();
	/**
	 * Last plan hash seen for each child number << 32 | sql hash value. Expiry counts from the
	 * last access, so a statement seen at least once every eight hours keeps its entry. The map
	 * holds at most 10000 keys.
	 */
	private static Map<Long, Long> planChangeCheckMap = ExpiringMap.builder()
			.expirationPolicy(ExpirationPolicy.ACCESSED).maxSize(10000).expiration(8L, TimeUnit.HOURS).build();
	/**
	 * A key stays 15 minutes after its last access, with at most 2000 keys. Once a key expires,
	 * the next qualifying row appends it to bindCheckList again.
	 */
	public static Map<Long, Integer> bindCheckMap = ExpiringMap.builder().expirationPolicy(ExpirationPolicy.ACCESSED)
			.maxSize(2000).expiration(15L, TimeUnit.MINUTES).build();
	/**
	 * Both switches come from ora_plan_saving and ora_bind_saving. They gate plan queueing and
	 * plan-change checks, and bind key queueing, in getActiveSession.
	 */
	static boolean savingPlan = true;
	static boolean savingBind = true;

	/**
	 * Entry of savingPlanList: sql hash value, plan hash value and child number of one plan to
	 * keep.
	 */
	static class SavingPlan {
		long sql_hash_value;
		long plan_hash_value;
		int child_number;
	}

	/**
	 * Last CPU sample of one session: the spid it belonged to, the cpu_used value stored and the
	 * cycle time in milliseconds.
	 */
	static class PrevCpuInfo {
		int pid;
		long cputime;
		long ptime;
		
	}

	/**
	 * Keyed by sid. getActiveSession adds an entry the first time a sid reports cpu_used and
	 * updates it afterwards; nothing in this class removes entries.
	 */
	private static IntKeyMap<PrevCpuInfo> prevCpuInfoMap = new IntKeyMap<PrevCpuInfo>();

	/**
	 * Sids accepted in the current getActiveSession call, in row order. It rejects duplicate rows
	 * and supplies the sids for the separate sesstat query.
	 */
	static LinkedList<Integer> activeSessionSidList = new LinkedList<>();
	private static boolean testSqlFull = false;
	/**
	 * Carry the current sql_id and the text joined so far across the callback rows of
	 * getFullSqlText. Both are static and are not cleared after printing.
	 */
	static String prevSqlId = "";
	static String sqlFull = "";
	/**
	 * Time of the previous cycle, set in the lock block. process divides the gap by 1000 to get
	 * intervalTime in seconds. Before the first cycle it holds the construction time.
	 */
	private long last_time = 0L;

	/**
	 * Per-SQL accumulator. nElapse and nWait add interval seconds, nMax keeps the largest run
	 * time, and nExec counts executions taken as new. stat1 to stat5 add deltas in the order
	 * callers pass them: logical reads, physical reads, hard parses, total parses, block changes.
	 */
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

	/**
	 * Snapshot of one session, kept until the next cycle. stat1 to stat8 hold cumulative values so
	 * the next cycle can subtract them. serial tells a reused sid apart from the same session.
	 */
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

	
	/**
	 * Holds decisions from the row pass until the separate sesstat deltas are known. This lets the
	 * P1 and S1 forms add a session to the SQL stats after the row loop. In the S1 form sqlHash is
	 * filled in later.
	 */
	static class Session2 {
		int sid;
		
		int nInterval;
		
		boolean bExec;
		boolean bWait;
		int sqlHash;

		long sql_hash_value;
	}
	
	/**
	 * Key of sshKeyMap. The string dimensions are stored as HashUtil hashes, so equality compares
	 * those ints rather than the original strings.
	 */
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
			SqlStatSSHKey other = (SqlStatSSHKey) o;
			return other.sqlHash == sqlHash && other.db == db && other.schemaname == schemaname
				&& other.machine == machine && other.program == program && other.module == module
				&& other.osuser == osuser && other.plan_hash_value == plan_hash_value;
		}

		@Override
		public int hashCode() {
			// send_TC also publishes this value as the @id of each tag-count row.
			return Objects.hash(sqlHash, db, schemaname, machine, program, module, osuser, plan_hash_value);
		}

	}

	/**
	 * Accumulates across cycles and is cleared after each send_TC call.
	 */
	private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<>();
	
	/**
	 * Per-SQL accumulators for one tag-and-name key, keyed by normalized sql hash. The map is
	 * created with capacity 10001, load factor 1.0 and a setMax limit of 1001.
	 */
	public static class SqlStats {
		private IntKeyLinkedMap<SqlStat> sqlStatMap = new IntKeyLinkedMap<SqlStat>(10001,  1.0f).setMax(1001);
	}

	// two maps, switched by sqlStatsMapIdx
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap0 = new StringKeyLinkedMap<SqlStats>() {
		// create lets intern build an empty SqlStats the first time a key is seen, so sqlStatSum
		// never receives null for a new key.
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
	 * Points at one of the two buffers. It is swapped at each five-minute stat send, so the map
	 * just sent is not cleared until the following swap.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;
	private int sqlStatsMapIdx = 0;


	
	//스냅샷
	private static IntKeyMap<Session1> sessionsMap0 = new IntKeyMap<Session1>();
	/**
	 * Two snapshot buffers for periodic calls, which getActiveSession swaps on entry. The previous
	 * buffer holds last cycle's sessions, and each matched row removes its sid there. Sids left
	 * over are sessions that disappeared.
	 */
	private static IntKeyMap<Session1> sessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> currSessionsMap ;
	private static IntKeyMap<Session1> prevSessionsMap ;
	private static int sessionsMapIdx = 0;
	/**
	 * Time of the last periodic snapshot. A request call compares it with reqPrevSessionTime to
	 * choose the newer baseline for deltas.
	 */
	private static long prevSessionTime = 0l;

	/**
	 * Same two-buffer scheme for calls with bPeriod false, kept separate so those calls do not
	 * disturb the periodic baseline.
	 */
	private static IntKeyMap<Session1> reqSessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqSessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqCurrSessionsMap ;
	private static IntKeyMap<Session1> reqPrevSessionsMap ;
	private static int  reqSessionsMapIdx = 0;
	private static long  reqPrevSessionTime = 0l;

	/**
	 * Emptied at the start of each getActiveSession call and filled only when bPeriod is true.
	 */
	private static IntKeyMap<Session2> session2Map = new IntKeyMap<Session2>();
	/**
	 * Used for a sid whose SQL changed while last_call_et kept counting. It stores last_call_et
	 * minus intervalTime as the point where the new SQL is taken to have begun. Example:
	 * intervalTime 10 and last_call_et 25 store 15; next cycle, 35 gives sql_et 35 - 15 = 20. The
	 * entry is dropped once last_call_et falls below it.
	 */
	private static IntKeyMap<Integer> sqlStartEtMap = new IntKeyMap<Integer>();

	/**
	 * The sql id caches are cleared in the hourly reset when ora_opt bit 2 is set.
	 * sql_id caches trimmed toward sqlIdCacheMax from their first entries.
	 */
	private static StringKeyLinkedMap<Integer> sqlIdHashMap=new StringKeyLinkedMap<Integer>();
	/**
	 * Incremented at each ten-minute check. Every sixth check logs the cache sizes and the count
	 * restarts.
	 */
	private static int sqlIdHashMapCheckCnt=0;
	/**
	 * Upper size for the three sql_id caches, taken from sql_id_cache_max. getActiveSession trims
	 * at most 20 of the oldest entries per cache per call.
	 */
	private static int sqlIdCacheMax = 5000;

	/**
	 * Maps sql_id to plan hash value. In the S1 form it is written for both sql_id and prev_sql_id
	 * of every row, including empty ids.
	 */
	private static StringKeyLinkedMap<Long> sqlIdPlanHashMap=new StringKeyLinkedMap<Long>();
	/**
	 * Maps sql_id to the parameter string from TraceSQL.escapeLiteral. It is kept only when the 4
	 * bit of ora_opt is set.
	 */
	private static StringKeyLinkedMap<String> sqlIdParamMap=new StringKeyLinkedMap<String>();
	
	/**
	 * The index is the Oracle command number and the value its name. addWithResizeList fills gaps
	 * with null.
	 */
	private static List<String> commandList;
	
	
	/**
	 * Five-minute unit of the last DbSqlStatPack send. It starts at the construction time's unit,
	 * so the first send waits for the next five-minute boundary.
	 */
	private static long lLastSqlStat = 0;
	/**
	 * Same role for send_TC in the tag-list process method, in minute units when
	 * sqlstat_send_interval is 1.
	 */
	private static long lLastSqlStat_v2 = 0;
	
	/**
	 * Counts the rows send_TC writes, for the log line. It is reset just before the send that it
	 * measures.
	 */
	private static int ndebugsqlstatcnt;

	/**
	 * 1 selects minute units for the tag-count flush; any other value keeps five-minute units.
	 */
	private static int sqlstat_send_interval = 5;
	/**
	 * Guards the one-time setup inside the ten-minute check. init sets it back to true so the
	 * setup runs again.
	 */
	private static boolean firstLoad = true;
	/**
	 * Counts dictionary sends since the day number changed. Trace: the first check sets it to 1
	 * and sends. Later in the same call, first == 1 prints the query and bumps it to 2. The next
	 * check sets 3 and sends again. After that nothing is sent until the day changes, so the
	 * dictionary goes out twice a day.
	 */
	private static int first = 0;
	/**
	 * Time of the last ten-minute check. init sets it to 0, so the next call runs the check at
	 * once.
	 */
	private static long last_check =0;
	/**
	 * Day number of (now + 15 minutes), so it changes 15 minutes before each MILLIS_PER_DAY
	 * boundary. init sets it to 0, which forces first back to 0.
	 */
	private static long last_date=0;
	/**
	 * Set when OraInfo.dbMulti is true. It adds the container columns and join to the templates,
	 * and makes rows carry the container name.
	 */
	private static boolean isPdb= false;
	/**
	 * Instance number, read from OraInfo at first load and written to every lock row and session
	 * tag-count row.
	 */
	private static int inst_no = 1; // for RAC,
		
	/**
	 * When skip_valvadex is set, the sid and serial# of the agent's own session are excluded from
	 * results.
	 */
	private static boolean skip_valvadex = false; // sql for valvadex skip
	/**
	 * sid and serial# of the agent's own session, recorded once a row with module ValvaDex3D# has
	 * been found. skip_sid 0 means the session has not been found yet.
	 */
	private static int skip_sid = 0;
	private static int skip_serial = 0;
	/**
	 * Set when a row of the agent's own session was dropped in the current call. If none was
	 * dropped, the recorded sid is forgotten afterwards.
	 */
	private static boolean skipped ; 
	
	private static boolean debugbeginend = false;
	private static boolean debugbeginend2 = false; // Lock, ActiveSession summary one line each
	private static boolean debugdetail = false; // show detail log for ActiveSession
	private static boolean debugdupsid = false;
	private static boolean debugtiming = false; // timing for sql
	private static boolean debugtiming2 = false; // timing for processing
	private static long timeElapse;
	private static long timeElapse2;
	/**
	 * With the one-minute timing option it starts at 1 and counts cycles. The lock block turns all
	 * debug output off once it passes 20.
	 */
	private static int debugtimingperiod = 0;

	/**
	 * Set when the xos setting is anything other than "0". Each row then gets CPU, memory and I/O
	 * figures from ProcessInfoMap for the session's spid, when an entry exists.
	 */
	private static boolean use_xos = false;
	/**
	 * When false, the P1 and S1 forms skip the separate sesstat query.
	 */
	private static boolean use_sesstat = true;
	private static boolean lock_opt = true;
	/**
	 * Minimum last_call_et, in seconds, for a vanished session to be reported in db_oracle_xview.
	 */
	private static int xviewSkipSession_time = 0;
	/**
	 * Arms the hourly cache reset. The reset turns it off until a call lands after the first 20
	 * seconds of an hour.
	 */
	private static boolean do_reset = true;
	/**
	 * Bit values: 2 selects the S1 form, with plan hashes and a separate text query; otherwise 1
	 * selects the full form with inline statistics, and 0 the P1 form. 4 also keeps parameter
	 * strings per sql_id. The 2 bit takes precedence over the 1 bit everywhere.
	 */
	private static int ora_opt = 0;

	/**
	 * Replaced at the start of each getActiveSession call. They collect previous-snapshot details
	 * of S1-form sessions whose call ended or restarted, plus sessions that vanished, and are sent
	 * as db_oracle_xview.
	 */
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
	
	

	
	/**
	 * Copies configuration into the static settings and patches the static query templates. The
	 * template filters must be in place before the first load formats the templates.
	 */
	public OraActiveSessionList() {

		Configure conf = Configure.getInstance();
		last_time = DateUtil.currentTime();
		
		sqlstat_send_interval = conf.sqlstat_send_interval; 
		// Both schedules start at the current five-minute unit, so nothing is flushed until the
		// clock reaches the next unit.
		lLastSqlStat = (DateUtil.getFiveMinUnit(last_time));
		lLastSqlStat_v2 = (DateUtil.getFiveMinUnit(last_time));
		// With a one-minute interval, the tag-count schedule uses minute units instead.
		if ( sqlstat_send_interval == 1 ) {
			lLastSqlStat_v2 = (DateUtil.getMinUnit(last_time));
		}
		
		int backgroundExclude = conf.exclude_background;
		// The filter lands inside the open "(s.status='ACTIVE' " of each template, so it is ANDed
		// with the ACTIVE test only. The transaction and sid clauses added later are ORed, so they
		// still match background sessions.
		if ( (backgroundExclude & 1) != 0 ) {
			sqlActiveSession_SRC += " and type='USER' ";
			sqlActiveSession_P1_SRC += " and type='USER' ";
			sqlActiveSession_S1_SRC += " and type='USER' ";
		}
		if ( conf.include_txnsession ) {
			// Adds sessions that hold a transaction, even when they are not ACTIVE.
			sqlActiveSession_SRC += " or s.taddr is not null ";
			sqlActiveSession_P1_SRC += " or s.taddr is not null ";
			sqlActiveSession_S1_SRC += " or s.taddr is not null ";
		}
		
		if ( OraInfo.dbMulti ) {
			isPdb = true;
		}

		if ( !conf.sql_fulltext ) {
			// Switches the text lookup to the shorter sql_text column.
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

		// Full timing takes precedence over one-minute timing because of the else. Only one-minute
		// timing sets debugtimingperiod, which later turns debug output off after 20 cycles.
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
		// compareTo with "0" tests equality, so any value other than exactly "0" enables the xos
		// figures.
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
		// Warns when the S1 form runs without parameter caching while normalization is on, since
		// no parameter strings are then kept per sql_id.
		if ( (ora_opt & 2) != 0  && (ora_opt & 4) == 0 ) {
			if ( conf.trace_sql_normalize_enabled) {
				Logger.sysout("trace_sql_normalize_enabled=false or ora_opt=6 recommended!");
				Logger.sysout("\tnormalized sql parameters would be lost!");
			}
		}
		
		lock_opt = conf.lock;
		// xview threshold in seconds of last_call_et.
		sqlIdCacheMax = conf.sql_id_cache_max;
		xviewSkipSession_time = conf.xview_min_sec;
		
		savingPlan = conf.ora_plan_saving;
		savingBind = conf.ora_bind_saving;
	}
	/**
	 * Resets state so the next process call runs the ten-minute check, sends the dictionary again,
	 * redoes the first load and searches for the agent's own session again.
	 */
	@Override
	public void init(){
		last_check = 0;
		last_date = 0;
		firstLoad = true;
		skip_sid = 0;
	}
	/**
	 * Tag-count packs need no work in this task.
	 */
	@Override
	public void process(final TagCountPack p) {
	
	}

	/**
	 * Runs one counter cycle without per-database tag lists. Order: ten-minute housekeeping and
	 * first load, hourly cache reset, lock waits, PQ slaves, active sessions, then the five-minute
	 * SQL stat flush. send_TC runs inside that same flush here.
	 */
	@Override
	public void process(final DbRealCounterPack p) {

		// Milliseconds since the start of the hour within p.time's epoch value, used for the
		// hourly reset window.
		long today_1H = p.time % 3600000;

		
		// Ten-minute housekeeping gate: it opens at most once per 600000 ms of p.time.
		if (p.time - last_check > 10 * 60000) {
			last_check = p.time;

			long today = (DateUtil.now() + 900000) / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;
				first = 0;
			}

			if (first < 3) {
				first++;
				Logger.sysout("===== ora active session index send");
				// DB_COUNTER_NAME and DB_COUNTER_UNIT receive each pack field's key, name and
				// unit. A null unit is skipped.
				DbActiveSessionPack.Oracle.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
				DbLockInfoPack.Oracle.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
				DbPqInfoPack.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
				DbSqlStatPack.Oracle.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
				if (firstLoad) {
					firstLoad = false;
					inst_no = OraInfo.instanceNumber;					

					if (skip_valvadex) {
						DaoProxy.execute(sqlSetModule);
					}

					// Fills idxStat1..8 before any template is formatted below. A name missing
					// from v$sysstat leaves its slot at 0, and that 0 is formatted into the
					// queries.
					DaoProxy.read1(sqlIndex, new H2<String, ResultSet>() {
						public void process(String dummydbname, ResultSet rs) throws Exception {
							int statNo = rs.getInt(1);
							String statName = rs.getString(2);
							Logger.sysout("load sesstat name : " + statName);
							if (statName.equals("session logical reads"))
								idxStat1 = statNo;
							else if (statName.equals("physical reads"))
								idxStat2 = statNo;
							else if (statName.equals("execute count"))
								idxStat3 = statNo;
							else if (statName.equals("parse count (hard)"))
								idxStat4 = statNo;
							else if (statName.equals("parse count (total)"))
								idxStat5 = statNo;
							else if (statName.equals("opened cursors current"))
								idxStat6 = statNo;
							else if (statName.equals("db block changes"))
								idxStat7 = statNo;
							else if (statName.equals("session pga memory"))
								idxStat8 = statNo;
						}
					});
					Logger.sysout("sesstat idx : " + idxStat1 + " , " + idxStat2 + " , " + idxStat3 + " , " + idxStat4
							+ " , " + idxStat5 + " , " + idxStat6 + " , " + idxStat7 + " , " + idxStat8);
					String strConid;
					String strConTable;
					String strConWhere;
					String strplan;
					String strplan1;
					String strplan2;
					String strAddtionalColumnPlsql;
					// In a multitenant database the query adds the container name column and an
					// outer join to v$containers. Otherwise it emits a constant 0 con_id and no
					// name column, which is why getActiveSession reads "name" only when isPdb is
					// set.
					if (isPdb) {
						strConid = "s.con_id,c.name,";
						strConTable = ",v$containers c";
						strConWhere = "and s.con_id=c.con_id(+)\n";
					} else {
						strConid = "0 as con_id,";
						strConTable = "";
						strConWhere = "";
					}
					// The PL/SQL entry columns are selected only when OraInfo.version is at least
					// 10202. getActiveSession reads them under the same test, so the two tests
					// must stay equal.
					if (OraInfo.version >= 10202) {
						strAddtionalColumnPlsql = ",plsql_entry_object_id,plsql_entry_subprogram_id,plsql_object_id,plsql_subprogram_id\n";
					} else {
						strAddtionalColumnPlsql = "";
					}
					String strAddtionalColumn;
					// Version 11 adds port, exec start and final blocking columns, and version 18
					// adds cpu_used from v$process. getActiveSession reads each group under the
					// same version tests.
					if (OraInfo.versionMajor >= 11) {
						strAddtionalColumn = ",port,sql_exec_start,sql_exec_id,prev_exec_start,prev_exec_id,final_blocking_session_status,final_blocking_instance,final_blocking_session\n";
					} else {
						strAddtionalColumn = "";
					}
					if (OraInfo.versionMajor >= 18) {
						// for 18c cpu info
						strAddtionalColumn = strAddtionalColumn + ",p.cpu_used\n";
					}

					// Plan columns come from v$sql joined on sql_id and child number, once for the
					// current statement and once for the previous one. Only the S1 template has
					// slots for them.
					strplan = "pl.plan_hash_value, pl2.plan_hash_value prev_plan_hash_value,";
					strplan1 = ",v$sql pl,v$sql pl2";
					strplan2 = "and s.sql_id=pl.sql_id(+) and s.sql_child_number = pl.child_number(+) and s.prev_sql_id=pl2.sql_id(+) and s.prev_child_number = pl2.child_number(+)\n";

					// ora_opt bit 2 picks the plan-hash form, a clear bit 1 picks the P1 form,
					// otherwise the full form. The branch that builds sqlActiveSessionLast below must choose the same way, since
					// only the chosen string is ever built. The full form takes the eight
					// statistic numbers twice, then the column and table fragments, in that exact
					// order.
					if ((ora_opt & 2) != 0) {
						sqlActiveSession_S1 = String.format(sqlActiveSession_S1_SRC, strConid, strplan, strAddtionalColumnPlsql,
								strAddtionalColumn, strConTable, strplan1, strConWhere, strplan2);
						sqlActiveSession_sesstat = String.format(sqlActiveSession_sesstat_SRC, idxStat1, idxStat2,
								idxStat3, idxStat4, idxStat5, idxStat6, idxStat7, idxStat8);
					} else if ((ora_opt & 1) == 0) {
						sqlActiveSession_P1 = String.format(sqlActiveSession_P1_SRC, strConid, strAddtionalColumnPlsql,
								strAddtionalColumn, strConTable, strConWhere);
						sqlActiveSession_sesstat = String.format(sqlActiveSession_sesstat_SRC, idxStat1, idxStat2,
								idxStat3, idxStat4, idxStat5, idxStat6, idxStat7, idxStat8);
					} else {
						sqlActiveSession = String.format(sqlActiveSession_SRC, idxStat1, idxStat2, idxStat3, idxStat4,
								idxStat5, idxStat6, idxStat7, idxStat8, idxStat1, idxStat2, idxStat3, idxStat4,
								idxStat5, idxStat6, idxStat7, idxStat8, strConid, strAddtionalColumnPlsql,
								strAddtionalColumn, strConTable, strConWhere);
					}

					// The temp-table form is tried only at first load. If the create returns a
					// code other than 955 or 1, the form is abandoned and the formatted IN-list
					// query stays in use.
					if (use_sesstat_temptable) {
						int error = DaoProxy.execute(sesstat_idx_create);
						if (error == 955) {
							Logger.sysout("valvadex_ssidx table already exists.");
							DaoProxy.execute(sesstat_idx_delete);
						} else if (error != 1) { // error
							use_sesstat_temptable = false;
						}
						if (use_sesstat_temptable) {
							// Inserts one row per statistic number; all eight are inserted, even
							// when two are equal or 0.
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat1));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat2));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat3));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat4));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat5));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat6));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat7));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat8));
							// Reads the table back only to log what was inserted.
							DaoProxy.read1("select * from valvadex_ssidx", new H2<String, ResultSet>() {
								public void process(String dummydbname, ResultSet rs) throws Exception {
									int idx = rs.getInt(1);
									Logger.sysout("sesstat_idx in valvadex_ssidx: " + idx);
								}
							});

							// modify sql
							sqlActiveSession_sesstat = sqlActiveSession_sesstat_3; // temporary table version
							// The join form needs no statistic numbers in its text. The three list
							// pieces are set to the same values they already hold.
							sqlActiveSession_sesstat_Param = "?";
							sqlActiveSession_sesstat_connect = ",";
							sqlActiveSession_sesstat_2 = ")";
						}
					}
				}
			}

			// Cache sizes are logged every sixth ten-minute check, about once an hour, and only in
			// the S1 form.
			if ((ora_opt & 2) != 0) {
				sqlIdHashMapCheckCnt++;
				if (sqlIdHashMapCheckCnt >= 6) {
					sqlIdHashMapCheckCnt = 0;
					Logger.sysout("sqlIdHashMap count: " + sqlIdHashMap.size());
					if ((ora_opt & 4) != 0) {
						Logger.sysout("sqlIdParamMap count: " + sqlIdParamMap.size());
					}
				}
			}
		}

		// The caches reset once within the first 20 seconds of an hour, and re-arm on any later
		// call in the hour.
		if (today_1H <= 20000) {
			if (do_reset) {
				do_reset = false;
				// Called once per hour, inside the 20-second window.
				TraceSQL.resetText();
				Logger.sysout("===== TraceSQL.resetText()");

				if ((ora_opt & 2) != 0) {
					Logger.sysout("sqlIdHashMap clear.  Count: " + sqlIdHashMap.size());
					sqlIdHashMap.clear();
					sqlIdPlanHashMap.clear();
					if ((ora_opt & 4) != 0) {
						Logger.sysout("sqlIdParamMap clear.  Count: " + sqlIdParamMap.size());
						sqlIdParamMap.clear();
					}
				}
			}
		} else {
			do_reset = true;
		}

		// Seconds since the previous cycle, truncated. It caps nInterval and is the fallback gap
		// for CPU usage.
		long intervalTime = (p.time - last_time) / 1000;
		String strTime = "";

		// do lock
		if (lock_opt) {
			// Lock block: queries the waits, fills a DbLockInfoPack and a tag-count pack with
			// parallel lists, and sends both only when at least one lock row came back.
			TagCountPack tc_lock = new TagCountPack();
			tc_lock.time = p.time;
			tc_lock.category = "db_oracle_lockinfo";
			tc_lock.putTag("oname", DbInfo.oname);

			ListValue tc_inst_no = new ListValue();
			ListValue tc_lock_type = new ListValue();
			ListValue tc_waiter_sid = new ListValue();
			ListValue tc_waiter_mode = new ListValue();
			ListValue tc_holder_sid = new ListValue();
			ListValue tc_holder_mode = new ListValue();
			ListValue tc_id1 = new ListValue();
			ListValue tc_id2 = new ListValue();

			DbLockInfoPack lockInfoPack = new DbLockInfoPack();
			lockInfoPack.time = p.time;
			lockInfoPack.oid = p.oid;
			lockInfoPack.pcode = p.pcode;

			last_time = p.time;

			// Formats the cycle time as HH:mm:ss in the JVM default time zone, used only in log
			// lines.
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");

			strTime = sdfDate.format(p.time);

			lockCount = 0;
			holderPidList.clear();
			// Trace with the one-minute option: debugtimingperiod goes 1, 2, ... 21 over 20 timed
			// cycles. On the 21st cycle 21 > 20 holds, all debug flags go off, and break skips the
			// timing start and the begin log.
			lockDebug: {
				if (debugbeginend2) {
					debugStr = "Lock(" + inst_no + "): ";
					// timing
					if (debugtiming2) {
						if (debugtimingperiod > 0) {
							if (debugtimingperiod++ > 20) {
								// timing period over: turn all debug output off
								debugbeginend = false;
								debugbeginend2 = false;
								debugtiming = false;
								debugtiming2 = false;
								debugdetail = false;
								break lockDebug;
							}
						}
						timeElapse = System.currentTimeMillis();
					}

					if (debugbeginend) {
						Logger.printlnf("WA904", "OraActive Session lock begin");
					}
				} else
					debugStr = "[" + strTime + "] Lock(" + inst_no + "): ";
			}
			{ // sql - lock
				DaoProxy.read1(sqlLock, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						IntMapValue row = new IntMapValue();
						int waiter_pid = rs.getInt(2);
						int holder_pid = rs.getInt(4);

						// Holder sids are kept so the session query also returns holder sessions
						// that are not ACTIVE.
						holderPidList.add(holder_pid);
						debugStr += (rs.getString(1) + ":" + waiter_pid + ":" + holder_pid + ", ");
						String lock_type = rs.getString(1);
						if (lock_type == null)
							lock_type = "";

						row.put(DbLockInfoPack.Oracle.inst_no, inst_no);
						row.put(DbLockInfoPack.Oracle.lock_type, lock_type);
						row.put(DbLockInfoPack.Oracle.waiter_pid, waiter_pid);
						row.put(DbLockInfoPack.Oracle.waiter_mode, rs.getByte(3));
						row.put(DbLockInfoPack.Oracle.holder_pid, holder_pid);
						row.put(DbLockInfoPack.Oracle.holder_mode, rs.getByte(5));
						row.put(DbLockInfoPack.Oracle.id1, rs.getInt(6));
						row.put(DbLockInfoPack.Oracle.id2, rs.getInt(7));

						// Lock rows go under the empty database key.
						lockInfoPack.add("", row);
						tc_inst_no.add(inst_no);
						tc_lock_type.add(lock_type);
						tc_waiter_sid.add(waiter_pid);
						tc_waiter_mode.add(rs.getByte(3));
						tc_holder_sid.add(holder_pid);
						tc_holder_mode.add(rs.getByte(5));
						tc_id1.add(rs.getInt(6));
						tc_id2.add(rs.getInt(7));

						lockCount++;
					}
				});

			}

			tc_lock.put("inst_no", tc_inst_no);
			tc_lock.put("lock_type", tc_lock_type);
			tc_lock.put("waiter_sid", tc_waiter_sid);
			tc_lock.put("waiter_mode", tc_waiter_mode);
			tc_lock.put("holder_sid", tc_holder_sid);
			tc_lock.put("holder_mode", tc_holder_mode);
			tc_lock.put("id1", tc_id1);
			tc_lock.put("id2", tc_id2);

			if (debugbeginend2) {
				if (debugtiming2)
					timeElapse = System.currentTimeMillis() - timeElapse;
				Logger.printlnf("WA905",
						"OraActive Session lock end : " + debugStr + (debugtiming2 ? "  elapse: " + timeElapse : ""));
			}

			// When no lock rows came back, nothing is sent or logged; lockCount still reaches the
			// counter pack below.
			if (lockCount > 0) {
				if (!debugbeginend2)
					Logger.sysout(debugStr);
				DataPackSender.send(lockInfoPack);
				DataPackSender.send(tc_lock);
			}

		}
		// Always set, even when the lock block did not run.
		p.put("", DbRealCounterPack.Oracle.lock_wait_sessions, lockCount);

		// pq - sid
		DbPqInfoPack pqInfoPack = new DbPqInfoPack();
		// The PQ pack is built every cycle but sent only when at least one slave row comes back.
		pqInfoPack.time = p.time;
		pqInfoPack.oid = p.oid;
		pqInfoPack.pcode = p.pcode;

		TagCountPack tc_pq = new TagCountPack();

		tc_pq.time = p.time;
		tc_pq.category = "db_oracle_pq_tree";
		tc_pq.putTag("oname", DbInfo.oname);
		tc_pq.putTag("_no_5m_hour_", 0L);
		ListValue tc_pq_sid = new ListValue();
		ListValue tc_pq_qcsid = new ListValue();
		ListValue tc_pq_qcinst_id = new ListValue();

		pqCount = 0;
		debugStr = "PQInfo : ";
		if (debugbeginend) {
			Logger.printlnf("WA904", "OraActive Session PQ begin");
			if (debugtiming)
				timeElapse = System.currentTimeMillis();
		}
		{ // sql - pq
			// The PQ callback reads sid, qcsid and qcinst_id by position.
			DaoProxy.read1(sqlPQ, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();

					int sid = rs.getInt(1);
					int qcsid = rs.getInt(2);
					// Slave sids join the holder list, so the session query also returns them when
					// they are idle.
					holderPidList.add(sid);

					row.put(DbPqInfoPack.sid, sid);
					row.put(DbPqInfoPack.qcsid, qcsid);
					row.put(DbPqInfoPack.qcinst_id, rs.getInt(3));

					tc_pq_sid.add(sid);
					tc_pq_qcsid.add(qcsid);
					tc_pq_qcinst_id.add(rs.getInt(3));

					debugStr += (qcsid + ":" + sid + ", ");

					pqInfoPack.add("", row);
					pqCount++;
				}
			});
		}
		tc_pq.put("sid", tc_pq_sid);
		tc_pq.put("qcsid", tc_pq_qcsid);
		tc_pq.put("qcinst_id", tc_pq_qcinst_id);

		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA905",
					"OraActive Session PQ end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}

		if (pqCount > 0) {
			if (!debugbeginend)
				Logger.sysout(debugStr);
			DataPackSender.send(pqInfoPack);
			DataPackSender.send(tc_pq); // for tag count
		}
		p.put("", DbRealCounterPack.Oracle.pq_sessions, pqCount);

		// Builds the extra OR clause with one "?" and one type-2 parameter per listed sid.
		// Example: holders 12 and 40 give " or s.sid in (?,?)" with parameters 12 and 40. An empty
		// list leaves the clause empty, so only the status filter applies.
		Iterator<Integer> it = holderPidList.iterator();
		String holderPid = "";

		holderPidParam.clear();

		if (it.hasNext()) {
			holderPid = " or s.sid in (";
			for (;;) {
				holderPid += "?";
				DaoProxy.sqlParam param = new DaoProxy.sqlParam();
				param.type = 2;
				param.n = it.next();
				holderPidParam.add(param);
				if (it.hasNext()) {
					holderPid += ",";
					continue;
				}
				holderPid += ")";
				break;
			}
		}
		// The template picked here must be the one formatted at first load. The precedence is the
		// same: the 2 bit first, then a clear 1 bit.
		if ((ora_opt & 2) != 0) {
			sqlActiveSessionLast = sqlActiveSession_S1 + holderPid + sqlActiveSession2;
		} else if ((ora_opt & 1) == 0) {
			sqlActiveSessionLast = sqlActiveSession_P1 + holderPid + sqlActiveSession2;
		} else {
			sqlActiveSessionLast = sqlActiveSession + holderPid + sqlActiveSession2;
		}

		// Prints the full query once per day, right after the first dictionary send of the day.
		if (first == 1) {
			first++;
			Logger.sysout(sqlActiveSessionLast);
		}

		DbActiveSessionPack actPack = new DbActiveSessionPack();
		actPack.time = p.time;
		actPack.oid = p.oid;
		actPack.pcode = p.pcode;

		TagCountPack tc = new TagCountPack();

		tc.time = p.time;
		tc.category = "db_oracle_active_session";
		tc.putTag("oname", DbInfo.oname);
		tc.putTag("_no_5m_hour_", 0L);
		tc.putTag("!rectype", 2L);

		debugtime = 0;
		if (debugbeginend2) {
			if (debugbeginend)
				Logger.printlnf("WA906", "OraActive Session list begin");
			debugStr = "Session: ";
			if (debugtiming2) {
				timeElapse = System.currentTimeMillis();
			}
		} else
			debugStr = "[" + strTime + "] Session: ";

		// A null map tells getActiveSession to skip per-database maximum elapsed times.
		Map<String, Integer> elapse_time_map = null;

		// ORA session list 1, (session lock holder)
		getActiveSession(p.time, holderPidParam, actPack, intervalTime, true, tc, elapse_time_map);

		if (debugbeginend2) {
			if (debugtiming2)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA907",
					"OraActive Session list end : " + debugStr + (debugtiming2 ? "  elapse: " + timeElapse : ""));
		} else
			Logger.sysout(debugStr);

		DataTextAgent.getInstance().flush();
		DataPackSender.send(actPack);
		DataPackSender.send(tc);

		// On entering a new five-minute unit, sends one DbSqlStatPack per dimension, then send_TC,
		// then swaps the accumulator buffers.
		long lFive = DateUtil.getFiveMinUnit(p.time);
		if (lFive > lLastSqlStat) {
			lLastSqlStat = lFive;
			ndebugsqlstatcnt = 0;

			if (debugtiming) {
				timeElapse = System.currentTimeMillis();
			}

			// The key snapshot is taken once and shared by all six sends. Each send picks the keys
			// whose first character equals its tag.
			String[] keyNames1 = sqlStatsMap.keyArray();
			send(keyNames1, (short) 1, 'B', p.time);
			send(keyNames1, (short) 2, 'U', p.time);
			send(keyNames1, (short) 3, 'H', p.time);
			send(keyNames1, (short) 4, 'P', p.time);
			send(keyNames1, (short) 5, 'M', p.time);
			send(keyNames1, (short) 6, 'O', p.time);
			send_TC(p.time);
			
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.sysout("===== Sql Stat: cnt (" + ndebugsqlstatcnt + ")  time : " + p.time
					+ (debugtiming ? "  elapse: " + timeElapse : ""));	
			
			if (sqlStatsMapIdx == 0) {
				sqlStatsMapIdx = 1;
				sqlStatsMap = sqlStatsMap1;
			} else {
				sqlStatsMapIdx = 0;
				sqlStatsMap = sqlStatsMap0;				
			}
			// Clears the newly selected buffer, which holds the period sent at the previous flush,
			// so new sums start empty.
			sqlStatsMap.clear();

			// sshKeyMap is cleared right after send_TC, so in this method each tag-count flush
			// covers one five-minute period.
			sshKeyMap.clear();
		}

	}

    /**
     * Same cycle as the other process method, plus per-database tag lists. Lock count, PQ count
     * and maximum elapsed time go into tcList, and first load also loads commandList. send_TC
     * follows its own minute or five-minute schedule, separate from the DbSqlStatPack flush.
     * tcList must have at least one entry.
     */
    @Override
    public void process(DbRealCounterPack p, TagCountPack[] tcList) {

        // milliseconds elapsed within the current hour
        long today_1H = p.time % 3600000L;

        if (p.time - last_check > 600000L) { // 10m
            last_check = p.time;

            long today = (DateUtil.now() + 900000L) / DateUtil.MILLIS_PER_DAY;
            if (last_date != today) { // namespace reload
                last_date = today;
                first = 0;
            }
            if (first < 3) {
                first++;

                Logger.sysout("===== ora active session index send");

                DbActiveSessionPack.Oracle.send(new H3<Integer, String, String>() {
                    @Override
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        if (unit != null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                    }
                });
                DbLockInfoPack.Oracle.send(new H3<Integer, String, String>() {
                    @Override
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        if (unit != null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                    }
                });
                DbPqInfoPack.send(new H3<Integer, String, String>() {
                    @Override
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        if (unit != null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                    }
                });
                DbSqlStatPack.Oracle.send(new H3<Integer, String, String>() {
                    @Override
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        if (unit != null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                    }
                });

                if (firstLoad) {
                    firstLoad = false;

                    inst_no = OraInfo.instanceNumber;

                    if (skip_valvadex) DaoProxy.execute(sqlSetModule);

                    DaoProxy.read1(sqlIndex, new H2<String, ResultSet>() {
                        public void process(String dummydbname, ResultSet rs) throws Exception {
                            int statNo = rs.getInt(1);
                            String statName = rs.getString(2);
                            Logger.sysout("load sesstat name : " + statName);
                            if (statName.equals("session logical reads")) {
                                idxStat1 = statNo;
                            }
                            else if (statName.equals("physical reads")) {
                                idxStat2 = statNo;
                            }
                            else if (statName.equals("execute count")) {
                                idxStat3 = statNo;
                            }
                            else if (statName.equals("parse count (hard)")) {
                                idxStat4 = statNo;
                            }
                            else if (statName.equals("parse count (total)")) {
                                idxStat5 = statNo;
                            }
                            else if (statName.equals("opened cursors current")) {
                                idxStat6 = statNo;
                            }
                            else if (statName.equals("db block changes")) {
                                idxStat7 = statNo;
                            }
                            else if (statName.equals("session pga memory")) {
                                idxStat8 = statNo;
                            }
                        }
                    });
                    Logger.sysout("sesstat idx : " + idxStat1 + " , " + idxStat2 + " , " + idxStat3 + " , " + idxStat4
                            + " , " + idxStat5 + " , " + idxStat6 + " , " + idxStat7 + " , " + idxStat8);

                    String strConid;
                    String strConTable;
                    String strConWhere;
                    if (isPdb) {
                        strConid = "s.con_id,c.name,";
                        strConTable = ",v$containers c";
                        strConWhere = "and s.con_id=c.con_id(+)\n";
                    } else {
                        strConid = "0 as con_id,";
                        strConTable = "";
                        strConWhere = "";
                    }
                    String strAddtionalColumnPlsql;
                    if (OraInfo.version >= 10202) {
                        strAddtionalColumnPlsql =
                                ",plsql_entry_object_id,plsql_entry_subprogram_id,plsql_object_id,plsql_subprogram_id\n";
                    } else {
                        strAddtionalColumnPlsql = "";
                    }
                    String strAddtionalColumn;
                    if (OraInfo.versionMajor >= 11) {
                        strAddtionalColumn =
                                ",port,sql_exec_start,sql_exec_id,prev_exec_start,prev_exec_id,final_blocking_session_status,final_blocking_instance,final_blocking_session\n";
                    } else {
                        strAddtionalColumn = "";
                    }

                    if (OraInfo.versionMajor >= 18) {
                        strAddtionalColumn = strAddtionalColumn + ",p.cpu_used\n";
                    }

                    String strplan = "pl.plan_hash_value, pl2.plan_hash_value prev_plan_hash_value,";
                    String strplan1 = ",v$sql pl,v$sql pl2";
                    String strplan2 = "and s.sql_id=pl.sql_id(+) and s.sql_child_number = pl.child_number(+) and s.prev_sql_id=pl2.sql_id(+) and s.prev_child_number = pl2.child_number(+)\n";

                    if ((ora_opt & 2) != 0) {
                        sqlActiveSession_S1 = String.format(sqlActiveSession_S1_SRC, strConid, strplan,
                                strAddtionalColumnPlsql, strAddtionalColumn, strConTable, strplan1, strConWhere,
                                strplan2);
                        sqlActiveSession_sesstat = String.format(sqlActiveSession_sesstat_SRC, idxStat1, idxStat2,
                                idxStat3, idxStat4, idxStat5, idxStat6, idxStat7, idxStat8);
                    } else if ((ora_opt & 1) == 0) {
                        sqlActiveSession_P1 = String.format(sqlActiveSession_P1_SRC, strConid, strAddtionalColumnPlsql,
                                strAddtionalColumn, strConTable, strConWhere);
                        sqlActiveSession_sesstat = String.format(sqlActiveSession_sesstat_SRC, idxStat1, idxStat2,
                                idxStat3, idxStat4, idxStat5, idxStat6, idxStat7, idxStat8);
                    } else {
                        sqlActiveSession =
                                String.format(sqlActiveSession_SRC, idxStat1, idxStat2, idxStat3, idxStat4, idxStat5,
                                        idxStat6, idxStat7, idxStat8, idxStat1, idxStat2, idxStat3, idxStat4, idxStat5,
                                        idxStat6, idxStat7, idxStat8, strConid, strAddtionalColumnPlsql,
                                        strAddtionalColumn, strConTable, strConWhere);
                    }

                    // Builds a P1-form text limited to one sid, with a %d still open for that sid.
                    // It is only printed here.
                    sqlActiveSession_SRC_sid = String.format(sqlActiveSession_P1_SRC, strConid,
                            strAddtionalColumnPlsql, strAddtionalColumn, strConTable, strConWhere);
                    sqlActiveSession_SRC_sid = sqlActiveSession_SRC_sid + "and s.sid = %d)";

                    System.out.println("sqlActiveSession : " + sqlActiveSession_SRC_sid);

                    if (use_sesstat_temptable) {
                        int error = DaoProxy.execute(sesstat_idx_create);
                        if (error == 955) {
                            Logger.sysout("valvadex_ssidx table already exists.");
                            // if alread existed, empty the table.
                            DaoProxy.execute(sesstat_idx_delete);
                        } else if (error == 1) {
                            // created well
                        } else {
                            use_sesstat_temptable = false;
                        }

                        if (use_sesstat_temptable) {
                            DaoProxy.execute(String.format(sesstat_idx_insert, idxStat1));
                            DaoProxy.execute(String.format(sesstat_idx_insert, idxStat2));
                            DaoProxy.execute(String.format(sesstat_idx_insert, idxStat3));
                            DaoProxy.execute(String.format(sesstat_idx_insert, idxStat4));
                            DaoProxy.execute(String.format(sesstat_idx_insert, idxStat5));
                            DaoProxy.execute(String.format(sesstat_idx_insert, idxStat6));
                            DaoProxy.execute(String.format(sesstat_idx_insert, idxStat7));
                            DaoProxy.execute(String.format(sesstat_idx_insert, idxStat8));

                            DaoProxy.read1("select * from valvadex_ssidx", new H2<String, ResultSet>() {
                                public void process(String dummydbname, ResultSet rs) throws Exception {
                                    int idx = rs.getInt(1);
                                    Logger.sysout("sesstat_idx in valvadex_ssidx: " + idx);
                                }
                            });

                            sqlActiveSession_sesstat = sqlActiveSession_sesstat_3;
                            sqlActiveSession_sesstat_Param = "?";
                            sqlActiveSession_sesstat_connect = ",";
                            sqlActiveSession_sesstat_2 = ")";
                        }
                    }

                    // Command names are loaded here, before any getActiveSession call reads them
                    // by command number on version 11 and later.
                    if (OraInfo.versionMajor >= 11) {
                        commandList = new ArrayList<String>();
                        DaoProxy.read1(sqlCommand, new H2<String, ResultSet>() {
                            public void process(String dummydbname, ResultSet rs) throws Exception {
                                int commandType = rs.getInt(1);
                                String commandName = rs.getString(2);
                                addWithResizeList(commandList, commandType, commandName);
                            }
                        });
                    }
                } // firstLoad
            } // first

            if ((ora_opt & 2) != 0) {
                sqlIdHashMapCheckCnt++;
                if (sqlIdHashMapCheckCnt >= 6)
                {
                    sqlIdHashMapCheckCnt = 0;
                    Logger.sysout("sqlIdHashMap count: " + sqlIdHashMap.size());
                    if ((ora_opt & 4) != 0)
                        Logger.sysout("sqlIdParamMap count: " + sqlIdParamMap.size());
                }
            }
        } // over 10

        // Caches are reset once in the first 20 seconds of each hour. Any later call in the hour
        // arms the reset again.
        if (today_1H <= 20000L) {
            if (do_reset) {
                do_reset = false;
                TraceSQL.resetText();
                // Also resets the second text store and empties savingPlanCheck, so each plan can
                // be queued again once per hour.
                TraceSQL.resetTextV2();
                Logger.sysout("===== TraceSQL.resetText()");

                savingPlanCheck.clear();

                if ((ora_opt & 2) != 0) {
                    Logger.sysout("sqlIdHashMap clear.  Count: " + sqlIdHashMap.size());
                    sqlIdHashMap.clear();
                    sqlIdPlanHashMap.clear();

                    if ((ora_opt & 4) != 0) {
                        Logger.sysout("sqlIdParamMap clear.  Count: " + sqlIdParamMap.size());
                        sqlIdParamMap.clear();
                    }
                }
            }
        } else
            do_reset = true;


        long intervalTime = (p.time - last_time) / 1000;

        String strTime = "";

        if (lock_opt) {
            TagCountPack tc_lock = new TagCountPack();
            tc_lock.time = p.time;
            tc_lock.category = "db_oracle_lockinfo";
            tc_lock.putTag("oname", DbInfo.oname);
            // Unlike the other process method, the lock tag pack here carries _no_5m_hour_.
            tc_lock.putTag("_no_5m_hour_", 0L);

            ListValue tc_inst_no = new ListValue();
            ListValue tc_lock_type = new ListValue();
            ListValue tc_waiter_sid = new ListValue();
            ListValue tc_waiter_mode = new ListValue();
            ListValue tc_holder_sid = new ListValue();
            ListValue tc_holder_mode = new ListValue();
            ListValue tc_id1 = new ListValue();
            ListValue tc_id2 = new ListValue();

            final DbLockInfoPack lockInfoPack = new DbLockInfoPack();
            lockInfoPack.time = p.time;
            lockInfoPack.oid = p.oid;
            lockInfoPack.pcode = p.pcode;

            last_time = p.time;
            SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
            strTime = sdfDate.format(p.time);
            lockCount = 0;
            holderPidList.clear();

            // Here the timing cut-off does not break out; it only stops timing. Since
            // debugbeginend is then off, no begin line is logged.
            if (debugbeginend2) {
                debugStr = "Lock(" + inst_no + "): ";
                if (debugtiming2) {
                    if (debugtimingperiod > 0) {
                        if (debugtimingperiod++ > 20) {
                            debugbeginend = false;
                            debugbeginend2 = false;
                            debugtiming = false;
                            debugtiming2 = false;
                            debugdetail = false;
                        } else
                            timeElapse = System.currentTimeMillis();
                    } else
                        timeElapse = System.currentTimeMillis();
                }
                if (debugbeginend)
                    Logger.printlnf("WA904", "OraActive Session lock begin");
            } else
                debugStr = "[" + strTime + "] Lock(" + inst_no + "): ";
            DaoProxy.read1(sqlLock, new H2<String, ResultSet>() {
                public void process(String dummydbname, ResultSet rs) throws Exception {
                    IntMapValue row = new IntMapValue();
                    int waiter_pid = rs.getInt(2);
                    int holder_pid = rs.getInt(4);
                    holderPidList.add(holder_pid);
                    debugStr = debugStr + rs.getString(1) + ":" + waiter_pid + ":" + holder_pid  + ", ";

                    String lock_type = rs.getString(1);
                    if (lock_type == null)
                        lock_type = "";

                    row.put(DbLockInfoPack.Oracle.inst_no, inst_no);
                    row.put(DbLockInfoPack.Oracle.lock_type, lock_type);
                    row.put(DbLockInfoPack.Oracle.waiter_pid, waiter_pid);
                    row.put(DbLockInfoPack.Oracle.waiter_mode, rs.getByte(3));
                    row.put(DbLockInfoPack.Oracle.holder_pid, holder_pid);
                    row.put(DbLockInfoPack.Oracle.holder_mode, rs.getByte(5));
                    row.put(DbLockInfoPack.Oracle.id1, rs.getInt(6));
                    row.put(DbLockInfoPack.Oracle.id2, rs.getInt(7));
                    lockInfoPack.add("", row);

                    tc_inst_no.add(inst_no);
                    tc_lock_type.add(lock_type);
                    tc_waiter_sid.add(waiter_pid);
                    tc_waiter_mode.add(rs.getByte(3));
                    tc_holder_sid.add(holder_pid);
                    tc_holder_mode.add(rs.getByte(5));
                    tc_id1.add(rs.getInt(6));
                    tc_id2.add(rs.getInt(7));

                    lockCount++;
                }
            });

            tc_lock.put("inst_no", tc_inst_no);
            tc_lock.put("lock_type", tc_lock_type);
            tc_lock.put("waiter_sid", tc_waiter_sid);
            tc_lock.put("waiter_mode", tc_waiter_mode);
            tc_lock.put("holder_sid", tc_holder_sid);
            tc_lock.put("holder_mode", tc_holder_mode);
            tc_lock.put("id1", tc_id1);
            tc_lock.put("id2", tc_id2);

            if (debugbeginend2) {
                if (debugtiming2) {
                    timeElapse = System.currentTimeMillis() - timeElapse;
                }
                Logger.printlnf("WA905",
                        "OraActive Session lock end : " + debugStr + (debugtiming2 ? "  elapse: " + timeElapse : ""));
            }
            if (lockCount > 0) {
                if (!debugbeginend2)
                    Logger.sysout(debugStr);
                DataPackSender.send(lockInfoPack);
                DataPackSender.send(tc_lock);
            }
        }

        p.put("", DbRealCounterPack.Oracle.lock_wait_sessions, lockCount);
        // tcList[0] receives the instance-wide counts.
        tcList[0].put("lock_wait_sessions", lockCount);

        // PQ
        DbPqInfoPack pqInfoPack = new DbPqInfoPack();
        pqInfoPack.time = p.time;
        pqInfoPack.oid = p.oid;
        pqInfoPack.pcode = p.pcode;

        TagCountPack tc_pq = new TagCountPack();
        tc_pq.time = p.time;
        tc_pq.category = "db_oracle_pq_tree";
        tc_pq.putTag("oname", DbInfo.oname);
        tc_pq.putTag("_no_5m_hour_", 0L);

        ListValue tc_pq_sid = new ListValue();
        ListValue tc_pq_qcsid = new ListValue();
        ListValue tc_pq_qcinst_id = new ListValue();

        pqCount = 0;
        debugStr = "PQInfo : ";
        if (debugbeginend) {
            Logger.printlnf("WA904", "OraActive Session PQ begin");
            if (debugtiming)
                timeElapse = System.currentTimeMillis();
        }
        DaoProxy.read1(sqlPQ, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                IntMapValue row = new IntMapValue();

                int sid = rs.getInt(1);
                int qcsid = rs.getInt(2);

                holderPidList.add(sid);
                row.put(DbPqInfoPack.sid, sid);
                row.put(DbPqInfoPack.qcsid, qcsid);
                row.put(DbPqInfoPack.qcinst_id, rs.getInt(3));

                tc_pq_sid.add(sid);
                tc_pq_qcsid.add(qcsid);
                tc_pq_qcinst_id.add(rs.getInt(3));

                debugStr = debugStr + qcsid + ":" + sid + ", ";

                pqInfoPack.add("", row);
                pqCount++;
            }
        });

        tc_pq.put("sid", tc_pq_sid);
        tc_pq.put("qcsid", tc_pq_qcsid);
        tc_pq.put("qcinst_id", tc_pq_qcinst_id);

        if (debugbeginend) {
            if (debugtiming)
                timeElapse = System.currentTimeMillis() - timeElapse;
            Logger.printlnf("WA905",
                    "OraActive Session PQ end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
        }
        if (pqCount > 0) {
            if (!debugbeginend)
                Logger.sysout(debugStr);
            DataPackSender.send(pqInfoPack);
            DataPackSender.send(tc_pq);
        }

        p.put("", DbRealCounterPack.Oracle.pq_sessions, pqCount);
        tcList[0].put("pq_sessions", pqCount);

        // ACTIVESESSION
        Iterator<Integer> it = holderPidList.iterator();
        String holderPid = "";
        holderPidParam.clear();
        // Same clause as in the other method: one "?" and one type-2 parameter per listed sid, or
        // an empty string when the list is empty.
        if (it.hasNext()) {

            holderPid += " or s.sid in (";
            while (true) {
                holderPid += '?';
                final DaoProxy.sqlParam param = new DaoProxy.sqlParam();
                param.type = 2;
                param.n = it.next();
                holderPidParam.add(param);
                if (it.hasNext()) {
                    holderPid += ',';
                } else
                    break;
            }
            holderPid += ')';
        }

        if ((ora_opt & 2) != 0) {
            sqlActiveSessionLast = sqlActiveSession_S1 + holderPid + sqlActiveSession2;
        } else if ((ora_opt & 1) == 0) {
            sqlActiveSessionLast = sqlActiveSession_P1 + holderPid + sqlActiveSession2;
        } else {
            sqlActiveSessionLast = sqlActiveSession + holderPid + sqlActiveSession2;
        }

        if (first == 1) {
            first++;
            Logger.sysout(sqlActiveSessionLast);
        }

        final DbActiveSessionPack actPack = new DbActiveSessionPack();
        actPack.time = p.time;
        actPack.oid = p.oid;
        actPack.pcode = p.pcode;

        TagCountPack tc = new TagCountPack();
        tc.time = p.time;
        tc.category = "db_oracle_active_session";
        tc.putTag("oname", DbInfo.oname);
        tc.putTag("_no_5m_hour_", 0L);
        tc.putTag("!rectype", 2L); // version 2

        debugtime = 0;
        if (debugbeginend2) {
            if (debugbeginend)
                Logger.printlnf("WA906", "OraActive Session list begin");
            debugStr = "Session: ";
            if (debugtiming2)
                timeElapse = System.currentTimeMillis();
        } else
            debugStr = "[" + strTime + "] Session: ";
        // A non-null map makes getActiveSession record the largest last_call_et seen per database
        // name.
        Map<String,Integer> elapse_time_map = new HashMap<String, Integer>();
        getActiveSession(p.time, holderPidParam, actPack, intervalTime, true, tc, elapse_time_map);

        // Runs only for multitenant databases. Each tcList entry whose dbName tag matches a key
        // gets that database's maximum, and tcList[0] gets the maximum over all databases.
        // Example: {PDB1=30, PDB2=5} puts 30 and 5 on the matching entries and 30 on tcList[0].
        Iterator<String> keys = elapse_time_map.keySet().iterator();
        while (keys.hasNext()) {
            String db = keys.next();
            int max_elapse_time = elapse_time_map.get(db);
            if( isPdb ) {
                for (int i = 0; i < tcList.length; i++) {
                    if( db.equals(tcList[i].getTagString("dbName"))) {
                        tcList[i].put("max_elapse_time", max_elapse_time);
                    }
                }
                tcList[0].put("max_elapse_time", Collections.max(elapse_time_map.values()).intValue());
            }
        }

        if (debugbeginend2) {
            if (debugtiming2)
                timeElapse = System.currentTimeMillis() - timeElapse;
            Logger.printlnf("WA907",
                    "OraActive Session list end : " + debugStr + (debugtiming2 ? "  elapse: " + timeElapse : ""));
        } else
            Logger.sysout(debugStr);

        DataTextAgent.getInstance().flush();

        DataPackSender.send(actPack);
        DataPackSender.send(tc);

        // The five-minute flush here sends only DbSqlStatPack; send_TC runs in the block below.
        long lFive = DateUtil.getFiveMinUnit(p.time);
        if (lFive > lLastSqlStat) {
            lLastSqlStat = lFive;
            if (debugtiming)
                timeElapse = System.currentTimeMillis();

            String[] keyNames = sqlStatsMap.keyArray();
            send(keyNames, (short) 1, 'B', p.time);
            send(keyNames, (short) 2, 'U', p.time);
            send(keyNames, (short) 3, 'H', p.time);
            send(keyNames, (short) 4, 'P', p.time);
            send(keyNames, (short) 5, 'M', p.time);
            send(keyNames, (short) 6, 'O', p.time);

            if (sqlStatsMapIdx == 0) {
                sqlStatsMapIdx = 1;
                sqlStatsMap = sqlStatsMap1;
            } else {
                sqlStatsMapIdx = 0;
                sqlStatsMap = sqlStatsMap0;
            }
            sqlStatsMap.clear();
        }

        // send_TC schedule: minute units when sqlstat_send_interval is 1, otherwise five-minute
        // units. Once p.time reaches a later unit than lLastSqlStat_v2, send_TC runs and sshKeyMap
        // is cleared, so each tag-count pack covers one unit.
        long lTime = DateUtil.getFiveMinUnit(p.time);
        if (sqlstat_send_interval == 1)
            lTime = DateUtil.getMinUnit(p.time); // 1 분
        if (lTime > lLastSqlStat_v2) {
            lLastSqlStat_v2 = lTime;
            ndebugsqlstatcnt = 0;

            if (debugtiming)
                timeElapse = System.currentTimeMillis();

            send_TC(p.time);

            if (debugtiming)
                timeElapse = System.currentTimeMillis() - timeElapse;

            Logger.sysout("===== Sql Stat: cnt (" + ndebugsqlstatcnt + ")  time : " + p.time
                    + (debugtiming ? "  elapse: " + timeElapse : ""));
            sshKeyMap.clear();
        }
    }

    /**
     * Runs the prepared session query and turns each row into a DbActiveSessionPack row and
     * tag-count list entries. It computes statistic and CPU deltas against the previous snapshot,
     * feeds the SQL stats, and sends sesstat, plan-change and xview tag packs. bPeriod true is the
     * regular cycle using the sessionsMap buffers; false uses the req buffers and adds no SQL
     * stats. elapse_time_map may be null. sqlParam1 must match the markers in
     * sqlActiveSessionLast.
     */
    public static void getActiveSession(long ptime, LinkedList<DaoProxy.sqlParam> sqlParam1, DbActiveSessionPack actPack, final long intervalTime, boolean bPeriod, TagCountPack tc, final Map<String, Integer> elapse_time_map) {
	
		xview_sid = new ListValue();
		xview_con_name = new ListValue();
		xview_machine = new ListValue();
		xview_module = new ListValue();
		xview_program = new ListValue();
		xview_sql_hash = new ListValue();
		xview_sql_id = new ListValue();
		xview_schemaname = new ListValue();
		xview_elapse_time = new ListValue();
		xview_serial = new ListValue();
		
		// Swap at entry: last cycle's buffer becomes prevSessionsMap. The other buffer, cleared at
		// the end of the last periodic call, takes this cycle's rows.
		if(bPeriod) {
	    	if (sessionsMapIdx == 0) {
	    		sessionsMapIdx = 1;
	    		currSessionsMap = sessionsMap1;
	    		prevSessionsMap = sessionsMap0;
	    	}
	    	else { 
	    		sessionsMapIdx = 0;
	    		currSessionsMap = sessionsMap0;
	    		prevSessionsMap = sessionsMap1;
	    	}
		}
		else {
	    	// A request call returns at once when either snapshot is under one second old, leaving
	    	// both snapshots untouched. The xview lists above have already been replaced by then.
	    	if((ptime - reqPrevSessionTime) < 1000) {
	    		return;	    		
	    	}
	    	if((ptime - prevSessionTime) < 1000) {
	    		return;	    		
	    	}
	    	if (reqSessionsMapIdx == 0) {
	    		reqSessionsMapIdx = 1;
	    		reqCurrSessionsMap = reqSessionsMap1;
	    		reqPrevSessionsMap = reqSessionsMap0;
	    	}
	    	else { 
	    		reqSessionsMapIdx = 0;
	    		reqCurrSessionsMap = reqSessionsMap0;
	    		reqPrevSessionsMap = reqSessionsMap1;
	    	}
			
		}
    	activeSessionSidList.clear();
		
		session2Map.clear();
	
		sqlIdParam.clear();
		
		skipped = false;
		
		ListValue tc_con_id = new ListValue();
		ListValue tc_db = new ListValue();
		ListValue tc_saddr = new ListValue();
		ListValue tc_sid = new ListValue();
		ListValue tc_serial = new ListValue();
		ListValue tc_username = new ListValue();
		ListValue tc_command = new ListValue();
		ListValue tc_taddr = new ListValue();
		ListValue tc_lockwait = new ListValue();
		ListValue tc_status = new ListValue();
		ListValue tc_schemaname = new ListValue();
		ListValue tc_osuser = new ListValue();
		ListValue tc_spid = new ListValue();
		ListValue tc_cpu_used = new ListValue();
		ListValue tc_cpu_usage = new ListValue();
		ListValue tc_process = new ListValue();
		ListValue tc_machine = new ListValue();
		ListValue tc_port = new ListValue();
		ListValue tc_terminal = new ListValue();
		ListValue tc_program = new ListValue();
		ListValue tc_type = new ListValue();
		ListValue tc_sql_address = new ListValue();
		ListValue tc_sql_hash_value = new ListValue();
		ListValue tc_sql_id = new ListValue();
		ListValue tc_sql_child_number = new ListValue();
		ListValue tc_sql_exec_start = new ListValue();
		ListValue tc_sql_exec_id = new ListValue();
		ListValue tc_prev_sql_addr = new ListValue();
		ListValue tc_prev_hash_value = new ListValue();
		ListValue tc_prev_sql_id = new ListValue();
		ListValue tc_prev_child_number = new ListValue();
		ListValue tc_prev_exec_start = new ListValue();
		ListValue tc_prev_exec_id = new ListValue();
		ListValue tc_plsql_entry_object_id = new ListValue();
		ListValue tc_plsql_entry_subprogram_id = new ListValue();
		ListValue tc_plsql_object_id = new ListValue();
		ListValue tc_plsql_subprogram_id = new ListValue();
		ListValue tc_module = new ListValue();
		ListValue tc_action = new ListValue();
		ListValue tc_client_info = new ListValue();
		ListValue tc_row_wait_obj = new ListValue();
		ListValue tc_row_wait_file = new ListValue();
		ListValue tc_row_wait_block = new ListValue();
		ListValue tc_row_wait_row = new ListValue();
		ListValue tc_logon_time = new ListValue();
		ListValue tc_last_call_et = new ListValue();
		ListValue tc_pdml_status = new ListValue();
		ListValue tc_pddl_status = new ListValue();
		ListValue tc_pq_status = new ListValue();
		ListValue tc_client_identifier = new ListValue();
		ListValue tc_blocking_session_status = new ListValue();
		ListValue tc_blocking_instance = new ListValue();
		ListValue tc_blocking_session = new ListValue();
		ListValue tc_final_blocking_session_status = new ListValue();
		ListValue tc_final_blocking_instance = new ListValue();
		ListValue tc_final_blocking_session = new ListValue();
		ListValue tc_seq = new ListValue();
		ListValue tc_event_no = new ListValue();
		ListValue tc_event = new ListValue();
		ListValue tc_p1 = new ListValue();
		ListValue tc_p2 = new ListValue();
		ListValue tc_p3 = new ListValue();
		ListValue tc_wait_class = new ListValue();
		ListValue tc_wait_time = new ListValue();
		ListValue tc_seconds_in_wait = new ListValue();
		ListValue tc_state = new ListValue();
		ListValue tc_service_name = new ListValue();
		ListValue tc_inst_id  = new ListValue();
		
		ListValue tc_undo_segid = new ListValue();
		ListValue tc_undo_blk = new ListValue();
		ListValue tc_undo_rec = new ListValue();
		ListValue tc_sql_hash		= new ListValue();	
		ListValue tc_prev_sql_hash = new ListValue();
		ListValue tc_plan_hash_value = new ListValue();		
		ListValue tc_prev_plan_hash_value = new ListValue();		
		
		// The callback runs once per session row. Dropped rows return early and add nothing to any
		// list or pack.
		DaoProxy.read1Param(sqlActiveSessionLast, sqlParam1, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int sid = rs.getInt("sid");
				int serial = rs.getInt("serial#");
				String module = rs.getString("module");
				if(module == null) module = "";
				// skip the agent's own session, recognized by its module name
				if(skip_valvadex) {
					// Trace: while skip_sid is 0, the first row with module ValvaDex3D# records
					// its sid and serial# and is dropped. Later, a row with that sid and serial#
					// is dropped. The same sid with another serial# is a different session, so
					// skip_sid is cleared and the row is kept.
					if(skip_sid == 0) {
						if("ValvaDex3D#".equals(module)) {
							skip_sid = sid;
							DbInfo.skip_sid = sid;
							skip_serial = serial;
							skipped = true;
							Logger.sysout("skip valvadex session sid: " + sid + " , serial#: " + serial);
							return;
						}
					}
					else {
						if(sid == skip_sid) {
							if(serial == skip_serial) {
								skipped = true;
								return;
							}
							else {
								skip_sid = 0;
								DbInfo.skip_sid = 0;
							}
						}
					}
				}
				// Only the first row for a sid counts in one snapshot. The sid list is checked,
				// since without (ora_opt & 1) currSessionsMap is filled only after the loop.
				if(bPeriod) {
					if(activeSessionSidList.contains(sid)) {
						if(debugdupsid) {
							Logger.printlnf("WA940", "Oracle sid dup skip. sid: " + sid);
						}
						return;						
					}
				}
				else {
					if(activeSessionSidList.contains(sid)) {
						if(debugdupsid) {
							Logger.printlnf("WA940a", "Oracle sid dup skip. sid: " + sid);
						}
						return;						
					}
					
				}
				activeSessionSidList.add(sid);
				
				String dbname;
				
				IntMapValue row = new IntMapValue();

				// The container name column exists only in the multitenant query text.
				if (isPdb) {
					dbname = rs.getString("name");
					if(dbname==null) dbname = "";
				}
				else dbname = "";
				String waitEvent = rs.getString("event");
				if(waitEvent == null) waitEvent = "";
				int lastCallEt = rs.getInt("last_call_et");
				// A negative last_call_et is clamped to 0 before any use.
				if(lastCallEt < 0) lastCallEt = 0;
				long sqlHashValue = rs.getLong("sql_hash_value");
				tc_sql_hash		.add(sqlHashValue);
				String sqlText;
				String prevSqlText;
				
				// Only the full and P1 forms select SQL text. In the S1 form the text is fetched
				// after the loop.
				if((ora_opt & 2) == 0) {
					sqlText = rs.getString("sql_fulltext");
					prevSqlText = rs.getString("prev_sql_text");
					
					if (sqlText == null) sqlText = "";
					if (prevSqlText == null) prevSqlText = "";
				}
				else {
					sqlText = "";
					prevSqlText = "";					
				}

				
				debugStr += sid + " ";
				
				int con_id = rs.getInt("con_id");
				String saddr = rs.getString("saddr");
				if(saddr == null) saddr = "";
				String username = rs.getString("username");
				if(username == null) username = "";
				int command = rs.getInt("command");
				String taddr = rs.getString("taddr");
				if(taddr == null) taddr = "";
				String lockwait = rs.getString("lockwait");
				if(lockwait == null) lockwait = "";
				
				row.put(DbActiveSessionPack.Oracle.con_id, con_id);
				row.put(DbActiveSessionPack.Oracle.db, dbname);
				row.put(DbActiveSessionPack.Oracle.saddr, saddr);
				row.put(DbActiveSessionPack.Oracle.sid, sid);
				row.put(DbActiveSessionPack.Oracle.serial, serial);
				row.put(DbActiveSessionPack.Oracle.username, username);
				row.put(DbActiveSessionPack.Oracle.taddr, taddr);
				row.put(DbActiveSessionPack.Oracle.lockwait, lockwait);
				
				// On version 11 and later the command number is replaced by its name from
				// commandList.
				if(OraInfo.versionMajor >= 11) {
					String s_command = commandList.get(command);
					
					row.put(DbActiveSessionPack.Oracle.command, s_command);
					tc_command.add(s_command);
				}
				else {
					row.put(DbActiveSessionPack.Oracle.command, command);
					tc_command.add(command);
				}
				
				
				tc_con_id.add(con_id);
				tc_db.add(dbname);
				tc_saddr.add(saddr);
				tc_sid.add(sid);
				tc_serial.add(serial);
				tc_username.add(username);
				tc_taddr.add(taddr);
				tc_lockwait.add(lockwait);
				
				String strValue;
				byte byteValue;
				
				strValue = rs.getString("status");
				if (strValue == null) strValue = "";
				// Status goes into the pack as a byte (ACTIVE 1 to SNIPED 5, 0 otherwise) but into
				// the tag list as the original string.
				if (strValue.equals("ACTIVE")) {
					byteValue = 1;
				} else if (strValue.equals("INACTIVE")) {
					byteValue = 2;
				} else if (strValue.equals("KILLED")) {
					byteValue = 3;
				} else if (strValue.equals("CACHED")) {
					byteValue = 4;
				} else if (strValue.equals("SNIPED")) {
					byteValue = 5;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Oracle.status, byteValue);
				tc_status.add(strValue);
				
				String schemaName = rs.getString("schemaname");
				if (schemaName == null) schemaName = "";
				row.put(DbActiveSessionPack.Oracle.schemaname, schemaName);
				tc_schemaname.add(schemaName);
				String osUser = rs.getString("osuser");
				if (osUser == null) osUser = "";
				row.put(DbActiveSessionPack.Oracle.osuser, osUser);
				tc_osuser.add(osUser);
				int spid = rs.getInt("spid");
				row.put(DbActiveSessionPack.Oracle.spid, spid);
				tc_spid.add(spid);
				
				// Process figures exist only when ProcessInfoMap has an entry for this spid;
				// otherwise those fields are absent from the row.
				if(use_xos) {
					ProcessInfoMap.ProcessInfo pi = ProcessInfoMap.get(spid);
					if(pi != null) {
						row.put(DbActiveSessionPack.Oracle.cpu_xos, pi.cpu);
						row.put(DbActiveSessionPack.Oracle.rss_xos, pi.rss);
						row.put(DbActiveSessionPack.Oracle.pss_xos, pi.pss);
						row.put(DbActiveSessionPack.Oracle.ioread_xos, pi.ioread);
						row.put(DbActiveSessionPack.Oracle.iowrite_xos, pi.iowrite);
					}
				}

				
				String process = rs.getString("process");
				String terminal	= rs.getString("terminal");
				if (process == null) process = "";
				if (terminal == null) terminal = "";
				row.put(DbActiveSessionPack.Oracle.process, process);
				String machine = rs.getString("machine");
				if (machine == null) machine = "";
				row.put(DbActiveSessionPack.Oracle.machine, machine);
				row.put(DbActiveSessionPack.Oracle.terminal, rs.getString("terminal"));
				String program = rs.getString("program");
				if (program == null) program = "";
				row.put(DbActiveSessionPack.Oracle.program, program);
				tc_process.add(process);
				tc_machine.add(machine);
				tc_terminal.add(terminal);
				tc_program.add(program);

				strValue = rs.getString("type");
				if (strValue == null) strValue = "";
				// Type byte: USER 1, BACKGROUND 2, RECURSIVE 3, anything else 0. The same byte
				// goes to both outputs.
				if (strValue.equals("USER")) {
					byteValue = 1;
				} else if (strValue.equals("BACKGROUND")) {
					byteValue = 2;
				} else if (strValue.equals("RECURSIVE")) {
					byteValue = 3;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Oracle.type, byteValue);
				tc_type.add(byteValue);
		
				String sql_address  = rs.getString("sql_address");
				if (sql_address == null) sql_address = "";
		
				long sql_hash_value = rs.getLong("sql_hash_value");
				
				String prev_sql_addr  = rs.getString("prev_sql_addr");
				if(prev_sql_addr == null) prev_sql_addr = "";
 
				long prev_hash_value  = rs.getLong("prev_hash_value");

				row.put(DbActiveSessionPack.Oracle.sql_address, sql_address);
				row.put(DbActiveSessionPack.Oracle.sql_hash_value, sql_hash_value);
				
				
				// Plan columns exist only in the S1 text. Other forms use 0, which keeps the plan
				// and bind block below from running.
				long plan_hash_value = (ora_opt & 2) != 0 ? rs.getLong("plan_hash_value") : 0L;
				long prev_plan_hash_value = (ora_opt & 2) != 0 ? rs.getLong("prev_plan_hash_value") : 0L;
				
				String sql_id	= rs.getString("sql_id");
				if (sql_id == null) sql_id = "";
				row.put(DbActiveSessionPack.Oracle.sql_id, sql_id);
			
				int sql_child_number = rs.getInt("sql_child_number");
				row.put(DbActiveSessionPack.Oracle.sql_child_number, sql_child_number);
				
				row.put(DbActiveSessionPack.Oracle.prev_sql_addr, prev_sql_addr);
				row.put(DbActiveSessionPack.Oracle.prev_hash_value, prev_hash_value);
	            
				String prev_sql_id	= rs.getString("prev_sql_id");
				if (prev_sql_id == null) prev_sql_id = "";
				row.put(DbActiveSessionPack.Oracle.prev_sql_id, prev_sql_id);
				
				int prev_child_number = rs.getInt("prev_child_number");
				row.put(DbActiveSessionPack.Oracle.prev_child_number, prev_child_number);
		
				
				//saving bind
				if(!username.equals("SYS") && sql_hash_value != 0 && plan_hash_value != 0) {
					// Reached only for non-SYS rows whose sql hash and plan hash are both nonzero.
					// Plans and binds are queued only for calls running at least five seconds,
					// while plan changes are checked on every such row.
					if(lastCallEt >= 5) {						
						if(!savingPlanCheck.containsKey(plan_hash_value) && savingPlan) {
							savingPlanCheck.put(plan_hash_value, 0);
							SavingPlan sp = new SavingPlan(); 
							sp.child_number = sql_child_number;
							sp.plan_hash_value = plan_hash_value;
							sp.sql_hash_value = sql_hash_value;
							savingPlanList.add(sp);
						}
						
						if(savingBind) {
							// Example: child 1 and sql hash value 0x1234 give key 0x100001234, so
							// each child cursor of a statement has its own key.
							long bindCheckKey = (long) sql_child_number << 32 | sql_hash_value;
							
							if(!bindCheckMap.containsKey(bindCheckKey)) {							
				                bindCheckMap.put(bindCheckKey, 0);
				                bindCheckList.add(bindCheckKey);
				            }
						}						
					}
					
					if(savingPlan) { //plan change
						long planChangeKey = (long) sql_child_number << 32 | sql_hash_value;
						// A change is reported only when an earlier plan is on record for this key
						// and differs from the current one. Both the old and new plans are queued
						// if the new plan hash was not queued yet. The current plan is then stored
						// in either case.
						if(planChangeCheckMap.get(planChangeKey) != null) {
							long check_prev_plan_hash_value = planChangeCheckMap.get(planChangeKey);
							if(check_prev_plan_hash_value != plan_hash_value) {
								TagCountPack tc = new TagCountPack();
								tc.time = ptime;
								tc.putTag("oname", DbInfo.oname);
								tc.category = "db_oracle_plan_change";
								tc.putTag("sql_hash_value", sql_hash_value);	
								tc.put("before_plan_hash_value", check_prev_plan_hash_value);
								tc.put("after_plan_hash_value", plan_hash_value);
								tc.put("child_number", sql_child_number);
								tc.put("program", program);
								tc.put("sid", sid);
								tc.put("sql_id", sql_id);
								tc.put("user", username);
								
								DataPackSender.send(tc);
								
								if(!savingPlanCheck.containsKey(plan_hash_value)) {
									savingPlanCheck.put(plan_hash_value, null);
									
									SavingPlan sp = new SavingPlan(); 
									sp.child_number = sql_child_number;
									sp.plan_hash_value = check_prev_plan_hash_value;
									sp.sql_hash_value = sql_hash_value;
									
									savingPlanList.add(sp);
									
									SavingPlan p_sp = new SavingPlan();
									p_sp.child_number = sql_child_number;
									p_sp.plan_hash_value = plan_hash_value;
									p_sp.sql_hash_value = sql_hash_value;
									
									savingPlanList.add(p_sp);
								}
							}
						}
						
						planChangeCheckMap.put(planChangeKey, plan_hash_value);								
					}
				}
				
				
				tc_sql_address.add(sql_address);
				tc_sql_hash_value.add(sql_hash_value);
				tc_sql_id.add(sql_id);
				tc_sql_child_number.add(sql_child_number);				
				tc_prev_sql_addr.add(prev_sql_addr);
				tc_prev_hash_value.add(prev_hash_value);
				tc_prev_sql_id.add(prev_sql_id);				
				tc_prev_child_number.add(prev_child_number);
		
				
				// S1 form: ids with no cached hash are queued for the text query after the loop.
				// The map returns null for an unknown id, and unboxing that null throws; the catch
				// turns it into 0. A cached hit is written back with the same value.
				if((ora_opt & 2) != 0) {
					if(sql_id != null && !sql_id.isEmpty()) {
						int intValue;
						try {
							intValue = sqlIdHashMap.get(sql_id);
						}catch(Exception e) {
							intValue = 0;
						} 
						if(intValue == 0) {
							DaoProxy.sqlParam param = new DaoProxy.sqlParam();
							param.type = 1;
							param.str = sql_id;
							sqlIdParam.add(param);
						}
						else {
							sqlIdHashMap.put(sql_id, intValue);
						}
					}
					
					if(prev_sql_id != null && !prev_sql_id.isEmpty()) {
						int intValue;
						try {
							intValue = sqlIdHashMap.get(prev_sql_id);
						}catch(Exception e) {
							intValue = 0;
						} 
						if(intValue == 0) {
							DaoProxy.sqlParam param = new DaoProxy.sqlParam();
							param.type = 1;
							param.str = prev_sql_id;
							sqlIdParam.add(param);
						}
						else {
							sqlIdHashMap.put(prev_sql_id, intValue);
						}
					}
				}

				String action = rs.getString("action");
				if (action == null) action = "";

				String client_info = rs.getString("client_info");
				if (client_info == null) client_info = "";

				int row_wait_obj  = rs.getInt("row_wait_obj#");
				int row_wait_file  = rs.getInt("row_wait_file#");
				int row_wait_block = rs.getInt("row_wait_block#");
				int row_wait_row = rs.getInt("row_wait_row#");

				String logon_time = rs.getString("logon_time");
				if (logon_time == null) logon_time = "";

				row.put(DbActiveSessionPack.Oracle.module, module);
				row.put(DbActiveSessionPack.Oracle.action, action);
				row.put(DbActiveSessionPack.Oracle.client_info, client_info);
				row.put(DbActiveSessionPack.Oracle.row_wait_obj, row_wait_obj);
				row.put(DbActiveSessionPack.Oracle.row_wait_file, row_wait_file);
				row.put(DbActiveSessionPack.Oracle.row_wait_block, row_wait_block);
				row.put(DbActiveSessionPack.Oracle.row_wait_row, row_wait_row);
				row.put(DbActiveSessionPack.Oracle.logon_time, logon_time);

				row.put(DbActiveSessionPack.Oracle.last_call_et, lastCallEt);				

				tc_module.add(module);
				tc_action.add(action);
				tc_client_info.add(client_info);
				tc_row_wait_obj.add(row_wait_obj);
				tc_row_wait_file.add(row_wait_file);
				tc_row_wait_block.add(row_wait_block);
				tc_row_wait_row.add(row_wait_row);
				tc_logon_time.add(logon_time);
				tc_last_call_et.add(lastCallEt);
				
				// Keeps the largest last_call_et per database name. Outside a multitenant database
				// all rows use the empty name.
				if(elapse_time_map != null) {
					elapse_time_map.put(dbname, Math.max(elapse_time_map.getOrDefault(dbname, 0) , lastCallEt));
				}
		
				// pdml, pddl and pq status share one mapping: ENABLED 1, DISABLED 2, FORCED 3,
				// anything else 0.
				strValue = rs.getString("pdml_status");
				if (strValue == null) strValue = "";
				if (strValue.equals("ENABLED")) {
					byteValue = 1;
				} else if (strValue.equals("DISABLED")) {
					byteValue = 2;
				} else if (strValue.equals("FORCED")) {
					byteValue = 3;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Oracle.pdml_status, byteValue);
				tc_pdml_status.add(byteValue);
				
				strValue = rs.getString("pddl_status");
				if (strValue == null) strValue = "";
				if (strValue.equals("ENABLED")) {
					byteValue = 1;
				} else if (strValue.equals("DISABLED")) {
					byteValue = 2;
				} else if (strValue.equals("FORCED")) {
					byteValue = 3;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Oracle.pddl_status, byteValue);
				tc_pddl_status.add(byteValue);
				
				strValue = rs.getString("pq_status");
				if (strValue == null) strValue = "";
				if (strValue.equals("ENABLED")) {
					byteValue = 1;
				} else if (strValue.equals("DISABLED")) {
					byteValue = 2;
				} else if (strValue.equals("FORCED")) {
					byteValue = 3;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Oracle.pq_status, byteValue);
				tc_pq_status.add(byteValue);
		
				String client_identifier = rs.getString("client_identifier");
				if (client_identifier == null) client_identifier = "";
				
				String blocking_session_status = rs.getString("blocking_session_status");
				if(blocking_session_status == null) blocking_session_status = "";
				
				int blocking_instance = rs.getInt("blocking_instance");
				int blocking_session = rs.getInt("blocking_session");
				
				int seq = rs.getInt("seq#");
				int event = rs.getInt("event#");
				
				String p1 = rs.getString("p1");
				if(p1 == null) p1 = "";
				String p2 = rs.getString("p2");
				if(p2 == null) p2 = "";
				String p3 = rs.getString("p3");
				if(p3 == null) p3 = "";
				int wait_class = rs.getInt("wait_class#");
				int wait_time = rs.getInt("wait_time");
				int seconds_in_wait = rs.getInt("seconds_in_wait");
				
				row.put(DbActiveSessionPack.Oracle.client_identifier, client_identifier);
				row.put(DbActiveSessionPack.Oracle.blocking_session_status, blocking_session_status);
				row.put(DbActiveSessionPack.Oracle.blocking_instance, blocking_instance);
				row.put(DbActiveSessionPack.Oracle.blocking_session, blocking_session);
				row.put(DbActiveSessionPack.Oracle.seq, seq);
				row.put(DbActiveSessionPack.Oracle.event_no, event);
				row.put(DbActiveSessionPack.Oracle.event, waitEvent);
				row.put(DbActiveSessionPack.Oracle.p1, p1);
				row.put(DbActiveSessionPack.Oracle.p2, p2);
				row.put(DbActiveSessionPack.Oracle.p3, p3);
				row.put(DbActiveSessionPack.Oracle.wait_class, wait_class);
				row.put(DbActiveSessionPack.Oracle.wait_time, wait_time);
				row.put(DbActiveSessionPack.Oracle.seconds_in_wait, seconds_in_wait);
				
				tc_client_identifier.add(client_identifier);
				tc_blocking_session_status.add(blocking_session_status);
				tc_blocking_instance.add(blocking_instance);
				tc_blocking_session.add(blocking_session);
				tc_seq.add(seq);
				tc_event_no.add(event);
				tc_event.add(waitEvent);
				tc_p1.add(p1);
				tc_p2.add(p2);
				tc_p3.add(p3);
				tc_wait_class.add(wait_class);
				tc_wait_time.add(wait_time);
				tc_seconds_in_wait.add(seconds_in_wait);
				
				// State byte from wait_time: 0 gives 1, -2 gives 2, -1 gives 3, a positive value
				// gives 4, other negatives give 0.
				int intValue = rs.getInt("wait_time");
				if(intValue == 0)
					byteValue = 1;
				else if(intValue == -2)
					byteValue = 2;
				else if(intValue == -1)
					byteValue = 3;
				else if(intValue > 0)
					byteValue = 4;
				else
					byteValue = 0;
				
				row.put(DbActiveSessionPack.Oracle.state, byteValue);
				
				tc_state.add(byteValue);
				
				String service_name = rs.getString("service_name");
				if (service_name == null) service_name = "";
				row.put(DbActiveSessionPack.Oracle.service_name, service_name);
				tc_service_name.add(service_name);
				tc_inst_id.add(inst_no);
				
				final Session1 prevSession1;
				// Baseline choice: a periodic call uses last cycle's buffer. A request call uses
				// the current periodic buffer when the last periodic snapshot is newer than the
				// last request one, otherwise the previous request buffer.
				if(bPeriod || (prevSessionTime > reqPrevSessionTime)) {
					prevSession1 = (bPeriod ? prevSessionsMap : currSessionsMap).get(sid);
				}
				else {
					prevSession1 = reqPrevSessionsMap.get(sid);
				}
				long delta1 = 0, delta2 = 0, delta3 = 0, delta4 = 0, delta5 = 0,
					delta6 = 0, delta7 = 0, delta8 = 0;
				

			
				// Full form: the statistics arrive in the row, so deltas and the sesstat tag pack
				// are produced here, row by row.
				if((ora_opt & 1) != 0) {
					long stat1 = rs.getLong("stat1");
					long stat2 = rs.getLong("stat2");						
					long stat3 = rs.getLong("stat3");
					long stat4 = rs.getLong("stat4");
					long stat5 = rs.getLong("stat5");
					long stat6 = rs.getLong("stat6");
					long stat7 = rs.getLong("stat7");
					long stat8 = rs.getLong("stat8");
				

					row.put(DbActiveSessionPack.Oracle.stat1_sigma, stat1);
					row.put(DbActiveSessionPack.Oracle.stat2_sigma, stat2);
					row.put(DbActiveSessionPack.Oracle.stat3_sigma, stat3);
					row.put(DbActiveSessionPack.Oracle.stat4_sigma, stat4);
					row.put(DbActiveSessionPack.Oracle.stat5_sigma, stat5);
					row.put(DbActiveSessionPack.Oracle.stat6_sigma, stat6);
					row.put(DbActiveSessionPack.Oracle.stat7_sigma, stat7);
					row.put(DbActiveSessionPack.Oracle.stat8_sigma, stat8);
				
					// Deltas are taken only for the same session, with matching serial#; a new or
					// reused sid reports 0 this cycle. Negative differences are clamped to 0.
					// stat6 and stat8 are reported as their current values, not as differences.
					if (prevSession1!=null && serial == prevSession1.serial) {
						delta1 = (stat1 - prevSession1.stat1);
						if (delta1 < 0) delta1 = 0;
						delta2 = (stat2 - prevSession1.stat2);
						if (delta2 < 0) delta2 = 0;
						delta3 = (stat3 - prevSession1.stat3);
						if (delta3 < 0) delta3 = 0;
						delta4 = (stat4 - prevSession1.stat4);
						if (delta4 < 0) delta4 = 0;
						delta5 = (stat5 - prevSession1.stat5);
						if (delta5 < 0) delta5 = 0;
						
						delta6 = stat6;
						
						delta7 = (stat7 - prevSession1.stat7);
						if (delta7 < 0) delta7 = 0;
						
						delta8 = stat8;					
					}

					row.put(DbActiveSessionPack.Oracle.stat1, delta1);
					row.put(DbActiveSessionPack.Oracle.stat2, delta2);
					row.put(DbActiveSessionPack.Oracle.stat3, delta3);
					row.put(DbActiveSessionPack.Oracle.stat4, delta4);
					row.put(DbActiveSessionPack.Oracle.stat5, delta5);
					row.put(DbActiveSessionPack.Oracle.stat6, delta6);
					row.put(DbActiveSessionPack.Oracle.stat7, delta7);
					row.put(DbActiveSessionPack.Oracle.stat8, delta8);
				
				
					// One db_oracle_sesstat pack is sent per session row.
					TagCountPack tc_ses = new TagCountPack();
					tc_ses.time = ptime;
					tc_ses.category = "db_oracle_sesstat";
					tc_ses.putTag("oname", DbInfo.oname);
					
					tc_ses.put("session logical reads",	delta1);
					tc_ses.put("physical reads",	delta2);
					tc_ses.put("execute count",	delta3);
					tc_ses.put("parse count (hard)",	delta4);
					tc_ses.put("parse count (total)",	delta5);
					tc_ses.put("opened cursors current",			delta6);
					tc_ses.put("db block changes",	delta7);
					tc_ses.put("session pga memory",	delta8);
					tc_ses.put("sid",sid);
					DataPackSender.send(tc_ses);
				
					// Storing the snapshot and removing the sid from the previous buffer marks the
					// session as still present, so it is not reported as vanished.
					if(bPeriod) {
						currSessionsMap.put(sid, new Session1(sid, sqlHashValue, lastCallEt,
							stat1, stat2, stat3, stat4, stat5, stat6, stat7, stat8,
							serial, dbname, machine, module, program, sql_id, schemaName, sqlIdHashMap.get(sql_id) != null ? sqlIdHashMap.get(sql_id) : 0, sqlIdParamMap.get(sql_id)));
						prevSessionsMap.remove(sid);
					}
					else {
						// Request snapshots keep only the numbers needed for deltas.
						reqCurrSessionsMap.put(sid, new Session1(sid, sqlHashValue, lastCallEt,
								stat1, stat2, stat3, stat4, stat5, stat6, stat7, stat8,
								serial, "", "", "", "", "", "", 0, ""));
					}
				}
				
				
				
				int xidusn = rs.getInt("xidusn");
				int used_ublk = rs.getInt("used_ublk");
				int used_urec = rs.getInt("used_urec");
				
				row.put(DbActiveSessionPack.Oracle.undo_segid, xidusn);
				row.put(DbActiveSessionPack.Oracle.undo_blk, used_ublk);
				row.put(DbActiveSessionPack.Oracle.undo_rec, used_urec);
			
				if (OraInfo.version >= 10202) {
					int plsql_entry_object_id = rs.getInt("plsql_entry_object_id");
					int plsql_entry_subprogram_id = rs.getInt("plsql_entry_subprogram_id");
					int plsql_object_id = rs.getInt("plsql_object_id");
					int plsql_subprogram_id = rs.getInt("plsql_subprogram_id");
					row.put(DbActiveSessionPack.Oracle.plsql_entry_object_id, plsql_entry_object_id);
					row.put(DbActiveSessionPack.Oracle.plsql_entry_subprogram_id, plsql_entry_subprogram_id);
					row.put(DbActiveSessionPack.Oracle.plsql_object_id, plsql_object_id);
					row.put(DbActiveSessionPack.Oracle.plsql_subprogram_id, plsql_subprogram_id);
	
					tc_plsql_entry_object_id.add(plsql_entry_object_id);
					tc_plsql_entry_subprogram_id.add(plsql_entry_subprogram_id);
					tc_plsql_object_id.add(plsql_object_id);
					tc_plsql_subprogram_id.add(plsql_subprogram_id);				
				}
		
				if(OraInfo.versionMajor >= 11) {
					int port = rs.getInt("port");
					String sql_exec_start = rs.getString("sql_exec_start");
					if (sql_exec_start == null) sql_exec_start = "";
					int sql_exec_id = rs.getInt("sql_exec_id");
					String prev_exec_start = rs.getString("prev_exec_start");
					if (prev_exec_start == null) prev_exec_start = "";
					int prev_exec_id = rs.getInt("prev_exec_id");
					String final_blocking_session_status = rs.getString("final_blocking_session_status");
					if (final_blocking_session_status == null) final_blocking_session_status = "";

					int final_blocking_instance = rs.getInt("final_blocking_instance");
					int final_blocking_session = rs.getInt("final_blocking_session");
					row.put(DbActiveSessionPack.Oracle.port, port);
					row.put(DbActiveSessionPack.Oracle.sql_exec_start, sql_exec_start);
					row.put(DbActiveSessionPack.Oracle.sql_exec_id, sql_exec_id);
					row.put(DbActiveSessionPack.Oracle.prev_exec_start, prev_exec_start);
					row.put(DbActiveSessionPack.Oracle.prev_exec_id, prev_exec_id);
					row.put(DbActiveSessionPack.Oracle.final_blocking_session_status, final_blocking_session_status);
					row.put(DbActiveSessionPack.Oracle.final_blocking_instance, final_blocking_instance);
					row.put(DbActiveSessionPack.Oracle.final_blocking_session, final_blocking_session);

					tc_port.add(port);
					tc_sql_exec_start.add(sql_exec_start);
					tc_sql_exec_id.add(sql_exec_id);
					tc_prev_exec_start.add(prev_exec_start);
					tc_prev_exec_id.add(prev_exec_id);
					tc_final_blocking_session_status.add(final_blocking_session_status);
					tc_final_blocking_instance.add(final_blocking_instance);
					tc_final_blocking_session.add(final_blocking_session);
				}
		
		
				// CPU usage from cpu_used, on version 18 and later. Trace with a previous sample:
				// inter 10000 ms and delta 5000000 give 5000000 / 1000 = 5000. When delta reaches
				// 1000 per elapsed millisecond, usage is capped at 10000 and the stored value is
				// lowered by the excess, so the excess counts in the next cycle. A changed spid
				// makes delta the full cpu_used. The first sample reports 0.
				if(OraInfo.versionMajor >= 18) {
					long cpu_used = rs.getLong("cpu_used");
					row.put(DbActiveSessionPack.Oracle.cpu_used, cpu_used);
										
					tc_cpu_used.add(cpu_used);
				
					int cpu_usage;
					PrevCpuInfo prevCpuInfo = prevCpuInfoMap.get(sid);
					if(prevCpuInfo != null) {
						long delta = cpu_used;
						long inter = ptime - prevCpuInfo.ptime;
						// A non-positive gap falls back to intervalTime seconds, or to one second
						// when intervalTime is 0.
						if(inter <= 0)
							inter = (intervalTime == 0 ? 1 : intervalTime) * 1000L;
						
						if(prevCpuInfo.pid == spid)
							delta -= prevCpuInfo.cputime;							
						
						long over100 = delta - 1000L * inter;
						if (over100 >= 0) {
							cpu_usage = 10000;
							cpu_used -= over100;
						} else {
							cpu_usage = (int)(delta / (inter / 10));
						}						
					}
					else {
						cpu_usage = 0;
						prevCpuInfo = new PrevCpuInfo();
						prevCpuInfoMap.put(sid, prevCpuInfo);
					}
					
					row.put(DbActiveSessionPack.Oracle.cpu_usage, cpu_usage);
				
					tc_cpu_usage.add(cpu_usage);
					
					prevCpuInfo.pid = spid;
					prevCpuInfo.cputime = cpu_used;
					prevCpuInfo.ptime = ptime;
					
					if(debugdetail) Logger.sysout("sid: " + sid + "  spid: " + spid + "  cpu_used: " + cpu_used + "  cpu: " + cpu_usage);
				}			
				
				// Full and P1 forms: escapeLiteral gives the normalized sql hash and the parameter
				// string stored in the row.
				if((ora_opt & 2) == 0) {
					if (sqlText != null && !sqlText.isEmpty()) {

						ParsedSql psql = TraceSQL.escapeLiteral(sqlText);
						row.put(DbActiveSessionPack.Oracle.sql_hash, psql.sqlHash);
						row.put(DbActiveSessionPack.Oracle.sql_param, psql.param);
						
						if(bPeriod) {
						
							// nInterval is the part of this interval the call has been running.
							// Example: intervalTime 10 with last_call_et 4 gives 4; with
							// last_call_et 25 it gives 10.
							int nInterval = (int) ((intervalTime > lastCallEt)?lastCallEt:intervalTime);
							
							final boolean bExec;
							// Counts as a new execution when the session is new, its hash changed,
							// last_call_et went down, or both samples lie within one interval.
							// Example with intervalTime 10: previous 3 and current 8 count as new;
							// previous 15 and current 25 do not.
							if (prevSession1==null) bExec = true;
							else if (prevSession1.sql_hash_value != sqlHashValue) {
								bExec = true;
								if(lastCallEt > intervalTime)
									sqlStartEtMap.put(sid, lastCallEt - (int) intervalTime);
							}
							else if (prevSession1.last_call_et > lastCallEt) bExec = true;
							else if (prevSession1.last_call_et <= intervalTime && lastCallEt <= intervalTime) bExec = true;
							else bExec = false;
							
							final boolean bWait = !waitEvent.isEmpty();
							
							// In the full form the deltas are already known, so the SQL stats are
							// added now. Rows whose text normalizes to hash 0 are skipped.
							if((ora_opt & 1) != 0) {
								int sql_et;
								// sql_et is the time since the SQL began when a start point was
								// stored, otherwise last_call_et. A stored start above
								// last_call_et means a new call began, so that start point is
								// dropped.
								Integer sqlStartEt = sqlStartEtMap.get(sid);
								if(sqlStartEt == null) {									
									if(debugdetail) Logger.sysout("================================ sqlStartEt null 1");
									sql_et = lastCallEt;
								}
								else {
									if(sqlStartEt <= lastCallEt) {
										sql_et = lastCallEt - sqlStartEt;
									}
									else {
										sql_et = lastCallEt;
										sqlStartEtMap.remove(sid);
									}
								}
								
								if(psql.sqlHash != 0) {
									sqlStatSum('B', dbname, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									sqlStatSum('U', schemaName, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									sqlStatSum('H', machine, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									sqlStatSum('P', program, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									sqlStatSum('M', module, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									sqlStatSum('O', osUser, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									
									sqlStatSum_TC(sql_hash_value, dbname, schemaName, machine, program, module, osUser, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7, sql_id, plan_hash_value);								
								}
							}
							else {
								// P1 form: the deltas come from the sesstat query after the loop,
								// so the decisions are kept in Session2 and summed there.
								Session2 ses2 = new Session2();
								ses2.sid = sid;
								ses2.nInterval = nInterval;
								ses2.bExec = bExec;
								ses2.bWait = bWait;
								ses2.sqlHash = psql.sqlHash;
								ses2.sql_hash_value = sqlHashValue;
								
								session2Map.put(sid, ses2);
							}
						}						
					}
					if (prevSqlText != null && !prevSqlText.isEmpty()) {
						ParsedSql psql = TraceSQL.escapeLiteral(prevSqlText);
						row.put(DbActiveSessionPack.Oracle.prev_sql_hash, psql.sqlHash);
						row.put(DbActiveSessionPack.Oracle.prev_sql_param, psql.param);
						
						// The tag list gets the previous snapshot's sql_hash_value, or 0 when
						// there is no snapshot, while the row gets the normalized hash of the
						// previous text.
						tc_prev_sql_hash.add(prevSession1 != null ? prevSession1.sql_hash_value : 0L);
					}
					else {
						tc_prev_sql_hash.add(0L);						
					}
				}
				else {					
					// S1 form: the same execution rules apply, and the normalized hash stays 0
					// until the text query fills it. When last_call_et went down or both samples
					// lie within one interval, the previous snapshot is also listed for xview.
					if(bPeriod) {
						int nInterval = (int) ((intervalTime > lastCallEt)?lastCallEt:intervalTime);
						
						final boolean bExec;
						if (prevSession1==null) bExec = true;
						else if (prevSession1.sql_hash_value != sqlHashValue) {
							bExec = true;
							if(lastCallEt > intervalTime)
								sqlStartEtMap.put(sid, lastCallEt - (int) intervalTime);
						}
						else if (prevSession1.last_call_et > lastCallEt) {
							bExec = true;
							
							xview_sid.add(prevSession1.pid);
							xview_con_name.add(prevSession1.con_name);
							xview_machine.add(prevSession1.machine);
							xview_module.add(prevSession1.module);
							xview_program.add(prevSession1.program);
							xview_sql_id.add(prevSession1.sql_id);
							xview_schemaname.add(prevSession1.schemaname);
							xview_sql_hash.add(prevSession1.sql_hash_value);
							xview_elapse_time.add(prevSession1.last_call_et);
							xview_serial.add(prevSession1.serial);
						}
						else if (prevSession1.last_call_et <= intervalTime && lastCallEt <= intervalTime) {
							bExec = true;
							
							xview_sid.add(prevSession1.pid);
							xview_con_name.add(prevSession1.con_name);
							xview_machine.add(prevSession1.machine);
							xview_module.add(prevSession1.module);
							xview_program.add(prevSession1.program);
							xview_sql_id.add(prevSession1.sql_id);
							xview_schemaname.add(prevSession1.schemaname);
							xview_sql_hash.add(prevSession1.sql_hash_value);
							xview_elapse_time.add(prevSession1.last_call_et);
							xview_serial.add(prevSession1.serial);
						}
						else bExec = false;
						
						final boolean bWait = !waitEvent.isEmpty();
						
						Session2 ses2 = new Session2();
						ses2.sid = sid;
						ses2.nInterval = nInterval;
						ses2.bExec = bExec;
						ses2.bWait = bWait;
						ses2.sqlHash = 0;
						ses2.sql_hash_value = sqlHashValue;
						
						session2Map.put(sid, ses2);
						
						
					}
					
					// These plan hashes, keyed by sql_id, are read back after the loop for the tag
					// lists and the rows.
					sqlIdPlanHashMap.put(sql_id, plan_hash_value);
					sqlIdPlanHashMap.put(prev_sql_id, prev_plan_hash_value);
				}
		
				// Rows are grouped under the container name, or under the empty name outside a
				// multitenant database.
				actPack.add(dbname, row);
			}
		});
		
		
		// No row of the agent's own session was seen in this call, so its recorded sid is
		// forgotten.
		if(!skipped) {
			skip_sid = 0;
			DbInfo.skip_sid = 0;
		}
		
		
		// With no own session known, the module is set again so the next call can find that
		// session.
		if(skip_valvadex && skip_sid == 0) {
			DaoProxy.execute(sqlSetModule);
		}
		
		
		// S1 post-processing: fetches text for ids without a cached hash, fills the plan and hash
		// lists, patches the rows and Session2 entries, then trims the caches.
		if((ora_opt & 2) != 0) {
		
			if(debugbeginend) timeElapse2 = System.currentTimeMillis();
			
			int paramSize = sqlIdParam.size(); 
			if (paramSize > 0) {
				// Builds one "?" per queued id, separated by commas. Example: three ids give
				// "?,?,?", so the text ends "sql_id in (?,?,?)".
				String strBind = "";
				for(int i=0;i<paramSize;i++) {
					if(!strBind.isEmpty()) strBind += ',';
					strBind += '?';
				}
				String sqlText = sqlActiveSession_S2 + strBind + ')';
				
			
				DaoProxy.read1Param(sqlText, sqlIdParam, new H2<String, ResultSet> () {

					@Override
					public void process(String dummydbname, ResultSet rs)
							throws Exception {
						// Columns by position: sql_id, text, hash value. The raw text is
						// registered under the hash value, and the cache keeps the normalized
						// hash.
						String sql_id = rs.getString(1);
						if(sql_id == null) sql_id = "";
						String sql_text = rs.getString(2);
						if(sql_text == null) sql_text = "";
						long sql_hash_value = rs.getLong(3);
					
						ParsedSql psql = TraceSQL.escapeLiteral(sql_text);
						DataTextAgentV2.SQL.add(sql_hash_value, sql_text);
						sqlIdHashMap.put(sql_id, psql.sqlHash);
						if((ora_opt & 4) != 0) {
							sqlIdParamMap.put(sql_id, psql.param);
						}
					}
				});
			}
			
			
			// Adds one plan entry and one previous-hash entry per tag-list row, aligned by index
			// with tc_sql_id. Misses become 0 through the same caught unboxing.
			for(int i=0;i<tc_sql_id.size();i++) {
				String sql_id = tc_sql_id.getString(i);
				int sqlHash;
				try {
					sqlHash = sqlIdHashMap.get(sql_id);
				}catch(Exception e) {
					sqlHash = 0;
				}
				long plan_hash_value;
				try {
					plan_hash_value = sqlIdPlanHashMap.get(sql_id);
				}catch(Exception e) {
					plan_hash_value = 0;
				}
				
				tc_plan_hash_value.add(plan_hash_value);
				
				String prev_sql_id = tc_prev_sql_id.getString(i);
				int prev_sqlHash;
				try {
					prev_sqlHash = sqlIdHashMap.get(prev_sql_id);
				}catch(Exception e) {
					prev_sqlHash = 0;
				}
				tc_prev_sql_hash.add(prev_sqlHash);
				
				long prev_plan_hash_value;
				try {
					prev_plan_hash_value = sqlIdPlanHashMap.get(prev_sql_id);
				}catch(Exception e) {
					prev_plan_hash_value = 0;
				}
				tc_prev_plan_hash_value.add(prev_plan_hash_value);				
			}
			
			// The rows were built before the text query ran, so their sql_hash and prev_sql_hash
			// are written now. Session2 also gets the hash that the stat sums need.
			final String[] dbnames = actPack.getDBNames();
			for(int i=0; i<dbnames.length; i++) {
				List<IntMapValue> m = actPack.get(dbnames[i]);
				for(int j=0;j<m.size();j++) {
					IntMapValue row = m.get(j);
					int sid = row.getInt(DbActiveSessionPack.Oracle.sid);					
					String sql_id = row.getText(DbActiveSessionPack.Oracle.sql_id);
					if(sql_id != null && !sql_id.isEmpty()) {
						int sqlHash;
						try {
							sqlHash = sqlIdHashMap.get(sql_id);
						}catch(Exception e) {
							sqlHash = 0;
						}
						row.put(DbActiveSessionPack.Oracle.sql_hash, sqlHash);
						
						long plan_hash_value = 0;
						try {
							plan_hash_value = sqlIdPlanHashMap.get(sql_id);
						}catch(Exception e) {
							plan_hash_value = 0;
						}
						
						if((ora_opt & 4) != 0) {
							try {
								String sqlParamFromMap = sqlIdParamMap.get(sql_id);
								row.put(DbActiveSessionPack.Oracle.sql_param, sqlParamFromMap);
							} catch(Exception e) {}
						}
						
						Session2 ses2 = session2Map.get(sid);
						if(ses2 != null)
							ses2.sqlHash = sqlHash;
					}
					
					String prev_sql_id = row.getText(DbActiveSessionPack.Oracle.prev_sql_id);
					if(prev_sql_id != null && !prev_sql_id.isEmpty()) {					
						int sqlHash;
						try {
							sqlHash = sqlIdHashMap.get(prev_sql_id);
						}catch(Exception e) {
							sqlHash = 0;
						}
						row.put(DbActiveSessionPack.Oracle.prev_sql_hash, sqlHash);
						
						long prev_plan_hash_value;
						try {
							prev_plan_hash_value = sqlIdPlanHashMap.get(prev_sql_id);
						}catch(Exception e) {
							prev_plan_hash_value = 0;
						}
						
						if((ora_opt & 4) != 0) {
							try {
								String sqlParamFromMap = sqlIdParamMap.get(prev_sql_id);
								row.put(DbActiveSessionPack.Oracle.prev_sql_param, sqlParamFromMap);
							} catch(Exception e) {}
						}
					}
				}
			}
			
			int n = sqlIdHashMap.size();
			int m = sqlIdPlanHashMap.size();
			int i = 0, i2 = 0, i3 = 0;
			
			// Removes at most 20 of the oldest entries per cache per call. Example: with a limit
			// of 5000, a cache of 5030 entries loses 20 now and 10 on the next call.
			for(i=0;i<20;i++) {
				if(n > sqlIdCacheMax) {
					sqlIdHashMap.removeFirst();
					n--;
				}
				else
					break;
			}
			if((ora_opt & 4) != 0) {
				n =	sqlIdParamMap.size();
				for(i2=0;i2<20;i2++) {
					if(n > sqlIdCacheMax) {
						sqlIdParamMap.removeFirst();
						n--;
					}
					else
						break;
				}
			}
			for(i3=0;i3<20;i3++) {
				if(m > sqlIdCacheMax) {
					sqlIdPlanHashMap.removeFirst();
					m--;
				}
				else
					break;
			}
			// i and i2 hold how many entries the first two trim loops removed.
			if((i | i2) > 0) {
				Logger.sysout("sqlIdHashMap remove: " + i + "  sqlIdParamMap remove: " + i2);
			}
			
			if(debugtiming) {
				timeElapse2 = System.currentTimeMillis() - timeElapse2;	
				Logger.printlnf("WA907a", "OraAcitve Session sql text elapse: " + timeElapse2);
			}
		}
				
		
		// P1 and S1 forms: statistics come from a separate query over the sids collected in the
		// loop. Deltas, SQL stat sums and next snapshots are then produced for each pack row.
		if((ora_opt & 1) == 0) {
			final IntKeyMap<long[]> sesStats = new IntKeyMap<long[]>();
			if(use_sesstat) {

				if(debugbeginend) timeElapse2 = System.currentTimeMillis();
								
				String sqlSesStat = sqlActiveSession_sesstat;
				
				// Example: sids 7 and 9 give "... and sid in (?,?)" with two type-2 parameters.
				// With no sids the text ends "in ()" and the query is not run.
				Iterator<Integer> it = activeSessionSidList.iterator();
				sidParam.clear();
				if(it.hasNext()) {
					while(true) {					
						sqlSesStat += sqlActiveSession_sesstat_Param;
						
					    final DaoProxy.sqlParam param = new DaoProxy.sqlParam();
					    param.type = 2;
					    param.n = it.next();
					    sidParam.add(param);
					    if(!it.hasNext())
					    	break;
						
						sqlSesStat += sqlActiveSession_sesstat_connect;
					}
				}
				sqlSesStat += sqlActiveSession_sesstat_2;
				if(debugdetail) Logger.sysout("SesStat sql: " + sqlSesStat);
				if(!sidParam.isEmpty()) {				
				DaoProxy.read1Param(sqlSesStat, sidParam, new H2<String, ResultSet> () {
	
					@Override
					public void process(String dummydbname, ResultSet rs)
						throws Exception {
						int sid = rs.getInt(1);
						int statno = rs.getInt(2);
						long value = rs.getLong(3);					
						// Each sid gets an eight-slot array, filled by matching statistic# against
						// idxStat1..8. A slot with no matching row stays 0.
						long[] lvalues = sesStats.get(sid);
						if(lvalues == null) {
							lvalues = new long[8];
							sesStats.put(sid, lvalues);
						}
						
						if(statno == idxStat1) { 
							lvalues[0] = value;
						}
						else if(statno == idxStat2) {
							lvalues[1] = value;
						}
						else if(statno == idxStat3) {
							lvalues[2] = value;
						}
						else if(statno == idxStat4) {
							lvalues[3] = value;
						}
						else if(statno == idxStat5) {
							lvalues[4] = value;
						}
						else if(statno == idxStat6) {
							lvalues[5] = value;
						}
						else if(statno == idxStat7) {
							lvalues[6] = value;
						}
						else if(statno == idxStat8) {
							lvalues[7] = value;
						}
					}
				});
				}
				if(debugtiming) {
					timeElapse2 = System.currentTimeMillis() - timeElapse2;
					Logger.printlnf("WA907b", "OraAcitve Session sesstat elapse: " + timeElapse2);
				}
			}
			
			final String[] dbnames = actPack.getDBNames();
			long delta1 = 0, delta2 = 0, delta3 = 0, delta4 = 0, delta5 = 0,
				delta6 = 0, delta7 = 0, delta8 = 0;
			
			for(int i=0; i<dbnames.length; i++) {
				List<IntMapValue> m = actPack.get(dbnames[i]);
		

				for(int j=0;j<m.size();j++) {
					IntMapValue row = m.get(j);					
					int sid = row.getInt(DbActiveSessionPack.Oracle.sid);
					String sql_id = row.getText(DbActiveSessionPack.Oracle.sql_id);
					int serial = row.getInt(DbActiveSessionPack.Oracle.serial);
					
					// Rows with sid 0 skip deltas and snapshot storage, but are still removed from
					// the previous buffer below.
					if(sid != 0) {
						long[] lvalues = null;
						if(use_sesstat) {
							lvalues = sesStats.get(sid); 
							if(lvalues != null) {
								
								row.put(DbActiveSessionPack.Oracle.stat1_sigma, lvalues[0]);
								row.put(DbActiveSessionPack.Oracle.stat2_sigma, lvalues[1]);
								row.put(DbActiveSessionPack.Oracle.stat3_sigma, lvalues[2]);
								row.put(DbActiveSessionPack.Oracle.stat4_sigma, lvalues[3]);
								row.put(DbActiveSessionPack.Oracle.stat5_sigma, lvalues[4]);
								row.put(DbActiveSessionPack.Oracle.stat6_sigma, lvalues[5]);
								row.put(DbActiveSessionPack.Oracle.stat7_sigma, lvalues[6]);
								row.put(DbActiveSessionPack.Oracle.stat8_sigma, lvalues[7]);
								
								final Session1 prevSession1;
						
							
								// Same baseline choice as in the row pass.
								if(bPeriod || (prevSessionTime > reqPrevSessionTime)) {
									prevSession1 = (bPeriod ? prevSessionsMap : currSessionsMap).get(sid);
								}
								else {
									prevSession1 = reqPrevSessionsMap.get(sid);
								}
								
								if (prevSession1 == null) {
									delta1 = 0; delta2 = 0; delta3 = 0; delta4 = 0; delta5 = 0;
									delta6 = 0; delta7 = 0; delta8 = 0;
								}
								else {
									delta1 = (lvalues[0] - prevSession1.stat1);
									if (delta1 < 0) delta1 = 0;
									delta2 = (lvalues[1] - prevSession1.stat2);
									if (delta2 < 0) delta2 = 0;
									delta3 = (lvalues[2] - prevSession1.stat3);
									if (delta3 < 0) delta3 = 0;
									delta4 = (lvalues[3] - prevSession1.stat4);
									if (delta4 < 0) delta4 = 0;
									delta5 = (lvalues[4] - prevSession1.stat5);
									if (delta5 < 0) delta5 = 0;
									
									// As in the full form, slots 6 and 8 are reported as current
									// values.
									delta6 = lvalues[5];
									
									delta7 = (lvalues[6] - prevSession1.stat7);
									if (delta7 < 0) delta7 = 0;
									
									delta8 = lvalues[7];					
								}

								row.put(DbActiveSessionPack.Oracle.stat1, delta1);
								row.put(DbActiveSessionPack.Oracle.stat2, delta2);
								row.put(DbActiveSessionPack.Oracle.stat3, delta3);
								row.put(DbActiveSessionPack.Oracle.stat4, delta4);
								row.put(DbActiveSessionPack.Oracle.stat5, delta5);
								row.put(DbActiveSessionPack.Oracle.stat6, delta6);
								row.put(DbActiveSessionPack.Oracle.stat7, delta7);
								row.put(DbActiveSessionPack.Oracle.stat8, delta8);
							
							
								TagCountPack tc_ses = new TagCountPack();
								tc_ses.time = ptime;
								tc_ses.category = "db_oracle_sesstat";
								tc_ses.putTag("oname", DbInfo.oname);
								
								tc_ses.put("session logical reads",	delta1);
								tc_ses.put("physical reads",	delta2);
								tc_ses.put("execute count",	delta3);
								tc_ses.put("parse count (hard)",	delta4);
								tc_ses.put("parse count (total)",	delta5);
								tc_ses.put("opened cursors current",			delta6);
								tc_ses.put("db block changes",	delta7);
								tc_ses.put("session pga memory",	delta8);
								tc_ses.put("sid",sid);
								DataPackSender.send(tc_ses);
							}
						}
						
						// Session2 exists only for periodic calls, so request calls add nothing to
						// the SQL stats.
						final Session2 ses2 = session2Map.get(sid);
						final int last_call_et = row.getInt(DbActiveSessionPack.Oracle.last_call_et);
						int sql_et;
						Integer sqlStartEt = sqlStartEtMap.get(sid);
						if(sqlStartEt == null) {									
							if(debugdetail) Logger.sysout("================================ sqlStartEt null 2. sid: " + sid);
							sql_et = last_call_et;
						}
						else {
							if(sqlStartEt <= last_call_et) {
								sql_et = last_call_et - sqlStartEt;
							}
							else {
								sql_et = last_call_et;
								sqlStartEtMap.remove(sid);
							}
						}
						
						long sql_hash_value = 0;
									
						// Only sessions with a known normalized hash add to the SQL stats. The
						// plan hash comes from the S1 cache, and is 0 in the P1 form.
						if(ses2 != null && ses2.sqlHash != 0) {
							long plan_hash_value;
							try {
								plan_hash_value = sqlIdPlanHashMap.get(sql_id);
							}catch(Exception e) {
								plan_hash_value = 0;
							}
						
							sqlStatSum('B', row.getText(DbActiveSessionPack.Oracle.db), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							sqlStatSum('U', row.getText(DbActiveSessionPack.Oracle.schemaname), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							sqlStatSum('H', row.getText(DbActiveSessionPack.Oracle.machine), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							sqlStatSum('P', row.getText(DbActiveSessionPack.Oracle.program), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							sqlStatSum('M', row.getText(DbActiveSessionPack.Oracle.module), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							sqlStatSum('O', row.getText(DbActiveSessionPack.Oracle.osuser), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							
							sqlStatSum_TC(ses2.sql_hash_value, row.getText(DbActiveSessionPack.Oracle.db), 
									row.getText(DbActiveSessionPack.Oracle.schemaname),
									row.getText(DbActiveSessionPack.Oracle.machine),
									row.getText(DbActiveSessionPack.Oracle.program),
									row.getText(DbActiveSessionPack.Oracle.module),
									row.getText(DbActiveSessionPack.Oracle.osuser),
									ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7,
									row.getText(DbActiveSessionPack.Oracle.sql_id), plan_hash_value);
							
							sql_hash_value = ses2.sql_hash_value;
						 
						}
						// The snapshot keeps the statistic values when the sesstat query returned
						// the sid, and zeros otherwise. Request snapshots again keep only the
						// numbers.
						if(use_sesstat && lvalues != null) {
							if(bPeriod) {
								currSessionsMap.put(sid, new Session1(sid, sql_hash_value, last_call_et, 
										lvalues[0], lvalues[1], lvalues[2], lvalues[3], lvalues[4], lvalues[5], lvalues[6], lvalues[7], serial,
										row.getText(DbActiveSessionPack.Oracle.db),
										row.getText(DbActiveSessionPack.Oracle.machine),
										row.getText(DbActiveSessionPack.Oracle.module),
										row.getText(DbActiveSessionPack.Oracle.program),
										row.getText(DbActiveSessionPack.Oracle.sql_id),
										row.getText(DbActiveSessionPack.Oracle.schemaname),
										row.getInt(DbActiveSessionPack.Oracle.sql_hash),
										row.getText(DbActiveSessionPack.Oracle.sql_param)));
							}
							else {
								reqCurrSessionsMap.put(sid, new Session1(sid, sql_hash_value, last_call_et, 
										lvalues[0], lvalues[1], lvalues[2], lvalues[3], lvalues[4], lvalues[5], lvalues[6], lvalues[7], serial,
										"", "","",
										"","","", 0,
										""));
							}
						}
						else {
							if(bPeriod) {
								currSessionsMap.put(sid, new Session1(sid, sql_hash_value, last_call_et, 
										0, 0, 0, 0, 0, 0, 0, 0, serial,
										row.getText(DbActiveSessionPack.Oracle.db),
										row.getText(DbActiveSessionPack.Oracle.machine),
										row.getText(DbActiveSessionPack.Oracle.module),
										row.getText(DbActiveSessionPack.Oracle.program),
										row.getText(DbActiveSessionPack.Oracle.sql_id),
										row.getText(DbActiveSessionPack.Oracle.schemaname),
										row.getInt(DbActiveSessionPack.Oracle.sql_hash),
										row.getText(DbActiveSessionPack.Oracle.sql_param)));
							}
							else {
								reqCurrSessionsMap.put(sid, new Session1(sid, sql_hash_value, last_call_et, 
										0, 0, 0, 0, 0, 0, 0, 0, serial,
										"", "","",
										"","","", 0,
										""));
							}
						}
					}
					// Removing the sid here marks it as seen, even when no snapshot was stored.
					prevSessionsMap.remove(sid);					
				}
			}
		}
				
		// Each list has one entry per accepted row, with two exceptions. The version-gated lists
		// stay empty on older versions, and the plan lists are filled only in the S1 form.
		tc.put("con_id", tc_con_id);
		tc.put("con_name", tc_db);
		tc.put("saddr", tc_saddr);
		tc.put("sid", tc_sid);
		tc.put("@id", tc_sid);
		tc.put("serial#", tc_serial);
		tc.put("username", tc_username);
		tc.put("command", tc_command);
		tc.put("taddr", tc_taddr);
		tc.put("lockwait", tc_lockwait);
		tc.put("status", tc_status);
		tc.put("schemaname", tc_schemaname);
		tc.put("osuser", tc_osuser);
		tc.put("spid", tc_spid);
		tc.put("cpu_used", tc_cpu_used);
		tc.put("cpu_usage", tc_cpu_usage);
		tc.put("process", tc_process);
		tc.put("machine", tc_machine);
		tc.put("port", tc_port);
		tc.put("terminal", tc_terminal);
		tc.put("program", tc_program);
		tc.put("type", tc_type);
		tc.put("sql_address", tc_sql_address);
		tc.put("sql_hash_value", tc_sql_hash_value);
		tc.put("sql_id", tc_sql_id);
		tc.put("sql_child_number", tc_sql_child_number);
		tc.put("sql_exec_start", tc_sql_exec_start);
		tc.put("sql_exec_id", tc_sql_exec_id);
		tc.put("prev_sql_addr", tc_prev_sql_addr);
		tc.put("prev_hash_value", tc_prev_hash_value);
		tc.put("prev_sql_id", tc_prev_sql_id);
		tc.put("prev_child_number", tc_prev_child_number);
		tc.put("prev_exec_start", tc_prev_exec_start);
		tc.put("prev_exec_id", tc_prev_exec_id);
		tc.put("plsql_entry_object_id", tc_plsql_entry_object_id);
		tc.put("plsql_entry_subprogram_id", tc_plsql_entry_subprogram_id);
		tc.put("plsql_object_id", tc_plsql_object_id);
		tc.put("plsql_subprogram_id", tc_plsql_subprogram_id);
		tc.put("module", tc_module);
		tc.put("action", tc_action);
		tc.put("client_info", tc_client_info);
		tc.put("row_wait_obj#", tc_row_wait_obj);
		tc.put("row_wait_file#", tc_row_wait_file);
		tc.put("row_wait_block#", tc_row_wait_block);
		tc.put("row_wait_row#", tc_row_wait_row);
		tc.put("logon_time", tc_logon_time);
		tc.put("last_call_et", tc_last_call_et);
		tc.put("pdml_status", tc_pdml_status);
		tc.put("pddl_status", tc_pddl_status);
		tc.put("pq_status", tc_pq_status);
		tc.put("client_identifier", tc_client_identifier);
		tc.put("blocking_session_status", tc_blocking_session_status);
		tc.put("blocking_instance", tc_blocking_instance);
		tc.put("blocking_session", tc_blocking_session);
		tc.put("final_blocking_session_status", tc_final_blocking_session_status);
		tc.put("final_blocking_instance", tc_final_blocking_instance);
		tc.put("final_blocking_session", tc_final_blocking_session);
		tc.put("seq#", tc_seq);
		tc.put("event#", tc_event_no);
		tc.put("event", tc_event);
		tc.put("p1", tc_p1);
		tc.put("p2", tc_p2);
		tc.put("p3", tc_p3);
		tc.put("wait_class#", tc_wait_class);
		tc.put("wait_time", tc_wait_time);
		tc.put("seconds_in_wait", tc_seconds_in_wait);
		tc.put("state", tc_state);
		tc.put("service_name", tc_service_name);
		tc.put("inst_id", tc_inst_id);
		
		tc.put("undo_segid", tc_undo_segid);
		tc.put("undo_blk", tc_undo_blk);
		tc.put("undo_rec", tc_undo_rec);
		tc.put("sql_hash", tc_sql_hash);
		tc.put("prev_sql_hash", tc_prev_hash_value);
		tc.put("plan_hash_value", tc_plan_hash_value);
		tc.put("prev_plan_hash_value", tc_prev_plan_hash_value);
		
		// Sids still in prevSessionsMap were not returned by this call. Those that had run at
		// least xviewSkipSession_time seconds are reported as vanished.
		int[] pidKey = prevSessionsMap.keyArray();        
        for(int i = 0; i< pidKey.length; i++) {

        	if (prevSessionsMap.get(pidKey[i]).last_call_et >= xviewSkipSession_time) {
                xview_sid.add(prevSessionsMap.get(pidKey[i]).pid);
                xview_con_name.add(prevSessionsMap.get(pidKey[i]).con_name);
                xview_machine.add(prevSessionsMap.get(pidKey[i]).machine);
                xview_module.add(prevSessionsMap.get(pidKey[i]).module);
                xview_program.add(prevSessionsMap.get(pidKey[i]).program);
                xview_sql_hash.add(prevSessionsMap.get(pidKey[i]).sql_hash_value);
                xview_sql_id.add(prevSessionsMap.get(pidKey[i]).sql_id);
                xview_schemaname.add(prevSessionsMap.get(pidKey[i]).schemaname);
                xview_elapse_time.add(prevSessionsMap.get(pidKey[i]).last_call_et);
                xview_serial.add(prevSessionsMap.get(pidKey[i]).serial);    
            }
		}
        
        TagCountPack tc_xview = new TagCountPack();
        tc_xview.time = ptime;
        tc_xview.category = "db_oracle_xview";
        tc_xview.putTag("oname", DbInfo.oname);
        tc_xview.putTag("_no_5m_hour_", 0L);        
        
        tc_xview.put("sid", xview_sid);
        tc_xview.put("con_name", xview_con_name);
        tc_xview.put("machine", xview_machine);
        tc_xview.put("module", xview_module);
        tc_xview.put("program", xview_program);
        tc_xview.put("sql_hash", xview_sql_hash);
        tc_xview.put("sql_id", xview_sql_id);
        tc_xview.put("schemaname", xview_schemaname);
        tc_xview.put("elapsed_time", xview_elapse_time);
        tc_xview.put("serial_no", xview_serial);
        
        if(tc_xview.size() > 0)
        	DataPackSender.send(tc_xview);
		
		// The previous buffer is emptied so the next swap can reuse it for new rows. The snapshot
		// time is recorded for the baseline choice.
		if(bPeriod) {
			prevSessionsMap.clear();			
			prevSessionTime = ptime;
		}
		else {
			reqPrevSessionsMap.clear();
			reqPrevSessionTime = ptime;		
		}

    }

	/**
	 * Adds one session's interval to the stats of one dimension. The key is the tag character plus
	 * the value: 'U' and "APP" give "UAPP", and send strips the first character. Example on an
	 * empty stat: nInterval 4, runTime 25, waiting and a new execution give nElapse 4, nWait 4,
	 * nMax 25, nExec 1. With nInterval 0 only nExec and the deltas change.
	 */
	private static void sqlStatSum(char tag, String keyName, int sqlHash, String sql_id, int nInterval, int runTime,
								   boolean bWait, boolean bExec, long delta1, long delta2, long delta3, long delta4, long delta5) {

		SqlStats sqlStats = sqlStatsMap.intern(tag + keyName);

		SqlStat sqlStat = sqlStats.sqlStatMap.get(sqlHash);
		if (sqlStat == null) {
			sqlStat = new SqlStat();
			sqlStats.sqlStatMap.put(sqlHash, sqlStat);
		}

		sqlStat.sql_ids.add(sql_id);
		if (nInterval > 0) {
			sqlStat.nElapse += nInterval;
			if (sqlStat.nMax < runTime)
				sqlStat.nMax = runTime;
			if (bWait)
				sqlStat.nWait += nInterval;
		}

		if (bExec)
			sqlStat.nExec++;

		sqlStat.stat1 += delta1;
		sqlStat.stat2 += delta2;
		sqlStat.stat3 += delta3;
		sqlStat.stat4 += delta4;
		sqlStat.stat5 += delta5;
	}

	/**
	 * Same accumulation, keyed by all six dimensions plus the sql hash value and plan hash. The
	 * float nInterval is added to the int fields with truncation. Each call also registers the six
	 * name strings under their hashes in DB_SQLSTAT_NAME, pairing each hash sent by send_TC with
	 * its string.
	 */
	private static void sqlStatSum_TC(long sql_hash_value, String db1, String schemaname1, String machine1,
									  String program1, String module1, String osuser1, float nInterval,
									  int runTime, // elapsed_max
									  boolean bWait, boolean bExec, long delta1, long delta2, long delta3, long delta4,
									  long delta5, String sql_id1, long plan_hash_value) {
		//hashtable + tag counter
		int db = HashUtil.hash(db1);
		int schemaname = HashUtil.hash(schemaname1);
		int machine = HashUtil.hash(machine1);
		int program = HashUtil.hash(program1);
		int module = HashUtil.hash(module1);
		int osuser = HashUtil.hash(osuser1);

		SqlStatSSHKey sshKey = new SqlStatSSHKey(sql_hash_value, db, schemaname, machine, program, module, osuser,
				plan_hash_value);
		SqlStat sqlStat = sshKeyMap.get(sshKey);

		if (sqlStat == null) {
			sqlStat = new SqlStat();
			sshKeyMap.put(sshKey, sqlStat);
		}
		if (nInterval > 0.0f) {
			sqlStat.nElapse += nInterval;
			if (sqlStat.nMax < runTime)
				sqlStat.nMax = runTime;
			if (bWait)
				sqlStat.nWait += nInterval;
		}

		if (bExec)
			sqlStat.nExec++;
		sqlStat.stat1 += delta1;
		sqlStat.stat2 += delta2;
		sqlStat.stat3 += delta3;
		sqlStat.stat4 += delta4;
		sqlStat.stat5 += delta5;
		// Keeps the last sql_id passed for this key.
		sqlStat.sql_id = sql_id1;

		{
			DataTextAgent.DB_SQLSTAT_NAME.add(db, db1);
			DataTextAgent.DB_SQLSTAT_NAME.add(schemaname, schemaname1);
			DataTextAgent.DB_SQLSTAT_NAME.add(machine, machine1);
			DataTextAgent.DB_SQLSTAT_NAME.add(program, program1);
			DataTextAgent.DB_SQLSTAT_NAME.add(module, module1);
			DataTextAgent.DB_SQLSTAT_NAME.add(osuser, osuser1);

		}
	}

	/**
	 * Builds one DbSqlStatPack for one dimension. Each key whose first character is tag2 adds its
	 * SqlStats under the name without that character. Callers pair the numeric tags 1 to 6 with B,
	 * U, H, P, M, O. It reads the current sqlStatsMap, so it must run before the buffers are
	 * swapped.
	 */
	protected void send(String keyNames[], short tag1, char tag2, long time1) {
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
	 * Flattens sshKeyMap into parallel lists, where index i of every list describes the same key,
	 * and sends them as one db_oracle_sqlstat tag pack. It does not clear the map; the callers do.
	 */
	protected void send_TC(long time1) {
		ListValue sql_hash_list = new ListValue();
		ListValue sql_elapse_list = new ListValue();
		ListValue sql_elapse_wait_list = new ListValue();
		ListValue sql_elapse_max_list = new ListValue();
		ListValue sql_execute_cnt_list = new ListValue();
		ListValue db_list = new ListValue();
		ListValue schemaname_list = new ListValue();
		ListValue machine_list = new ListValue();
		ListValue program_list = new ListValue();
		ListValue module_list = new ListValue();
		ListValue osuser_list = new ListValue();
		ListValue session_logical_reads_list = new ListValue();
		ListValue physical_reads_list = new ListValue();
		ListValue parse_count_hard_list = new ListValue();
		ListValue parse_count_total_list = new ListValue();
		ListValue db_block_changes_list = new ListValue();
		ListValue sql_id_list =new ListValue();
		ListValue sql_hash_value_list = new ListValue();
		ListValue plan_hash_value_list = new ListValue();
		ListValue id_list = new ListValue();


		TagCountPack tc = new TagCountPack();
		tc.time = time1;
		tc.category = "db_oracle_sqlstat";
		tc.putTag("oname", DbInfo.oname);
		tc.putTag("!rectype", (long) 2);

		Iterator<SqlStatSSHKey> keys = sshKeyMap.keySet().iterator();
		while (keys.hasNext()) {
			SqlStatSSHKey sshKey = keys.next();
			int id = sshKey.hashCode();

			id_list.add(id);
			sql_hash_list.add(sshKey.sqlHash);
			db_list.add(sshKey.db);
			schemaname_list.add(sshKey.schemaname);
			machine_list.add(sshKey.machine);
			program_list.add(sshKey.program);
			module_list.add(sshKey.module);
			osuser_list.add(sshKey.osuser);
			plan_hash_value_list.add(sshKey.plan_hash_value);
			// The sql_hash and sql_hash_value lists both carry the key's sqlHash field.
			sql_hash_value_list.add(sshKey.sqlHash);

			SqlStat sqlstat = sshKeyMap.get(sshKey);

			sql_id_list.add(sqlstat.sql_id);
			sql_elapse_list.add(sqlstat.nElapse);
			sql_elapse_wait_list.add(sqlstat.nWait);
			sql_elapse_max_list.add(sqlstat.nMax);
			sql_execute_cnt_list.add(sqlstat.nExec);
			session_logical_reads_list.add(sqlstat.stat1);
			physical_reads_list.add(sqlstat.stat2);
			parse_count_hard_list.add(sqlstat.stat3);
			parse_count_total_list.add(sqlstat.stat4);
			db_block_changes_list.add(sqlstat.stat5);
			ndebugsqlstatcnt++;
		}

		tc.put("@id", id_list);
		tc.put("sql_hash", sql_hash_list);
		tc.put("elapsed_time", sql_elapse_list);
		tc.put("elapsed_max", sql_elapse_max_list);
		tc.put("elapsed_wait", sql_elapse_wait_list);
		tc.put("execute_count", sql_execute_cnt_list);
		tc.put("db", db_list);
		tc.put("schemaname", schemaname_list);
		tc.put("machine", machine_list);
		tc.put("program", program_list);
		tc.put("module", module_list);
		tc.put("osuser", osuser_list);
		tc.put("session logical reads", session_logical_reads_list);
		tc.put("physical reads", physical_reads_list);
		tc.put("parse count (hard)", parse_count_hard_list);
		tc.put("parse count (total)", parse_count_total_list);
		tc.put("db block changes", db_block_changes_list);
		tc.put("sql_id", sql_id_list);
		tc.put("plan_hash_value", plan_hash_value_list);
		tc.put("sql_hash_value", sql_hash_value_list);

		DataPackSender.send(tc);

	}

	/**
	 * Converts one dimension's accumulators into pack rows keyed by sql hash. With use_oraid, the
	 * collected sql_ids are joined with commas in HashSet iteration order, so {a, b} may give
	 * "a,b" or "b,a". Otherwise sql_id is empty.
	 */
	private IntKeyLinkedMap<IntMapValue> toList(IntKeyLinkedMap<SqlStat> rec) {
		IntKeyLinkedMap<IntMapValue> out = new IntKeyLinkedMap<IntMapValue>();
		IntEnumer en = rec.keys();
		Configure conf = Configure.getInstance();
		while (en.hasMoreElements()) {
			int sqlHash = en.nextInt();
			SqlStat stat = rec.get(sqlHash);
			IntMapValue r = new IntMapValue();
			String sqlid = "";

			final char comma = ',';
			boolean first = true;
			if (conf.use_oraid) {
				for (String sql_id : stat.sql_ids) {
					if (first) {
						sqlid = sql_id;
						first = false;
					} else
						sqlid += String.format("%c%s", comma, sql_id);
				}
			}
			r.put(DbSqlStatPack.Oracle.sql_id, sqlid);
			r.put(DbSqlStatPack.Oracle.sqlHash, sqlHash);
			r.put(DbSqlStatPack.Oracle.sql_elapse, stat.nElapse);
			r.put(DbSqlStatPack.Oracle.sql_elapse_wait, stat.nWait);
			r.put(DbSqlStatPack.Oracle.sql_elapse_max, stat.nMax);
			r.put(DbSqlStatPack.Oracle.sql_execute_cnt, stat.nExec);
			r.put(DbSqlStatPack.Oracle.stat1, stat.stat1);
			r.put(DbSqlStatPack.Oracle.stat2, stat.stat2);
			r.put(DbSqlStatPack.Oracle.stat3, stat.stat3);
			r.put(DbSqlStatPack.Oracle.stat4, stat.stat4);
			r.put(DbSqlStatPack.Oracle.stat5, stat.stat5);

			out.put(sqlHash, r);
		}

		return out;
	}

	/**
	 * Logs the full text of a fixed set of sql_ids. It joins the pieces returned for each sql_id
	 * in piece order, logs each statement when the sql_id changes, and logs once more at the end.
	 */
	public static void getFullSqlText() {
		String sqlFullText1 = "select sid,s.sql_id,program,type,q.piece,q.sql_text\n"
				+ "from v$session s\n" + "  left outer join v$sqltext_with_newlines q on s.sql_id=q.sql_id\n"
				+ "where type = 'USER'\n" + "order by sql_id, piece";

		String sqlFullText = "select sql_id, piece, sql_text from v$sqltext_with_newlines\n"
				+ "where sql_id in ('47ahg39wg9585', '54qb6k9mf4n99', '5d69fjcpvwhm5', '5d69fjcpvwhm5','9xn1nukt0jcw7')\n"
				+ "order by sql_id, piece";

		DaoProxy.read1(sqlFullText, new H2<String, ResultSet>() {

			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String sql_id = rs.getString("sql_id");
				if (sql_id == null)
					sql_id = "";
				// The piece number is read and discarded; the order comes from the query's order
				// by.
				rs.getInt("piece");
				String sql_text = rs.getString("sql_text");
				if (sql_text == null)
					sql_text = "";

				// pieces of one statement arrive in order; print it when the sql_id changes
				if (!prevSqlId.equals(sql_id)) {
					if (!sqlFull.isEmpty()) {
						Logger.sysout(prevSqlId + " : " + sqlFull);
						sqlFull = "";
					}
					prevSqlId = sql_id;
				}

				sqlFull += sql_text;
			}
		});

		if (!sqlFull.isEmpty()) {
			Logger.sysout(prevSqlId + " : " + sqlFull);
		}
	}

	/**
	 * Sets list[index], first padding the list with nulls up to that index. Example: index 5 on an
	 * empty list makes six entries, with 0 to 4 null. An index already present is overwritten.
	 */
	static void addWithResizeList(List<String> list, int index, String value) {
        while (list.size() <= index) {
            list.add(null); // Add null to fill up to the required size
        }
        list.set(index, value); // Set the value at the specified index
    }
}
