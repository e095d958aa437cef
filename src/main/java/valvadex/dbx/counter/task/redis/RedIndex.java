/*
 * Publishes, at most once per calendar day, the list of metric names a Redis monitor can report,
 * by reading INFO all from Redis and sending each metric name as an index pack. The constructor
 * restores the time of the last publication from IndexLast.dat, and process writes it back before
 * connecting, so a restart on the same day does not publish again. process walks the INFO text as
 * a small state machine: section header lines set the state, and each key:value line becomes zero
 * or more index names depending on that section. Every name goes through sendIndex, which emits
 * two packs with a weight taken from mapWeight. Fixed CPU and keyspace totals, plus optional xos
 * and CloudWatch names, are added after the INFO scan.
 */
package valvadex.dbx.counter.task.redis;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.AgentInfo;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.RedisConnection;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.os.RecvOSInfo;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

public class RedIndex implements IDBTask {


    /**
     * Static and only ever set to true, so one instance built with the debug bit turns on
     * begin/end logging for all instances.
     */
    private static boolean debugbeginend = false;
    /**
     * Holds the start time in milliseconds during a run, then is replaced by the elapsed time just
     * before the end log.
     */
    private static long timeElapse;
    static int statIdx;

    /**
     * Weight per index name; each name in RedInfo.weightIndex is given 9 and sendIndex reads it
     * back.
     */
    private MapValue mapWeight = new MapValue();

    /**
     * Path of the file holding last_shot as a single long, so the once-a-day rule survives
     * restarts.
     */
    private String fileLast;
    /**
     * last_check throttles process to one pass every two hours, and last_shot is the time of the
     * last day on which names were sent.
     */
    private long last_check;
    private long last_shot;
    private boolean useXos;
    private boolean cloud_watch;

    public RedIndex() {

        last_check = 0;
        last_shot = 0;

        useXos = false;

        Configure conf = Configure.getInstance();

        cloud_watch = conf.cloud_watch;

        // Bit test against the debug mask, so other debug bits set at the same time do not affect
        // this flag.
        if ((conf.debug & Configure.debugBeginEnd) != 0) {
            debugbeginend = true;
        }

        // Any xos setting other than the exact string "0" turns on sending of OS index names.
        if (conf.xos.compareTo("0") != 0)
            useXos = true;

        for (int i = 0; i < RedInfo.weightIndex.length; i++) {
            mapWeight.put(RedInfo.weightIndex[i], 9);
        }


        // With valvadex.home unset the path falls back to "./IndexLast.dat".
        fileLast = SystemX.getProperty("valvadex.home", ".") + "/IndexLast.dat";

        FileInputStream fileIn = null;
        DataInputStream dataIn = null;

        try {

            fileIn = new FileInputStream(fileLast);
            dataIn = new DataInputStream(fileIn);

            last_shot = dataIn.readLong();
        } catch (FileNotFoundException e) {
            Logger.sysout(fileLast + " created.");
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            try {
                if ( dataIn != null ) dataIn.close();
                if ( fileIn != null )  fileIn.close();
            } catch (IOException e) {
                Logger.printStackTrace(e);
            }
        }
        Logger.sysout("RedIndex load last time ( " + fileLast + " ) : " + last_shot);

    }

    @Override
    public void init() {
        // Clearing last_shot makes the next pass past the two-hour check send again, even if the
        // file records today.
        last_check = 0;
        last_shot = 0;
    }

