/*
 * Drives the Oracle tasks directly through their process calls against the scripted connection
 * from OraRows and reads what they send off a shared pack queue. All tests share one pool and one
 * queue set up once, and the session-list helpers keep a running count of session packs, so every
 * cycle call must yield exactly one DbActiveSessionPack. Tests swap answers with db.on and reset
 * OraInfo and the task's init after a version or option change, and restore the 19.3 setup where
 * they change it. The checks follow the numbers scripted in OraRows and the overrides here to the
 * deltas, rates, ratios, sums and query parameters the tasks produce.
 */
package valvadex.dbx.counter.task.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.counter.task.oracle.OraRows.r;
import static valvadex.dbx.dao.RowsConnection.table;

import java.sql.Timestamp;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbAWRSysStatPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSqlStatPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

/**
 * The rules the Oracle tasks rest on, each task driven by its own process calls with the times the
 * test gives: the version branches, the delta and rate arithmetic, the sql-stat sums and their
 * five-minute send, the plan-change and bind checks, the AWR snapshot range.
 */
public class OraRulesTest {
	/**
	 * Shared by every test; registering a fragment again changes what the tasks read from then on.
	 */
	static RowsConnection db;
	/**
	 * Collects every pack the tasks send; the tests wait on it by type or by the name a
	 * TagCountPack carries.
	 */
	static QueuedPacks packs;

	/**
	 * Writes the configuration the tasks read, with interval_sec and ora_ratio set, before the
	 * pool and the queue start.
	 */
	@BeforeClass
	public static void behindTheCheck() throws Exception {
		OraRows.behindTheCheck("dbms=oracle", "db=ORCL", "db_ip=127.0.0.1", "db_port=1", "db_user=scott", "db_pwd=tiger",
				"db_max_conn=8", "net_send_queue1_size=4096", "interval_sec=true", "ora_ratio=true");
		db = OraRows.oracle("19.3.0.0.0").pool("ORCL", 4);
		packs = QueuedPacks.start(5000);
	}

	/**
	 * A fresh counter pack at the given time; the tasks fill it and the test reads the values
	 * back.
	 */
	static DbRealCounterPack counters(long time) {
		DbRealCounterPack p = new DbRealCounterPack();
		p.time = time;
		return p;
	}

	/**
	 * One tag pack with an empty dbName, the key under which the tests read values.
	 */
	static TagCountPack[] tags(long time) {
		TagCountPack tc = new TagCountPack();
		tc.time = time;
		tc.putTag("dbName", "");
		return new TagCountPack[] { tc };
	}

	/**
	 * The text of the most recent session-list query, which shows which columns the version branch
	 * chose.
	 */
	static String lastSessionSql() {
		List<RowsConnection.Query> q = db.ran("from v$session s,v$process p,v$transaction x");
		return q.get(q.size() - 1).sql;
	}

	/**
	 * Number of session packs expected so far; cycle raises it and lastSession reads the pack at
	 * cycles - 1.
	 */
	static int cycles;

	/** One cycle of the session list, waiting until its session pack is read off the queue. */
	static void cycle(OraActiveSessionList task, long time) throws InterruptedException {
		task.process(counters(time), tags(time));
		assertTrue(packs.await(DbActiveSessionPack.class, ++cycles, 5000));
	}

	/**
	 * The given sid's row from the newest session pack.
	 */
	static IntMapValue lastSession(int sid) {
		return OraCycleTest.row(packs.of(DbActiveSessionPack.class).get(cycles - 1), sid);
	}

