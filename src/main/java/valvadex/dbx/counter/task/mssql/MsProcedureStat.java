/*
 * Samples cumulative SQL Server stored-procedure statistics, computes per-interval deltas for each
 * plan and sends them as TagCountPack records. Each row's six cumulative counters are kept in a
 * static expiring map keyed by plan_handle and also written to ProcStat.dat, so the next run or a
 * restarted agent can subtract against them. The constructor loads that file when it is recent
 * enough. process is gated twice, by a 30-minute check and by the configured hour interval. A run
 * that finds the map empty only records a baseline, and later runs send deltas for plans already
 * in the map.
 */
package valvadex.dbx.counter.task.mssql;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgentV2;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

public class MsProcedureStat implements IDBTask {

    /**
     * Holds the cumulative counters of one plan from the previous snapshot; the next sample
     * subtracts these to get the activity in between.
     */
    static class ProcStat {
        long execution_count = 0;
        long total_worker_time = 0;
        long total_physical_reads = 0;
        long total_logical_writes = 0;
        long total_logical_reads = 0;
        long total_elapsed_time = 0;
    }

    /**
     * The %d is filled with the row limit once, on the first check in process. Ordering by average
     * elapsed time per execution makes TOP keep the slowest procedures on average. Rows with
     * database_id 32767 are excluded.
     */
    private static String SQL_PROC_STAT = "SELECT /* ValvaDex5P#1 */ TOP %d d.name,\r\n" +
                "OBJECT_NAME(ps.object_id,ps.database_id) AS object_name,\r\n" +
                "ps.type_desc,ps.sql_handle,ps.plan_handle,ps.cached_time,\r\n" +
                "st.text,ps.last_execution_time,ps.execution_count,\r\n" +
                "ps.total_worker_time,ps.last_worker_time,ps.min_worker_time,ps.max_worker_time,\r\n" +
                "ps.total_physical_reads,ps.last_physical_reads,ps.min_physical_reads,ps.max_physical_reads,\r\n" +
                "ps.total_logical_writes,ps.last_logical_writes,ps.min_logical_writes,ps.max_logical_writes,\r\n" +
                "ps.total_logical_reads,ps.last_logical_reads,ps.min_logical_reads,ps.max_logical_reads,\r\n" +
                "ps.total_elapsed_time,ps.last_elapsed_time,ps.min_elapsed_time,ps.max_elapsed_time\r\n" +
                "FROM \r\n" +
                "sys.dm_exec_procedure_stats ps\r\n" +
                "INNER JOIN sys.databases d on ps.database_id = d.database_id\r\n"+
                "CROSS APPLY sys.dm_exec_sql_text(ps.sql_handle) st\r\n"+
                "where ps.database_id != 32767\r\n"+
                "order by ps.total_elapsed_time/ps.execution_count desc";

    /**
     * The previous snapshot, keyed by plan_handle and shared by all instances. An entry expires 3
     * hours after it was last read or written, and the map holds at most 10000 entries, so a plan
     * unseen for longer gets no delta on its next appearance.
     */
    private static Map<String, ProcStat> procStatMap = ExpiringMap.builder().expirationPolicy(ExpirationPolicy.ACCESSED)
            .maxSize(10000).expiration(3, TimeUnit.HOURS).build();

    /**
     * Snapshot file that process rewrites and loadMap reads back.
     */
    String fileLast;

    /**
     * Makes process format SQL_PROC_STAT on its first check; init sets it again, and reformatting
     * a string with no %d leaves it unchanged.
     */
    boolean firstLoad = true;
    /**
     * Epoch-millisecond time of the last check that passed the 30-minute gate; 0 lets the next
     * call through.
     */
    private static long last_check = 0;
    private static int interval_hour = 1;
    /**
     * Time of the last full collection, compared against interval_hour.
     */
    private static long last_time = 0;
    private static boolean debugbeginend = false;
    private static boolean debugtiming = false;
    /**
     * Holds the start time during a run and is replaced by the elapsed milliseconds at the end.
     */
    private static long timeElapse;
    /**
     * In one-minute timing mode this counts timed runs, starting at 1, so that timing can switch
     * itself off.
     */
    private static int debugtimingperiod = 0;
    private int procedure_stat_row_limit = 10000;

