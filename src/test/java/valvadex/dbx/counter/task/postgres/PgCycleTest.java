/*
 * Runs the agent's count collector end to end against a local PostgreSQL and checks what reaches
 * the collector's queued packs. The single test first builds a second database and its tables. It
 * then has one session hold a row lock while sleeping and a second session block on that lock, and
 * only after that opens the collector and starts collecting. The real-time counters, session and
 * lock lists, query texts and the slow cycle's tagged packs are read back from collector.packs
 * through the small helpers below. Those helpers all read the collector field, so they only work
 * once the test has set it.
 */
package valvadex.dbx.counter.task.postgres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.counter.task.postgres.PgServer.await;
import static valvadex.dbx.counter.task.postgres.PgServer.connect;
import static valvadex.dbx.counter.task.postgres.PgServer.pid;
import static valvadex.dbx.counter.task.postgres.PgServer.query;
import static valvadex.dbx.counter.task.postgres.PgServer.sql;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import valvadex.dbx.net.OpenSession;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbLockInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSettingsPack;
import valvadex.lang.value.IntMapValue;
import valvadex.stub.Collector;

/**
 * The postgresql job through CountCollector as AgentBoot.init joins it, against the local server,
 * its packs going DataPackSender -> TcpRequestMgr -> Sender -> TcpSession to the collector
 * stand-in: a session holding a long query and a lock, another waiting on it, the fast cycles and
 * the slow one.
 */
public class PgCycleTest {
	/**
	 * A second database, so that per-database counters can be told apart from those of "test".
	 */
	static final String DB2 = "pg4_cycle_db";

	/**
	 * Set once the collector session is opened; every pack helper reads its packs.
	 */
	Collector collector;

