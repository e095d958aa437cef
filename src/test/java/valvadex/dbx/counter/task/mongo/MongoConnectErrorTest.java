package valvadex.dbx.counter.task.mongo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.MongoConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;

import com.mongodb.client.MongoClient;

/**
 * CountCollector started behind the licence check with dbms=mongodb against a port where nothing
 * listens (the real driver): each cycle ends in the code's own connect-error path and the agent keeps running.
 */
public class MongoConnectErrorTest {

	@Test(timeout = 90000)
	public void eachCycleEndsInTheConnectErrorPathAndTheAgentKeepsRunning() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int closedPort = free.getLocalPort();
		free.close();
		File home = OraRows.behindTheCheck("mongo", 2002, "dbms=mongodb", "db=admin", "db_ip=127.0.0.1", "db_port=" + closedPort,
				"db_user=u", "db_pwd=p", "connect_timeout=1", "_counter_interval_force=1000", "net_send_queue1_size=4096");
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		// the first cycles wait out the driver's server selection in MongoInfo.Init's commands
		assertTrue(packs.await("db_mongodb_counter", 6, 60000));
		List<TagCountPack> counters = packs.tagged("db_mongodb_counter");
		long errors = 0;
		for (TagCountPack tc : counters.subList(counters.size() - 3, counters.size())) {
			assertTrue("the count of failed connects grows every cycle", tc.getLong("connect_error") > errors);
			errors = tc.getLong("connect_error");
		}

		// a password with characters reserved in a URI still makes a client
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"), true);
		w.write("db_pwd=p@ss:w/rd\n");
		w.close();
		Configure.getInstance().reload();
		MongoClient client = MongoConnection.open();
		assertNotNull(client);
		client.close();
	}
}