	@Test(timeout = 60000)
	public void sessionListByVersionSqlStatSumsPlanChangeAndBinds() throws Exception {
		// With less than 20 s left in the current five minutes, sleeps into the next unit so the
		// cycles up to t + 12000 fall in one unit and the sql-stat send happens only at nextUnit.
		long now = DateUtil.currentTime();
		long unit = DateUtil.getFiveMinUnit(now);
		if (unit + DateUtil.MILLIS_PER_FIVE_MINUTE - now < 20000)
			Thread.sleep(unit + DateUtil.MILLIS_PER_FIVE_MINUTE - now + 100);
		OraActiveSessionList task = new OraActiveSessionList();
		long t = DateUtil.currentTime();
		long nextUnit = DateUtil.getFiveMinUnit(t) + DateUtil.MILLIS_PER_FIVE_MINUTE;

		// version branches: the session query's columns and the command names
		RowsConnection.Table others = table(OraRows.SESSION_COLUMNS).row("sid", 81, "serial#", 1, "username", "APP",
				"command", 3, "status", "ACTIVE", "type", "USER", "sql_id", "c3c3c3c3c3c3c", "sql_hash_value", 3030,
				"plan_hash_value", 3131, "last_call_et", 1, "wait_time", 0);
		// One unrelated active SELECT session while the version branches are checked.
		db.on("from v$session s,v$process p,v$transaction x", others);
		db.on("from v$instance", table("version,instance_name,instance_number", r("10.2.0.1.0", "ORCL", 1)));
		// Rereads v$instance; 10.2.0.1.0 gives version 10201.
		OraInfo.Init();
		assertEquals(10201, OraInfo.version);
		cycle(task, t + 1000);
		String sql = lastSessionSql();
		assertFalse(sql.contains("plsql_entry_object_id") || sql.contains("sql_exec_start") || sql.contains("cpu_used"));
		// On 10.2 the command names are never read, so the command stays the number 3.
		assertEquals(0, db.ran("from v$sqlcommand").size());
		assertEquals(3, lastSession(81).getInt(DbActiveSessionPack.Oracle.command));

		db.on("from v$instance", table("version,instance_name,instance_number", r("11.2.0.4.0", "ORCL", 1)));
		OraInfo.Init();
		assertEquals(11204, OraInfo.version);
		// Rebuilds the task's queries for the new version; without it the 10.2 column set would
		// remain.
		task.init();
		cycle(task, t + 2000);
		sql = lastSessionSql();
		assertTrue(sql.contains("plsql_entry_object_id") && sql.contains(",port,sql_exec_start"));
		assertFalse(sql.contains("p.cpu_used"));
		assertEquals("SELECT", lastSession(81).getText(DbActiveSessionPack.Oracle.command));

		db.on("from v$instance", table("version,instance_name,instance_number", r("19.3.0.0.0", "ORCL", 1)));
		OraInfo.Init();
		task.init();

		// two cycles of the waiter, 5 s apart; the third cycle opens a new five minutes and sends
		db.on("sid,statistic#,value from v$sesstat",
				table("sid,statistic#,value", r(45, 12, 1000), r(45, 83, 10), r(45, 145, 20), r(21, 12, 500)),
				table("sid,statistic#,value", r(45, 12, 1300), r(45, 83, 15), r(45, 145, 26), r(21, 12, 500)));
		// The third, empty table is the read at nextUnit + 1000, when both sessions are gone.
		db.on("from v$session s,v$process p,v$transaction x", OraRows.sessions(12, 3333, 2000),
				OraRows.sessions(17, 3333, 2502000), table(OraRows.SESSION_COLUMNS));
		cycle(task, t + 7000);
		assertTrue(lastSessionSql().contains("p.cpu_used"));
		cycle(task, t + 12000);
		IntMapValue waiter = lastSession(45);
		// cpu_used rises from 2000 to 2502000, 2,500,000 over the 5000 ms between the cycles,
		// reported in hundredths of a percent.
		assertEquals("2,500,000 us of CPU over 5000 ms is 50.00%", 5000, waiter.getInt(DbActiveSessionPack.Oracle.cpu_usage));
		assertEquals(300, waiter.getLong(DbActiveSessionPack.Oracle.stat1));
		// Still inside the first five minutes, so no sql-stat pack has been sent.
		assertEquals(0, packs.of(DbSqlStatPack.class).size());

		// The first cycle in the next unit sends the sums of the previous one.
		cycle(task, nextUnit + 1000);
		assertTrue(packs.await(DbSqlStatPack.class, 6, 5000) && packs.await("db_oracle_sqlstat", 1, 5000));
		List<DbSqlStatPack> stats = packs.of(DbSqlStatPack.class);
		assertEquals(6, stats.size());
		int sqlHash = waiter.getInt(DbActiveSessionPack.Oracle.sql_hash);
		// One pack per grouping in tag order 1 to 6, each keyed by the waiter's empty key, user,
		// machine, program, module or OS user.
		String[] keys = { "", "SCOTT", "app02", "java@app02", "billing", "app" };
		for (int i = 0; i < 6; i++) {
			assertEquals(i + 1, stats.get(i).tag);
			IntMapValue s = QueuedPacks.sqlStat(stats.get(i), keys[i], sqlHash);
			assertEquals("two cycles of 5 s", 10, s.getInt(DbSqlStatPack.Oracle.sql_elapse));
			assertEquals(17, s.getInt(DbSqlStatPack.Oracle.sql_elapse_max));
			assertEquals("one execution, still running in the second cycle", 1,
					s.getInt(DbSqlStatPack.Oracle.sql_execute_cnt));
			assertEquals(300, s.getLong(DbSqlStatPack.Oracle.stat1));
			// The 15 - 10 physical reads; stat5 is the 26 - 20 block changes.
			assertEquals(5, s.getLong(DbSqlStatPack.Oracle.stat2));
			assertEquals(6, s.getLong(DbSqlStatPack.Oracle.stat5));
		}
		TagCountPack tc = packs.tagged("db_oracle_sqlstat").get(0);
		assertEquals("[2222]", tc.get("sql_hash").toString());
		assertEquals("[10]", tc.get("elapsed_time").toString());
		assertEquals("[17]", tc.get("elapsed_max").toString());
		assertEquals("[300]", tc.get("session logical reads").toString());
		assertEquals("[3333]", tc.get("plan_hash_value").toString());
		// The machine is sent as its hash, not as text.
		assertEquals("[" + HashUtil.hash("app02") + "]", tc.get("machine").toString());
		assertTrue(packs.await("db_oracle_xview", cycles, 5000));
		TagCountPack ended = packs.tagged("db_oracle_xview").get(cycles - 1);
		ListValue endedSids = (ListValue) ended.get("sid");
		assertEquals(2, endedSids.size());
		// The order of the two ended sids is not fixed, so the waiter's position is looked up.
		int at = endedSids.getLong(0) == 45 ? 0 : 1;
		assertEquals(17, ((ListValue) ended.get("elapsed_time")).getLong(at));

		// the waiter comes back with a new plan for the same cursor; SYS and short calls are not saved
		assertEquals(1, OraActiveSessionList.savingPlanList.size());
		assertEquals("[2222]", OraActiveSessionList.bindCheckList.toString());
		// The waiter returns with plan 4444 on the same hash; sid 90 is SYS, sid 91 has a hash
		// above the int range with child 2 and an 8 s call, sid 92 has a 2 s call.
		RowsConnection.Table back = OraRows.sessions(6, 4444, 2502000)
				.row("sid", 90, "serial#", 9, "username", "SYS", "command", 3, "status", "ACTIVE", "type", "USER",
						"sql_id", "d4d4d4d4d4d4d", "sql_hash_value", 4242, "plan_hash_value", 9999, "last_call_et", 60)
				.row("sid", 91, "serial#", 9, "username", "APP", "command", 3, "status", "ACTIVE", "type", "USER",
						"sql_id", "e5e5e5e5e5e5e", "sql_hash_value", 2147483649L, "sql_child_number", 2,
						"plan_hash_value", 7777, "last_call_et", 8)
				.row("sid", 92, "serial#", 9, "username", "APP", "command", 3, "status", "ACTIVE", "type", "USER",
						"sql_id", "f6f6f6f6f6f6f", "sql_hash_value", 6060, "plan_hash_value", 6161, "last_call_et", 2);
		db.on("from v$session s,v$process p,v$transaction x", back);
		cycle(task, nextUnit + 6000);
		assertTrue(packs.await("db_oracle_plan_change", 1, 5000));
		TagCountPack change = packs.tagged("db_oracle_plan_change").get(0);
		assertEquals("2222", change.getTagString("sql_hash_value"));
		assertEquals(3333, change.getLong("before_plan_hash_value"));
		assertEquals(4444, change.getLong("after_plan_hash_value"));
		assertEquals(1, packs.tagged("db_oracle_plan_change").size());
		// A child other than 0 is kept as child << 32 | hash, so hash 2147483649 with child 2
		// becomes 2L << 32 | 2147483649; child 0 leaves 2222 as it is.
		assertEquals("[2222, " + (2L << 32 | 2147483649L) + "]", OraActiveSessionList.bindCheckList.toString());

		new OraSavingPlan().process(nextUnit + 7000);
		new OraBindCapture().process(nextUnit + 7000);
		List<RowsConnection.Query> plans = db.ran("from v$sql_plan");
		assertEquals(3, plans.size());
		// Plan reads are bound as plan hash, statement hash and child, in the order the entries
		// were queued.
		assertEquals("[3333, 2222, 0]", plans.get(0).params.toString());
		assertEquals("[4444, 2222, 0]", plans.get(1).params.toString());
		assertEquals("[7777, 2147483649, 2]", plans.get(2).params.toString());
		List<RowsConnection.Query> binds = db.ran("from v$sql_bind_capture");
		assertEquals("[2222, 0]", binds.get(0).params.toString());
		assertEquals("[2147483649, 2]", binds.get(1).params.toString());
		// Both tasks empty their lists once they have read them.
		assertTrue(OraActiveSessionList.savingPlanList.isEmpty() && OraActiveSessionList.bindCheckList.isEmpty());
	}

