/*
 * Checks the mysql tasks one by one against the local MariaDB, calling each task's process
 * directly instead of through the collector. The class setup rewrites the agent's configuration,
 * starts collecting sent packs, records the server's slow log settings, switches the log to a
 * table with a 0.2 s threshold and creates my_rules_t. Tests then stage lock waits and deadlocks
 * between real connections, and feed a written InnoDB status report to the parser. The class
 * teardown restores the settings and drops the table. Tests that change the configuration through
 * conf set it back to the base lines in a finally block.
 */
package valvadex.dbx.counter.task.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.os.XosMySlowQueryPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;

/**
 * The rules of the mysql tasks on the local MariaDB (127.0.0.1:3306, root, database test): its
 * branch, lock waits, InnoDB deadlock reports (and MySQL's form of them), the slow log in a table,
 * and a refused password.
 */
public class MyMariaRulesTest {
	static final String URL = "jdbc:mysql://127.0.0.1:3306/test";
	/**
	 * Shared by every test. Tests that need only their own packs call clear() first.
	 */
	static QueuedPacks packs;
	/**
	 * Created once and reused, because the configuration keeps reading from its first home.
	 */
	static File home;
	/**
	 * Counts the rewrites so that each one gets a later modification time.
	 */
	static int edits;
	/**
	 * Null until setUp has read the settings, and teardown then skips the restore.
	 */
	static String restore;
	/**
	 * True when the server's slow log was empty before the tests, so teardown can empty it again.
	 */
	static boolean slowLogWasEmpty;

	/** The slow log goes to its table before the agent's first connection: the setting is also a session one. */
	@BeforeClass
	public static void setUp() throws Exception {
		conf("");
		packs = QueuedPacks.start(10000);
		Statement s = connect().createStatement();
		ResultSet rs = s.executeQuery("select @@global.log_output, @@global.slow_query_log, @@global.long_query_time, "
				+ "(select count(*) from mysql.slow_log)");
		rs.next();
		// The old values are kept as a ready SET statement for tearDown.
		restore = "set global log_output='" + rs.getString(1) + "', slow_query_log=" + rs.getString(2) + ", long_query_time="
				+ rs.getString(3);
		slowLogWasEmpty = rs.getInt(4) == 0;
		// 0.2 s is under the 0.3 s and 0.31 s sleeps of the slow log test, so both are logged.
		s.execute("set global log_output='TABLE', slow_query_log=1, long_query_time=0.2");
		s.execute("create table if not exists my_rules_t (id int primary key, v int) engine=innodb");
		// REPLACE resets the two rows to their starting values even if a previous run left them
		// changed.
		s.execute("replace into my_rules_t values (1,1),(2,2)");
		s.getConnection().close();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		Statement s = connect().createStatement();
		// Runs only if setUp got as far as reading the settings.
		if (restore != null)
			s.execute(restore);
		// Truncates only if the slow log was empty before the run, so older rows survive.
		if (slowLogWasEmpty)
			s.execute("truncate table mysql.slow_log");
		s.execute("drop table if exists my_rules_t");
		s.getConnection().close();
	}

	/** Configure keeps its first home: the file is rewritten there, with a newer time each time. */
	static void conf(String more) throws Exception {
		if (home == null)
			home = Files.createTempDirectory("myrules").toFile();
		File f = new File(home, "valvadex.conf");
		FileWriter w = new FileWriter(f);
		// These base lines always come first; more adds or overrides keys for one test.
		w.write("dbms=mariadb\ndb=test\ndb_ip=127.0.0.1\ndb_port=3306\ndb_user=root\n" + more);
		w.close();
		// Each rewrite is dated a further second ahead: the first edit gets now + 1000 ms, the
		// second now + 2000 ms. That makes every rewrite look newer than the last, even within the
		// same second.
		f.setLastModified(System.currentTimeMillis() + 1000 * ++edits);
		SystemX.setProperty("valvadex.home", home.getPath());
		// The reload makes the new file take effect at once.
		Configure.getInstance().reload();
	}

	static Connection connect() throws SQLException {
		// Root with an empty password on the test database.
		return DriverManager.getConnection(URL, "root", "");
	}

	static long id(Connection c) throws SQLException {
		// The id the server gives this connection, which appears in lock, session and slow log
		// rows.
		ResultSet rs = c.createStatement().executeQuery("select connection_id()");
		rs.next();
		return rs.getLong(1);
	}

