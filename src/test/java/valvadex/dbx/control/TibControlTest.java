/*
 * Scripts version 6 rows for the tibero dbms, with two successive answers for each
 * session-statistic and wait-event query. The active session list runs once on a cycle 5 s earlier
 * to take the periodic sample. Per-session and top requests are then asked at t and t+2000, so the
 * second round reports rates between the two answers. The test also covers a parameter lookup, a
 * keyed kill, a plan request whose connection cannot open, and the session list.
 */
package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static valvadex.dbx.control.OraControlTest.ask;
import static valvadex.dbx.control.OraControlTest.r;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;

import org.junit.Test;

import valvadex.dbx.ParamSecurity;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.counter.task.tibero.TibActiveSessionList;
import valvadex.dbx.counter.task.tibero.TibInfo;
import valvadex.dbx.counter.task.tibero.TibRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;

/**
 * Tibero's control requests through ControlHandler as Receiver hands them on, answered from rows
 * the test makes (Tibero 6).
 */
public class TibControlTest {

	@Test(timeout = 60000)
	public void tiberoRequests() throws Exception {
		File home = OraRows.behindTheCheck("tib", 3003, "dbms=tibero", "db=tibero", "db_ip=127.0.0.1", "db_port=1", "db_user=sys",
				"db_pwd=tibero", "db_max_conn=8", "net_send_queue1_size=4096");
		FileUtil.save(new File(home, "paramkey.txt"), "K1LL3R".getBytes());
		ParamSecurity.reload();
		RowsConnection db = TibRows.tibero("6", "FS07");
		// Each on call serves its tables in turn: logical reads (stat# 10) for sid 77 answer 100,
		// then 180.
		db.on("from v$sesstat where sid=77", table("stat#,value", r(10, 100)), table("stat#,value", r(10, 180)));
		db.on("from v$session_event where tid=77", table("name,total_waits,total_timeouts,time_waited",
				r("WE_WLOCK_TX", 4, 0, 100)),
				table("name,total_waits,total_timeouts,time_waited", r("WE_WLOCK_TX", 6, 0, 300)));
		// In the all-sessions answers only sid 77 changes; sid 66 stays at 40.
		db.on("from v$sesstat where stat#=10", table("sid,value", r(77, 100), r(66, 40)), table("sid,value", r(77, 180),
				r(66, 40)));
		db.on("from v$session_event where name='WE_WLOCK_TX'", table("tid,total_waits,total_timeouts,time_waited",
				r(77, 4, 0, 100)), table("tid,total_waits,total_timeouts,time_waited", r(77, 6, 0, 300)));
		db.pool("tibero", 4);
		QueuedPacks.start(5000);
		TibInfo.Init();
		long t = System.currentTimeMillis();
		DbRealCounterPack cycle = new DbRealCounterPack();
		cycle.time = t - 5000;
		// This earlier cycle records the periodic values, such as 100 logical reads for sid 77,
		// that the session list later measures against.
		new TibActiveSessionList().process(cycle);

		assertEquals("8192", ask(202, t).getText("DB_BLOCK_SIZE"));

		MapValue stat = null, event = null, topStat = null, topEvent = null;
		// Only the second round's replies are checked. For example, 180 − 100 over the 2 s between
		// rounds gives 40, and time waited 300 − 100 over 2 s gives 100.
		for (long at = t; at <= t + 2000; at += 2000) {
			stat = ask(203, at, "sid", 77);
			event = ask(204, at, "sid", 77);
			topStat = ask(205, at, "stat", "logical reads");
			topEvent = ask(206, at, "event", "WE_WLOCK_TX time waited");
		}
		assertEquals("[40]", stat.getList("delta").toString());
		assertEquals("[100]", event.getList("time_waited_delta").toString());
		// Only sid 77 appears in the top list, at the same rate of 40.
		assertEquals("[77]", topStat.getList("sid").toString());
		assertEquals("[40]", topStat.getList("delta").toString());
		assertEquals("[100]", topEvent.getList("time_waited_delta").toString());
		// another session's first sample has no rate yet
		db.on("from v$sesstat where sid=66", table("stat#,value", r(10, 40)));
		assertEquals("[0]", ask(203, t + 3000, "sid", 66).getList("delta").toString());

		// The kill takes both sid and serial and must run as alter system kill session (77,12).
		assertEquals("OK", ask(210, t, "sid", 77, "serial", 12, "paramkey", "K1LL3R").getText("result"));
		assertEquals(1, db.ran("alter system kill session (77,12)").size());

		// no Tibero driver here: the reply tells why the plan's connection did not open
		MapValue plan = ask(213, t, "db", "tibero", "sql", "select * from t a, u b where a.id = b.id", "user",
				"tibero", "password", "tmax");
		assertEquals("[java.lang.ClassNotFoundException: com.tmax.tibero.jdbc.TbDriver]", plan.getList("[Error]")
				.toString());
		// The plan reply repeats the requested SQL under [SQL] next to the error.
		assertEquals("[select * from t a, u b where a.id = b.id]", plan.getList("[SQL]").toString());

		ListValue sessions = ask(214, t).getList("");
		// The list holds two entries; element 1 is sid 77, whose stat1 is 180 − 100 = 80 measured
		// from the periodic sample.
		assertEquals(2, sessions.size());
		assertEquals(77, ((IntMapValue) sessions.get(1)).getInt(DbActiveSessionPack.Tibero.sid));
		assertEquals("logical reads 180 after the periodic 100", 80,
				((IntMapValue) sessions.get(1)).getLong(DbActiveSessionPack.Tibero.stat1));
	}
}