    @Override
    public void process(long time) {
        // run at most every two hours
        if (time - last_check < 2 * 60 * 60 * 1000) {
            return;
        }

        // Set before the day check, so the day comparison below also runs at most every two hours.
        last_check = time;

        // Formats to two-digit year, month and day in the default time zone, so two times match
        // only when they fall on the same local calendar day.
        String dateCheck = String.format("%1$ty%1$tm%1$td", time);
        String dateLast  = String.format("%1$ty%1$tm%1$td", last_shot);

        Logger.sysout("RedIndex2 date check : " + dateCheck + " , " + dateLast);

        // send the index list only once per day
        if (dateCheck.equals(dateLast)) {
            return;
        }

        // Recorded and saved before connecting, so a failed connection or INFO error still counts
        // this day as done and nothing is retried until the next day.
        last_shot = time;

        FileOutputStream fileOut = null;
        DataOutputStream dataOut = null;

        try {
            fileOut = new FileOutputStream(fileLast);
            dataOut = new DataOutputStream(fileOut);
            dataOut.writeLong(last_shot);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        } finally {
            try {
                if(dataOut != null) dataOut.close();
                if(fileOut != null) fileOut.close();
            } catch (IOException e) {
                Logger.printStackTrace(e);
            }
        }

        if (debugbeginend) {
            timeElapse = System.currentTimeMillis();
            Logger.printlnf("WA912", "RedIndex begin");

        }

        Jedis jedis = RedisConnection.open();
        if (null == jedis) {
            Logger.sysout("RedIndex: connection failed.");
            return;
        }

        try {
            String info = jedis.info("all");


            // Splitting on runs of CR/LF drops blank lines between sections. The length check
            // below still guards the first element.
            String[] infoline = info.split("[\r\n]+");

            // 0 means before any header or inside an unrecognised section. Lines in that state,
            // and in Modules, Errorstats and SSL, fall to the default branch.
            int state = 0;
            boolean clusterOn = false;
            for (String line:infoline) {
                if (line.length() == 0)
                    continue;

                // contains is case-sensitive, so "# Commandstats" and "# Errorstats" do not match
                // "Stats" and reach their own branches.
                if (line.charAt(0) == '#') {
                    if (line.contains("Server"))
                        state = 1;
                    else if (line.contains("Clients"))
                        state = 2;
                    else if (line.contains("Memory"))
                        state = 3;
                    else if (line.contains("Persistence"))
                        state = 4;
                    else if (line.contains("Stats"))
                        state = 5;
                    else if (line.contains("Replication"))
                        state = 6;
                    else if (line.contains("CPU"))
                        state = 7;
                    else if (line.contains("Modules"))
                        state = 8;
                    else if (line.contains("Commandstats"))
                        state = 9;
                    else if (line.contains("Cluster"))
                        state = 10;
                    else if (line.contains("Keyspace"))
                        state = 11;
                    else if (line.contains("Errorstats"))
                        state = 12;
                    else if (line.contains("SSL"))
                        state = 13;
                    else {
                        Logger.sysout("Invalid info section: " + line);
                        state = 0;
                    }
                }
                else {
                    // String.split drops trailing empty strings, so "key:" gives one element. A
                    // value containing another colon gives three or more. Both are skipped.
                    String[] strKey = line.split(":");
                    if(strKey.length != 2) continue;
                    switch (state) {
                        // string value apply
                        case 1:  //Server
                            break;

                        case 2:  //Clients
                            sendIndex(strKey[0], "Clients", time, "");
                            break;

                        case 3:  //Memory
                            // continue here jumps to the next INFO line, so the *_human text
                            // duplicates of the numeric memory fields are never sent.
                            if (strKey[0].endsWith("_human"))
                                continue;
                            // _perc, _ratio and other numeric keys are all sent the same way. Only
                            // the two text-valued keys in the next branch are left out.
                            if ( strKey[0].endsWith("_perc")) {
                                sendIndex(strKey[0], "Memory", time, "");
                            }
                            else if (strKey[0].endsWith("_ratio")) {
                                sendIndex(strKey[0], "Memory", time, "");
                            }
                            else if (strKey[0].equals("maxmemory_policy")
                                    || strKey[0].equals("mem_allocator")) {
                                // string values are not indexed
                            }
                            else {
                                sendIndex(strKey[0], "Memory", time, "");
                            }
                            break;

                        case 4:  //Persistence
                            if (strKey[0].endsWith("_status")) {
                                // string values are not indexed
                            }
                            else {
                                sendIndex(strKey[0], "Persistence", time, "");
                            }
                            break;

                        case 5:  //Stats
                            sendIndex(strKey[0], "Stats", time, "");

                            break;

                        case 6:  //Replication
                            if (strKey[0].compareTo("role") == 0
                            || strKey[0].compareTo("master_replid") == 0
                            || strKey[0].compareTo("master_replid2") == 0) {
                                // string values are not indexed
                            }
                            else {
                                sendIndex(strKey[0], "Replication", time, "");
                            }
                            break;

                        case 7:  //CPU
                            // Only these four CPU counters are sent, as class cpu with type os.
                            // Any other CPU line is ignored.
                            if ("used_cpu_sys".equals(strKey[0])) {
                                sendIndex(strKey[0], "cpu", time, "os");
                            }
                            if ("used_cpu_user".equals(strKey[0])) {
                                sendIndex(strKey[0], "cpu", time, "os");
                            }
                            if ("used_cpu_sys_children".equals(strKey[0])) {
                                sendIndex(strKey[0], "cpu", time, "os");
                            }
                            if ("used_cpu_user_children".equals(strKey[0])) {
                                sendIndex(strKey[0], "cpu", time, "os");
                            }
                            break;

                        case 9:  //Commandstats
                            // For "cmdstat_get:calls=5,usec=10,usec_per_call=2.00" this sends
                            // cmdstat_get_calls, cmdstat_get_usec and cmdstat_get_usec_per_call.
                            String[] cmdstat = strKey[1].split(",");
                            for (String stat:cmdstat) {
                                String[] keyvalue = stat.split("=");
                                String key = strKey[0] + '_' + keyvalue[0];
                                sendIndex(key, "Commandstats", time, "");
                            }
                            break;

                        case 10: //Cluster
                        // cluster_enabled:1
                            if ("cluster_enabled".equals(strKey[0]) && !strKey[1].equals("0") ) {
                                clusterOn = true;
                            }
                            break;

                        case 11: //Keyspace
                            // For "db0:keys=10,expires=2,avg_ttl=0" this sends keys_db0,
                            // expires_db0 and avg_ttl_db0, with the field name first and the
                            // database second.
                            String[] keyspace = strKey[1].split(",");
                            for (String space:keyspace) {
                                String[] keyvalue = space.split("=");
                                String key = keyvalue[0] + '_' + strKey[0];
                                sendIndex(key, "keyspace", time, "");
                            }
                            break;

                        // long value apply
                        default:
                            // A null class makes sendIndex tag the name as class stat.
                            sendIndex(strKey[0], null, time, "");
                            break;
                    }
                }
            }

            // These totals are sent on every run whether or not INFO reported them.
            sendIndex("keys_total", "keyspace", time, "");
            sendIndex("used_cpu", "cpu", time, "os");
            sendIndex("used_cpu_children", "cpu", time, "os");
            sendIndex("cpu_cores", "cpu", time, "os");

            if (clusterOn) {
                // Cluster info is requested only when the Cluster section reported clustering on.
                info = jedis.clusterInfo();
            } else {
               // cluster_enabled:0
            }

                if (useXos) {
                    ListValue xosIndex = new ListValue();
                    // getIndexlist fills the passed list in place with the OS index names.
                    RecvOSInfo.getIndexlist(xosIndex);
                    int n = xosIndex.size();

                    for (int i = 0; i < n; i++) {
                        sendIndex(xosIndex.getString(i), "xos", time, "os");
                    }
                }

                if (cloud_watch) {
                    statIdx = 0;
                    ListValue indexes = AgentInfo.LoadIndexNames(DbInfo.DB_CLOUDWATCH, "cloud_watch_metrics");
                    int n = indexes.size();
                    for (int i = 0; i<n; i++) {
                        // An empty class name stays as an empty class tag, because only null is
                        // mapped to stat.
                        sendIndex(indexes.getString(i), "", time, "cloudwatch");
                    }
                }
        }
        catch(JedisConnectionException e) {
            Logger.sysout("index info or clustInfo error : " + e);
        }
        finally {

            RedisConnection.close(jedis);
        }




        if (debugbeginend) {
            // The measured span starts after the IndexLast.dat write and covers the connection,
            // the INFO scan and all sends.
            timeElapse = System.currentTimeMillis() - timeElapse;
            Logger.printlnf("WA913", "RedIndex end :  elapse: " + timeElapse);
        }
    }

