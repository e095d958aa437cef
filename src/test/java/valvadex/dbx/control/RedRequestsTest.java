/*
 * Checks the agent's Redis control requests against a local server on port 6379. Setup writes a
 * key with a unique name and starts the agent with dbms=redis. The tests compare request 202 with
 * CONFIG GET and INFO read through Jedis, and look for a named client in the session list of
 * request 214. Teardown deletes the key and the agent's home.
 */
package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.control.PgMyRedAgent.request;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * The Redis control requests through ControlHandler against the local server (dbms=redis), with a
 * key (so that the INFO keyspace is read) and a client the test makes.
 */
public class RedRequestsTest {
	/**
	 * The nanoTime suffix keeps this key apart from keys left by other runs.
	 */
	static final String KEY = "redrq:" + System.nanoTime();

	@BeforeClass
	public static void agent() throws Exception {
		Jedis j = new Jedis("127.0.0.1", 6379);
		j.set(KEY, "1");
		j.close();
		PgMyRedAgent.start("dbms=redis", "db_port=6379", "db_user=", "db_pwd=");
	}

	@AfterClass
	public static void drop() throws Exception {
		Jedis j = new Jedis("127.0.0.1", 6379);
		j.del(KEY);
		j.close();
		PgMyRedAgent.delete(PgMyRedAgent.home);
	}

	@Test(timeout = 60000)
	public void configAndServerInfo() throws Exception {
		Jedis j = new Jedis("127.0.0.1", 6379);
		MapValue m = request(202);
		// configGet returns the name then the value, so index 1 is the maxclients value.
		assertEquals(j.configGet("maxclients").get(1), m.getText("maxclients"));
		// The version must match a whole INFO line ending in CRLF, so a version that is only a
		// prefix of the real one fails.
		assertTrue(j.info("server").contains("redis_version:" + m.getText("redis_version") + "\r\n"));
		j.close();
	}

	@Test(timeout = 60000)
	public void theSessionListShowsAnActiveClient() throws Exception {
		final String name = "redrq" + System.nanoTime();
		final Jedis j = new Jedis("127.0.0.1", 6379);
		j.clientSetname(name);
		// Keeps the named client pinging every 200 ms while the list is taken; an interrupt during
		// the sleep ends the loop.
		Thread busy = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					j.ping();
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		busy.start();
		// Redis session rows are filed under the empty key.
		ListValue rows = request(214).getList("");
		busy.interrupt();
		// Joins before closing so the pinging thread has stopped using j by the time it closes.
		busy.join();
		j.close();
		boolean listed = false;
		for (int i = 0; i < rows.size(); i++)
			listed |= name.equals(((MapValue) rows.get(i)).getText("name"));
		assertTrue(rows.toString(), listed);
	}
}
