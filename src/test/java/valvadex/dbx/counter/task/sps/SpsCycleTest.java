package valvadex.dbx.counter.task.sps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.task.postgres.PgServer;
import valvadex.dbx.net.OpenSession;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.stub.Collector;
import valvadex.stub.Sps;

/**
 * The SPS monitor (spsmon=2, sps_opt 1) through CountCollector as AgentBoot.init joins it, reading
 * the SPS stand-in whose resource is the local PostgreSQL, its packs going to the collector
 * stand-in.
 */
public class SpsCycleTest {
	Collector collector;

	@Test(timeout = 60000)
	public void clusterStatusDependenciesAndNetwork() throws Exception {
		Sps sps = new Sps(new String[] { "-port", "0", "pgsql=127.0.0.1:5432" });
		int spsPort = sps.listen();
		try {
			File home = behindTheCheck("sps-cycle", "spsmon=2", "sps_ip=127.0.0.1", "sps_port=" + spsPort, "sps_cluster=ha1",
					"sps_interval=1", "_counter_interval_force=1000");
			collector = OpenSession.toCollector(home);
			OpenSession.startCountCollector();

			String host = Files.readAllLines(Paths.get("/proc/sys/kernel/hostname")).get(0).trim();
			assertTrue(await("cluster", 2));
			TagCountPack status = tagged("cluster").get(1);
			assertEquals("ha1", status.getTagString("group"));
			assertEquals(host, status.getTagString("node"));
			assertEquals("ISP(Active)", status.get("status").toString());
			assertEquals(1, status.getLong("level"));
			assertEquals(1, tagged("cluster_info").size());

			// the root and its IP resource, each with its parent; the first cycle only
			List<TagCountPack> dep = tagged("cluster_dep");
			assertEquals(2, dep.size());
			// the two sender threads may hand the packs on in either order
			if (!"pgsql".equals(dep.get(0).get("name").toString()))
				java.util.Collections.reverse(dep);
			assertEquals("pgsql", dep.get(0).get("name").toString());
			assertEquals("none", dep.get(0).get("parent").toString());
			assertEquals("ip-127.0.0.1", dep.get(1).get("name").toString());
			assertEquals("pgsql", dep.get(1).get("parent").toString());
			assertEquals("ISP", dep.get(1).get("status").toString());

			// one path per network interface: lo is up
			boolean lo = false;
			for (TagCountPack n : tagged("cluster_net"))
				lo |= "OK".equals(n.get("status").toString()) && host.equals(n.get("node1").toString());
			assertTrue(lo);
			assertEquals(0, tagged("cluster_sts").size());
			assertEquals(0, collector.keyFrames.get());
		} finally {
			sps.stop();
		}
	}

	public static File behindTheCheck(String oname, String... confLines) throws Exception {
		return PgServer.behindTheCheck(Files.createTempDirectory("valvadex-sps").toFile(), oname, 4004, 4040,
				"valvadex.server.host=127.0.0.1\ncypher_level=0\ndbms=postgresql\n" + String.join("\n", confLines) + "\n");
	}

	List<TagCountPack> tagged(String category) {
		return QueuedPacks.tagged(collector.packs, category);
	}

	boolean await(String category, int n) throws InterruptedException {
		return QueuedPacks.await(collector.packs, category, n, 30000);
	}
}
