package valvadex.dbx.counter.task.sps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.task.SpsMon;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.stub.Sps;

/**
 * The rules SpsMon rests on, read from the SPS stand-in whose resource is a port this test opens
 * and closes: a level change of the top resource raises alarm level 2 when it worsens and 1 when it
 * recovers; in SPS-agent mode (sps_opt 0) only top resources are sent, and nothing when the server
 * is gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpsRulesTest {
	static Sps sps;
	static ServerSocket db;
	static QueuedPacks queued;
	static long time = 1000000;

	@BeforeClass
	public static void behindTheCheck() throws Exception {
		db = open(0);
		sps = new Sps(new String[] { "-port", "0", "db=127.0.0.1:" + db.getLocalPort() });
		SpsCycleTest.behindTheCheck("sps-rules", "sps_ip=127.0.0.1", "sps_port=" + sps.listen(), "sps_cluster=ha1", "sps_interval=1");
		queued = QueuedPacks.start(10000);
	}

	@Test
	public void levelChangesRaiseAndClearAlarms() throws Exception {
		SpsMon mon = new SpsMon();
		cycle(mon);
		db.close();
		cycle(mon);
		db = open(db.getLocalPort());
		cycle(mon);
		List<TagCountPack> changes = queued.tagged("cluster_sts");
		assertEquals(2, changes.size());
		assertEquals("ISP(Active) -> OSF", changes.get(0).get("status").toString());
		assertEquals(4, changes.get(0).getLong("level"));
		assertEquals(2, changes.get(0).getLong("alarmlevel"));
		assertEquals("OSF -> ISP(Active)", changes.get(1).get("status").toString());
		assertEquals(1, changes.get(1).getLong("alarmlevel"));
	}

	@Test
	public void levelsAreKeptPerTopResource() throws Exception {
		ServerSocket closed = open(0);
		closed.close();
		Sps two = new Sps(new String[] { "-port", "0", "db=127.0.0.1:" + db.getLocalPort(), "down=127.0.0.1:" + closed.getLocalPort() });
		Configure conf = Configure.getInstance();
		int port = conf.sps_port, life = conf.http_conn_life_count;
		conf.sps_port = two.listen();
		conf.http_conn_life_count = 0; // no pooled connection to the first stand-in is kept
		try {
			SpsMon mon = new SpsMon();
			cycle(mon);
			int n = queued.tagged("cluster_sts").size();
			// one resource active and one failed, both unchanged
			cycle(mon);
			cycle(mon);
			assertEquals(n, queued.tagged("cluster_sts").size());
		} finally {
			conf.sps_port = port;
			conf.http_conn_life_count = life;
			two.stop();
		}
	}

	@Test
	public void spsAgentModeSendsTopResourcesOnlyAndNothingWhenDown() throws Exception {
		Configure.getInstance().sps_opt = 0;
		SpsMon mon = new SpsMon();
		cycle(mon);
		List<TagCountPack> sent = queued.tagged("spsmon");
		assertEquals(1, sent.size());
		assertEquals("ha1", sent.get(0).getTagString("cluster"));
		assertEquals(1, sent.get(0).getLong("db"));
		assertFalse(sent.get(0).fields.containsKey("ip-127.0.0.1"));

		sps.stop();
		cycle(mon);
		assertEquals(1, queued.tagged("spsmon").size());
	}

	static void cycle(SpsMon mon) throws InterruptedException {
		DbRealCounterPack p = new DbRealCounterPack();
		p.time = time += 10000;
		mon.process(p);
		Thread.sleep(300);
	}

	static ServerSocket open(int port) throws Exception {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		return s;
	}
}
