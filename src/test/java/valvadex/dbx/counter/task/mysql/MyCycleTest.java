/*
 * Runs the whole mysql job against the local MariaDB and checks what reaches the collector. It
 * turns the server's slow log to a table and starts the job with a one second counter interval. It
 * then stages a holder session that keeps a row lock while it runs a four second query, and a
 * waiter blocked on that row. It polls the collector's packs for the lock, both sessions and a
 * counter pack of that cycle, then for the slow log row and the slow cycle's packs. The finally
 * block puts the server's log settings back and drops both tables, even when an assertion fails.
 */
package valvadex.dbx.counter.task.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import valvadex.dbx.counter.task.postgres.PgServer;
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
import valvadex.lang.pack.os.XosMySlowQueryPack;
import valvadex.lang.value.IntMapValue;
import valvadex.stub.Collector;
import valvadex.util.HashUtil;

/**
 * The mysql job (dbms=mariadb) through CountCollector as AgentBoot.init joins it, against the local
 * MariaDB, its packs going DataPackSender -> TcpRequestMgr -> Sender -> TcpSession to the collector
 * stand-in: a session running a long query while it holds a row lock, another waiting on it, the
 * slow log in a table, the fast cycles and the slow one.
 */
public class MyCycleTest {
	Collector collector;

	@Test(timeout = 120000)
	public void countersSessionsLocksSlowLogAndTheSlowCycle() throws Exception {
		// Near the end of an hour the test waits for the next one, because tables_hour below must
		// still be the current hour when the slow cycle runs: at 59:45 it sleeps 61 - 45 = 16 s
		// and starts at 00:01.
		Calendar c = Calendar.getInstance();
		if (c.get(Calendar.MINUTE) == 59 && c.get(Calendar.SECOND) > 20)
			Thread.sleep((61 - c.get(Calendar.SECOND)) * 1000L);
		// The hour is read again after the possible sleep. tables_min_row=0 lets tables with no
		// rows be reported, which the my_cycle_b check relies on.
		File home = PgServer.behindTheCheck(Files.createTempDirectory("my-cycle").toFile(), "my-cycle", 5005, 5050,
				"valvadex.server.host=127.0.0.1\ndbms=mariadb\ndb_ip=127.0.0.1\ndb_port=3306\ndb_user=root\ndb_pwd=\n"
				+ "db=test\ncypher_level=0\n_counter_interval_force=1000\nnet_send_queue1_size=4096\ntables_min_row=0\n"
				+ "tables_hour=" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "\n");

		Statement admin = MyMariaRulesTest.connect().createStatement();
		// The global slow log settings and the slow_log row count are read first so the finally
		// block can restore them.
		ResultSet rs = admin.executeQuery("select @@global.log_output, @@global.slow_query_log, @@global.long_query_time, "
				+ "(select count(*) from mysql.slow_log), @@max_connections");
		rs.next();
		// All three are kept as the server's own text so they can be pasted back into a SET
		// statement.
		String output = rs.getString(1), on = rs.getString(2), time = rs.getString(3);
		boolean empty = rs.getInt(4) == 0;
		long maxConnections = rs.getLong(5);
		Connection holder = null, waiter = null;
		try {
			admin.execute("create table if not exists my_cycle_a (id int primary key, v int) engine=innodb");
			admin.execute("replace into my_cycle_a values (1,1),(2,2)");
			admin.execute("create table if not exists my_cycle_b (id int primary key) engine=innodb");
			// Half a second is the threshold, so the 0.6 s, 4 s and other sleeps below all reach
			// the slow log table.
			admin.execute("set global log_output='TABLE', slow_query_log=1, long_query_time=0.5");
			holder = MyMariaRulesTest.connect();
			waiter = MyMariaRulesTest.connect();
			// This runs before the job starts, so the slow log already holds a row when the agent
			// first reads it.
			holder.createStatement().executeQuery("select sleep(0.6)").close();
			// Connection ids are what the lock and session rows carry, so they are the keys for
			// finding this test's sessions.
			long hp = MyMariaRulesTest.id(holder), wp = MyMariaRulesTest.id(waiter);

			collector = OpenSession.toCollector(home);
			OpenSession.startCountCollector();

			// the slow log is read from where it stood at the first reading on
			assertTrue(await(XosMySlowQueryPack.class, 1, 30000));
			holder.setAutoCommit(false);
			holder.createStatement().executeQuery("select * from my_cycle_a where id=1 for update").close();
			// The holder now both holds the lock and runs a query, so it shows up as an active
			// session with SQL rather than an idle one.
			start(holder, "select sleep(4)");
			// 30 s is longer than the holder's 4 s sleep, so the waiter stays blocked until the
			// rollback instead of timing out first.
			waiter.createStatement().execute("set innodb_lock_wait_timeout=30");
			// This returns only once the server reports a LOCK WAIT, so the job's next cycle can
			// see it.
			MyMariaRulesTest.blocked(waiter, "update my_cycle_a set v=v+1 where id=1");

			// the lock, both sessions with their SQL, and the server's own counters of that cycle
			IntMapValue lock = null, h = null, wr = null;
			DbRealCounterPack counter = null;
			// Polls every 200 ms for up to 15 s until all three are found. If time runs out, the
			// null values make the assertions below fail with a NullPointerException.
			for (long end = System.currentTimeMillis() + 15000; (lock == null || wr == null || counter == null)
					&& System.currentTimeMillis() < end; Thread.sleep(200)) {
				// Each pass overwrites lock with the first row of every lock pack, so the latest
				// pack wins.
				for (DbLockInfoPack p : of(DbLockInfoPack.class))
					lock = QueuedPacks.rows(p, "").get(0);
				for (DbActiveSessionPack p : of(DbActiveSessionPack.class)) {
					// Both sessions are taken from the same pack, so they come from one cycle.
					if (session(p, hp) != null && session(p, wp) != null) {
						h = session(p, hp);
						wr = session(p, wp);
					}
				}
				for (DbRealCounterPack p : of(DbRealCounterPack.class))
					if (p.getLong("", DbRealCounterPack.Mysql.lock_wait_sessions) == 1)
						counter = p;
			}
			assertEquals(hp, lock.getLong(DbLockInfoPack.Mysql.holder_pid));
			assertEquals(wp, lock.getLong(DbLockInfoPack.Mysql.waiter_pid));
			assertTrue(text(h.getInt(DbActiveSessionPack.Mysql.query_hash)).contains("sleep("));
			assertTrue(text(wr.getInt(DbActiveSessionPack.Mysql.query_hash)).contains("update my_cycle_a set v"));
			assertEquals(maxConnections, counter.getLong("", DbRealCounterPack.max_connections));
			// At least the admin, holder and waiter connections are open.
			assertTrue(counter.getLong("", HashUtil.hash("Threads_connected")) >= 3);
			assertTrue(counter.getLong("", DbRealCounterPack.Mysql.active_sessions) >= 2);

			// the long query from the slow log once it ended
			TagCountPack slow = null;
			// The row appears only after the 4 s query has ended, hence the longer 30 s wait.
			for (long end = System.currentTimeMillis() + 30000; slow == null && System.currentTimeMillis() < end; Thread.sleep(200))
				for (TagCountPack s : tagged("slowquery"))
					if ("select sleep(4)".equals(s.get("sql").toString()))
						slow = s;
			assertEquals(hp, slow.getLong("id"));
			// query_time is sent as text and must cover the whole 4 s sleep.
			assertTrue(Float.parseFloat(slow.get("query_time").toString()) >= 4);

			// the slow cycle: variables, index, tables and database sizes
			assertTrue(await(DbSettingsPack.class, 1, 10000));
			// The last settings pack must list over a hundred server variables.
			assertTrue(QueuedPacks.rows(lastOf(DbSettingsPack.class), "").size() > 100);
			assertTrue(tagged("db_index").size() > 100);
			Set<String> tables = new TreeSet<String>(), sized = new TreeSet<String>();
			for (TagCountPack p : tagged("db_mysql_tables"))
				tables.add(p.getTagString("schemaname") + "." + p.getTagString("table"));
			// The set's text is the failure message, so a missing table shows what was listed
			// instead.
			assertTrue(tables.toString(), tables.contains("test.my_cycle_a") && tables.contains("test.my_cycle_b")
					&& tables.contains("mysql.user"));
			for (TagCountPack p : tagged("dbsize"))
				sized.add(p.getTagString("name"));
			assertTrue(sized.toString(), sized.contains("test") && sized.contains("mysql"));
			assertEquals(0, collector.keyFrames.get());

			// with cloud watch on, the index's metric ids follow the status rows' under their type "stat"
			assertTrue(QueuedPacks.cloudWatchStatIds(collector.packs, home, MyIndex2::new).containsValue("FreeableMemory"));
		} finally {
			if (holder != null)
				holder.close();
			if (waiter != null)
				waiter.close();
			admin.execute("set global log_output='" + output + "', slow_query_log=" + on + ", long_query_time=" + time);
			// The slow log is truncated only if it was empty before, so rows the server had
			// earlier are kept.
			if (empty)
				admin.execute("truncate table mysql.slow_log");
			admin.execute("drop table if exists my_cycle_a, my_cycle_b");
			admin.getConnection().close();
		}
	}

