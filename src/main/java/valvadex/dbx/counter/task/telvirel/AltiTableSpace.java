/*
 * Periodically collects size, usage and state figures for Telvirel tablespaces and their datafiles
 * and sends one TagCountPack per result row. process(time) is driven by the caller's clock: every
 * ten minutes it reloads the collection interval from Configure and, on up to three passes per day
 * bucket, registers counter names and units of the tablespace and SGA packs with DataTextAgent. A
 * 30-second gate then checks whether the next interval boundary has passed, and only then are the
 * two queries run. All scheduling and debug state is static and shared by every instance; init
 * resets the ten-minute and daily bookkeeping but not the boundary timestamps.
 */
package valvadex.dbx.counter.task.telvirel;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbSgaPack;
import valvadex.lang.pack.db.DbTablespacePack;
import valvadex.util.DateUtil;

public class AltiTableSpace implements IDBTask {

    /**
     * Two halves joined by UNION ALL, the first for memory and volatile tablespaces and the second
     * for disk tablespaces, both exposing the same column aliases that the row callback reads by
     * name, so renaming an alias here breaks the lookup there. Byte sizes are divided by 1024
     * twice and rounded to two decimals, so 5,242,880 bytes appear as 5.00.
     */
    static String sqlTableSpace = "SELECT TBS_TYPE\n" + ",TBS_NAME\n" + ",ROUND(MAX/1024/1024, 2) 'MAX(M)'\n"
            + ",ROUND(TOTAL/1024/1024, 2) 'TOTAL(M)'\n" + ",ROUND(ALLOC/1024/1024, 2) 'ALLOC(M)'\n"
            + ",ROUND(USED/1024/1024, 2) 'USED(M)'\n"
            + ",ROUND((ROUND((USED/1024/1024), 0)/ROUND((TOTAL/1024/1024), 0))*100, 2) 'USAGE(%)'\n"
            + ",STATE\n" + ",AUTOEXTEND\n" + "FROM (SELECT ID TBS_ID\n"
            + ",DECODE(TYPE, 0, 'MEM_SYS_DIC', 1, 'MEM_SYS_DATA', 2, 'MEM_USER_DATA', 8, 'VOL_USER_DATA') TBS_TYPE\n"
            + ",NAME TBS_NAME\n" + ", DECODE(M.MAXSIZE, 140737488322560, D.MEM_MAX_DB_SIZE , 0 , "
            + "T.TOTAL_PAGE_COUNT * T.PAGE_SIZE, M.MAXSIZE) MAX\n"
            + ",M.ALLOC_PAGE_COUNT * T.PAGE_SIZE TOTAL\n"
            + ",NVL(M.ALLOC_PAGE_COUNT-M.FREE_PAGE_COUNT, T.TOTAL_PAGE_COUNT)*PAGE_SIZE ALLOC\n"
            + ",NVL(MT.USED, 0) USED\n"
            + ",DECODE(T.STATE, 1, 'OFFLINE', 2, 'ONLINE', 5, 'OFFLINE BACKUP', 6, 'ONLINE BACKUP', 128, 'DROPPED', 'DISCARDED') STATE\n"
            + ",DECODE(M.AUTOEXTEND_MODE, 1, 'ON', 'OFF') 'AUTOEXTEND'\n"
            + "FROM V$DATABASE D\n,V$TABLESPACES T\n,(SELECT SPACE_ID\n" + ",SPACE_NAME\n"
            + ",ALLOC_PAGE_COUNT\n" + ",FREE_PAGE_COUNT\n"
            + ",DECODE(MAX_SIZE, 0, (SELECT VALUE1 FROM V$PROPERTY WHERE NAME = 'VOLATILE_MAX_DB_SIZE'), MAX_SIZE) AS MAXSIZE\n"
            + ",AUTOEXTEND_MODE\n" + "FROM V$VOL_TABLESPACES\n" + "UNION ALL\n" + "SELECT SPACE_ID\n"
            + ",SPACE_NAME\n" + ",ALLOC_PAGE_COUNT\n" + ",FREE_PAGE_COUNT\n" + ",MAXSIZE\n"
            + ",AUTOEXTEND_MODE\n" + "FROM V$MEM_TABLESPACES ) M LEFT OUTER JOIN (SELECT TABLESPACE_ID, SUM("
            + "(FIXED_USED_MEM + VAR_USED_MEM)) USED\n" + "FROM V$MEMTBL_INFO\n"
            + "GROUP BY TABLESPACE_ID ) MT ON M.SPACE_ID = MT.TABLESPACE_ID\n" + "WHERE T.ID = M.SPACE_ID) \n"
            + "UNION ALL\n" + "SELECT TBS_TYPE\n" + ",TBS_NAME\n"
            + ",ROUND(MAX/1024/1024, 2) 'MAX(M)'\n" + ",ROUND(TOTAL/1024/1024, 2) 'TOTAL(M)'\n"
            + ",ROUND(ALLOC/1024/1024, 2) 'ALLOC(M)'\n" + ",ROUND(USED/1024/1024, 2) 'USED(M)'\n"
            + ",ROUND((ROUND((USED / 1024 / 1024), 0) / CURRSIZES ) * 100, 2) 'USAGE(%)'\n" + ",STATE\n"
            + ",AUTOEXTEND\n" + "FROM (SELECT T.ID TBS_ID\n"
            + ",DECODE(TYPE, 3, 'DISK_SYS_DATA', 4, 'DISK_USER_DATA', 5, 'DISK_SYS_TEMP', 6, 'DISK_USER_TEMP', 7, 'DISK_SYS_UNDO') TBS_TYPE\n"
            + ",NAME TBS_NAME\n" + ",D.MAX * PAGE_SIZE MAX\n" + ",TOTAL_PAGE_COUNT * PAGE_SIZE TOTAL\n"
            + ",DECODE(TYPE, 7, U.TOTAL_EXT_CNT * PROP.EXTENT_SIZE, ALLOCATED_PAGE_COUNT * PAGE_SIZE) ALLOC\n"
            + ",DECODE(TYPE, 3, NVL(DS.USED, 0) , 4, NVL(DS.USED, 0) , 7, "
            + "(U.TX_EXT_CNT+U.USED_EXT_CNT+U.UNSTEALABLE_EXT_CNT) * PROP.EXTENT_SIZE , ALLOCATED_PAGE_COUNT * PAGE_SIZE ) USED\n"
            + ",DECODE(STATE, 1, 'OFFLINE', 2, 'ONLINE', 5, 'OFFLINE BACKUP', 6, 'ONLINE BACKUP', 128, 'DROPPED', 'DISCARDED') STATE\n"
            + ",D.AUTOEXTEND\n" + ",ROUND(d.CURR*8 / 1024, 2) CURRSIZES\n"
            + "FROM V$TABLESPACES T LEFT OUTER JOIN(SELECT SPACE_ID , SUM(TOTAL_USED_SIZE) USED\n"
            + "FROM X$SEGMENT\n" + "GROUP BY SPACE_ID) DS ON DS.SPACE_ID = T.ID\n"
            + ",(SELECT SPACEID\n" + ",SUM(CURRSIZE) CURR\n"
            + ",SUM(DECODE(MAXSIZE, 0, CURRSIZE, MAXSIZE)) AS MAX\n"
            + ",DECODE(MAX(AUTOEXTEND), 1, 'ON', 'OFF') 'AUTOEXTEND'\n"
            + "FROM V$DATAFILES\n" + "GROUP BY SPACEID ) D\n" + ",V$DISK_UNDO_USAGE U\n"
            + ",(SELECT VALUE1 EXTENT_SIZE\n" + "FROM V$PROPERTY\n"
            + "WHERE NAME = 'SYS_UNDO_TBS_EXTENT_SIZE') PROP\n"
            + "WHERE T.ID = D.SPACEID )";

