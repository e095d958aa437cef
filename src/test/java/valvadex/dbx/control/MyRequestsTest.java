/*
 * Runs MySQL's control requests against a local MariaDB server on port 3306, through the agent
 * that PgMyRedAgent starts, and compares each reply with what the test reads itself over JDBC.
 * Class setup creates two tables with suffixed names before starting the agent; the second table
 * has an index on a column that points at the first. Teardown drops both tables and removes the
 * agent home. The kill test keeps a session busy on another thread and waits until the server
 * shows it sleeping. It then checks that the session list shows it and that the kill removes it.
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
 * The MySQL control requests through ControlHandler against the local MariaDB (dbms=mariadb, run as
 * mysql), on tables and sessions the test makes.
 */
public class MyRequestsTest {
	/**
	 * A suffix taken from the clock keeps table names apart between runs on the same database; the
	 * two suffixes are computed separately and may differ.
	 */
	static final String A = "myrq_a" + System.nanoTime() % 100000, B = "myrq_b" + System.nanoTime() % 100000;

	static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
	}

	/** Runs the statements and returns the column of the last one's first row (1, or 2 for show). */
	static String sql(String... sqls) throws Exception {
		Connection c = connect();
		try {
			Statement s = c.createStatement();
			String out = null;
			for (String sql : sqls)
				if (s.execute(sql)) {
					ResultSet rs = s.getResultSet();
					// A statement that returns only an update count leaves out as it was.
					out = rs.next() ? rs.getString(sql.startsWith("show") ? 2 : 1) : null;
				}
			return out;
		} finally {
			c.close();
		}
	}

	@BeforeClass
	public static void agent() throws Exception {
		sql("create table " + A + "(id int primary key, v varchar(10))", "create table " + B + "(id int primary key, a_id int, key " + B
				+ "_a(a_id))");
		PgMyRedAgent.start("dbms=mariadb", "db_port=3306", "db_user=root", "db_pwd=", "db=test");
	}

	@AfterClass
	public static void drop() throws Exception {
		sql("drop table if exists " + A + ", " + B);
		PgMyRedAgent.delete(PgMyRedAgent.home);
	}

	@Test(timeout = 60000)
	public void variablesAndTextStatus() throws Exception {
		MapValue m = request(202);
		assertEquals(sql("select @@max_connections"), m.getText("max_connections"));
		// Status values appear in the reply under their name with (stat) appended.
		assertEquals(sql("show global status like 'Slave_running'"), m.getText("Slave_running(stat)"));
	}

	@Test(timeout = 60000)
	public void theSessionListShowsASessionThatTheKillEnds() throws Exception {
		final Connection c = connect();
		ResultSet rs = c.createStatement().executeQuery("select connection_id()");
		rs.next();
		long id = rs.getLong(1);
		// The sleep blocks its connection, so it runs on its own thread while the test goes on
		// over other connections.
		new Thread() {
			public void run() {
				try {
					c.createStatement().execute("select sleep(60)");
				} catch (Exception e) {
					// ended by the kill
				}
			}
		}.start();
		String running = "select count(*) from information_schema.processlist where state = 'User sleep' and id = " + id;
		// Polls until the processlist shows this connection in User sleep, so the list request
		// cannot come before the query has started.
		while (!"1".equals(sql(running)))
			Thread.sleep(50);
		ListValue rows = request(214).getList("test");
		boolean listed = false;
		for (int i = 0; i < rows.size(); i++)
			listed |= ((IntMapValue) rows.get(i)).getLong(DbActiveSessionPack.Mysql.id) == id;
		assertTrue(rows.toString(), listed);
		// The kill must carry the key PgMyRedAgent set up; the count of 0 that follows shows the
		// whole connection is gone, not just its query.
		assertEquals("OK", request(210, "id", id, "opt", 1, "paramkey", PgMyRedAgent.paramKey).getText("result"));
		assertEquals("0", sql("select count(*) from information_schema.processlist where id = " + id));
		c.close();
	}

	@Test(timeout = 60000)
	public void planOfAQueryOfTwoTables() throws Exception {
		String q = "select * from " + A + " a join " + B + " b on b.a_id = a.id";
		MapValue m = request(213, "db", "test", "sql", q, "user", "root", "password", "");
		// The plan lists the tables by their aliases, in join order.
		assertEquals("[a, b]", m.getList("table").toString());
		// The second row's key is the index made on the second table.
		assertEquals(B + "_a", m.getList("key").getString(1));
		// Request 226 returns the JSON explain as the first entry under EXPLAIN.
		String json = request(226, "db", "test", "sql", q, "user", "root", "password", "").getList("EXPLAIN").getString(0);
		assertTrue(json, json.contains("\"table_name\": \"a\"") && json.contains("\"table_name\": \"b\""));
	}

	@Test(timeout = 60000)
	public void objectInfoOfATableWithAnIndex() throws Exception {
		MapValue m = request(225, "schema", "test", "object", B);
		assertEquals("[test]", ((MapValue) m.get("Table info")).getList("table_schema").toString());
		assertEquals("[id, a_id]", ((MapValue) m.get("Column info")).getList("column_name").toString());
		MapValue index = (MapValue) m.get("Index info");
		assertEquals("[PRIMARY, " + B + "_a]", index.getList("index_name").toString());
		assertEquals("[id, a_id]", index.getList("column_name").toString());
	}
}
