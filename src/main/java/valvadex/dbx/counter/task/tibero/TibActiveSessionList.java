/*
 * Takes a snapshot of active sessions, lock waits and parallel-query slaves from the database's
 * dynamic views each time a real-time counter pack arrives, and rolls per-SQL figures into
 * aggregates that are sent every five minutes. process(DbRealCounterPack) runs the lock and
 * parallel-query reads first and turns every sid they return into an extra "or s.sid in (...)"
 * term on the session query. It then calls getActiveSession, which reads the sessions, resolves
 * SQL hashes, collects session statistics by SQL or through the native tbSessStat, and computes
 * deltas against the previous snapshot. Almost all state is static and shared: double-buffered
 * session maps, sql_id caches and a pair of SqlStats maps that are swapped at each five-minute
 * boundary. getActiveSession uses the query text that process builds, so process has to run before
 * it.
 */
package valvadex.dbx.counter.task.tibero;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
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
import valvadex.lang.pack.db.DbPqInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSqlStatPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntKeyMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * Only process(DbRealCounterPack) does any work; the other two process overloads are empty, and
 * init just resets the housekeeping state that this method reads.
 */
public class TibActiveSessionList implements IDBCounterTask {
  /**
   * Tags the agent's own connection with a module marker. getActiveSession looks for rows carrying
   * that marker so it can skip them when skip_valvadex is on. The statement runs at first load and
   * again on any call that ends with no marked session known.
   */
  static String sqlSetModule = "call dbms_application_info.set_module('ValvaDex7D#',null)";
  /**
   * Returns the stat# of each named statistic. The names must match the string comparisons in the
   * read1 row callback in process, or the matching idxStat field stays 0.
   */
  static String sqlIndex = "select stat#,name from v$sysstat where name in ('logical reads','physical reads','execute count','parse count (hard)','parse count (total)','block updates')";
  /**
   * Passed to tbInitSessStat in this order, and tbSesstatResult reads ll[0] to ll[5] in this same
   * order, so the order must not change on its own.
   */
  static String[] tbIndex = { "logical reads", "physical reads", "execute count", "parse count (hard)",
      "parse count (total)", "block updates" };
  /**
   * Twelve-name variant used when istib5 is set. Each name, including the trailing space in "block
   * gets (CRX for uhdrblk) ", must match the equals checks in the process callback character for
   * character.
   */
  static String sqlIndex5 = "select stat#,name from v$sysstat where name in ('consistent block gets','consistent multi gets - blocks','block gets (CRX)','block gets (CRX for uhdrblk) ','current block gets','current block gets - no wait','block disk read','multi block disk read - blocks','execute count','parse count (hard)','parse count (total)','block updates')";
  /**
   * The order matters to tbSesstatResult: the first six entries are summed into lvalues[0], the
   * next two into lvalues[1], and the last four are copied into lvalues[2] to lvalues[5].
   */
  static String[] tb5Index = { "consistent block gets", "consistent multi gets - blocks", "block gets (CRX)",
      "block gets (CRX for uhdrblk) ", "current block gets", "current block gets - no wait", "block disk read",
      "multi block disk read - blocks", "execute count", "parse count (hard)", "parse count (total)",
      "block updates" };
  /**
   * Stat numbers loaded from v$sysstat at first load and used both to format the sesstat query and
   * to route each returned row into a slot of the sesstat array. Each stays 0 if its name is not
   * returned or if use_tbstat skips the lookup.
   */
  static int idxStat1 = 0;
  static int idxStat1_1 = 0;
  static int idxStat1_2 = 0;
  static int idxStat1_3 = 0;
  static int idxStat1_4 = 0;
  static int idxStat1_5 = 0;
  static int idxStat1_6 = 0;
  /**
   * The idxStat2 group holds the disk-read stat numbers, and idxStat3 to idxStat6 hold execute
   * count, hard parse, total parse and block updates; only the single-value fields are used when
   * istib5 is false.
   */
  static int idxStat2 = 0;
  static int idxStat2_1 = 0;
  static int idxStat2_2 = 0;
  static int idxStat3 = 0;
  static int idxStat4 = 0;
  static int idxStat5 = 0;
  static int idxStat6 = 0;
  /**
   * Reset to 0 by process on every cycle.
   */
  static int debugtime;
  /**
   * The self-join pairs each lock request with the holders of the same id1/id2 resource. Because
   * the join is a left outer join, a waiter with no holder row still comes back, and JDBC getInt
   * returns 0 for the null holder_sid. A waiter blocked by two holders produces two rows.
   */
  static String sqlLock = "select l1.type,l1.sess_id waiter_sid,l1.requested,l2.sess_id holder_sid,l2.lmode,l1.id1,l1.id2\n"
      + "from v$lock l1 left outer join v$lock l2 on l2.lmode<>0 and l2.id1= l1.id1 and l2.id2=l1.id2\n"
      + "where l1.requested<>0";
  /**
   * Replaces sqlLock at first load on the older-version branch. It reads thr_id columns under the
   * same aliases, so the lock callback's column positions do not change.
   */
  String sqlLock5 = "select l1.type,l1.thr_id waiter_sid,l1.requested,l2.thr_id holder_sid,l2.lmode,l1.id1,l1.id2\n"
      + "from v$lock l1 left outer join v$lock l2 on l2.lmode<>0 and l2.id1= l1.id1 and l2.id2=l1.id2\n"
      + "where l1.requested<>0";
  /**
   * Lists parallel-query slave sessions, leaving out the coordinator row where sid equals qcsid.
   * Their sids are added to holderPidList so that the slaves always show up in the session list.
   */
  static String sqlPQ = "select sid,qcsid from v$pe_session where sid<>qcsid";

  /**
   * Template used when tib_opt bit 2 is clear: it joins piece 0 of the current and previous SQL
   * text, so the callback can hash the text directly. The first %s becomes "" or "0 as " in front
   * of consumed_cpu_time, and the second becomes the status value that is matched.
   */
  static String sqlActiveSession_P1 = "select /* ValvaDex7D#4 */ s.sid,serial#,username,ipaddr,s.command,status,schemaname,type,s.sql_id,prev_sql_id,sql_et,logon_time,s.state,\n"
      + "wlock_wait,wait_event,w.name event_name,wait_time,w.id1,w.id2,w.seq#,\n"
      + "pga_used_mem,sql_trace,prog_name,client_pid,s.pid,wthr_id,os_thr_id,\n"
      + "osuser,machine,terminal,s.module,s.action,client_info,client_identifier,\n"
      + "pdml_enabled,pdml_status,pddl_status,pq_status,\n"
      + "row_wait_obj_id,row_wait_file_no,row_wait_block_no,row_wait_row_no,\n"
      + "consumer_group,%sconsumed_cpu_time,t.usn,t.used_blk,t.used_rec,q1.sql_text,q2.sql_text prev_sql\n"
      + "from v$session s\n" + "left outer join v$sqltext_with_newlines2 q1 on s.sql_id=q1.sql_id and q1.piece=0\n"
      + "left outer join v$sqltext_with_newlines2 q2 on s.prev_sql_id=q2.sql_id and q2.piece=0\n"
      + "left outer join v$transaction t on s.sid=t.sess_id\n"
      + "left outer join v$session_wait w on s.sid=w.sid\n" + "where status='%s'";
  /**
   * Older-version counterpart of sqlActiveSession_P1. It has a single %s (the status) and reads
   * CPU from o.cputime. Columns that this layout does not provide are returned as 0 under the same
   * names, so the callback reads every column by name in both layouts.
   */
  String sqlActiveSession_P1_5 = "select /* ValvaDex7D#5 */ s.sid,serial#,username,ipaddr,o.cputime,s.command,status,schemaname,type,s.sql_id,prev_sql_id,sql_et,logon_time,s.state,\n"
      + "wlock_wait,wait_event,w.name event_name,wait_time,w.id1,w.id2,w.seq#,\n"
      + "pga_used_mem,sql_trace,prog_name,client_pid,s.pid,wthr_id,0 as os_thr_id,\n"
      + "osuser,machine,terminal,s.module,s.action,client_info,client_identifier,\n"
      + "pdml_enabled,pdml_status,pddl_status,pq_status,\n"
      + "0 as row_wait_obj_id,0 as row_wait_file_no,0 as row_wait_block_no,0 as row_wait_row_no,\n"
      + "0 as consumer_group,0 as consumed_cpu_time,t.usn,t.used_blk,t.used_rec,q1.sql_text,q2.sql_text prev_sql\n"
      + "from v$session s\n" + "left outer join v$sqltext_with_newlines2 q1 on s.sql_id=q1.sql_id and q1.piece=0\n"
      + "left outer join v$sqltext_with_newlines2 q2 on s.prev_sql_id=q2.sql_id and q2.piece=0\n"
      + "left outer join v$transaction t on s.sid=t.sess_id\n"
      + "left outer join v$session_wait w on s.sid=w.tid\n"
      + "left outer join v$osstat o on s.pid=o.pid\n"
      + "where status='%s'";
  /**
   * Template used when tib_opt bit 2 is set: no SQL text is joined. The text is fetched afterwards
   * for uncached sql_ids through sqlActiveSession_S2 and kept in sqlIdHashMap.
   */
  static String sqlActiveSession_S1 = "select /* ValvaDex7D#6 */ s.sid,serial#,username,ipaddr,s.command,status,schemaname,type,s.sql_id,prev_sql_id,sql_et,logon_time,s.state,\n"
      + "wlock_wait,wait_event,w.name event_name,wait_time,w.id1,w.id2,w.seq#,\n"
      + "pga_used_mem,sql_trace,prog_name,client_pid,s.pid,wthr_id,os_thr_id,\n"
      + "osuser,machine,terminal,s.module,s.action,client_info,client_identifier,\n"
      + "pdml_enabled,pdml_status,pddl_status,pq_status,\n"
      + "row_wait_obj_id,row_wait_file_no,row_wait_block_no,row_wait_row_no,\n"
      + "consumer_group,%sconsumed_cpu_time,t.usn,t.used_blk,t.used_rec\n"
      + "from v$session s\n" + "left outer join v$transaction t on s.sid=t.sess_id\n"
      + "left outer join v$session_wait w on s.sid=w.sid\n" + "where status='%s'";
  /**
   * Older-version counterpart of sqlActiveSession_S1, with o.cputime and zero-filled columns, as
   * in sqlActiveSession_P1_5.
   */
  String sqlActiveSession_S1_5 = "select /* ValvaDex7D#7 */ s.sid,serial#,username,ipaddr,o.cputime,s.command,status,schemaname,type,s.sql_id,prev_sql_id,sql_et,logon_time,s.state,\n"
      + "wlock_wait,wait_event,w.name event_name,wait_time,w.id1,w.id2,w.seq#,\n"
      + "pga_used_mem,sql_trace,prog_name,client_pid,s.pid,wthr_id,0 as os_thr_id,\n"
      + "osuser,machine,terminal,s.module,s.action,client_info,client_identifier,\n"
      + "pdml_enabled,pdml_status,pddl_status,pq_status,\n"
      + "0 as row_wait_obj_id,0 as row_wait_file_no,0 as row_wait_block_no,0 as row_wait_row_no,\n"
      + "0 as consumer_group,0 as consumed_cpu_time,t.usn,t.used_blk,t.used_rec\n"
      + "from v$session s\n" + "left outer join v$transaction t on s.sid=t.sess_id\n"
      + "left outer join v$session_wait w on s.sid=w.tid\n"
      + "left outer join v$osstat o on s.pid=o.pid\n"
      + "where status='%s'";
  /**
   * Opening of the text lookup. getActiveSession appends one "?" per queued sql_id and then
   * sqlActiveSession_S2_End. The constructor switches it to the substr form, which keeps the first
   * 1000 characters, when sql_fulltext is off.
   */
  static String sqlActiveSession_S2 = "select sql_id,sql_text from v$sqlarea where sql_id in (";
  static String sqlActiveSession_S2_short = "select sql_id,substr(sql_text,1,1000) from v$sqlarea where sql_id in (";
  static String sqlActiveSession_S2_End = ")";
  /**
   * Older-version text lookup. Its end string adds "and piece=0", so only the first piece of each
   * statement's text is read.
   */
  static String sqlActiveSession_S2_5 = "select sql_id,sql_text from v$sqltext_with_newlines2 where sql_id in (";
  static String sqlActiveSession_S2_5_short = "select sql_id,substr(sql_text,1,1000) from v$sqltext_with_newlines2 where sql_id in (";
  static String sqlActiveSession_S2_End_5 = ") and piece=0";
  /**
   * Bind list of sql_ids whose hash is not yet cached in the current call. It is cleared at the
   * start of getActiveSession and consumed by the text lookup query.
   */
  private static LinkedList<DaoProxy.sqlParam> sqlIdParam = new LinkedList<DaoProxy.sqlParam>();
  /**
   * Null until first load, when it is built from one of the _src templates by filling in the stat
   * numbers. It ends in "and sid", so the caller appends "=?" for split mode or " in (...)" for a
   * batch.
   */
  static String sqlActiveSession_sesstat;
  static String sqlActiveSession_sesstat_src = "select sid,stat#,value from v$sesstat\n"
      + "where stat# in (%d,%d,%d,%d,%d,%d)\n" + "and sid";
  private static LinkedList<DaoProxy.sqlParam> sidParam = new LinkedList<DaoProxy.sqlParam>();
  /**
   * Older-version sesstat template with twelve stat numbers. It keys on tid, which the callbacks
   * still read as column 1.
   */
  String sqlActiveSession_sesstat_5_src = "select tid,stat#,value from v$sesstat\n"
      + "where stat# in (%d,%d,%d,%d,%d,%d, %d,%d, %d,%d,%d,%d)\n" + "and tid";
  static String sqlActiveSession_sesstat_I = "select %d from dual";
  static String sqlActiveSession_sesstat_Param = "select ? from dual";