	@Test(timeout = 120000)
	public void countersSessionsLocksAndTheSlowCycle() throws Exception {
		// Taken before the conf is written, so that tables_hour and pg_object_hour name the hour
		// this run falls in; the helper sleeps past a late minute 59 so the hour cannot roll over
		// first.
		int hour = PgServer.hourWithTimeToSpare();
		// long_run_session_sec=1 lets the blocked and sleeping sessions count as long running by
		// the time the counters are read.
		File home = PgServer.behindTheCheck("pg-cycle", "valvadex.server.host=127.0.0.1", "_counter_interval_force=1000",
				"long_run_session_sec=1", "tables_hour=" + hour, "tables_min_size=0", "pg_object_hour=" + hour, "pg_dml=true",
				"net_send_queue1_size=4096");
		// Clears what an aborted run may have left, otherwise create database would fail.
		dropAll();
		sql("postgres", "create database " + DB2);
		// With autovacuum off, the server never analyzes these tables on its own, so they stay in
		// the old-analyze list checked later.
		sql(DB2, "create table pg4c_items(id int primary key) with (autovacuum_enabled=false)",
				"insert into pg4c_items select generate_series(1, 10)");
		sql("test", "create table pg4c_orders(id int primary key, v text) with (autovacuum_enabled=false)",
				"insert into pg4c_orders select g, 'o' || g from generate_series(1, 10) g",
				"create table pg4c_lines(id int primary key, order_id int) with (autovacuum_enabled=false)",
				"insert into pg4c_lines select g, g from generate_series(1, 10) g");
		Connection holder = connect("test"), waiter = connect("test");
		int hp = pid(holder), wp = pid(waiter);
		try {
			// The holder's transaction stays open, so its row lock on id 1 outlives the update.
			holder.setAutoCommit(false);
			holder.createStatement().execute("update pg4c_orders set v = 'h' where id = 1");
			// The holder then sits in pg_sleep on its own thread, still holding the lock, and
			// counts as active and long running.
			PgServer.start(holder, "select pg_sleep(100)");
			PgServer.start(waiter, "update pg4c_orders set v = 'w' where id = 1");
			// The collector starts only once the server shows the waiter blocked, so its first
			// cycles already see the wait.
			assertTrue(await("test", "select wait_event_type = 'Lock' from pg_stat_activity where pid = " + wp, 15000));

			collector = OpenSession.toCollector(home);
			OpenSession.startCountCollector();

			// commits made on the second database while the cycles run are counted there
			assertTrue(awaitPacks(DbRealCounterPack.class, 1, 30000));
			// Packs already received are skipped; only counters arriving after the updates below
			// are summed.
			int before = of(DbRealCounterPack.class).size();
			// Each autocommitted update is one commit on the second database.
			for (int i = 0; i < 20; i++)
				sql(DB2, "update pg4c_items set id = id where id = 1");
			// and so is its first rollback, after a cycle that read none
			try {
				// Division by zero fails the statement and rolls its transaction back; the
				// exception is expected and dropped.
				sql(DB2, "select 1 / 0");
			} catch (SQLException e) {
			}
			long commits = 0, rollbacks = 0;
			// Re-sums from scratch on each 200 ms pass because packs keep arriving, and stops once
			// both thresholds are met or 30 s pass.
			for (long end = System.currentTimeMillis() + 30000; (commits < 20 || rollbacks < 1) && System.currentTimeMillis() < end; Thread.sleep(200)) {
				commits = rollbacks = 0;
				List<DbRealCounterPack> counters = of(DbRealCounterPack.class);
				for (int i = before; i < counters.size(); i++) {
					commits += counters.get(i).getLong(DB2, DbRealCounterPack.Pg.commit_count);
					rollbacks += counters.get(i).getLong(DB2, DbRealCounterPack.Pg.rollback_count);
				}
			}
			assertTrue("commits on " + DB2 + ": " + commits, commits >= 20);
			assertTrue("rollbacks on " + DB2 + ": " + rollbacks, rollbacks >= 1);

			// the counters are the server's own
			DbRealCounterPack last = lastOf(DbRealCounterPack.class);
			// Read under the "" key, the server-wide entry, not a database's.
			assertEquals(Long.parseLong(query("test", "show max_connections")), last.getLong("", DbRealCounterPack.max_connections));
			assertEquals(1, last.getLong("", DbRealCounterPack.Pg.lock_wait_sessions));
			assertTrue(last.getLong("test", DbRealCounterPack.Pg.total_sessions) >= 3);
			// The holder in pg_sleep and the waiter on its lock are both active, both have a wait
			// event and both are past the one-second limit.
			assertTrue(last.getLong("test", DbRealCounterPack.Pg.active_sessions) >= 2);
			assertTrue(last.getLong("test", DbRealCounterPack.Pg.long_running_sessions) >= 2);
			assertTrue(last.getLong("test", DbRealCounterPack.Pg.wait_sessions) >= 2);
			// Hit ratios are percentages, expected within (0, 100].
			for (int key : new int[] { DbRealCounterPack.Pg.blks_hit_ratio, DbRealCounterPack.Pg.table_hit_ratio,
					DbRealCounterPack.Pg.index_hit_ratio }) {
				long ratio = last.getLong("", key);
				assertTrue(ratio > 0 && ratio <= 100);
			}

			// both sessions with their SQL, and the lock between them
			DbActiveSessionPack sessions = lastOf(DbActiveSessionPack.class);
			IntMapValue h = session(sessions, hp), w = session(sessions, wp);
			// Query text travels separately as a TextPack keyed by hash; text() looks it up.
			assertTrue(text(h.getInt(DbActiveSessionPack.Pg.query_hash)).contains("pg_sleep"));
			assertTrue(text(w.getInt(DbActiveSessionPack.Pg.query_hash)).contains("update pg4c_orders set v"));
			// The waiter waits on the holder's transaction id, not on the row itself.
			assertEquals("transactionid", w.getText(DbActiveSessionPack.Pg.wait_event));
			IntMapValue lock = rows(lastOf(DbLockInfoPack.class)).get(0);
			assertEquals(hp, lock.getInt(DbLockInfoPack.Pg.holder_pid));
			assertEquals(wp, lock.getInt(DbLockInfoPack.Pg.waiter_pid));

			// the slow cycle: settings, index, tables, database sizes, PgObject and the DML per table
			assertTrue(awaitTagged("db_postgresql_used_dml", 3, 30000));
			assertTrue(awaitPacks(DbSettingsPack.class, 1, 30000));
			assertTrue(rows(lastOf(DbSettingsPack.class)).size() > 100);
			assertTrue(tagged("db_index").size() > 30);
			assertTrue(names("db_postgresql_tables", "test", "tablename").containsAll(setOf("pg4c_orders", "pg4c_lines")));
			assertTrue(names("db_postgresql_tables", DB2, "tablename").contains("pg4c_items"));
			Set<String> sized = new TreeSet<String>();
			// Database sizes carry the name in the "name" tag, not in "datname".
			for (TagCountPack s : tagged("dbsize"))
				sized.add(s.getTagString("name"));
			assertTrue(sized.containsAll(setOf("test", DB2)));
			assertTrue(names("db_postgresql_old_analyze", "test", "tablename").containsAll(setOf("pg4c_orders", "pg4c_lines")));
			Set<String> dml = new TreeSet<String>();
			// Used-DML packs use the "dat" tag and the "relname" field, unlike the tables
			// category's datname and tablename.
			for (TagCountPack d : tagged("db_postgresql_used_dml"))
				dml.add(d.getTagString("dat") + "." + d.get("relname"));
			assertTrue(dml.containsAll(setOf("test.pg4c_orders", "test.pg4c_lines", DB2 + ".pg4c_items")));
			assertEquals(0, collector.keyFrames.get());

			// with cloud watch on, the index's metric ids follow the fixed ones under their type "stat"
			assertTrue(QueuedPacks.cloudWatchStatIds(collector.packs, home, PgIndex2::new).containsValue("FreeableMemory"));
		} finally {
			// Both backends are ended first; the holder's open transaction would otherwise block
			// the drop table below.
			sql("postgres", "select pg_terminate_backend(" + hp + ")", "select pg_terminate_backend(" + wp + ")");
			PgServer.close(holder, waiter);
			dropAll();
		}
	}

