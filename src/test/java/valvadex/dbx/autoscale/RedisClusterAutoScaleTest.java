package valvadex.dbx.autoscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.TagCountPack;

/**
 * The Redis cluster autoscale against two cluster-mode redis-server nodes on loopback that the test
 * starts and stops. The agent runs in a child JVM whose working directory holds valvadex.conf and the
 * four instance scripts, which only record their calls (check-instance.sh answers from a marker file
 * that start-instance.sh creates and stop-instance.sh removes).
 */
public class RedisClusterAutoScaleTest {
	File dir;
	int portA, portB;
	Process nodeA, nodeB, child;
	final StringBuffer out = new StringBuffer();

	@Before
	public void startNodes() throws Exception {
		dir = Files.createTempDirectory("redas").toFile();
		portA = RedNodes.freePort(17000);
		// The search starts above portA so that B gets a different port; freePort also checks that
		// port plus 10000 is free.
		portB = RedNodes.freePort(portA + 1);
		nodeA = RedNodes.start(dir, portA);
		nodeB = RedNodes.start(dir, portB);
		RedNodes.meet(portA, portB);
		RedNodes.instanceScripts(dir);
	}

	@After
	public void stopAll() throws Exception {
		// Any of the processes is null if setup or the test failed before starting it.
		for (Process p : new Process[] { child, nodeA, nodeB }) {
			if (p != null) {
				p.destroy();
				p.waitFor();
			}
		}
		RedNodes.delete(dir);
	}

	@Test(timeout = 150000)
	public void theTaskStartsAnAgentForEachNewNodeAndStopsTheOneOfANodeThatWentDown() throws Exception {
		// check_instance=0: here a node that is down has its agent stopped, unlike the later
		// tests, which leave the key out.
		conf("check_instance=0");
		child = RedNodes.child(Agent.class, dir, out);
		final String a = "127.0.0.1-" + portA, b = "127.0.0.1-" + portB;
		RedNodes.waitFor("agents started", new RedNodes.Check() {
			public boolean ok() throws IOException {
				return calls().contains("start " + a) && calls().contains("start " + b);
			}
		});
		for (String n : new String[] { a, b }) {
			int port = Integer.parseInt(n.substring(10));
			List<String> calls = calls();
			assertEquals(calls.toString(), calls.indexOf("check " + n) + 1, calls.indexOf("create " + n + " 127.0.0.1 " + port));
			assertEquals(calls.toString(), calls.indexOf("create " + n + " 127.0.0.1 " + port) + 1, calls.indexOf("start " + n));
			printed("NEW instance: " + n);
			printed("start agent: " + n);
		}

		nodeB.destroy();
		nodeB.waitFor();
		RedNodes.waitFor("agent of the stopped node stopped", new RedNodes.Check() {
			public boolean ok() throws IOException {
				return calls().contains("stop " + b);
			}
		});
		final int stopped = calls().indexOf("stop " + b);
		// Waits for a check of b after the stop, so at least one more scan has run before b's
		// single create and start are asserted.
		RedNodes.waitFor("a scan after the stop", new RedNodes.Check() {
			public boolean ok() throws IOException {
				return calls().lastIndexOf("check " + b) > stopped;
			}
		});
		List<String> calls = calls();
		assertEquals(calls.toString(), 1, count(calls, "create " + b + " 127.0.0.1 " + portB));
		assertEquals(calls.toString(), 1, count(calls, "create " + a + " 127.0.0.1 " + portA));
		assertEquals(calls.toString(), 1, count(calls, "start " + b));
		assertFalse(calls.toString(), calls.contains("stop " + a));
		printed("Not available status: disconnected : " + b);
		printed("stop agent: " + b);
		printed("checkInstance: " + a + " : dbx agent running!");
		// Agent prints its events only after three are queued, so the first EVENT line means all
		// three are in the output.
		RedNodes.waitFor("three events", new RedNodes.Check() {
			public boolean ok() {
				return out.indexOf("EVENT ") >= 0;
			}
		});
		printed("AUTOSCALE " + a + " 1 node created.");
		printed("AUTOSCALE " + b + " 1 node created.");
		// The state-3 message holds two spaces before "Stop agent.", as the task sends it.
		printed("AUTOSCALE " + b + " 3 Not available status: disconnected : " + b + "  Stop agent.");
		printed("EVENT Auto Scaling Event - node created [" + a + "] : node created.");
		printed("EVENT Auto Scaling Event - Not available status or No endpoint info [" + b + "]");
	}