	/** Runs sql on c in a thread of its own, as a blocked session would; errors are ignored. */
	static Thread blocked(final Connection c, final String sql) throws Exception {
		// Unlike start in MyCycleTest, this thread is not a daemon, so callers join it once the
		// lock is gone.
		Thread t = new Thread() {
			public void run() {
				try {
					c.createStatement().execute(sql);
				} catch (SQLException e) {
				}
			}
		};
		t.start();
		// InnoDB refreshes what innodb_trx shows only when it was last read over 0.1 s before
		Connection check = connect();
		try {
			// Polls every 250 ms for up to 10 s on a separate connection. It counts any
			// transaction in LOCK WAIT on the server, not only this one.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(250)) {
				ResultSet rs = check.createStatement().executeQuery(
						"select count(*) from information_schema.innodb_trx where trx_state='LOCK WAIT'");
				if (rs.next() && rs.getInt(1) > 0)
					return t;
			}
		} finally {
			check.close();
		}
		// Reached only when no lock wait showed up within 10 s.
		throw new AssertionError("no lock wait on the server: " + sql);
	}

	@Test
	public void mariadbBranchListsTheLockHolderAndItsWaiter() throws Exception {
		MyInfo.Init();
		// 2 is what Init sets on this MariaDB server.
		assertEquals(2, MyInfo.myMaria);
		String[] v = MyInfo.dbVersion.split("[.-]");
		// The version is packed as major * 10000 + minor * 100 + patch. For example,
		// "10.6.12-MariaDB" splits on dots and dashes into 10, 6 and 12, giving 100612.
		assertEquals(Integer.parseInt(v[0]) * 10000 + Integer.parseInt(v[1]) * 100 + Integer.parseInt(v[2]), MyInfo.version);

		Connection holder = connect(), waiter = connect();
		long holderId = id(holder), waiterId = id(waiter);
		Thread t = null;
		try {
			holder.setAutoCommit(false);
			// With autocommit off, the holder keeps the row lock on id=1 until the rollback in
			// finally.
			holder.createStatement().executeQuery("select * from my_rules_t where id=1 for update").close();
			// 20 s is below the 25 s join in finally, so the waiter's thread ends either way.
			waiter.createStatement().execute("set innodb_lock_wait_timeout=20");
			t = blocked(waiter, "update my_rules_t set v=v+1 where id=1");

			DbRealCounterPack p = new DbRealCounterPack();
			p.time = DateUtil.currentTime();
			// The task writes the lock wait count into p and sends its packs to the collector.
			new MyActiveSessionList().process(p);

			assertEquals(1, p.getLong("", DbRealCounterPack.Mysql.lock_wait_sessions));
			assertTrue(packs.await("db_mysql_lockinfo", 1, 5000));
			TagCountPack lock = packs.tagged("db_mysql_lockinfo").get(0);
			assertEquals(holderId, ((ListValue) lock.get("holder_pid")).getLong(0));
			assertEquals(waiterId, ((ListValue) lock.get("waiter_pid")).getLong(0));
			// The waiter's state and table come as lists with one entry per lock row.
			assertEquals("LOCK WAIT", ((ListValue) lock.get("waiter_state")).getString(0));
			assertEquals("`test`.`my_rules_t`", ((ListValue) lock.get("waiter_table")).getString(0));

			// the idle holder is listed beside the running sessions, from MariaDB's processlist
			assertTrue(packs.await(DbActiveSessionPack.class, 1, 5000));
			IntMapValue h = null, w = null;
			for (IntMapValue row : packs.of(DbActiveSessionPack.class).get(0).get("test")) {
				if (row.getLong(DbActiveSessionPack.Mysql.id) == holderId)
					h = row;
				if (row.getLong(DbActiveSessionPack.Mysql.id) == waiterId)
					w = row;
			}
			// The holder is idle with an open transaction, so its command is the code of Sleep.
			assertEquals(new DbActiveSessionPack.MyCommand().getCommandByte("Sleep"), h.getInt(DbActiveSessionPack.Mysql.command));
			// The literals of "v=v+1 where id=1", in order, become the parameters "1,1".
			assertEquals("1,1", w.getText(DbActiveSessionPack.Mysql.query_param));
			assertTrue(w.containsKey(DbActiveSessionPack.Mysql.max_memory_used));
		} finally {
			// The rollback frees the row, and the waiter's update then runs before its thread is
			// joined.
			holder.rollback();
			if (t != null)
				t.join(25000);
			holder.close();
			waiter.close();
		}
	}

	/** The agent's own session runs the processlist select, its marker at characters 10 to 20. */
	@Test
	public void ownSessionIsLeftOutWhenAskedTo() throws Exception {
		// The option is on only for this test; finally rewrites the base configuration.
		conf("skip_valvadex_session=on\n");
		try {
			MyInfo.Init();
			// Clearing first makes the pack read below the one this call sent.
			packs.clear();
			DbRealCounterPack p = new DbRealCounterPack();
			p.time = DateUtil.currentTime();
			new MyActiveSessionList().process(p);

			// Init must have found the agent's own session id for it to be left out.
			assertTrue(DbInfo.skip_sidL > 0);
			assertTrue(packs.await(DbActiveSessionPack.class, 1, 5000));
			List<IntMapValue> rows = packs.of(DbActiveSessionPack.class).get(0).get("test");
			// A missing "test" group passes as well, since no row can then be the agent's.
			for (int i = 0; rows != null && i < rows.size(); i++)
				assertTrue(rows.get(i).getLong(DbActiveSessionPack.Mysql.id) != DbInfo.skip_sidL);
		} finally {
			packs.clear();
			conf("");
		}
	}

	@Test
	public void innodbStatusGivesTheDeadlockOfMariadbAndOfMysql() throws Exception {
		Connection a = connect(), b = connect();
		try {
			// Each connection takes one row, then asks for the other's: a takes id=1 then waits
			// for id=2 in a thread, and b takes id=2 then asks for id=1, which closes the cycle.
			a.setAutoCommit(false);
			b.setAutoCommit(false);
			a.createStatement().executeUpdate("update my_rules_t set v=10 where id=1");
			b.createStatement().executeUpdate("update my_rules_t set v=20 where id=2");
			Thread t = blocked(a, "update my_rules_t set v=10 where id=2");
			try {
				// InnoDB rolls back one of the two, and either may be chosen, so b's error is
				// ignored.
				b.createStatement().executeUpdate("update my_rules_t set v=20 where id=1");
			} catch (SQLException e) {
			}
			t.join(10000);

			DbRealCounterPack p = new DbRealCounterPack();
			p.time = DateUtil.currentTime();
			new MyInnodbStatus().process(p);
			// The status is read after both transactions have met, so it reports this one
			// deadlock.
			assertEquals(1, p.getLong("", DbRealCounterPack.Mysql.deadlock_sessions));
			assertTrue(packs.await("db_mysql_deadlock", 1, 5000));
			TagCountPack d = packs.tagged("db_mysql_deadlock").get(0);
			// Thread ids and queries are compared as sets because the report's order of the two
			// transactions is not fixed.
			assertEquals(new HashSet<String>(Arrays.asList("" + id(a), "" + id(b))),
					new HashSet<String>(Arrays.asList(d.get("thread_id1").toString(), d.get("thread_id2").toString())));
			assertEquals(new HashSet<String>(Arrays.asList("update my_rules_t set v=10 where id=2",
					"update my_rules_t set v=20 where id=1")), new HashSet<String>(Arrays.asList(
							d.get("query1").toString().trim(), d.get("query2").toString().trim())));
		} finally {
			a.rollback();
			b.rollback();
			a.close();
			b.close();
		}

		String mysql = "------------------------\nLATEST DETECTED DEADLOCK\n------------------------\n"
				+ "2024-05-02 10:15:30 0x7f8a1c0f2700\n*** (1) TRANSACTION:\n"
				+ "TRANSACTION 2078, ACTIVE 9 sec starting index read\nmysql tables in use 1, locked 1\n"
				+ "LOCK WAIT 3 lock struct(s), heap size 1128, 2 row lock(s)\n"
				+ "MySQL thread id 9, OS thread handle 140226373936896, query id 27 localhost root updating\n"
				+ "UPDATE t SET v = 1 WHERE id = 2\n\n*** (1) HOLDS THE LOCK(S):\nRECORD LOCKS space id 2\n"
				+ "*** (1) WAITING FOR THIS LOCK TO BE GRANTED:\nRECORD LOCKS space id 2\n\n*** (2) TRANSACTION:\n"
				+ "TRANSACTION 2079, ACTIVE 5 sec starting index read\nmysql tables in use 1, locked 1\n"
				+ "MySQL thread id 10, OS thread handle 140226373637888, query id 28 10.0.0.7 app updating\n"
				+ "UPDATE t SET v = 2 WHERE id = 1\n\n*** (2) HOLDS THE LOCK(S):\nRECORD LOCKS space id 2\n"
				+ "*** WE ROLL BACK TRANSACTION (2)\n------------\nTRANSACTIONS\n";
		packs.clear();
		DbRealCounterPack p = new DbRealCounterPack();
		// The parser returns the number of new deadlocks, here 1, and sends the tag pack.
		assertEquals(1, new MyInnodbStatus().ParseInnodbStatus(mysql, p));
		assertTrue(packs.await("db_mysql_deadlock", 1, 5000));
		TagCountPack d = packs.tagged("db_mysql_deadlock").get(0);
		// The time is the report's date without the thread handle that follows it.
		assertEquals("2024-05-02 10:15:30", d.get("dead_lock_time").toString());
		assertEquals("10", d.get("thread_id2").toString());
		assertEquals("app", d.get("user2").toString());
		assertEquals("UPDATE t SET v = 1 WHERE id = 2", d.get("query1").toString().trim());
		// the same report read again is no new deadlock
		assertEquals(0, new MyInnodbStatus().ParseInnodbStatus(mysql, p));
		assertEquals(0, p.getLong("", DbRealCounterPack.Mysql.deadlock_sessions));
	}

	@Test
	public void slowLogTableIsReadFromWhereItStood() throws Exception {
		Connection c = connect();
		try {
			// This query passes the 0.2 s threshold before the task's first read, so it must not
			// be reported.
			c.createStatement().executeQuery("select sleep(0.3)").close();
			MyInfo.Init();
			// 2 is what Init sets with log_output at TABLE, as setUp left it.
			assertEquals(2, MyInfo.slowLogOutput);

			MySlowQueryLog task = new MySlowQueryLog();
			DbRealCounterPack p = new DbRealCounterPack();
			p.time = DateUtil.currentTime();
			// The first round of calls sets where reading starts. The round after the 0.31 s query
			// must pick that query up.
			for (int i = 0; i < 7; i++)
				task.process(p);
			c.createStatement().executeQuery("select sleep(0.31)").close();
			for (int i = 0; i < 7; i++)
				task.process(p);

			assertTrue(packs.await(XosMySlowQueryPack.class, 2, 5000));
			TagCountPack slow = null;
			for (TagCountPack t : packs.tagged("slowquery")) {
				// Any tag carrying the first query means rows before the starting point were read.
				assertFalse("read before it stood", "select sleep(0.3)".equals(t.get("sql").toString()));
				if ("select sleep(0.31)".equals(t.get("sql").toString()))
					slow = t;
			}
			// The user is as the server logs it, with the account in brackets.
			assertEquals("root[root]", slow.get("user").toString());
			assertEquals("test", slow.get("schema").toString());
			assertEquals(id(c), slow.getLong("id"));
			// The logged time is the failure message.
			assertTrue(slow.get("query_time").toString(), Float.parseFloat(slow.get("query_time").toString()) >= 0.3f);
		} finally {
			c.close();
		}
	}

	@Test
	public void refusedPasswordIsAnAccountError() throws Exception {
		// Only the password changes; the assertion below shows the configuration took the new
		// file.
		conf("db_pwd=wrong\n");
		assertEquals("wrong", Configure.getInstance().db_pwd);
		try {
			// The counter is compared with its value before, because other tests may already have
			// raised it.
			int before = ConnectionMaker.accountErrCnt;
			packs.clear();
			// A refused login makes openConnection return null instead of throwing.
			assertNull(ConnectionMaker.openConnection("mysql"));
			assertEquals(before + 1, ConnectionMaker.accountErrCnt);
			assertEquals("MAG-502", ConnectionMaker.status);
			// Clearing the packs before means the first event is the one from this failed connect.
			assertTrue(packs.await(EventPack.class, 1, 5000));
			List<EventPack> events = packs.of(EventPack.class);
			assertEquals("DB Connection FAILED. Invaild username or password.", events.get(0).message);
		} finally {
			conf("");
		}
	}
}
