package valvadex.dbx.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.autoscale.RedNodes;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.redis.RedInfo;
import valvadex.dbx.dao.RedisConnection;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.stub.Collector;

/**
 * The redis job as the agent runs it, behind the key check (the session is given a socket connected
 * to the collector stand-in): CountCollector with dbms=redis against the local Redis, as a user of
 * its own (an ACL user the test makes and drops), with three active clients (one with no name) and
 * one idle one, and keys in two databases; then a wrong password and the right one again.
 */
public class RedCycleTest {
	File home;
	int port;
	Collector collector;
	/**
	 * The nanoTime suffix keeps the user, password and key names unique per run; the prefix marks
	 * the keys that the finally block deletes.
	 */
	String user = "redcycle" + System.nanoTime(), pwd = "pw" + System.nanoTime(), prefix = user + ":";

	/**
	 * Overwrites the whole config file, then reloads it. It is called three times, with the right
	 * password, a wrong one and the right one again.
	 */
	void conf(String password) throws Exception {
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		w.write("valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + port + "\ncypher_level=0\nencrypt_level=1\ndbms=redis\ndb_ip=127.0.0.1\ndb_port=6379\ndb_user=" + user + "\ndb_pwd="
				+ password + "\nconn_fail_count=3\n");
		w.close();
		assertTrue(Configure.getInstance().reload());
	}

	/**
	 * QueuedPacks.of copies the Collector's list under its lock, so each call returns a fresh
	 * snapshot that is safe to iterate.
	 */
	List<TagCountPack> tagged(String category) {
		return QueuedPacks.tagged(collector.packs, category);
	}

	List<EventPack> events() {
		return QueuedPacks.of(collector.packs, EventPack.class);
	}

	/**
	 * The check re-reads the snapshot each time it is polled, so it sees packs that arrive while
	 * it waits.
	 */
	void await(final String category, final int n) throws Exception {
		RedNodes.waitFor(n + " " + category + " packs", new RedNodes.Check() {
			public boolean ok() {
				return tagged(category).size() >= n;
			}
		});
	}

