/*
 * Checks that TcpSession.open() fails when the Collector refuses the key handshake. The test
 * starts a Collector on a free port from a config without extra arguments and turns
 * TCP_SESSION_ALLOWED on so that open() really connects. It then expects open() to return false,
 * the session to report itself closed, and exactly one key frame to have reached the Collector.
 */
package valvadex.dbx.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.stub.Collector;

/** The collector stand-in refuses the key handshake, and the agent's session stays closed. */
public class KeyRefusalTest {
	@Test(timeout = 30000)
	public void theStandInRefusesTheKey() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		File home = Files.createTempDirectory("valvadex").toFile();
		File conf = new File(home, "valvadex.conf");
		FileWriter w = new FileWriter(conf);
		w.write("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + port + "\ncypher_level=0\n");
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		// The oname is set alongside the home, before the reload below reads the config.
		SystemX.setProperty("valvadex.oname", "key-refusal");
		assertTrue(Configure.getInstance().reload());
		Configure.TCP_SESSION_ALLOWED = true;
		SecurityMaster secu = SecurityMaster.getInstance();
		secu.PCODE = 7;

		Collector collector = new Collector(new String[] { conf.getPath() });
		// listen() returns the port it bound, and that port must match the one written into the
		// config.
		assertEquals(port, collector.listen());
		Thread t = new Thread(collector);
		t.setDaemon(true);
		t.start();

		TcpSession session = new TcpSession(); // not started: no retries of its own
		assertFalse(session.open());
		assertFalse(session.isOpen());
		// Exactly one key frame shows that open() made a single attempt and gave up.
		assertEquals(1, collector.keyFrames.get());
	}
}
