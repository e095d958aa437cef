package valvadex.dbx.counter.task.sps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.net.OpenSession;
import valvadex.lang.pack.Pack;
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
			collector = new Collector(new String[] { new File(home, "valvadex.conf").getPath(), "-port", "0" });
			int port = collector.listen();
			Thread t = new Thread(collector);
			t.setDaemon(true);
			t.start();
			OpenSession.open(new Socket("127.0.0.1", port));
			Thread agent = new Thread() {
				public void run() {
					CountCollector.getInstance();
				}
			};
			agent.setDaemon(true);
			agent.start();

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
		final File home = Files.createTempDirectory("valvadex-sps").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				} catch (IOException e) {
				}
			}
		});
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		w.write("valvadex.server.host=127.0.0.1\ncypher_level=0\ndbms=postgresql\n");
		for (String line : confLines)
			w.write(line + "\n");
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		SystemX.setProperty("valvadex.oname", oname);
		Configure.getInstance().reload();
		SecurityMaster secu = SecurityMaster.getInstance();
		secu.PCODE = 4004;
		secu.OID = 4040;
		secu.ONAME = oname;
		return home;
	}

	List<TagCountPack> tagged(String category) {
		List<TagCountPack> out = new ArrayList<TagCountPack>();
		synchronized (collector.packs) {
			for (Pack p : collector.packs)
				if (p instanceof TagCountPack && category.equals(((TagCountPack) p).category))
					out.add((TagCountPack) p);
		}
		return out;
	}

	boolean await(String category, int n) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; tagged(category).size() < n; Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}
}
