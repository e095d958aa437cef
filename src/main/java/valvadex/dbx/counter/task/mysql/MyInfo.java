/*
 * Probes a connected MySQL-family server through DaoProxy.read1 and stores the results in public
 * static fields that other code reads. Init runs the probes in a fixed order, and each callback
 * writes a field that later steps test. The version query sets the variety (myMaria 1, 2 or 3) and
 * the numeric version. Those values gate the Galera check, the performance schema check and the
 * replication-user lookup. The Aurora probe runs only after RDS was detected. Slow-log settings
 * are read only when the agent configuration enables them, and a bare log file name is prefixed
 * with the data directory.
 */
package valvadex.dbx.counter.task.mysql;

import java.io.File;
import java.sql.ResultSet;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.value.ListValue;

public class MyInfo extends DbInfo {
	public MyInfo() {
		Logger.sysout("MyInfo construct");
	}
	static String sqlVersion = "select /* ValvaDex6I#1 */ version()";
	static String sqlDatabase = "select /* ValvaDex6I#2 */ schema_name from information_schema.schemata "
			+ " where schema_name <> 'information_schema' " + " and schema_name <> 'performance_schema'";
	static String sqlPerformanceSchema = "show /* ValvaDex6I#3 */ variables like 'performance_schema'";
	static String sqlGalera = "select /* ValvaDex6I#4 */ variable_name,variable_value from information_schema.global_variables where variable_name in ('wsrep_on','wsrep_cluster_name')";

	static String sqlRds = "select /* ValvaDex6I#5 */ count(*) from information_schema.tables"
			+ " where table_name like 'RDS%' and table_type='SYSTEM VIEW'";
	static String sqlAurora = "show /* ValvaDex6I#6 */ global status like 'aurora%'";
	static String sqlAuroraVersion = "select /* ValvaDex6I#7 */ aurora_version()";
	static String sqlSlowLogOn = "show /* ValvaDex6I#8 */ variables like 'slow_query_log'";
	static String sqlSlowLogOutput = "show /* ValvaDex6I#9 */ variables like 'log_output'";
	static String sqlSlowLogFile = "show /* ValvaDex6I#10 */ variables like 'slow_query_log_file'";
	static String sqlDataDir = "show /* ValvaDex6I#11 */ variables like 'datadir'";
	static String sqlReplUser = "select /* ValvaDex6I#12 */ user from information_schema.processlist where command='Binlog Dump'";
	static String sqlMaxConnections = "show /* ValvaDex6I#13 */ global variables like 'max_connections'";
	/**
	 * Encoded as major*10000 + minor*100 + patch, so "5.7.30-log" gives 50730; stays 0 until Init
	 * parses the version string.
	 */
	public static int version = 0;
	public static int versionMajor = 0;
	public static int versionMinor = 0;
	public static boolean bPerformanceSchema = false;
	/**
	 * 1 is the default (MySQL); the version callback sets 2 when the string contains "MariaDB" and
	 * 3 when it contains "clustrix".
	 */
	public static int myMaria = 1;
	static String dbVariety = "";
	public static int wsrepOn = 0;
	public static int isGalera = 0;
	public static int auroraCnt = 0;
	public static int auroraMasterCnt = 0;
	public static int auroraReplicaCnt = 0;
	public static String auroraVersion = "";
	public static ListValue dbNameLv = null;
	public static boolean slowLogOn = false;
	public static int slowLogOutput = 0; // 1 : file, 2 : table
	public static String slowLogFile = "";
	static String dataDir = "";

	public static String replUser = null;
	public static int maxConnections = 0;

