/*
 * Owns the agent's single TCP connection to the configured server and keeps it up from its own
 * daemon thread. open connects, optionally gets an automatic oname from the server, then sends a
 * key-reset message. It accepts the connection only if the reply echoes this agent's PCODE and
 * OID, and installs the returned bytes as the network cypher key. Sender threads write frames
 * through send and Receiver reads them through read; an I/O failure in either calls close, and run
 * reopens the socket. Every frame carries a 1 byte, a code byte, the PCODE long, the OID int, a
 * transfer key int and a length-prefixed payload.
 */
package valvadex.dbx.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.conf.CypherConf;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.dbx.util.OidUtil;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

public class TcpSession extends Thread {
	private static TcpSession worker;

	public static synchronized TcpSession getInstance() {
		if (worker == null) {
			worker = new TcpSession();
			worker.setName("TcpSession");
			worker.setDaemon(true);
			worker.start();
		}
		return worker;
	}

	
	/**
	 * Zeroing last_connected_time also pauses DataTextAgentV2's 5-second send until the next
	 * successful open.
	 */
	public void close() {
		last_connected_time = 0;
		FileUtil.close(din);
		FileUtil.close(dout);
		FileUtil.close(socket);
		this.socket = null;
		this.din = null;
		this.dout = null;
	}

	/**
	 * Checks the socket only; open assigns socket after din and dout, so a true result means both
	 * streams are set.
	 */
	public boolean isOpen() {
		return this.socket != null;
	}

	protected Socket socket = null;
	DataInputX din = null;
	DataOutputX dout = null;

	public boolean newly_opened = false;
	public static long last_connected_time = 0;
	/**
	 * Starts false on Java 1.4 or 1.5 and becomes false after any failed lookup; from then on mac
	 * stays 0.
	 */
	private static boolean okMacAddress = !SystemUtil.IS_JAVA_1_4 && !SystemUtil.IS_JAVA_1_5;
	/**
	 * Static copy compared with the configured value: open asks for an oname only while the two
	 * match, and run closes the session when they differ.
	 */
	private static int auto_oname_reset = Configure.getInstance().auto_oname_reset;
	
	public boolean open() {
		if (isOpen())
			return true;
		// No connection is attempted before a PCODE is known or while TCP sessions are disallowed.
		if (secuMaster.PCODE == 0)
			return false;
		if ( !Configure.TCP_SESSION_ALLOWED ) {
			return false ; 
		}

		String host = conf.getValvadexServerHost();
		int port = conf.valvadex_server_port;
		int so_timeout = conf.tcp_so_timeout;
		int connection_timeout = conf.tcp_connection_timeout;
		Socket conn = new Socket();
		try {
			conn.connect(new InetSocketAddress(host, port), connection_timeout);
			DataInputX in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));

			InetAddress local = conn.getLocalAddress();
			String localAddr = local.getHostAddress();
			int mac = 0;

			if (Configure.getInstance().auto_oname_enabled) { 
				String oname = SystemX.getProperty("valvadex.oname");
				// Asks the server for an oname only when none is set, with an 8-second timeout for
				// that exchange before so_timeout applies.
				if (StringUtil.isEmpty(oname) && auto_oname_reset == conf.auto_oname_reset) {
					conn.setSoTimeout(8000);
					prepareAutoOnameByServer(in, out, localAddr);
					auto_oname_reset = conf.auto_oname_reset;
				}
			}
			conn.setSoTimeout(so_timeout);
			try {
				if (okMacAddress) {
					NetworkInterface netif = NetworkInterface.getByInetAddress(local);
					if (netif != null) {
						byte[] macBytes = netif.getHardwareAddress();
						mac = macBytes == null ? 0 : HashUtil.hash(macBytes);
					}
				}
			} catch (Throwable t) { 
				okMacAddress = false;
			}
			secuMaster.decideAgentOnameOid(localAddr, mac);
			
			try  {
				out.write(keyReset());
				out.flush();
			} catch (DataIOException ie) {
				Logger.println("WA125", "KeyReset " + host + ":" + port, ie);
				// Agent TRK 를 keyreset 할수 없음
				
				close();
				return false;
			}
			// Null when the reply's PCODE or OID differ from this agent's; a read failure throws
			// instead and ends in the outer catch.
			byte[] data = readKeyReset(in);
			if (ArrayUtil.isEmpty(data)) {
				FileUtil.close(in);
				FileUtil.close(out);
				FileUtil.close(conn);
				return false;
			}
			Logger.println("WA123", AnsiPrint.green("The license key is ok"));
			CypherConf.updateNetCypherKey(data);
			
