/*
 * Runs Telvirel-specific queries through DaoProxy. property turns the rows of v$property into a
 * name-to-value map. killSession appends the numeric id to the session-close statement and runs it
 * as an update. plan uses its own connection for the given user, switches the driver into
 * explain-only mode and prepares the SQL to get its plan text. It returns either the plan lines or
 * lists that describe the error.
 */
package valvadex.dbx.control;

import Altibase.jdbc.driver.AltibaseConnection;
import Altibase.jdbc.driver.AltibasePreparedStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class AltiHelper {

	static String SQL_PROPERTY = "select name,value1 from v$property";
	static String SQL_KILL_SESSION = "alter database mydb session close ";
	
	public static IntMapValue statCurrMap = new IntMapValue();
	
	public static MapValue property() {
		final MapValue m = new MapValue();
		// read1 calls the callback once for each row; its string argument is ignored here.
		DaoProxy.read1(SQL_PROPERTY, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String name = rs.getString(1);
				String value = rs.getString(2);
				m.put(name, value);
			}
		});
		return m;
	}
	
	public static int killSession(int id) {
		String sqlKill = SQL_KILL_SESSION + id;
		int rowcnt = DaoProxy.update(sqlKill);
		Logger.sysout("after kill session. rowcnt :" + rowcnt);
		return rowcnt;
	}
	
	/**
	 * Opens a dedicated connection as the given user and asks Telvirel for the plan of sql. The
	 * result holds either a "Plan" list or [Code]/[Error]/[SQL] lists describing the failure; the
	 * connection is closed at the end.
	 */
	public static MapValue plan(String db, String sql, String user, String password) {
		Connection conn = DaoProxy.open(db, user, password);
		MapValue m = new MapValue();
		
		String planResult = null;
	
		// Casting null yields null, so a failed open is caught by the check below and reported
		// with DaoProxy's last error code and message.
		AltibaseConnection aconn = (AltibaseConnection) conn;
	
		if (aconn == null) {
			ListValue lvCode = m.newList("[Code]");
			lvCode.add(DaoProxy.lastErrorCode);
			ListValue lvError = m.newList("[Error]");
			lvError.add(DaoProxy.lastError);
			ListValue lvSql = m.newList("[SQL]");
			// Long SQL is cut to its first 100 characters plus " ...", e.g. a 250-character
			// statement becomes 104 characters.
			lvSql.add(sql.length() > 100 ? sql.substring(0, 100) + " ..." : sql);
		} else {
			try {
				// Explain mode must be set before the statement is prepared, because
				// getExplainPlan reads the plan of that prepared statement.
				aconn.setExplainPlan(AltibaseConnection.EXPLAIN_PLAN_ONLY);
	
				AltibasePreparedStatement aps = (AltibasePreparedStatement) aconn.prepareStatement(sql);
	
				planResult = aps.getExplainPlan();
	
			} catch (SQLException e) {
				Logger.sysout("Telvirel plan exception: " + e);
				ListValue lvCode = m.newList("[Code]");
				lvCode.add(e.getErrorCode());
				ListValue lvError = m.newList("[Error]");
				lvError.add(e + "");
				ListValue lvSql = m.newList("[SQL]");
				// Unlike an open failure, here the full SQL is kept when debug_sql is on.
				lvSql.add((sql.length() > 100 && !Configure.getInstance().debug_sql) ? sql.substring(0, 100) + " ..." : sql);
			}		
		}
	
		// the first and last lines of the explain output are skipped
		if (planResult != null) {
			// Splitting on runs of CR/LF drops blank lines, so five text lines give the three
			// middle lines as plan rows.
			String[] planLine = planResult.split("[\r\n]+");
			ListValue lv = m.newList("Plan");
			for (int i = 1; i < planLine.length - 1; i++) {
				String line = planLine[i];
				Logger.sysout("Plan: " + line);
				lv.add(line);
			}
		}
	
		DaoProxy.close(conn, true);
		return m;
	}
}