    /**
     * One row per datafile joined to its tablespace; ALLOC(M), USED(M) and USAGE(%) are the
     * literal '-', which is why the datafile callback reads those three columns as strings.
     */
    static String sqlTableSpaceDat = "SELECT\n"
            + "DECODE(TYPE, 3, 'DISK_SYS_DATA', 4, 'DISK_USER_DATA', 5, 'DISK_SYS_TEMP', 6, 'DISK_USER_TEMP', 7, 'DISK_SYS_UNDO') tbs_type,\n"
            + "t.name tbs_name,\n" + "d.name datafile,\n"
            + "ROUND(ROUND(DECODE(d.maxsize, 0, d.currsize * page_size , d.maxsize * page_size) / 1024 / 1024, 2)) 'MAX(M)',\n"
            + "ROUND(d.currsize * 8 / 1024, 2) 'TOTAL(M)',\n" + "'-' 'ALLOC(M)',\n" + "'-' 'USED(M)',\n"
            + "'-' 'USAGE(%)',\n"
            + "DECODE(d.state, 1, 'OFFLINE', 2, 'ONLINE', 5, 'OFFLINE BACKUP', 6, 'ONLINE BACKUP', 128, 'DROPPED', 'DISCARDED') state,\n"
            + "DECODE(d.autoextend, 1, 'ON', 'OFF') 'AUTOEXTEND'\n" + "FROM\n"
            + "v$tablespaces t,v$datafiles d\n" + "WHERE t.id = d.spaceid";

