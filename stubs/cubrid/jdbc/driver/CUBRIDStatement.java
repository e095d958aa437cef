/*
 * Compile-time stand-in for a JDBC driver class that no registry serves: it holds only the member
 * the agent calls. The real driver is loaded at run time.
 */
package cubrid.jdbc.driver;

import java.sql.SQLException;
import java.sql.Statement;

public abstract class CUBRIDStatement implements Statement {
	public abstract String getQueryplan(String sql) throws SQLException;
}
