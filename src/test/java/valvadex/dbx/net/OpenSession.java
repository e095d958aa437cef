package valvadex.dbx.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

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
}
