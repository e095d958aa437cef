/*
 * Boots the agent on a background thread against a temporary home whose conf names a managed port,
 * then talks raw HTTP/1.0 to the agent's local server on that port. It checks /version, the
 * /validate JSON, a malformed request line and, last, a JSON POST of database credentials to
 * /secret. The boot must still be running until that POST and must end soon after it. The
 * Configure singleton must then hold the posted host, port, user and password, with dbms mysql_rds
 * read as mysql.
 */
package shttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SystemX;
import valvadex.dbx.boot.AgentBoot;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.util.PropertyX;

public class SecretHandOverTest {

	/**
	 * Opens a new connection for each request and reads until the server closes the stream, so
	 * each HTTP/1.0 reply must end with the server closing the connection. The 10 s read timeout
	 * makes a silent server fail with a SocketTimeoutException rather than hang the test.
	 */
	static String exchange(int port, String request) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		try {
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes("UTF-8"));
			s.getOutputStream().flush();
			InputStream in = s.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			s.close();
		}
	}

	static String body(String response) {
		// Skips the headers up to the first blank line; the 4 is the length of CRLF CRLF.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}

	@Test
	public void credentialsPostedToTheLocalServerEndTheWaitAndTakeOverTheConf() throws Exception {
		// Port 0 lets the OS choose a free port; the socket is closed at once so the agent can
		// bind that port itself.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();

		File home = Files.createTempDirectory("valvadex").toFile();
		PropertyX p = new PropertyX();
		p.setProperty("valvadex.server.host", "127.0.0.1");
		p.setProperty("valvadex.managed.port", String.valueOf(port));
		p.setProperty("dbms", "mysql_rds");
		p.setProperty("db_ip", "127.0.0.1");
		p.setProperty("db_port", "3306");
		p.setProperty("db_user", "root");
		p.setProperty("db_pwd", "");
		p.setProperty("license", "");
		FileOutputStream fo = new FileOutputStream(new File(home, "valvadex.conf"));
		p.store(fo, null);
		fo.close();
		// The home must be set before reload, so that reload reads the conf written just above.
		SystemX.setProperty("valvadex.home", home.getPath());
		Configure conf = Configure.getInstance();
		assertTrue(conf.reload());

		// AgentBoot.main blocks while it waits for credentials; as a daemon thread it cannot keep
		// the JVM alive if the test fails.
		Thread boot = new Thread() {
			public void run() {
				AgentBoot.main(new String[] { "-home", SystemX.getProperty("valvadex.home") });
			}
		};
		boot.setDaemon(true);
		boot.start();

		String version = null;
		// Only a refused connection is retried, 100 ms apart, up to about 100 tries (roughly 10 s)
		// while the server is not yet listening; any other error fails the test.
		for (int i = 0; version == null; i++) {
			try {
				version = exchange(port, "GET /version HTTP/1.0\r\n\r\n");
			} catch (java.net.ConnectException e) {
				assertTrue("the agent's server does not listen", i < 100);
				Thread.sleep(100);
			}
		}
		assertTrue(version, version.startsWith("HTTP/1.0 200 OK\r\n"));
		assertEquals("Version 1.0.0", body(version));

		JSONObject status = new JSONObject(body(exchange(port, "GET /validate HTTP/1.0\r\n\r\n")));
		// The code and message must equal ConnectionMaker's static status and eMessage.
		assertEquals(ConnectionMaker.status, status.getString("code"));
		assertEquals(ConnectionMaker.eMessage, status.getString("message"));

		// A request target without a leading slash is not a path, so the server answers 400.
		String bad = exchange(port, "GET secret HTTP/1.0\r\n\r\n");
		assertTrue(bad, bad.startsWith("HTTP/1.0 400 Bad Request\r\n"));

		// After 1.2 s with no credentials posted, the boot thread must still be alive.
		Thread.sleep(1200);
		assertTrue("the start waits for credentials", boot.isAlive());

		String json = "{\"db_ip\":\"10.9.8.7\",\"db_port\":\"3307\",\"db_id\":\"rds_user\",\"db_pw\":\"rds-pw\"}";
		// json.length() counts chars, which equals the byte count here because the JSON is ASCII.
		String posted = exchange(port, "POST /secret HTTP/1.0\r\nContent-Type: application/json\r\nContent-Length: "
				+ json.length() + "\r\n\r\n" + json);
		assertTrue(posted, posted.startsWith("HTTP/1.0 200 OK\r\n"));

		// The keys db_id and db_pw of the POST end up in db_user and db_pwd.
		boot.join(10000);
		assertFalse("the start goes on to the licence check and ends there", boot.isAlive());
		assertEquals("mysql", conf.dbms);
		assertEquals("10.9.8.7", conf.db_ip);
		assertEquals(3307, conf.db_port);
		assertEquals("rds_user", conf.db_user);
		assertEquals("rds-pw", conf.db_pwd);
	}
}
