package valvadex.dbx.counter.task.cubrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.HashUtil;

/**
 * The CUBRID job through CountCollector as AgentBoot.init joins it: SQL on rows the test makes,
 * the manager's JSON API answered by a local HTTPS server with a certificate made for 127.0.0.1.
 */
public class CubCycleTest {
	static volatile int statdumps;
	static volatile String loginSeen;

	@Test(timeout = 90000)
	public void managerLoginAndStatdumpDeltas() throws Exception {
		File home = Files.createTempDirectory("valvadex-cub").toFile();
		HttpsServer cms = manager(home);
		try {
			behindTheCheck(home, "dbms=cubrid", "db=demodb", "db_ip=127.0.0.1", "db_port=1", "db_user=dba", "db_pwd=",
					"cms_port=" + cms.getAddress().getPort(), "cms_user=admin", "cms_pwd=secret",
					"_counter_interval_force=1000", "db_max_conn=8", "net_send_queue1_size=4096");
			RowsConnection db = new RowsConnection();
			db.on("select database()", table("db", r("demodb@localhost")));
			db.on("select version()", table("v", r("11.2.1.0048")));
			db.pool("demodb", 6);
			QueuedPacks packs = QueuedPacks.start(5000);

			CountCollector.getInstance();

			assertTrue(packs.await(DbRealCounterPack.class, 3, 20000));
			assertEquals("admin/secret", loginSeen);
			assertEquals(16384, CubInfo.pageSize);
			assertEquals("only brokers ON are watched", "[query_editor]", String.valueOf(CubInfo.brokerList));
			// the first statdump only sets the baseline; each later one sends the growth (10 a call)
			List<DbRealCounterPack> counters = packs.of(DbRealCounterPack.class);
			DbRealCounterPack last = counters.get(counters.size() - 1);
			assertEquals(10, last.getLong("", HashUtil.hash("num_query_selects")));
			assertEquals(3, last.getLong("", DbRealCounterPack.Cubrid.total_sessions));
			// sessions: the running waiter and the idle holder it waits on, not the idle third
			List<IntMapValue> rows = packs.of(DbActiveSessionPack.class).get(0).get("demodb");
			assertEquals(2, rows.size());
			assertEquals(2, rows.get(0).getInt(DbActiveSessionPack.Cubrid.lock_holder));
			assertEquals("app02", rows.get(1).getText(DbActiveSessionPack.Cubrid.host));
		} finally {
			cms.stop(0);
		}
	}

	/** A manager answering login, dbspaceinfo and statdump; other tasks get a failure status. */
	static HttpsServer manager(File dir) throws Exception {
		File ks = new File(dir, "cms.jks");
		Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				ks.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-alias", "cms", "-keyalg", "RSA", "-dname",
				"CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").redirectErrorStream(true).start();
		assertTrue(kt.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, kt.exitValue());
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		KeyStore store = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(ks);
		store.load(in, "changeit".toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/cm_api", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				Scanner s = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
				String req = s.hasNext() ? s.next() : "";
				String answer = "{\"status\":\"failure\",\"note\":\"not answered here\"}";
				if (req.contains("\"task\":\"login\"")) {
					loginSeen = field(req, "id") + "/" + field(req, "password");
					answer = "{\"status\":\"success\",\"task\":\"login\",\"token\":\"tok1\"}";
				} else if (req.contains("\"task\":\"dbspaceinfo\"") && req.contains("\"token\":\"tok1\"")) {
					answer = "{\"status\":\"success\",\"dbname\":\"demodb\",\"pagesize\":16384}";
				} else if (req.contains("\"task\":\"getbrokersinfo\"") && req.contains("\"token\":\"tok1\"")) {
					answer = "{\"status\":\"success\",\"brokersinfo\":[{\"broker\":[{\"name\":\"query_editor\",\"state\":\"ON\"},"
							+ "{\"name\":\"broker1\",\"state\":\"OFF\"}]}]}";
				} else if (req.contains("\"task\":\"gettransactioninfo\"") && req.contains("\"token\":\"tok1\"")) {
					answer = "{\"status\":\"success\",\"task\":\"gettransactioninfo\",\"dbname\":\"demodb\",\"transactioninfo\":[{"
							+ "\"transaction\":[{\"tranindex\":\"1(ACTIVE)\",\"pid\":7001,\"user\":\"DBA\",\"host\":\"app01\","
							+ "\"program\":\"broker1_cub_cas_1\",\"query_time\":2.5,\"tran_time\":3.0,\"SQL_ID\":\"1a2b\","
							+ "\"wait_for_lock_holder\":2},{\"tranindex\":\"2(ACTIVE)\",\"pid\":7002,\"user\":\"DBA\","
							+ "\"host\":\"app02\",\"program\":\"csql\",\"query_time\":0,\"tran_time\":9.0,\"SQL_ID\":\"\","
							+ "\"wait_for_lock_holder\":-1},{\"tranindex\":\"3(ACTIVE)\",\"pid\":7003,\"user\":\"DBA\","
							+ "\"host\":\"app03\",\"program\":\"csql\",\"query_time\":0,\"tran_time\":0,\"SQL_ID\":\"\","
							+ "\"wait_for_lock_holder\":-1}]}]}";
				} else if (req.contains("\"task\":\"statdump\"") && req.contains("\"token\":\"tok1\"")) {
					int n = statdumps++;
					answer = "{\"status\":\"success\",\"num_query_selects\":\"" + (100 + 10 * n)
							+ "\",\"num_query_inserts\":\"" + (50 + n) + "\"}";
				}
				byte[] body = answer.getBytes("UTF-8");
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
		int i = json.indexOf("\"" + name + "\":\"") + name.length() + 4;
		return json.substring(i, json.indexOf('"', i));
	}

	static Object[] r(Object... values) {
		return values;
	}

	static void behindTheCheck(final File home, String... confLines) throws Exception {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				delete(home);
			}
		});
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		for (String line : confLines)
			w.write(line + "\n");
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		SystemX.setProperty("valvadex.oname", "cub-test");
		Configure.getInstance().reload();
		SecurityMaster secu = SecurityMaster.getInstance();
		secu.PCODE = 1001;
		secu.OID = 2002;
		secu.ONAME = "cub-test";
	}

	static void delete(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++)
			delete(in[i]);
		f.delete();
	}
}
