/*
 * Drives each PostgreSQL task directly, calling its init and process, instead of running the
 * agent's cycles, and reads what it sends from one shared QueuedPacks. Class setup writes the
 * conf, fills a second database with tables whose row counts give known dead-tuple and insert
 * statistics, and waits for the server to report them. It then starts the queue and runs PgDBStat1
 * once, so the database list the per-database tasks loop over is filled. Tests change static state
 * shared by the tasks, such as PgInfo.version, Configure fields, DbInfo.skip_sid and the chosen
 * query strings, and most restore it in finally blocks. Each process call is followed by drain()
 * before any pack is read.
 */
package valvadex.dbx.counter.task.postgres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static valvadex.dbx.counter.task.postgres.PgServer.await;
import static valvadex.dbx.counter.task.postgres.PgServer.connect;
import static valvadex.dbx.counter.task.postgres.PgServer.pid;
import static valvadex.dbx.counter.task.postgres.PgServer.query;
import static valvadex.dbx.counter.task.postgres.PgServer.sql;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.net.QueuedPacks;
import valvadex.dbx.trace.TraceSQL;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbLockInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;

/**
 * The rules the PostgreSQL tasks rest on, each task driven by its own process calls against the
 * local server: the version-dependent choices, the lock-wait and long-running detection, PgObject's
 * thresholds and the per-database loop over more than one database.
 */
public class PgRulesTest {
	/**
	 * A second database for the per-database loop and the PgObject thresholds.
	 */
	static final String DB2 = "pg4_rules_db";
	/**
	 * Shared by every test; cleared before each, so a test sees only its own packs.
	 */
	static QueuedPacks packs;

	@BeforeClass
	public static void behindTheCheck() throws Exception {
		int hour = PgServer.hourWithTimeToSpare();
		// pg_opt=1 and long_run_session_sec=2 are the settings lockWaitAndLongRunning relies on;
		// the hour keys let PgTables and PgObject run now.
		PgServer.behindTheCheck("pg-rules", "pg_opt=1", "long_run_session_sec=2", "tables_hour=" + hour, "tables_min_size=0",
				"pg_object_hour=" + hour, "net_send_queue1_size=4096");
		// The same method serves as the class teardown; called first, it removes leftovers of an
		// aborted run.
		dropAll();
		// A table in the postgres database, which the per-database loop must never list.
		sql("postgres", "create database " + DB2, "create table pg4r_skipped(id int)");
		sql("test", "create table pg4r_in_test(id int primary key) with (autovacuum_enabled=false)",
				"insert into pg4r_in_test select generate_series(1, 10)");
		// Inserts: 10 + 2000 + 2000 + 100 = 4110; dead tuples: 1800 deleted from pg4r_bloat plus
		// 10 from pg4r_never = 1810, which is what the wait below checks.
		sql(DB2, "create table pg4r_other(id int primary key, n int) with (autovacuum_enabled=false)",
				"insert into pg4r_other select g, 0 from generate_series(1, 10) g",
				"create table pg4r_bloat(id int primary key, v text) with (autovacuum_enabled=false)",
				"insert into pg4r_bloat select g, 'x' || g from generate_series(1, 2000) g",
				"delete from pg4r_bloat where id > 200", "analyze pg4r_bloat",
				"create table pg4r_clean(id int primary key, v text) with (autovacuum_enabled=false)",
				"insert into pg4r_clean select g, 'x' || g from generate_series(1, 2000) g", "analyze pg4r_clean",
				"create table pg4r_never(id int) with (autovacuum_enabled=false)",
				"insert into pg4r_never select generate_series(1, 100)", "delete from pg4r_never where id <= 10");
		// the server's statistics are flushed a moment after each transaction
		assertTrue(await(DB2, "select sum(n_dead_tup) = 1810 and sum(n_tup_ins) = 4110 from pg_stat_user_tables", 15000));
		assertTrue(await("test", "select n_tup_ins = 10 from pg_stat_user_tables where relname = 'pg4r_in_test'", 15000));

		// Reads the server's version, which the version-dependent tasks choose their queries by.
		PgInfo.Init();
		// Started before the first process call, so PgDBStat1's packs are queued too.
		packs = QueuedPacks.start(5000);
		// PgDBStat1 lists the databases the per-database tasks go through
		new PgDBStat1().process(counterPack());
	}

