package valvadex.dbx.counter.task.tibero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.Test;

import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.db.DbRealCounterPack;

/**
 * CountCollector started behind the licence check with dbms=tibero against a port where nothing
 * listens. No registry serves the Tibero driver: ConnectionMaker loads the test's own under its
 * driver name, which opens a socket to the URL's address as a thin driver does and is refused. The
 * version read fails as the agent starts, and each cycle ends in the connect-error path.
 */
public class TibConnectErrorTest {

	@Test(timeout = 60000)
	public void theStartGoesOnAndEachCycleCountsTheConnectError() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int closedPort = free.getLocalPort();
		free.close();
		OraRows.behindTheCheck("tib", 3003, "dbms=tibero", "db=tibero", "db_ip=127.0.0.1", "db_port=" + closedPort,
				"db_user=sys", "db_pwd=tibero", "_counter_interval_force=1000", "net_send_queue1_size=4096");
		ConnectionMaker.TIB_DRIVER = RefusedDriver.class.getName();
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		assertTrue(packs.await(DbRealCounterPack.class, 4, 20000));
		assertEquals(0, TibInfo.version);
		List<DbRealCounterPack> counters = packs.of(DbRealCounterPack.class);
		long errors = 0;
		for (DbRealCounterPack p : counters.subList(counters.size() - 3, counters.size())) {
			assertTrue("the count of failed connects grows every cycle", p.getLong("", DbRealCounterPack.connect_error) > errors);
			errors = p.getLong("", DbRealCounterPack.connect_error);
		}
		assertTrue(CountCollector.getInstance().isAlive());
	}

	/** jdbc:tibero:thin:@host:port:db, connected as a socket; a refused connect is a SQLException. */
	public static class RefusedDriver implements Driver {
		static {
			try {
				DriverManager.registerDriver(new RefusedDriver());
			} catch (SQLException e) {
				throw new ExceptionInInitializerError(e);
			}
		}

		public Connection connect(String url, Properties info) throws SQLException {
			if (!acceptsURL(url))
				return null;
			String[] at = url.substring(url.indexOf('@') + 1).split(":");
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(at[0], Integer.parseInt(at[1])), 3000);
			} catch (Exception e) {
				throw new SQLException("Connection refused: " + e.getMessage());
			}
			throw new SQLException("not a Tibero server");
		}

		public boolean acceptsURL(String url) {
			return url.startsWith("jdbc:tibero:thin:@");
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
			return new DriverPropertyInfo[0];
		}

		public int getMajorVersion() {
			return 0;
		}

		public int getMinorVersion() {
			return 0;
		}

		public boolean jdbcCompliant() {
			return false;
		}

		public Logger getParentLogger() {
			return null;
		}
	}
}
