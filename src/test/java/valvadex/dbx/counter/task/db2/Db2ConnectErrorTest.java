/*
 * Reserves a free port and closes it so every connect is refused, then starts CountCollector with
 * dbms=db2 against it and waits for four db_db2_counter packs. In the last three, the only fields
 * are connect_error and fatal_count, connect_error rises each cycle, and ConnectionMaker.errCnt
 * must pass 3.
 */
package valvadex.dbx.counter.task.db2;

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
 * CountCollector started behind the licence check with dbms=db2 against a port where nothing
 * listens: each cycle ends in the code's own connect-error path and the agent keeps running.
 */
public class Db2ConnectErrorTest {

	@Test(timeout = 60000)
	public void eachCycleEndsInTheConnectErrorPathAndTheAgentKeepsRunning() throws Exception {
		// Opening and closing a ServerSocket leaves a port that was free just now and has no
		// listener.
		ServerSocket free = new ServerSocket(0);
		int closedPort = free.getLocalPort();
		free.close();
		OraRows.behindTheCheck("db2", 2002, "dbms=db2", "db=SAMPLE", "db_ip=127.0.0.1", "db_port=" + closedPort,
				"db_user=db2inst1", "db_pwd=pw", "_counter_interval_force=1000", "net_send_queue1_size=4096");
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		assertTrue(packs.await("db_db2_counter", 4, 20000));
		List<TagCountPack> counters = packs.tagged("db_db2_counter");
		// Starting at 0 means the first pack checked must already show at least one failed
		// connect.
		long errors = 0;
		for (TagCountPack tc : counters.subList(counters.size() - 3, counters.size())) {
			for (String field : tc.fields.keyArray())
				assertTrue(field, field.equals("connect_error") || field.equals("fatal_count"));
			assertTrue("the count of failed connects grows every cycle", tc.getLong("connect_error") > errors);
			errors = tc.getLong("connect_error");
		}
		assertTrue(ConnectionMaker.errCnt > 3);
	}
}
