package valvadex.dbx.counter.task.telvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.HashUtil;

/** The Telvirel job through CountCollector as AgentBoot.init joins it, on rows the test makes. */
public class AltiCycleTest {

	@Test(timeout = 60000)
	public void countersGrowBetweenCycles() throws Exception {
		behindTheCheck("dbms=telvirel", "db=mydb", "db_ip=127.0.0.1", "db_port=1", "db_user=sys", "db_pwd=manager",
				"_counter_interval_force=1000", "db_max_conn=8", "net_send_queue1_size=4096");
		RowsConnection db = new RowsConnection();
		db.on("from v$version", table("product_version", r("7.1.0.5")));
		db.on("from v$database", table("db_name", r("mydb")));
		db.on("select seqnum,name from v$sysstat", table("seqnum,name", r(3, "logon current"), r(7, "execute success count")));
		db.on("select seqnum,value from v$sysstat", table("seqnum,value", r(3, 10), r(7, 1000)),
				table("seqnum,value", r(3, 12), r(7, 1250)));
		db.on("count(*) from v$session", table("cnt", r(14)));
		db.on("FROM V$SERVICE_THREAD", table("run_mode,state,cnt", r("SHARED", "POLL", 4)));
		db.pool("mydb", 6);
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		assertTrue(packs.await(DbRealCounterPack.class, 2, 15000));
		List<DbRealCounterPack> counters = packs.of(DbRealCounterPack.class);
		DbRealCounterPack first = counters.get(0), second = counters.get(1);
		int executes = HashUtil.hash("execute success count");
		assertEquals(0, first.getLong("", executes));
		assertEquals(250, second.getLong("", executes));
		assertEquals("a current value is sent as read", 12, second.getLong("", HashUtil.hash("logon current")));
		assertEquals(14, second.getLong("", DbRealCounterPack.Telvirel_2.total_sessions));
		TagCountPack threads = packs.tagged("db_telvirel_thread_cnt").get(0);
		assertEquals("[4]", threads.get("count").toString());
	}

	static Object[] r(Object... values) {
		return values;
	}

	static File behindTheCheck(String... confLines) throws Exception {
		final File home = Files.createTempDirectory("valvadex-alti").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				File[] in = home.listFiles();
				for (int i = 0; in != null && i < in.length; i++)
					in[i].delete();
				home.delete();
			}
		});
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		for (String line : confLines)
			w.write(line + "\n");
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		SystemX.setProperty("valvadex.oname", "alti-test");
		Configure.getInstance().reload();
		SecurityMaster secu = SecurityMaster.getInstance();
		secu.PCODE = 1001;
		secu.OID = 2002;
		secu.ONAME = "alti-test";
		return home;
	}
}