    /**
     * Builds two packs that differ only in category (index and db_index), each carrying the name,
     * a hash of the name and its weight. An empty type becomes stat and a null class becomes stat.
     */
    void sendIndex(String indexName, String className, long time, String type) {
        TagCountPack tc = new TagCountPack();

        tc.putTag("oname", DbInfo.oname);
        tc.category = "index";
        tc.time = time;

        if ("".equals(type))
            tc.putTag("type", "stat");
        else
            tc.putTag("type", type);

        tc.putTag("_no_5m_hour_", 0L);

        tc.put("name", indexName);
        tc.putTag("class", className == null ? "stat" : className);

        tc.put("unit", "");
        tc.put("hash", HashUtil.hash(indexName));

        tc.put("weight", mapWeight.getInt(indexName));

        DataPackSender.send(tc);

        // the same index is also sent under the db_index category
        TagCountPack tcDb = new TagCountPack();
        tcDb.putTag("oname", DbInfo.oname);
        tcDb.category = "db_index";
        tcDb.time = time;

        if ("".equals(type))
            tcDb.putTag("type", "stat");
        else
            tcDb.putTag("type", type);

        tcDb.putTag("_no_5m_hour_", 0L);
        tcDb.put("name", indexName);
        tcDb.putTag("class", className == null ? "stat" : className);

        tcDb.put("unit", "");
        tcDb.put("hash", HashUtil.hash(indexName));

        tcDb.put("weight", mapWeight.getInt(indexName));

        DataPackSender.send(tcDb);
    }
}