    /**
     * Rows handled in the delta branch, reported in the end log line; only that branch resets it.
     */
    private int proc_count = 0;
    /**
     * A new ProcStat is made per row because write stores the reference in procStatMap; reusing
     * one object would make every entry share the last row's values.
     */
    private ProcStat procstat = new ProcStat();

    /**
     * Both timing modes also turn on begin/end logging. Config values are read before loadMap
     * because its age check uses interval_hour.
     */
    public MsProcedureStat() {
        long time = DateUtil.currentTime();

        Configure conf = Configure.getInstance();
        if ((conf.debug & Configure.debugBeginEnd) != 0) {
            debugbeginend = true;
        }
        if ((conf.debug & (Configure.debugTiming|Configure.debugTimingLongTerm)) != 0) {
            debugbeginend = true;
            debugtiming = true;
        } else if ((conf.debug & Configure.debugTiming1Min) != 0) {
            debugbeginend = true;
            debugtiming = true;
            debugtimingperiod = 1;
        }

        interval_hour = conf.procedure_interval;
        procedure_stat_row_limit = conf.procedure_stat_row_limit;

        fileLast = SystemX.getProperty("valvadex.home", ".") + "/ProcStat.dat";

        // Replaces the static map with the loaded one; loadMap fills and returns the same map
        // object.
        procStatMap = loadMap(time);
    }

    /**
     * Clearing both timers lets the next process call pass both gates at once, assuming time is
     * epoch milliseconds.
     */
    @Override
    public void init() {
        last_check = 0;
        last_time = 0;
        firstLoad = true;
    }

