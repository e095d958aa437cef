/*
 * Collects Tibero session totals from v$session into a DbRealCounterPack on each
 * process(DbRealCounterPack) call. The constructor and init fill the static SQL template through
 * buildSql. process calls buildSql again whenever DbInfo.skip_sid differs from the cached
 * skip_sid, so the query text follows the excluded session id. One read yields five sums, which
 * the row handler writes into the pack and into static fields that the debug end line reads back.
 * All state is static, so every instance shares the SQL, the timers and the debug switches.
 */
package valvadex.dbx.counter.task.tibero;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.DateUtil;

public class TibSessionCounts implements IDBCounterTask{
    /**
     * One-row aggregate. Each sum counts or adds only sessions whose status equals the status
     * literal filled into the %s slots; the %d is the long-running threshold compared with sql_et.
     */
    static String sqlCnt="select count(1) tot_sess_cnt,\n"+
            "sum (case when status='%s' then 1 else 0 end) act_sess_cnt,\n"+
            "sum (case when status='%s' and sql_et>=%d then 1 else 0 end) long_run_cnt,\n"+
            "sum (case when status='%s' and wait_event>0 then 1 else 0 end) wait_sess_cnt,\n"+
            "sum (case when status='%s' then sql_et else 0 end) total_et\n"+
            "from v$session";
    static String sql;

    static int total_session, active_session, long_running;
    static int lock_wait = 0;
    static int wait_session, txn_session;
    static int pq_session = 0;
    static long total_elapse_time;
    /**
     * first counts counter-name registrations for the current day key; last_check keeps those
     * registration attempts at least ten minutes apart.
     */
    private static int first = 0;
    private static long last_check = 0;
    private static long last_date = 0;
    private static boolean debugbeginend = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    /**
     * Non-zero only in the one-minute timing mode, where it counts timed runs and, once past 20,
     * switches timing and begin/end logging off.
     */
    private static int debugtimingperiod = 0;

    private static int skip_sid = 0;
    private static boolean sess_status=false;

    public TibSessionCounts(){
        Configure conf=Configure.getInstance();
        sess_status=conf.use_sess_status;
        buildSql();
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
    }

    @Override
    public void init(){
        last_check = 0;
        last_date = 0;
        buildSql();
    }

    public void buildSql(){
        // use_sess_status picks the status literal; with it true and long_run_session_sec 60, the
        // long-running clause reads status='SESS_RUNNING' and sql_et>=60.
        if(sess_status)
            sql= String.format(sqlCnt, "SESS_RUNNING","SESS_RUNNING",Configure.getInstance().long_run_session_sec, "SESS_RUNNING", "SESS_RUNNING");
        else
            sql= String.format(sqlCnt, "RUNNING","RUNNING",Configure.getInstance().long_run_session_sec, "RUNNING", "RUNNING");
        // Caching DbInfo.skip_sid here is what lets process detect a change and call back into
        // buildSql.
        if (DbInfo.skip_sid != skip_sid) {
            skip_sid = DbInfo.skip_sid;
        }
        // Zero means no session is excluded; skip_sid 12, for example, appends where sid<>12 and
        // drops that session from every count.
        if (skip_sid != 0) {
            sql = sql + " where sid<>" + skip_sid;
        }
        Logger.sysout("Session count sql: "+ sql);
    }

    public void process(TagCountPack p){

    }

    public void process(DbRealCounterPack p){
        if (p.time - last_check > 10*60000) {
            last_check = p.time;
            // The 15-minute offset makes the day number advance 15 minutes before DateUtil.now()
            // reaches a multiple of MILLIS_PER_DAY; a new day resets first so names are sent
            // again.
            long today = (DateUtil.now() + 15 * 60000l) / DateUtil.MILLIS_PER_DAY;
            if (last_date != today) {
                last_date = today;
                first = 0;
            }
            // Names and units are registered at most three times per day key, each attempt at
            // least ten minutes after the previous one.
            if (first < 3) {
                first++;
                DbRealCounterPack.Tibero.send(new H3<Integer, String, String>() {
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        if (unit != null) {
                            DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                        }
                    }
                });
            }
        }

        if (DbInfo.skip_sid != skip_sid) {
            buildSql();
        }

        if (debugbeginend) {
            if (debugtiming) {
                // Post-increment compare: starting from 1, values 1 to 20 pass, so 20 runs are
                // timed, and the 21st turns both flags off without logging a begin line.
                if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
                    debugbeginend = false;
                    debugtiming = false;
                } else {
                    timeElapse = System.currentTimeMillis();
                    Logger.printlnf("WA908", "Tib Session counts begin");
                }
            } else {
                Logger.printlnf("WA908", "Tib Session counts begin");
            }
        }


        // The column aliases defined in sqlCnt must match the names read here. Each value goes
        // into the pack under an empty key and into the static field that the debug end line
        // prints.
        DaoProxy.read1(sql, new H2<String, ResultSet>() {
            @Override
            public void process(String dummydbname, ResultSet rs) throws Exception {
                total_session = rs.getInt("tot_sess_cnt");
                p.put("", DbRealCounterPack.Tibero.total_sessions, total_session);

                active_session = rs.getInt("act_sess_cnt");
                p.put("", DbRealCounterPack.Tibero.active_sessions, active_session);

                long_running = rs.getInt("long_run_cnt");
                p.put("", DbRealCounterPack.Tibero.long_running_sessions, long_running);

                wait_session = rs.getInt("wait_sess_cnt");
                p.put("", DbRealCounterPack.Tibero.wait_sessions, wait_session);

                total_elapse_time = rs.getLong("total_et");
                p.put("", DbRealCounterPack.Tibero.total_elapse_time, total_elapse_time);
            }
        });

        if (debugbeginend) {
            if (debugtiming) {
                timeElapse = System.currentTimeMillis() - timeElapse;
            }
            Logger.printlnf("WA909", "Tib Session counts end : (tot act long wait et): " + total_session + "  " + active_session + "  " + long_running + "  " + wait_session + "  " + total_elapse_time
                    + (debugtiming ? ("  elapse: " + timeElapse) : ""));
        }
    }

    @Override
    public void process(DbRealCounterPack p, TagCountPack[] tcList) {

    }
}
