/*
 * Reads a byte stream from one socket and cuts it into packets, each an 8-byte header whose bytes
 * 4 and 5 give the body length, passing each whole packet to RecvOSInfo.procData. Bytes of an
 * unfinished packet are moved to the front of rbuf, and the next read appends after them. The
 * thread waits for RecvOSInfo.instance before reading, and ends after closing the socket on a read
 * error or end of stream. About once every twelve hours it also sends counter and process-list
 * indexes through the XOS packs.
 */
package valvadex.dbx.os;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import valvadex.dbx.Logger;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H3;
import valvadex.lang.pack.os.XosCounterPack;
import valvadex.lang.pack.os.XosProcessListPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

class TcpThr extends Thread {
	private Socket s;
	private InputStream is;
	private OutputStream os;
	private boolean debug = false;
	private boolean debugDetail = false;
	private int id = 0;

	/**
	 * Bit 0x1 of opt turns on debug logging; bit 0x20 adds byte dumps, but only when 0x1 is also
	 * set.
	 */
	public TcpThr(Socket s, int opt, int id) {
		this.s = s;
		this.id = id;
		try {
			is = s.getInputStream();
			os = s.getOutputStream();
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}
		debug = (opt & 0x1) != 0;
		if (debug) {
			debugDetail = (opt & 0x20) != 0;
		}
	}

	/**
	 * Returns -1 when fewer than 8 header bytes remain, -2 when the body is not all in yet, and 0
	 * when a whole packet starts at nprocessed.
	 */
	int checkPacket(byte[] rbuf, int len, int nprocessed) {
		if (len - nprocessed < 8) {
			Logger.sysout("TcpThr " + id + ": checkPacket: shorter packet. " + (len - nprocessed) + " bytes. ----------");
			int i;
			for (i=0; i < len - nprocessed; i++) {
				System.out.print("" + rbuf[i] + " ");
			}
			System.out.println("");
			return -1;
		}
		
		// Little-endian 16-bit length: bytes 0x10 and 0x01 give 0x0110 = 272, so the packet needs
		// 280 bytes in total.
		int nSize = (rbuf[nprocessed + 4] & 0xff) | ((rbuf[nprocessed + 5] << 8) & 0xff00);
		// An oversized length is only logged; the packet is still checked and processed.
		if (nSize > 30000) {
			System.out.println("TcpThr " + id + ": packet size too large: " + nSize + " ---------- [" + rbuf[nprocessed] + "] [" + rbuf[nprocessed + 1] + "] [" + rbuf[nprocessed + 2] + "] [" + rbuf[nprocessed + 3] + "]");
		}
		
		if (nprocessed + 8 + nSize > len) {
			return -2;
		}
		return 0;
	}

	private void closeSocket() {
		try {
			s.close();
		} catch (Exception e) {
			Logger.sysout("TcpThr close Exception: " + e);
		}
	}

	public void run() {
		// Room for the 8-byte header plus the largest body length the header can give.
		byte[] rbuf = new byte[65535 + 8];
		int n = 0;
		int i;
		int nretain = 0;
		int nprocessed;
		long lastTimeCounterName = 0;
		long curTime;
		int packetType;
		boolean initRequested = false;

		while (RecvOSInfo.instance == null) ThreadUtil.sleep(1000);
		RecvOSInfo inst = RecvOSInfo.instance;

		while (true) {
			try {
				// Reads into the space after any retained bytes, so a partial packet is completed
				// in place.
				n = is.read(rbuf, nretain, rbuf.length - nretain);
			} catch (Exception e) {
				Logger.sysout("TcpThr read Exception: " + e);
				n = 0;
				closeSocket();
				return;
			}
			if (n == -1) {
				Logger.sysout("" + id + ": Connection closed! " + s.getInetAddress().getHostAddress());
				closeSocket();
				return;
			}

			if (nretain > 0) {
				n += nretain;
				nretain = 0;
			}

			if (debug) {
				Logger.sysout("" + id + ": " + n + " bytes read. =============================");
				if (debugDetail) {
					for (i = 0; i < n; i++) {
						System.out.print("" + rbuf[i] + " ");
						if (i % 64 == 63) {
							System.out.println("");
						}
					}
					System.out.println("");
				}
			}

			nprocessed = 0;
			while (true) {
				if (checkPacket(rbuf, n, nprocessed) < 0) {
					// At offset 0 the partial data is already at the front of rbuf, so it is kept
					// without copying.
					if (nprocessed == 0) {
						nretain = n;
						if (debug) {
							Logger.sysout("" + id + ": rbuf retain " + nretain + " bytes ==========");
						}
					}
					else {
						nretain = n - nprocessed;
						if (debug) {
							Logger.sysout("" + id + ": rbuf copy from " + nprocessed + "  " + nretain + " bytes ==========");
						}
						try {
							System.arraycopy(rbuf, nprocessed, rbuf, 0, nretain);
						} catch (Exception e) {
							Logger.sysout("TcpThr arraycopy exception: " + e);
							nretain = 0;
						}
						break;
					}
					break;
				}

				packetType = inst.getPacketType(rbuf, nprocessed);
				// Type 0 ends this pass with n cleared and nretain left at 0, so the rest of the
				// buffered bytes are dropped.
				if (packetType == 0) {
					n = 0;
					break;
				}
				
				curTime = DateUtil.currentTime();
				// Types from 1100 up record this socket's stream as xcubOs; lower types record it
				// as xosOs.
				if (packetType >= 1100) {
					RecvOSInfo.xcubOs = os;
				}
				else {
					RecvOSInfo.xosOs = os;
					// 3600 * 12 * 1000 ms is twelve hours; lastTimeCounterName starts at 0, so the
					// first packet below 1100 sends the indexes at once.
					if (curTime - lastTimeCounterName >= 3600 * 12 * 1000) {
						lastTimeCounterName = curTime;
						Logger.sysout("xos counter index send");
						XosCounterPack.send(
							new H3<Integer, String, String>() {
								@Override 
								public void process(Integer key, String name, String unit) {
									DataTextAgent.DB_COUNTER_NAME.add(key, name);
									if (unit != null)
										DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
								}
							}
						);
						Logger.sysout("xos process list index send");
						XosProcessListPack.send(
							new H3<Integer, String, String>() {
								@Override 
								public void process(Integer key, String name, String unit) {
									DataTextAgent.DB_COUNTER_NAME.add(key, name);
									if (unit != null)
										DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
								}
							}
						);
						// Sends the init request at most once per thread, and only while no reply
						// has been recorded and the packet is not type 900.
						if (initRequested == false && RecvOSInfo.initReplyed == false && packetType != 900) {
							initRequested = true;
							RecvOSInfo.initRequest(0);
						}
					}
				}
				// procData returns the offset just past the packet it consumed, which drives the
				// loop below.
				nprocessed =  inst.procData(packetType, rbuf, nprocessed, curTime);

				if (n - nprocessed > 0) {
					if (debug) {
						Logger.sysout("" + id + ": more tcp data to process. " + (n - nprocessed) + " bytes. ===========================");
					}
					continue;
				}
				else {
					if (debug) {
						Logger.sysout("" + id + ": all tcp data processed OK.");
					}
					break;
				}
			}
		}
	}

}