    @Override
    public void process(long time) {
        // 1800000 ms is 30 minutes, so at most one check per half hour gets past here.
        if (time - last_check < 1800000) {
            return;
        } else {
            last_check = time;

            if(firstLoad) {
                firstLoad = false;
                // SQL_PROC_STAT is static, so the formatted text replaces the template for every
                // instance.
                SQL_PROC_STAT = String.format(SQL_PROC_STAT, procedure_stat_row_limit);
            }

            // runs once per interval, one minute early
            if (time - last_time < (long) (interval_hour * 60 - 1) * 60000) {
                // With interval_hour 1 the threshold is 59 × 60000 = 3,540,000 ms. A run at minute
                // 0 returns here at the check near minute 30 and runs at the one near minute 60.
                // An interval of 0 gives -60000, so every check runs.
                return;
            } else {
                last_time = time;
            }

            if (debugbeginend) {
                if (debugtiming) {
                    // The post-increment lets values 1 to 7 through, giving seven timed runs. When
                    // the counter reaches 8, both flags are cleared and neither the begin nor the
                    // end line is logged.
                    if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
                        debugbeginend = false;
                        debugtiming = false;
                    } else {
                        timeElapse = System.currentTimeMillis();
                        Logger.printlnf("WA912", "Ms ProcedureStat begin");
                    }
                } else {
                    Logger.printlnf("WA912", "Ms ProcedureStat begin");
                }
            }

            // Opening the stream truncates ProcStat.dat before the query runs, so the file ends up
            // holding only the rows written in this run.
            try (FileOutputStream fout = new FileOutputStream(fileLast);
                    DataOutputStream dout = new DataOutputStream(fout);){

                // With no earlier counters there is nothing to subtract from, so this pass only
                // records a baseline and sends nothing.
                if (procStatMap.isEmpty()) {
                    DaoProxy.read1(SQL_PROC_STAT, new H2<String, ResultSet>() {
                        @Override
                        public void process(String dbname, ResultSet rs) throws Exception {
                            procstat = new ProcStat();

                            // Column 5 is plan_handle in the SELECT order.
                            String plan_handle = rs.getString(5);
                            long execution_count, total_worker_time, total_physical_reads, total_logical_writes, total_logical_reads, total_elapsed_time;

                            execution_count = rs.getLong("execution_count");
                            total_worker_time = rs.getLong("total_worker_time");
                            total_physical_reads = rs.getLong("total_physical_reads");
                            total_logical_writes = rs.getLong("total_logical_writes");
                            total_logical_reads = rs.getLong("total_logical_reads");
                            total_elapsed_time = rs.getLong("total_elapsed_time");

                            procstat.execution_count = execution_count;
                            procstat.total_worker_time = total_worker_time;
                            procstat.total_physical_reads = total_physical_reads;
                            procstat.total_logical_writes = total_logical_writes;
                            procstat.total_logical_reads = total_logical_reads;
                            procstat.total_elapsed_time = total_elapsed_time;

                            // Stores the row in both the file and procStatMap, which leaves the
                            // map non-empty so the next run takes the delta branch.
                            write(dout, plan_handle, procstat);
                        }
                    });
                } else {
                    proc_count = 0;
                    DaoProxy.read1(SQL_PROC_STAT, new H2<String, ResultSet>() {
                        @Override
                        public void process(String dbname, ResultSet rs) throws Exception {
                            // Fresh object for the same sharing reason as the baseline branch.
                            procstat = new ProcStat();

                            String db, object_name, type_desc, sql_handle, plan_handle, cached_time, definition, last_execution_time;
                            long last_worker_time, min_worker_time, max_worker_time,last_elapsed_time,max_elapsed_time,min_elapsed_time;
                            long last_physical_reads,min_physical_reads,max_physical_reads,last_logical_writes,min_logical_writes,max_logical_writes;
                            long last_logical_reads, min_logical_reads, max_logical_reads;
                            long execution_count, total_worker_time, total_physical_reads, total_logical_writes, total_logical_reads, total_elapsed_time;
                            long prev_execution_count, prev_total_worker_time, prev_total_physical_reads, prev_total_logical_writes, prev_total_logical_reads, prev_total_elapsed_time;

                            // Positional reads follow the SELECT order: database name, object
                            // name, type, sql_handle, plan_handle, cached time, query text and
                            // last execution time.
                            db = rs.getString(1);
                            object_name = rs.getString(2);
                            type_desc = rs.getString(3);
                            sql_handle = rs.getString(4);
                            plan_handle = rs.getString(5);
                            cached_time = rs.getString(6);
                            definition = rs.getString(7);
                            last_execution_time = rs.getString(8);
                            last_worker_time = rs.getLong("last_worker_time");
                            min_worker_time = rs.getLong("min_worker_time");
                            max_worker_time = rs.getLong("max_worker_time");

                            last_physical_reads = rs.getLong("last_physical_reads");
                            min_physical_reads = rs.getLong("min_physical_reads");
                            max_physical_reads = rs.getLong("max_physical_reads");

                            last_logical_writes = rs.getLong("last_logical_writes");
                            min_logical_writes = rs.getLong("min_logical_writes");
                            max_logical_writes = rs.getLong("max_logical_writes");

                            last_logical_reads = rs.getLong("last_logical_reads");
                            min_logical_reads = rs.getLong("min_logical_reads");
                            max_logical_reads = rs.getLong("max_logical_reads");

                            last_elapsed_time = rs.getLong("last_elapsed_time");
                            min_elapsed_time = rs.getLong("min_elapsed_time");
                            max_elapsed_time = rs.getLong("max_elapsed_time");

                            execution_count = rs.getLong("execution_count");
                            total_worker_time = rs.getLong("total_worker_time");
                            total_physical_reads = rs.getLong("total_physical_reads");
                            total_logical_writes = rs.getLong("total_logical_writes");
                            total_logical_reads = rs.getLong("total_logical_reads");
                            total_elapsed_time = rs.getLong("total_elapsed_time");


                            // The current cumulative totals are kept as the new snapshot whether
                            // or not a pack is sent.
                            procstat.execution_count = execution_count;
                            procstat.total_worker_time = total_worker_time;
                            procstat.total_physical_reads = total_physical_reads;
                            procstat.total_logical_writes = total_logical_writes;
                            procstat.total_logical_reads = total_logical_reads;
                            procstat.total_elapsed_time = total_elapsed_time;


                            // Only plans already in the previous snapshot are reported. A new plan
                            // is just recorded here and first reported on the next run.
                            if(!plan_handle.isEmpty() && procStatMap.containsKey(plan_handle)) {

                                // Each get also refreshes the entry's access-based expiry.
                                prev_execution_count = procStatMap.get(plan_handle).execution_count;
                                prev_total_worker_time = procStatMap.get(plan_handle).total_worker_time;
                                prev_total_physical_reads = procStatMap.get(plan_handle).total_physical_reads;
                                prev_total_logical_writes = procStatMap.get(plan_handle).total_logical_writes;
                                prev_total_logical_reads = procStatMap.get(plan_handle).total_logical_reads;
                                prev_total_elapsed_time = procStatMap.get(plan_handle).total_elapsed_time;

                                TagCountPack tc = new TagCountPack();
                                tc.time = time;
                                tc.putTag("oname", DbInfo.oname);
                                tc.putTag("_no_5m_hour_", "");
                                tc.category = "db_mssql_procedure_stats";
                                tc.putTag("db", db);
                                tc.putTag("proc_name", object_name);
                                tc.putTag("type_desc", type_desc);
                                tc.put("sql_handle", sql_handle);
                                tc.put("plan_handle", plan_handle);
                                tc.put("cached_time",cached_time);

                                // Only the 64-bit hash goes in the pack; the full text is
                                // registered once under that hash through DataTextAgentV2.
                                long hash = HashUtil.hash64(definition);
                                DataTextAgentV2.SQL.add(hash, definition);
                                tc.put("query_hash", hash);

                                tc.put("last_execution_time",last_execution_time);

                                // last, min and max values are sent as read; only the totals below
                                // are turned into deltas.
                                tc.put("last_worker_time", last_worker_time);
                                tc.put("min_worker_time", min_worker_time);
                                tc.put("max_worker_time", max_worker_time);

                                tc.put("last_elapsed_time", last_elapsed_time);
                                tc.put("max_elapsed_time", max_elapsed_time);
                                tc.put("min_elapsed_time", min_elapsed_time);

                                tc.put("last_physical_reads", last_physical_reads);
                                tc.put("min_physical_reads", min_physical_reads);
                                tc.put("max_physical_reads", max_physical_reads);

                                tc.put("last_logical_writes", last_logical_writes);
                                tc.put("min_logical_writes", min_logical_writes);
                                tc.put("max_logical_writes", max_logical_writes);

                                tc.put("last_logical_reads", last_logical_reads);
                                tc.put("min_logical_reads", min_logical_reads);
                                tc.put("max_logical_reads", max_logical_reads);

                                // Each total is sent as current minus previous. For example, 150
                                // against 100 sends 50, while 20 against 100 gives -80, which is
                                // sent as 0.
                                tc.put("execution_count", (execution_count - prev_execution_count) < 0 ? 0 : (execution_count - prev_execution_count));
                                tc.put("total_worker_time", (total_worker_time - prev_total_worker_time) < 0 ? 0 : (total_worker_time - prev_total_worker_time));
                                tc.put("total_elapsed_time", (total_elapsed_time - prev_total_elapsed_time) < 0 ? 0 : (total_elapsed_time - prev_total_elapsed_time));
                                tc.put("total_physical_reads", (total_physical_reads - prev_total_physical_reads) < 0 ? 0 : (total_physical_reads - prev_total_physical_reads));
                                tc.put("total_logical_writes", (total_logical_writes - prev_total_logical_writes) < 0 ? 0 : (total_logical_writes - prev_total_logical_writes));
                                tc.put("total_logical_reads", (total_logical_reads - prev_total_logical_reads) < 0 ? 0 : (total_logical_reads - prev_total_logical_reads));

                                DataPackSender.send(tc);
                            }
                            // Runs for every row, including unreported ones, so the file and map
                            // become the baseline for the next run.
                            write(dout, plan_handle, procstat);
                            proc_count++;
                        }
                    });
                }
                // The end line is logged for both branches, but the count is only advanced in the
                // delta branch.
                if (debugbeginend) {
                    if (debugtiming)
                        timeElapse = System.currentTimeMillis() - timeElapse;
                    Logger.printlnf("WA913", "MsProcedureStat end. count : " + proc_count + (debugtiming ? ",  elapse: " + timeElapse : ""));
                }

            } catch(Exception ex) {
                // Any failure in the query, callbacks or file ends the run here. Both timers were
                // already advanced, so the next attempt waits a full interval.
                Logger.printStackTrace(ex);
            }
        }
    }

    /**
     * Reads the snapshot written by process. A file older than the interval plus 30 seconds is
     * ignored, because its counters would yield deltas spanning more than one interval; with
     * interval_hour 1 the limit is 3,630,000 ms.
     */
    public static Map<String, ProcStat> loadMap(long time) {
        String fileLast = SystemX.getProperty("valvadex.home", ".") + "/ProcStat.dat";
        File file = new File(fileLast);
        if (file.isFile()) {
            try {
                BasicFileAttributes readAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                long fileTime = readAttributes.lastModifiedTime().toMillis();
                if (time - fileTime > (long) (interval_hour*60)*60000 + 30000) {
                    // Returns the map without reading the file, so the first run in process sees
                    // the current map contents.
                    return procStatMap;
                }

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        try (FileInputStream fin_proc = new FileInputStream(fileLast);
                DataInputStream din = new DataInputStream(fin_proc);) {
            // An empty file leaves the map as it is. Otherwise the do-while is safe to start
            // because at least one byte is known to be available.
            if (din.available() == 0) {
                return procStatMap;
            }

            String plan_handle;
            long execution_count, total_worker_time, total_physical_reads, total_logical_writes, total_logical_reads, total_elapsed_time;
            // Each record is a modified-UTF plan_handle followed by six longs in the order write
            // uses; both methods must change together.
            do {
                ProcStat procstat = new ProcStat();
                plan_handle = din.readUTF();

                execution_count = din.readLong();
                total_worker_time = din.readLong();
                total_physical_reads = din.readLong();
                total_logical_writes = din.readLong();
                total_logical_reads = din.readLong();
                total_elapsed_time = din.readLong();

                procstat.execution_count = execution_count;
                procstat.total_worker_time = total_worker_time;
                procstat.total_physical_reads = total_physical_reads;
                procstat.total_logical_writes = total_logical_writes;
                procstat.total_logical_reads = total_logical_reads;
                procstat.total_elapsed_time = total_elapsed_time;

                // A later record with the same plan_handle replaces an earlier one.
                procStatMap.put(plan_handle, procstat);
            } while (din.available() != 0);
        } catch (FileNotFoundException ex) {
            Logger.sysout(fileLast + " created.");
        } catch (Exception ex) {
            Logger.sysout("MsProcedureStat loadMap exception: " + ex);
        }

        return procStatMap;
    }

    /**
     * Appends one record in the layout loadMap reads and sets the row as the new snapshot entry.
     * If any write throws, the map update is skipped. A plan_handle longer than writeUTF's
     * 65535-byte limit also fails with an IOException.
     */
    public static void write(DataOutputStream dout, String plan_handle, ProcStat procstat) {
        try {
            dout.writeUTF(plan_handle);
            dout.writeLong(procstat.execution_count);
            dout.writeLong(procstat.total_worker_time);
            dout.writeLong(procstat.total_physical_reads);
            dout.writeLong(procstat.total_logical_writes);
            dout.writeLong(procstat.total_logical_reads);
            dout.writeLong(procstat.total_elapsed_time);

            procStatMap.put(plan_handle, procstat);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