    /**
     * Registrations done in the current day bucket; process stops registering once this reaches
     * three and zeroes it when the bucket changes.
     */
    private static int first = 0;;
    private static boolean firstLoad = true;
    /**
     * Caller time of the last ten-minute pass; zero forces a pass on the next call.
     */
    private static long last_check = 0;
    private static long last_date = 0;

    /**
     * Caller time of the last 30-second boundary check.
     */
    private static long last_tblcheck = 0;

    /**
     * Next interval boundary; a check at or after this time triggers a collection, and its
     * starting value of zero makes the first check collect immediately.
     */
    private static long last_tbltime = 0;
    /**
     * Milliseconds between collections; one hour until the first ten-minute pass replaces it with
     * the configured minutes times 60,000.
     */
    private static int interval = 3600 * 1000;

    /**
     * Maps Configure.debug bit flags onto the static debug switches, only ever turning them on, so
     * constructing any instance changes them for all. debugTiming1Min is consulted only when
     * debugTimingLongTerm is clear, and it alone limits timing output to a fixed number of runs.
     */
    public AltiTableSpace() {
        Configure conf = Configure.getInstance();
        if ((conf.debug & Configure.debugBeginEnd) != 0) {
            debugbeginend = true;
        }
        if ((conf.debug & Configure.debugTiming) != 0) {
            debugbeginend = true;
            debugtiming = true;
        }
        if ((conf.debug & Configure.debugTimingLongTerm) != 0) {
            debugbeginend = true;
            debugtiming = true;
        } else if ((conf.debug & Configure.debugTiming1Min) != 0) {
            debugbeginend = true;
            debugtiming = true;
            debugtimingperiod = 1;
        }
    }

    /**
     * Zeroing last_check forces a ten-minute pass on the next call, and zeroing last_date makes
     * that pass see a new day and restart the registration count; last_tbltime is kept, so the
     * collection schedule continues unchanged.
     */
    public void init() {
        last_check = 0;
        last_date = 0;
        firstLoad = true;
    }

    private static boolean doshot = false;
    private static boolean debugbeginend = false;

    private static boolean debugtiming = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;

    private static int tablespaceCount;
    private static String debugStr;

