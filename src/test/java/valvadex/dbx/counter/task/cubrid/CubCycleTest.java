/*
 * Runs the CUBRID job end to end. The agent gets a temporary home and settings, a local HTTPS
 * manager built by manager() serves JSON task replies, and RowsConnection supplies database rows.
 * CountCollector is then started and the test reads the packs it queues through QueuedPacks. The
 * manager answers login with the current token, refuses requests that lack it, and otherwise looks
 * the task up in the shared answers map, so other tests in the package can swap replies. Each
 * answer steps to its next scripted reply on every call, which makes counters grow and the slow
 * log lengthen between cycles.
 */
package valvadex.dbx.counter.task.cubrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbNamePack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSettingsPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.HashUtil;

/**
 * The CUBRID job through CountCollector as AgentBoot.init joins it: SQL on rows the test makes,
 * the manager's JSON API answered by a local HTTPS server with a certificate made for 127.0.0.1.
 */
public class CubCycleTest {
	/**
	 * Written by the manager's login handler as id/password on the server thread, hence volatile,
	 * and read by the test thread.
	 */
	static volatile String loginSeen;
	/** The token the manager gives at login; a request with another one is refused. */
	static volatile String token = "tok1";

	@Test(timeout = 90000)
	public void managerLoginStatdumpDeltasSlowLogAndTheSlowCycle() throws Exception {
		// Holds both the generated keystore and the agent's home.
		File home = Files.createTempDirectory("valvadex-cub").toFile();
		HttpsServer cms = manager(home);
		try {
			OraRows.behindTheCheck(home, "cub", 2002, "dbms=cubrid", "db=demodb", "db_ip=127.0.0.1", "db_port=1", "db_user=dba",
					"db_pwd=", "cms_port=" + cms.getAddress().getPort(), "cms_user=admin", "cms_pwd=secret", "tables=false",
					"_counter_interval_force=1000", "db_max_conn=8", "net_send_queue1_size=4096");
			// Sizes here are in pages of pagesize 16384; the test later expects total_size 131072
			// * 16384, so the task converts pages to bytes with this page size.
			on("dbspaceinfo", "{\"status\":\"success\",\"dbname\":\"demodb\",\"pagesize\":16384,\"dbinfo\":[{\"purpose\":"
					+ "\"PERMANENT\",\"type\":\"DATA\",\"total_size\":\"131072\",\"free_size\":\"2048\"}],\"spaceinfo\":[{"
					+ "\"spacename\":\"demodb\",\"type\":\"PERMANENT\",\"location\":\"/db\",\"totalpage\":\"1000\"}]}");
			// Only query_editor is ON, and brokerList is expected to end up holding just that
			// broker.
			on("getbrokersinfo", "{\"status\":\"success\",\"brokersinfo\":[{\"broker\":[{\"name\":\"query_editor\","
					+ "\"state\":\"ON\"},{\"name\":\"broker1\",\"state\":\"OFF\"}]}]}");
			// Transaction 1 is running (query_time 2.5) and waits on holder 2. Transaction 2 is
			// idle but holds the lock. Transaction 3 is idle with no lock role, so only the first
			// two are expected as session rows.
			on("gettransactioninfo", "{\"status\":\"success\",\"task\":\"gettransactioninfo\",\"dbname\":\"demodb\","
					+ "\"transactioninfo\":[{\"transaction\":[{\"tranindex\":\"1(ACTIVE)\",\"pid\":7001,\"user\":\"DBA\","
					+ "\"host\":\"app01\",\"program\":\"broker1_cub_cas_1\",\"query_time\":2.5,\"tran_time\":3.0,"
					+ "\"SQL_ID\":\"1a2b\",\"wait_for_lock_holder\":2},{\"tranindex\":\"2(ACTIVE)\",\"pid\":7002,"
					+ "\"user\":\"DBA\",\"host\":\"app02\",\"program\":\"csql\",\"query_time\":0,\"tran_time\":9.0,"
					+ "\"SQL_ID\":\"\",\"wait_for_lock_holder\":-1},{\"tranindex\":\"3(ACTIVE)\",\"pid\":7003,"
					+ "\"user\":\"DBA\",\"host\":\"app03\",\"program\":\"csql\",\"query_time\":0,\"tran_time\":0,"
					+ "\"SQL_ID\":\"\",\"wait_for_lock_holder\":-1}]}]}");
			// Each call adds 10 to num_query_selects and 1 to num_query_inserts: call 1 gives
			// 110/51 and call 2 gives 120/52, so each later delta of selects is 10.
			answers.put("statdump", new Answer() {
				int n;

				public synchronized String answer(String req) {
					// Synchronized so that requests arriving together each get their own count.
					n++;
					return "{\"status\":\"success\",\"num_query_selects\":\"" + (100 + 10 * n) + "\",\"num_query_inserts\":\""
							+ (50 + n) + "\"}";
				}
			});
			// broker status: each cycle sums its CAS entries
			on("getbrokerstatus", "{\"status\":\"success\",\"asinfo\":[{\"as_psize\":\"40\",\"as_num_query\":\"500\","
					+ "\"as_num_tran\":\"50\"}]}", "{\"status\":\"success\",\"asinfo\":[{\"as_psize\":\"40\",\"as_num_query\":"
					+ "\"600\",\"as_num_tran\":\"70\"},{\"as_psize\":\"2\",\"as_num_query\":\"20\",\"as_num_tran\":\"10\"}]}");
			// the slow log grows after the first cycle's two looks at it
			on("getlogfileinfo", logFile(100), logFile(100), logFile(180));
			// First reply: total 40 with no lines. Second reply: total 43 with one record over
			// three lines (execute, bind, and the result with time 3.250).
			on("viewlog", "{\"status\":\"success\",\"total\":40,\"log\":[]}", "{\"status\":\"success\",\"total\":43,"
					+ "\"log\":[{\"line\":[\"26-12-17 10:00:01.100 (7) execute srv_h_id 1 select * from t where name = ?\","
					+ "\"26-12-17 10:00:01.100 (7) bind 1 : VARCHAR (3)abc\",\"26-12-17 10:00:04.350 (7) execute 0 tuple 2 time 3.250\"]}]}");
			on("paramdump", "{\"status\":\"success\",\"dbname\":\"demodb\",\"server\":[{\"max_clients\":\"100\"}]}");
			// Config lines from two sections; the expected settings name them broker.MASTER_SHM_ID
			// and query_editor.BROKER_PORT, so the % prefix is dropped and the empty line yields
			// nothing.
			on("getaddbrokerinfo", "{\"status\":\"success\",\"confname\":\"brokerconf\",\"conflist\":[{\"confdata\":["
					+ "\"[broker]\",\"MASTER_SHM_ID  =30001\",\"\",\"[%query_editor]\",\"BROKER_PORT  =30000\"]}]}");
			RowsConnection db = new RowsConnection();
			db.on("select database()", table("db", r("demodb@localhost")));
			db.on("select version()", table("v", r("11.2.1.0048")));
			db.pool("demodb", 6);
			QueuedPacks packs = QueuedPacks.start(5000);

			CountCollector.getInstance();

			// Waiting for a third counter pack ensures the second one exists and follows a
			// baseline cycle.
			assertTrue(packs.await(DbRealCounterPack.class, 3, 20000));
			assertEquals("admin/secret", loginSeen);
			assertEquals(16384, CubInfo.pageSize);
			assertEquals("only brokers ON are watched", "[query_editor]", String.valueOf(CubInfo.brokerList));
			DbRealCounterPack second = packs.of(DbRealCounterPack.class).get(1);
			// All three transactions count as sessions, including the idle ones.
			assertEquals(3, second.getLong("", DbRealCounterPack.Cubrid.total_sessions));
			// Broker CAS sums: queries 500 in cycle one, then 600 + 20 = 620, giving 120;
			// transactions 50, then 70 + 10 = 80, giving 30.
			assertEquals("query and transaction totals of the brokers' CAS, as growth", 120,
					second.getLong("", DbRealCounterPack.Cubrid.qps));
			assertEquals(30, second.getLong("", DbRealCounterPack.Cubrid.tps));
			// 40 + 2 from the two CAS entries of the latest reply, not a difference.
			assertEquals("a current value", 42, second.getLong("", DbRealCounterPack.Cubrid.psize));
			assertEquals(2, second.getLong("", DbRealCounterPack.Cubrid.broker_count));
			// sessions: the running waiter and the idle holder it waits on, not the idle third
			List<IntMapValue> rows = packs.of(DbActiveSessionPack.class).get(0).get("demodb");
			assertEquals(2, rows.size());
			// The waiter, transaction 1, comes first and carries lock holder 2.
			assertEquals(2, rows.get(0).getInt(DbActiveSessionPack.Cubrid.lock_holder));
			assertEquals("app02", rows.get(1).getText(DbActiveSessionPack.Cubrid.host));
			// the slow log: only the lines added after the first cycle, one pack a record
			assertTrue(packs.await("db_cubrid_slowquery", 1, 10000));
			TagCountPack slow = packs.tagged("db_cubrid_slowquery").get(0);
			assertEquals("select * from t where name = ?", slow.get("sql").toString());
			// Bind values are reported as a list, so the single value abc shows in brackets.
			assertEquals("[abc]", slow.get("bind_value").toString());
			assertEquals("3.250", slow.get("duration").toString());
			// The transaction id is the number in parentheses on each log line.
			assertEquals("7", slow.get("tran_id").toString());
			assertEquals("query_editor", slow.get("broker").toString());

			// the slow cycle: statdump names, parameters with the broker settings, database space
			assertTrue(packs.await(DbNamePack.class, 1, 10000));
			// Two space packs: one from the dbinfo entry (PERMANENT_DATA) and one from the
			// spaceinfo entry.
			assertTrue(packs.await("db_cubrid_dbspaceinfo", 2, 10000));
			List<IntMapValue> settings = QueuedPacks.rows(packs.of(DbSettingsPack.class).get(0), "");
			assertEquals("max_clients=100, pagesize=16384, broker.MASTER_SHM_ID=30001, query_editor.BROKER_PORT=30000",
					settings(settings));
			List<TagCountPack> space = packs.tagged("db_cubrid_dbspaceinfo");
			assertEquals("pages in bytes", 131072L * 16384, space.get(0).getLong("total_size"));
			assertEquals("PERMANENT_DATA", space.get(0).getTagString("primarykey"));
			assertEquals(1000L * 16384, space.get(1).getLong("total_size"));
			// The spaceinfo entry carries only totalpage, and used_size comes out 0.
			assertEquals(0, space.get(1).getLong("used_size"));
			boolean selects = false;
			// Statdump counter names come out as db_index packs tagged type stat.
			for (TagCountPack i : packs.tagged("db_index"))
				selects |= "num_query_selects".equals(i.get("name").toString()) && "stat".equals(i.getTagString("type"));
			assertTrue(selects);
			// the first statdump only sets the baseline; each later one sends the growth (10 a
			// call), once the slow cycle's own statdump has passed
			int n = packs.of(DbRealCounterPack.class).size();
			assertTrue(packs.await(DbRealCounterPack.class, n + 2, 10000));
			assertEquals(10, packs.of(DbRealCounterPack.class).get(n + 1).getLong("", HashUtil.hash("num_query_selects")));
		} finally {
			cms.stop(0);
		}
	}