	static void dropAll() throws Exception {
		// With (force), any session still connected to the database is terminated instead of
		// making the drop fail.
		sql("postgres", "drop database if exists " + DB2 + " with (force)");
		sql("test", "drop table if exists pg4c_orders, pg4c_lines");
	}

	<T extends Pack> List<T> of(Class<T> type) {
		// Packs of that type, in the order they reached the collector.
		return QueuedPacks.of(collector.packs, type);
	}

	<T extends Pack> T lastOf(Class<T> type) {
		// Throws IndexOutOfBoundsException when no pack of the type has arrived.
		List<T> all = of(type);
		return all.get(all.size() - 1);
	}

	List<TagCountPack> tagged(String category) {
		return QueuedPacks.tagged(collector.packs, category);
	}

	/**
	 * Returns false after timeoutMs; callers assert on it.
	 */
	boolean awaitPacks(Class<? extends Pack> type, int n, long timeoutMs) throws InterruptedException {
		return QueuedPacks.await(collector.packs, type, n, timeoutMs);
	}

	boolean awaitTagged(String category, int n, long timeoutMs) throws InterruptedException {
		return QueuedPacks.await(collector.packs, category, n, timeoutMs);
	}

	/**
	 * Keeps the rows whose datname tag matches, collecting one field into a sorted set.
	 */
	Set<String> names(String category, String datname, String field) {
		Set<String> out = new TreeSet<String>();
		for (TagCountPack t : tagged(category))
			if (datname.equals(t.getTagString("datname")))
				out.add(t.get(field).toString());
		return out;
	}

	/**
	 * Searches only the rows under "test" and fails the test if the pid is absent.
	 */
	static IntMapValue session(DbActiveSessionPack p, int pid) {
		for (IntMapValue r : p.get("test"))
			if (r.getInt(DbActiveSessionPack.Pg.pid) == pid)
				return r;
		throw new AssertionError("no session " + pid);
	}

	/**
	 * Searches every TextPack received so far and fails if the hash was never sent.
	 */
	String text(int hash) {
		for (TextPack p : of(TextPack.class))
			for (TextPack.TextRec r : p.records)
				if (r.hash == hash)
					return r.text;
		throw new AssertionError("no text for " + hash);
	}

	/** The rows a pack writes by database name (its "" entry), read back as the collector reads them. */
	static List<IntMapValue> rows(Pack pack) {
		// A null result fails the test here rather than in the caller.
		List<IntMapValue> out = QueuedPacks.rows((AbstractPack) pack, "");
		assertNotNull(out);
		return out;
	}

	/**
	 * Sorted, so containsAll checks ignore argument order.
	 */
	static Set<String> setOf(String... s) {
		Set<String> out = new TreeSet<String>();
		for (String x : s)
			out.add(x);
		return out;
	}
}
