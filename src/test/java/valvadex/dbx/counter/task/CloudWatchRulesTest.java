/*
 * Runs the CloudWatch job against StandIn, with a config file rewritten for each test, and reads
 * what it sends through QueuedPacks. It checks which metric averages reach the shared tag counters
 * and how the slow-log parser joins entries split across chunks. It also checks that entries at or
 * before the cutoff stay out, and that a cluster member's slow log is read from the cluster's log
 * group. The tests run in name order because CloudWatch keeps its state in statics.
 */
package valvadex.dbx.counter.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.aws.StandIn;
import valvadex.dbx.counter.task.mysql.MyInfo;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbCloudWatchPack;
import valvadex.lang.value.IntMapValue;
import valvadex.stub.Aws;

/**
 * The rules the CloudWatch job rests on, against the AWS stand-in (instance db1 is the local MariaDB):
 * which statistics reach the counters, the slow-log parser, and where a cluster member's slow log is read.
 * CloudWatch keeps its state in statics: the slow log is switched on by the last test only.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudWatchRulesTest {
	/**
	 * The instance line for db1, passed to StandIn.start and again to StandIn.settings whenever a
	 * test changes StandIn's behaviour.
	 */
	static final String DB1 = "instance.db1=127.0.0.1:3306 db.r5.large mysql";
	static File home;
	static Aws aws;
	static QueuedPacks q;

	@BeforeClass
	public static void behindTheCheck() throws Exception {
		home = Files.createTempDirectory("cw-rules").toFile();
		aws = StandIn.start(home, DB1);
		SecurityMaster.getInstance().PCODE = 14;
		SecurityMaster.getInstance().OID = 1415;
		q = QueuedPacks.start(10000);
	}

	/**
	 * Writes valvadex.conf with the given metric list and reloads Configure so the next run sees
	 * it. Each test calls this before creating its CloudWatch.
	 */
	static void conf(String metrics) throws Exception {
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		w.write("valvadex.server.host=127.0.0.1\ncypher_level=0\ncloud_watch_instance=db1\ncloud_watch_retry_cnt=0\nslow_query_log=ON\n"
				+ "cloud_watch_metrics=" + metrics + "\n" + StandIn.AGENT);
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		Configure.getInstance().reload();
	}

	@Test(timeout = 60000)
	public void averagesReachTheCountersTruncatedAndOnlyAfterARunWithoutFailure() throws Exception {
		MyInfo.slowLogFile = "";
		conf("CPUUtilization,FreeableMemory");
		CloudWatch cw = new CloudWatch();
		long now = System.currentTimeMillis();
		// Takes the counter rows of the pack this run sent, one row per configured metric.
		List<IntMapValue> rows = QueuedPacks.rows(run(cw, now), "");
		assertEquals(2, rows.size());
		TagCountPack tags = new TagCountPack();
		CloudWatch.addToTagCountPack(tags);
		for (IntMapValue row : rows)
			assertEquals((long) row.getFloat(DbCloudWatchPack.cw_value), tags.getLong(row.getText(DbCloudWatchPack.cw_metric)));

		// the stand-in no longer takes the agent's secret: the run's pack is empty and the counters get nothing
		StandIn.settings(home, DB1, "secret_key=rotated");
		assertEquals(0, QueuedPacks.rows(run(cw, now + 60000), "").size());
		tags = new TagCountPack();
		CloudWatch.addToTagCountPack(tags);
		// After the failed run nothing is added to the tag counters, so the metric key is absent.
		assertNull(tags.get("FreeableMemory"));

		// taken again: the next run retries at once and the counters have the last figures again
		StandIn.settings(home, DB1);
		run(cw, now + 120000);
		CloudWatch.addToTagCountPack(tags);
		// rows.get(1) is taken from the first run, whose second row belongs to FreeableMemory as
		// the second metric configured. After the recovered run the counters hold that same
		// truncated figure again.
		assertEquals((long) rows.get(1).getFloat(DbCloudWatchPack.cw_value), tags.getLong("FreeableMemory"));
	}

	@Test
	public void slowLogEntriesAreParsedAcrossChunksAndSentOnlyPastTheCutoff() throws Exception {
		int n = q.tagged("db_mysql_slowquery").size();
		long t = 1797490000;
		// The chunk ends after an entry's Query_time line, before its SQL, so nothing is sent yet
		// and 0 comes back. The entry stays open for the next chunk to finish.
		assertEquals(0, CloudWatch.slowquery("/rdsdbbin/mysql/bin/mysqld, Version: 8.0.35 (Source distribution). started with:\n"
				+ "Tcp port: 3306  Unix socket: /tmp/mysql.sock\nTime                 Id Command    Argument\n"
				+ "# Time: 2026-12-17T07:00:00.123456Z\n# User@Host: app[app] @  [10.0.0.5]  Id:    42\n"
				+ "# Query_time: 2.500000  Lock_time: 0.000100 Rows_sent: 1  Rows_examined: 1000\n", (t - 1) * 1000));
		// The second chunk completes the open entry: use shop sets its db, and the SQL runs to the
		// next # Time line. The old entry is stamped t - 1, equal to the cutoff (t - 1) * 1000, so
		// it is not sent. The entry stamped t is sent. The return value t * 1000 is the latest
		// timestamp among the sent entries, in milliseconds.
		assertEquals(t * 1000, CloudWatch.slowquery("use shop;\nSET timestamp=" + t + ";\nselect *\nfrom orders;\n"
				+ "# Time: 261217  6:59:00\n# User@Host: old[old] @ localhost []\n# Thread_id: 7  Schema: shop  QC_hit: No\n"
				+ "# Query_time: 1.0  Lock_time: 0.0 Rows_sent: 0  Rows_examined: 0\nSET timestamp=" + (t - 1) + ";\nselect 1;\n"
				+ "# Time: 261217  7:00:00\n# User@Host: web[web] @ localhost []\n# Thread_id: 24932  Schema: shop  QC_hit: No\n"
				+ "# Query_time: 3.000000  Lock_time: 0.000020 Rows_sent: 0  Rows_examined: 5\n# Rows_affected: 3  Bytes_sent: 59\n"
				+ "SET timestamp=" + t + ";\nupdate orders set state = 2 where id < 4;\n", (t - 1) * 1000));
		assertTrue(q.await("db_mysql_slowquery", n + 2, 10000));
		List<TagCountPack> slow = q.tagged("db_mysql_slowquery");
		TagCountPack a = slow.get(n), b = slow.get(n + 1);
		// Entry a is the one opened by the first chunk. Its SQL keeps the line break between its
		// two lines, and its db tag comes from the use statement.
		assertEquals("2026-12-17T07:00:00.123456Z|app[app]|[10.0.0.5]|42|select *\nfrom orders;|shop", a.get("start_time") + "|" + a.get("user")
				+ "|" + a.get("host") + "|" + a.getLong("id") + "|" + a.get("sql") + "|" + a.getTagString("db"));
		assertEquals(2.5f, ((valvadex.lang.value.FloatValue) a.get("query_time")).value, 0);
		assertEquals(1000, a.getLong("rows_examined"));
		// Entry b's Thread_id, Schema, QC_hit, Rows_affected and Bytes_sent lines become its id,
		// schema, qc_hit, rows_affected and bytes_sent fields.
		assertEquals("web[web]|localhost []|24932|shop|No|3|59|update orders set state = 2 where id < 4;", b.get("user") + "|" + b.get("host")
				+ "|" + b.getLong("id") + "|" + b.get("schema") + "|" + b.get("qc_hit") + "|" + b.getLong("rows_affected") + "|"
				+ b.getLong("bytes_sent") + "|" + b.get("sql"));
	}

	@Test
	public void slowLogEntryWithABlankLineLeftBeforeTheCutoffStaysOutOfTheNextEntry() throws Exception {
		int n = q.tagged("db_mysql_slowquery").size();
		long t = 1797490000;
		// This entry is stamped at the cutoff, and its SQL has a blank line in it. It is dropped,
		// and none of its remaining text may stay in the parser for the next call.
		CloudWatch.slowquery("# Time: 261217  6:59:00\n# User@Host: old[old] @ localhost []  Id: 7\n"
				+ "# Query_time: 1.0  Lock_time: 0.0 Rows_sent: 0  Rows_examined: 0\nSET timestamp=" + (t - 1) + ";\nselect 1\n\nfrom dual;\n", (t - 1) * 1000);
		CloudWatch.slowquery("# Time: 261217  7:00:00\n# User@Host: web[web] @ localhost []  Id: 8\n"
				+ "# Query_time: 3.0  Lock_time: 0.0 Rows_sent: 0  Rows_examined: 5\nSET timestamp=" + t + ";\nselect 2;\n", (t - 1) * 1000);
		assertTrue(q.await("db_mysql_slowquery", n + 1, 10000));
		// The next entry's SQL is only its own text, with nothing of "from dual;" in front of it.
		assertEquals("select 2;", q.tagged("db_mysql_slowquery").get(n).get("sql").toString());
	}

	@Test(timeout = 60000)
	public void slowQueriesOfAClusterMemberAreReadFromTheClustersLogGroupOnce() throws Exception {
		// db1 is now marked slowquery and made a member of cluster c1, so its slow log should be
		// fetched through the cluster's log group.
		StandIn.settings(home, DB1 + " slowquery", "cluster.c1=db1");
		MyInfo.slowLogFile = "/rdsdbdata/log/slowquery/mysql-slowquery.log";
		conf("FreeableMemory");
		CloudWatch cw = new CloudWatch();
		// The pause puts s in a whole second later than the one in which cw was created, so the
		// entries stamped s are later than that moment.
		Thread.sleep(1100);
		long s = System.currentTimeMillis() / 1000;
		File log = new File(home, "logs/db1/slowquery/mysql-slowquery.log");
		log.getParentFile().mkdirs();
		FileWriter w = new FileWriter(log);
		for (int i = 1; i <= 2; i++)
			w.write("# Time: 261217  7:00:0" + i + "\n# User@Host: app[app] @  [10.0.0.5]  Id: 4" + i + "\n"
					+ "# Query_time: 2.000000  Lock_time: 0.000100 Rows_sent: 1  Rows_examined: 10\nSET timestamp=" + s + ";\nselect " + i + ";\n");
		w.close();
		int n = q.tagged("db_mysql_slowquery").size(), calls = aws.calls.size();
		// A first run without waiting for its pack, then a full run. Exactly two entries must
		// arrive in all, so the same log lines are not sent twice.
		cw.process(System.currentTimeMillis());
		run(cw, System.currentTimeMillis() + 60000);
		List<TagCountPack> slow = q.tagged("db_mysql_slowquery");
		assertEquals(n + 2, slow.size());
		assertEquals("select 1;", slow.get(n).get("sql").toString());
		assertEquals("select 2;", slow.get(n + 1).get("sql").toString());
		String seen = aws.calls.subList(calls, aws.calls.size()).toString();
		// The log is read with DescribeLogStreams followed by GetLogEvents, and with no DBLogFile
		// call.
		assertTrue(seen, seen.contains("DescribeLogStreams " + StandIn.KEY + " 200, GetLogEvents " + StandIn.KEY + " 200"));
		assertTrue(seen, !seen.contains("DBLogFile"));
	}

	/** One run as CountCollector2 makes it; the CloudWatch pack it sent. */
	static DbCloudWatchPack run(CloudWatch cw, long time) throws Exception {
		// The count is taken before the run, so the pack this run sends is the one at index n once
		// the wait succeeds. If none arrives within 10 s, the assertion fails.
		int n = q.of(DbCloudWatchPack.class).size();
		cw.process(time);
		assertTrue(q.await(DbCloudWatchPack.class, n + 1, 10000));
		return q.of(DbCloudWatchPack.class).get(n);
	}
}