    /**
     * time is the caller's timestamp in milliseconds; every gate compares against it, except the
     * day bucket, which uses DateUtil.now().
     */
    public void process(long time) {

        // 10분에 한번씩 카운터를 리로드한다.
        if (time - last_check > 600000) {
            last_check = time;
            // 구성정보의 tablespace_interval (분 단위)
            interval = Configure.getInstance().tablespace_interval * 60 * 1000;
            // Shifts the clock forward 15 minutes before dividing by 86,400,000, so the bucket
            // turns over 15 minutes early; e.g. 85,500,000 + 900,000 = 86,400,000 gives bucket 1
            // rather than 0.
            long today = (DateUtil.now() + 15 * 60 * 1000) / (24 * 3600 * 1000);
            if (last_date != today) {
                last_date = today;
                first = 0;
            }
            if (first < 3) {
                first++;
                DbTablespacePack.send(new H3<Integer, String, String>() {
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        // A null unit leaves DB_COUNTER_UNIT untouched for that key while the name
                        // is still recorded.
                        if (unit != null)
                            DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                    }
                });
                DbSgaPack.send(new H3<Integer, String, String>() {
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        if (unit != null)
                            DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                    }
                });
            }
            if (firstLoad) {
                firstLoad = false;
            }

        }

        // Recomputed on every call, so only the call that notices a passed boundary runs the
        // queries.
        doshot = false;
        // 30초마다 확인하여 interval 경계 시각이 지나면 테이블스페이스 정보를 수집함
        if (time - last_tblcheck > 30000) {
            last_tblcheck = time;
            if (time >= last_tbltime) {
                // Rounds time down to the interval and adds one interval; e.g. with interval
                // 3,600,000 and time 7,250,000 the next boundary is 7,200,000 + 3,600,000 =
                // 10,800,000. A boundary is noticed only at the next 30-second check, so
                // collection can start somewhat after it.
                last_tbltime = (time / interval) * interval + interval;
                doshot = true;
            }

        }

        if (doshot) {
            if (debugbeginend) {
                if (debugtiming) {
                    // With the one-minute flag the counter starts at 1 and is post-incremented
                    // each run: values 1 to 7 log a timed begin, and at 8 all debug output is
                    // switched off, so this run logs neither begin nor end.
                    if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
                        debugbeginend = false;
                        debugtiming = false;
                    } else {
                        timeElapse = System.currentTimeMillis();
                        Logger.printlnf("WA912", "Alti Tablespace begin");
                    }
                } else {
                    Logger.printlnf("WA912", "Alti Tablespace begin");
                }
            }

            // Counts only tablespace rows, not datafile rows, for the end-of-run log.
            tablespaceCount = 0;

            DaoProxy.read1(sqlTableSpace, new H2<String, ResultSet>() {
                public void process(String dummydbname, ResultSet rs) throws Exception {

                    float max_m = 0;
                    TagCountPack tc;
                    boolean isFloat = false;

                    tc = new TagCountPack();
                    // Tablespace and datafile rows share this category; the datfile tag tells them
                    // apart, ALL here and the datafile name in the second query.
                    tc.category = "db_telvirel_tablespace";
                    // Every pack of one collection carries the same caller timestamp, not the time
                    // the row was read.
                    tc.time = time;
                    tc.putTag("oname", DbInfo.oname);
                    tc.putTag("datfile", "ALL");
                    tc.putTag("_no_5m_hour_", "");

                    String tbs_type = rs.getString("TBS_TYPE");
                    tc.putTag("tbs_type", tbs_type);

                    String tbs_name = rs.getString("TBS_NAME");
                    tc.putTag("tbs_name", tbs_name);

                    // JDBC getFloat yields 0 for a SQL NULL, so a missing size or usage is sent as
                    // zero.
                    float max = rs.getFloat("MAX(M)");
                    tc.put("maxsize", max);

                    float usage = rs.getFloat("USAGE(%)");
                    tc.put("usage", usage);

                    String state = rs.getString("STATE");
                    tc.put("state", state);

                    String autoextend = rs.getString("AUTOEXTEND");
                    tc.put("autoextend", autoextend);

                    float used_m = rs.getFloat("USED(M)");
                    tc.put("used_m", used_m);

                    float total_m = rs.getFloat("TOTAL(M)");
                    tc.put("total_m", total_m);

                    float alloc_m = rs.getFloat("ALLOC(M)");
                    tc.put("alloc_m", alloc_m);
                    // Incremented before the send, so a row whose send throws is still counted.
                    tablespaceCount++;

                    // queue put..
                    DataPackSender.send(tc);

                    // One log line per tablespace, written on every collection regardless of the
                    // debug switches.
                    Logger.sysout("tbs : " + tbs_name + ", autoextend : " + autoextend + ", state : " + state + ", tbs_type : " + tbs_type
                            +  ", maxsize : " + max + ", used : " + used_m + ", allocate : " + alloc_m + ", total : " + total_m + ", usage :" + usage);

                }

            });

            DaoProxy.read1(sqlTableSpaceDat, new H2<String, ResultSet>() {
                public void process(String dummydbname, ResultSet rs) throws Exception {

                    TagCountPack tc;

                    tc = new TagCountPack();
                    tc.category = "db_telvirel_tablespace";
                    tc.time = time;
                    tc.putTag("oname", DbInfo.oname);
                    tc.putTag("_no_5m_hour_", "");

                    String dat = rs.getString("DATAFILE");
                    tc.putTag("datfile", dat);

                    String tbs_type = rs.getString("TBS_TYPE");
                    tc.putTag("tbs_type", tbs_type);

                    String tbs_name = rs.getString("TBS_NAME");
                    tc.putTag("tbs_name", tbs_name);

                    float max = rs.getFloat("MAX(M)");
                    tc.put("maxsize", max);

                    // Read as a string because this query returns the literal '-' here, as for
                    // USED(M) and ALLOC(M).
                    String usage = rs.getString("USAGE(%)");
                    tc.put("usage", usage);

                    String state = rs.getString("STATE");
                    tc.put("state", state);

                    String autoextend = rs.getString("AUTOEXTEND");
                    tc.put("autoextend", autoextend);

                    String used_m = rs.getString("USED(M)");
                    tc.put("used_m", used_m);

                    // TOTAL(M) is computed numerically in the datafile query, so unlike the dash
                    // columns it is read as a float.
                    float total_m = rs.getFloat("TOTAL(M)");
                    tc.put("total_m", total_m);

                    String alloc_m = rs.getString("ALLOC(M)");
                    tc.put("alloc_m", alloc_m);

                    // queue put..
                    DataPackSender.send(tc);
                    Logger.sysout("tbs : " + tbs_name + ", autoextend : " + autoextend + ", state : " + state + ", dat : " +dat+ ", tbs_type : " 
                    		+ tbs_type +  ", maxsize : " + max + ", used : " + used_m + ", allocate : " + alloc_m + ", total : " + total_m + ", usage :" + usage);

                }

            });

            if (debugbeginend) {
                if (debugtiming) {
                    // Until here timeElapse held the start time; it is replaced by the difference
                    // for the end log.
                    timeElapse = System.currentTimeMillis() - timeElapse;
                }
                Logger.printlnf("WA913", "ALti Tablespace end. " + "count: " + tablespaceCount
                        + (debugtiming ? "  elapse: " + timeElapse : ""));
            }

        }
    }

}
