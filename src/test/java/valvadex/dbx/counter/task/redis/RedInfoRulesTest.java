/*
 * Tests how RedDBStat turns Redis INFO output into counter packs, and how it reads a two-node
 * cluster. setUp points the shared Configure at a temporary home for the local Redis on 6379. It
 * also starts one QueuedPacks capture that both tests read. conf rewrites that home's config and
 * reloads it, so each test calls it before building its RedDBStat, and the cluster test switches
 * back to 6379 when it ends. wrongType runs LLEN on a string key, which the test counts on to
 * raise the WRONGTYPE error count and the LLEN call count by a known step.
 */
package valvadex.dbx.counter.task.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisDataException;
import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.autoscale.RedNodes;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;

/**
 * RedDBStat's reading of INFO (against the local Redis) and of CLUSTER INFO / CLUSTER NODES (against
 * two cluster-mode nodes the test starts): what the counter pack gets on each pass, and the packs
 * and cluster hash of a cluster.
 */
public class RedInfoRulesTest {
	/**
	 * Holds valvadex.conf; valvadex.home points here, so every conf call overwrites this same
	 * file.
	 */
	static File home;
	/**
	 * Shared by both tests; the cluster test clears it so that it only sees its own packs.
	 */
	static QueuedPacks packs;

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("redrules").toFile();
		conf(6379);
		SecurityMaster.getInstance().PCODE = 1;
		SecurityMaster.getInstance().OID = 19;
		SecurityMaster.getInstance().ONAME = "redis-rules";
		packs = QueuedPacks.start(10000);
	}

	@AfterClass
	public static void tearDown() {
		// Removes the temporary home once all tests have run.
		RedNodes.delete(home);
	}

	static void conf(int port) throws Exception {
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		// Only db_port changes between calls; the host, dbms and db_ip lines stay the same for
		// every test.
		w.write("valvadex.server.host=127.0.0.1\ndbms=redis\ndb_ip=127.0.0.1\ndb_port=" + port + "\n");
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		// Stops the test here if the rewritten file fails to load, instead of letting it run on
		// the previous settings.
		assertTrue(Configure.getInstance().reload());
	}

	/**
	 * Each LLEN on a string key fails on the server with WRONGTYPE and is swallowed here; the test
	 * expects each call to add one to errorstat_WRONGTYPE and to cmdstat_llen_calls.
	 */
	static void wrongType(Jedis j, String key, int times) {
		for (int i = 0; i < times; i++) {
			try {
				j.llen(key);
			} catch (JedisDataException e) {
			}
		}
	}

	@Test(timeout = 30000)
	public void countersAreSentFromTheirSecondSightCumulativeOnesAsDeltas() throws Exception {
		// Set again because test order is not fixed and the cluster test also changes the port.
		conf(6379);
		Jedis j = new Jedis("127.0.0.1", 6379);
		String key = "redrules:" + System.nanoTime();
		try {
			j.set(key, "text");
			// One error before the first pass puts it into the baseline, so later deltas start
			// from a cumulative value of 1.
			wrongType(j, key, 1);
			RedDBStat stat = new RedDBStat();
			stat.init();

			TagCountPack first = new TagCountPack();
			stat.process(first);
			// On the first pass the counters have no earlier reading, so they are left out, while
			// gauges such as used_memory_peak_perc are already sent.
			assertFalse(first.fields.containsKey("connected_clients"));
			assertFalse(first.fields.containsKey("total_commands_processed"));
			assertTrue(first.get("used_memory_peak_perc") instanceof FloatValue);
			assertTrue(first.fields.containsKey("keys_total") && first.fields.containsKey("used_cpu"));

			TagCountPack second = new TagCountPack();
			stat.process(second);
			// This Jedis is itself connected, so at least one client is reported.
			assertTrue(second.getLong("connected_clients") >= 1);
			// No new errors since the first pass: the cumulative value stays 1, so the delta is 1
			// - 1 = 0.
			assertEquals(0, second.getLong("errorstat_WRONGTYPE"));
			assertEquals(0, second.getLong("cmdstat_llen_calls"));

			// The cumulative value rises from 1 to 4, so the third pass should send 4 - 1 = 3.
			wrongType(j, key, 3);
			TagCountPack third = new TagCountPack();
			stat.process(third);
			assertEquals(3, third.getLong("errorstat_WRONGTYPE"));
			assertEquals(3, third.getLong("cmdstat_llen_calls"));
			assertTrue(third.get("cmdstat_llen_usec_per_call") instanceof FloatValue);
			// Human-readable duplicates and the version string must not reach the counter pack.
			for (String k : third.fields.keyArray())
				assertFalse(k, k.endsWith("_human") || k.equals("redis_version"));

			// The version is taken from INFO server; substring(14) skips the 14 characters of
			// "redis_version:" and is compared with what doDBParam(false) returns.
			String version = null;
			for (String line : j.info("server").split("\r\n"))
				if (line.startsWith("redis_version:"))
					version = line.substring(14);
			assertEquals(version, RedDBStat.doDBParam(false).get("redis_version"));
		} finally {
			j.del(key);
			j.close();
		}
	}

	@Test(timeout = 60000)
	public void aClusterIsNamedByItsNodeIdsWhicheverNodeIsWatched() throws Exception {
		File dir = Files.createTempDirectory("rednodes").toFile();
		// b is searched from a + 1, so the two nodes never share a port.
		int a = RedNodes.freePort(17100), b = RedNodes.freePort(a + 1);
		Process na = null, nb = null;
		try {
			na = RedNodes.start(dir, a);
			nb = RedNodes.start(dir, b);
			RedNodes.meet(a, b);
			conf(a);
			RedDBStat stat = new RedDBStat();
			stat.init();
			// Empties the shared capture before the passes, so the indexes 0 and 1 used below
			// refer to this cluster.
			packs.clear();
			stat.process(new TagCountPack());
			stat.process(new TagCountPack());

			assertTrue(packs.await("db_redis_clusternodes", 1, 5000));
			TagCountPack info = packs.tagged("db_redis_clusterinfo").get(0);
			assertEquals("2", info.fields.getText("cluster_known_nodes"));
			TagCountPack nodes = packs.tagged("db_redis_clusternodes").get(0);
			ListValue ip = nodes.fields.getList("ip"), flags = nodes.fields.getList("flags"), ids = nodes.fields.getList("node_id");
			assertEquals(2, ip.size());
			for (int i = 0; i < 2; i++) {
				// Picks which node's line to compare against by whether the ip entry starts with
				// node a's address, then checks the id and the address from that line.
				String[] line = RedNodes.line(a, ip.getString(i).startsWith("127.0.0.1:" + a + "@") ? a : b);
				assertEquals(line[1], ip.getString(i));
				assertEquals(line[0], ids.getString(i));
				assertEquals("master", flags.getString(i));
			}
			// Remembered so the next check can show that watching node b gives the same hash.
			int fromA = RedDBStat.cluster_name_hash;
			assertNotEquals(0, fromA);

			// The same RedDBStat now reads node b; since both nodes list the same node ids, the
			// cluster hash must not change.
			conf(b);
			stat.process(new TagCountPack());
			assertEquals(fromA, RedDBStat.cluster_name_hash);
			assertTrue(packs.await("db_redis_clusternodes", 2, 5000));
			assertEquals(Arrays.asList("master", "master"), list(packs.tagged("db_redis_clusternodes").get(1).fields.getList("flags")));
		} finally {
			// A node is null here if starting it threw; waitFor makes sure each process has ended
			// before its directory is deleted.
			for (Process p : new Process[] { na, nb }) {
				if (p != null) {
					p.destroy();
					p.waitFor();
				}
			}
			// Puts the shared config back on the local Redis for whichever test runs next.
			conf(6379);
			RedNodes.delete(dir);
		}
	}

	/**
	 * Copies a ListValue into a List of strings so it can be compared with Arrays.asList.
	 */
	static List<String> list(ListValue l) {
		String[] s = new String[l.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = l.getString(i);
		return Arrays.asList(s);
	}
}
