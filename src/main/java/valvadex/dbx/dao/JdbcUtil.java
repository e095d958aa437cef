package valvadex.dbx.dao;

/**
 * Closes JDBC resources (ResultSet, Statement, Connection) quietly; null is ignored.
 */
public class JdbcUtil {
	public static void close(AutoCloseable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Throwable t) {
		}
	}
}
