/*
 * Init runs a fixed sequence of queries against Oracle dynamic views and stores the results in
 * static fields, both those inherited from DbInfo (dbType, dbVersion, dbNames, cpuCores, dbMulti)
 * and its own. The version query must run before the container query, because versionMajor gates
 * it. Each query's handler runs once per returned row, so fields set inside it hold the last row's
 * values.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.value.ListValue;

public class OraInfo extends DbInfo {

	public OraInfo() {
		Logger.sysout("OraInfo construct");
	}

	public static String statDefault = "logons current,user commits,session logical reads,CPU used by this session,DB time,enqueue waits,physical reads,physical writes,execute count,db block changes,opened cursors current,parse count (total),parse count (hard),sorts (memory),transaction tables consistent reads - undo records applied,data blocks consistent reads - undo records applied,rollback changes - undo records applied,db block gets,consistent gets,redo entries,user rollbacks,sorts (disk)";

	public static String eventDefault = "db file sequential read,db file scattered read,enq: TX - row lock contention,direct path read,direct path write,latch free,library cache pin,library cache lock";

	static String sqlVersion = "select /* ValvaDex3N#1 */ version,instance_name,instance_number from v$instance";
	static String sqlCon = "select /* ValvaDex3N#2 */ name,con_id from v$containers";
	static String sqlCpuCount = "select /* ValvaDex3N#3 */ value from v$parameter where name='cpu_count'";
	static String sqlRAC = "select name,value from v$parameter where name='cluster_database' or name='service_names'";
	static String sqlBanner = "select banner from v$version";

	/**
	 * The fields below are static and set only by Init, so all readers see the values from the
	 * latest Init call.
	 */
	public static int instanceNumber = 1;
	public static int version = 0;
	public static int versionMajor = 0;
	public static int versionMinor = 0;
	public static boolean isRAC = false;
	public static boolean isAIX = false;
	public static String rac_name = "";
	static String service_name = "";
	public static int conCnt = 0;

	public static ListValue db_names = null;
	public static ListValue dbList = null;

	public static void Init() {
		dbType = DB_ORA;

		DaoProxy.read1(sqlVersion, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs)
					throws Exception {
				dbVersion = rs.getString(1);
				String instanceName = rs.getString(2);
				instanceNumber = rs.getInt(3);
				Logger.sysout("[OraInfo]Oracle version string : " + dbVersion
						+ "    Instance name : " + instanceName + " ("
						+ instanceNumber + ")");

				// Replaced on each row, so dbNames always ends with exactly one entry, the
				// instance name of the last row.
				dbNames = new String[1];
				dbNames[0] = instanceName;

				// The first four dotted parts are packed as major*1000 + minor*100 + third*10 +
				// fourth, and the loop breaks before reading a fifth. For example, "19.3.0.0.0"
				// gives 19000 + 300 + 0 + 0 = 19300.
				StringTokenizer tok = new StringTokenizer(dbVersion, ".", false);

				int i = 0;
				version = 0;

				while (tok.hasMoreElements()) {
					if (i == 0) {
						// A non-numeric part makes Integer.parseInt throw NumberFormatException,
						// which leaves the handler; parts already read stay added to version.
						versionMajor = Integer.parseInt(tok.nextToken());
						version += versionMajor * 1000;
					} else if (i == 1) {
						versionMinor = Integer.parseInt(tok.nextToken());
						version += versionMinor * 100;
					} else if (i == 2) {
						version += Integer.parseInt(tok.nextToken()) * 10;
					} else if (i == 3) {
						version += Integer.parseInt(tok.nextToken());
					} else {
						break;
					}
					i++;
				}
			}
		});

		// db_names starts with an empty-string entry and dbList does not, so after the container
		// query db_names holds one more entry than dbList.
		db_names = new ListValue();
		dbList = new ListValue();
		db_names.add("");

		// If the version query returned no row, versionMajor stays 0 and containers are not read.
		if (Configure.getInstance().multi_db_stat && versionMajor >= 12) {
			conCnt = 0;
			DaoProxy.read1(sqlCon, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs)
						throws Exception {

					String name = rs.getString(1);
					int con_id = rs.getInt(2);

					// Seed containers and con_id 0 are left out of both lists, but conCnt counts
					// every row, including skipped ones.
					if (name.contains("$SEED") || con_id == 0) {

					} else {
						db_names.add(name);
						dbList.add(name);
					}

					Logger.sysout("[OraInfo]DBName: " + name + "  con_id: "
							+ con_id);
					conCnt++;
				}
			});

			// With at least two container rows, dbMulti is set; nothing here clears it if fewer
			// rows come back on a later Init.
			if (conCnt >= 2) {
				dbMulti = true;
			}
		}

		DaoProxy.read1(sqlCpuCount, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs)
					throws Exception {
				int value = rs.getInt(1);
				Logger.sysout("cpu count: " + value);

				cpuCores = value;
				cpuCoresBy = 2;
			}
		});

		DaoProxy.read1(sqlRAC, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs)
					throws Exception {
				String name = rs.getString(1);
				String value = rs.getString(2);

				// rac_name copies service_name whichever order the service_names and
				// cluster_database rows arrive in.
				if (name.equals("service_names")) {
					service_name = value;
					if (isRAC) {
						rac_name = service_name;
					}
				}

				// Only the exact string "TRUE" marks RAC; any other value leaves isRAC as it was.
				if (name.equals("cluster_database") && value.equals("TRUE")) {
					isRAC = true;
					rac_name = service_name;
					Logger.sysout("cluster_database is true");
				}
			}
		});

		DaoProxy.read1(sqlBanner, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs)
					throws Exception {
				String banner = rs.getString(1);

				// isAIX is only ever set to true here, so once set it stays true across later Init
				// calls.
				if (banner.contains("AIX")) {
					isAIX = true;
					Logger.sysout("isAIX");
				}
			}
		});

		Logger.sysout("[OraInfo]Oracle Version : (" + version + ") : "
				+ versionMajor + "." + versionMinor);
	}
}