  /**
   * Full session query for the current cycle: the S1 or P1 template plus the holder/parallel-query
   * clause. process builds it and getActiveSession executes it.
   */
  public static String sqlActiveSessionLast;

  /**
   * Shared buffer for toList. It is reset for every key, so it holds one joined sql_id list at a
   * time.
   */
  static StringBuilder sb = new StringBuilder();

  /**
   * One numeric bind value for each "?" in the holder clause of sqlActiveSessionLast, in the same
   * order as holderPidList.
   */
  public static LinkedList<DaoProxy.sqlParam> holderPidParam = new LinkedList<DaoProxy.sqlParam>();

  static int lockCount;

  static String debugStr;
  /**
   * Rebuilt every cycle from lock holder sids and parallel-query slave sids. It can contain
   * repeats and 0, for a waiter without a holder. Duplicate session rows that result are dropped
   * by activeSessionSidList.
   */
  static LinkedList<Integer> holderPidList = new LinkedList<Integer>();
  static int pqCount;
  /**
   * Sids accepted during the current getActiveSession call. It rejects a sid that comes back in a
   * later row and supplies the sid list for the session-statistic reads.
   */
  static LinkedList<Integer> activeSessionSidList = new LinkedList<Integer>();
  private static boolean testSqlFull = false;
  /**
   * Working state for getFullSqlTextTest: the sql_id being assembled and the text pieces joined so
   * far.
   */
  static String prevSqlId = "";
  static String sqlFull = "";
  /**
   * Pack time of the previous process call (the constructor time before the first one); process
   * derives intervalTime from it.
   */
  private long last_time = 0;

  /**
   * Running totals for one SQL hash under one key in the five-minute window. nElapse and nWait are
   * seconds, nMax is the longest run seen and nExec counts executions. stat1 to stat5 take the
   * session deltas for logical reads, physical reads, hard parses, total parses and block updates;
   * the execute-count delta is not summed here.
   */
  public static class SqlStat {
    int nElapse = 0;
    int nWait = 0;
    int nMax = 0;
    int nExec = 0;
    HashSet<String> sql_ids = new HashSet<String>();
    long stat1 = 0;
    long stat2 = 0;
    long stat3 = 0;
    long stat4 = 0;
    long stat5 = 0;

    SqlStat() {
    }
  }

  /**
   * Per-session snapshot kept for the next call's comparisons. The constructor is always given the
   * sid in the pid slot. stat1 to stat6 hold the raw sesstat totals and stat7 holds CPU time,
   * which the next call subtracts to get deltas.
   */
  static class Session1 {
    int pid;
    String sql_id;
    int sql_et;
    long stat1;
    long stat2;
    long stat3;
    long stat4;
    long stat5;
    long stat6;
    long stat7;

    Session1(int pidVal, String sqlIdVal, int sqlEtVal, long stat1Val, long stat2Val, long stat3Val, long stat4Val,
        long stat5Val, long stat6Val, long stat7Val) {
      pid = pidVal;
      sql_id = sqlIdVal;
      sql_et = sqlEtVal;
      stat1 = stat1Val;
      stat2 = stat2Val;
      stat3 = stat3Val;
      stat4 = stat4Val;
      stat5 = stat5Val;
      stat6 = stat6Val;
      stat7 = stat7Val;
    }
  }

  /**
   * Per-call record, built only for periodic calls, that carries the inputs sqlStatSum needs from
   * the row pass to the final pass. When tib_opt bit 2 is set, sqlHash starts at 0 and is filled
   * in once the text lookup has run.
   */
  static class Session2 {
    int sid;
    int nInterval;
    boolean bExec;
    boolean bWait;
    int sqlHash;
    String sql_id;
  }

  /**
   * Per-key table of SqlStat entries keyed by SQL hash, built with a capacity of 10001 and
   * setMax(1001).
   */
  public static class SqlStats {
    private IntKeyLinkedMap<SqlStat> sqlStatMap = new IntKeyLinkedMap<SqlStat>(10001, 1f).setMax(1001);
  }

  /**
   * One of two alternating SqlStats buffers. The create override supplies an empty SqlStats for a
   * key, which sqlStatSum relies on when it calls intern.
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
   * The buffer currently receiving sums. After each five-minute send, process points it at the
   * other buffer and clears that one, so the buffer just sent is left as it was until the next
   * swap.
   */
  private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;
  /**
   * Tracks which of the two SqlStats buffers is active: 0 means sqlStatsMap0 and 1 means
   * sqlStatsMap1.
   */
  private int sqlStatsMapIdx = 0;

  /**
   * Per-sid long[7] for the current call: slots 0 to 5 hold the six statistic totals and slot 6
   * holds CPU time. It is cleared at the start of each getActiveSession.
   */
  private static IntKeyMap<long[]> sesStats = new IntKeyMap<long[]>();
  /**
   * Two buffers for periodic snapshots. getActiveSession swaps currSessionsMap and
   * prevSessionsMap, reads deltas from prev, writes into curr, and then clears prev, so the map
   * that was cleared becomes the next call's empty current map.
   */
  private static IntKeyMap<Session1> sessionsMap0 = new IntKeyMap<Session1>();
  private static IntKeyMap<Session1> sessionsMap1 = new IntKeyMap<Session1>();
  private static IntKeyMap<Session1> currSessionsMap;
  private static IntKeyMap<Session1> prevSessionsMap;
  private static int sessionsMapIdx = 0;
  /**
   * Pack time of the last periodic snapshot. It is used to choose a baseline for on-request calls
   * and to hold such calls back for 1000 ms.
   */
  private static long prevSessionTime = 0;

  /**
   * Same double-buffer scheme as the periodic maps, but for on-request calls (bPeriod false), so
   * those calls never disturb the periodic deltas.
   */
  private static IntKeyMap<Session1> reqSessionsMap0 = new IntKeyMap<Session1>();
  private static IntKeyMap<Session1> reqSessionsMap1 = new IntKeyMap<Session1>();
  private static IntKeyMap<Session1> reqCurrSessionsMap;
  private static IntKeyMap<Session1> reqPrevSessionsMap;
  private static int reqSessionsMapIdx = 0;
  private static long reqPrevSessionTime = 0;

  /**
   * Per-call map from sid to Session2, filled only during periodic calls.
   */
  private static IntKeyMap<Session2> session2Map = new IntKeyMap<Session2>();
  /**
   * Per-sid elapsed-time offset recorded when a session is first seen on a new sql_id that was
   * already running. For an interval of 5 s and sql_et 12 s, 7 is stored. Later cycles subtract
   * it, so sql_et 17 reports 10. The entry is removed only when sql_et falls below it.
   */
  private static IntKeyMap<Integer> sqlStartEtMap = new IntKeyMap<Integer>();
  /**
   * Cache from sql_id to normalized SQL hash, used when tib_opt bit 2 is set. It is filled by the
   * text lookup, trimmed to sqlIdCacheMax by at most 20 entries per call, and cleared when the day
   * changes.
   */
  private static StringKeyLinkedMap<Integer> sqlIdHashMap = new StringKeyLinkedMap<Integer>();
  /**
   * Counts passes through the 10-minute housekeeping; every sixth pass, about once an hour, logs
   * the sizes of the caches.
   */
  private static int sqlIdHashMapCheckCnt = 0;
  private static int sqlIdCacheMax = 5000;
  /**
   * Cache from sql_id to literal parameters, filled only when tib_opt bit 4 is also set.
   */
  private static StringKeyLinkedMap<String> sqlIdParamMap = new StringKeyLinkedMap<String>();
  /**
   * Five-minute unit of the last SQL-stat send. The constructor starts it at the current unit, so
   * the first send happens once a later unit begins.
   */
  private static long lLastSqlStat = 0;
  private static int ndebugsqlstatcnt;
  /**
   * Set by init and cleared after the query templates have been formatted, so that formatting runs
   * once per init.
   */
  private static boolean firstLoad = true;
  /**
   * Counts the sends of the index packs since the last day reset. It goes 0 to 1 on the first
   * check, and the same cycle raises it to 2 while logging the session query once. The next
   * 10-minute check raises it to 3, so the index packs go out on two checks per day.
   */
  private static int first = 0;
  /**
   * last_check is the pack time of the last 10-minute housekeeping pass, and last_date is the day
   * number it last saw.
   */
  private static long last_check = 0;
  private static long last_date = 0;
  private static boolean debugbeginend = false;
  private static boolean debugdetail = false;
  private static boolean debugdupsid = false;
  private static boolean debugtiming = false;
  private static long timeElapse;
  private static long timeElapse2;
  private static long timeElapseSplit;
  /**
   * When above 0, counts the timed cycles in the one-minute timing mode. Cycles 1 to 20 are timed,
   * and the 21st turns off all three debug flags.
   */
  private static int debugtimingperiod = 0;

