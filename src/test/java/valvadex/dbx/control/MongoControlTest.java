/*
 * Checks MongoDB's parameter (202) and session (214) requests, with MongoAnswers replying to each
 * command by its name in place of a server. MongoInfo.Init and a MongoParameter, made the way the
 * counter setup makes it, both run before the first request. The asserts fix how nested documents
 * are flattened into reply keys.
 */
package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static valvadex.dbx.control.OraControlTest.ask;

import java.util.ArrayList;
import java.util.Arrays;

import org.bson.Document;
import org.junit.Test;

import valvadex.dbx.counter.task.mongo.MongoInfo;
import valvadex.dbx.counter.task.mongo.MongoParameter;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.MongoAnswers;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.value.MapValue;

/**
 * MongoDB's control requests through ControlHandler as Receiver hands them on, the commands
 * answered by documents the test makes.
 */
public class MongoControlTest {

	@Test(timeout = 60000)
	public void mongoRequests() throws Exception {
		OraRows.behindTheCheck("dbms=mongodb", "db=admin", "db_ip=127.0.0.1", "db_port=1", "db_user=", "db_pwd=",
				"db_max_conn=8", "net_send_queue1_size=4096");
		// Two databases are offered, admin and shop; the operation below runs against shop.
		MongoAnswers mongo = new MongoAnswers().databases("admin", "shop");
		mongo.on("buildinfo", new Document("version", "6.0.5"));
		mongo.on("getParameter", new Document("ok", 1.0).append("maxConns", 200).append("logComponentVerbosity",
				new Document("verbosity", 0)));
		mongo.on("serverStatus", new Document("process", "mongod").append("version", "6.0.5")
				.append("storageEngine", new Document("name", "wiredTiger"))
				.append("connections", new Document("current", 7)));
		// One running operation. In the reply its command document becomes its key and value
		// joined by a comma, "find, orders", and $db becomes a field of its own.
		Document op = new Document("opid", 4711).append("op", "query").append("command", new Document("find", "orders")
				.append("$db", "shop"));
		mongo.on("currentOp", new Document("ok", 1.0).append("inprog", new ArrayList<Document>(Arrays.asList(op))));
		mongo.pool(4);
		QueuedPacks.start(5000);
		MongoInfo.Init();
		new MongoParameter(); // as CountCollector sets up the slow cycle
		long t = System.currentTimeMillis();

		// every parameter, nested ones keyed leaf-first; of serverStatus only the settings, not counters
		MapValue param = ask(202, t);
		assertEquals("200", param.getText("maxConns"));
		// The key of a nested value is the leaf name, a $, then the parent name: verbosity inside
		// logComponentVerbosity gives verbosity$logComponentVerbosity.
		assertEquals("0", param.getText("verbosity$logComponentVerbosity"));
		assertEquals("wiredTiger", param.getText("name$storageEngine"));
		assertNull(param.get("current$connections"));

		// Session rows come back in a list under the empty key.
		MapValue session = (MapValue) ask(214, t).getList("").get(0);
		assertEquals("4711", session.getText("opid"));
		assertEquals("find, orders", session.getText("command"));
		assertEquals("shop", session.getText("$db"));
	}
}