	@Test(timeout = 120000)
	public void withCheckInstance1OnlyANodeGoneFromTheListStopsItsAgent() throws Exception {
		conf("");
		final String a = "127.0.0.1-" + portA, b = "127.0.0.1-" + portB;
		// The .running markers make check-instance.sh succeed, so a scan only calls check and
		// never create or start.
		new File(dir, a + ".running").createNewFile();
		new File(dir, b + ".running").createNewFile();
		child = RedNodes.child(Scans.class, dir, out);
		scan();
		// Sorted, because the order in which the two nodes are checked is not fixed.
		assertEquals(Arrays.asList("check " + a, "check " + b), sorted(calls()));

		nodeB.destroy();
		nodeB.waitFor();
		// Waits until A lists B as disconnected, so the next scan sees B down.
		RedNodes.waitFor("node seen down", new RedNodes.Check() {
			public boolean ok() {
				return RedNodes.linkState(portA, portB).equals("disconnected");
			}
		});
		scan();
		// Two checks per scan and no stop: a node that is only disconnected keeps its agent.
		assertEquals(calls().toString(), 4, calls().size());
		printed(b + "=disconnected");

		// the agent of the node that went down ended: it is not started again while the node is down
		new File(dir, b + ".running").delete();
		scan();
		assertEquals(calls().toString(), 6, calls().size());
		printed("Not available status: disconnected : " + b);

		new File(dir, b + ".running").createNewFile();
		Jedis j = RedNodes.jedis(portA);
		try {
			// Field 0 of the CLUSTER NODES line is the node id; once A forgets B, B is gone from
			// the list, so the scan stops b.
			j.clusterForget(RedNodes.line(portA, portB)[0]);
		} finally {
			j.close();
		}
		scan();
		List<String> calls = calls();
		assertEquals(calls.subList(6, calls.size()).toString(), Arrays.asList("check " + a, "check " + b, "stop " + b),
				calls.subList(6, calls.size()));
		printed("Deleted instance: " + b);
		printed("STATE 2 " + b + " node deleted.");
		// Only state 2 (deleted) came through the callback, with no state 1 or 3.
		assertFalse(out.toString(), out.indexOf("STATE 1") >= 0 || out.indexOf("STATE 3") >= 0);
		assertFalse(calls.toString(), calls.contains("create " + a + " 127.0.0.1 " + portA));
	}

	@Test(timeout = 120000)
	public void aScanWhoseNodeListingTimesOutCountsNoNodeDeletedAndKeepsTheBaseline() throws Exception {
		// A short socket timeout makes the node listing time out while node A is frozen.
		conf("socket_timeout=1");
		final String a = "127.0.0.1-" + portA, b = "127.0.0.1-" + portB;
		new File(dir, a + ".running").createNewFile();
		new File(dir, b + ".running").createNewFile();
		child = RedNodes.child(Scans.class, dir, out);
		scan();
		Jedis j = RedNodes.jedis(portA);
		String pid;
		try {
			// The node's process id, taken from INFO server and cut at the first whitespace.
			pid = j.info("server").split("process_id:")[1].split("\\s")[0];
		} finally {
			j.close();
		}
		// the node the task asks stops answering for one scan
		Runtime.getRuntime().exec(new String[] { "kill", "-STOP", pid }).waitFor();
		try {
			scan();
		} finally {
			Runtime.getRuntime().exec(new String[] { "kill", "-CONT", pid }).waitFor();
		}
		// The timed-out scan ran no script and deleted nothing, so only the first scan's two
		// checks are logged.
		assertEquals(calls().toString(), 2, calls().size());
		assertFalse(out.toString(), out.indexOf("Deleted instance") >= 0 || out.indexOf("STATE 2") >= 0);

		j = RedNodes.jedis(portA);
		try {
			j.clusterForget(RedNodes.line(portA, portB)[0]);
		} finally {
			j.close();
		}
		// The node list from before the timeout still holds b, so b's absence now counts as a
		// deletion.
		scan();
		printed("Deleted instance: " + b);
		assertEquals(calls().toString(), Arrays.asList("check " + a, "check " + b, "stop " + b), calls().subList(2, calls().size()));
	}