	@Test(timeout = 30000)
	public void sessionListWithStatsInItsOwnQuery() throws Exception {
		// 10.2, which reads no command names, as the version test's first cycle expects
		db.on("from v$instance", table("version,instance_name,instance_number", r("10.2.0.1.0", "ORCL", 1)));
		OraInfo.Init();
		// ora_opt 1 makes the session list read statistics in the same query as the sessions; the
		// finally block puts back 6, the 19.3 version and a fresh task init so later tests see the
		// usual setup.
		Configure.getInstance().ora_opt = 1;
		try {
			// times before the task is made, so no sql-stat send falls into these two cycles
			long t = DateUtil.currentTime();
			OraActiveSessionList task = new OraActiveSessionList();
			task.init();
			// The stats query's columns: the plan columns removed, eight stat columns and both
			// statement texts appended.
			db.on("v$sqlarea q2,v$process p,sesstat t", table(OraRows.SESSION_COLUMNS.replace(",plan_hash_value,prev_plan_hash_value,",
					",") + ",stat1,stat2,stat3,stat4,stat5,stat6,stat7,stat8,sql_fulltext,prev_sql_text").row("sid", 83, "serial#", 3,
					"username", "APP", "command", 3, "status", "ACTIVE", "type", "USER", "sql_id", "g7g7g7g7g7g7g",
					"sql_hash_value", 7070, "last_call_et", 9, "stat1", 500));
			cycle(task, t - 5000);
			cycle(task, t);
			assertEquals(500, lastSession(83).getLong(DbActiveSessionPack.Oracle.stat1_sigma));
			assertTrue(packs.await("db_oracle_xview", cycles, 5000));
			assertEquals("still running, so not ended", 0,
					((ListValue) packs.tagged("db_oracle_xview").get(cycles - 1).get("sid")).size());
		} finally {
			Configure.getInstance().ora_opt = 6;
			new OraActiveSessionList().init();
			db.on("from v$instance", table("version,instance_name,instance_number", r("19.3.0.0.0", "ORCL", 1)));
			OraInfo.Init();
		}
	}