	@AfterClass
	public static void dropAll() throws Exception {
		// Also drops the schema and twin table that perDatabaseLoop creates.
		sql("postgres", "drop database if exists " + DB2 + " with (force)", "drop table if exists pg4r_skipped");
		sql("test", "drop table if exists pg4r_in_test, pg4r_twin", "drop schema if exists pg4r_s cascade");
	}

	@Before
	public void clear() {
		packs.clear();
	}

	@Test(timeout = 60000)
	public void versionChoices() throws Exception {
		// For example 160002 gives a major version of 160002 / 10000 = 16.
		int server = Integer.parseInt(query("test", "show server_version_num"));
		assertEquals(server, PgInfo.version);
		assertEquals(server / 10000, PgInfo.versionMajor);

		// at this server's version every query chosen by version runs here
		DbRealCounterPack p = counterPack();
		PgActiveSessionList active = new PgActiveSessionList();
		active.init();
		active.process(p);
		new PgDBStat1().process(p);
		PgVacuumRunning vacuum = new PgVacuumRunning();
		vacuum.init();
		vacuum.process(p);
		// The constructor alone picks PgSessionCounts.sql for the current version.
		new PgSessionCounts();
		drain();
		Connection c = connect("test");
		try {
			// Runs each chosen query on the real server; a view or column this version lacks
			// throws and fails the test.
			for (String sql : new String[] { PgActiveSessionList.sqlActiveSessionLast, PgSessionCounts.sql, PgCheckPoint.sql,
					PgVacuumRunning.sql, PgDBStat1.sqlWal })
				c.createStatement().executeQuery(sql).close();
		} finally {
			c.close();
		}
		assertTrue(PgDBStat1.sqlWal.contains("pg_ls_waldir()"));
		// Under the "" key, the server-wide entry.
		assertTrue(p.getLong("", DbRealCounterPack.Pg.wal_count) > 0);
		// the agent's own session at least, with the columns of 9.6, 10 and 14
		List<IntMapValue> rows = packs.of(DbActiveSessionPack.class).get(0).get("test");
		assertFalse(rows.isEmpty());
		for (IntMapValue r : rows) {
			assertEquals("client backend", r.getText(DbActiveSessionPack.Pg.backend_type));
			assertTrue(r.containsKey(DbActiveSessionPack.Pg.query_id));
			assertTrue(r.containsKey(DbActiveSessionPack.Pg.wait_event_type));
		}

		// other versions choose the other views and columns
		String checkPoint = PgCheckPoint.sql;
		try {
			// 170000 reads as version 17.0, which selects sql17.
			PgInfo.version = 170000;
			new PgCheckPoint();
			assertEquals(PgCheckPoint.sql17, PgCheckPoint.sql);
			// 90500 reads as 9.5, before wait events: the older waiting column and no
			// backend_type.
			PgInfo.version = 90500;
			new PgSessionCounts();
			assertTrue(PgSessionCounts.sql.contains("waiting = 't'"));
			active.init();
			// Init and process are what rebuild sqlActiveSession here; only its chosen text is
			// checked, not what it returns on this newer server.
			active.process(counterPack());
			assertTrue(PgActiveSessionList.sqlActiveSession.contains("waiting as wait_event,"));
			assertFalse(PgActiveSessionList.sqlActiveSession.contains("backend_type"));
		} finally {
			// Version, checkpoint query and active-session query are all put back, since later
			// tests reuse the statics.
			PgInfo.version = server;
			PgCheckPoint.sql = checkPoint;
			active.init();
		}
	}

