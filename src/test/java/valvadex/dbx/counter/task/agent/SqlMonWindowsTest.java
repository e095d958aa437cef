package valvadex.dbx.counter.task.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import valvadex.dbx.counter.task.SqlMon;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;

/**
 * SqlMon's schedule on the local PostgreSQL, the cycle's time stepping through a day: each file on
 * its own minute interval, in its HHmm windows (bounds included, a window that passes midnight,
 * several windows with a malformed one among them), or at any time with the window 0.
 */
public class SqlMonWindowsTest {

	@Test(timeout = 30000)
	public void filesWithoutSqlOrANumberBesideOneWithWindowsLineEnds() throws Exception {
		File home = AgentHome.create("sqlmon-bad", "dbms=postgres\ndb_ip=127.0.0.1\ndb_port=5432\ndb_user=postgres\ndb_pwd=\ndb=test\n");
		AgentHome.write(home, "sqlmon/crlf.sql", "1;0;crlf\r\nselect 1 as one");
		AgentHome.write(home, "sqlmon/bare.sql", "1;0;bare");
		AgentHome.write(home, "sqlmon/word.sql", "x;0;word\nselect 1 as one");
		QueuedPacks packs = QueuedPacks.start(10000);
		packs.clear();
		SqlMon sqlmon = new SqlMon();
		sqlmon.init();
		DbRealCounterPack p = new DbRealCounterPack();
		p.time = 1000000;
		sqlmon.process(p);
		assertTrue(packs.await("sqlmon", 1, 5000));
		Thread.sleep(100);
		assertEquals(1, packs.tagged("sqlmon").size());
		assertEquals("crlf", packs.tagged("sqlmon").get(0).getTagString("name"));
		sqlmon.init(); // the minute count is shared: the other test starts from none
	}

	@Test(timeout = 30000)
	public void filesRunOnTheirIntervalsInsideTheirWindows() throws Exception {
		File home = AgentHome.create("sqlmon-windows", "dbms=postgres\ndb_ip=127.0.0.1\ndb_port=5432\ndb_user=postgres\ndb_pwd=\ndb=test\n");
		AgentHome.write(home, "sqlmon/fwd.sql", "1;0900-1200;fwd\nselect 1 as one");
		AgentHome.write(home, "sqlmon/wrap.sql", "1;2200-0600;wrap\nselect 1 as one");
		AgentHome.write(home, "sqlmon/two.sql", "1;0300-0310,1300,1300-1301;two\nselect 1 as one");
		AgentHome.write(home, "sqlmon/every2.sql", "2;0;every2\nselect 1 as one");
		QueuedPacks packs = QueuedPacks.start(10000);
		SqlMon sqlmon = new SqlMon();

		// each cycle a minute or more after the last; every2 is due on every second of them
		String[][] due = { { "0000", "wrap" }, { "0305", "every2 two wrap" }, { "0600", "wrap" }, { "0601", "every2" },
				{ "0859", "" }, { "0900", "every2 fwd" }, { "1200", "fwd" }, { "1201", "every2" }, { "1301", "two" },
				{ "1302", "every2" }, { "2159", "" }, { "2200", "every2 wrap" }, { "2359", "wrap" } };
		for (String[] d : due) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(2026, Calendar.MARCH, 2, Integer.parseInt(d[0].substring(0, 2)), Integer.parseInt(d[0].substring(2)), 0);
			packs.clear();
			DbRealCounterPack p = new DbRealCounterPack();
			p.time = c.getTimeInMillis();
			sqlmon.process(p);
			packs.await("sqlmon", d[1].isEmpty() ? 0 : d[1].split(" ").length, 5000);
			Thread.sleep(100);
			Set<String> ran = new TreeSet<String>();
			for (TagCountPack t : packs.tagged("sqlmon")) {
				ran.add(t.getTagString("name"));
				assertEquals(1L, t.getLong("one"));
			}
			assertEquals(d[0], d[1], String.join(" ", ran));
		}
	}
}
