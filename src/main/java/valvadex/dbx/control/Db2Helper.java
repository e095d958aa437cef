/*
 * Serves DB2 requests: reads database configuration name/value pairs from SYSIBMADM.DBCFG and
 * forces off an application by handle through ADMIN_CMD, with both going through DaoProxy.
 */
package valvadex.dbx.control;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.value.MapValue;

public class Db2Helper {
	static String SQL_SETTINGS = "select name, value from SYSIBMADM.DBCFG";
	/**
	 * %d takes the application handle, so 123 gives "CALL SYSPROC.ADMIN_CMD('FORCE APPLICATION
	 * (123)')".
	 */
	static String SQL_KILL_SESSION = "CALL SYSPROC.ADMIN_CMD('FORCE APPLICATION (%d)')";
	
	static boolean debug = (Configure.getInstance().debug & Configure.debugRequestReply) == Configure.debugRequestReply;
	Configure conf = Configure.getInstance();
	
	/**
	 * Each result row adds its name as the key and its value as the entry.
	 */
	public static MapValue parameter() {
		final MapValue m = new MapValue();
		DaoProxy.read1(SQL_SETTINGS, new H2<String, ResultSet>() {
 			public void process(String dummydbname, ResultSet rs) throws Exception {
 				String name = rs.getString(1);
 				String value = rs.getString(2);
 				
 				m.put(name, value);
 			}
 		});
 		return m;
	}

	/**
	 * Returns the row count that DaoProxy.update_warning reports for the CALL.
	 */
	public static int killSession(int application_handle) {
		if (debug) {
			Logger.printlnf("WA955", "(rr)kill session begin. application handle " + application_handle);
		}
		String sql = String.format(SQL_KILL_SESSION, application_handle);
		
		int rowcnt = DaoProxy.update_warning(sql);
		Logger.sysout("========================= after kill session. rowcnt: " + rowcnt);
		
		if (debug) {
			Logger.printlnf("WA955", "(rr)kill session end");
		}
		return rowcnt;
	}

}