	@Test(timeout = 120000)
	public void runOnItsOwnTheFirstScanReadsTheConfAndSeesTheNodes() throws Exception {
		conf("");
		final String a = "127.0.0.1-" + portA, b = "127.0.0.1-" + portB;
		new File(dir, a + ".running").createNewFile();
		new File(dir, b + ".running").createNewFile();
		long start = System.currentTimeMillis();
		child = RedNodes.child(RedisClusterAutoScale.class, dir, out);
		RedNodes.waitFor("both nodes checked", new RedNodes.Check() {
			public boolean ok() throws IOException {
				return calls().size() >= 2;
			}
		});
		// The first check must come well before 50 s, so main scans at once instead of waiting for
		// its first interval.
		assertTrue("the first scan, not the one a minute later", System.currentTimeMillis() - start < 50000);
		assertEquals(Arrays.asList("check " + a, "check " + b), sorted(calls()));
		assertFalse(out.toString(), out.indexOf("open failed") >= 0);
	}

	/** The agent as AgentBoot joins the counter collector, behind the licence check; cwd is its home. */
	public static class Agent {
		public static void main(String[] args) throws Exception {
			SystemX.setProperty("valvadex.home", new File(".").getCanonicalPath());
			Configure.getInstance().reload();
			SecurityMaster.getInstance().PCODE = 1;
			SecurityMaster.getInstance().OID = 17;
			SecurityMaster.getInstance().ONAME = "redis-autoscale";
			QueuedPacks q = QueuedPacks.start(10000);
			CountCollector.getInstance();
			// Prints autoscale tags as they arrive until three events are queued, then prints the
			// events. The 140 s sleep keeps the child alive past the test timeout, so @After ends
			// it.
			for (int shown = 0; q.of(EventPack.class).size() < 3;) {
				Thread.sleep(100);
				List<TagCountPack> tags = q.tagged("autoscale");
				for (; shown < tags.size(); shown++)
					System.out.println("AUTOSCALE " + tags.get(shown).getTag("node") + " " + tags.get(shown).get("state") + " " + tags.get(shown).get("msg"));
			}
			for (EventPack e : q.of(EventPack.class))
				System.out.println("EVENT " + e.title + " " + e.message);
			Thread.sleep(140000);
			System.exit(0);
		}
	}

	/** Runs one RedisClusterAutoScale scan for each "scan" line on stdin, as its main loop does. */
	public static class Scans {
		public static void main(String[] args) throws Exception {
			SystemX.setProperty("valvadex.home", new File(".").getCanonicalPath());
			Configure.getInstance().reload();
			// Scan results reach the test through this callback as STATE lines.
			RedisClusterAutoScale.doAutoScaleInit(new AU3<Integer, String, String>() {
				public void process(long time, Integer state, String node, String msg) {
					System.out.println("STATE " + state + " " + node + " " + msg);
				}
			});
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null;) {
				// One scan for each stdin line; SCANNED tells the test that the scan has finished.
				RedisClusterAutoScale.doAutoScale(System.currentTimeMillis());
				System.out.println("SCANNED");
			}
		}
	}

	void printed(String s) {
		assertTrue(out.toString(), out.indexOf(s) >= 0);
	}

	void scan() throws Exception {
		// Counts the SCANNED lines before asking for a scan and waits until there are more, so the
		// scan is over when this returns.
		final int n = count(Arrays.asList(out.toString().split("\n")), "SCANNED");
		OutputStream o = child.getOutputStream();
		o.write("scan\n".getBytes());
		o.flush();
		RedNodes.waitFor("scan", new RedNodes.Check() {
			public boolean ok() {
				return count(Arrays.asList(out.toString().split("\n")), "SCANNED") > n;
			}
		});
	}

	void conf(String extra) throws IOException {
		FileWriter w = new FileWriter(new File(dir, "valvadex.conf"));
		// A conf with dbms=redis, redis_autoscale=1 and interval=1, with db_port at node A and the
		// extra line last.
		w.write("valvadex.server.host=127.0.0.1\ndbms=redis\ndb_ip=127.0.0.1\ndb_port=" + portA
				+ "\nredis_autoscale=1\ninterval=1\n" + extra + "\n");
		w.close();
	}

	List<String> calls() throws IOException {
		return RedNodes.calls(dir);
	}

	static List<String> sorted(List<String> l) {
		List<String> s = new ArrayList<String>(l);
		java.util.Collections.sort(s);
		return s;
	}

	/**
	 * Counts exact matches only.
	 */
	static int count(List<String> l, String s) {
		int n = 0;
		for (String x : l)
			if (x.equals(s))
				n++;
		return n;
	}
}
