package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.control.CommonAsk.ask;
import static valvadex.dbx.control.CommonAsk.req;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.dbx.counter.task.AlertCheck;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;

/**
 * The requests common to every database, on a postgresql agent whose home holds a script that
 * runs on the local server: scripts, alert settings, CPU cores and indexes, each through
 * ControlHandler as Receiver hands it on; then the dispatch by database type, and the jars of an
 * agent run outside its jar.
 */
public class CommonRequestsTest {
	static File home;

	@BeforeClass
	public static void postgresqlAgent() throws Exception {
		home = Files.createTempDirectory("valvadex-common").toFile();
		File scripts = new File(home, "scripts/postgresql");
		scripts.mkdirs();
		FileWriter w = new FileWriter(new File(scripts, "twice.sql"));
		w.write("select ${n} * 2 as twice");
		w.close();
		CommonAsk.behindTheCheck(home, "dbms=postgresql", "db_ip=127.0.0.1", "db_port=5432", "db_user=postgres", "db_pwd=",
				"db=test");
		DbInfo.dbType = 2; // as PgInfo sets it
	}

	@AfterClass
	public static void removeHome() {
		CommonAsk.delete(home);
	}

	static String result(ParamPack reply) {
		return String.valueOf(reply.get("result"));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()));
	}

	@Test(timeout = 30000)
	public void scriptsListedShownAndRun() throws Exception {
		assertEquals("{=[twice]}", result(ask(req(208))));
		assertEquals("{=select  * 2 as twice}", result(ask(req(209, "script", "twice"))));
		assertEquals("{twice=[42]}", result(ask(req(207, "script", "twice", "max", 0, "a", new MapValue().put("n", 21)))));
	}

	@Test(timeout = 30000)
	public void alertSettingsSetAndGot() throws Exception {
		MapValue alert = new MapValue().put("active_sessions", "80,90,1");
		// nothing to set before the counter tasks have made the alert check
		assertEquals("{result=FAIL}", result(ask(req(212, "alert", alert))));
		new AlertCheck(); // as CountCollector adds it
		assertEquals("{result=OK}", result(ask(req(212, "alert", alert))));
		assertEquals("{active_sessions=80,90,1}", result(ask(req(211))));
		assertTrue(read("alert/postgresql/alert.conf").contains("active_sessions=80,90,1"));
	}

	@Test(timeout = 30000)
	public void cpuCoresKeptForTheNextStart() throws Exception {
		assertEquals("{result=OK}", result(ask(req(215, "cpu_cores", 6))));
		DbInfo.cpuCores = 0;
		assertEquals(6, DbInfo.readCpuCores());
	}

	@Test(timeout = 30000)
	public void indexesLoadedAddedAndDeleted() throws Exception {
		assertEquals("{result=[]}", result(ask(req(216, "category", "stat"))));
		assertEquals("{result=OK}", result(ask(req(217, "category", "stat", "index", "a"))));
		assertEquals("{result=OK}", result(ask(req(217, "category", "stat", "index", "b"))));
		assertEquals("{result=OK}", result(ask(req(218, "category", "stat", "index", "a"))));
		assertEquals("{result=[b]}", result(ask(req(216, "category", "stat"))));
		assertTrue(read("index.stat").contains("stat=b"));
		assertEquals("{result=FAIL}", result(ask(req(216, "category", "waits"))));
	}

	@Test(timeout = 30000)
	public void theOtherIdsGoToTheHelperOfTheDatabaseType() throws Exception {
		// a type without that request, or none yet: no reply, and the next request is answered
		DbInfo.dbType = 17;
		assertEquals(208, ask(req(213, "sql", "select 1"), req(208)).id);
		DbInfo.dbType = 0;
		assertEquals(208, ask(req(213, "sql", "select 1"), req(208)).id);
		DbInfo.dbType = 2;
		ParamPack plan = ask(req(213, "sql", "select 1"));
		assertEquals(213, plan.id);
		assertEquals("{[Error]=[Invalid plan user/pwd.]}", result(plan));
	}

	@Test(timeout = 30000)
	public void outsideItsJarTheAgentReplacesAndDeletesNoJar() throws Exception {
		// run from a classes folder, the running jar's name is unknown and every name counts as it
		assertEquals("invalid agent", ask(req(19, "file", "valvadex.agent.dbx-2.0.jar", "size", 4, "crc", 5)).getText("error"));
		assertEquals("can not delete the activated dbx agent", ask(req(20, "file", "valvadex.agent.dbx-1.0.jar")).getText("error"));
	}
}
