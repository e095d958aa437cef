package valvadex.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.net.NetFlag;

/**
 * Stand-in for the collector server, which can't be had here. It listens on valvadex.server.host /
 * valvadex.server.port of the valvadex.conf it is given and reads the agent's frames (byte 1, code,
 * pcode, oid, transfer key, int-length payload). It refuses every key handshake (code -1 or -3, and
 * the auto-oname frame -4): it answers with pcode 0, oid 0 and an empty payload, which the agent
 * can't match, and closes. It answers time sync (-2) and prints each data frame, the pack decoded
 * through DataInputX.readPack when the payload is plain (secure mask 0, or cypher_level 0 in the
 * conf). With -request it sends one ParamPack to the first agent whose frames it reads, and the
 * reply is printed as a data frame.
 * Usage: Collector [valvadex.conf] [-port N] [-request ID key=value ...]
 */
public class Collector implements Runnable {
	static final int READ_MAX = 8 * 1024 * 1024;

	String host = "127.0.0.1";
	int port = 6600, cypherLevel = 128;
	ParamPack request;
	final AtomicBoolean requestSent = new AtomicBoolean();
	ServerSocket server;

	public final AtomicInteger keyFrames = new AtomicInteger();
	public final List<Pack> packs = Collections.synchronizedList(new ArrayList<Pack>());

	public static void main(String[] args) throws IOException {
		Collector c = new Collector(args);
		c.listen();
		c.run();
	}

	public Collector(String[] args) throws IOException {
		String portArg = null;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-port")) {
				portArg = args[++i];
			} else if (args[i].equals("-request")) {
				request = new ParamPack();
				request.id = Integer.parseInt(args[++i]);
				for (; i + 1 < args.length && args[i + 1].indexOf('=') > 0; i++) {
					String[] kv = args[i + 1].split("=", 2);
					if (kv[1].matches("-?\\d{1,18}"))
						request.put(kv[0], Long.parseLong(kv[1]));
					else
						request.put(kv[0], kv[1]);
				}
			} else {
				Properties p = new Properties();
				FileInputStream in = new FileInputStream(args[i]);
				try {
					p.load(in);
				} finally {
					in.close();
				}
				String[] hosts = p.getProperty("valvadex.server.host", host).trim().split("[/:,]");
				if (hosts[0].length() > 0)
					host = hosts[0];
				port = Integer.parseInt(p.getProperty("valvadex.server.port", "" + port).trim());
				cypherLevel = Integer.parseInt(p.getProperty("cypher_level", "" + cypherLevel).trim()) / 128 * 128;
			}
		}
		if (portArg != null)
			port = Integer.parseInt(portArg);
	}

	/** Binds host:port (port 0 takes a free one) and returns the port. */
	public int listen() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName(host));
		port = server.getLocalPort();
		log("listening on " + host + ":" + port + " (cypher_level " + cypherLevel + ")");
		return port;
	}

	public void run() {
		while (true) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread("collector " + s.getRemoteSocketAddress()) {
					public void run() {
						serve(s);
					}
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				log("accept: " + e);
				return;
			}
		}
	}

	void serve(Socket s) {
		String from = "" + s.getRemoteSocketAddress();
		log(from + " connected");
		try {
			DataInputX in = new DataInputX(new BufferedInputStream(s.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				in.readByte();
				byte code = in.readByte();
				long pcode = in.readLong();
				int oid = in.readInt();
				int trkey = in.readInt();
				byte[] data = in.readIntBytes(READ_MAX);
				String head = from + " code=" + code + " pcode=" + pcode + " oid=" + oid + " trkey=" + trkey + " ";
				if (code == -1 || code == -3 || code == -4) {
					keyFrames.incrementAndGet();
					log(head + (code == -4 ? "auto-oname" : "key") + " frame: refused, closing");
					frame(out, code, 0, 0, 0, new byte[0]);
					break;
				}
				if (code == -2) {
					long agentTime = new DataInputX(data).readLong();
					log(head + "time sync");
					frame(out, code, pcode, oid, trkey, new DataOutputX().writeLong(agentTime)
							.writeLong(System.currentTimeMillis()).toByteArray());
				} else if (NetFlag.getSecureMask(code) == 0 || cypherLevel == 0) {
					try {
						Pack p = new DataInputX(data).readPack();
						packs.add(p);
						log(head + describe(p));
					} catch (RuntimeException e) {
						log(head + data.length + " bytes, not a pack: " + e);
					}
				} else {
					log(head + data.length + " bytes, protected (mask " + NetFlag.getSecureMask(code) + ")");
				}
				if (request != null && requestSent.compareAndSet(false, true)) {
					request.pcode = pcode;
					request.oid = oid;
					request.time = System.currentTimeMillis();
					frame(out, (byte) 0, pcode, oid, trkey, DataOutputX.toBytes(request));
					log(from + " sent " + request.toFormatString());
				}
			}
		} catch (DataIOException e) {
			log(from + " closed (" + (e.getCause() != null ? e.getCause() : e.getMessage()) + ")");
		} catch (IOException e) {
			log(from + " " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static void frame(DataOutputX out, byte code, long pcode, int oid, int trkey, byte[] data) {
		out.writeByte(1).writeByte(code).writeLong(pcode).writeInt(oid).writeInt(trkey).writeIntBytes(data);
		out.flush();
	}

	static String describe(Pack p) {
		if (p instanceof ParamPack)
			return ((ParamPack) p).toFormatString();
		StringBuilder sb = new StringBuilder(p.getClass().getSimpleName());
		for (Class<?> c = p.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				try {
					f.setAccessible(true);
					sb.append(' ').append(f.getName()).append('=').append(f.get(p));
				} catch (IllegalAccessException e) {
				}
			}
		}
		return sb.toString();
	}

	static void log(String s) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [collector] " + s);
	}
}
