package valvadex.dbx.counter.task.cubrid;

import static org.junit.Assert.assertEquals;
import static valvadex.dbx.counter.task.cubrid.CubCycleTest.on;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.MapValue;

/**
 * CUBRID tasks against manager replies out of the common run (CubCycleTest.manager). The agent's
 * settings are read once a JVM, so the cases share one manager and one valvadex.conf.
 */
public class CubManagerRepliesTest {
	static HttpsServer cms;

	@BeforeClass
	public static void manager() throws Exception {
		File home = Files.createTempDirectory("valvadex-cub").toFile();
		cms = CubCycleTest.manager(home);
		OraRows.behindTheCheck(home, "cub", 2002, "dbms=cubrid", "db=demodb", "db_ip=127.0.0.1", "cms_port="
				+ cms.getAddress().getPort(), "cms_user=admin", "cms_pwd=secret", "broker=query_editor");
	}

	@AfterClass
	public static void stop() {
		cms.stop(0);
	}

	/** After a relogin the manager answers with an error page: the task gives up and returns. */
	@Test(timeout = 60000)
	public void failedRepliesAfterAReloginEndTheRun() throws Exception {
		on("getlogfileinfo", "{\"status\":\"failure\",\"note\":\"invalid token\"}", "Service Unavailable");
		DbRealCounterPack p = new DbRealCounterPack();
		p.time = System.currentTimeMillis();

		new CubSlowQueryLog().process(p);
	}

	/** A broker setting with no value is listed, empty, beside the others. */
	@Test(timeout = 60000)
	public void aBrokerSettingWithNoValue() throws Exception {
		on("paramdump", "{\"status\":\"success\",\"dbname\":\"demodb\",\"server\":[{\"max_clients\":\"100\"}]}");
		on("getaddbrokerinfo", "{\"status\":\"success\",\"confname\":\"brokerconf\",\"conflist\":[{\"confdata\":["
				+ "\"[%query_editor]\",\"ACCESS_LOG_DIR  =\",\"BROKER_PORT  =30000\"]}]}");

		MapValue m = CubParameters.parameters();

		assertEquals("", m.getText("query_editor.ACCESS_LOG_DIR"));
		assertEquals("30000", m.getText("query_editor.BROKER_PORT"));
		assertEquals("100", m.getText("max_clients"));
	}
}
