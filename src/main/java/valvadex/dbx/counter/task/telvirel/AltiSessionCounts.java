/*
 * Reads Telvirel session, service-thread and procedure-status counts through DaoProxy.read1 and
 * publishes them into counter packs. Each query's callback stores its values in static fields or
 * local lists, and process then copies them into the DbRealCounterPack, into the first
 * TagCountPack of tcList, or into a separate thread-count pack sent straight through
 * DataPackSender. The one-argument DbRealCounterPack form records only the session total, while
 * the two-argument form runs all three queries in sequence.
 */
package valvadex.dbx.counter.task.telvirel;

import java.sql.ResultSet;

import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.ListValue;

/**
 * Gathers the Telvirel session count, service thread counts per run mode and state, and the number
 * of stored procedures whose status is nonzero.
 */
public class AltiSessionCounts implements IDBCounterTask {
    static String sqlCnt = "select count(*) from v$session";
    static String sqlThreadCnt = "SELECT RUN_MODE\n" + "     , STATE\n" + "     , COUNT(*) CNT\n"
            + "  FROM V$SERVICE_THREAD\n" + " GROUP BY RUN_MODE, STATE ;";
    static String sqlObjInvalidCnt = "select count(STATUS)\n" + "FROM SYSTEM_.SYS_PROCEDURES_ \n"
            + "WHERE STATUS != 0";

    /**
     * Static, so it is shared by every instance; if a query delivers no row the callback never
     * runs and the previous value is published again.
     */
    static int total_sessions = 0;

    static String run_mode = "";
    static String state = "";
    static int threadCnt = 0;
    
    static int objInvalidCnts = 0;

    public void init() {

    }

    public void process(TagCountPack p) {
    }

    public void process(final DbRealCounterPack p) {
        DaoProxy.read1(sqlCnt, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                total_sessions = rs.getInt(1);
            }
        });
        p.put("", DbRealCounterPack.Telvirel_2.total_sessions, total_sessions);
    }

    public void process(final DbRealCounterPack p, TagCountPack[] tcList) {
        DaoProxy.read1(sqlCnt, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                total_sessions = rs.getInt(1);
            }
        });
        p.put("", DbRealCounterPack.Telvirel_2.total_sessions, total_sessions);
        // tcList must hold at least one pack; index 0 receives the session total here and the
        // procedure count at the end.
        tcList[0].put("total_sessions", total_sessions);
        
        TagCountPack tc_thread_count = new TagCountPack();
        tc_thread_count.time = p.time;
        tc_thread_count.category = "db_telvirel_thread_cnt";
        tc_thread_count.putTag("oname", DbInfo.oname);
        
        // Parallel lists: the i-th entry of each belongs to the same RUN_MODE/STATE group row, so
        // all three are appended in one callback call.
        final ListValue tc_run_mode = new ListValue();
        final ListValue tc_state = new ListValue();
        final ListValue tc_threadCnt = new ListValue();
        
        DaoProxy.read1(sqlThreadCnt, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {

                run_mode = rs.getString(1);
                state = rs.getString(2);
                threadCnt = rs.getInt(3);
                
                tc_run_mode.add(run_mode);
                
                tc_state.add(state);
                
                tc_threadCnt.add(threadCnt);
            }
        });
        tc_thread_count.put("run_mode" , tc_run_mode);
        tc_thread_count.put("state" , tc_state);
        tc_thread_count.put("count" , tc_threadCnt);
        DataPackSender.send(tc_thread_count);
        
        
        DaoProxy.read1(sqlObjInvalidCnt, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                objInvalidCnts = rs.getInt(1);
            }
        });
        // Goes out with the other totals in tcList[0], after the thread pack has already been sent
        // on its own.
        tcList[0].put("obj_invalid_cnt", objInvalidCnts);
        
    }

}
