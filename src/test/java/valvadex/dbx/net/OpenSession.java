package valvadex.dbx.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.net.Socket;

import valvadex.dbx.counter.CountCollector;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.stub.Collector;

/**
 * Gives the agent's TcpSession a socket already connected to the collector stand-in, behind the
 * licence check: din and dout first, socket last, as open() publishes them.
 */
public class OpenSession {
	public static void open(Socket s) throws Exception {
		TcpSession session = TcpSession.getInstance();
		session.din = new DataInputX(new BufferedInputStream(s.getInputStream()));
		session.dout = new DataOutputX(new BufferedOutputStream(s.getOutputStream()));
		session.socket = s;
	}

	/** Starts the collector stand-in on a free port with the home's valvadex.conf and opens the session to it. */
	public static Collector toCollector(File home) throws Exception {
		Collector collector = new Collector(new String[] { new File(home, "valvadex.conf").getPath(), "-port", "0" });
		int port = collector.listen();
		Thread t = new Thread(collector);
		t.setDaemon(true);
		t.start();
		open(new Socket("127.0.0.1", port));
		return collector;
	}

	/** CountCollector started on a daemon thread of its own. */
	public static void startCountCollector() {
		Thread agent = new Thread() {
			public void run() {
				CountCollector.getInstance();
			}
		};
		agent.setDaemon(true);
		agent.start();
	}
}