	@Test(timeout = 150000)
	public void countersSessionsKeyspaceAndConfigOfTheServerThenAWrongPasswordAndBack() throws Exception {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		home = Files.createTempDirectory("redcycle").toFile();
		SystemX.setProperty("valvadex.home", home.getPath());
		SystemX.setProperty("valvadex.oname", "redis-cycle");
		conf(pwd);
		// The oname set here is the one asserted later as the stat pack's oname tag.
		SecurityMaster.getInstance().PCODE = 1;
		SecurityMaster.getInstance().OID = 23;
		SecurityMaster.getInstance().ONAME = "redis-cycle";
		collector = new Collector(new String[] { new File(home, "valvadex.conf").getPath() });
		collector.listen();
		Thread t = new Thread(collector);
		t.setDaemon(true);
		t.start();
		Socket s = new Socket("127.0.0.1", port);
		// The socket is handed over directly, so the key handshake is skipped and packs flow to
		// the Collector at once.
		OpenSession.open(s);

		Jedis admin = new Jedis("127.0.0.1", 6379);
		final List<Jedis> clients = new ArrayList<Jedis>();
		Thread pinger = null;
		try {
			// The flags turn the user on, give it the password, and grant it all keys, all
			// channels and all commands.
			admin.aclSetUser(user, "on", ">" + pwd, "~*", "&*", "+@all");
			admin.select(0);
			admin.set(prefix + "a", "1");
			admin.set(prefix + "b", "2");
			// A key in database 1 makes keys_db1 nonzero and gives the keyspace index a second
			// database to report.
			admin.select(1);
			admin.set(prefix + "c", "3");
			admin.select(0);
			for (String name : new String[] { "redcycle-one", "redcycle-two", "redcycle-idle" }) {
				Jedis c = new Jedis("127.0.0.1", 6379);
				c.clientSetname(name);
				clients.add(c);
			}
			// an active client with no name: its name is listed as ""
			clients.add(new Jedis("127.0.0.1", 6379));
			// The idle client is never pinged from here on; packs timed more than 3000 ms after
			// this moment are expected to leave it out.
			final long idleSince = System.currentTimeMillis();
			pinger = new Thread() {
				public void run() {
					while (!isInterrupted()) {
						try {
							// The main thread also calls clientId() on these connections, and a
							// Jedis connection must not be used by two threads at once, hence the
							// shared lock.
							synchronized (clients) {
								clients.get(0).ping();
								clients.get(1).ping();
								clients.get(3).ping();
							}
							Thread.sleep(300);
						} catch (Exception e) {
							return;
						}
					}
				}
			};
			pinger.setDaemon(true);
			pinger.start();

			// The first getInstance() starts the collection; everything after this only waits for
			// its packs.
			CountCollector.getInstance();

			// the counter pack of the second pass carries the server's own figures
			await("stat", 2);
			await("db_redis_counter", 2);
			await("db_redis_active_session", 2);
			TagCountPack stat = tagged("stat").get(1);
			admin.select(0);
			long db0 = admin.dbSize();
			admin.select(1);
			long db1 = admin.dbSize();
			admin.select(0);
			assertEquals("redis-cycle", stat.getTagString("oname"));
			assertEquals(db0, stat.getLong("keys_db0"));
			assertEquals(db1, stat.getLong("keys_db1"));
			// The total may exceed db0 + db1 because other databases on the server can hold keys
			// too.
			assertTrue(stat.getLong("keys_total") >= db0 + db1);
			assertEquals(Long.parseLong(admin.configGet("maxclients").get(1)), stat.getLong("maxclients"));
			assertTrue(stat.getLong("connected_clients") >= 4);
			// The counter pack of the same pass must carry as many fields as the stat pack.
			assertEquals(stat.fields.size(), tagged("db_redis_counter").get(1).fields.size());

			// sessions: the two active clients, not the idle one once it has been idle past idle_as_active
			List<String> names = new ArrayList<String>();
			for (TagCountPack p : tagged("session")) {
				names.add(p.fields.getText("name"));
				// Packs from before the idle window may still list the idle client, so only later
				// ones are checked.
				if (p.time > idleSince + 3000)
					assertFalse("redcycle-idle".equals(p.fields.getText("name")));
			}
			assertTrue(names.toString(), names.contains("redcycle-one") && names.contains("redcycle-two"));
			ListValue listed = tagged("db_redis_active_session").get(1).fields.getList("name");
			assertTrue(String.valueOf(listed), listed.toString().contains("redcycle-one") && listed.toString().contains("redcycle-two"));
			// once a client is idle past idle_as_active, each index of the list's columns is one kept client
			final TagCountPack[] list = new TagCountPack[1];
			RedNodes.waitFor("a session list with the idle client left out", new RedNodes.Check() {
				public boolean ok() {
					for (TagCountPack p : tagged("db_redis_active_session"))
						if (p.time > idleSince + 3000)
							list[0] = p;
					return list[0] != null;
				}
			});
			// Each field of the list pack is a column with one entry per kept client, so every
			// column must have the same length as id.
			ListValue ids = list[0].fields.getList("id");
			for (String column : list[0].fields.keyArray())
				assertEquals(column, ids.size(), list[0].fields.getList(column).size());
			List<String> listedNames = new ArrayList<String>();
			for (int i = 0; i < ids.size(); i++)
				listedNames.add(list[0].fields.getList("name").getString(i));
			assertFalse(listedNames.toString(), listedNames.contains("redcycle-idle"));
			synchronized (clients) {
				assertEquals(String.valueOf(clients.get(0).clientId()), ids.getString(listedNames.indexOf("redcycle-one")));
				// The unnamed client is found under the empty string, the name the list gives it.
				assertEquals(String.valueOf(clients.get(3).clientId()), ids.getString(listedNames.indexOf("")));
			}

			// the slow tasks: keyspace index for both databases, and the config
			await("config", 1);
			// A keyspace index pack is recognised by its name keys_dbN and its class tag keyspace;
			// both databases must appear.
			RedNodes.waitFor("keyspace index of both databases", new RedNodes.Check() {
				public boolean ok() {
					List<String> index = new ArrayList<String>();
					for (TagCountPack i : tagged("index"))
						index.add(i.fields.getText("name") + "/" + i.getTagString("class"));
					return index.contains("keys_db0/keyspace") && index.contains("keys_db1/keyspace");
				}
			});
			TagCountPack config = tagged("config").get(0);
			assertEquals(admin.configGet("maxclients").get(1), config.fields.getText("maxclients"));
			assertEquals(RedInfo.dbVersion, config.fields.getText("redis_version"));

			// a wrong password: failed opens are counted, the failure event goes once at conn_fail_count
			conf("wrong" + pwd);
			// The event count is taken before waiting, so that only events caused by the wrong
			// password are counted.
			final int events = events().size();
			final long wrongAt = System.currentTimeMillis();
			final TagCountPack[] error = new TagCountPack[1];
			// With conn_fail_count=3, requiring connect_error above 5 means several failures past
			// the threshold have been counted. The failure event must still have been sent just
			// once.
			RedNodes.waitFor("a counter pack of the error path", new RedNodes.Check() {
				public boolean ok() {
					for (TagCountPack p : tagged("stat"))
						if (p.time > wrongAt && p.fields.containsKey("connect_error") && p.getLong("connect_error") > 5)
							error[0] = p;
					return error[0] != null;
				}
			});
			assertEquals(1, error[0].getLong("fatal count"));
			// A pack from the error path carries no server figures such as keys_total.
			assertFalse(error[0].fields.containsKey("keys_total"));
			List<EventPack> failed = events().subList(events, events().size());
			assertEquals(1, failed.size());
			// Level 30 marks the failure event; level 10 below marks the recovery.
			assertEquals(30, failed.get(0).level);
			assertEquals("DB Connection FAILED.", failed.get(0).title);

			// the right password again: the retry reconnects, the count clears, the recovery event goes
			conf(pwd);
			RedNodes.waitFor("the recovery event", new RedNodes.Check() {
				public boolean ok() {
					// Two new events are expected since the wrong password: the failure and the
					// recovery.
					return events().size() >= events + 2;
				}
			});
			assertEquals(events + 2, events().size());
			EventPack back = events().get(events + 1);
			assertEquals(10, back.level);
			assertEquals("DB Connection Success", back.title);
			// After the successful reconnect the shared error count is back to zero.
			assertEquals(0, RedisConnection.errCnt);
			// Only stat packs after this point count, and keys_db0 marks one from a connected
			// pass.
			final int n = tagged("stat").size();
			final TagCountPack[] again = new TagCountPack[1];
			RedNodes.waitFor("a counter pack after the reconnect", new RedNodes.Check() {
				public boolean ok() {
					for (TagCountPack p : tagged("stat").subList(n, tagged("stat").size()))
						if (p.fields.containsKey("keys_db0"))
							again[0] = p;
					return again[0] != null;
				}
			});
			assertEquals(db0, again[0].getLong("keys_db0"));
		} finally {
			// The pinger is interrupted before the clients are closed, and any exception from a
			// closed connection ends it too.
			if (pinger != null)
				pinger.interrupt();
			synchronized (clients) {
				for (Jedis c : clients)
					c.close();
			}
			// The keys are deleted database by database because DEL acts only on the selected
			// database; the ACL user is dropped after them.
			admin.select(0);
			admin.del(prefix + "a", prefix + "b");
			admin.select(1);
			admin.del(prefix + "c");
			admin.aclDelUser(user);
			admin.close();
			RedNodes.delete(home);
		}
	}
}
