/*
 * Takes requests from TcpRequestMgr's queue, waits for an open session and writes each pack as a
 * frame. Each pack is encoded according to the configured cypher level and the request flag's
 * secure mask. TcpRequestMgr runs two of these threads on one queue. Before a pack, it may send a
 * time-sync frame whose reply Receiver handles, and it fills in the agent OID where the pack has
 * none. A frame larger than conf.net_send_max_bytes raises an overflow event; smaller ones add to
 * the manager's counters.
 */
package valvadex.dbx.net;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.conf.CypherConf;
import valvadex.dbx.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.net.NetFlag;
import valvadex.util.ThreadUtil;

public class Sender extends Thread {
	public Sender() {
		setDaemon(true);
	}

	Configure conf = Configure.getInstance();

	/**
	 * Static, so both sender threads share one sync interval.
	 */
	static long last_time_sync = 0;

	public void run() {
		SecurityMaster secu = SecurityMaster.getInstance();
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		TcpSession tcpSession = TcpSession.getInstance();
		int cypher_level = conf.cypher_level;

		while (true) {
			TcpRequestMgr.Data data = mgr.queue.get();
			while (tcpSession.isOpen() == false) {
				ThreadUtil.sleep(100);
			}
			// A changed cypher level closes the session so the key handshake is redone under the
			// new level; the request just taken is not sent.
			if (cypher_level != conf.cypher_level) {
				cypher_level = conf.cypher_level;
				tcpSession.close();
				continue;
			}
			int len = 0;
			try {

				//Time Sync
				long now = System.currentTimeMillis();
				if (now > last_time_sync +  conf.time_sync_interval_ms) {
					last_time_sync = now;
					// Sends the current time as the payload; Receiver reads it back as the agent's
					// send time.
					tcpSession.send((byte) -2, true, DataOutputX.toBytes(now));
				}

				if (data.pack.oid == 0) {
					// Without an agent OID there is nothing to stamp, so the request is skipped.
					if (secu.OID == 0) {
						continue;
					}
					data.pack.oid = secu.OID;
				}
				if (conf.cypher_level == 0) {
					byte[] b = DataOutputX.toBytes(data.pack);
					tcpSession.send(data.flag, data.flush, b);
					len = b.length;
				} else {
					switch (NetFlag.getSecureMask(data.flag)) {
					case 1:
						if (CypherConf.cypher != null) {
							byte[] b = DataOutputX.toBytes(data.pack);
							b = CypherConf.cypher.hide(b);
							tcpSession.send(data.flag, data.flush, b);
							len = b.length;
						}
						break;
					case 2:
						if (CypherConf.cypher != null) {
							// Passes cypher_level / 8 to the encoder, e.g. 16 for level 128,
							// before block encryption.
							byte[] b = DataOutputX.toBytes(data.pack, conf.cypher_level / 8);
							b = CypherConf.cypher.encryptBlock(b);
							tcpSession.send(data.flag, data.flush, b);
							len = b.length;
						}
						break;
					default:
						byte[] b = DataOutputX.toBytes(data.pack);
						tcpSession.send(data.flag, data.flush, b);
						len = b.length;
						break;
					}
				}
				// The frame has already been written by this point; this check only reports it and
				// leaves the counters unchanged.
				if (len > conf.net_send_max_bytes) {
					EventPack e = new EventPack();
					e.level = 30;
					errorOverflow(data.pack.getClass().getName() + "(" + data.pack.getPackType() + ")");
				} else {
					mgr.sendBytes += len;
					mgr.sendPack++;
				}

			} catch (Throwable t) {
				
				Logger.println("WA121", t);
			}
		}
	}

	private void errorOverflow(String packName) {
		EventPack e = new EventPack();
		e.title = "NEW_OVERFLOW";
		e.message = "Too big data: " + packName;
		e.status = 1;
		
		DataPackSender.send(e);
	}
}
