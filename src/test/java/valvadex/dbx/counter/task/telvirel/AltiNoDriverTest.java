package valvadex.dbx.counter.task.telvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;

/**
 * CountCollector started behind the licence check with dbms=telvirel against a closed port. The
 * Telvirel driver is not in target/lib, so ConnectionMaker's Class.forName fails before any connect:
 * as its code says, ClassNotFoundException is not a connect error. Each query is logged and
 * dropped, and the cycles keep going.
 */
public class AltiNoDriverTest {

	@Test(timeout = 60000)
	public void withoutTheDriverEachCycleRunsOnWithNoConnectError() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int closedPort = free.getLocalPort();
		free.close();
		OraRows.behindTheCheck("alti", 2002, "dbms=telvirel", "db=mydb", "db_ip=127.0.0.1", "db_port=" + closedPort,
				"db_user=sys", "db_pwd=manager", "_counter_interval_force=1000", "net_send_queue1_size=4096");
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		assertTrue(packs.await("db_telvirel_counter", 4, 20000));
		List<TagCountPack> counters = packs.tagged("db_telvirel_counter");
		for (TagCountPack tc : counters)
			assertEquals("0", String.valueOf(tc.get("connect_error")));
		assertEquals(0, ConnectionMaker.errCnt);
		assertTrue(CountCollector.getInstance().isAlive());
	}
}
