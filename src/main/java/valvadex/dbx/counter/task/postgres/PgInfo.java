/*
 * Probes the connected PostgreSQL server once, through Init, and caches what it finds in static
 * fields read by other tasks. These cover hosting (RDS or Aurora), installed extensions, numeric
 * version, product flavor (EnterpriseDB or Yugabyte), database names, the slow-query log path,
 * max_connections and the server address. Each query goes through DaoProxy.read1 with a callback
 * that handles a result row. Several steps test fields set by earlier callbacks, such as the
 * Aurora check after RDS detection and the log path after the slow-log check, so the query order
 * matters.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.value.ListValue;

public class PgInfo extends DbInfo {

    public PgInfo() {
        Logger.sysout("PgInfo construct");
    }

    static String sqlVersion = "show /* ValvaDex2N#1 */ server_version_num";
    static String sqlCheckProduct = "select /* ValvaDex2N#1 */ version()";
    /**
     * Every database except those whose name begins with "template".
     */
    static String sqlDat = "select /* ValvaDex2N#1 */ datname from pg_database where datname not like 'template%'";
    static String sqlStatementsExist = "select /* ValvaDex2N#1 */ extname from pg_extension";
    /**
     * A database named rdsadmin is what marks the server as RDS in Init.
     */
    static String sqlPgRds = "select /* ValvaDex2N#1 */ datname from pg_database where datname like 'rds%'";
    static String sqlIsAurora = "select /* ValvaDex2N#1 */ name from pg_available_extensions where name like '%aurora%'";
    static String sqlAuroraVersion = "select /* ValvaDex2N#1 */ aurora_version()";
    static String sqlSlowLogOn = "show /* ValvaDex2D#1 */ log_min_duration_statement";
    static String sqlLogDirectory = "show /* ValvaDex2N#1 */ log_directory";
    static String sqlDataDirectory = "show /* ValvaDex2N#1 */ data_directory";
    static String sqlLogFilename = "show /* ValvaDex2N#1 */ log_filename";
    static String sqlMaxConnections = "select /* ValvaDex2N#1 */ setting from pg_settings where name='max_connections'";
    static String sqlIp = "select /* ValvaDex2N#1 */ inet_server_addr()";
    static String sqlAuroraIdentifier = "select /* ValvaDex2N#2 */ aurora_db_instance_identifier()";
    //Functions for Yugabyte
    static String sqlYBProcName = "select /* ValvaDex2N#3 */ proname from pg_proc where proname='yb_pg_database_size' or proname='yb_pg_indexes_size' or proname='yb_pg_index_size'";

    /**
     * Parsed from server_version_num; versionMajor and versionMinor are derived from it in Init.
     */
    public static int version = 0;
    public static int versionMajor = 0;
    public static int versionMinor = 0;
    /**
     * Only ever set to true in Init, so a later Init call cannot clear it.
     */
    public static boolean pg_stat_statements = false;
    public static boolean isEDB = false;
    public static boolean isYuga = false;
    public static int maxConnections = 0;
    public static String ip = "";
    public static boolean slowLogOn = false;
    public static String slowLogFile = "";
    static String logDir = "";
    static String dataDir = "";
    public static String identifier = "";

    /**
     * Three collections receive the same database names; db_names ends up as the same object as
     * db_name.
     */
    static ListValue dbNameLv = null;
    public static String yb_custom_db_size = "";
    public static String yb_custom_index_size = "";
    public static ListValue db_name = new ListValue();
    public static ListValue db_names = new ListValue();
    public static List<String> dats = null;


    /**
     * Must run before other tasks read these static fields. Hosting is detected first, because the
     * Aurora check and the Aurora identifier both depend on dbLoc.
     */
    public static void Init() {
        dbType = DB_PG;
        Configure conf = Configure.getInstance();


        // Only sets dbLoc when rdsadmin is found; otherwise dbLoc keeps its inherited value.
        DaoProxy.read1(sqlPgRds, new H2<String, ResultSet>() {
            @Override
            public void process(String dummydbname, ResultSet rs) throws Exception {
                String rdsString = rs.getString(1);
                if ("rdsadmin".equals(rdsString)) {
                    dbLoc = DB_AWSRDS;
                    dbLocStr = DB_AWSRDS_STR;
                    Logger.sysout("is RDS.");
                }
            }
        });

        if (dbLoc == DB_AWSRDS) {
            DaoProxy.read1(sqlIsAurora, new H2<String, ResultSet>() {
                @Override
                public void process(String dummydbname, ResultSet rs) throws Exception {
                    String name = rs.getString(1);
                    if (name.contains("aurora")) {
                        dbLoc = DB_AURORA;
                        dbLocStr = DB_AURORA_STR;
                        Logger.sysout("is Aurora");
                    }
                }
            });
        }
        //Aurora Identifier
        if (dbLoc == DB_AURORA){
            DaoProxy.read1(sqlAuroraIdentifier, new H2<String, ResultSet>() {
                        @Override
                        public void process(String dummydbname, ResultSet rs) throws Exception{
                            identifier = rs.getString(1);
                        }
            });
        }


        // Any row naming pg_stat_statements sets the flag; other extension names are ignored.
        DaoProxy.read1(sqlStatementsExist, new H2<String, ResultSet>() {

            @Override
            public void process(String dummydbname, ResultSet rs) throws Exception {
                if (rs.getString(1).equals("pg_stat_statements")) {
                    pg_stat_statements = true;
                }
            }
        });


        DaoProxy.read1(sqlVersion, new H2<String, ResultSet>() {

            @Override
            public void process(String dummydbname, ResultSet rs) throws Exception {
                dbVersion = rs.getString(1);
                version = Integer.parseInt(dbVersion);

                Logger.sysout("PostgreSQL version string : " + version);

                // Example: 90603 gives major 90603 / 10000 = 9 and minor (90603 % 10000) / 100 =
                // 603 / 100 = 6.
                versionMajor = version / 10000;
                versionMinor = (version % 10000) / 100;
            }
        });

        DaoProxy.read1(sqlCheckProduct, new H2<String, ResultSet>() {
            @Override
            public void process(String dummydbname, ResultSet rs) throws Exception {
                // EnterpriseDB is tested first, so a version string containing both markers counts
                // as EDB. The "YB" match is case-sensitive.
                if (rs.getString(1).contains("EnterpriseDB")) {
                    isEDB = true;
                    Logger.sysout("is EDB");
                }else if (rs.getString(1).contains("YB")){
                    isYuga = true;
                    Logger.sysout("is Yugabyte");
                }
            }
        });
        if (isYuga){
            // Configured names are the defaults; they are replaced by the server's own function
            // names when the query below finds them.
            yb_custom_db_size = conf.yb_custom_db_size;
            yb_custom_index_size = conf.yb_custom_index_size;

            DaoProxy.read1(sqlYBProcName, new H2<String, ResultSet>() {
                @Override
                public void process(String dummydbname, ResultSet rs) throws Exception {
                    String result = rs.getString(1);

                    if(result.equals("yb_pg_database_size")){
                        yb_custom_db_size = result;
                    }else if(result.equals("yb_pg_indexes_size")|rs.getString(1).equals("yb_pg_index_size")){
                        yb_custom_index_size = result;
                    }
                }
            });
        }


        // Fresh collections here keep a repeated Init from accumulating names from earlier runs.
        dbNameLv = null;
        dbNameLv = new ListValue();

        db_name = null;
        db_name = new ListValue();

        dats = null;
        dats = new ArrayList<String>();

        DaoProxy.read1(sqlDat, new H2<String, ResultSet>() {

            @Override
            public void process(String dummydbname, ResultSet rs) throws Exception {
                String datName = rs.getString(1);
                db_name.add(datName);
                dbNameLv.add(datName);
                dats.add(datName);
                Logger.sysout("Dat name : " + datName);
            }
        });


        db_names = db_name;

        // Fills the inherited dbNames array from the names collected above.
        dbNames = dbNameLv.toStringArray();

        slowLogFile = "";
        // The slow log is followed only when valvadex.conf says ON (any case) or 1, and the server
        // has a positive log_min_duration_statement.
        if (conf.slow_query_log.equalsIgnoreCase("ON") || conf.slow_query_log.equals("1")) {
            Logger.sysout("valvadex.conf: slow_query_log = ON");
            // Cleared before the query so a value from an earlier Init does not carry over.
            slowLogOn = false;
            DaoProxy.read1(sqlSlowLogOn, new H2<String, ResultSet>() {

                @Override
                public void process(String dummydbname, ResultSet rs) throws Exception {
                    String s = rs.getString(1);
                    // A value of -1 turns statement-duration logging off and 0 logs every
                    // statement, so both count as off here.
                    if (!"-1".equals(s) && !"0".equals(s)) {
                        slowLogOn = true;
                    }
                    Logger.sysout("log_min_duration_statement: " + s + (slowLogOn ? "  slowLog ON" : "  slowLog OFF"));
                }
            });

            if (slowLogOn) {
                DaoProxy.read1(sqlLogDirectory, new H2<String, ResultSet>() {
                    @Override
                    public void process(String dummydbname, ResultSet rs) throws Exception {
                        logDir = rs.getString(1);
                        Logger.sysout("log_directory: " + logDir);
                    }
                });
                // With an empty log_directory no path is built, and slowLogFile stays empty.
                if (!logDir.isEmpty()) {
                    char ch0 = logDir.charAt(0);
                    char ch1 = logDir.length() > 1 ? logDir.charAt(1) : '\0';
                    // A path counts as absolute when it starts with '/' or with an uppercase drive
                    // letter and a colon. Example: "log" becomes data_directory + "/log".
                    if (ch0 != '/' && !(ch0 >= 'A' && ch0 <= 'Z' && ch1 == ':')) { // relative
                        DaoProxy.read1(sqlDataDirectory, new H2<String, ResultSet>() {
                            @Override
                            public void process(String dummydbname, ResultSet rs) throws Exception {
                                dataDir = rs.getString(1);
                                Logger.sysout("data_directory: " + dataDir);
                                logDir = dataDir + '/' + logDir;
                            }
                        });
                    }

                    DaoProxy.read1(sqlLogFilename, new H2<String, ResultSet>() {

                        @Override
                        public void process(String dummydbname, ResultSet rs) throws Exception {
                            String logFile = rs.getString(1);
                            // log_filename is appended unchanged, so any pattern characters in it
                            // stay in slowLogFile.
                            slowLogFile = logDir + '/' + logFile;
                            Logger.sysout("log_filename: " + slowLogFile);
                        }

                    });
                }
            }
        }

        DaoProxy.read1(sqlMaxConnections, new H2<String, ResultSet>() {
            @Override
            public void process(String dummydbname, ResultSet rs) throws Exception {
                maxConnections = rs.getInt(1);
            }
        });

        DaoProxy.read1(sqlIp, new H2<String, ResultSet>() {
            @Override
            public void process(String dummydbname, ResultSet rs) throws Exception {
                ip = rs.getString(1);
            }
        });

        // multi
        if (conf.multi_db_stat) {
            // Only ever switched on here; Init never sets it back to false.
            dbMulti = true;
        }

        Logger.sysout("PostgreSQL Version : (" + version + ") : " + versionMajor + "." + versionMinor);
    }
}