	@Test(timeout = 60000)
	public void replicationSkipKeepsSessionsWithoutWaitEvent() throws Exception {
		Configure conf = Configure.getInstance();
		// Set on the shared Configure and put back to 1 afterwards.
		conf.skip_repl_session = 2;
		try {
			PgActiveSessionList active = new PgActiveSessionList();
			active.init();
			active.process(counterPack());
			drain();
			// the agent's own session runs its query with no wait event, and stays listed
			int own = TraceSQL.escapeLiteral(PgActiveSessionList.sqlActiveSessionLast).sqlHash;
			boolean listed = false;
			for (IntMapValue r : packs.of(DbActiveSessionPack.class).get(0).get("test"))
				listed |= r.getInt(DbActiveSessionPack.Pg.query_hash) == own;
			assertTrue(listed);
		} finally {
			conf.skip_repl_session = 1;
		}
	}

	@Test(timeout = 60000)
	public void sessionCountsKeepSkippedPidAfterInit() throws Exception {
		// An extra session on the second database whose pid is skipped below.
		Connection own = connect(DB2);
		try {
			PgSessionCounts counts = new PgSessionCounts();
			DbRealCounterPack all = counterPack();
			// Baseline counts, with that session included.
			counts.process(all);
			// a pid set before the task is built stays filtered after init() rebuilds the query
			DbInfo.skip_sid = pid(own);
			counts = new PgSessionCounts();
			counts.init();
			DbRealCounterPack skipped = counterPack();
			counts.process(skipped);
			// Exactly one fewer, assuming no other session connects or leaves between the two
			// reads.
			assertEquals(all.getLong(DB2, DbRealCounterPack.Pg.total_sessions) - 1,
					skipped.getLong(DB2, DbRealCounterPack.Pg.total_sessions));
		} finally {
			// Resets the skipped pid and rebuilds the static query without the filter.
			DbInfo.skip_sid = 0;
			new PgSessionCounts();
			PgServer.close(own);
		}
	}

