/*
 * Runs five DB2 queries through DaoProxy.read1 when Init is called and stores the results in
 * static fields shared through DbInfo. Init sets dbType first, then fills dbVersion, cpuCores and
 * pagesize, plus this class's versionMajor and versionMinor. The user name, the instance name and
 * INST_NAME from the version query are only logged.
 */
package valvadex.dbx.counter.task.db2;

import java.sql.ResultSet;

import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;

public class Db2Info extends DbInfo {
	public Db2Info() {
		Logger.sysout("Db2Info construct");
	}

static String sqlInstanceName = "select current server AS INSTANCE_name from sysibm.sysdummy1";
static String sqlUser = "select  AUTHID AS USERNAME, AUTHIDTYPE from SYSIBMADM.AUTHORIZATIONIDS";
static String sqlVersion = "select INST_NAME, SERVICE_LEVEL from SYSIBMADM.ENV_INST_INFO";
static String sqlCpuCount = "SELECT value FROM SYSIBMADM.ENV_SYS_RESOURCES WHERE name = 'CPU_TOTAL'";
static String sqlPageSize = "SELECT VALUE FROM SYSIBMADM.DBCFG WHERE name = 'pagesize'";

static String service_name = "";
public static int versionMajor = 0;
public static int versionMinor = 0;



public static void Init(){
	dbType = DB_DB2;
	DaoProxy.read1(sqlUser, new H2<String, ResultSet>() {
		// Only rows whose AUTHIDTYPE is "U" are logged; rows with any other authorization id type
		// are skipped.
		public void process(String dummydbname, ResultSet rs) throws Exception {String authidtype = rs.getString(2);
			if( authidtype.equals("U") ) {
				String username = rs.getString(1);
				Logger.sysout("[Db2Info] Username : " + username);	
			}	
		}
	});
	
	DaoProxy.read1(sqlVersion, new H2<String, ResultSet>() {
		public void process(String dummydbname, ResultSet rs) throws Exception {
			String inst_name = rs.getString(1);
			// This local hides the static service_name, so the static field keeps its initial
			// value.
			String service_name = rs.getString(2);
			int index = service_name.indexOf("v");
			dbVersion = service_name.substring(index+1);
			String[] part = dbVersion.split("\\.");
			versionMajor = Integer.parseInt(part[0]);
			versionMinor = Integer.parseInt(part[1]);
			Logger.sysout("instname : "+ inst_name);
			Logger.sysout("version: " + dbVersion);
		}
	});

	DaoProxy.read1(sqlCpuCount, new H2<String, ResultSet>() {
		public void process(String dummydbname, ResultSet rs) throws Exception {
			int value = rs.getInt(1);	
			Logger.sysout("cpu count: " + value);
			// CPU_TOTAL from the environment view becomes the core count shared through DbInfo.
			DbInfo.cpuCores = value;
		}
	});

	DaoProxy.read1(sqlInstanceName, new H2<String, ResultSet>() {
		public void process(String dummydbname, ResultSet rs) throws Exception {
			String instancename = rs.getString(1);
			Logger.sysout("[Db2Info] instance name : " + instancename);	

		}
	});

	DaoProxy.read1(sqlPageSize, new H2<String, ResultSet>() {
		public void process(String dummydbname, ResultSet rs) throws Exception {
			int value = rs.getInt(1);
			Logger.sysout("pagesize: " + value);
			DbInfo.pagesize = value;
		}
	});


	}
}