	/**
	 * A getlogfileinfo reply listing one slow-query log of the given size; a larger size than
	 * before signals new records.
	 */
	static String logFile(int size) {
		return "{\"status\":\"success\",\"logfileinfo\":[{\"logfile\":[{\"path\":\"/cub/sql_log/query_editor_1.slow.log\","
				+ "\"type\":\"slowquery\",\"size\":" + size + "}]}]}";
	}

	/**
	 * Joins name=setting pairs with ", " in the order the pack lists them, giving one string to
	 * compare.
	 */
	static String settings(List<IntMapValue> rows) {
		StringBuilder b = new StringBuilder();
		for (IntMapValue row : rows)
			b.append(b.length() > 0 ? ", " : "").append(row.getText(DbSettingsPack.name)).append('=')
					.append(row.get(DbSettingsPack.setting));
		return b.toString();
	}

	/** What the manager answers to one request of a task. */
	interface Answer {
		String answer(String request);
	}

	/** The manager's answers by task; tasks without one get a failure status. */
	static final Map<String, Answer> answers = new ConcurrentHashMap<String, Answer>();

	/** Answers the task with these replies in turn, the last one repeated. */
	static void on(String task, final String... turns) {
		answers.put(task, new Answer() {
			int n;

			public synchronized String answer(String req) {
				// Math.min pins the index at the last reply: with three turns, calls 1 to 3 get
				// each in turn and call 4 onward repeat the third.
				return turns[Math.min(n++, turns.length - 1)];
			}
		});
	}

