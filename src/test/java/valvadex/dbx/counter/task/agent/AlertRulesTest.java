package valvadex.dbx.counter.task.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.dbx.SystemX;
import valvadex.dbx.counter.task.AlertCheck;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.MapValue;

/**
 * AlertCheck's rules as control request 212 sets them (setAlert) and each cycle's counter pack
 * meets them: the shot count, high- and low-is-bad thresholds, the counts put back into the pack,
 * and the clearing of stateful and stateless alarms; rules on an unknown counter or database raise
 * nothing.
 */
public class AlertRulesTest {
	static QueuedPacks packs;
	static final int ACTIVE = DbRealCounterPack.Pg.active_sessions, HIT = DbRealCounterPack.Pg.blks_hit_ratio;

	@BeforeClass
	public static void setUp() throws Exception {
		AgentHome.create("alert-rules", "dbms=postgresql\n");
		DbInfo.dbNames = new String[] { "test" };
		packs = QueuedPacks.start(10000);
	}

	static AlertCheck rules(String... kv) {
		AlertCheck alert = new AlertCheck();
		MapValue m = new MapValue();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		assertEquals(0, alert.setAlert(m));
		packs.clear();
		return alert;
	}

	/** One cycle: the pack carries these values of active_sessions and blks_hit_ratio under "test". */
	static List<EventPack> cycle(AlertCheck alert, long active, long hit, long fatal, long warning) throws Exception {
		packs.clear();
		DbRealCounterPack p = new DbRealCounterPack();
		p.put("test", ACTIVE, active);
		p.put("test", HIT, hit);
		alert.process(p);
		assertEquals(fatal, p.getLong("", DbRealCounterPack.fatal_count));
		assertEquals(warning, p.getLong("", DbRealCounterPack.warning_count));
		Thread.sleep(200);
		return packs.of(EventPack.class);
	}

	@Test
	public void thresholdsAfterTheShotCountHighAndLowIsBad() throws Exception {
		AlertCheck alert = rules("test.active_sessions", "70,90,2", "test.blks_hit_ratio", "50,20,1,1",
				"test.no_such_counter", "1,2", "nodb.active_sessions", "1,2");
		// one warning sample is not yet two; the second raises the warning
		assertEquals(0, cycle(alert, 80, 99, 0, 0).size());
		List<EventPack> e = cycle(alert, 80, 99, 0, 1);
		assertEquals(1, e.size());
		assertEquals(20, e.get(0).level);
		assertEquals("active_sessions", e.get(0).title);
		assertEquals("test", e.get(0).attr.getText("dbname"));
		// an open warning is not sent again; critical needs its own two samples, then comes alone
		assertEquals(0, cycle(alert, 95, 99, 0, 1).size());
		e = cycle(alert, 95, 99, 1, 0);
		assertEquals(1, e.size());
		assertEquals(30, e.get(0).level);
		// low is bad: at or under critical raises critical and warning at once
		e = cycle(alert, 95, 10, 2, 0);
		assertEquals(2, e.size());
		assertEquals("blks_hit_ratio", e.get(0).title);
		assertEquals(30, e.get(0).level);
		assertEquals(20, e.get(1).level);
		assertEquals("blks_hit_ratio : 10", e.get(0).message);
	}

	@Test
	public void cpuRulesOfTheOsAgentAreRewrittenInPerCentAndAnUnreadableFileIsKept() throws Exception {
		File dir = new File(SystemX.getProperty("valvadex.home"), "alert/postgresql");
		File conf = new File(dir, "alert.conf");
		dir.mkdirs();
		String unreadable = "test.active_sessions=70,90\ncpu(xos)=90,9500\\uZZ\n";
		Files.write(conf.toPath(), unreadable.getBytes());
		new File(dir, "disabled_xos2.dat").delete();
		new AlertCheck();
		assertEquals(unreadable, new String(Files.readAllBytes(conf.toPath())));

		Files.write(conf.toPath(), "cpu(xos)=90,9500,3,0,1,1\n".getBytes());
		new File(dir, "disabled_xos2.dat").delete();
		assertEquals("90,95,3,0,1,1", new AlertCheck().getAlert().getText("cpu(xos)"));
	}

	@Test
	public void statefulAlarmsAreClearedByTheirOwnEventsStatelessOnesQuietly() throws Exception {
		AlertCheck alert = rules("test.active_sessions", "10,20,1,0,1,1", "test.blks_hit_ratio", "10,20");
		List<EventPack> raised = cycle(alert, 25, 25, 2, 0);
		assertEquals(4, raised.size());
		raised.removeIf(x -> !x.title.equals("active_sessions"));
		String critical = raised.get(0).uuid, warning = raised.get(1).uuid;
		assertEquals(30, raised.get(0).level);
		assertEquals("true", raised.get(0).attr.getText("stateful"));

		// back to warning: the stateful critical is resolved, the stateless one drops without a word
		List<EventPack> e = cycle(alert, 15, 15, 0, 2);
		assertEquals(1, e.size());
		assertEquals(critical, e.get(0).uuid);
		assertEquals(2, e.get(0).status);
		assertEquals(10, e.get(0).level);

		// normal: the open warning is resolved, once
		e = cycle(alert, 5, 5, 0, 0);
		assertEquals(1, e.size());
		assertEquals(warning, e.get(0).uuid);
		assertEquals(2, e.get(0).status);
		assertEquals("RECOVERED: active_sessions", e.get(0).title);
		assertTrue(cycle(alert, 5, 5, 0, 0).isEmpty());

		// raised again after clearing, with new events
		e = cycle(alert, 25, 5, 1, 0);
		assertEquals(2, e.size());
		assertTrue(!e.get(0).uuid.equals(critical) && !e.get(1).uuid.equals(warning));
	}
}
