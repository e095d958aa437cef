package valvadex.dbx.counter.task.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.counter.task.agent.AgentHome.write;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.AgentInfo;
import valvadex.dbx.counter.task.CheckLog;
import valvadex.dbx.net.OpenSession;
import valvadex.dbx.net.QueuedPacks;
import valvadex.dbx.os.RecvOSInfo;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.db.DbAgentInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.stub.Collector;
import valvadex.stub.OsAgent;

/**
 * The agent-wide tasks through CountCollector as AgentBoot.init joins them, on the local
 * PostgreSQL, their packs read at the collector stand-in: the agent info with the boot parameters,
 * sent again with what the OS-agent stand-in tells,
 * two alert rules of which one is raised (and one on a counter the cycle has not), two sqlmon files
 * beside a blank one, the check-log script, and the SQL texts of two sessions sent once.
 */
public class AgentTasksCycleTest {
	Collector collector;

	@Test(timeout = 90000)
	public void agentInfoAlertsSqlMonCheckLogAndSqlTexts() throws Exception {
		File logs = new File(System.getProperty("java.io.tmpdir"), "agent-tasks-logs");
		ServerSocket free = new ServerSocket(0);
		final int xosPort = free.getLocalPort();
		free.close();
		File home = AgentHome.create("agent-tasks", "xos=127.0.0.1\nxos_port=" + xosPort + "\ndbms=postgres\ndb_ip=127.0.0.1\ndb_port=5432\ndb_user=postgres\ndb_pwd=\n"
				+ "db=test\n_counter_interval_force=1000\nnet_send_queue1_size=4096\nsqlmon=1\ncheck_log_interval=1000001\n"
				+ "dbx_log_path=" + logs.getPath() + "\n");
		write(home, "alert/postgresql/alert.conf", "max_connections=10,20\nlock_wait_sessions=5,10\nno_such_counter=1,2\n");
		write(home, "sqlmon/sessions.sql", "1;0;pg_sessions\nselect count(*) as n from pg_stat_activity");
		write(home, "sqlmon/settings.sql", "1;0000-2359\nselect name, setting from pg_settings where name in ('port', 'max_connections')");
		write(home, "sqlmon/empty.sql", "\n");
		write(home, "checklog.sh", "echo \"$1\" > " + new File(home, "checked.out") + "\necho checked $1\n").setExecutable(true);
		AgentInfo.bootParam = new ParamPack();

		Connection a = connect(), b = connect();
		try {
			start(a, "select pg_sleep(10)");
			start(b, "select pg_sleep(11)");
			collector = OpenSession.toCollector(home);
			Thread agent = new Thread() {
				public void run() {
					CountCollector.getInstance();
					RecvOSInfo.getInstance(xosPort, "127.0.0.1", 0, 1510);
					new Thread(new OsAgent(new String[] { "-port", "" + xosPort, "-from", "127.0.0.1", "-interval", "1" })).start();
				}
			};
			agent.setDaemon(true);
			agent.start();

			assertTrue(await(DbRealCounterPack.class, 4, 30000));

			// agent info: the server's version, and the boot parameters sent again
			ResultSet rs = connect().createStatement().executeQuery("show server_version_num");
			rs.next();
			String version = rs.getString(1);
			rs.getStatement().getConnection().close();
			DbAgentInfoPack info = null;
			for (DbAgentInfoPack p : of(DbAgentInfoPack.class))
				if (p.attr.size() > 0)
					info = p;
			assertEquals(version, info.attr.getText(DbAgentInfoPack.dbVersion));
			assertEquals("postgresql", info.attr.getText(DbAgentInfoPack.dbms));
			TagCountPack v2 = tagged("db_agentinfo").get(0);
			assertEquals(version, v2.get("db_version").toString());
			boolean boot = false;
			for (ParamPack p : of(ParamPack.class))
				boot |= p.id == 2;
			assertTrue(boot);
			// sent again once the OS agent has said what it is, with the cores it counts
			for (long end = System.currentTimeMillis() + 15000; !v2.fields.containsKey("xos_version"); Thread.sleep(100)) {
				assertTrue(System.currentTimeMillis() < end);
				List<TagCountPack> infos = tagged("db_agentinfo");
				v2 = infos.get(infos.size() - 1);
			}
			assertTrue(v2.getLong("cpu_cores") > 0);
			assertEquals(v2.get("xos_version").toString(), AgentInfo.bootParam.getText("valvadex.xos.version"));

			// one rule raised critical (with its warning), the other two never
			List<EventPack> events = of(EventPack.class);
			assertEquals(2, events.size());
			assertEquals(50, events.get(0).level + events.get(1).level);
			for (EventPack e : events)
				assertEquals("max_connections", e.title);
			DbRealCounterPack last = of(DbRealCounterPack.class).get(of(DbRealCounterPack.class).size() - 1);
			assertEquals(1, last.getLong("", DbRealCounterPack.fatal_count));
			assertEquals(0, last.getLong("", DbRealCounterPack.warning_count));

			// sqlmon: one row of one file, two of the other, nothing of the blank one
			List<String> names = new ArrayList<String>();
			for (TagCountPack p : tagged("sqlmon"))
				names.add(p.getTagString("name") + ":" + (p.get("n") != null ? "n" : p.get("name") + "=" + p.get("setting")));
			assertEquals(3, names.size());
			assertTrue(names.contains("pg_sessions:n"));
			assertTrue(names.contains("settings:port=5432"));

			// the check-log script ran once the slow tasks started, given dbx_log_path
			for (long end = System.currentTimeMillis() + 10000; !new File(home, "checked.out").exists()
					&& System.currentTimeMillis() < end;)
				Thread.sleep(100);
			assertEquals(logs.getPath() + "\n", new String(Files.readAllBytes(new File(home, "checked.out").toPath())));

			// both sessions' SQL, normalized to one text, reached the collector once
			int sent = 0;
			for (TextPack p : of(TextPack.class))
				for (TextPack.TextRec r : p.records)
					if (r.text.equals("select pg_sleep(?)"))
						sent++;
			assertEquals(1, sent);
		} finally {
			a.close();
			b.close();
		}
	}

	@Test(timeout = 30000)
	public void checkLogScriptThatFillsItsErrorOutputFirst() throws Exception {
		assertEquals("done", new CheckLog().execute("head -c 200000 /dev/zero >&2; echo done"));
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
	}

	static void start(final Connection c, final String sql) {
		Thread t = new Thread() {
			public void run() {
				try {
					c.createStatement().execute(sql);
				} catch (Exception e) {
					// closed when the test ends
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	<T extends Pack> List<T> of(Class<T> type) {
		return QueuedPacks.of(collector.packs, type);
	}

	List<TagCountPack> tagged(String category) {
		return QueuedPacks.tagged(collector.packs, category);
	}

	boolean await(Class<? extends Pack> type, int n, long timeoutMs) throws InterruptedException {
		return QueuedPacks.await(collector.packs, type, n, timeoutMs);
	}
}