	/**
	 * Each read1 call below passes a callback that fills static fields, and the tests that follow
	 * read those fields, so the calls must keep this order.
	 */
	public static void Init() {
		dbType = DB_MYSQL;

		DaoProxy.read1(sqlVersion, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				dbVersion = rs.getString(1);
				if (dbVersion.contains("MariaDB")) {
					myMaria = 2;
				} else if (dbVersion.contains("clustrix")) {
					myMaria = 3;
				}

				if (myMaria == 1)
					dbVariety = "MySQL";
				else if (myMaria == 2)
					dbVariety = "MariaDB";
				else if (myMaria == 3)
					dbVariety = "ClustrixDB";
				Logger.sysout(dbVariety + " version string : " + dbVersion);
						// Splitting on '.' and '-' turns "10.3.7-MariaDB" into 10, 3, 7, giving
						// 100307; the break after the third token keeps any suffix from being
						// parsed as a number.
						StringTokenizer tok = new StringTokenizer(dbVersion, ".-", false);
						int i = 0;
						version = 0;
						while (tok.hasMoreElements()) {
							if (i == 0) {
								versionMajor = Integer.parseInt(tok.nextToken());
								version += versionMajor * 10000;
							} else if (i == 1) {
								versionMinor = Integer.parseInt(tok.nextToken());
								version += versionMinor * 100;
							} else if (i == 2) {
								version += Integer.parseInt(tok.nextToken());
								break;
							}
							i++;
						}
			}
		});
		// Only MariaDB is checked for Galera.
		if (myMaria == 2) {
			DaoProxy.read1(sqlGalera, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String name = rs.getString(1);
					String value = rs.getString(2);
					if ("WSREP_ON".equals(name)) {
						if ("ON".equals(value)) {
							wsrepOn = 1;
						}
					} else if ("WSREP_CLUSTER_NAME".equals(name) && "galera".equals(value)) {
						isGalera = 1;
					}
				}
			});
			// The two variable rows are only combined after both are read: a cluster named
			// "galera" counts only when wsrep_on is ON, otherwise isGalera goes back to 0.
			if (isGalera == 1) {
				if (wsrepOn == 0) {
					isGalera = 0;
				} else {
					Logger.sysout("wsrep : galera");
				}
			}
		}

			// One or more system views whose names start with RDS mark the server as AWS RDS.
			DaoProxy.read1(sqlRds, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					int cnt = rs.getInt(1);
					if (cnt >= 1) {
						dbLoc = DB_AWSRDS;
						dbLocStr = "AWSRDS";
						Logger.sysout("is RDS.");
					}
				}
			});
			// Aurora is probed only on RDS, and any returned aurora% status row upgrades the
			// location to Aurora.
			if (dbLoc == DB_AWSRDS) {
				DaoProxy.read1(sqlAurora, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						auroraCnt++;
					}
				});
				if (auroraCnt > 0) {
					dbLoc = DB_AURORA;
					dbLocStr = "AURORA";
					Logger.sysout("is Aurora");
				}
			}
		dbNameLv = null;
		// A fresh list means a repeated Init does not add the same schema names twice.
		dbNameLv = new ListValue();
		DaoProxy.read1(sqlDatabase, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String dbName = rs.getString(1);
				dbNameLv.add(dbName);
				Logger.sysout("DB Name : " + dbName);
			}
		});
		Configure conf = Configure.getInstance();
		// Bit 0 of my_opt forces the performance schema flag off; ClustrixDB is never queried, so
		// its flag keeps its previous value.
		if ((conf.my_opt & 0x01) == 0x01) {
			bPerformanceSchema = false;
			Logger.sysout("Performance Schema OFF! my_opt=1");
		} else {
			if (myMaria != 3) {
				checkPerformanceSchema();
			}
		}

		dbNames = dbNameLv.toStringArray();

		Logger.sysout(dbVariety + " Version : (" + version + ") : " + versionMajor + "." + versionMinor);

		slowLogFile = "";
		// The values "def", "1" and "ON" in any letter case enable slow-log probing; anything else
		// skips the whole block.
		if (conf.slow_query_log.equals("def") || conf.slow_query_log.equalsIgnoreCase("ON")
				|| conf.slow_query_log.equals("1")) {
			Logger.sysout("valvadex.conf: slow_query_log = ON");
			// Reset before the query, because the callback only ever sets it to true when the
			// value column is ON.
			slowLogOn = false;
			DaoProxy.read1(sqlSlowLogOn, new H2<String, ResultSet>() {
				@Override
				public void process(String dbname, ResultSet rs) throws Exception {
					String on = rs.getString(2);
					if ("ON".equals(on))
						slowLogOn = true;
				}
			});
			Logger.sysout("variables: slow_query_log = " + (slowLogOn ? "ON" : "OFF"));
			if (slowLogOn) {
				// FILE is assumed, and the output becomes TABLE only when log_output is exactly
				// "TABLE".
				slowLogOutput = 1;
				DaoProxy.read1(sqlSlowLogOutput, new H2<String, ResultSet>() {
					@Override
					public void process(String dbname, ResultSet rs) throws Exception {
						String output = rs.getString(2);
						if ("TABLE".equals(output))
							slowLogOutput = 2;
					}
				});
				Logger.sysout("slowLogOutput: " + (slowLogOutput == 1 ? "FILE" : "TABLE"));
			}
			if (slowLogOutput == 1) {
				DaoProxy.read1(sqlSlowLogFile, new H2<String, ResultSet>() {
					@Override
					public void process(String dbname, ResultSet rs) throws Exception {
						slowLogFile = rs.getString(2);
					}
				});
				// A file name without a separator is relative to the data directory. For example,
				// datadir "/var/lib/mysql/" and "slow.log" give "/var/lib/mysql/slow.log". The
				// strings are joined with no separator added, so datadir is used exactly as
				// returned.
				if (!"".equals(slowLogFile) && slowLogFile.indexOf(File.separator) < 0) {
					dataDir = "";
					DaoProxy.read1(sqlDataDir, new H2<String, ResultSet>() {
						@Override
						public void process(String dbname, ResultSet rs) throws Exception {
							dataDir = rs.getString(2);
						}
					});
					Logger.sysout("dataDir: " + dataDir);
					if (!"".equals(dataDir)) {
						slowLogFile = dataDir + slowLogFile;
					}
				}
			}
			if (slowLogOutput > 0) {
				Logger.sysout("slow_query_log ON to " + (slowLogOutput == 1 ? "FILE (" + slowLogFile + ")" : "TABLE"));
			}
		}

		// Replication users are looked up only when skip_sys_session is positive and the version
		// is at least 50100 (5.1.0); with several Binlog Dump sessions, the last row's user is
		// kept.
		if (conf.skip_sys_session > 0 && version >= 50100) {
			DaoProxy.read1(sqlReplUser, new H2<String, ResultSet>() {
				@Override
				public void process(String dbname, ResultSet rs) throws Exception {
					replUser = rs.getString(1);
				}
			});
			if (replUser != null)
				Logger.sysout("repl_user : " + replUser);
		}

		DaoProxy.read1(sqlMaxConnections, new H2<String, ResultSet>() {
			@Override
			public void process(String dbname, ResultSet rs) throws Exception {
				// Column 2 of a SHOW VARIABLES row is the value, so max_connections is read from
				// there.
				maxConnections = rs.getInt(2);
			}
		});

	}

	/**
	 * Reads the "Value" column by name and returns the flag. If the query yields no row, the flag
	 * keeps whatever it held before.
	 */
	public static boolean checkPerformanceSchema() {
		DaoProxy.read1(sqlPerformanceSchema, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String result = rs.getString("Value");
				if ("ON".equals(result)) {
					bPerformanceSchema = true;
					Logger.sysout("Performance Schema ON!");
				} else {
					Logger.sysout("Performance Schema OFF!");
					bPerformanceSchema = false;
				}
			}
		});
		return bPerformanceSchema;
	}

}
