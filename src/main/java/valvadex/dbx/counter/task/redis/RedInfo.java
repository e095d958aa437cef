/*
 * Reads INFO Server once to record the Redis version and whether the server runs on ElastiCache,
 * storing them in DbInfo's static fields. The version string is also turned into numbers, with the
 * whole version encoded as major*1000 + minor*100 + patch. weightIndex lists the metric names that
 * RedIndex gives weight 9.
 */
package valvadex.dbx.counter.task.redis;

import java.util.StringTokenizer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.RedisConnection;

public class RedInfo extends DbInfo {
    /**
     * Read by the RedIndex constructor to seed its weight map. Names not listed here get no entry
     * there.
     */
    public static String[] weightIndex = { "used_cpu"
                                         , "connected_clients"
                                         , "blocked_clients"
                                         , "total_commands_processed"
                                         , "used_memory"
                                         , "tracking_clients"
                                         , "used_memory_rss"
                                         , "used_memory_dataset"
                                         , "allocator_active"
                                         , "used_memory_lua"
                                         , "allocator_grag_ratio"
                                         , "allocator_rss_ratio"
                                         , "mem_fragmentation_ratio"
                                         , "total_connections_received"
                                         , "total_net_input_bytes"
                                         , "total_net_output_bytes"
                                         , "expired_keys"
                                         , "evicted_keys"
                                         , "keyspace_hits"
                                         , "keyspace_misses"
                                         , "keys_total"
                                         , "used_cpu_children"
    };

    /**
     * Encoded as major*1000 + minor*100 + patch, e.g. "6.2.7" gives 6000 + 200 + 7 = 6207.
     */
    public static int version = 0;
    public static int versionMajor = 0;
    public static int versionMinor =0;

    public static void Init() {
        // Set before connecting, so after a failed connection the type is still Redis and the
        // version stays "".
        dbType = DB_REDIS;
        dbVersion = "";
        Jedis jedis = RedisConnection.open();
        if (  null == jedis ) {
            Logger.sysout("RedInfo.init: connection failed.");
            return;
        }

        String info = null;
        try {
            info = jedis.info("Server");
        }
        catch(JedisConnectionException e) {
            Logger.sysout("infoServer error : " + e);
        }
        finally {
            // The connection is released before parsing. A null info after this means the INFO
            // call failed.
            RedisConnection.close(jedis);
        }

        if (info == null) {
            return;
        }

        String[] infoline = info.split("[\r\n]+");
        int state = 0;
        int n = 0;
        outer:
        for (String line:infoline) {
            if (line.charAt(0) == '#') {
                if (line.contains("Server"))
                    state = 1;
                else
                    state = 0;
            }
            else {
                if (state == 1) {
                    String[] strKey = line.split(":");
                    Logger.sysout("info server: " + strKey[0] + " : " + strKey[1]);
                    if ("redis_version".equals(strKey[0])) {
                        dbVersion = strKey[1];
                        n |= 1;
                    }
                    else if ("os".equals(strKey[0])) {
                        // Only an os value containing "Elasti" changes the location. Otherwise
                        // dbLoc keeps whatever it held before.
                        if (strKey[1].contains("Elasti")) {
                            dbLoc = DB_ELASTICACHE;
                            dbLocStr = "ELASTICACHE";
                        }
                        // n collects bit flags: 1 when the version is found and 2 when os is
                        // found.
                        n |= 2;
                    }
                    // stop once both version and os are found
                    if (n==3) {
                        // Breaking at 3 skips the rest of the Server section once both values are
                        // known.
                        break outer;
                    }
                }
            }
        }

        version = 0;
        versionMajor = 0;
        versionMinor = 0;
        // An empty dbVersion yields no tokens and leaves all three numbers at 0. Tokens after the
        // third are not read because of the break.
        StringTokenizer tok = new StringTokenizer(dbVersion, ".", false);
        int i=0;
        version = 0;
        while (tok.hasMoreElements()) {
            if (i == 0) {
                versionMajor = Integer.parseInt(tok.nextToken());
                version += versionMajor * 1000;
            }
            else if (i == 1) {
                versionMinor = Integer.parseInt(tok.nextToken());
                version += versionMinor * 100;
            }
            else if (i == 2) {
                version += Integer.parseInt(tok.nextToken());
                break;
            }
            i++;
        }
        Logger.sysout("[RedInfo]version: " + dbVersion + " " + version + ' ' + versionMajor + '.' + versionMinor);
    }
}