	@Test(timeout = 30000)
	public void deltasRatesAndRatiosOverTwoReads() throws Exception {
		// The third read lowers user commits from 130 to 10 while logical reads gain 100.
		db.on("statistic#,value from v$sysstat",
				table("statistic#,value", r(1, 30), r(6, 100), r(12, 5000), r(83, 200), r(20, 4000), r(21, 1000), r(581, 900),
						r(584, 90)),
				table("statistic#,value", r(1, 31), r(6, 130), r(12, 5600), r(83, 230), r(20, 4500), r(21, 1100), r(581, 1000),
						r(584, 95)),
				table("statistic#,value", r(1, 31), r(6, 10), r(12, 5700), r(83, 230), r(20, 4500), r(21, 1100), r(581, 1000),
						r(584, 95)));
		OraDBStat stat = new OraDBStat();
		OraOSStat os = new OraOSStat();
		OraWaitClass waits = new OraWaitClass();
		OraDBEvent events = new OraDBEvent();
		long t = DateUtil.currentTime();
		DbRealCounterPack p = null;
		TagCountPack[] tc = null;
		// Two passes, at t and at t + 5000, so every task has a baseline and one 5 s delta.
		for (long time = t; time <= t + 5000; time += 5000) {
			p = counters(time);
			tc = tags(time);
			stat.process(p, tc);
			os.process(p, tc);
			waits.process(p, tc);
			events.process(p, tc);
			if (time == t)
				assertEquals("the first read reports 0", 0, p.getLong("", HashUtil.hash("user commits")));
		}
		// interval_sec: deltas divided by the 5 s interval; the gauge keeps its reading
		assertEquals(6, p.getLong("", HashUtil.hash("user commits")));
		assertEquals(120, p.getLong("", HashUtil.hash("session logical reads")));
		assertEquals(31, tc[0].getLong("logons current"));
		assertEquals("1 - 6 / (20 + 100)", "95.0", tc[0].get("buffer cache hit ratio").toString());
		assertEquals("1 - 1 / 20", "95.0", tc[0].get("soft parse ratio").toString());
		assertEquals("5.0", tc[0].get("hard parse ratio").toString());
		assertEquals("99.5", tc[0].get("library cache hit ratio").toString());
		assertEquals("12.35", tc[0].get("shared pool free mem ratio").toString());
		assertEquals("(300 + 80 + 20) * 100 / (600 + 400)", "40.0", tc[0].get("cpu").toString());
		assertEquals("30.0", tc[0].get("user cpu").toString());
		assertEquals("75.0", tc[0].get("memory").toString());
		assertEquals(10, p.getLong("", HashUtil.hash("db file sequential read total waits")));
		assertEquals("time waited is not divided", 200, p.getLong("", HashUtil.hash("db file sequential read time waited")));
		// Wait classes over 5 s: User I/O (1500 - 1200) / 5 = 60 and Application (360 - 300) / 5 =
		// 12, in the second pack.
		assertTrue(packs.await("db_oracle_wait_class", 2, 5000));
		TagCountPack waitClass = packs.tagged("db_oracle_wait_class").get(1);
		assertEquals(60, waitClass.getLong("User I/O"));
		assertEquals(12, waitClass.getLong("Application"));

		// a counter that went back (the instance restarted) reports 0, not a negative delta
		p = counters(t + 10000);
		tc = tags(t + 10000);
		stat.process(p, tc);
		assertEquals(0, p.getLong("", HashUtil.hash("user commits")));
		// The logical reads still rise by 100, giving 100 / 5 = 20.
		assertEquals(20, p.getLong("", HashUtil.hash("session logical reads")));

		// a wait class read with no rows sends nothing, so the next pack is the next read's
		db.on("from v$system_wait_class", table("con_id,name,wait_class,time_waited"),
				table("con_id,name,wait_class,time_waited", r(0, null, "User I/O", 1550)));
		// The empty read keeps 1500 as the baseline for the next User I/O delta.
		waits.process(counters(t + 10000), tags(t + 10000));
		waits.process(counters(t + 15000), tags(t + 15000));
		assertTrue(packs.await("db_oracle_wait_class", 3, 5000));
		assertEquals("(1550 - 1500) / 5", 10, packs.tagged("db_oracle_wait_class").get(2).getLong("User I/O"));
	}

