/*
 * Probes a SQL Server connection and fills static fields, its own and those inherited from DbInfo:
 * version numbers, database name lists, hosting location, and either the CPU count or the engine
 * edition. Init runs the queries one after another. The Azure check from @@version has to run
 * before the last query, which it chooses.
 */
package valvadex.dbx.counter.task.mssql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.value.ListValue;

public class MsInfo extends DbInfo {
	public MsInfo() {
		Logger.sysout("MsInfo construct");
	}
	
	/**
	 * Yields a dotted version string, which the first callback parses.
	 */
	static String sqlVersion = "select cast(serverproperty('ProductVersion') as varchar(30))";
	static String sqlVersionStr = "select @@version";
	static String sqlDatabase = "select name from sys.databases";
	static String sqlCpuCount = "select cpu_count from sys.dm_os_sys_info";
	static String sqlEngine = "select SERVERPROPERTY('EngineEdition')";
	public static int version = 0;
	public static int versionMajor = 0;
	public static int versionMinor = 0;
	public static ListValue dbNameLv = null;
	public static ListValue db_names = null;
	public static List<String> db_nameArray = null;
	public static int engine_edition = 0;
	
	public static void Init() {
		dbType = DB_MSSQL;
		
		DaoProxy.read1(sqlVersion, new H2<String, ResultSet>() {

			public void process(String dummydbname, ResultSet rs) throws Exception {
				dbVersion = rs.getString(1);
				Logger.sysout("MSSQL version string : " + dbVersion);
				StringTokenizer tok = new StringTokenizer(dbVersion, ".", false);
				int i=0;
				// Reset on each row, so only the last row's value is kept.
				version=0;
				while(tok.hasMoreElements()) {
					if (i==0) {
						versionMajor = Integer.parseInt(tok.nextToken());
						// The first three parts combine as major*1000000 + minor*10000 + third;
						// for example "15.0.2000.5" gives 15000000 + 0 + 2000 = 15002000.
						version += versionMajor*1000000;
					}
					else if (i==1) {
						versionMinor = Integer.parseInt(tok.nextToken());
						version += versionMinor*10000;
					
					}
					else if (i==2) {
						version += Integer.parseInt(tok.nextToken());
					}
					else return;
					i++;
				}
			}
		});

		Logger.sysout("version num : " + version );

		DaoProxy.read1( sqlVersionStr, new H2<String, ResultSet>() {

			public void process(String dummydbname, ResultSet rs) throws Exception {
				String versionStr = rs.getString(1);
				Logger.sysout("versionStr: " + versionStr);
				// Any occurrence of the substring marks the server as Azure.
				if ( versionStr.contains("Azure")) {
					dbLoc = DB_AZURE;
					dbLocStr = "AZURE";
				}
			}
		});

		dbNameLv = null;
		dbNameLv = new ListValue();
		db_names = new ListValue();
		db_nameArray = new ArrayList<String>();

		// The leading empty entry puts each name one index higher in db_names than in dbNameLv.
		db_names.add("");		
		DaoProxy.read1( sqlDatabase, new H2<String, ResultSet>() {

			public void process(String dummydbname, ResultSet rs) throws Exception {
				String dbName = rs.getString(1);					
				dbNameLv.add(dbName);
				db_names.add(dbName);				
				db_nameArray.add(dbName);
				// A database named rdsadmin marks the server as AWS RDS.
				if ( dbName.equals("rdsadmin"))  {
					dbLoc = DB_AWSRDS;
					dbLocStr = "AWSRDS";					
				}
				Logger.sysout("MSSQL DB Name : " + dbName);
			}
		});
		
		// When Azure is detected, the CPU count query is skipped and the engine edition is read
		// instead.
		if ( dbLoc != DB_AZURE) {
			DaoProxy.read1( sqlCpuCount, new H2<String, ResultSet>() {

				public void process(String dummydbname, ResultSet rs) throws Exception {
					int cpu_count = rs.getInt(1);
					Logger.sysout("cpu count: " + cpu_count);
					DbInfo.cpuCores = cpu_count;
					DbInfo.cpuCoresBy = 2;
				}
			});
		} else {
			DaoProxy.read1(sqlEngine, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					engine_edition = rs.getInt(1);
					Logger.sysout("engine_edition: " + engine_edition);
				}
			});
		}

		// The setting can only turn dbMulti on; nothing here turns it off.
		if ( Configure.getInstance().multi_db_stat ) {
			dbMulti = true;
		}
		// Built from dbNameLv, so it has no leading empty entry.
		dbNames = dbNameLv.toStringArray();
	}

}