	@Test(timeout = 60000)
	public void lockWaitAndLongRunning() throws Exception {
		Connection holder = connect(DB2), waiter = connect(DB2), sleeper = connect(DB2);
		int hp = pid(holder), wp = pid(waiter), sp = pid(sleeper);
		try {
			holder.setAutoCommit(false);
			// The holder's open transaction keeps the row lock, so the waiter's update blocks.
			holder.createStatement().execute("update pg4r_other set n = n + 1 where id = 1");
			PgServer.start(waiter, "update pg4r_other set n = n + 1 where id = 1");
			// More than 2.5 s of waiting puts the waiter past the two-second long-running limit.
			assertTrue(await("test", "select wait_event_type = 'Lock' and now() - query_start > interval '2500 ms' from pg_stat_activity where pid = " + wp, 15000));
			// The sleeper starts only now, so it stays under the limit while reporting the PgSleep
			// wait event.
			PgServer.start(sleeper, "select pg_sleep(30)");
			assertTrue(await("test", "select wait_event = 'PgSleep' from pg_stat_activity where pid = " + sp, 10000));

			DbRealCounterPack p = counterPack();
			// Both tasks write into the same counter pack p.
			new PgSessionCounts().process(p);
			PgActiveSessionList active = new PgActiveSessionList();
			active.init();
			active.process(p);
			drain();

			// pg_opt=1 counts the active sessions only; the holder is idle in its transaction
			assertEquals(3, p.getLong(DB2, DbRealCounterPack.Pg.total_sessions));
			assertEquals(2, p.getLong(DB2, DbRealCounterPack.Pg.active_sessions));
			assertEquals(1, p.getLong(DB2, DbRealCounterPack.Pg.idle_trx));
			// any wait event counts as waiting: the lock and the sleep
			assertEquals(2, p.getLong(DB2, DbRealCounterPack.Pg.wait_sessions));
			// long running from long_run_session_sec=2: the waiter, not the sleeper that just began
			assertEquals(1, p.getLong(DB2, DbRealCounterPack.Pg.long_running_sessions));
			// Lock waits are counted server-wide, under the "" key.
			assertEquals(1, p.getLong("", DbRealCounterPack.Pg.lock_wait_sessions));

			List<IntMapValue> locks = QueuedPacks.rows(packs.of(DbLockInfoPack.class).get(0), "");
			assertEquals(1, locks.size());
			assertEquals(hp, locks.get(0).getInt(DbLockInfoPack.Pg.holder_pid));
			assertEquals(wp, locks.get(0).getInt(DbLockInfoPack.Pg.waiter_pid));
			// The waiter asks for a ShareLock on the holder's transaction id, which the holder
			// holds in ExclusiveLock mode.
			assertEquals("transactionid", locks.get(0).getText(DbLockInfoPack.Pg.lock_type));
			assertEquals("ExclusiveLock", locks.get(0).getText(DbLockInfoPack.Pg.holder_mode));
			assertEquals("ShareLock", locks.get(0).getText(DbLockInfoPack.Pg.waiter_mode));

			// the holder is listed although it is not active, because it holds the lock
			DbActiveSessionPack sessions = packs.of(DbActiveSessionPack.class).get(0);
			assertEquals(3, sessions.get(DB2).size());
			assertEquals(3, session(sessions, hp).getInt(DbActiveSessionPack.Pg.state));
			assertEquals("transactionid", session(sessions, wp).getText(DbActiveSessionPack.Pg.wait_event));
			assertEquals(1, session(sessions, sp).getInt(DbActiveSessionPack.Pg.state));
		} finally {
			// Rolling back releases the row lock so the waiter's update can finish; the sleeper is
			// cancelled rather than left running for 30 s.
			holder.rollback();
			query("test", "select pg_cancel_backend(" + sp + ")");
			PgServer.close(holder, waiter, sleeper);
		}
	}

	@Test(timeout = 60000)
	public void pgObjectThresholds() throws Exception {
		Configure conf = Configure.getInstance();
		// A ratio of 50 with no byte floor lists any table more than half bloated; a limit of 1
		// keeps only the top autovacuum candidate, and two old-analyze rows are kept.
		conf.table_bloat_ratio = 50;
		conf.table_bloat_bytes = 0;
		conf.index_bloat_ratio = 50;
		conf.index_bloat_bytes = 0;
		conf.autovacuum_list_limit = 1;
		conf.old_analyze_list = 2;
		PgObject o = new PgObject();
		// Init runs before process, here and again after the settings change below.
		o.init();
		o.process(DateUtil.currentTime());
		drain();

		// 200 of 2000 rows left after analyze: the table and its key are bloated, the full ones not
		assertEquals("[pg4r_bloat]", names(inDb2("db_postgresql_table_bloat"), "tablename").toString());
		assertEquals("[pg4r_bloat_pkey]", names(inDb2("db_postgresql_index_bloat"), "indexname").toString());
		TagCountPack bloat = inDb2("db_postgresql_table_bloat").get(0);
		assertTrue(bloat.getLong("bloat_bytes") > 0 && bloat.getLong("bloat_bytes") < bloat.getLong("table_bytes"));
		// the one table furthest over its autovacuum threshold (50 + 0.2 * 200 = 90 for 1800 dead)
		List<TagCountPack> vacuum = inDb2("db_postgresql_autovacuum");
		assertEquals("[pg4r_bloat]", names(vacuum, "tablename").toString());
		assertEquals(90, vacuum.get(0).getLong("vacuum_threshold"));
		assertEquals(1800, vacuum.get(0).getLong("dead_tuple"));
		// never analyzed first, two of them
		List<TagCountPack> analyze = inDb2("db_postgresql_old_analyze");
		assertEquals(2, analyze.size());
		assertEquals("pg4r_never", analyze.get(0).get("tablename").toString());
		// Of the second database's tables only pg4r_never and pg4r_other were never analyzed, so
		// both rows show 0.
		assertEquals(0, analyze.get(0).getLong("last_analyze"));
		assertEquals(0, analyze.get(1).getLong("last_analyze"));

		// above the bloat in bytes, or in ratio, nothing is listed
		packs.clear();
		// A 1 MiB floor that pg4r_bloat's bloat stays under.
		conf.table_bloat_bytes = 1024 * 1024;
		conf.index_bloat_ratio = 90;
		// A wider limit lets tables beyond the first through, pg4r_never among them.
		conf.autovacuum_list_limit = 50;
		o.init();
		o.process(DateUtil.currentTime());
		drain();
		assertEquals(0, inDb2("db_postgresql_table_bloat").size());
		assertEquals(0, inDb2("db_postgresql_index_bloat").size());
		assertTrue(names(inDb2("db_postgresql_autovacuum"), "tablename").contains("pg4r_never"));
	}

