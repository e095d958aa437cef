/*
 * Calls the Tibero tasks' process methods directly, with pack times the test chooses, and checks
 * what each task sends through QueuedPacks and what SQL it ran through the RowsConnection log. The
 * rows, the pack capture and the session-cycle count are static: behindTheCheck sets them up once
 * and both tests share them. NAME_ASCENDING runs a_ on version 6 before b_, which answers
 * v$version as 5 and calls TibInfo.Init again. Calling on() with an existing fragment replaces its
 * answer, so b_ gets its own rows over the same pooled connections.
 */
package valvadex.dbx.counter.task.tibero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.counter.task.tibero.TibRows.r;
import static valvadex.dbx.dao.RowsConnection.table;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSqlStatPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

/**
 * The rules the Tibero tasks rest on, each task driven by its own process calls with the times the
 * test gives: the version branches (6 with its CPU column, then 5, whose query forms stay for the
 * life of the process, hence the order), the session deltas and CPU rates, the sql-stat sums and
 * their five-minute send, the tibero 5 read sums.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TibRulesTest {
	/**
	 * Shared so that b_ can answer queries again and both tests read one statement log.
	 */
	static RowsConnection db;
	static QueuedPacks packs;
	/**
	 * Counts session-list cycles over both tests: await counts every DbActiveSessionPack caught,
	 * so after a_'s three cycles the first cycle of b_ waits for the fourth.
	 */
	static int cycles;

	@BeforeClass
	public static void behindTheCheck() throws Exception {
		// The same settings as TibCycleTest, without the forced interval and tables hour; this
		// class never calls CountCollector, so each task runs only when a test calls it.
		OraRows.behindTheCheck("tib", 3003, "dbms=tibero", "db=tibero", "db_ip=127.0.0.1", "db_port=1", "db_user=sys",
				"db_pwd=tibero", "db_max_conn=8", "net_send_queue1_size=4096");
		db = TibRows.tibero("6", "FS07").pool("tibero", 4);
		packs = QueuedPacks.start(5000);
	}

	/**
	 * The time set on the pack is the cycle's time, which is how the test puts 5 s between cycles
	 * without waiting; the method returns the counter pack the task filled.
	 */
	static DbRealCounterPack cycle(TibActiveSessionList task, long time) throws InterruptedException {
		DbRealCounterPack p = new DbRealCounterPack();
		p.time = time;
		task.process(p);
		assertTrue(packs.await(DbActiveSessionPack.class, ++cycles, 5000));
		return p;
	}

	/**
	 * Index cycles - 1 is the session pack of the latest cycle.
	 */
	static IntMapValue lastSession(int sid) {
		return TibCycleTest.row(packs.of(DbActiveSessionPack.class).get(cycles - 1), sid);
	}

	/**
	 * Gives the text of the last statement run that contains fragment; if none has run, get(-1)
	 * throws IndexOutOfBoundsException.
	 */
	static String lastSql(String fragment) {
		List<RowsConnection.Query> q = db.ran(fragment);
		return q.get(q.size() - 1).sql;
	}

	@Test(timeout = 30000)
	public void a_tibero6SessionDeltasCpuAndSqlStatSums() throws Exception {
		// Built from PRODUCT_MAJOR 6, BUILD_NUMBER 199301 and STABLE_VERSION FS07 in TibRows.
		TibInfo.Init();
		assertEquals(6007, TibInfo.version);
		assertEquals("6.0.199301-FS07", DbInfo.dbVersion);
		long now = DateUtil.currentTime();
		long unit = DateUtil.getFiveMinUnit(now);
		// With under 20 s left in this five-minute unit, the test sleeps until 100 ms into the
		// next one, so the cycles at t + 5000 and t + 10000 both fall before nextUnit; with 12 s
		// left it sleeps 12.1 s.
		if (unit + DateUtil.MILLIS_PER_FIVE_MINUTE - now < 20000)
			Thread.sleep(unit + DateUtil.MILLIS_PER_FIVE_MINUTE - now + 100);
		TibActiveSessionList task = new TibActiveSessionList();
		long t = DateUtil.currentTime();
		// The third cycle, at nextUnit + 1000, is the first in a new unit, and it is the cycle
		// after which the sql stats are awaited.
		long nextUnit = DateUtil.getFiveMinUnit(t) + DateUtil.MILLIS_PER_FIVE_MINUTE;

		// The third and later runs get the empty table, so from the third cycle on no session is
		// listed.
		db.on("from v$session s", TibRows.sessions(9000, 20), TibRows.sessions(14000, 23), table(TibRows.SESSION_COLUMNS));
		cycle(task, t + 5000);
		String sql = lastSql("from v$session s");
		// Version 6 reads consumer_group and consumed_cpu_time. The query binds the lock holder's
		// sid, 66 from v$lock, which brings in holder 66 even though its status is READY, not
		// RUNNING.
		assertTrue(sql, sql.contains("consumer_group,consumed_cpu_time") && sql.contains("where status='RUNNING' or s.sid in (?)"));
		assertEquals("[66]", db.ran("from v$session s").get(0).params.toString());
		// With no earlier cycle, the first delta is 0.
		assertEquals(0, lastSession(77).getLong(DbActiveSessionPack.Tibero.stat1));

		DbRealCounterPack p = cycle(task, t + 10000);
		assertEquals(1, p.getLong("", DbRealCounterPack.Tibero.lock_wait_sessions));
		IntMapValue waiter = lastSession(77);
		// These are the deltas of v$sesstat: 180 - 100, 9 - 5 and 3 - 2.
		assertEquals(80, waiter.getLong(DbActiveSessionPack.Tibero.stat1));
		assertEquals(4, waiter.getLong(DbActiveSessionPack.Tibero.stat2));
		assertEquals(1, waiter.getLong(DbActiveSessionPack.Tibero.stat6));
		// The wait_time of 25 in the row is sent as 2.5.
		assertEquals("3 of CPU time over 5 s: 3 * 100 / 5", 60, waiter.getInt(DbActiveSessionPack.Tibero.cpuusage));
		assertEquals("2.5", waiter.get(DbActiveSessionPack.Tibero.wait_time).toString());
		// Both cycles fall in one five-minute unit, so no sql stat has been sent yet.
		assertEquals(0, packs.of(DbSqlStatPack.class).size());

		cycle(task, nextUnit + 1000);
		assertTrue(packs.await(DbSqlStatPack.class, 6, 5000));
		List<DbSqlStatPack> stats = packs.of(DbSqlStatPack.class);
		int sqlHash = waiter.getInt(DbActiveSessionPack.Tibero.sql_hash);
		// Tags 1 to 6 carry the same statement's sums, keyed first by nothing and then by session
		// 77's username, machine, program, module and OS user.
		String[] keys = { "", "TIBERO", "app07", "tbsql", "billing", "app" };
		for (int i = 0; i < 6; i++) {
			assertEquals(i + 1, stats.get(i).tag);
			IntMapValue s = QueuedPacks.sqlStat(stats.get(i), keys[i], sqlHash);
			assertEquals("q7q7q7q7q7q7q", s.getText(DbSqlStatPack.Tibero.sql_id));
			// sql_elapse_max, 14, matches the waiter's sql_et of 14000 ms in its last running
			// cycle.
			assertEquals("two cycles of 5 s", 10, s.getInt(DbSqlStatPack.Tibero.sql_elapse));
			assertEquals("waiting on a lock in both", 10, s.getInt(DbSqlStatPack.Tibero.sql_elapse_wait));
			assertEquals(14, s.getInt(DbSqlStatPack.Tibero.sql_elapse_max));
			assertEquals(1, s.getInt(DbSqlStatPack.Tibero.sql_execute_cnt));
			assertEquals(80, s.getLong(DbSqlStatPack.Tibero.stat1));
			assertEquals(4, s.getLong(DbSqlStatPack.Tibero.stat2));
			assertEquals("block updates", 1, s.getLong(DbSqlStatPack.Tibero.stat5));
		}
	}

	@Test(timeout = 30000)
	public void b_tibero5QueriesAndReadSums() throws Exception {
		// These replace every turn of their fragments; the new v$version has no PRODUCT_NAME row
		// and a blank STABLE_VERSION.
		db.on("from v$version", table("name,value", r("PRODUCT_MAJOR", "5"), r("PRODUCT_MINOR", "SP1"),
				r("BUILD_NUMBER", "80000"), r("STABLE_VERSION", "")));
		// The Tibero 5 stat names come from a connect by query; stat# 3, consistent block gets,
		// becomes lr1idx.
		db.on("connect by level<=8", table("stat#,name", r(1, "block disk read"), r(2, "multi block disk read - blocks"),
				r(3, "consistent block gets"), r(4, "consistent multi gets - blocks")));
		TibInfo.Init();
		assertEquals(5100, TibInfo.version);
		assertEquals(3, TibInfo.lr1idx);

		// the session list: its tibero 5 queries, the block gets and disk reads summed per session
		db.on("name in ('consistent block gets'", table("stat#,name", r(3, "consistent block gets"),
				r(4, "consistent multi gets - blocks"), r(1, "block disk read"), r(2, "multi block disk read - blocks"),
				r(12, "execute count")));
		// CPU is given as 30000 and then 60000; with 5 s between cycles, the check below gets
		// 30000 / 100 / 5 = 60.
		db.on("from v$session s", TibRows.sessions(9000, 30000), TibRows.sessions(14000, 60000));
		// Version 5 keys session stats by tid; the waiter's block gets (stat# 3 and 4) and disk
		// reads (1 and 2) are summed per cycle.
		db.on("tid,stat#,value from v$sesstat",
				table("tid,stat#,value", r(77, 3, 100), r(77, 4, 50), r(77, 1, 7), r(77, 2, 3)),
				table("tid,stat#,value", r(77, 3, 160), r(77, 4, 60), r(77, 1, 9), r(77, 2, 4)));
		TibActiveSessionList task = new TibActiveSessionList();
		task.init();
		long t = DateUtil.currentTime();
		cycle(task, t + 5000);
		String sql = lastSql("from v$session s");
		// The version 5 forms: CPU comes from o.cputime, no %s is left unfilled, the lock waiter
		// comes from thr_id, and the stat# list has 0 in its unused places.
		assertTrue(sql, sql.contains("o.cputime") && sql.contains("where status='RUNNING' or s.sid in (?)"));
		assertFalse(sql.contains("%s"));
		assertTrue(lastSql("from v$lock l1").contains("l1.thr_id waiter_sid"));
		assertTrue(lastSql("from v$sesstat").contains("stat# in (3,4,0,0,0,0, 1,2, 12,"));
		cycle(task, t + 10000);
		IntMapValue waiter = lastSession(77);
		assertEquals("block gets 160 + 60 after 100 + 50", 70, waiter.getLong(DbActiveSessionPack.Tibero.stat1));
		assertEquals("disk reads 9 + 4 after 7 + 3", 3, waiter.getLong(DbActiveSessionPack.Tibero.stat2));
		assertEquals("30000 of CPU time over 5 s: 30000 / 100 / 5", 60,
				waiter.getInt(DbActiveSessionPack.Tibero.cpuusage));
		assertEquals(HashUtil.hash("update t set a = ? where id = ?"), waiter.getInt(DbActiveSessionPack.Tibero.sql_hash));

		// the system counters: logical and physical reads summed from the tibero 5 statistics
		db.on("name in ('block disk read'", table("stat#,name", r(1, "block disk read"),
				r(2, "multi block disk read - blocks"), r(3, "consistent block gets"), r(4, "consistent multi gets - blocks")));
		// Logical reads are stat# 3 + 4: (330 + 410) - (300 + 400) = 40. Physical reads are 1 + 2:
		// (15 + 22) - (10 + 20) = 7. Consistent block gets alone give 330 - 300 = 30.
		db.on("stat#,value from v$sysstat where stat# in", table("stat#,value", r(1, 10), r(2, 20), r(3, 300), r(4, 400)),
				table("stat#,value", r(1, 15), r(2, 22), r(3, 330), r(4, 410)));
		db.on("select id,name,value from v$osstat2", table("id,name,value", r(1, "CPUS", 4), r(2, "IDLE_CPU_TIME", 1000),
				r(3, "BUSY_CPU_TIME", 500), r(4, "USER_CPU_TIME", 400)));
		db.on("select id,value from v$osstat2 where id in", table("id,value", r(2, 1150), r(3, 550), r(4, 440)));
		TibDBStat stat = new TibDBStat();
		DbRealCounterPack p = null;
		// Two process calls 5 s apart; the second pack holds the deltas.
		for (long time = t; time <= t + 5000; time += 5000) {
			p = new DbRealCounterPack();
			p.time = time;
			stat.process(p);
		}
		assertEquals(40, p.getLong("", HashUtil.hash("logical reads")));
		assertEquals(7, p.getLong("", HashUtil.hash("physical reads")));
		assertEquals(30, p.getLong("", HashUtil.hash("consistent block gets")));
		p = new DbRealCounterPack();
		// One call is enough: the name query's values 1000, 500 and 400 are the earlier sample.
		// Idle grows by 150 and busy by 50, so busy is 50 of 200 = 25, and user grows by 40, 40 of
		// 200 = 20.
		new TibOSStat().process(p);
		assertEquals("busy 50 of 200", 25, p.getLong("", DbRealCounterPack.cpu));
		assertEquals(20, p.getLong("", DbRealCounterPack.user_cpu));
		// Only ids 2, 3 and 4, the ones the name query answered, are asked for.
		assertTrue(lastSql("from v$osstat2 where id in").endsWith("in (2,3,4)"));
	}
}
