/*
 * Two dynamic proxies stand in for the driver. The connection hands out the scripted call only for
 * the sp_MSforeachdb text and forwards every other method to a plain RowsConnection, while the
 * call walks four prepared result sets in order: master's marker and sizes, then shop's. The
 * connection is released into the pool for master before MsDbSize runs, and the bound SQL and
 * dbsize packs are checked afterwards.
 */
package valvadex.dbx.counter.task.mssql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;

/**
 * The per-database reads through sp_MSforeachdb (MsDbSize): the server answers the call with a
 * db_name marker result before each database's rows, and each row is handed on under the
 * database its marker named. The results come from RowsConnection, one per result set.
 */
public class MsForeachDbTest {

	static Object[] r(Object... v) {
		return v;
	}

	/**
	 * A real ResultSet for a table, from a RowsConnection whose one answer matches the empty
	 * query.
	 */
	static ResultSet result(RowsConnection.Table t) throws Exception {
		return new RowsConnection().on("", t).connection().createStatement().executeQuery("");
	}

	@Test(timeout = 30000)
	public void eachDatabasesRowsGoUnderItsName() throws Exception {
		OraRows.behindTheCheck("ms", 2002, "dbms=mssql", "db=master", "db_ip=127.0.0.1", "db_port=1", "db_user=sa", "db_pwd=pw",
				"net_send_queue1_size=4096");
		final List<String> calls = new ArrayList<String>();
		final List<ResultSet> results = new ArrayList<ResultSet>();
		String sizes = "DataSize,DataUsed,LogSize,LogUsed";
		results.add(result(table("db_name", r("master"))));
		results.add(result(table(sizes, r(100, 25, 50, 10))));
		results.add(result(table("db_name", r("shop"))));
		results.add(result(table(sizes, r(400, 300, 100, 100))));
		final Connection rows = new RowsConnection().connection();
		final CallableStatement call = (CallableStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CallableStatement.class }, new InvocationHandler() {
					int at;

					// at is the index of the current result: getMoreResults advances it and
					// reports whether one is left, getUpdateCount returns -1 so each step counts
					// as a result set, and setString records the SQL bound to the call.
					public Object invoke(Object proxy, Method m, Object[] a) {
						if (m.getName().equals("setString"))
							calls.add((String) a[1]);
						if (m.getName().equals("execute"))
							return true;
						if (m.getName().equals("getResultSet"))
							return results.get(at);
						if (m.getName().equals("getMoreResults"))
							return ++at < results.size();
						if (m.getName().equals("getUpdateCount"))
							return -1;
						return null;
					}
				});
		Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Connection.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
						if (m.getName().equals("prepareCall") && "{call sp_MSforeachdb(?)}".equals(a[0]))
							return call;
						return m.invoke(rows, a);
					}
				});
		ConnectionMaker.release("master", conn);
		QueuedPacks packs = QueuedPacks.start(5000);

		new MsDbSize().process(System.currentTimeMillis());

		// The bound script starts with select db_name(), which yields the marker result before
		// each database's sizes.
		assertTrue(calls.get(0).startsWith("Use ? select db_name() as db_name;WITH /* ValvaDex5S#1 */"));
		assertTrue(packs.await("dbsize", 2, 5000));
		List<TagCountPack> sizesSent = packs.tagged("dbsize");
		assertEquals("master", sizesSent.get(0).getTagString("name"));
		// 150 = DataSize 100 + LogSize 50; for shop, data_free 400 - 300 = 100, total_used 300 +
		// 100 = 400 and data_usage 300 / 400 = 75.0.
		assertEquals(150, sizesSent.get(0).getLong("total_size"));
		assertEquals("shop", sizesSent.get(1).getTagString("name"));
		assertEquals(100, sizesSent.get(1).getLong("data_free"));
		assertEquals(400, sizesSent.get(1).getLong("total_used"));
		assertEquals("75.0", sizesSent.get(1).get("data_usage").toString());
	}
}