	@Test(timeout = 60000)
	public void perDatabaseLoop() throws Exception {
		// Filled by the PgDBStat1 run in setup.
		assertTrue(PgDBStat1.dats.contains("test") && PgDBStat1.dats.contains(DB2));
		// The postgres database is left out of the list, as the message skip_db names.
		assertFalse("skip_db", PgDBStat1.dats.contains("postgres"));

		new PgTables().process(DateUtil.currentTime());
		drain();
		Set<String> test = tables("db_postgresql_tables", "test", "tablename"), db2 = tables("db_postgresql_tables", DB2, "tablename");
		// Each database is read on its own connection, so each table appears only under its own
		// database.
		assertTrue(test.contains("pg4r_in_test") && !test.contains("pg4r_other"));
		// A sorted set, so the string is exact.
		assertEquals("[pg4r_bloat, pg4r_clean, pg4r_never, pg4r_other]", db2.toString());
		// The table created in postgres is never listed.
		assertEquals(0, tables("db_postgresql_tables", "postgres", "tablename").size());

		new PgDeadTuple().process(DateUtil.currentTime());
		drain();
		List<TagCountPack> dead = new ArrayList<TagCountPack>();
		for (TagCountPack t : packs.tagged("db_postgresql_deadtuple"))
			if (t.get("tablename").toString().startsWith("pg4r_"))
				dead.add(t);
		// pg4r_in_test plus the four tables of the second database; the twins do not exist yet.
		assertEquals(5, dead.size());
		for (TagCountPack t : dead)
			assertEquals(t.get("tablename").toString().equals("pg4r_in_test") ? "test" : DB2, t.get("datname").toString());

		// the inserts between two snapshots, each read on its own database's connection
		sql("test", "create schema pg4r_s", "create table pg4r_s.pg4r_twin(id int)", "create table pg4r_twin(id int)",
				"insert into pg4r_s.pg4r_twin select generate_series(1, 100)", "insert into pg4r_twin select generate_series(1, 50)");
		// 100 + 50 rows across the two twins.
		assertTrue(await("test", "select sum(n_tup_ins) = 150 from pg_stat_user_tables where relname = 'pg4r_twin'", 15000));
		long t0 = DateUtil.currentTime();
		PgUsedDML dml = new PgUsedDML();
		// First snapshot, at t0.
		dml.process(t0);
		// After the snapshot: 5 rows into pg4r_other, 3 into pg4r_in_test and 1 into the public
		// twin.
		sql(DB2, "insert into pg4r_other select g, 0 from generate_series(11, 15) g");
		sql("test", "insert into pg4r_in_test select generate_series(11, 13)", "insert into pg4r_twin values (51)");
		// Waits for the totals to show them: 10 + 5 = 15, 10 + 3 = 13 and 150 + 1 = 151.
		assertTrue(await(DB2, "select n_tup_ins = 15 from pg_stat_user_tables where relname = 'pg4r_other'", 15000));
		assertTrue(await("test", "select n_tup_ins = 13 from pg_stat_user_tables where relname = 'pg4r_in_test'", 15000));
		assertTrue(await("test", "select sum(n_tup_ins) = 151 from pg_stat_user_tables where relname = 'pg4r_twin'", 15000));
		// Only the second pass's packs are read.
		packs.clear();
		// The second call, two hours past t0, reports the differences from the first snapshot.
		dml.process(t0 + 2 * 3600000L);
		drain();
		assertEquals(5, dml("pg4r_other", DB2).getLong("n_tup_ins"));
		assertEquals(3, dml("pg4r_in_test", "test").getLong("n_tup_ins"));
		// Untouched since the snapshot, still listed with 0.
		assertEquals(0, dml("pg4r_bloat", DB2).getLong("n_tup_ins"));
		// a table of the same name in another schema keeps its own count
		Set<String> twins = new TreeSet<String>();
		for (TagCountPack t : packs.tagged("db_postgresql_used_dml"))
			if ("pg4r_twin".equals(t.get("relname").toString()))
				twins.add(t.get("schemaname") + "=" + t.getLong("n_tup_ins"));
		// Counts are kept per schema: the public twin gained 1 and pg4r_s none.
		assertEquals("[pg4r_s=0, public=1]", twins.toString());
	}

