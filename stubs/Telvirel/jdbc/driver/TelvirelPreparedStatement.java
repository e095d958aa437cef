/*
 * Compile-time stand-in for a JDBC driver class that no registry serves: it holds only the member
 * the agent calls. The real driver is loaded at run time.
 */
package Telvirel.jdbc.driver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class TelvirelPreparedStatement implements PreparedStatement {
	public abstract String getExplainPlan() throws SQLException;
}