  private static boolean use_xos = false;
  /**
   * use_sesstat turns the session-statistic read on or off. sesstat_split asks for one query per
   * sid, and sesstat_split_limit is the total time in ms after which split mode stops.
   */
  private static boolean use_sesstat = true;
  private static boolean sesstat_split = false;
  private static long sesstat_split_limit = 2700;
  private static boolean use_tbstat = false;
  /**
   * skip_sid and skip_serial remember the marked session once it has been seen. skipped records
   * whether the current call met it; if not, both are forgotten after the read.
   */
  private static boolean skip_valvadex = false;
  private static int skip_sid = 0;
  private static int skip_serial = 0;
  private static boolean skipped;
  /**
   * Set at first load when the reported version is below 6000 and not 0. It selects the older
   * query layouts and the twelve-counter statistic set.
   */
  private static boolean istib5 = false;
  private static int inst_no = 0;
  /**
   * Bit 2 means the SQL text is fetched separately by sql_id and cached. Bit 4 additionally caches
   * and attaches the literal parameters.
   */
  private static int tib_opt;
  /**
   * Chooses whether the status filter matches SESS_RUNNING or RUNNING.
   */
  private static boolean sess_status = false;

  /**
   * Returns 0 on success; the constructor logs any other code it gets and then falls back to the
   * SQL path.
   */
  private static native int tbInit();

  private static native void tbFree();

  private static native void tbSession();

  /**
   * Receives the statistic names in array order. tbSesstatResult is written to accept per-sid
   * values in that same order.
   */
  private static native void tbInitSessStat(String[] names);

  private static native void tbSessStat(int[] sids);

  /**
   * The tag character is put in front of every key name in sqlStatsMap, such as 'U' followed by a
   * user name. send picks the keys for one tag by their first character and strips it off.
   */
  public interface SqlStatTag {
    char DB = 'B';
    char USER = 'U';
    char MACHINE = 'H';
    char PROGRAM = 'P';
    char MODULE = 'M';
    char OSUSER = 'O';
  }

