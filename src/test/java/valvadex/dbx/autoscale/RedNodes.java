package valvadex.dbx.autoscale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import redis.clients.jedis.Jedis;

/**
 * Test-side starter of cluster-mode redis-server nodes on loopback (each in its own folder, nothing
 * saved) and of child JVMs whose output the test reads; the caller destroys the processes it gets.
 */
public class RedNodes {

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check c) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for: " + what);
			Thread.sleep(200);
		}
	}

	/** A port free on loopback from "from" on, whose cluster bus port (+10000) is free too. */
	public static int freePort(int from) throws IOException {
		for (int p = from; p < from + 1000; p++) {
			try {
				new ServerSocket(p).close();
				new ServerSocket(p + 10000).close();
				return p;
			} catch (IOException e) {
			}
		}
		throw new IOException("no free port from " + from);
	}

	public static Process start(File dir, final int port) throws Exception {
		File d = new File(dir, "node" + port);
		d.mkdirs();
		Process p = new ProcessBuilder("redis-server", "--port", "" + port, "--bind", "127.0.0.1", "--cluster-enabled", "yes",
				"--dir", d.getPath(), "--save", "", "--appendonly", "no").redirectErrorStream(true)
						.redirectOutput(new File(d, "log")).start();
		try {
			waitFor("node " + port, new Check() {
				public boolean ok() {
					try {
						jedis(port).close();
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			});
		} catch (AssertionError e) {
			p.destroy();
			throw e;
		}
		return p;
	}

	/** Joins node b to node a's cluster and waits until each shows the other connected. */
	public static void meet(final int a, final int b) throws Exception {
		Jedis j = jedis(a);
		try {
			j.clusterMeet("127.0.0.1", b);
		} finally {
			j.close();
		}
		waitFor("nodes " + a + " and " + b + " linked", new Check() {
			public boolean ok() {
				return linkState(a, b).equals("connected") && linkState(b, a).equals("connected");
			}
		});
	}

	public static Jedis jedis(int port) {
		Jedis j = new Jedis("127.0.0.1", port, 5000);
		j.ping();
		return j;
	}

	/** The CLUSTER NODES line of node "of" about node "to", split into its fields; null if not listed. */
	public static String[] line(int of, int to) {
		Jedis j = jedis(of);
		try {
			for (String line : j.clusterNodes().split("\n")) {
				String[] f = line.split(" ");
				if (f[1].startsWith("127.0.0.1:" + to + "@"))
					return f;
			}
			return null;
		} finally {
			j.close();
		}
	}

	/** The link state that node "of" shows for node "to", "" if it does not list it. */
	public static String linkState(int of, int to) {
		String[] f = line(of, to);
		return f == null ? "" : f[7];
	}

	/** A JVM running main on the test's class path in dir, its output (with errors) appended to out as it comes. */
	public static Process child(Class<?> main, File dir, final StringBuffer out) throws IOException {
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + "/bin/java";
		final Process p = new ProcessBuilder(java, "-cp", cp, main.getName()).directory(dir).redirectErrorStream(true).start();
		Thread t = new Thread() {
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
					for (String line; (line = r.readLine()) != null;)
						out.append(line).append('\n');
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return p;
	}

	/** The four instance scripts of the autoscale tasks in dir, each recording its call in dir/calls.log. */
	public static void instanceScripts(File dir) throws IOException {
		script(dir, "check-instance.sh", "[ -f \"$1.running\" ]");
		script(dir, "create-instance.sh", "");
		script(dir, "start-instance.sh", "touch \"$1.running\"");
		script(dir, "stop-instance.sh", "rm -f \"$1.running\"");
	}

	static void script(File dir, String name, String body) throws IOException {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write("#!/bin/sh\necho \"" + name.substring(0, name.indexOf('-')) + " $*\" >> calls.log\n" + body + "\n");
		w.close();
		f.setExecutable(true);
	}

	/** The calls the instance scripts recorded, in order. */
	public static List<String> calls(File dir) throws IOException {
		File f = new File(dir, "calls.log");
		return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
	}

	public static void delete(File f) {
		File[] l = f.listFiles();
		if (l != null)
			for (File c : l)
				delete(c);
		f.delete();
	}
}
