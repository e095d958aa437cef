/*
 * Runs the Oracle job on rows the test supplies and checks the packs of two fast cycles, the slow
 * cycle and the sub tasks. Alert rules are written into the home, and the slow tasks are set to
 * the current hour so they run during the test. Once the packs arrive, the assertions go through
 * counters, the alert, sessions with their SQL, the lock, plans and binds, tablespaces and the
 * other slow tasks. Last, cloud watch is switched on, the statistic names are replaced and
 * OraIndex2 runs again to check the ids of its stat entries.
 */
package valvadex.dbx.counter.task.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbLockInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbTablesPack;
import valvadex.lang.pack.db.DbTablespacePack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.util.HashUtil;

/**
 * The Oracle job through CountCollector as AgentBoot.init joins it, on rows the test makes: two
 * fast cycles, the slow cycle and the sub tasks fed by the session list.
 */
public class OraCycleTest {

	@Test(timeout = 60000)
	public void countersSessionsLocksPlansBindsAndTablespaces() throws Exception {
		// The slow tasks run only in the configured hour, so it is taken with time to spare.
		int hour = hourWithTimeToSpare();
		// an alert rule that the session count (40) passes: critical at 35
		File home = Files.createTempDirectory("valvadex-ora").toFile();
		new File(home, "alert/oracle").mkdirs();
		// Warning at 30 and critical at 35 for total_sessions.
		Files.write(new File(home, "alert/oracle/alert.conf").toPath(), "total_sessions=30,35\n".getBytes());
		OraRows.behindTheCheck(home, "ora", 2002, "dbms=oracle", "db=ORCL", "db_ip=127.0.0.1", "db_port=1", "db_user=scott",
				"db_pwd=tiger", "_counter_interval_force=1000", "db_max_conn=8", "net_send_queue1_size=4096", "ora_unusable_index=true",
				"ora_invalid_object=true", "segments_hour=" + hour, "tables_hour=" + hour);
		// The pool holds six connections on the given rows; db records every query run so it can
		// be checked later.
		RowsConnection db = OraRows.oracle("19.3.0.0.0").pool("ORCL", 6);
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		// Two counter packs are needed for a growth figure, and the other two awaits wait for a
		// sub task and the slow cycle.
		assertTrue(packs.await(DbRealCounterPack.class, 2, 10000));
		assertTrue(packs.await("db_oracle_bind_save", 1, 10000));
		assertTrue(packs.await(DbTablesPack.class, 1, 10000));

		// counters: the first cycle reports 0, the second the growth since the first
		List<DbRealCounterPack> counters = packs.of(DbRealCounterPack.class);
		DbRealCounterPack first = counters.get(0), second = counters.get(1);
		int commits = HashUtil.hash("user commits");
		assertEquals(0, first.getLong("", commits));
		// Cumulative statistics are sent as growth, so the first cycle has none to report.
		assertEquals(30, second.getLong("", commits));
		assertEquals(31, second.getLong("", HashUtil.hash("logons current")));
		assertEquals(50, second.getLong("", HashUtil.hash("db file sequential read total waits")));
		assertEquals(40, second.getLong("", DbRealCounterPack.Oracle.total_sessions));
		assertEquals(1, second.getLong("", DbRealCounterPack.Oracle.lock_wait_sessions));
		assertEquals("(300 + 80 + 20) * 100 / (600 + 400)", 40, second.getLong("", DbRealCounterPack.cpu));
		TagCountPack counterTags = packs.tagged("db_oracle_counter").get(1);
		assertEquals(30, counterTags.getLong("user commits"));
		assertEquals(1, counterTags.getLong("lock_wait_sessions"));
		assertEquals(300, packs.tagged("db_oracle_wait_class").get(1).getLong("User I/O"));

		// the alert: raised once (critical with its warning), counted in the cycle's pack
		List<EventPack> events = packs.of(EventPack.class);
		// One alert gives two events: the critical one with its message, then one at level 20.
		assertEquals(2, events.size());
		assertEquals(30, events.get(0).level);
		assertEquals("total_sessions : 40", events.get(0).message);
		assertEquals(20, events.get(1).level);
		assertEquals(1, second.getLong("", DbRealCounterPack.fatal_count));

		// sessions with their SQL: the waiter's statement and its growth in logical reads
		DbActiveSessionPack sessions = packs.of(DbActiveSessionPack.class).get(1);
		assertEquals(2, sessions.get("").size());
		IntMapValue waiter = row(sessions, 45);
		assertEquals("UPDATE", waiter.getText(DbActiveSessionPack.Oracle.command));
		assertEquals("b2b2b2b2b2b2b", waiter.getText(DbActiveSessionPack.Oracle.sql_id));
		assertEquals(21, waiter.getInt(DbActiveSessionPack.Oracle.blocking_session));
		assertEquals(300, waiter.getLong(DbActiveSessionPack.Oracle.stat1));
		assertEquals(1300, waiter.getLong(DbActiveSessionPack.Oracle.stat1_sigma));
		// The statement's literals, in order, become the parameters, and the SQL text carries ? in
		// their place.
		assertEquals("100,7839", waiter.getText(DbActiveSessionPack.Oracle.sql_param));
		int sqlHash = waiter.getInt(DbActiveSessionPack.Oracle.sql_hash);
		assertEquals("update emp set sal = sal + ? where empno = ?", packs.text(sqlHash));
		assertEquals(1, row(sessions, 21).getInt(DbActiveSessionPack.Oracle.undo_blk));

		// the lock holder and waiter
		IntMapValue lock = QueuedPacks.rows(packs.of(DbLockInfoPack.class).get(0), "").get(0);
		assertEquals(45, lock.getInt(DbLockInfoPack.Oracle.waiter_pid));
		assertEquals(21, lock.getInt(DbLockInfoPack.Oracle.holder_pid));
		assertEquals("TX", lock.getText(DbLockInfoPack.Oracle.lock_type));

		// the waiter's plan and binds, saved by the sub tasks
		TagCountPack plan = packs.tagged("db_oracle_plan_save").get(0);
		assertEquals("3333", plan.getTagString("plan_hash_value"));
		assertEquals("[UPDATE STATEMENT, UPDATE, INDEX]", plan.get("operation").toString());
		assertEquals("[-1, 0, 1]", plan.get("parent_id").toString());
		// The plan query is bound with plan hash 3333 first.
		assertEquals("[3333, 2222, 0]", db.ran("from v$sql_plan").get(0).params.toString());
		TagCountPack bind = packs.tagged("db_oracle_bind_save").get(0);
		assertEquals("7839", bind.get("value_string").toString());
		assertEquals(1700000000000L, bind.getLong("last_captured"));
		assertEquals("[2222, 0]", db.ran("from v$sql_bind_capture").get(0).params.toString());

		// tablespace usage per file and per tablespace
		assertEquals(3, QueuedPacks.rows(packs.of(DbTablespacePack.class).get(0), "").size());
		TagCountPack users = null;
		for (TagCountPack t : packs.tagged("db_oracle_tablespace"))
			if ("ALL".equals(t.getTagString("datfile")) && "USERS".equals(t.getTagString("tablespace")))
				users = t;
		// The ALL row sums the USERS tablespace over its files.
		assertNotNull(users);
		assertEquals(150, users.getLong("size"));
		assertEquals(50, users.getLong("used"));

		// the other slow tasks, OraTables among them
		assertEquals(2, packs.tagged("db_oracle_tables").size());
		assertEquals("EMP", QueuedPacks.rows(packs.of(DbTablesPack.class).get(0), "").get(0).getText(DbTablesPack.table));
		assertEquals("[EMP]", packs.tagged("db_oracle_segments").get(0).get("segment_name").toString());
		assertEquals("P_BILL", packs.tagged("db_oracle_invalid_object").get(0).getTagString("object_name"));
		assertEquals("EMP_SAL_IX", packs.tagged("db_oracle_unusable_index").get(0).getTagString("index_name"));
		assertEquals("[Fixed Size, Database Buffers]", packs.tagged("db_oracle_sga").get(0).get("name").toString());
		assertTrue(packs.tagged("db_index").size() > 30);

		// with cloud watch on, the index's metric ids follow the highest statistic# under their type "stat"
		Files.write(new File(home, "valvadex.conf").toPath(), "cloud_watch=on\ncloud_watch_metrics=CPUUtilization,FreeableMemory\n"
				.getBytes(), StandardOpenOption.APPEND);
		// The appended lines take effect on the reload.
		Configure.getInstance().reload();
		// Only statistic# 0 and 6 remain, so the cloud watch metrics get ids above 6.
		db.on("statistic#,name,class from v$statname", table("statistic#,name,class", OraRows.r(0, "logons cumulative", 1),
				OraRows.r(6, "user commits", 1)));
		new File(home, "Index2Last.dat").delete();
		packs.clear();
		new OraIndex2().process(System.currentTimeMillis());
		// 2 + 1 + 37 + 2 = 42 db_index tags are awaited.
		assertTrue(packs.await("db_index", 2 + 1 + 37 + 2, 15000));
		Map<Long, String> stat = new HashMap<Long, String>();
		for (TagCountPack t : packs.tagged("db_index"))
			if ("stat".equals(t.getTagString("type")))
				assertNull(stat.toString(), stat.put(t.getLong("id"), t.get("name").toString()));
		// The two statistic names plus the two configured metrics make four.
		assertEquals(4, stat.size());
	}

	static IntMapValue row(DbActiveSessionPack p, int sid) {
		for (IntMapValue r : p.get(""))
			if (r.getInt(DbActiveSessionPack.Oracle.sid) == sid)
				return r;
		// Fails the test when the session is missing, rather than returning null.
		throw new AssertionError("no session " + sid);
	}

	/** The hour the test runs in, waiting out its last seconds so that it stays the hour. */
	static int hourWithTimeToSpare() throws InterruptedException {
		Calendar c = Calendar.getInstance();
		// The threshold is 30 s here. At 59:45 the test sleeps 61 - 45 = 16 s and reads the new
		// hour.
		if (c.get(Calendar.MINUTE) == 59 && c.get(Calendar.SECOND) > 30)
			Thread.sleep((61 - c.get(Calendar.SECOND)) * 1000L);
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
}
