package valvadex.dbx.counter.task.cubrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.db.DbRealCounterPack;

/**
 * CountCollector started behind the licence check with dbms=cubrid against a closed port, for the
 * database and the manager. No registry serves the CUBRID driver, so ConnectionMaker's
 * Class.forName fails before any connect: as its code says, ClassNotFoundException is not a
 * connect error. Each read and manager request is logged and dropped, and the cycles keep going.
 */
public class CubNoDriverTest {

	@Test(timeout = 60000)
	public void withoutTheDriverEachCycleRunsOnWithNoConnectError() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int closedPort = free.getLocalPort();
		free.close();
		File home = Files.createTempDirectory("valvadex-cub").toFile();
		OraRows.behindTheCheck(home, "cub", 2002, "dbms=cubrid", "db=demodb", "db_ip=127.0.0.1", "db_port=" + closedPort,
				"cms_port=" + closedPort, "db_user=dba", "db_pwd=", "cms_user=admin", "cms_pwd=secret",
				"_counter_interval_force=1000", "net_send_queue1_size=4096");
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		assertTrue(packs.await(DbRealCounterPack.class, 4, 20000));
		for (DbRealCounterPack p : packs.of(DbRealCounterPack.class))
			assertEquals(0, p.getLong("", DbRealCounterPack.connect_error));
		assertEquals(0, ConnectionMaker.errCnt);
		assertTrue(CountCollector.getInstance().isAlive());
	}
}
