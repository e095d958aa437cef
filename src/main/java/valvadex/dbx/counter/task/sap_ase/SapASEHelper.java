/*
 * Static SAP ASE administration helpers built on DaoProxy. They read the server configuration into
 * a map, produce a query plan on a connection opened for a given user, and kill a session by id.
 */
package valvadex.dbx.counter.task.sap_ase;

import java.sql.Connection;
import java.sql.ResultSet;

import valvadex.dbx.Logger;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class SapASEHelper {

	static String SQL_CONFIGURATION = "select /* ValvaDex10C#1 */ name,value from master.dbo.sysconfigures";
	static String SQL_KILL_SESSION = "kill /* ValvaDex10C#2 */ ";

	public static MapValue configurations() {

		// Final so the anonymous callback can add each configuration row to it.
		final MapValue m = new MapValue();

		DaoProxy.read1(SQL_CONFIGURATION, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {

				String name = rs.getString(1);
				// The value is read as an int and stored as its decimal string.
				String value = String.valueOf(rs.getInt(2));

				m.put(name, value);
			}
		});

		return m;
	}

	public static MapValue plan(String db, String sql, String user, String password) {

		// A separate connection is opened with the caller's credentials for planning.
		Connection conn = DaoProxy.open(db, user, password);
		MapValue result;
		
		// When the connection fails, the map holds one-element lists for the error code, the error
		// message and the SQL instead of a plan.
		if (conn == null) {
			result = new MapValue();
			ListValue lvCode = result.newList("[Code]");
			lvCode.add(DaoProxy.lastErrorCode);

			ListValue lvError = result.newList("[Error]");
			lvError.add(DaoProxy.lastError);

			ListValue lvSql = result.newList("[SQL]");
			// Long SQL is cut to 100 characters plus " ...", so a 250-character statement is shown
			// as 104 characters.
			lvSql.add(sql.length() > 100 ? sql.substring(0, 100) + " ..." : sql);
		} else {
			result = DaoProxy.planSapASESql(conn, sql);
			// The connection is closed right after planning, so it is used for this one statement
			// only.
			DaoProxy.close(conn, true);
		}
		
		return result;
	}

	public static int killSession(int id) {

		// The id is appended to the kill statement, so id 57 runs the statement ending in 57.
		String sqlKill = SQL_KILL_SESSION + id;
		int rowcnt = DaoProxy.update(sqlKill);

		Logger.sysout("========================= after kill session. rowcnt : " + rowcnt);

		// Returns DaoProxy.update's count unchanged after logging it.
		return rowcnt;
	}
}
