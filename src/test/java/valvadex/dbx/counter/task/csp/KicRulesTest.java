/*
 * Checks the retry rules of the cloud-platform probe by pointing kic_meta_uri at local servers
 * from KicCycleTest.zone and counting the requests they get. One test calls
 * CloudPlatformHelper.update directly: failed probes leave HAS_CHECKED false, a zone outside KIC
 * ends the check with no CLOUD_PLATFORM, and later updates send nothing. The other lowers
 * KicCheck.maxTestCount and expects isKic to give up on a socket that never answers. Both change
 * global settings and static state.
 */
package valvadex.dbx.counter.task.csp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import valvadex.dbx.Configure;
import valvadex.dbx.boot.CloudPlatformHelper;
import valvadex.dbx.counter.task.sps.SpsCycleTest;
import valvadex.lang.pack.ParamPack;

/**
 * The rules of the cloud check at kic_meta_uri: a failed probe is tried again on later checks, six
 * probes in all; a zone outside KIC marks the check done without a platform.
 */
public class KicRulesTest {
	@Test
	public void failedProbesStopAtSixAndAnotherZoneIsNoPlatform() throws Exception {
		AtomicInteger probes = new AtomicInteger();
		// Both servers add to the same counter, so probes counts requests to either one; down
		// answers 503 with an empty body.
		HttpServer down = KicCycleTest.zone(null, probes), other = KicCycleTest.zone("ap-northeast-2a", probes);
		try {
			SpsCycleTest.behindTheCheck("kic-rules", "kic_enabled=true", "kic_meta_uri=" + uri(down));
			ParamPack boot = new ParamPack();
			for (int i = 0; i < 5; i++)
				CloudPlatformHelper.update(boot);
			assertEquals(5, probes.get());
			assertFalse(CloudPlatformHelper.HAS_CHECKED);

			// The next update is expected to read this new address, since the check is still
			// unfinished after five failures.
			Configure.getInstance().property.setProperty("kic_meta_uri", uri(other));
			CloudPlatformHelper.update(boot);
			assertTrue(CloudPlatformHelper.HAS_CHECKED);
			assertNull(boot.get("CLOUD_PLATFORM"));
			CloudPlatformHelper.update(boot);
			// Six, not seven: once HAS_CHECKED is set, update sends no further probe.
			assertEquals(6, probes.get());
		} finally {
			down.stop(0);
			other.stop(0);
		}
	}

	@Test(timeout = 30000)
	public void aZoneServerThatNeverAnswersIsGivenUp() throws Exception {
		// Backlog 1 and no accept call: connections can queue but never get a reply.
		ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// maxTestCount is static, so it is saved here and restored in finally for the other tests
		// in this JVM.
		int left = KicCheck.maxTestCount;
		try {
			Configure.getInstance().property.setProperty("kic_meta_uri", "http://127.0.0.1:" + stalled.getLocalPort() + "/latest");
			KicCheck.maxTestCount = 5;
			assertFalse(KicCheck.isKic());
		} finally {
			KicCheck.maxTestCount = left;
			stalled.close();
		}
	}

	static String uri(HttpServer s) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/latest/meta-data/placement/availability-zone";
	}
}
