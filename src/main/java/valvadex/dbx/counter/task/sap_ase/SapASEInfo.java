/*
 * Reads the SAP ASE server's details once, when Init runs, and sets the database type. Three
 * queries run in turn through DaoProxy.read1, and each one's row callback writes the static fields
 * here or the inherited ones. The version string is parsed into major, minor and combined numbers.
 * Database names fill two lists, and the connection limit is stored.
 */
package valvadex.dbx.counter.task.sap_ase;

import java.sql.ResultSet;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.value.ListValue;

public class SapASEInfo extends DbInfo {

	private static String sqlVersion = "select /* ValvaDex10I#1 */ @@version";
	private static String sqlDatabase = "select /* ValvaDex10I#2 */ name from master..sysdatabases";
	private static String sqlMaxConnections = "select /* ValvaDex10I#3 */ @@max_connections";
	public static ListValue dbNameLv = null;
	public static ListValue db_names = null;

	public static int version = 0;
	public static int versionNum = 0;
	public static int versionMajor = 0;
	public static int versionMinor = 0;
	public static int maxConnections = 0; 
	
	public static void Init() {
		dbType = DB_SAP_ASE;

		DaoProxy.read1(sqlVersion, new H2<String,ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				dbVersion = rs.getString(1);
				Logger.sysout("SAP ASE version String : " + dbVersion);
				// Uses the text after the first slash, up to its first whitespace, as the dotted
				// version. For example "x/16.0.3 y/..." gives "16.0.3", so version = 16*100 + 0*10
				// + 3 = 1603. Any fourth token is ignored.
				String[] str = dbVersion.split("/");
				StringTokenizer tok = new StringTokenizer(str[1].trim().split("\\s+")[0], ".", false);
				
				int i = 0;
				version = 0;
				while (tok.hasMoreElements()) {
					if (i == 0) {
						versionMajor = Integer.parseInt(tok.nextToken());
						version += versionMajor * 100;
					} else if (i == 1) {
						versionMinor = Integer.parseInt(tok.nextToken());
						version += versionMinor * 10;
					} else if (i == 2)
						version += Integer.parseInt(tok.nextToken());
					else
						break;
					i++;
				}
			}
		});
		
		dbNameLv = null;
		dbNameLv = new ListValue();
		db_names = new ListValue();
		// db_names starts with an empty entry, so it has one more element than dbNameLv and each
		// name sits one position later.
		db_names.add("");

		DaoProxy.read1(sqlDatabase, new H2<String,ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String dbName = rs.getString(1);
				dbNameLv.add(dbName);
				db_names.add(dbName);
				Logger.sysout("DB Name : " + dbName);
			}
		});
		DaoProxy.read1(sqlMaxConnections, new H2<String,ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				maxConnections = rs.getInt(1);
			}
		});
		
		// dbMulti is only set here and never cleared, so it changes only when the config flag is
		// on.
		if (Configure.getInstance().multi_db_stat) dbMulti = true;
	}
	
}