			// {OK}
			this.din = in;
			this.dout = out;
			this.socket = conn;
			newly_opened = true;
			Logger.println("WA124", AnsiPrint.green("New session is ready " + host + ":" + port));
			// Resets the failure-log counter so the next outage is logged again.
			openlog = 0;
			last_connected_time = System.currentTimeMillis();
			
			return true;
		} catch (Throwable e) {
			// Logs only the first five consecutive failures.
			if (openlog++ < 5) { 
				Logger.println("WA125", e.getMessage() + " "+ host+":"+port );
			}
			
			// conn is closed directly because it was never stored in socket.
			FileUtil.close(conn);
			close();
			return false;
		}
	}

	/**
	 * Sends the oname prefix and the local address as an int, encrypted when a cypher level is
	 * set, and stores the server's answer as the valvadex.oname property. A prefix containing { is
	 * first expanded by OidUtil using the IP, the host name and the java command. A
	 * DataIOException is unwrapped so the caller sees the underlying cause.
	 */
	private void prepareAutoOnameByServer(DataInputX in, DataOutputX out, String localAddr) throws Throwable {
		try {
			String auto_oname_prefix = conf.auto_oname_prefix;
			if (auto_oname_prefix.indexOf("{") >= 0) {
				OidUtil ou = new OidUtil();
				ou.setIp(localAddr);
				ou.setHostName(SysJMX.getHostName());
				ou.setCmd(SystemX.getProperty("sun.java.command"));
				auto_oname_prefix = ou.mkOname(conf.auto_oname_prefix);
			}

			DataOutputX pout = new DataOutputX();
			pout.writeText(auto_oname_prefix);
			pout.writeInt(IPUtil.toInt(localAddr));
			byte[] msg = pout.toByteArray();

			if(conf.cypher_level >0){
				msg = secuMaster.cypher.encrypt(msg);
			}
			int trkey = 0;
			// trkey stays 0 unless the level is 128, where it is built from the bytes 1, 16, 0, 0.
			if (conf.cypher_level == 128) {
				//Cypher Length
				if (conf.cypher_level == 0) {
					trkey = 0;
				} else {
					trkey = DataInputX.toInt(new byte[] { 1, (byte) (conf.cypher_level / 8), 0, 0 }, 0);
				}
			}
			//파라미터 size
			out.writeByte(1);
			//전문 id
			out.writeByte(-4);
			//pcode
			out.writeLong(secuMaster.PCODE); 
			//oid
			out.writeInt(0); 
			//pack handshake 방식(암호화 방식)
			out.writeInt(trkey);
			out.writeIntBytes(msg);
			//flush out stream
			out.flush(); 
			
			//전문 head
			in.readByte();
			//전문 id
			in.readByte(); 
			//pcode
			in.readLong(); 
			long oid = in.readInt(); //oid 32
			in.readInt(); //agent rech
			// Accepts an answer payload of up to 8 MB.
			byte[] data = in.readIntBytes(1024 * 1024 * 8);
			
			if (conf.cypher_level > 0) {
				data = secuMaster.cypher.decrypt(data, 0, data.length);
			}
			String oname = new DataInputX(data).readText();
			SystemX.setProperty("valvadex.oname", oname);
			SystemX.setProperty("valvadex.autoname", "true");
			Logger.info("AUTO ONAME : " + oname);
		} catch (DataIOException e) {
			throw e.getCause();
		}
	}

	private long openlog = 0;

	/**
	 * Blocks the caller, checking every 100 ms.
	 */
	public void waitForConnection() {
		while (isOpen() == false) {
			ThreadUtil.sleep(100);
		}
	}
	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		while (true) {
			//shutdown flag set => loop
			if(conf.shutdown){
				if (this.isOpen())
					this.close();
				ThreadUtil.sleep(5000);
				continue;
			}
			//open 안되어 있는 경우 open
			for (int i = 0; i < 5 && isOpen() == false; i++) {
				if(!open())
					ThreadUtil.sleep(1000);
				
			}
			//open 되어 있지 않으면 loop
			while (isOpen() == false) {
				if(!open())
					ThreadUtil.sleep(5000);
			}
			//open 체크 및 shutdowm flag 체크
			while (isOpen() && conf.shutdown == false) {
				ThreadUtil.sleep(5000);
				if (conf.auto_oname_reset != auto_oname_reset) {
					if (Configure.getInstance().auto_oname_enabled)
						SystemX.setProperty("valvadex.oname", "");
					auto_oname_reset = conf.auto_oname_reset;
					close();
				}
			}
		}
	}

	//입력한 릴라이언스 키를 체크하는 부분
	protected byte[] readKeyReset(DataInputX in) {
		try {
			//전문 head
			in.readByte();
			//전문 id
			in.readByte(); 
			//pcode
			long pcode = in.readLong(); 
			long oid   = in.readInt(); //oid 32
			in.readInt(); //agent rech
			// The key reply payload is limited to 1024 bytes.
			byte[] data = in.readIntBytes(1024);
			
			if (pcode != SecurityMaster.getInstance().PCODE || oid != SecurityMaster.getInstance().OID) {
				return null;
			}
			return data;
		} catch (DataIOException e) {
			// Records the failure for ConnectionMaker before rethrowing, which ends this open
			// attempt.
			ConnectionMaker.status = "MAG-400";
			ConnectionMaker.eMessage = "License key or invalid agent version error(fail key)";
			throw new DataIOException("License key or invalid agent version error(fail key)", e);
		}
	}

	/**
	 * Builds the handshake frame from the text hello, the ONAME and the IP, encrypted when a
	 * cypher level is set. Level 128 uses code -1 with trkey 0. Other levels use code -3, with
	 * trkey built from 1 and level / 8 (e.g. 32 for level 256), or 0 when the level is 0.
	 */
	protected byte[] keyReset() {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();

		byte[] msg = new DataOutputX().writeText("hello").writeText(secu.ONAME).writeInt(secu.IP).toByteArray();
		if(conf.cypher_level >0){
			 msg = secu.cypher.encrypt(msg);
		}
		DataOutputX out = new DataOutputX();
		//parameter 
		out.writeByte(1);
		//cypher level
		int trkey = 0;
		if (conf.cypher_level == 128) {
			out.writeByte(-1);
		} else {
			out.writeByte(-3);
			//Cypher Length
			if (conf.cypher_level == 0) {
				trkey = 0;
			} else {
				trkey = DataInputX.toInt(new byte[] { 1, (byte) (conf.cypher_level / 8), 0, 0}, 0);
			}
		}
		out.writeLong(SecurityMaster.getInstance().PCODE);
		out.writeInt(SecurityMaster.getInstance().OID);
		//pack handshake 방식(암호화 방식)
		out.writeInt(trkey);
		out.writeIntBytes(msg);
		out.flush();
		return out.toByteArray();
	}

	private final Object sendLock = new Object();

	static final int READ_MAX = 8 * 1024 * 1024;

	/**
	 * Builds the frame in memory first and writes it under sendLock, so the two sender threads
	 * never interleave bytes of different frames. Returns false when there is no stream; any write
	 * error closes the session so run reconnects.
	 */
	public boolean send(byte flag, boolean flush, byte[] b) {
		try {   
			if (dout == null) {
				return false;
			}
			DataOutputX out = new DataOutputX();
			out.writeByte(1);
			out.writeByte(flag);
			out.writeLong(secuMaster.PCODE) ; 
			out.writeInt(secuMaster.OID);
			out.writeInt(CypherConf.TRANSFER_KEY);
			out.writeIntBytes(b);
			synchronized (sendLock) {
				dout.write(out.toByteArray());
				if (flush) {
					dout.flush();
				}
			}
			return true;
		} catch (Throwable t) {
			Logger.println("WA126", "sender ", t);
			close();
			return false;
		}
	}

	
	Configure conf = Configure.getInstance();
	SecurityMaster secuMaster = SecurityMaster.getInstance();
	/**
	 * Shared result with code 0 and null data, returned whenever there is nothing valid to
	 * deliver.
	 */
	static TcpReturn empty = new TcpReturn();
	public TcpReturn read() { 
		try {
			// Before a stream exists, the short sleep keeps Receiver from spinning.
			if (din == null) {
				ThreadUtil.sleep(10);
				return empty;
			} 
			TcpReturn out = new TcpReturn();
			din.readByte();
			out.code = din.readByte();
			long pcode = din.readLong();
			long oid = din.readInt(); //oid 32
			out.transfer_key = din.readInt();
			out.data = din.readIntBytes(READ_MAX);
			if (pcode != secuMaster.PCODE || oid != secuMaster.OID) { //수신한 pcode/oid와 agent의 설정이 다르면 무시
				//agent의 releince key가 변경된 경우
				return empty;
			}
			return out;
		} catch (DataIOException e) {
			// Errors without a cause, I/O causes and other causes are logged under different
			// codes; every path then closes the session.
			Throwable c = e.getCause() ;
			if( c == null )  Logger.println("WA127", "read "+ e );
			else if (c instanceof IOException) {
				Logger.println("WA128", "read "+c.getClass().getName(), c );
			}else {
				Logger.println("WA129", "read "+c, c );
			}
		} catch (Throwable t) {
			Logger.println("WA130", "reader ", t);
		}
		close();
		return empty;
	}
}
