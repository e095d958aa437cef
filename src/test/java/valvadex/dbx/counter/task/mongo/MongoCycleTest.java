package valvadex.dbx.counter.task.mongo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.counter.task.postgres.PgServer;
import valvadex.dbx.dao.MongoAnswers;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;

/**
 * The MongoDB job through CountCollector as AgentBoot.init joins it, the commands answered through
 * the driver's interfaces by documents the test makes. MongoDbSize opens clients of its own: its
 * sizes are answered over the wire, MongoDbSize run on its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // run first, the size test would leave its stand-in in the pool for the cycle
public class MongoCycleTest {

	/** One settings file for the class: the first one read in a JVM is the one reloaded. */
	@BeforeClass
	public static void behindTheCheck() throws Exception {
		OraRows.behindTheCheck("mongo", 2002, "dbms=mongodb", "db=admin", "db_ip=127.0.0.1", "db_port=1", "db_user=", "db_pwd=",
				"_counter_interval_force=1000", "db_max_conn=8", "net_send_queue1_size=4096");
	}

	@Test(timeout = 60000)
	public void serverStatusDeltasAndOperations() throws Exception {
		MongoAnswers mongo = new MongoAnswers().databases("admin", "shop");
		mongo.on("hostInfo", new Document("system", new Document("hostname", "mongo01").append("numCores", 4)));
		mongo.on("buildinfo", new Document("version", "6.0.5"));
		mongo.on("serverStatus", status(100L, 5), status(130L, 7), status(175L, 7));
		mongo.on("replSetGetStatus", new Document("ok", 0.0));
		Document op = new Document("opid", 4711).append("active", true).append("op", "query").append("ns", "shop.orders")
				.append("command", new Document("find", "orders").append("$db", "shop"));
		mongo.on("currentOp", new Document("ok", 1.0).append("inprog", new ArrayList<Document>(Arrays.asList(op))));
		mongo.on("getParameter", new Document("ok", 1.0).append("maxConns", 200).append("clusterIpSourceAllowlist",
				new ArrayList<String>(Arrays.asList("10.1.0.0/16"))));
		mongo.pool(4);
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		assertTrue(packs.await("db_mongodb_counter", 3, 30000));
		assertTrue(packs.await("session", 1, 10000));
		List<TagCountPack> counters = packs.tagged("db_mongodb_counter");
		// serverStatus counters: the first sample sends 0, each later one the growth; a gauge as read
		assertEquals(0, counters.get(0).getLong("insert$opcounters"));
		assertEquals(30, counters.get(1).getLong("insert$opcounters"));
		assertEquals(45, counters.get(2).getLong("insert$opcounters"));
		assertEquals(7, counters.get(2).getLong("current$connections"));
		assertEquals(4, counters.get(2).getLong("cpu_cores"));
		// the operation currentOp reports, its command flattened
		TagCountPack session = packs.tagged("session").get(0);
		assertEquals("4711", session.get("opid").toString());
		assertEquals("orders", session.get("command$find").toString());
		assertEquals("shop", session.get("$db").toString());
		// the slow cycle: parameters and database names
		assertTrue(packs.await("dbname", 2, 10000));
		assertEquals("200", packs.tagged("parameter").get(0).get("maxConns").toString());
		assertEquals("10.1.0.0/16", packs.tagged("parameter").get(0).get("clusterIpSourceAllowlist0").toString());
	}

	@Test(timeout = 60000)
	public void sizeShotThenCollectionsInACallWithoutOne() throws Exception {
		MongoAnswers mongo = new MongoAnswers().databases("admin", "shop");
		mongo.on("dbStats", new Document("storageSize", 1000).append("indexSize", 500));
		mongo.on("listCollections", cursor("admin"), cursor("shop", new Document("name", "orders").append("type", "collection")));
		mongo.on("collStats", new Document("storageSize", 4096).append("totalIndexSize", 8192L).append("totalSize", 12288.0));
		int port = mongo.pool(1).listen();
		int hour = PgServer.hourWithTimeToSpare();
		Configure conf = Configure.getInstance();
		conf.db_port = port;
		conf.collections = false;
		conf.collections_hour = hour;
		QueuedPacks packs = QueuedPacks.start(5000);
		long t = (System.currentTimeMillis() / 3600000 + 100) * 3600000;

		MongoDbSize size = new MongoDbSize();
		size.process(t); // the dbsize shot
		assertTrue(packs.await("dbsize", 2, 10000));
		conf.collections = true;
		size.process(t + 60000); // no shot: the collection check alone, in its hour
		assertTrue(packs.await("db_mongodb_collections", 1, 10000));
		TagCountPack c = packs.tagged("db_mongodb_collections").get(0);
		assertEquals("orders", c.get("collection").toString());
		assertEquals("shop", c.getTagString("db"));
		assertEquals(12288, c.getLong("totalSize"));
	}

	static Document cursor(String db, Document... collections) {
		return new Document("cursor", new Document("id", 0L).append("ns", db + ".$cmd.listCollections").append("firstBatch",
				new ArrayList<Document>(Arrays.asList(collections))));
	}

	static Document status(long inserts, int current) {
		return new Document("process", "mongod").append("opcounters", new Document("insert", inserts).append("query", 10L))
				.append("connections", new Document("current", current).append("available", 800));
	}
}