  /**
   * Reads debug flags and options. It loads libTbmon<major><minor>.so from valvadex.home when
   * use_tbstat is set, for example major 6 with minor 0 gives libTbmon6.so and minor 1 gives
   * libTbmon61.so. A load failure ends the process with exit status 99. A non-zero tbInit result
   * turns tbstat off and falls back to the SQL path.
   */
  public TibActiveSessionList() {
    // Starts the interval clock and the five-minute SQL-stat window, so that neither the first
    // delta nor the first send covers an unbounded span.
    last_time = DateUtil.currentTime();
    lLastSqlStat = DateUtil.getFiveMinUnit(last_time);
    Configure conf = Configure.getInstance();
    if ((conf.debug & Configure.debugBeginEnd) != 0) {
      debugbeginend = true;
    }
    if ((conf.debug & Configure.debugSidDup) != 0) {
      debugdupsid = true;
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
    // Any xos value other than "0" turns on the per-process OS figures from ProcessInfoMap.
    if (conf.xos.compareTo("0") != 0) {
      use_xos = true;
    }
    // Makes both text lookup variants read only the first 1000 characters when full text is turned
    // off.
    if (!conf.sql_fulltext) {
      sqlActiveSession_S2 = sqlActiveSession_S2_short;
      sqlActiveSession_S2_5 = sqlActiveSession_S2_5_short;
    }
    if (!conf.sesstat) {
      use_sesstat = false;
      Logger.sysout("sesstat = false");
    }
    if (conf.use_tbstat) {
      use_tbstat = true;
      Logger.sysout("use TBSTAT");
      // Example: with major version 6 and minor version 1 the path ends in "/libTbmon61.so".
      String libName = SystemX.getProperty("valvadex.home", ".") + "/libTbmon";
      libName += TibInfo.versionMajor;
      if (TibInfo.versionMinor > 0) {
        libName += TibInfo.versionMinor;
      }
      libName += ".so";
      System.out.println("TBSTAT lib name: " + libName);
      try {
        System.load(libName);
      } catch (UnsatisfiedLinkError e) {
        Logger.sysout(
            "TBSTAT loadLibrary error. tbver: " + TibInfo.version + "\n" + e + "\nSet conf to use_tbstat=0");
        use_tbstat = false;
        // A failed load ends the process with exit status 99; the configuration needs use_tbstat=0
        // before the agent can start again.
        System.exit(99);
      } catch (Exception e) {
        Logger.sysout(
            "TBSTAT loadLibrary error. tbver: " + TibInfo.version + "\n" + e + "\nSet conf to use_tbstat=0");
        use_tbstat = false;
        System.exit(99);
      }
      if (use_tbstat) {
        System.out.println(libName + " loadLibrary Success!");
        int tbret = 0;
        try {
          tbret = tbInit();
        } catch (Exception e) {
          System.out.println("tbInit error: " + e);
        }
        String err = "TBSTAT init";
        switch (tbret) {
        case -1008:
          err += " no history";
          break;
        case -1007:
          err += " invalid shm addr";
          break;
        case -1006:
          err += " shm attach failed";
          break;
        case -1005:
          err += " invalid elem id";
          break;
        case -1004:
          err += " invalid sessid";
          break;
        case -1003:
          err += " cant load proc info";
          break;
        case -1002:
          err += " envvar not set";
          break;
        case -1001:
          err += " required";
          break;
        case 0:
          err += " success";
          break;
        default:
          err += " unknown";
        }
        Logger.sysout(err);
        if (tbret != 0) {
          use_tbstat = false;
        }
      }
    }
    sesstat_split = conf.sesstat_split;
    sesstat_split_limit = conf.sesstat_split_limit;
    skip_valvadex = conf.skip_valvadex_session;
    if (conf.getValue("tester", "").equals("sqlfull")) {
      testSqlFull = true;
    }
    tib_opt = conf.tib_opt;
    if (tib_opt != 0) {
      Logger.sysout("tib_opt = " + tib_opt);
    }
    // With bit 2 on and bit 4 off, rows get a sql_hash but no sql_param, because sqlIdParamMap is
    // never filled; this is why the warning is given.
    if ((tib_opt & 2) != 0) {
      if ((tib_opt & 4) == 0) {
        if (conf.trace_sql_normalize_enabled) {
          Logger.sysout("trace_sql_normalize_enabled=false or tib_opt=6 recommended!");
          Logger.sysout("\tnormalized sql parameters would be lost!");
        }
      }
    }
    sess_status = conf.use_sess_status;
  }

  @Override
  public void init() {
    // Zeroing last_check and last_date makes the next process call run the 10-minute pass and the
    // day reset at once. firstLoad rebuilds the queries, and skip_sid makes the marked session be
    // detected again.
    last_check = 0;
    last_date = 0;
    firstLoad = true;
    skip_sid = 0;
  }

  @Override
  public void process(TagCountPack p) {

  }

  @Override
  public void process(DbRealCounterPack p) {
    // Housekeeping runs at most once per 600000 ms of pack time. For example, packs 5 s apart
    // trigger it only on every 120th call.
    if (p.time - last_check > 600000) {
      last_check = p.time;
      // Adding 900000 ms moves the day boundary 15 minutes earlier, so a clock 10 minutes before
      // the boundary already counts as the next day.
      long today = ((DateUtil.now() + 900000) / DateUtil.MILLIS_PER_DAY);
      // On a day change, the text cache is reset, the sql_id caches are cleared (when their
      // tib_opt bits are set) and first is set to 0, so the index packs are sent again.
      if (last_date != today) {
        last_date = today;
        TraceSQL.resetText();
        Logger.sysout("===== TraceSQL.resetText()");
        if ((tib_opt & 2) != 0) {
          Logger.sysout("sqlIdHashMap clear.  Count: " + sqlIdHashMap.size());
          sqlIdHashMap.clear();
          if ((tib_opt & 4) != 0) {
            Logger.sysout("sqlIdParamMap clear.  Count: " + sqlIdParamMap.size());
            sqlIdParamMap.clear();
          }
        }
        first = 0;
      }
      if (first < 3) {
        first++;
        Logger.sysout("===== tib active session index send");
        // Each index pack reports counter keys with names and optional units, which are registered
        // in DataTextAgent so they can be shown with the values.
        DbActiveSessionPack.Tibero.send(new H3<Integer, String, String>() {
          @Override
          public void process(Integer key, String name, String unit) {
            DataTextAgent.DB_COUNTER_NAME.add(key, name);
            if (unit != null) {
              DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
            }
          }
        });
        DbLockInfoPack.Tibero.send(new H3<Integer, String, String>() {
          @Override
          public void process(Integer key, String name, String unit) {
            DataTextAgent.DB_COUNTER_NAME.add(key, name);
            if (unit != null) {
              DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
            }
          }
        });
        DbPqInfoPack.send(new H3<Integer, String, String>() {
          @Override
          public void process(Integer key, String name, String unit) {
            DataTextAgent.DB_COUNTER_NAME.add(key, name);
            if (unit != null) {
              DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
            }
          }
        });
        DbSqlStatPack.Tibero.send(new H3<Integer, String, String>() {
          @Override
          public void process(Integer key, String name, String unit) {
            DataTextAgent.DB_COUNTER_NAME.add(key, name);
            if (unit != null) {
              DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
            }
          }
        });
        if (firstLoad) {
          firstLoad = false;
          if (skip_valvadex) {
            // Marks this connection before the first session read, so the marker can be found in
            // that read.
            DaoProxy.execute(sqlSetModule);
          }
          // A version of 0 is treated like the newer branch. Example: version 6005 gives "0 as
          // consumed_cpu_time" and version 6007 selects the real column. Both templates are
          // formatted in place, so this must not run twice on the same strings.
          if (TibInfo.version >= 6000 || TibInfo.version == 0) {
            if (TibInfo.version < 6007) {
              sqlActiveSession_P1 = String.format(sqlActiveSession_P1, "0 as ",
                  sess_status ? "SESS_RUNNING" : "RUNNING");
              sqlActiveSession_S1 = String.format(sqlActiveSession_S1, "0 as ",
                  sess_status ? "SESS_RUNNING" : "RUNNING");
            } else {
              sqlActiveSession_P1 = String.format(sqlActiveSession_P1, "",
                  sess_status ? "SESS_RUNNING" : "RUNNING");
              sqlActiveSession_S1 = String.format(sqlActiveSession_S1, "",
                  sess_status ? "SESS_RUNNING" : "RUNNING");
            }
          } else {
            // The older branch also swaps in the thr_id lock query, the twelve-counter layouts and
            // the piece-0 text lookup.
            istib5 = true;
            sqlActiveSession_P1 = String.format(sqlActiveSession_P1_5, sess_status ? "SESS_RUNNING" : "RUNNING");
            sqlLock = sqlLock5;
            sqlActiveSession_S1 = String.format(sqlActiveSession_S1_5, sess_status ? "SESS_RUNNING" : "RUNNING");
            sqlActiveSession_S2 = sqlActiveSession_S2_5;
            sqlActiveSession_S2_End = sqlActiveSession_S2_End_5;
          }
          Configure conf = Configure.getInstance();
          // Appends an OR term, so a session that has a transaction row is returned whatever its
          // status. The holder clause added later is a further OR term.
          if (conf.include_txnsession) {
            sqlActiveSession_P1 += " or t.sess_id is not null";
            sqlActiveSession_S1 += " or t.sess_id is not null";
          }
          inst_no = TibInfo.instanceNumber;
          // With tbstat, the stat numbers are not looked up, so the idxStat fields stay 0 and no
          // sesstat query is built; statistics come through tbSessStat instead.
          if (use_tbstat) {
            tbInitSessStat(istib5 ? tb5Index : tbIndex);
          } else {
            // Each returned row sets one idxStat field by its name; names that do not come back
            // leave their field at 0.
            DaoProxy.read1(istib5 ? sqlIndex5 : sqlIndex, new H2<String, ResultSet>() {
              @Override
              public void process(String dummydbname, ResultSet rs) throws Exception {
                int statNo = rs.getInt(1);
                String statName = rs.getString(2);
                Logger.sysout("load sesstat name : " + statName);
                if (statName.equals("logical reads")) {
                  idxStat1 = statNo;
                } else if (statName.equals("consistent block gets")) {
                  idxStat1_1 = statNo;
                } else if (statName.equals("consistent multi gets - blocks")) {
                  idxStat1_2 = statNo;
                } else if (statName.equals("block gets (CRX)")) {
                  idxStat1_3 = statNo;
                } else if (statName.equals("block gets (CRX for uhdrblk) ")) {
                  idxStat1_4 = statNo;
                } else if (statName.equals("current block gets")) {
                  idxStat1_5 = statNo;
                } else if (statName.equals("current block gets - no wait")) {
                  idxStat1_6 = statNo;
                } else if (statName.equals("physical reads")) {
                  idxStat2 = statNo;
                } else if (statName.equals("block disk read")) {
                  idxStat2_1 = statNo;
                } else if (statName.equals("multi block disk read - blocks")) {
                  idxStat2_2 = statNo;
                } else if (statName.equals("execute count")) {
                  idxStat3 = statNo;
                } else if (statName.equals("parse count (hard)")) {
                  idxStat4 = statNo;
                } else if (statName.equals("parse count (total)")) {
                  idxStat5 = statNo;
                } else if (statName.equals("block updates")) {
                  idxStat6 = statNo;
                }
              }
            });
            if (istib5) {
              Logger.sysout("sesstat idx : " + idxStat1_1 + ',' + idxStat1_2 + ',' + idxStat1_3 + ',' + idxStat1_4
                  + ',' + idxStat1_5 + ',' + idxStat1_6 + " , " + idxStat2_1 + ',' + idxStat2_2 + " , " + idxStat3
                  + " , " + idxStat4 + " , " + idxStat5 + " , " + idxStat6);
              // The order of the twelve arguments must match the %d positions of the template, and
              // the sesstat callbacks use the same fields to route the rows.
              sqlActiveSession_sesstat = String.format(sqlActiveSession_sesstat_5_src, idxStat1_1, idxStat1_2,
                  idxStat1_3, idxStat1_4, idxStat1_5, idxStat1_6, idxStat2_1, idxStat2_2, idxStat3, idxStat4, idxStat5,
                  idxStat6);
            } else {
              Logger.sysout("sesstat idx : " + idxStat1 + " , " + idxStat2 + " , " + idxStat3 + " , " + idxStat4
                  + " , " + idxStat5 + " , " + idxStat6);
              sqlActiveSession_sesstat = String.format(sqlActiveSession_sesstat_src, idxStat1, idxStat2, idxStat3,
                  idxStat4, idxStat5, idxStat6);
            }
          }
        }
      }
      // Six passes of the 10-minute gate, about one hour, fall between size logs of the caches.
      if ((tib_opt & 2) != 0) {
        if (++sqlIdHashMapCheckCnt >= 6) {
          sqlIdHashMapCheckCnt = 0;
          Logger.sysout("sqlIdHashMap count: " + sqlIdHashMap.size());
          if ((tib_opt & 4) != 0) {
            Logger.sysout("sqlIdParamMap count: " + sqlIdParamMap.size());
          }
        }
      }
    }

    DbLockInfoPack lockInfoPack = new DbLockInfoPack();
    lockInfoPack.time = p.time;
    lockInfoPack.oid = p.oid;
    lockInfoPack.pcode = p.pcode;
    // Seconds since the previous pack, truncated. Example: 5999 ms gives 5. The value is the
    // divisor for CPU usage and the upper bound for per-SQL elapsed time.
    long intervalTime = (p.time - last_time) / 1000;
    last_time = p.time;
    String strTime = "";
    lockCount = 0;
    holderPidList.clear();
    // In debug mode the begin/end lines are logged. Otherwise the lock list is logged only when
    // there are locks, prefixed with the pack time as HH:mm:ss.
    if (debugbeginend) {
      debugStr = "Lock: ";
      if (debugtiming) {
        if (debugtimingperiod > 0) {
          if (debugtimingperiod++ > 20) {
            debugbeginend = false;
            debugtiming = false;
            debugdetail = false;
          } else {
            timeElapse = System.currentTimeMillis();
            Logger.printlnf("WA904", "TibActive Session lock begin");
          }
        } else {
          timeElapse = System.currentTimeMillis();
          Logger.printlnf("WA904", "TibActive Session lock begin");
        }
      } else {
        Logger.printlnf("WA904", "TibActive Session lock begin");
      }

    } else {
      SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
      strTime = sdfDate.format(p.time);
      debugStr = "[" + strTime + "] Lock: ";
    }
    DaoProxy.read1(sqlLock, new H2<String, ResultSet>() {
      @Override
      public void process(String dummydbname, ResultSet rs) throws Exception {
        IntMapValue row = new IntMapValue();
        int waiter_pid = rs.getInt(2);
        int holder_pid = rs.getInt(4);
        // The holder sid is recorded even when it is 0 (no holder row), so the holder clause can
        // contain 0.
        holderPidList.add(holder_pid);
        debugStr += rs.getString(1) + ":" + waiter_pid + ":" + holder_pid + ", ";
        row.put(DbLockInfoPack.Tibero.inst_no, inst_no);
        row.put(DbLockInfoPack.Tibero.lock_type, rs.getString(1));
        row.put(DbLockInfoPack.Tibero.waiter_pid, waiter_pid);
        row.put(DbLockInfoPack.Tibero.waiter_mode, rs.getByte(3));
        row.put(DbLockInfoPack.Tibero.holder_pid, holder_pid);
        row.put(DbLockInfoPack.Tibero.holder_mode, rs.getByte(5));
        row.put(DbLockInfoPack.Tibero.id1, rs.getInt(6));
        row.put(DbLockInfoPack.Tibero.id2, rs.getInt(7));
        lockInfoPack.add("", row);
        lockCount++;
      }
    });
    if (debugbeginend) {
      if (debugtiming) {
        timeElapse = System.currentTimeMillis() - timeElapse;
      }
      Logger.printlnf("WA905",
          "TibActive Session lock end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
    }
    // A lock pack is sent only when at least one row came back.
    if (lockCount > 0) {
      if (!debugbeginend) {
        Logger.sysout(debugStr);
      }
      DataPackSender.send(lockInfoPack);
    }
    // The count is of waiter/holder rows, not of distinct waiters: one waiter blocked by two
    // holders counts 2.
    p.put("", DbRealCounterPack.Tibero.lock_wait_sessions, lockCount);
    DbPqInfoPack pqInfoPack = new DbPqInfoPack();
    pqInfoPack.time = p.time;
    pqInfoPack.oid = p.oid;
    pqInfoPack.pcode = p.pcode;
    pqCount = 0;
    debugStr = "PQInfo : ";
    if (debugbeginend) {
      Logger.printlnf("WA904", "TibActive Session PQ begin");
      if (debugtiming) {
        timeElapse = System.currentTimeMillis();
      }
    }
    // Adds every slave sid to the same list as the lock holders, so slaves are always read by the
    // session query.
    DaoProxy.read1(sqlPQ, new H2<String, ResultSet>() {
      @Override
      public void process(String dummydbname, ResultSet rs) throws Exception {
        IntMapValue row = new IntMapValue();
        int sid = rs.getInt(1);
        int qcsid = rs.getInt(2);
        holderPidList.add(sid);
        row.put(DbPqInfoPack.sid, sid);
        row.put(DbPqInfoPack.qcsid, qcsid);
        debugStr += qcsid + ":" + sid + ", ";
        pqInfoPack.add("", row);
        pqCount++;
      }
    });
    if (debugbeginend) {
      if (debugtiming) {
        timeElapse = System.currentTimeMillis() - timeElapse;
      }
      Logger.printlnf("WA905",
          "TibActive Session PQ end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
    }
    if (pqCount > 0) {
      if (!debugbeginend) {
        Logger.sysout(debugStr);
      }
      DataPackSender.send(pqInfoPack);
    }
    p.put("", DbRealCounterPack.Tibero.pq_sessions, pqCount);
    // Example: holders 12, 0 and 30 give " or s.sid in (?,?,?)" with three binds in that order. An
    // empty list adds nothing and leaves holderPidParam empty.
    Iterator<Integer> it = holderPidList.iterator();
    String holderPid = "";
    holderPidParam.clear();
    if (it.hasNext()) {
      holderPid = " or s.sid in (";
      while (true) {
        holderPid += '?';
        DaoProxy.sqlParam param = new DaoProxy.sqlParam();
        // Type 2 is used for every integer bind in this class, and type 1 for string sql_id binds.
        param.type = 2;
        param.n = it.next();
        holderPidParam.add(param);
        if (it.hasNext() == false) {
          break;
        }
        holderPid += ',';
      }
      holderPid += ')';
    }
    // Bit 2 selects the text-free session query; the text is then resolved in getActiveSession.
    if ((tib_opt & 2) != 0) {
      sqlActiveSessionLast = sqlActiveSession_S1 + holderPid;
    } else {
      sqlActiveSessionLast = sqlActiveSession_P1 + holderPid;
    }
    // Logs the finished session query once, on the cycle right after a day reset.
    if (first == 1) {
      first++;
      Logger.sysout(sqlActiveSessionLast);
    }
    DbActiveSessionPack actPack = new DbActiveSessionPack();
    actPack.time = p.time;
    actPack.oid = p.oid;
    actPack.pcode = p.pcode;
    debugtime = 0;
    if (debugbeginend) {
      Logger.printlnf("WA906", "TibActive Session list begin");
      debugStr = "Session: ";
      if (debugtiming) {
        timeElapse = System.currentTimeMillis();
      }
    } else {
      debugStr = "[" + strTime + "] Session: ";
    }
    // Periodic call: it advances the periodic snapshot buffers and feeds the SQL-stat sums.
    getActiveSession(p.time, holderPidParam, actPack, intervalTime, true);
    if (debugbeginend) {
      if (debugtiming) {
        timeElapse = System.currentTimeMillis() - timeElapse;
      }
      Logger.printlnf("WA907",
          "TibActive Session list end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
    } else {
      Logger.sysout(debugStr);
    }

    // Buffered text entries, including the index names registered above, are flushed before the
    // session pack that refers to them is sent.
    DataTextAgent.getInstance().flush();
    DataPackSender.send(actPack);

    // Example: when the five-minute unit moves past lLastSqlStat, all six tag groups are sent from
    // the same snapshot of keys and the active buffer is then swapped.
    long lFive = DateUtil.getFiveMinUnit(p.time);
    if (lFive > lLastSqlStat) {
      lLastSqlStat = lFive;
      ndebugsqlstatcnt = 0;
      String[] keyNames = sqlStatsMap.keyArray();
      send(keyNames, (short) 1, SqlStatTag.DB, p.time);
      send(keyNames, (short) 2, SqlStatTag.USER, p.time);
      send(keyNames, (short) 3, SqlStatTag.MACHINE, p.time);
      send(keyNames, (short) 4, SqlStatTag.PROGRAM, p.time);
      send(keyNames, (short) 5, SqlStatTag.MODULE, p.time);
      send(keyNames, (short) 6, SqlStatTag.OSUSER, p.time);
      Logger.sysout("===== Sql Stat: cnt (" + ndebugsqlstatcnt + ")  time : " + p.time);
      if (sqlStatsMapIdx == 0) {
        sqlStatsMapIdx = 1;
        sqlStatsMap = sqlStatsMap1;
      } else {
        sqlStatsMapIdx = 0;
        sqlStatsMap = sqlStatsMap0;
      }
      sqlStatsMap.clear();
    }
  }

  /**
   * Fills actPack with one row per accepted session and updates the snapshot maps used for deltas.
   * A periodic call (bPeriod true) uses the periodic buffers and feeds sqlStatSum. An on-request
   * call returns at once if it comes within 1000 ms of either the last periodic or the last
   * on-request snapshot. It relies on sqlActiveSessionLast, and the stat numbers set up in
   * process.
   */
  public static void getActiveSession(long ptime, LinkedList<DaoProxy.sqlParam> sqlParam1,
      DbActiveSessionPack actPack, long intervalTime, boolean bPeriod) {
    if (bPeriod) {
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
      // Example: a request 600 ms after a periodic snapshot returns without touching any map or
      // actPack.
      if (ptime - reqPrevSessionTime < 1000 || ptime - prevSessionTime < 1000) {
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
    // All per-call collections are cleared here, so nothing from the previous call leaks into the
    // duplicate check, the binds or the statistics.
    activeSessionSidList.clear();
    session2Map.clear();
    sqlIdParam.clear();
    sesStats.clear();

    // The older layout exposes CPU as cputime; the newer one uses consumed_cpu_time, which may be
    // the literal 0 column.
    String cputimeFrom;
    if (istib5) {
      cputimeFrom = "cputime";
    } else {
      cputimeFrom = "consumed_cpu_time";
    }
    skipped = false;
    DaoProxy.read1Param(sqlActiveSessionLast, sqlParam1, new H2<String, ResultSet>() {
      @Override
      public void process(String dummydbname, ResultSet rs) throws Exception {
        int sid = rs.getInt("sid");
        int serial = rs.getInt("serial#");
        String module = rs.getString("module");
        // The first row whose module equals the marker fixes skip_sid and skip_serial and is left
        // out. Later rows with that sid and serial are left out too. The same sid with another
        // serial means the sid was reused, so the stored sid is forgotten and the row is kept.
        if (skip_valvadex) {
          if (skip_sid == 0) {
            if ("ValvaDex7D#".equals(module)) {
              skip_sid = sid;
              DbInfo.skip_sid = sid;
              skip_serial = serial;
              skipped = true;
              Logger.sysout("skip valvadex session sid: " + sid + " , serial#: " + serial);
              return;
            }
          } else if (sid == skip_sid) {
            if (serial == skip_serial) {
              skipped = true;
              return;
            } else {
              skip_sid = 0;
              DbInfo.skip_sid = 0;
            }
          }
        }
        if (bPeriod) {
          // The first row for a sid wins. The list lookup is linear, so each row costs time in
          // proportion to the sessions already accepted.
          if (activeSessionSidList.contains(sid)) {
            if (debugdupsid) {
              Logger.printlnf("WA940", "Tibero sid dup skip. sid: " + sid);
            }
            return;
          }
        } else {
          if (activeSessionSidList.contains(sid)) {
            if (debugdupsid) {
              Logger.printlnf("WA940a", "Tibero sid dup skip. sid: " + sid);
            }
            return;
          }
        }
        activeSessionSidList.add(sid);
        byte byteValue;
        int intValue;
        String strValue;
        IntMapValue row = new IntMapValue();
        row.put(DbActiveSessionPack.Tibero.sid, sid);
        row.put(DbActiveSessionPack.Tibero.serial, serial);
        String userName = rs.getString("username");
        row.put(DbActiveSessionPack.Tibero.username, userName);
        row.put(DbActiveSessionPack.Tibero.ipaddr, rs.getString("ipaddr"));
        row.put(DbActiveSessionPack.Tibero.command, rs.getInt("command"));
        // Status strings become small codes, with the plain and SESS_-prefixed names mapped to the
        // same value; any unlisted status becomes 0.
        strValue = rs.getString("status");
        if (strValue.equals("RUNNING") || strValue.equals("SESS_RUNNING")) {
          byteValue = 2;
        } else if (strValue.equals("READY")) {
          byteValue = 1;
        } else if (strValue.equals("ACTIVE") || strValue.equals("SESS_ACTIVE")) {
          byteValue = 1;
        } else if (strValue.equals("TX_RECOVERING") || strValue.equals("SESS_TX_RECOVERING")) {
          byteValue = 3;
        } else if (strValue.equals("SESS_CLEANUP")) {
          byteValue = 4;
        } else if (strValue.equals("ASSIGNED") || strValue.equals("SESS_ASSINGED")) {
          byteValue = 5;
        } else if (strValue.equals("CLOSING") || strValue.equals("SESS_CLOSING")) {
          byteValue = 6;
        } else if (strValue.equals("ROLLING_BACK") || strValue.equals("SESS_ROLLING_BACK")) {
          byteValue = 7;
        } else {
          byteValue = 0;
        }
        row.put(DbActiveSessionPack.Tibero.status, byteValue);
        row.put(DbActiveSessionPack.Tibero.schemaname, rs.getString("schemaname"));
        // Session type strings become codes 1 to 9 as listed; any other type becomes 0.
        strValue = rs.getString("type");
        if (strValue.equals("WTHR")) {
          byteValue = 1;
        } else if (strValue.equals("CTHR")) {
          byteValue = 2;
        } else if (strValue.equals("LGWR")) {
          byteValue = 3;
        } else if (strValue.equals("CKPT")) {
          byteValue = 4;
        } else if (strValue.equals("LARC")) {
          byteValue = 5;
        } else if (strValue.equals("AGENT")) {
          byteValue = 6;
        } else if (strValue.equals("MTHR")) {
          byteValue = 7;
        } else if (strValue.equals("DBWR")) {
          byteValue = 8;
        } else if (strValue.equals("LNW")) {
          byteValue = 9;
        } else {
          byteValue = 0;
        }
        row.put(DbActiveSessionPack.Tibero.type, byteValue);
        // A null sql_id becomes "", so later equals calls and the Session2 sql_id are never null;
        // prev_sql_id is passed through and may be null.
        String sql_id = rs.getString("sql_id");
        if (null == sql_id) {
          sql_id = "";
        }
        row.put(DbActiveSessionPack.Tibero.sql_id, sql_id);
        String prev_sql_id = rs.getString("prev_sql_id");
        row.put(DbActiveSessionPack.Tibero.prev_sql_id, prev_sql_id);
        // Divided by 1000 into a float and clamped at 0. Example: 12345 gives 12.345.
        float sql_et = (float) rs.getLong("sql_et") / 1000;
        if (sql_et < 0) {
          sql_et = 0;
        }
        row.put(DbActiveSessionPack.Tibero.sql_et, sql_et);
        row.put(DbActiveSessionPack.Tibero.logon_time, rs.getString("logon_time"));
        strValue = rs.getString("state");
        if (strValue.equals("RUNNING")) {
          byteValue = 4;
        } else if (strValue.equals("RECV_WAITING")) {
          byteValue = 6;
        } else if (strValue.equals("WAITING")) {
          byteValue = 5;
        } else if (strValue.equals("INVALID")) {
          byteValue = 1;
        } else if (strValue.equals("NEW")) {
          byteValue = 2;
        } else if (strValue.equals("IDLE")) {
          byteValue = 3;
        } else if (strValue.equals("STOP_BY_MTHR")) {
          byteValue = 7;
        } else if (strValue.equals("DEAD")) {
          byteValue = 8;
        } else {
          byteValue = 0;
        }
        row.put(DbActiveSessionPack.Tibero.state, byteValue);
        row.put(DbActiveSessionPack.Tibero.wlock_wait, rs.getString("wlock_wait"));
        int waitEvent = rs.getInt("wait_event");
        row.put(DbActiveSessionPack.Tibero.wait_event, waitEvent);
        row.put(DbActiveSessionPack.Tibero.event_name, rs.getString("event_name"));
        // Example: a raw wait_time of 35 is stored as 3.5.
        row.put(DbActiveSessionPack.Tibero.wait_time, (float) rs.getInt("wait_time") / 10);
        row.put(DbActiveSessionPack.Tibero.id1, rs.getInt("id1"));
        row.put(DbActiveSessionPack.Tibero.id2, rs.getInt("id2"));
        row.put(DbActiveSessionPack.Tibero.seq, rs.getInt("seq#"));
        row.put(DbActiveSessionPack.Tibero.pga_used_mem, rs.getInt("pga_used_mem"));
        strValue = rs.getString("sql_trace");
        if (strValue.equals("DISABLED")) {
          byteValue = 2;
        } else if (strValue.equals("ENABLED")) {
          byteValue = 1;
        } else if (strValue.equals("FORCE")) {
          byteValue = 3;
        } else {
          byteValue = 0;
        }
        row.put(DbActiveSessionPack.Tibero.sql_trace, byteValue);
        String program = rs.getString("prog_name");
        row.put(DbActiveSessionPack.Tibero.prog_name, program);
        row.put(DbActiveSessionPack.Tibero.client_pid, rs.getInt("client_pid"));
        int pid = rs.getInt("pid");
        row.put(DbActiveSessionPack.Tibero.pid, pid);
        row.put(DbActiveSessionPack.Tibero.wthr_id, rs.getInt("wthr_id"));
        row.put(DbActiveSessionPack.Tibero.os_thr_id, rs.getInt("os_thr_id"));
        String osUser = rs.getString("osuser");
        row.put(DbActiveSessionPack.Tibero.osuser, osUser);
        String machine = rs.getString("machine");
        row.put(DbActiveSessionPack.Tibero.machine, machine);
        row.put(DbActiveSessionPack.Tibero.terminal, rs.getString("terminal"));
        row.put(DbActiveSessionPack.Tibero.module, module);
        row.put(DbActiveSessionPack.Tibero.action, rs.getString("action"));
        row.put(DbActiveSessionPack.Tibero.client_info, rs.getString("client_info"));
        row.put(DbActiveSessionPack.Tibero.client_identifier, rs.getString("client_identifier"));
        strValue = rs.getString("pdml_enabled");
        if (strValue.equals("NO")) {
          byteValue = 2;
        } else if (strValue.equals("YES")) {
          byteValue = 1;
        } else {
          byteValue = 0;
        }
        row.put(DbActiveSessionPack.Tibero.pdml_enabled, byteValue);
        strValue = rs.getString("pdml_status");
        if (strValue.equals("DISABLED")) {
          byteValue = 2;
        } else if (strValue.equals("ENABLED")) {
          byteValue = 1;
        } else if (strValue.equals("FORCE")) {
          byteValue = 3;
        } else {
          byteValue = 0;
        }
        row.put(DbActiveSessionPack.Tibero.pdml_status, byteValue);
        strValue = rs.getString("pddl_status");
        if (strValue.equals("ENABLED")) {
          byteValue = 1;
        } else if (strValue.equals("DISABLED")) {
          byteValue = 2;
        } else if (strValue.equals("FORCE")) {
          byteValue = 3;
        } else {
          byteValue = 0;
        }
        row.put(DbActiveSessionPack.Tibero.pddl_status, byteValue);
        strValue = rs.getString("pq_status");
        if (strValue.equals("ENABLED")) {
          byteValue = 1;
        } else if (strValue.equals("DISABLED")) {
          byteValue = 2;
        } else if (strValue.equals("FORCE")) {
          byteValue = 3;
        } else {
          byteValue = 0;
        }
        row.put(DbActiveSessionPack.Tibero.pq_status, byteValue);
        row.put(DbActiveSessionPack.Tibero.row_wait_obj_id, rs.getInt("row_wait_obj_id"));
        row.put(DbActiveSessionPack.Tibero.row_wait_file_no, rs.getInt("row_wait_file_no"));
        row.put(DbActiveSessionPack.Tibero.row_wait_block_no, rs.getInt("row_wait_block_no"));
        row.put(DbActiveSessionPack.Tibero.row_wait_row_no, rs.getInt("row_wait_row_no"));
        row.put(DbActiveSessionPack.Tibero.consumer_group, rs.getInt("consumer_group"));
        row.put(DbActiveSessionPack.Tibero.consumed_cpu_time, rs.getLong("consumed_cpu_time"));
        row.put(DbActiveSessionPack.Tibero.usn, rs.getInt("usn"));
        row.put(DbActiveSessionPack.Tibero.used_blk, rs.getInt("used_blk"));
        row.put(DbActiveSessionPack.Tibero.used_rec, rs.getInt("used_rec"));
        debugStr += sid + " ";

        // The OS figures are looked up by the session's pid and attached only when ProcessInfoMap
        // has an entry for it.
        if (use_xos) {
          ProcessInfoMap.ProcessInfo pi = ProcessInfoMap.get(pid);
          if (pi != null) {
            row.put(DbActiveSessionPack.Tibero.cpu_xos, pi.cpu);
            row.put(DbActiveSessionPack.Tibero.rss_xos, pi.rss);
            row.put(DbActiveSessionPack.Tibero.pss_xos, pi.pss);
            row.put(DbActiveSessionPack.Tibero.ioread_xos, pi.ioread);
            row.put(DbActiveSessionPack.Tibero.iowrite_xos, pi.iowrite);
          }
        }

        // CPU time goes into slot 6 now, before any statistic read. The sesstat callbacks later
        // find this same array and fill slots 0 to 5, leaving slot 6 as it is.
        long cputime = rs.getLong(cputimeFrom);
        long[] lvalues = sesStats.get(sid);
        if (lvalues == null) {
          lvalues = new long[7];
          sesStats.put(sid, lvalues);
        }
        lvalues[6] = cputime;

        // A periodic call compares against the previous periodic map. An on-request call compares
        // against the latest periodic snapshot (now in currSessionsMap) if that is newer than the
        // last request, and otherwise against the last request's snapshot.
        Session1 prevSession1;
        if (bPeriod || prevSessionTime > reqPrevSessionTime) {
          prevSession1 = (bPeriod ? prevSessionsMap : currSessionsMap).get(sid);
        } else {
          prevSession1 = reqPrevSessionsMap.get(sid);
        }

        // Any exception from the cache lookup, such as unboxing a missing entry, counts as 0 and
        // queues the sql_id for the text query. The same id can be queued more than once, which an
        // IN list tolerates.
        if ((tib_opt & 2) != 0) {
          if (sql_id != null && !sql_id.isEmpty()) {
            try {
              intValue = sqlIdHashMap.get(sql_id);
            } catch (Exception e) {
              intValue = 0;
            }
            if (intValue == 0) {
              DaoProxy.sqlParam param = new DaoProxy.sqlParam();
              param.type = 1;
              param.str = sql_id;
              sqlIdParam.add(param);
            } else {
              sqlIdHashMap.put(sql_id, intValue);
            }
          }
          if (prev_sql_id != null && !prev_sql_id.isEmpty()) {
            try {
              intValue = sqlIdHashMap.get(prev_sql_id);
            } catch (Exception e) {
              intValue = 0;
            }
            if (intValue == 0) {
              DaoProxy.sqlParam param = new DaoProxy.sqlParam();
              param.type = 1;
              param.str = prev_sql_id;
              sqlIdParam.add(param);
            } else {
              sqlIdHashMap.put(prev_sql_id, intValue);
            }
          }
          if (bPeriod) {
            // nInterval is the smaller of the interval and the SQL elapsed time, truncated.
            // Example: an interval of 5 s and sql_et 2.7 give 2.
            int nInterval = (int) (((intervalTime > sql_et) ? (long) sql_et : intervalTime));
            boolean bExec;
            // Example with a 5 s interval and the same sql_id: previous 3 s and now 8 s means the
            // same run continues, so it is not counted. Previous 3 s and now 4 s are both within
            // the interval, so it counts as a new run. Previous 9 s and now 2 s means it restarted
            // and is counted.
            if (prevSession1 == null) {
              bExec = true;
            } else {
              if (prevSession1.sql_id.equals(sql_id) == false) {
                bExec = true;
                // When the session switched statements and the new one has already run longer than
                // the interval, the part outside the interval is stored so it is subtracted from
                // later elapsed times.
                if (sql_et > intervalTime) {
                  sqlStartEtMap.put(sid, (int) sql_et - (int) intervalTime);
                }
              } else {
                if (prevSession1.sql_et > sql_et) {
                  bExec = true;
                } else if (prevSession1.sql_et > intervalTime || sql_et > intervalTime) {
                  bExec = false;
                } else {
                  bExec = true;
                }
              }
            }
            boolean bWait;
            if (waitEvent > 0) {
              bWait = true;
            } else {
              bWait = false;
            }
            Session2 ses2 = new Session2();
            ses2.sid = sid;
            ses2.nInterval = nInterval;
            ses2.bExec = bExec;
            ses2.bWait = bWait;
            // Left at 0 here; filled from sqlIdHashMap after the text lookup.
            ses2.sqlHash = 0;
            ses2.sql_id = sql_id;

            session2Map.put(sid, ses2);
          }
        } else { // sql text comes joined into the session query
          String sqlText = rs.getString("sql_text");
          String prevSqlText = rs.getString("prev_sql");

          if (sqlText != null && !sqlText.isEmpty()) {
            ParsedSql psql = TraceSQL.escapeLiteral(sqlText);
            row.put(DbActiveSessionPack.Tibero.sql_hash, psql.sqlHash);
            row.put(DbActiveSessionPack.Tibero.sql_param, psql.param);
            // Uses the same execution and wait rules as the bit-2 branch, but with the hash taken
            // from the joined text.
            if (bPeriod) {
              int nInterval = (int) (((intervalTime > sql_et) ? (long) sql_et : intervalTime));
              boolean bExec;
              if (prevSession1 == null) {
                bExec = true;
              } else {
                if (prevSession1.sql_id.equals(sql_id) == false) {
                  bExec = true;
                  if (sql_et > intervalTime) {
                    sqlStartEtMap.put(sid, (int) sql_et - (int) intervalTime);
                  }
                } else {
                  if (prevSession1.sql_et > sql_et) {
                    bExec = true;
                  } else if (prevSession1.sql_et > intervalTime || sql_et > intervalTime) {
                    bExec = false;
                  } else {
                    bExec = true;
                  }
                }
              }
              boolean bWait;
              if (waitEvent > 0) {
                bWait = true;
              } else {
                bWait = false;
              }
              Session2 ses2 = new Session2();
              ses2.sid = sid;
              ses2.nInterval = nInterval;
              ses2.bExec = bExec;
              ses2.bWait = bWait;
              ses2.sqlHash = psql.sqlHash;
              ses2.sql_id = sql_id;

              session2Map.put(sid, ses2);
            }
          }
          if (prevSqlText != null && !prevSqlText.isEmpty()) {
            ParsedSql psql = TraceSQL.escapeLiteral(prevSqlText);
            row.put(DbActiveSessionPack.Tibero.prev_sql_hash, psql.sqlHash);
            row.put(DbActiveSessionPack.Tibero.prev_sql_param, psql.param);
          }
        }
        actPack.add("", row);
      }
    });

    // If the marked session did not appear in this read, its sid is forgotten, and the marker is
    // then set again so the next read can find it.
    if (!skipped) {
      skip_sid = 0;
      DbInfo.skip_sid = 0;
    }
    if (skip_valvadex) {
      if (skip_sid == 0) {
        DaoProxy.execute(sqlSetModule);
      }
    }

    if ((tib_opt & 2) != 0) {

      if (debugbeginend) {
        timeElapse2 = System.currentTimeMillis();
      }
      int paramSize = sqlIdParam.size();

      if (paramSize > 0) {
        // Builds one placeholder per queued id. Example: three ids give "?,?,?".
        String strBind = "";
        for (int i = 0; i < paramSize; i++) {
          if (!strBind.isEmpty()) {
            strBind += ',';
          }
          strBind += '?';
        }
        String sqlText = sqlActiveSession_S2 + strBind + sqlActiveSession_S2_End;
        // Each returned row caches the hash and, with bit 4, the parameters. Ids that the view
        // does not return stay uncached and are queued again on the next call.
        DaoProxy.read1Param(sqlText, sqlIdParam, new H2<String, ResultSet>() {
          @Override
          public void process(String dummydbname, ResultSet rs) throws Exception {
            String sql_id = rs.getString(1);
            String sql_text = rs.getString(2);
            ParsedSql psql = TraceSQL.escapeLiteral(sql_text);
            sqlIdHashMap.put(sql_id, psql.sqlHash);
            if ((tib_opt & 4) != 0) {
              sqlIdParamMap.put(sql_id, psql.param);
            }
          }
        });
      }

      // Second pass over the rows, now that the cache is filled: it attaches hashes and parameters
      // and copies each current hash into that sid's Session2.
      String[] dbnames = actPack.getDBNames();

      for (int i = 0; i < dbnames.length; i++) {
        List<IntMapValue> m = actPack.get(dbnames[i]);
        for (int j = 0; j < m.size(); j++) {
          IntMapValue row = m.get(j);
          int sid = row.getInt(DbActiveSessionPack.Tibero.sid);
          String sql_id = row.getText(DbActiveSessionPack.Tibero.sql_id);
          int sqlHash;
          if (sql_id != null && !sql_id.isEmpty()) {
            try {
              // An id still missing from the cache gives hash 0, which is put on the row anyway.
              sqlHash = sqlIdHashMap.get(sql_id);
            } catch (Exception e) {
              sqlHash = 0;
            }
            row.put(DbActiveSessionPack.Tibero.sql_hash, sqlHash);
            if ((tib_opt & 4) != 0) {
              try {
                String sqlParamFromMap = sqlIdParamMap.get(sql_id);
                row.put(DbActiveSessionPack.Oracle.sql_param, sqlParamFromMap);
              } catch (Exception e) {
              }
            }

            Session2 ses2 = session2Map.get(sid);
            if (ses2 != null) {
              ses2.sqlHash = sqlHash;
            }
          }
          String prev_sql_id = row.getText(DbActiveSessionPack.Tibero.prev_sql_id);
          if (prev_sql_id != null && !prev_sql_id.isEmpty()) {
            try {
              sqlHash = sqlIdHashMap.get(prev_sql_id);
            } catch (Exception e) {
              sqlHash = 0;
            }
            row.put(DbActiveSessionPack.Tibero.prev_sql_hash, sqlHash);
            if ((tib_opt & 4) != 0) {
              try {
                String sqlParamFromMap = sqlIdParamMap.get(prev_sql_id);
                row.put(DbActiveSessionPack.Oracle.prev_sql_param, sqlParamFromMap);
              } catch (Exception e) {
              }

            }
          }
        }
      }
      // trim the sql_id caches by at most 20 entries per call
      int n = sqlIdHashMap.size();
      int i = 0;
      int i2 = 0;
      // Example: with 5030 entries and a limit of 5000, this call removes the 20 oldest entries
      // and the next call removes 10.
      for (i = 0; i < 20 && n > sqlIdCacheMax; i++, n--) {
        sqlIdHashMap.removeFirst();
      }
      if ((tib_opt & 4) != 0) {
        n = sqlIdParamMap.size();
        for (i2 = 0; i2 < 20 && n > sqlIdCacheMax; i2++, n--) {
          sqlIdParamMap.removeFirst();
        }
      }
      if (i + i2 > 0) {
        Logger.sysout("sqlIdHashMap remove: " + i + "  sqlIdParamMap remove: " + i2);
      }
      if (debugtiming) {
        timeElapse2 = System.currentTimeMillis() - timeElapse2;
        Logger.printlnf("WA907a", "TibAcitve Session sql text elapse: " + timeElapse2);
      }
    }
    if (use_sesstat) {
      // Split mode runs one query per sid and stops once the total time since the first query
      // passes sesstat_split_limit. Example: with a limit of 2700 ms, if 2800 ms have passed after
      // the ninth sid, the remaining sids keep 0 in slots 0 to 5.
      if (sesstat_split) {
        timeElapse2 = System.currentTimeMillis();
        String sqlSesStat = sqlActiveSession_sesstat + "=?";
        if (debugdetail) {
          Logger.sysout("SesStat sql: " + sqlSesStat);
        }
        Iterator<Integer> it = activeSessionSidList.iterator();
        int processed = 0;
        while (it.hasNext()) {
          final DaoProxy.sqlParam param = new DaoProxy.sqlParam();
          param.type = 2;
          param.n = it.next();
          sidParam.clear();
          sidParam.add(param);
          DaoProxy.read1Param(sqlSesStat, sidParam, new H2<String, ResultSet>() {
            @Override
            public void process(String dummydbname, ResultSet rs) throws Exception {
              int sid = rs.getInt(1);
              int statno = rs.getInt(2);
              long value = rs.getLong(3);
              // Normally the array already exists from the session pass. A new one is made only
              // for a sid that the session read did not register.
              long[] lvalues = sesStats.get(sid);
              if (lvalues == null) {
                lvalues = new long[7];
                sesStats.put(sid, lvalues);
                lvalues[6] = 0;
                if (istib5) {
                  lvalues[0] = 0;
                  lvalues[1] = 0;
                }
              }
              // Older layout: the six block-get counters are summed into slot 0 and the two
              // disk-read counters into slot 1. Example: 100, 20, 0, 0, 30 and 5 give 155. The
              // other four are copied.
              if (istib5) {
                if (statno == idxStat1_1) {
                  lvalues[0] += value;
                } else if (statno == idxStat1_2) {
                  lvalues[0] += value;
                } else if (statno == idxStat1_3) {
                  lvalues[0] += value;
                } else if (statno == idxStat1_4) {
                  lvalues[0] += value;
                } else if (statno == idxStat1_5) {
                  lvalues[0] += value;
                } else if (statno == idxStat1_6) {
                  lvalues[0] += value;
                } else if (statno == idxStat2_1) {
                  lvalues[1] += value;
                } else if (statno == idxStat2_2) {
                  lvalues[1] += value;
                } else if (statno == idxStat3) {
                  lvalues[2] = value;
                } else if (statno == idxStat4) {
                  lvalues[3] = value;
                } else if (statno == idxStat5) {
                  lvalues[4] = value;
                } else if (statno == idxStat6) {
                  lvalues[5] = value;
                }
              } else {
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
                } else if (statno == idxStat6) {
                  lvalues[5] = value;
                }
              }
            }
          });
          processed++;
          timeElapseSplit = System.currentTimeMillis() - timeElapse2;
          if (debugtiming) {
            Logger.printlnf("WA907b", "TibAcitve Session sesstat elapse (sid: " + param.n + "): " + timeElapseSplit);
          }
          if (timeElapseSplit > sesstat_split_limit) {
            Logger
                .printlnf("WA907c",
                    "Sesstat skip by sesstat_split_limit. elapse: " + timeElapseSplit + "/limit: "
                        + sesstat_split_limit + "  processed: " + processed + "/total: "
                        + activeSessionSidList.size());
            break;
          }
        }
      } else {
        if (debugbeginend) {
          timeElapse2 = System.currentTimeMillis();
        }
        String sqlSesStat = sqlActiveSession_sesstat;
        // The sids are copied into an int array for the native read; no query is issued when there
        // are none.
        if (use_tbstat) {
          int sidcnt = activeSessionSidList.size();
          int sids[] = new int[sidcnt];
          Iterator<Integer> it = activeSessionSidList.iterator();
          if (it.hasNext()) {
            for (int ii = 0; ii < sidcnt; ii++) {
              sids[ii] = it.next();
              if (!it.hasNext()) {
                break;
              }
            }
          }
          if (sidcnt > 0) {
            tbSessStat(sids);
          }
        } else {
          // Example: sids 7 and 9 give "... and sid in (?,?)". An empty list skips the query, so
          // sesStats holds only the CPU slot.
          sidParam.clear();
          Iterator<Integer> it = activeSessionSidList.iterator();
          if (it.hasNext()) {
            sqlSesStat += " in (";
            while (true) {
              sqlSesStat += '?';
              DaoProxy.sqlParam param = new DaoProxy.sqlParam();
              param.type = 2;
              param.n = it.next();
              sidParam.add(param);
              if (it.hasNext() == false) {
                break;
              }
              sqlSesStat += ',';
            }
            sqlSesStat += ')';
          }
          if (debugdetail) {
            Logger.sysout("SesStat sql: " + sqlSesStat);
          }
          if (!sidParam.isEmpty()) {
            DaoProxy.read1Param(sqlSesStat, sidParam, new H2<String, ResultSet>() {
              @Override
              public void process(String dummydbname, ResultSet rs) throws Exception {
                int sid = rs.getInt(1);
                int statno = rs.getInt(2);
                long value = rs.getLong(3);
                long[] lvalues = sesStats.get(sid);
                if (lvalues == null) {
                  lvalues = new long[7];
                  sesStats.put(sid, lvalues);
                  lvalues[6] = 0;
                  if (istib5) {
                    lvalues[0] = 0;
                    lvalues[1] = 0;
                  }
                }
                if (istib5) {
                  if (statno == idxStat1_1) {
                    lvalues[0] += value;
                  } else if (statno == idxStat1_2) {
                    lvalues[0] += value;
                  } else if (statno == idxStat1_3) {
                    lvalues[0] += value;
                  } else if (statno == idxStat1_4) {
                    lvalues[0] += value;
                  } else if (statno == idxStat1_5) {
                    lvalues[0] += value;
                  } else if (statno == idxStat1_6) {
                    lvalues[0] += value;
                  } else if (statno == idxStat2_1) {
                    lvalues[1] += value;
                  } else if (statno == idxStat2_2) {
                    lvalues[1] += value;
                  } else if (statno == idxStat3) {
                    lvalues[2] = value;
                  } else if (statno == idxStat4) {
                    lvalues[3] = value;
                  } else if (statno == idxStat5) {
                    lvalues[4] = value;
                  } else if (statno == idxStat6) {
                    lvalues[5] = value;
                  }
                } else {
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
                  } else if (statno == idxStat6) {
                    lvalues[5] = value;
                  }
                }
              }
            });
          }
        }
      }
      if (debugtiming) {
        timeElapse2 = System.currentTimeMillis() - timeElapse2;
        Logger.printlnf("WA907b", "TibAcitve Session sesstat elapse: " + timeElapse2);
      }
    }

    // Final pass per row: computes the deltas and CPU usage, feeds the SQL-stat sums, and stores
    // the snapshot the next call will compare against.
    String[] dbnames = actPack.getDBNames();
    long delta1 = 0;
    long delta2 = 0;
    long delta3 = 0;
    long delta4 = 0;
    long delta5 = 0;
    long delta6 = 0;
    long delta7 = 0;
    for (int i = 0; i < dbnames.length; i++) {
      List<IntMapValue> m = actPack.get(dbnames[i]);
      for (int j = 0; j < m.size(); j++) {
        IntMapValue row = m.get(j);
        // Rows with sid 0 get no statistics, no SQL-stat sum and no snapshot.
        int sid = row.getInt(DbActiveSessionPack.Oracle.sid);
        if (sid == 0) {
          continue;
        }
        long[] lvalues = sesStats.get(sid);
        if (lvalues != null) {
          Session1 prevSession1;
          if (bPeriod || prevSessionTime > reqPrevSessionTime) {
            prevSession1 = (bPeriod ? prevSessionsMap : currSessionsMap).get(sid);
          } else {
            prevSession1 = reqPrevSessionsMap.get(sid);
          }

          // The sigma fields carry the raw totals. The plain fields carry the growth since the
          // previous snapshot, clamped at 0. Example: 1500 now and 1200 before gives 300, and 1000
          // now against 1200 before gives 0. With no previous snapshot every delta is 0.
          if (use_sesstat) {
            row.put(DbActiveSessionPack.Tibero.stat1_sigma, lvalues[0]);
            row.put(DbActiveSessionPack.Tibero.stat2_sigma, lvalues[1]);
            row.put(DbActiveSessionPack.Tibero.stat3_sigma, lvalues[2]);
            row.put(DbActiveSessionPack.Tibero.stat4_sigma, lvalues[3]);
            row.put(DbActiveSessionPack.Tibero.stat5_sigma, lvalues[4]);
            row.put(DbActiveSessionPack.Tibero.stat6_sigma, lvalues[5]);
            if (prevSession1 == null) {
              delta1 = 0;
              delta2 = 0;
              delta3 = 0;
              delta4 = 0;
              delta5 = 0;
              delta6 = 0;
              delta7 = 0;
            } else {
              delta1 = lvalues[0] - prevSession1.stat1;
              if (delta1 < 0) {
                delta1 = 0;
              }
              delta2 = lvalues[1] - prevSession1.stat2;
              if (delta2 < 0) {
                delta2 = 0;
              }
              delta3 = lvalues[2] - prevSession1.stat3;
              if (delta3 < 0) {
                delta3 = 0;
              }
              delta4 = lvalues[3] - prevSession1.stat4;
              if (delta4 < 0) {
                delta4 = 0;
              }
              delta5 = lvalues[4] - prevSession1.stat5;
              if (delta5 < 0) {
                delta5 = 0;
              }
              delta6 = lvalues[5] - prevSession1.stat6;
              if (delta6 < 0) {
                delta6 = 0;
              }
              delta7 = lvalues[6] - prevSession1.stat7;
              if (delta7 < 0) {
                delta7 = 0;
              }
            }
            row.put(DbActiveSessionPack.Tibero.stat1, delta1);
            row.put(DbActiveSessionPack.Tibero.stat2, delta2);
            row.put(DbActiveSessionPack.Tibero.stat3, delta3);
            row.put(DbActiveSessionPack.Tibero.stat4, delta4);
            row.put(DbActiveSessionPack.Tibero.stat5, delta5);
            row.put(DbActiveSessionPack.Tibero.stat6, delta6);
          } else {
            if (prevSession1 == null) {
              delta7 = 0;
            } else {
              delta7 = lvalues[6] - prevSession1.stat7;
            }
            if (delta7 < 0) {
              delta7 = 0;
            }
          }

          int cpu;
          if (istib5) {
            // Older layout example: a CPU delta of 5000 over 5 s gives 5000/100/5 = 10. Newer
            // layout example: a delta of 50 over 5 s gives 50*100/5 = 1000. An interval of 0 is
            // treated as 1.
            cpu = (int) (delta7 / 100 / (intervalTime > 0 ? intervalTime : 1));
          } else {
            cpu = (int) (delta7 * 100 / (intervalTime > 0 ? intervalTime : 1));
          }
          row.put(DbActiveSessionPack.Tibero.cpuusage, cpu);
        }

        Session2 ses2 = session2Map.get(sid);
        int sql_et = row.getInt(DbActiveSessionPack.Tibero.sql_et);
        int sqlEt;
        // Example: an offset of 7 with sql_et 12 reports 5. If sql_et has fallen below the offset,
        // the raw value is used and the offset is dropped.
        Integer sqlStartEt = sqlStartEtMap.get(sid);

        if (sqlStartEt == null) {
          if (debugdetail) {
            Logger.sysout("================================== sqlStartEt null");
          }
          sqlEt = sql_et;
        } else if (sqlStartEt <= sql_et) {
          sqlEt = sql_et - sqlStartEt;
        } else {
          sqlEt = sql_et;
          sqlStartEtMap.remove(sid);
        }

        String sql_id;
        if (ses2 != null) {
          // The same inputs are summed under six keys: the whole database (empty name) and the
          // user, machine, program, module and OS user of the session.
          sqlStatSum(SqlStatTag.DB, "", ses2.sqlHash, ses2.sql_id, ses2.nInterval, sqlEt, ses2.bWait, ses2.bExec,
              delta1, delta2, delta4, delta5, delta6);
          sqlStatSum(SqlStatTag.USER, row.getText(DbActiveSessionPack.Tibero.username), ses2.sqlHash, ses2.sql_id,
              ses2.nInterval, sqlEt, ses2.bWait, ses2.bExec, delta1, delta2, delta4, delta5, delta6);
          sqlStatSum(SqlStatTag.MACHINE, row.getText(DbActiveSessionPack.Tibero.machine), ses2.sqlHash, ses2.sql_id,
              ses2.nInterval, sqlEt, ses2.bWait, ses2.bExec, delta1, delta2, delta4, delta5, delta6);
          sqlStatSum(SqlStatTag.PROGRAM, row.getText(DbActiveSessionPack.Tibero.prog_name), ses2.sqlHash, ses2.sql_id,
              ses2.nInterval, sqlEt, ses2.bWait, ses2.bExec, delta1, delta2, delta4, delta5, delta6);
          sqlStatSum(SqlStatTag.MODULE, row.getText(DbActiveSessionPack.Tibero.module), ses2.sqlHash, ses2.sql_id,
              ses2.nInterval, sqlEt, ses2.bWait, ses2.bExec, delta1, delta2, delta4, delta5, delta6);
          sqlStatSum(SqlStatTag.OSUSER, row.getText(DbActiveSessionPack.Tibero.osuser), ses2.sqlHash, ses2.sql_id,
              ses2.nInterval, sqlEt, ses2.bWait, ses2.bExec, delta1, delta2, delta4, delta5, delta6);
          sql_id = ses2.sql_id;
        } else {
          sql_id = "";
        }

        // The snapshot is stored with the raw values; a session without statistics is stored with
        // zeros, so its next delta starts from 0.
        if (lvalues != null) {
          if (bPeriod) {
            currSessionsMap.put(sid, new Session1(sid, sql_id, sql_et, lvalues[0], lvalues[1], lvalues[2], lvalues[3],
                lvalues[4], lvalues[5], lvalues[6]));
          } else {
            reqCurrSessionsMap.put(sid, new Session1(sid, sql_id, sql_et, lvalues[0], lvalues[1], lvalues[2], lvalues[3],
                lvalues[4], lvalues[5], lvalues[6]));
          }
        } else {
          if (bPeriod) {
            currSessionsMap.put(sid, new Session1(sid, sql_id, sql_et, 0, 0, 0, 0, 0, 0, 0));
          } else {
            reqCurrSessionsMap.put(sid, new Session1(sid, sql_id, sql_et, 0, 0, 0, 0, 0, 0, 0));
          }
        }
      }
    }

    // The map just cleared is the one the next call will use as its current map, and the time set
    // here gates on-request calls and chooses their baseline.
    if (bPeriod) {
      prevSessionsMap.clear();
      prevSessionTime = ptime;
    } else {
      reqPrevSessionsMap.clear();
      reqPrevSessionTime = ptime;
    }
  }

  /**
   * Copies one sid's native results into sesStats by position: 12 values in the older layout (the
   * first six summed into slot 0 and the next two into slot 1) or 6 values otherwise. Slot 6 is
   * never touched, so the CPU time read earlier is kept.
   */
  public static void tbSesstatResult(int sid, long[] ll) {
    long[] lvalues = sesStats.get(sid);
    if (lvalues == null) {
      lvalues = new long[7];
      sesStats.put(sid, lvalues);
      lvalues[6] = 0;
    }
    if (istib5) {
      lvalues[0] = ll[0];
      lvalues[0] += ll[1];
      lvalues[0] += ll[2];
      lvalues[0] += ll[3];
      lvalues[0] += ll[4];
      lvalues[0] += ll[5];
      lvalues[1] = ll[6];
      lvalues[1] += ll[7];
      lvalues[2] = ll[8];
      lvalues[3] = ll[9];
      lvalues[4] = ll[10];
      lvalues[5] = ll[11];
    } else {
      lvalues[0] = ll[0];
      lvalues[1] = ll[1];
      lvalues[2] = ll[2];
      lvalues[3] = ll[3];
      lvalues[4] = ll[4];
      lvalues[5] = ll[5];
    }
  }

  /**
   * The key is the tag character followed by keyName, so a null name gives "Unull" for USER. When
   * nInterval is 0, elapse, maximum and wait are left alone, but the execution count and the
   * statistic deltas are still added, and the sql_id is always recorded.
   */
  private static void sqlStatSum(char tag, String keyName, int sqlHash, String sql_id, int nInterval, int runTime,
      boolean bWait, boolean bExec, long delta1, long delta2, long delta3, long delta4, long delta5) {
    SqlStat sqlStat;
    SqlStats sqlStats = sqlStatsMap.intern(tag + keyName);
    sqlStat = sqlStats.sqlStatMap.get(sqlHash);
    if (sqlStat == null) {
      sqlStat = new SqlStat();
      sqlStats.sqlStatMap.put(sqlHash, sqlStat);
    }
    sqlStat.sql_ids.add(sql_id);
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
  }

  /**
   * Builds one pack holding every key whose first character is tag2, with that character stripped.
   * The pack is sent even when no key matches.
   */
  protected void send(String[] keyNames, short tag1, char tag2, long time1) {
    DbSqlStatPack p = new DbSqlStatPack();
    p.tag = tag1;
    for (int i = 0; i < keyNames.length; i++) {
      if (keyNames[i].charAt(0) == tag2) {
        SqlStats sqlStats = sqlStatsMap.get(keyNames[i]);
        p.put(keyNames[i].substring(1), toList(sqlStats.sqlStatMap));
        Logger.sysout("=== Sql Stat (" + tag2 + ") [" + keyNames[i].substring(1) + "] cnt:" + sqlStats.sqlStatMap.size()
            + ", 1st: " + sqlStats.sqlStatMap.getFirstKey());
      }
    }
    p.time = time1;
    DataPackSender.send(p);
  }

  /**
   * Every SqlStat has at least one sql_id, because sqlStatSum adds one on each call, so the first
   * next() always has an element. Ids are joined with commas in the set's iteration order, for
   * example "a1,b2".
   */
  private IntKeyLinkedMap<IntMapValue> toList(IntKeyLinkedMap<SqlStat> rec) {
    IntKeyLinkedMap<IntMapValue> out = new IntKeyLinkedMap<IntMapValue>();
    IntEnumer en = rec.keys();
    int a = 0;
    while (en.hasMoreElements()) {
      sb.setLength(0);
      String sql_id_string = "";
      int sqlHash = en.nextInt();
      SqlStat stat = rec.get(sqlHash);
      IntMapValue r = new IntMapValue();
      r.put(DbSqlStatPack.Tibero.sqlHash, sqlHash);
      Iterator iter = stat.sql_ids.iterator();
      while (true) {
        sb.append(iter.next());
        if (iter.hasNext() == false) {
          break;
        }
        sb.append(",");
      }
      sql_id_string = sb.toString();
      r.put(DbSqlStatPack.Tibero.sql_id, sql_id_string);
      r.put(DbSqlStatPack.Tibero.sql_elapse, stat.nElapse);
      r.put(DbSqlStatPack.Tibero.sql_elapse_wait, stat.nWait);
      r.put(DbSqlStatPack.Tibero.sql_elapse_max, stat.nMax);
      r.put(DbSqlStatPack.Tibero.sql_execute_cnt, stat.nExec);
      r.put(DbSqlStatPack.Tibero.stat1, stat.stat1);
      r.put(DbSqlStatPack.Tibero.stat2, stat.stat2);
      r.put(DbSqlStatPack.Tibero.stat3, stat.stat3);
      r.put(DbSqlStatPack.Tibero.stat4, stat.stat4);
      r.put(DbSqlStatPack.Tibero.stat5, stat.stat5);
      out.put(sqlHash, r);
      ndebugsqlstatcnt++;
    }
    return out;
  }

  // decodes a base-32 sql_id string (alphabet without e, i, l, o) into a number
  static long n32to10(String str32) {
    long value = 0;
    int[] n32 = { 10, 11, 12, 13, 0, 14, 15, 16, 0, 17, 18, 0, 19, 20, 0, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31 };

    if (str32 == null) {
      return 0;
    }
    // Each character shifts the value left by five bits. Example: "10" gives 32. A character
    // outside 0-9 and a-z, including upper case, adds nothing but still shifts, and a 13-character
    // string pushes the top bit out of the long.
    for (int i = 0; i < str32.length(); i++) {
      char ch = str32.charAt(i);
      value <<= 5;
      if (ch >= '0' && ch <= '9') {
        value += ch - '0';
      } else if (ch >= 'a' && ch <= 'z') {
        int idx = ch - 'a';
        value += n32[idx];
      }
    }
    return value;
  }

  /**
   * Inverse of n32to10: emits five bits at a time from the low end. Example: 32 gives "10" and 0
   * gives "0". The unsigned shift lets negative input end after 13 characters.
   */
  static String n10to32(long l) {
    char[] s32 = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'f', 'g', 'h', 'j', 'k', 'm',
        'n', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
    String value = "";
    do {
      int idx = (int) (l & 31);
      value = s32[idx] + value;
      l = l >>> 5;
    } while (l != 0);

    return value;
  }

  /**
   * Joins the text pieces of each sql_id in piece order, which the ORDER BY guarantees, and logs
   * each completed statement when the sql_id changes and once more after the last row.
   */
  public static void getFullSqlTextTest() {
    String sqlFullText1 = "select sid,s.sql_id,program,type,q.piece,q.sql_text\n" + "from v$session s\n"
        + "  left outer join v$sqltext_with_newlines2 q on s.sql_id=q.sql_id\n" + "where type = 'USER'\n"
        + "order by sql_id, piece";
    String sqlFullText = "select sql_id, piece, sql_text from v$sqltext_with_newlines2\n"
        + "where sql_id in ('47ahg39wg9585', '54qb6k9mf4n99', '5d69fjcpvwhm5', '5d69fjcpvwhm5','9xn1nukt0jcw7')\n"
        + "order by sql_id, piece";
    DaoProxy.read1(sqlFullText, new H2<String, ResultSet>() {
      @Override
      public void process(String dummydbname, ResultSet rs) throws Exception {
        String sql_id = rs.getString("sql_id");
        rs.getInt("piece");
        String sql_text = rs.getString("sql_text");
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

  @Override
  public void process(DbRealCounterPack p, TagCountPack[] tcList) {

  }
}