	@Test(timeout = 30000)
	public void awrReadsTheNewSnapshotsOncePerHour() throws Exception {
		// Newest snapshot ids 120, 121, 123 for the three hourly reads, so the last one covers
		// snapshots 122 and 123.
		db.on("max(snap_id) from dba_hist_snapshot", table("max", r(120)), table("max", r(121)), table("max", r(123)));
		db.on("end_interval_time from dba_hist_snapshot", table("end_interval_time", r(new Timestamp(1700000000000L))));
		String sysstat = "snap_id,stat_name,value";
		db.on("from dba_hist_sysstat", table(sysstat, r(120, "user commits", 30)), table(sysstat, r(121, "user commits", 31)),
				table(sysstat, r(122, "user commits", 32), r(123, "user commits", 33)));
		String event = "snap_id,event_name,total_waits,total_timeouts,time_waited_micro";
		db.on("from dba_hist_system_event", table(event, r(120, "db file sequential read", 900, 0, 4500000)),
				table(event, r(121, "db file sequential read", 950, 0, 4700000)),
				table(event, r(122, "db file sequential read", 990, 0, 4800000),
						r(123, "db file sequential read", 999, 0, 4900000)));
		db.on("from dba_hist_sqlstat", table("snap_id,sql_id,module,action,parsing_schema_name,fetches_delta,"
				+ "end_of_fetch_count_delta,sorts_delta,executions_delta,px_servers_execs_delta,loads_delta,"
				+ "invalidations_delta,parse_calls_delta,disk_reads_delta,buffer_gets_delta,rows_processed_delta,"
				+ "cpu_time_delta,elapsed_time_delta,iowait_delta,clwait_delta,apwait_delta,ccwait_delta,"
				+ "direct_writes_delta,plsexec_time_delta,javexec_time_delta,io_offload_elig_bytes_delta,"
				+ "io_interconnect_bytes_delta,physical_read_requests_delta,physical_read_bytes_delta,"
				+ "physical_write_requests_delta,physical_write_bytes_delta,optimized_physical_reads_delta,"
				+ "cell_uncompressed_bytes_delta,io_offload_return_bytes_delta"));
		// The test thread, whose timed waits inside the AWR task the pacer interrupts.
		final Thread worker = Thread.currentThread();
		Thread pacer = new Thread() {
			public void run() {
				// ends the task's ten-second pauses between its queries at once
				while (!isInterrupted()) {
					// Interrupts only while the worker is in a timed wait, leaving its queries
					// running.
					if (worker.getState() == Thread.State.TIMED_WAITING)
						worker.interrupt();
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		pacer.setDaemon(true);
		pacer.start();
		try {
			OraAWR awr = new OraAWR();
			long t = DateUtil.currentTime();
			awr.process(t);
			// Less than an hour after the first call, so it reads nothing; the later calls come
			// just over one and two hours on.
			awr.process(t + 60000);
			awr.process(t + 3600001);
			awr.process(t + 7200002);
		} finally {
			// Stops the pacer and waits for it, then clears any interrupt it left on this thread
			// so later code does not see it.
			pacer.interrupt();
			pacer.join();
			Thread.interrupted();
		}
		List<RowsConnection.Query> reads = db.ran("from dba_hist_sysstat");
		assertEquals("once an hour", 3, reads.size());
		// The first two reads name one snapshot; the third covers the range after the last one
		// read.
		assertTrue(reads.get(0).sql.contains("snap_id=120 "));
		assertTrue(reads.get(1).sql.contains("snap_id=121 "));
		assertTrue(reads.get(2).sql.contains("snap_id>121 and snap_id<=123"));
		assertTrue(packs.await(DbAWRSysStatPack.class, 3, 5000));
		// The pack's time is the snapshot's end_interval_time, not the call's time.
		assertEquals(1700000000000L, packs.of(DbAWRSysStatPack.class).get(0).time);
		assertEquals(1, QueuedPacks.rows(packs.of(DbAWRSysStatPack.class).get(0), "").size());
	}
}
