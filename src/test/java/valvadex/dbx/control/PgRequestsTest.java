/*
 * Exercises the agent's PostgreSQL control requests end to end. Class setup makes two tables on
 * the local test database, with B indexed on a_id, then starts the agent with dbms=postgresql.
 * Each test sends numbered requests through PgMyRedAgent.request and checks the replies against
 * what JDBC reads directly. Teardown drops both tables and deletes the agent's home folder.
 */
package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.control.PgMyRedAgent.request;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * The PostgreSQL control requests through ControlHandler against the local server (dbms=postgresql),
 * on tables and sessions the test makes.
 */
public class PgRequestsTest {
	/**
	 * The nanoTime suffix modulo 100000 keeps table names apart between runs that share the
	 * database; A and B each read nanoTime, so their suffixes can differ.
	 */
	static final String A = "pgrq_a" + System.nanoTime() % 100000, B = "pgrq_b" + System.nanoTime() % 100000;

	static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
	}

	/**
	 * Opens a new connection on every call, so these statements never share a session with the
	 * sleeping connections of the kill tests. Returns the first column of the first row, or null
	 * when there is no result set or it is empty; the connection closes even when execution
	 * throws.
	 */
	static String sql(String sql) throws Exception {
		Connection c = connect();
		try {
			Statement s = c.createStatement();
			if (!s.execute(sql))
				return null;
			ResultSet rs = s.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			c.close();
		}
	}

	@BeforeClass
	public static void agent() throws Exception {
		// Runs all statements in one execute. The index B_a, together with the primary key index
		// B_pkey, is what the object-info test expects.
		sql("create table " + A + "(id int primary key, v text); create table " + B + "(id int primary key, a_id int); create index "
				+ B + "_a on " + B + "(a_id)");
		// Runs only after the tables exist; start blocks until the first cycle has written and
		// loaded the param key.
		PgMyRedAgent.start("dbms=postgresql", "db_port=5432", "db_user=postgres", "db_pwd=", "db=test");
	}

	@AfterClass
	public static void drop() throws Exception {
		sql("drop table if exists " + A + ", " + B);
		PgMyRedAgent.delete(PgMyRedAgent.home);
	}

	@Test(timeout = 60000)
	public void versionInstancesAndParameters() throws Exception {
		MapValue m = request(201);
		// Element 1 of the version list is itself a list, and its first string holds the server
		// banner.
		assertTrue(((ListValue) m.getList("version").get(1)).getString(0).startsWith("PostgreSQL"));
		assertTrue(m.getList("instances").toString().contains("test"));
		String max = sql("show max_connections");
		m = request(202);
		assertEquals(max, m.getText("max_connections"));
		// The uptime must be digits, a space, then text in parentheses, such as "3600 (1 hour)".
		assertTrue(m.getText("uptime").matches("\\d+ \\(.+\\)"));
		MapValue p = request(227);
		// Request 227 returns parallel name and value lists, so the position of max_connections in
		// name selects its entry in value.
		assertEquals(max, p.getList("value").getString(indexOf(p.getList("name"), "max_connections")));
	}

	@Test(timeout = 60000)
	public void theSessionListShowsASessionThatTheKillEnds() throws Exception {
		Connection c = connect();
		int pid = sleeping(c);
		assertTrue(listed(pid));
		// The kill request 210 must carry the key loaded at startup; once it succeeds,
		// pg_stat_activity no longer counts the pid.
		assertEquals("OK", request(210, "pid", pid, "paramkey", PgMyRedAgent.paramKey).getText("result"));
		assertEquals("0", sql("select count(*) from pg_stat_activity where pid = " + pid));
		c.close();
	}

	@Test(timeout = 60000)
	public void aWrongOrMissingKeyIsRefusedAndTheSessionLives() throws Exception {
		Connection c = connect();
		int pid = sleeping(c);
		// A key with one extra character and a missing key both get the same refusal, and the
		// backend is still counted once.
		assertEquals("FAIL - Invalid paramkey", request(210, "pid", pid, "paramkey", PgMyRedAgent.paramKey + "X").getText("result"));
		assertEquals("FAIL - Invalid paramkey", request(210, "pid", pid).getText("result"));
		assertEquals("1", sql("select count(*) from pg_stat_activity where pid = " + pid));
		// The refused kills left the sleep running, so the test ends that backend itself.
		sql("select pg_terminate_backend(" + pid + ")");
		c.close();
	}

	@Test(timeout = 60000)
	public void planOfAQueryOfTwoTables() throws Exception {
		String q = "select * from " + A + " a join " + B + " b on b.a_id = a.id";
		// The text plan must scan both tables; the spaces around each name stop it matching as a
		// prefix of a longer name.
		String plan = request(213, "db", "test", "sql", q, "user", "postgres", "password", "").getList("QUERY PLAN").toString();
		assertTrue(plan, plan.contains(" on " + A + " ") && plan.contains(" on " + B + " "));
		// Request 226 returns the JSON plan as a single string whose Relation Name entries must
		// name both tables.
		String json = request(226, "db", "test", "sql", q, "user", "postgres", "password", "").getList("QUERY PLAN").getString(0);
		assertTrue(json, json.contains("\"Relation Name\": \"" + A + "\"") && json.contains("\"Relation Name\": \"" + B + "\""));
	}

	@Test(timeout = 60000)
	public void objectInfoOfATableWithAnIndexThenOfItsIndexAndOfNoObject() throws Exception {
		// For table B the reply gives its columns in table order and both of its indexes.
		MapValue m = request(225, "db", "test", "schema", "public", "object", B);
		assertEquals("table", m.getText("Object Type"));
		assertEquals("[id, a_id]", ((MapValue) m.get("Column List")).getList("column_name").toString());
		assertEquals("[" + B + "_pkey, " + B + "_a]", ((MapValue) m.get("Index List")).getList("index_name").toString());
		m = request(225, "db", "test", "schema", "public", "object", B + "_a");
		assertEquals("index", m.getText("Object Type"));
		assertEquals("[a_id]", ((MapValue) m.get("Index Info")).getList("columns").toString());
		// For an object that does not exist, the reply holds only an empty Object Type.
		m = request(225, "db", "test", "schema", "public", "object", B + "_none");
		assertEquals("", m.getText("Object Type"));
		assertEquals(1, m.size());
	}

	/** Starts pg_sleep on c and returns its pid once the server shows it running. */
	static int sleeping(final Connection c) throws Exception {
		// Reads the pid on c before the sleep starts, because c stays busy once pg_sleep runs.
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery("select pg_backend_pid()");
		rs.next();
		int pid = rs.getInt(1);
		// Runs the sleep on its own thread because execute blocks for up to 60 s; the exception
		// raised when the backend is killed is swallowed.
		new Thread() {
			public void run() {
				try {
					c.createStatement().execute("select pg_sleep(60)");
				} catch (Exception e) {
					// ended by the kill or the test
				}
			}
		}.start();
		// Polls until the server reports the pid as active, so callers see the sleep itself and
		// not the idle state after the pid query.
		while (!"1".equals(sql("select count(*) from pg_stat_activity where state = 'active' and pid = " + pid)))
			Thread.sleep(50);
		return pid;
	}

	static boolean listed(int pid) throws Exception {
		// Request 214 groups session rows under the database name, here "test"; each row is an
		// IntMapValue keyed by DbActiveSessionPack.Pg fields.
		ListValue rows = request(214).getList("test");
		for (int i = 0; i < rows.size(); i++)
			if (((IntMapValue) rows.get(i)).getInt(DbActiveSessionPack.Pg.pid) == pid)
				return true;
		return false;
	}

	static int indexOf(ListValue l, String s) {
		for (int i = 0; i < l.size(); i++)
			if (s.equals(l.getString(i)))
				return i;
		// Returns -1 when s is not in l.
		return -1;
	}
}
