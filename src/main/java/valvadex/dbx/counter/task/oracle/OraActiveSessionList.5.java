package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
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
import valvadex.util.StringKeyLinkedMap;

/**
 * Oracle collector run once per interval. It gathers lock waits, parallel query slaves and active
 * sessions, and rolls SQL stats into five-minute or one-minute sends. Nearly all state is static,
 * so every instance in the process shares one set of caches, flags and query texts.
 */
public class OraActiveSessionList implements IDBCounterTask {

    /**
     * Runs only when skip_valvadex is set, on the first load. It labels the agent's own session with
     * a module name.
     */
    static String sqlSetModule = "call /* ValvaDex3D#1 */ dbms_application_info.set_module('ValvaDex3D#',null)";
    static String sqlIndex = "select /* ValvaDex3D#2 */ statistic#,name from v$sysstat where name in ('session logical reads','physical reads','execute count','parse count (hard)','parse count (total)','opened cursors current','db block changes','session pga memory')";
    /**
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

    static String sesstat_idx_create =
            "create /* ValvaDex3D#2 */ global temporary table valvadex_ssidx(ss# number) on commit preserve rows";
    static String sesstat_idx_insert = "insert /* ValvaDex3D#2 */ into valvadex_ssidx values (%d)";
    static String sesstat_idx_delete = "delete /* ValvaDex3D#2 */ from valvadex_ssidx";
    static boolean use_sesstat_temptable = false;

    static int debugtime;
    static String sqlPQ = "select sid,qcsid,qcinst_id from v$px_session where sid<>qcsid";


    static String sqlActiveSession = null;
    static String sqlActiveSession_P1 = null;
    static String sqlActiveSession_sesstat = null;

    /**
     * Pieces for building an "in (?,?,...)" list of sids after the sesstat prefix. They are reset
     * when the temp-table form is chosen.
     */
    static String sqlActiveSession_sesstat_Param = "?";
    static String sqlActiveSession_sesstat_connect = ",";
    static String sqlActiveSession_sesstat_2 = ")";

    /**
     * Join form of the sesstat query. It filters on the statistic numbers stored in valvadex_ssidx
     * instead of the numbers being formatted into the text.
     */
    static String sqlActiveSession_sesstat_3 =
            "select /* ValvaDex3D#5 */ sid,statistic#,value from v$sesstat v,valvadex_ssidx i\n"
                    + "where v.statistic#=i.ss#\n" + "and sid in (";

    static String sqlActiveSession_S1 = null;
    static String sqlCommand = "select * from v$sqlcommand";
    public static String sqlActiveSessionLast = null;


    /**
     * Rebuilt on every pass with one bound integer per extra sid for the active-session query. It
     * is public and static, so its contents always belong to the latest pass.
     */
    public static LinkedList<DaoProxy.sqlParam> holderPidParam = new LinkedList<DaoProxy.sqlParam>();
    static String sqlActiveSession2 = ")";

    static int lockCount = 0;
    static String debugStr;
    static LinkedList<Integer> holderPidList = new LinkedList<>();
    static int pqCount = 0;
    private static Map<Long, Integer> savingPlanCheck = new HashMap<Long, Integer>();

    private long last_time = 0;

    private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<SqlStatSSHKey, SqlStat>();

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
     * Points at one of the two buffers. It is swapped at each five-minute stat send, so the map
     * just sent is not cleared until the following swap.
     */
    private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;
    private int sqlStatsMapIdx = 0;

    private static StringKeyLinkedMap<Integer> sqlIdHashMap = new StringKeyLinkedMap<Integer>();
    private static int sqlIdHashMapCheckCnt = 0;

    private static StringKeyLinkedMap<Long> sqlIdPlanHashMap = new StringKeyLinkedMap<Long>();
    private static StringKeyLinkedMap<String> sqlIdParamMap = new StringKeyLinkedMap<String>();

    private static List<String> commandList;
    private static long lLastSqlStat = 0;
    private static long lLastSqlStat_v2 = 0;
    private static int ndebugsqlstatcnt;

    /**
     * 5 sends SQL stat tag counts every five minutes; 1 switches them to every minute.
     */
    private static int sqlstat_send_interval = 5;

    private static boolean firstLoad = true;
    private static int first = 0;
    private static long last_check = 0;
    private static long last_date = 0;

    private static boolean isPdb = false;
    private static int inst_no = 1; // for RAC,

    private static boolean skip_valvadex = false; // sql for valvadex skip

    private static boolean debugbeginend = false;
    private static boolean debugbeginend2 = false; // Lock, ActiveSession summary one line each

    private static boolean debugdetail = false; // show detail log for ActiveSession
    private static boolean debugtiming = false; // timing for sql
    private static boolean debugtiming2 = false; // timing for processing
    private static long timeElapse = 0;
    private static int debugtimingperiod = 0;

    private static boolean lock_opt = true;

    private static boolean do_reset = true;

    private static int ora_opt = 0;


    @Override
    public void process(DbRealCounterPack p, TagCountPack[] tcList) {

        // milliseconds elapsed within the current hour
        long today_1H = p.time % 3600000L;

        // The housekeeping below runs at most once every 600000 ms (10 minutes) of pack time.
        if (p.time - last_check > 600000L) { // 10m
            last_check = p.time;

            // Epoch day number shifted by 900000 ms, so the day count changes 15 minutes before
            // UTC midnight. For example, 23:45 UTC already counts as the next day. The counter
            // names are then sent again.
            long today = (DateUtil.now() + 900000L) / 86400000L;
            if (last_date != today) { // namespace reload
                last_date = today;
                first = 0;
            }
            // The names are sent while first is below 3. The one-time SQL log further down also
            // raises first from 1 to 2, so in practice this branch runs on two 10-minute checks
            // per cycle.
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

                // Runs once per process, because firstLoad is static and never set back to true.
                if (firstLoad) {
                    firstLoad = false;

                    // Read before the lock query so each lock row is tagged with this instance
                    // number.
                    inst_no = OraInfo.instanceNumber;

                    if (skip_valvadex) DaoProxy.execute(sqlSetModule);

                    // Statistic numbers differ between databases, so they are looked up by name. A
                    // name not returned leaves its index at 0.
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

                    // Bit 2 wins over bit 1. With bit 2 the S1 text joins v$sql for plan hashes.
                    // With bit 1 clear the P1 text is used with a separate sesstat query.
                    // Otherwise one combined text takes all eight statistic numbers twice.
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

                    // Built from the P1 template in every mode, then left open for one session id.
                    // " and s.sid = %d)" is filled in later by String.format.
                    sqlActiveSession_SRC_sid = String.format(sqlActiveSession_P1_SRC, strConid,
                            strAddtionalColumnPlsql, strAddtionalColumn, strConTable, strConWhere);
                    sqlActiveSession_SRC_sid = sqlActiveSession_SRC_sid + "and s.sid = %d)";

                    System.out.println("sqlActiveSession : " + sqlActiveSession_SRC_sid);

                    // 955 matches ORA-00955 (name already in use). The existing table's rows are
                    // then deleted. 1 is treated as created. Any other result turns the temp-table
                    // form off for good.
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

                        // The eight statistic numbers are stored as rows. The rows of a global
                        // temporary table are private to the session that inserted them.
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

                            // Switches the sesstat query to the join form. Its "sid in (" prefix
                            // is closed with the "?", "," and ")" pieces.
                            sqlActiveSession_sesstat = sqlActiveSession_sesstat_3;
                            sqlActiveSession_sesstat_Param = "?";
                            sqlActiveSession_sesstat_connect = ",";
                            sqlActiveSession_sesstat_2 = ")";
                        }
                    }

                    // v$sqlcommand is only read from version 11 on. Each row is stored by its
                    // command type number.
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

            // Six 10-minute checks make one hour, so the map sizes are logged hourly, and only in
            // the mode that fills them.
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

        // Caches are reset once in the first 20 seconds of each hour. Only a call landing between
        // 20 and 30 seconds past the hour arms the reset again. If no call lands there, the next
        // hour is skipped.
        if (today_1H <= 30000L) {
            if (today_1H <= 20000L) {
                if (do_reset) {
                    do_reset = false;
                    TraceSQL.resetText();
                    TraceSQL.resetTextV2();
                    Logger.sysout("===== TraceSQL.resetText()");

                    savingPlanCheck.clear();

                    // These maps are filled only in the bit-2 mode. sqlIdParamMap also needs bit
                    // 4.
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
        }


        // last_time is updated inside the lock block below, so it is read before that update.
        // Integer division truncates: 5999 ms gives 4 s.
        long intervalTime = (p.time - last_time) / 1000;

        String strTime = "";

        // holderPidList is cleared here and then refilled with lock holders and parallel query
        // slaves. The active-session query adds those sids even when the sessions are not active
        // themselves.
        if (lock_opt) {
            TagCountPack tc_lock = new TagCountPack();
            tc_lock.time = p.time;
            tc_lock.category = "db_oracle_lockinfo";
            tc_lock.putTag("oname", DbInfo.oname);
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

            // With a positive debugtimingperiod, every debug flag switches itself off on the 21st
            // timed pass. A period starting at 1 reaches 21 > 20 then.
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
            // Column order is lock type, waiter sid, waiter mode, holder sid, holder mode, id1,
            // id2. Each row adds one entry to every tc_ list, so the lists stay index-aligned.
            DaoProxy.read1(sqlLock, new H2<String, ResultSet>() {
                public void process(String dummydbname, ResultSet rs) throws Exception {
                    IntMapValue row = new IntMapValue();
                    int waiter_pid = rs.getInt(2);
                    int holder_pid = rs.getInt(4);
                    // Duplicates are not removed. A holder blocking several waiters appears more
                    // than once in the IN list built later.
                    holderPidList.add(holder_pid);
                    debugStr = debugStr + rs.getString(1) + ":" + waiter_pid + ":" + holder_pid  + ", ";

                    String lock_type = rs.getString(1);
                    // A null lock type is stored as an empty string. The debug text above has
                    // already used the raw value.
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
            // Nothing is sent when no lock rows came back. lock_wait_sessions below still reports
            // 0.
            if (lockCount > 0) {
                if (!debugbeginend2)
                    Logger.sysout(debugStr);
                DataPackSender.send(lockInfoPack);
                DataPackSender.send(tc_lock);
            }
        }

        // Counts lock rows, not distinct sessions.
        p.put("", DbRealCounterPack.Oracle.lock_wait_sessions, lockCount);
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
        // Only slave rows are read, since sid<>qcsid excludes the coordinator's own row. Slave
        // sids join the extra session list.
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

        // sqlActiveSession2 closes the parenthesis the base text leaves open, so the optional sid
        // list falls inside that condition.
        if ((ora_opt & 2) != 0) {
            sqlActiveSessionLast = sqlActiveSession_S1 + holderPid + sqlActiveSession2;
        } else if ((ora_opt & 1) == 0) {
            sqlActiveSessionLast = sqlActiveSession_P1 + holderPid + sqlActiveSession2;
        } else {
            sqlActiveSessionLast = sqlActiveSession + holderPid + sqlActiveSession2;
        }

        // Logs the final query text once per name-send cycle.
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
        // Filled by getActiveSession with the longest elapsed time per database name.
        Map<String,Integer> elapse_time_map = new HashMap<String, Integer>();
        getActiveSession(p.time, holderPidParam, actPack, intervalTime, true, tc, elapse_time_map);

        Iterator<String> keys = elapse_time_map.keySet().iterator();
        while (keys.hasNext()) {
            String db = keys.next();
            int max_elapse_time = elapse_time_map.get(db);
            // Used only for container databases. Each tag pack whose dbName matches gets its own
            // maximum. tcList[0] gets the maximum over all databases. An empty map skips the loop,
            // so Collections.max is never called on it.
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

        // Texts registered while sessions were read are flushed before the packs that refer to
        // them are sent.
        DataTextAgent.getInstance().flush();

        DataPackSender.send(actPack);
        DataPackSender.send(tc);

        // SQL stats are sent once per five-minute unit. The key list is taken before the buffer
        // swap, so it matches the map being sent.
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

            // The new current buffer is cleared. The one just sent is left intact until the next
            // swap.
            if (sqlStatsMapIdx == 0) {
                sqlStatsMapIdx = 1;
                sqlStatsMap = sqlStatsMap1;
            } else {
                sqlStatsMapIdx = 0;
                sqlStatsMap = sqlStatsMap0;
            }
            sqlStatsMap.clear();
        }

        // Tag-count stats follow sqlstat_send_interval, separately from the five-minute pack send
        // above.
        long lTime = DateUtil.getFiveMinUnit(p.time);
        if (sqlstat_send_interval == 1)
            lTime = DateUtil.getMinUnit(p.time); // 1 분
        if (lTime > lLastSqlStat_v2) {
            lLastSqlStat_v2 = lTime;
            // Reset so the log line shows only this send's count.
            ndebugsqlstatcnt = 0;

            if (debugtiming)
                timeElapse = System.currentTimeMillis();

            send_TC(p.time);

            if (debugtiming)
                timeElapse = System.currentTimeMillis() - timeElapse;

            Logger.sysout("===== Sql Stat: cnt (" + ndebugsqlstatcnt + ")  time : " + p.time
                    + (debugtiming ? "  elapse: " + timeElapse : ""));
            // Cleared after send_TC, so the next window starts with no keys.
            sshKeyMap.clear();
        }
    }

}