	/** Waits until every pack queued before this call has been read. */
	static void drain() throws InterruptedException {
		// Markers from earlier drains stay in packs until the next clear, so it waits for one more
		// than it has seen, e.g. 0 + 1 = 1 right after a clear.
		int n = packs.tagged("pg4-drained").size() + 1;
		TagCountPack marker = new TagCountPack();
		marker.category = "pg4-drained";
		// Goes through the same DataPackSender as the tasks' packs.
		DataPackSender.send(marker);
		assertTrue(packs.await("pg4-drained", n, 10000));
	}

	static DbRealCounterPack counterPack() {
		DbRealCounterPack p = new DbRealCounterPack();
		// Stamped now, as the tasks expect a current pack time.
		p.time = DateUtil.currentTime();
		return p;
	}

	/**
	 * Unlike the cycle test's helper, this one searches the second database's rows.
	 */
	static IntMapValue session(DbActiveSessionPack p, int pid) {
		for (IntMapValue r : p.get(DB2))
			if (r.getInt(DbActiveSessionPack.Pg.pid) == pid)
				return r;
		throw new AssertionError("no session " + pid);
	}

	static List<TagCountPack> inDb2(String category) {
		List<TagCountPack> out = new ArrayList<TagCountPack>();
		for (TagCountPack t : packs.tagged(category))
			if (DB2.equals(t.getTagString("datname")))
				out.add(t);
		return out;
	}

	/**
	 * A list keeps order and duplicates, so "[pg4r_bloat]" also proves exactly one row.
	 */
	static List<String> names(List<TagCountPack> list, String field) {
		List<String> out = new ArrayList<String>();
		for (TagCountPack t : list)
			out.add(t.get(field).toString());
		return out;
	}

	static Set<String> tables(String category, String db, String field) {
		Set<String> out = new TreeSet<String>();
		for (TagCountPack t : packs.tagged(category))
			if (db.equals(t.getTagString("datname")))
				out.add(t.get(field).toString());
		return out;
	}

	/**
	 * The first used-DML pack matching both the "dat" tag and relname.
	 */
	static TagCountPack dml(String table, String db) {
		for (TagCountPack t : packs.tagged("db_postgresql_used_dml"))
			if (db.equals(t.getTagString("dat")) && table.equals(t.get("relname").toString()))
				return t;
		// fail throws AssertionError, so callers never get null.
		fail("no used dml of " + db + "." + table);
		return null;
	}
}
