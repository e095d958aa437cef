/*
 * Compile-time stand-in for a JDBC driver class that no registry serves: it holds only the members
 * the agent calls (prepareStatement comes from java.sql.Connection). The real driver is loaded at
 * run time.
 */
package Telvirel.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class TelvirelConnection implements Connection {
	public abstract void setExplainPlan(byte mode) throws SQLException;
}
