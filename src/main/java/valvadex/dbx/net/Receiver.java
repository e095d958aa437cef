/*
 * Runs a daemon loop that reads frames from the shared TcpSession while it is open and routes
 * them. Code -2 replies adjust the server clock. When a cypher level is configured, other frames
 * must carry the current transfer key and are unwrapped by their secure mask. The surviving
 * payload is decoded into a pack for ControlHandler.
 */
package valvadex.dbx.net;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.conf.CypherConf;
import valvadex.dbx.control.ControlHandler;
import valvadex.io.DataInputX;
import valvadex.net.NetFlag;
import valvadex.util.ArrayUtil;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class Receiver extends Thread {
	TcpSession session = TcpSession.getInstance();
	Configure conf = Configure.getInstance();

	public Receiver() {
		setDaemon(true);
	}

	@Override
	public void run() {
		SecurityMaster.getInstance();
		while (true) {
			// Polls every 50 ms until the session's own thread reconnects.
			if (session.isOpen() == false) {
				ThreadUtil.sleep(50);
				continue;
			}

			try {
				TcpReturn out = session.read();
				if (out.code == -2) { 
					DataInputX in = new DataInputX(out.data);
					long prevAgentTime = in.readLong();  
					long serverTime = in.readLong(); 
					long now = System.currentTimeMillis();
					long turnaroundTime = (now - prevAgentTime);
					// Uses the server time only when the round trip took under 500 ms, e.g. sent
					// at 1000 and received at 1300 gives 300, so it is applied.
					if (turnaroundTime < 500) { 
						DateUtil.setServerTime(serverTime, 1.0d);
					}
				} else {
					if (conf.cypher_level > 0) {
						if (out.transfer_key != CypherConf.TRANSFER_KEY) {
							continue;
						}

						switch (NetFlag.getSecureMask(out.code)) {
						case 1:
							if (CypherConf.cypher != null) {
								out.data = CypherConf.cypher.hide(out.data);
							}
							break;
						case 2:
							if (CypherConf.cypher != null) {
								
								out.data = CypherConf.cypher.decrypt(out.data, 0, out.data.length);
							}
							break;
						// Any other mask clears data, so the empty check below drops the frame.
						default:
							out.data = null;
							break;
						}
					}

					// Also skips the shared empty TcpReturn that read returns on a mismatch or an
					// error, whose data is null.
					if (!ArrayUtil.isEmpty(out.data)) {
						ControlHandler.getInstance().add(new DataInputX(out.data).readPack());
					}
				}
			} catch (Throwable t) {
				Logger.println("WA122", t.toString());
			}
		}
	}
}