	/** Runs sql on c in a thread of its own, then rolls back, as a session busy with a long query. */
	static void start(final Connection c, final String sql) {
		// The statement runs in its own thread so the caller can go on while the query is still
		// running.
		Thread t = new Thread() {
			public void run() {
				try {
					c.createStatement().executeQuery(sql).close();
					// Rolling back ends the transaction begun on the holder and frees its row
					// lock, which lets the waiter's update through.
					c.rollback();
				} catch (SQLException e) {
				}
			}
		};
		// A daemon thread does not keep the JVM alive if the query hangs; SQL errors are dropped.
		t.setDaemon(true);
		t.start();
	}

	<T extends Pack> List<T> of(Class<T> type) {
		return QueuedPacks.of(collector.packs, type);
	}

	<T extends AbstractPack> T lastOf(Class<T> type) {
		List<T> all = of(type);
		// Throws IndexOutOfBoundsException when no pack of that type has arrived, since the index
		// is then -1.
		return all.get(all.size() - 1);
	}

	List<TagCountPack> tagged(String category) {
		return QueuedPacks.tagged(collector.packs, category);
	}

	boolean await(Class<? extends Pack> type, int n, long timeoutMs) throws InterruptedException {
		return QueuedPacks.await(collector.packs, type, n, timeoutMs);
	}

	static IntMapValue session(DbActiveSessionPack p, long id) {
		// Sessions are grouped under the database name "test". When that group is absent or has no
		// row with that id, the result is null.
		for (int i = 0; p.get("test") != null && i < p.get("test").size(); i++)
			if (p.get("test").get(i).getLong(DbActiveSessionPack.Mysql.id) == id)
				return p.get("test").get(i);
		return null;
	}

	/** The text of a hash, which goes out with a later cycle's flush. */
	String text(int hash) throws InterruptedException {
		// Polls every 100 ms for up to 10 s, because the text of a hash arrives later than the
		// pack that uses it.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100))
			for (TextPack p : of(TextPack.class))
				for (TextPack.TextRec r : p.records)
					if (r.hash == hash)
						return r.text;
		// Failing here names the hash that never got its text.
		throw new AssertionError("no text for " + hash);
	}
}
