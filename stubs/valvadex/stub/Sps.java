package valvadex.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the SPS (LifeKeeper) server's monitoring API, which can't be had here. It answers
 * POST /Monitoring.cgi with the JSON that SpsMon reads (resource, compath, server), made on each
 * call from this machine's own state: every TAG=HOST:PORT given (default: db_ip:db_port of the
 * valvadex.conf given, else 127.0.0.1:5432) is a top-level resource, ISP when that port takes a
 * connection and OSF when not, with one child IP resource "ip-HOST", ISP when HOST is an address
 * of an interface that is up; each network interface is a communication path, ALIVE when up.
 * It listens on sps_ip:sps_port of the valvadex.conf (default 127.0.0.1:779), or -port N.
 * Usage: Sps [valvadex.conf] [-port N] [TAG=HOST:PORT ...]
 */
public class Sps implements HttpHandler {
	String host = "127.0.0.1";
	int port = 779;
	List<String[]> resources = new ArrayList<String[]>();
	HttpServer server;

	public static void main(String[] args) throws IOException {
		new Sps(args).listen();
	}

	public Sps(String[] args) throws IOException {
		String db = "127.0.0.1:5432";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-port")) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].indexOf('=') > 0) {
				resources.add(args[i].split("[=:]"));
			} else {
				Properties p = new Properties();
				FileInputStream in = new FileInputStream(args[i]);
				try {
					p.load(in);
				} finally {
					in.close();
				}
				host = p.getProperty("sps_ip", host).trim();
				port = Integer.parseInt(p.getProperty("sps_port", "" + port).trim());
				db = p.getProperty("db_ip", "127.0.0.1").trim() + ":" + p.getProperty("db_port", "5432").trim();
			}
		}
		if (resources.isEmpty())
			resources.add(("db:" + db).split(":"));
	}

	/** Binds host:port (port 0 takes a free one), serves on a daemon thread and returns the port. */
	public int listen() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 10);
		server.createContext("/Monitoring.cgi", this);
		server.start();
		port = server.getAddress().getPort();
		System.out.println("[sps] listening on " + host + ":" + port);
		return port;
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange x) throws IOException {
		String name = Files.readAllLines(Paths.get("/proc/sys/kernel/hostname")).get(0).trim();
		StringBuilder sb = new StringBuilder("{\"resource\":[");
		for (String[] r : resources) {
			String ip = "ip-" + r[1];
			sb.append("{\"tag\":\"").append(r[0]).append("\",\"child\":[{\"tag\":\"").append(ip).append("\"}],");
			sb.append(server(accepts(r[1], Integer.parseInt(r[2])) ? "ISP" : "OSF", name)).append("},");
			sb.append("{\"tag\":\"").append(ip).append("\",\"child\":[],\"parent\":\"").append(r[0]).append("\",");
			sb.append(server(isUp(r[1]) ? "ISP" : "OSF", name)).append("},");
		}
		sb.setLength(sb.length() - 1);
		sb.append("],\"compath\":[");
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			sb.append("{\"status\":\"").append(n.isUp() ? "ALIVE" : "DEAD").append("\",\"server\":[{\"name\":\"").append(name);
			sb.append("\",\"term\":\"").append(n.getName()).append("\"}]},");
		}
		sb.setLength(sb.length() - 1);
		sb.append("],\"server\":[{\"status\":\"ALIVE\",\"name\":\"").append(name).append("\"}]}");
		byte[] body = sb.toString().getBytes("UTF-8");
		System.out.println("[sps] " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + sb);
		x.sendResponseHeaders(200, body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	static String server(String status, String name) {
		return "\"server\":{\"status\":\"" + status + "\",\"name\":\"" + name + "\"}";
	}

	static boolean accepts(String host, int port) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 1000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static boolean isUp(String host) {
		try {
			NetworkInterface n = NetworkInterface.getByInetAddress(InetAddress.getByName(host));
			return n != null && n.isUp();
		} catch (IOException e) {
			return false;
		}
	}
}