	/** A manager answering login with a token and, for requests that carry it, the tasks' answers. */
	static HttpsServer manager(File dir) throws Exception {
		File ks = new File(dir, "cms.jks");
		Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				ks.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-alias", "cms", "-keyalg", "RSA", "-dname",
				"CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).start();
		// waitFor returns false if keytool has not finished within 60 seconds, and exit 0 confirms
		// the keystore was written.
		assertTrue(kt.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, kt.exitValue());
		// The trust-store properties only take effect if set before the JVM's default SSL context
		// is first built.
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		KeyStore store = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(ks);
		store.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random source fall back to the defaults; the server side needs
		// only its key.
		ssl.init(kmf.getKeyManagers(), null, null);
		// Port 0 takes a free port, read back through getAddress().getPort().
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/cm_api", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// The \A delimiter makes the whole body a single token; an empty body gives "".
				Scanner s = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
				String req = s.hasNext() ? s.next() : "";
				String task = field(req, "task");
				String answer = "{\"status\":\"failure\",\"note\":\"not answered here\"}";
				// Login is handled before the token check, so it needs no token.
				if (task.equals("login")) {
					loginSeen = field(req, "id") + "/" + field(req, "password");
					answer = "{\"status\":\"success\",\"task\":\"login\",\"token\":\"" + token + "\"}";
				} else if (!req.contains("\"token\":\"" + token + "\"")) {
					answer = "{\"status\":\"failure\",\"note\":\"invalid token\"}";
				} else if (answers.containsKey(task)) {
					answer = answers.get(task).answer(req);
				}
				byte[] body = answer.getBytes("UTF-8");
				// Failures are sent with HTTP 200 too; only the status field in the JSON tells
				// them apart.
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	static String field(String json, String name) {
		// The offset skips the two quotes, the colon and the opening quote around the name: for
		// "id" in {"id":"admin"}, it lands on the a of admin, and the value runs to the next
		// quote.
		int i = json.indexOf("\"" + name + "\":\"") + name.length() + 4;
		return json.substring(i, json.indexOf('"', i));
	}

	/**
	 * Gathers varargs into one row array for table().
	 */
	static Object[] r(Object... values) {
		return values;
	}
}
