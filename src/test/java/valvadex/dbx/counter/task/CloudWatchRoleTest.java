/*
 * Runs CloudWatch.process at three chosen times against StandIn, whose role credentials last 400
 * s. It then compares the AssumeRole and GetMetricStatistics calls that StandIn recorded with the
 * order the job should make them. The role keys differ on each issue, so they are renamed role1,
 * role2 in order of first use before the comparison.
 */
package valvadex.dbx.counter.task;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.aws.StandIn;
import valvadex.dbx.net.QueuedPacks;
import valvadex.stub.Aws;

/**
 * With aws_arn the CloudWatch job works with the role's credentials that the stand-in's STS issues, and
 * takes new ones on the run that finds fewer than 200 s left of them.
 */
public class CloudWatchRoleTest {
	@Test(timeout = 60000)
	public void theRoleIsAssumedAgainWhenFewerThan200SecondsAreLeft() throws Exception {
		File home = Files.createTempDirectory("cw-role").toFile();
		Aws aws = StandIn.start(home, "instance.db1=127.0.0.1:3306 db.r5.large mysql", "role_seconds=400");
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		w.write("valvadex.server.host=127.0.0.1\ncypher_level=0\ncloud_watch_instance=db1\ncloud_watch_metrics=FreeableMemory\n"
				+ "cloud_watch_retry_cnt=0\naws_arn=" + StandIn.ROLE + "\n" + StandIn.AGENT);
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		Configure.getInstance().reload();
		SecurityMaster.getInstance().PCODE = 14;
		SecurityMaster.getInstance().OID = 1416;
		QueuedPacks.start(10000);

		CloudWatch cw = new CloudWatch();
		long t0 = System.currentTimeMillis();
		// The runs are at 0 s, 250 s and 310 s past t0. The expected list has each run's metric
		// call before any renewal, so the run at 250 s, with 150 of the 400 s left, still signs
		// with role1 and then assumes the role again. The run at 310 s signs with role2 and, with
		// 90 s left, assumes it once more.
		cw.process(t0);
		cw.process(t0 + 250000);
		cw.process(t0 + 310000);
		List<String> seen = new ArrayList<String>(), roles = new ArrayList<String>();
		for (String call : new ArrayList<String>(aws.calls)) {
			String[] c = call.split(" ");
			if (c[0].equals("GetMetricStatistics") && !roles.contains(c[1]))
				roles.add(c[1]);
			if (c[0].equals("AssumeRole") || c[0].equals("GetMetricStatistics"))
				seen.add(c[0] + " " + (roles.contains(c[1]) ? "role" + (roles.indexOf(c[1]) + 1) : c[1]) + " " + c[2]);
		}
		String k = StandIn.KEY;
		assertEquals("[AssumeRole " + k + " 200, GetMetricStatistics role1 200, GetMetricStatistics role1 200, AssumeRole " + k
				+ " 200, GetMetricStatistics role2 200, AssumeRole " + k + " 200]", seen.toString());
	}
}
