/*
 * Each test writes a conf into a fresh temporary directory, starts the Agent class there in a
 * child JVM, and polls calls.log and the child's captured output until what it expects appears.
 * The first test checks that the scripts run check, then create, then start for each member. It
 * then rewrites the StandIn settings without member b and waits for b's stop and the deletion
 * event. The second test signs with a wrong secret and expects no script call at all. StandIn
 * starts once per class; after each test the child is killed and the directory deleted.
 */
package valvadex.dbx.autoscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.aws.StandIn;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.TagCountPack;

/**
 * The RDS cluster autoscale (autoscale=1: AutoScaleTsk drives AutoScale.doAutoScale) against the AWS
 * stand-in, whose cluster c1 has the local MariaDB and PostgreSQL as members a and b. The agent runs in
 * a child JVM whose working directory holds valvadex.conf and the four instance scripts, which record
 * their calls (check-instance.sh answers from a marker that start-instance.sh makes and
 * stop-instance.sh removes).
 */
public class AutoScaleCycleTest {
	/**
	 * Instance lines for the StandIn settings: id, host:port, instance class and engine.
	 */
	static final String A = "instance.a=127.0.0.1:3306 db.r5.large mysql", B = "instance.b=127.0.0.1:5432 db.r5.large postgres";
	static File aws;
	File dir;
	Process child;
	final StringBuffer out = new StringBuffer();

	@BeforeClass
	public static void standIn() throws Exception {
		aws = Files.createTempDirectory("rds-as-aws").toFile();
		// StandIn.start only starts the server on its first call; later calls only write the
		// settings.
		StandIn.start(aws, A, B, "cluster.c1=a,b");
	}

	@After
	public void stop() throws Exception {
		// waitFor makes sure the child has ended before the directory it writes into is deleted.
		child.destroy();
		child.waitFor();
		RedNodes.delete(dir);
	}

	@Test(timeout = 120000)
	public void scriptsRunForEachMemberThatComesAndGoesAndTheChangesAreReported() throws Exception {
		start(StandIn.AGENT);
		RedNodes.waitFor("agents started", new RedNodes.Check() {
			public boolean ok() throws IOException {
				return calls().contains("start a") && calls().contains("start b");
			}
		});
		List<String> calls = calls();
		for (String n : new String[] { "a 127.0.0.1 3306", "b 127.0.0.1 5432" }) {
			String id = n.substring(0, 1);
			// Each index must follow the previous one directly, so create comes right after check
			// and start right after create, with no other call between.
			assertEquals(calls.toString(), calls.indexOf("check " + id) + 1, calls.indexOf("create " + n));
			assertEquals(calls.toString(), calls.indexOf("create " + n) + 1, calls.indexOf("start " + id));
			printed("NEW instance: " + id);
		}

		// Writing the settings again without b removes b from cluster c1 while the agent keeps
		// scanning.
		StandIn.settings(aws, A, B, "cluster.c1=a");
		RedNodes.waitFor("agent of the removed member stopped", new RedNodes.Check() {
			public boolean ok() throws IOException {
				return calls().contains("stop b") && out.indexOf("EVENT Auto Scaling Event - node deleted") >= 0;
			}
		});
		printed("Deleted instance: b");
		printed("AUTOSCALE a 1 node created.");
		printed("AUTOSCALE b 1 node created.");
		printed("AUTOSCALE b 2 node deleted.");
		printed("EVENT Auto Scaling Event - node created [a] : node created.");
		printed("EVENT Auto Scaling Event - node deleted [b] : node deleted.");
		// Rescans must not create a again while it runs, and a must never be stopped.
		assertEquals(calls().toString(), 1, Collections.frequency(calls(), "create a 127.0.0.1 3306"));
		assertTrue(calls().toString(), !calls().contains("stop a"));
	}

	@Test(timeout = 120000)
	public void wrongKeysEndInTheScansOwnErrorPath() throws Exception {
		// Requests are signed with a wrong secret, so the cluster lookup fails; the scan reports
		// no member and runs no script.
		start(StandIn.AGENT.replace(StandIn.SECRET, "not-the-secret"));
		RedNodes.waitFor("a scan", new RedNodes.Check() {
			public boolean ok() {
				return out.indexOf("no cluster member: c1") >= 0;
			}
		});
		printed("getCluster: com.amazonaws.services.rds.model.AmazonRDSException: The request signature we calculated does not match");
		assertEquals(new ArrayList<String>(), calls());
	}

	/** The agent as AgentBoot joins the counter collector, behind the licence check; cwd is its home. */
	public static class Agent {
		public static void main(String[] args) throws Exception {
			// Turns off the SDK's certificate checks in the child JVM too, as StandIn.start does
			// in the test JVM.
			System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
			SystemX.setProperty("valvadex.home", new File(".").getCanonicalPath());
			Configure.getInstance().reload();
			// PCODE, OID and ONAME are set directly, so packs carry them without a licence check.
			SecurityMaster.getInstance().PCODE = 1;
			SecurityMaster.getInstance().OID = 14;
			SecurityMaster.getInstance().ONAME = "rds-autoscale";
			// Queues the packs the agent sends instead of sending them, so the loop below can read
			// them.
			QueuedPacks q = QueuedPacks.start(10000);
			CountCollector.getInstance();
			// The loop never ends; tags and events count the packs already printed, so each pack
			// is printed once. @After kills the child.
			for (int tags = 0, events = 0;; Thread.sleep(100)) {
				for (List<TagCountPack> t = q.tagged("autoscale"); tags < t.size(); tags++)
					System.out.println("AUTOSCALE " + t.get(tags).getTag("node") + " " + t.get(tags).get("state") + " " + t.get(tags).get("msg"));
				for (List<EventPack> e = q.of(EventPack.class); events < e.size(); events++)
					System.out.println("EVENT " + e.get(events).title + " " + e.get(events).message);
			}
		}
	}

	void start(String keys) throws IOException {
		dir = Files.createTempDirectory("rds-as").toFile();
		FileWriter w = new FileWriter(new File(dir, "valvadex.conf"));
		// cypher_level=0 keeps the conf in plain text; autoscale=1 with cluster=c1 selects the RDS
		// cluster scan, and the AWS keys are appended last.
		w.write("valvadex.server.host=127.0.0.1\ncypher_level=0\ndb_ip=127.0.0.1\ndb_port=3306\nautoscale=1\ncluster=c1\ninterval=1\n" + keys);
		w.close();
		RedNodes.instanceScripts(dir);
		child = RedNodes.child(Agent.class, dir, out);
	}

	void printed(String s) {
		assertTrue(out.toString(), out.indexOf(s) >= 0);
	}

	List<String> calls() throws IOException {
		return RedNodes.calls(dir);
	}
}
