package valvadex.dbx.counter.task.csp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import valvadex.dbx.counter.task.AgentInfo;
import valvadex.dbx.counter.task.sps.SpsCycleTest;
import valvadex.dbx.net.OpenSession;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.stub.Collector;

/**
 * The cloud check (kic_enabled) through CountCollector as AgentBoot.init joins it against the local
 * MariaDB: AgentInfo asks CloudPlatformHelper, whose KicCheck reads the zone at kic_meta_uri, here a
 * local server answering a KIC zone, and the boot parameters reach the collector stand-in with
 * CLOUD_PLATFORM=kic, after one probe.
 */
public class KicCycleTest {
	@Test(timeout = 60000)
	public void bootParametersCarryTheKicPlatform() throws Exception {
		final AtomicInteger probes = new AtomicInteger();
		HttpServer meta = zone("kr-central-1a", probes);
		try {
			File home = SpsCycleTest.behindTheCheck("kic-cycle", "dbms=mariadb", "db_ip=127.0.0.1", "db_port=3306", "db_user=root",
					"db_pwd=", "db=test", "_counter_interval_force=1000", "kic_enabled=true",
					"kic_meta_uri=http://127.0.0.1:" + meta.getAddress().getPort() + "/latest/meta-data/placement/availability-zone");
			Collector collector = OpenSession.toCollector(home);
			AgentInfo.bootParam = new ParamPack();
			OpenSession.startCountCollector();

			ParamPack boot = null;
			for (long end = System.currentTimeMillis() + 30000; boot == null && System.currentTimeMillis() < end; Thread.sleep(100))
				synchronized (collector.packs) {
					for (Pack p : collector.packs)
						if (p instanceof ParamPack && ((ParamPack) p).id == 2)
							boot = (ParamPack) p;
				}
			assertTrue(boot != null);
			assertEquals("kic", boot.getText("CLOUD_PLATFORM"));
			assertEquals(1, probes.get());
		} finally {
			meta.stop(0);
		}
	}

	/** A local server that answers every request with the zone, or 503 when zone is null. */
	static HttpServer zone(final String zone, final AtomicInteger probes) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws java.io.IOException {
				probes.incrementAndGet();
				byte[] b = zone == null ? new byte[0] : zone.getBytes();
				x.sendResponseHeaders(zone == null ? 503 : 200, b.length == 0 ? -1 : b.length);
				x.getResponseBody().write(b);
				x.close();
			}
		});
		s.start();
		return s;
	}
}
