/*
 * Runs the Tibero collection end to end on the rows TibRows makes and checks the packs it sends.
 * The settings go in through OraRows.behindTheCheck, six connections go into the pool under the
 * name "tibero", and QueuedPacks starts catching sent packs; only then is
 * CountCollector.getInstance called. The test waits for two real-counter packs and the tables
 * pack. It then reads each kind of pack by its place in send order: index 0 is the first cycle and
 * index 1 the second. The second cycle's values are the growth between the two turns that each
 * TibRows query answers with.
 */
package valvadex.dbx.counter.task.tibero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbLockInfoPack;
import valvadex.lang.pack.db.DbNamePack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSettingsPack;
import valvadex.lang.pack.db.DbSgaPack;
import valvadex.lang.pack.db.DbTablesPack;
import valvadex.lang.pack.db.DbTablespacePack;
import valvadex.lang.pack.db.DbWaitClassPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.HashUtil;

/**
 * The Tibero job through CountCollector as AgentBoot.init joins it, on rows the test makes (the
 * driver is loaded by name and not served): two fast cycles and the slow cycle.
 */
public class TibCycleTest {

	@Test(timeout = 60000)
	public void countersSessionsLocksWaitsAndTablespaces() throws Exception {
		// In the last 30 seconds of an hour the test sleeps past the hour, so the hour read next,
		// which goes into tables_hour, does not roll over while the cycles run; at 10:59:45 it
		// sleeps (61 - 45) = 16 s and wakes at 11:00:01.
		Calendar c = Calendar.getInstance();
		if (c.get(Calendar.MINUTE) == 59 && c.get(Calendar.SECOND) > 30)
			Thread.sleep((61 - c.get(Calendar.SECOND)) * 1000L);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The same settings as TibRulesTest, plus _counter_interval_force=1000 and tables_hour set
		// to the current hour.
		OraRows.behindTheCheck("tib", 3003, "dbms=tibero", "db=tibero", "db_ip=127.0.0.1", "db_port=1", "db_user=sys",
				"db_pwd=tibero", "_counter_interval_force=1000", "db_max_conn=8", "net_send_queue1_size=4096",
				"tables_hour=" + hour);
		TibRows.tibero("6", "FS07").pool("tibero", 6);
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		// The tables pack is sent by the slow cycle; each wait allows up to 10 s.
		assertTrue(packs.await(DbRealCounterPack.class, 2, 10000));
		assertTrue(packs.await(DbTablesPack.class, 1, 10000));

		// counters: the first cycle reports 0, the second the growth since the first
		List<DbRealCounterPack> counters = packs.of(DbRealCounterPack.class);
		// Counter values are keyed by the hash of the statistic name under the empty key. In
		// TibRows, stat# 10 (logical reads) goes from 500 to 700 in v$sysstat, so the second cycle
		// reports 700 - 500 = 200.
		int logicalReads = HashUtil.hash("logical reads");
		assertEquals(0, counters.get(0).getLong("", logicalReads));
		DbRealCounterPack second = counters.get(1);
		assertEquals(200, second.getLong("", logicalReads));
		// User commits go from 1000 to 1040 and WE_WLOCK_TX total waits from 10 to 14 in
		// v$system_event, giving 40 and 4; the session count 20 and lock waiter count 1 match
		// tot_sess_cnt and wait_sess_cnt in the session count row.
		assertEquals(40, second.getLong("", HashUtil.hash("the number of user commits performed")));
		assertEquals(4, second.getLong("", HashUtil.hash("WE_WLOCK_TX total waits")));
		assertEquals(20, second.getLong("", DbRealCounterPack.Tibero.total_sessions));
		assertEquals(1, second.getLong("", DbRealCounterPack.Tibero.lock_wait_sessions));
		// BUSY_TIME grows from 500 to 540 and IDLE_TIME from 1000 to 1060, so busy is 40 of 100
		// ticks, that is 40.
		assertEquals("40 busy of 100", 40, second.getLong("", DbRealCounterPack.cpu));

		// sessions with their SQL
		DbActiveSessionPack sessions = packs.of(DbActiveSessionPack.class).get(1);
		assertEquals(2, sessions.get("").size());
		IntMapValue waiter = row(sessions, 77);
		assertEquals("q7q7q7q7q7q7q", waiter.getText(DbActiveSessionPack.Tibero.sql_id));
		// The sql_et of 14000 ms in the second turn is reported as 14. stat1 is logical reads
		// grown from 100 to 180 since the first cycle, and stat1_sigma is the running total, 180.
		assertEquals(14, waiter.getInt(DbActiveSessionPack.Tibero.sql_et));
		assertEquals("WE_WLOCK_TX", waiter.getText(DbActiveSessionPack.Tibero.event_name));
		assertEquals("WAITING", 5, waiter.getInt(DbActiveSessionPack.Tibero.state));
		assertEquals(80, waiter.getLong(DbActiveSessionPack.Tibero.stat1));
		assertEquals(180, waiter.getLong(DbActiveSessionPack.Tibero.stat1_sigma));
		// The literals of UPDATE_SQL are replaced by ? before hashing, and packs.text gives back
		// the text sent for that hash.
		assertEquals("update t set a = ? where id = ?",
				packs.text(waiter.getInt(DbActiveSessionPack.Tibero.sql_hash)));
		assertEquals(2, row(sessions, 66).getInt(DbActiveSessionPack.Tibero.used_blk));

		// the lock holder and waiter
		IntMapValue lock = QueuedPacks.rows(packs.of(DbLockInfoPack.class).get(0), "").get(0);
		assertEquals(77, lock.getInt(DbLockInfoPack.Tibero.waiter_pid));
		assertEquals(66, lock.getInt(DbLockInfoPack.Tibero.holder_pid));

		// wait classes over the two cycles, the idle class left out
		List<IntMapValue> waits = QueuedPacks.rows(packs.of(DbWaitClassPack.class).get(1), "");
		assertEquals(2, waits.size());
		assertEquals("USER_IO", waits.get(0).getText(DbWaitClassPack.name));
		assertEquals(60, waits.get(0).getLong(DbWaitClassPack.value));
		assertEquals(30, waits.get(1).getLong(DbWaitClassPack.value));

		// the slow cycle: data and temp files, the SGA, parameters, the instance name, tables
		List<IntMapValue> files = QueuedPacks.rows(packs.of(DbTablespacePack.class).get(0), "");
		assertEquals(3, files.size());
		assertEquals("/tibero/usr001.dtf", files.get(0).getText(DbTablespacePack.datfile));
		assertEquals(30, files.get(0).getInt(DbTablespacePack.used));
		assertEquals("YES", files.get(0).getText(DbTablespacePack.autoextensible));
		assertEquals(50, files.get(2).getInt(DbTablespacePack.size));
		assertEquals("No", files.get(2).getText(DbTablespacePack.autoextensible));
		// The first SGA row is SHARED POOL: total 1000, with its used 400 sent as value.
		List<IntMapValue> sga = QueuedPacks.rows(packs.of(DbSgaPack.class).get(0), "");
		assertEquals(1000, sga.get(0).getLong(DbSgaPack.total));
		assertEquals(400, sga.get(0).getLong(DbSgaPack.value));
		assertEquals(2, QueuedPacks.rows(packs.of(DbSettingsPack.class).get(0), "").size());
		assertEquals("tibero", QueuedPacks.rows(packs.of(DbNamePack.class).get(0), "").get(0).getText(DbNamePack.name));
		assertEquals(12, QueuedPacks.rows(packs.of(DbTablesPack.class).get(0), "").get(0).getInt(DbTablesPack.mb));
		assertTrue(packs.tagged("db_index").size() > 25);
	}

	/**
	 * Finds a session row by sid among the pack's rows under the empty key; the AssertionError
	 * names the missing sid in the test report. TibRulesTest uses it too.
	 */
	static IntMapValue row(DbActiveSessionPack p, int sid) {
		for (IntMapValue r : p.get(""))
			if (r.getInt(DbActiveSessionPack.Tibero.sid) == sid)
				return r;
		throw new AssertionError("no session " + sid);
	}
}
