/*
 * Runs CubSlowQueryLog.process twice by hand against the package's HTTPS manager, with
 * getlogfileinfo reporting sizes 100, 100, then 250 and a viewlog handler that records the line
 * range asked. Between the runs the manager's token changes to tok2, so the second run's first
 * request is refused and the task must log in again. The recorded range and the packs show the
 * task reads on after the first total and joins continuation lines into one SQL.
 */
package valvadex.dbx.counter.task.cubrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.counter.task.cubrid.CubCycleTest.logFile;
import static valvadex.dbx.counter.task.cubrid.CubCycleTest.on;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;

import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;

/** The rules CUBRID's slow-log task rests on, against the test's manager (CubCycleTest.manager). */
public class CubRulesTest {
	/**
	 * Set on the manager's thread, hence volatile.
	 */
	static volatile String viewlogAsked;

	/**
	 * The manager's token changes between two reads: the task logs in again and goes on; the
	 * records added since the first read are parsed, SQL over several lines and an error result.
	 */
	@Test(timeout = 60000)
	public void slowLogRecordsAfterARelogin() throws Exception {
		File home = Files.createTempDirectory("valvadex-cub").toFile();
		HttpsServer cms = CubCycleTest.manager(home);
		try {
			OraRows.behindTheCheck(home, "cub", 2002, "dbms=cubrid", "db=demodb", "db_ip=127.0.0.1", "cms_port="
					+ cms.getAddress().getPort(), "cms_user=admin", "cms_pwd=secret", "broker=query_editor",
					"net_send_queue1_size=4096");
			on("getlogfileinfo", logFile(100), logFile(100), logFile(250));
			CubCycleTest.answers.put("viewlog", new CubCycleTest.Answer() {
				public String answer(String req) {
					// A request starting at 100000000 gets total 10 and no lines; the next read is
					// expected to start just past that total.
					if (req.contains("\"start\":100000000"))
						return "{\"status\":\"success\",\"total\":10,\"log\":[]}";
					// Keeps only the two numbers: "start":11,"end":10010 becomes 11-10010.
					viewlogAsked = req.replaceAll(".*\"start\":(\\d+),\"end\":(\\d+).*", "$1-$2");
					return "{\"status\":\"success\",\"total\":17,\"log\":[{\"line\":["
							+ "\"26-12-17 10:00:05.000 (8) execute srv_h_id 2 update t set a = 1\",\"where b in (1,\",\"2)\","
							+ "\"26-12-17 10:00:06.500 (8) execute error:-494 tuple 0 time 1.500, EID = 3\"]},{\"line\":["
							+ "\"26-12-17 10:00:07.000 (9) execute srv_h_id 1 select * from t where a = ?\","
							+ "\"26-12-17 10:00:07.000 (9) bind 1 : INT 10\",\"\","
							+ "\"26-12-17 10:00:09.000 (9) execute 0 tuple 1 time 2.000\"]}]}";
				}
			});
			QueuedPacks packs = QueuedPacks.start(5000);
			CubSlowQueryLog task = new CubSlowQueryLog();
			DbRealCounterPack p = new DbRealCounterPack();
			p.time = System.currentTimeMillis();

			task.process(p);
			CubCycleTest.token = "tok2";
			task.process(p);

			// Start 11 is one past the total of 10, and the end is 10010.
			assertEquals("lines after the first read's total", "11-10010", viewlogAsked);
			assertTrue(packs.await("db_cubrid_slowquery", 2, 5000));
			List<TagCountPack> slow = packs.tagged("db_cubrid_slowquery");
			// Lines without a timestamp prefix join the SQL with newlines, and error:-494 becomes
			// the return value.
			assertEquals("update t set a = 1\nwhere b in (1,\n2)", slow.get(0).get("sql").toString());
			assertEquals("error:-494", slow.get(0).get("return").toString());
			assertEquals("1.500", slow.get(0).get("duration").toString());
			assertEquals("[INT]", slow.get(1).get("bind_type").toString());
			assertEquals("[10]", slow.get(1).get("bind_value").toString());
			assertEquals("1", slow.get(1).get("tuple").toString());
		} finally {
			cms.stop(0);
		}
	}
}
