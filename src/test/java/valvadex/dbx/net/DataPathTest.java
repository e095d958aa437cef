/*
 * Sends one pack through the agent's network path to an in-process Collector on a free local port,
 * and has the Collector send back one control request. A temporary home gets a config that points
 * at that port, and the session is handed an already-connected socket. The test then polls the
 * Collector's packs list until both the sent TagCountPack and a ParamPack reply have arrived. The
 * pack must still carry its category, tag and field, plus the pcode and oid taken from
 * SecurityMaster. The reply must echo the request id and argument, and no key frame may have been
 * seen.
 */
package valvadex.dbx.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.stub.Collector;

/**
 * Behind the key check: the session is given a socket connected to the collector stand-in. A pack
 * goes DataPackSender -> TcpRequestMgr -> Sender -> TcpSession and arrives decoded; the stand-in's
 * control request goes Receiver -> ControlHandler and its reply comes back the same way.
 */
public class DataPathTest {
	@Test(timeout = 30000)
	public void aPackReachesTheStandInAndARequestIsAnswered() throws Exception {
		// Binding port 0 makes the OS pick a free port, and closing the socket right away leaves
		// that port for the Collector to listen on.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		File home = Files.createTempDirectory("valvadex").toFile();
		File conf = new File(home, "valvadex.conf");
		FileWriter w = new FileWriter(conf);
		w.write("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + port + "\ncypher_level=0\nencrypt_level=1\n");
		w.close();
		// valvadex.home must point at the temporary directory before reload(), so that Configure
		// reads the file written above.
		SystemX.setProperty("valvadex.home", home.getPath());
		assertTrue(Configure.getInstance().reload());
		SecurityMaster secu = SecurityMaster.getInstance();
		// The pack never sets pcode or oid itself, so the values 7 and 21 asserted at the end must
		// be stamped on it from SecurityMaster along the send path.
		secu.PCODE = 7;
		secu.OID = 21;

		// These arguments make the Collector issue a request; the reply asserted below must carry
		// id 18 and from=test.
		Collector collector = new Collector(new String[] { conf.getPath(), "-request", "18", "from=test" });
		// listen() binds the port before the thread starts, so the connect below finds it already
		// open.
		collector.listen();
		Thread t = new Thread(collector);
		t.setDaemon(true);
		t.start();

		Socket s = new Socket("127.0.0.1", port);
		OpenSession.open(s); // TCP_SESSION_ALLOWED is off: the session's own open() stays out

		TagCountPack pack = new TagCountPack();
		pack.category = "stand_in";
		pack.putTag("db", "test");
		pack.fields.put("count", 3);
		DataPackSender.send(pack);

		TagCountPack got = null;
		ParamPack reply = null;
		// This loop has no deadline of its own; the 30 s test timeout ends it if either pack never
		// arrives.
		while (got == null || reply == null) {
			Thread.sleep(20);
			// The Collector thread appends to packs, so the list is scanned under its lock.
			synchronized (collector.packs) {
				for (Pack p : collector.packs) {
					if (p instanceof TagCountPack)
						got = (TagCountPack) p;
					else if (p instanceof ParamPack)
						reply = (ParamPack) p;
				}
			}
		}
		assertEquals("stand_in", got.category);
		assertEquals(7, got.pcode);
		assertEquals(21, got.oid);
		assertEquals("test", got.tags.getText("db"));
		assertEquals(3, got.fields.getLong("count"));
		assertEquals(18, reply.id);
		assertEquals("test", reply.getText("from"));
		assertNotNull(reply.get("ok"));
		// The count stays at zero because the socket was handed to the session directly and no key
		// handshake ever ran.
		assertEquals(0, collector.keyFrames.get());
	}
}
