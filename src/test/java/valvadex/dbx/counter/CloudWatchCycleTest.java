package valvadex.dbx.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.aws.StandIn;
import valvadex.dbx.control.ControlHandler;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.counter.task.mysql.MyInfo;
import valvadex.dbx.net.QueuedPacks;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbCloudWatchPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

/**
 * The CloudWatch job as CountCollector joins it (cloud_watch=on runs it on CountCollector2) against the
 * AWS stand-in, whose instance db1 is the local MariaDB: this machine's figures as CloudWatch packs and
 * counters, the vCPUs of the instance's class, then, on the next minute's run, the slow queries of a log
 * file placed in the stand-in's folder, and control requests 221/222 listing and returning that file.
 */
public class CloudWatchCycleTest {
	@Test(timeout = 120000)
	public void figuresOfThisMachineThenTheSlowLogAndItsFile() throws Exception {
		File home = Files.createTempDirectory("cw-cycle").toFile();
		StandIn.start(home, "instance.db1=127.0.0.1:3306 db.r5.large mysql");
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		w.write("valvadex.server.host=127.0.0.1\ndbms=mariadb\ndb_ip=127.0.0.1\ndb_port=3306\ndb_user=root\ndb_pwd=\ndb=test\n"
				+ "cypher_level=0\n_counter_interval_force=1000\nnet_send_queue1_size=4096\nslow_query_log=ON\ncloud_watch=on\n"
				+ "cloud_watch_instance=db1\ncloud_watch_metrics=CPUUtilization,FreeableMemory,DatabaseConnections\n"
				+ "cloud_watch_retry_cnt=0\n" + StandIn.AGENT);
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		Configure.getInstance().reload();
		SecurityMaster.getInstance().PCODE = 14;
		SecurityMaster.getInstance().OID = 1414;
		QueuedPacks q = QueuedPacks.start(10000);

		Statement admin = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?user=root").createStatement();
		ResultSet rs = admin.executeQuery("select @@global.slow_query_log, @@global.log_output");
		rs.next();
		String restore = "set global slow_query_log=" + rs.getString(1) + ", log_output='" + rs.getString(2) + "'";
		try {
			// the instance's slow log goes to a file, as on RDS
			admin.execute("set global slow_query_log=1, log_output='FILE'");
			Thread agent = new Thread() {
				public void run() {
					CountCollector.getInstance();
				}
			};
			agent.setDaemon(true);
			agent.start();

			assertTrue(q.await(DbCloudWatchPack.class, 1, 60000));
			Map<String, IntMapValue> rows = new HashMap<String, IntMapValue>();
			for (IntMapValue row : QueuedPacks.rows(q.of(DbCloudWatchPack.class).get(0), ""))
				rows.put(row.getText(DbCloudWatchPack.cw_metric), row);
			assertEquals(rows.keySet().toString(), 3, rows.size());
			double cpu = value(rows, "CPUUtilization"), free = value(rows, "FreeableMemory");
			assertTrue("" + cpu, cpu >= 0 && cpu <= 100);
			assertEquals("Percent", rows.get("CPUUtilization").getText(DbCloudWatchPack.cw_unit));
			assertEquals(memAvailable(), free, memAvailable() * 0.2);
			// the agent's own sessions on the database are among the connections counted on its port (averaged
			// over the minute, which began before the agent connected)
			assertTrue(value(rows, "DatabaseConnections") > 0);
			assertEquals("Count", rows.get("DatabaseConnections").getText(DbCloudWatchPack.cw_unit));
			for (long end = System.currentTimeMillis() + 10000; DbInfo.cpuCoresBy != 4 && System.currentTimeMillis() < end;)
				Thread.sleep(100);
			assertEquals(Runtime.getRuntime().availableProcessors(), DbInfo.cpuCores);

			// the figures go on in the counters, keyed by the metric's hash
			int n = q.of(DbRealCounterPack.class).size();
			assertTrue(q.await(DbRealCounterPack.class, n + 2, 10000));
			assertEquals((long) free, q.of(DbRealCounterPack.class).get(n + 1).getLong("", HashUtil.hash("FreeableMemory")));

			// the next minute's run reads a slow log file placed in the stand-in's folder
			// a query that ended after the agent started
			Thread.sleep(1000);
			String name = MyInfo.slowLogFile.substring(MyInfo.slowLogFile.lastIndexOf('/') + 1);
			File log = new File(home, "logs/db1/slowquery/" + name);
			log.getParentFile().mkdirs();
			String text = "# Time: 261217  7:00:00\n# User@Host: app[app] @  [10.0.0.5]  Id: 42\n"
					+ "# Query_time: 2.500000  Lock_time: 0.000100 Rows_sent: 1  Rows_examined: 1000\n"
					+ "use shop;\nSET timestamp=" + System.currentTimeMillis() / 1000 + ";\nselect * from orders where id > 10;\n";
			w = new FileWriter(log);
			w.write(text);
			w.close();
			CountCollector2.getInstance().tasks.get(0).process(System.currentTimeMillis() + 60000);
			assertTrue(q.await("db_mysql_slowquery", 1, 10000));
			TagCountPack slow = q.tagged("db_mysql_slowquery").get(0);
			assertEquals("select * from orders where id > 10;", slow.get("sql").toString());
			assertEquals("app[app]", slow.get("user").toString());
			assertEquals("shop", slow.getTagString("db"));
			assertEquals(1000, slow.getLong("rows_examined"));

			ParamPack list = ask(221), file = ask(222, "filename", "slowquery/" + name);
			MapValue listed = (MapValue) list.get("result");
			assertEquals("[slowquery/" + name + "]", listed.getList("filename").toString());
			assertEquals(log.length(), ((ListValue) listed.getList("filesize")).getLong(0));
			assertEquals(text, ((MapValue) file.get("result")).getText("content"));
		} finally {
			admin.execute(restore);
			admin.getConnection().close();
		}
	}

	static double value(Map<String, IntMapValue> rows, String metric) {
		assertNotNull(metric, rows.get(metric));
		return rows.get(metric).getFloat(DbCloudWatchPack.cw_value);
	}

	static double memAvailable() throws Exception {
		for (String l : Files.readAllLines(new File("/proc/meminfo").toPath()))
			if (l.startsWith("MemAvailable:"))
				return Long.parseLong(l.replaceAll("\\D", "")) * 1024.0;
		return 0;
	}

	/** A control request handed to ControlHandler as Receiver hands it on; the reply it queued. */
	static ParamPack ask(int id, String... keyValue) throws Exception {
		ParamPack p = new ParamPack();
		p.id = id;
		for (int i = 0; i < keyValue.length; i += 2)
			p.put(keyValue[i], keyValue[i + 1]);
		QueuedPacks q = QueuedPacks.start(10000);
		int n = q.of(ParamPack.class).size();
		ControlHandler.getInstance().add(new DataInputX(DataOutputX.toBytes(p)).readPack());
		assertTrue(q.await(ParamPack.class, n + 1, 10000));
		return q.of(ParamPack.class).get(n);
	}
}
