/*
 * Drives Oracle's control requests through the common request path, with RowsConnection answering
 * each statement whose text contains a given fragment. Where several tables are given, successive
 * runs receive them in turn. Also provides the helpers that the other database tests import: r
 * writes a row, ask sends a request at a chosen time and returns its result, and planConnections
 * routes connections opened with a user's own credentials to the same rows. A periodic
 * OraActiveSessionList cycle runs before any request, so session figures are increases since that
 * cycle. The statistic and event requests are asked twice, 2 s apart, to get per-second rates.
 */
package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Collections;

import org.junit.Test;

import valvadex.dbx.ParamSecurity;
import valvadex.dbx.counter.task.oracle.OraActiveSessionList;
import valvadex.dbx.counter.task.oracle.OraInfo;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;

/**
 * Oracle's control requests through ControlHandler as Receiver hands them on, answered from rows
 * the test makes; the replies read from what DataPackSender queues.
 */
public class OraControlTest {

	@Test(timeout = 60000)
	public void oracleRequests() throws Exception {
		File home = OraRows.behindTheCheck("dbms=oracle", "db=ORCL", "db_ip=127.0.0.1", "db_port=1", "db_user=scott",
				"db_pwd=tiger", "db_max_conn=8", "net_send_queue1_size=4096");
		FileUtil.save(new File(home, "paramkey.txt"), "K1LL3R".getBytes());
		ParamSecurity.reload();
		RowsConnection db = OraRows.oracle("19.3.0.0.0");
		db.on("ValvaDex3R#1", table("name,value", r("processes", "300"), r("open_cursors", "500")));
		// Two tables for one fragment: the first answers the first request and the second answers
		// the next, which is 300 logical reads later.
		db.on("from v$sesstat where sid = 45", table("statistic#,value", r(12, 1000)),
				table("statistic#,value", r(12, 1300)));
		db.on("from v$session_event where sid = 45", table("event,total_waits,total_timeouts,time_waited",
				r("enq: TX - row lock contention", 10, 0, 900)), table("event,total_waits,total_timeouts,time_waited",
				r("enq: TX - row lock contention", 12, 0, 1300)));
		db.on("from v$statname where name = 'session logical reads'", table("statistic#", r(12)));
		// Session 21 stays at 500 in both samples, so only 45 shows growth in the top list.
		db.on("from v$sesstat where statistic# = 12", table("sid,value", r(45, 1000), r(21, 500)),
				table("sid,value", r(45, 1300), r(21, 500)));
		db.on("from v$session_event where event = 'enq: TX - row lock contention'",
				table("sid,total_waits,total_timeouts,time_waited", r(45, 10, 0, 900)),
				table("sid,total_waits,total_timeouts,time_waited", r(45, 12, 0, 1300)));
		db.on("from plan_table where statement_id", table("plan_id,id,parent_id,depth,position,operation,options,"
				+ "object_name,cardinality,cost,access_predicates,filter_predicates,other_xml", r(1, 0, null, 0, 3,
				"SELECT STATEMENT", null, null, 14, 3), r(1, 1, 0, 1, 1, "HASH JOIN", null, null, 14, 3),
				r(1, 2, 1, 2, 1, "TABLE ACCESS", "FULL", "DEPT", 4, 1),
				r(1, 3, 1, 2, 2, "TABLE ACCESS", "FULL", "EMP", 14, 1)));
		db.on("ValvaDex3R#6", table("object_type", r("TABLE")));
		db.on("from dba_tables\nwhere owner", table("owner,table_name,num_rows,blocks,empty_blocks,avg_space,chain_cnt,"
				+ "avg_row_len,avg_space_freelist_blocks,num_freelist_blocks,sample_size,last_analyzed,partitioned,"
				+ "tablespace_name,logging,ini_trans,max_trans")
				.row("owner", "SCOTT", "table_name", "EMP", "num_rows", 14));
		db.on("ValvaDex3R#8", table("column_id,column_name,nullable,data_type,data_default,char_used,histogram,"
				+ "num_distinct,num_buckets", r(1, "EMPNO", "N", "NUMBER(4)", null, null, "No", 14, 1)));
		db.on("from dba_indexes x", table("index_name,index_type,uniqueness,collist,tablespace_name,ini_trans,logging,"
				+ "visibility", r("PK_EMP", "NORMAL", "UNIQUE", "EMPNO", "USERS", 2, "YES", "VISIBLE")));
		db.pool("ORCL", 4);
		planConnections("jdbc:oracle:", db);
		QueuedPacks.start(5000);
		OraInfo.Init();
		// the periodic session list, which runs before any request for it
		long t = System.currentTimeMillis();
		DbRealCounterPack cycle = new DbRealCounterPack();
		cycle.time = t - 5000;
		new OraActiveSessionList().process(cycle, new TagCountPack[] { new TagCountPack() });

		assertEquals("300", ask(202, t).getText("processes"));

		// the session and top statistics and events: rates per second between two requests 2 s apart
		MapValue stat = null, event = null, topStat = null, topEvent = null;
		// Two passes, at t and at t+2000; the values kept are from the second, so each delta is a
		// per-second rate: (1300 - 1000) / 2 = 150.
		for (long at = t; at <= t + 2000; at += 2000) {
			stat = ask(203, at, "sid", 45);
			event = ask(204, at, "sid", 45);
			topStat = ask(205, at, "stat", "session logical reads");
			topEvent = ask(206, at, "event", "enq: TX - row lock contention total waits");
		}
		assertEquals("[1300]", stat.getList("sigma").toString());
		assertEquals("[150]", stat.getList("delta").toString());
		// (12 - 10) / 2 = 1 wait per second, and (1300 - 900) / 2 = 200 of time waited per second.
		assertEquals("[1]", event.getList("total_waits_delta").toString());
		assertEquals("[200]", event.getList("time_waited_delta").toString());
		assertEquals("only the session that grew", "[45]", topStat.getList("sid").toString());
		assertEquals("[150]", topStat.getList("delta").toString());
		assertEquals("[45]", topEvent.getList("sid").toString());
		assertEquals("[200]", topEvent.getList("time_waited_delta").toString());
		// another session's first sample has no rate yet
		db.on("from v$sesstat where sid = 46", table("statistic#,value", r(12, 700)));
		assertEquals("[0]", ask(203, t + 3000, "sid", 46).getList("delta").toString());

		// a kill with a wrong key runs nothing; with the key of paramkey.txt it kills sid,serial
		assertEquals("FAIL - Invalid paramkey", ask(210, t, "sid", 45, "serial", 502, "paramkey", "WRONG")
				.getText("result"));
		// No statement containing kill session ran, so the wrong key stopped the request before
		// the database was touched.
		assertEquals(0, db.ran("kill session").size());
		assertEquals("OK", ask(210, t, "sid", 45, "serial", 502, "paramkey", "K1LL3R").getText("result"));
		// The sid and serial are joined into the quoted 'sid,serial' of the alter system
		// statement.
		assertEquals(1, db.ran("system kill session '45,502'").size());

		// the plan of a query of two tables, explained on its own connection as the given user
		MapValue plan = ask(213, t, "db", "", "sql", "select * from emp e, dept d where e.deptno = d.deptno",
				"user", "scott", "password", "tiger");
		assertEquals("[SELECT STATEMENT, HASH JOIN, TABLE ACCESS, TABLE ACCESS]", plan.getList("operation").toString());
		// The root row has no parent, and its parent_id is reported as -1.
		assertEquals("[-1, 0, 1, 1]", plan.getList("parent_id").toString());
		// The explain uses a statement_id that begins with dbx_ and ends with the query as it was
		// sent.
		assertTrue(db.ran("explain plan set statement_id='dbx_").get(0).sql.endsWith(" for select * from emp e, dept d "
				+ "where e.deptno = d.deptno"));

		// the session list, the waiter and its lock holder
		ListValue sessions = ask(214, t).getList("");
		// The periodic list found two sessions; the waiter, 45, is the second entry and names 21
		// as its blocker.
		assertEquals(2, sessions.size());
		IntMapValue waiter = (IntMapValue) sessions.get(1);
		assertEquals(45, waiter.getInt(DbActiveSessionPack.Oracle.sid));
		assertEquals(21, waiter.getInt(DbActiveSessionPack.Oracle.blocking_session));
		assertEquals("logical reads 1300 after the periodic 1000", 300, waiter.getLong(DbActiveSessionPack.Oracle.stat1));

		// object information of a table with an index; a cached plan by its hash
		MapValue object = ask(223, t, "db", "/ORCL", "user", "scott", "table", "emp");
		assertEquals("[14]", ((MapValue) object.get("tableInfo")).getList("num_rows").toString());
		assertEquals("[EMPNO]", ((MapValue) object.get("column list")).getList("column_name").toString());
		assertEquals("[PK_EMP]", ((MapValue) object.get("index list")).getList("index_name").toString());
		// The user and the table are bound in that order to the lookup of the object's type.
		assertEquals("[scott, emp]", db.ran("ValvaDex3R#6").get(0).params.toString());
		MapValue cached = ask(224, t, "plan_hash", 3333, "sql_id", "b2b2b2b2b2b2b", "child_number", 0);
		assertEquals("[UPDATE STATEMENT, UPDATE, INDEX]", cached.getList("operation").toString());
		// plan_hash, sql_id and child_number are bound in the order the request gives them.
		assertEquals("[3333, b2b2b2b2b2b2b, 0]",
				db.ran("from v$sql_plan where plan_hash_value").get(0).params.toString());
	}

	/**
	 * A row as its column values, in the order of the table's column list.
	 */
	static Object[] r(Object... values) {
		return values;
	}

	/** Sends the request as Receiver hands it on and gives the reply's result. */
	static MapValue ask(int id, long time, Object... keyValues) throws Exception {
		// The time is set on the pack after it is built, so requests can be placed at chosen
		// moments such as t and t+2000.
		ParamPack p = CommonAsk.req(id, keyValues);
		p.time = time;
		ParamPack reply = CommonAsk.ask(p);
		// A reply with another id fails the test here, before its result is read.
		assertEquals(id, reply.id);
		return (MapValue) reply.get("result");
	}

	/**
	 * Connections opened with a user's own credentials (DriverManager) answer from db for URLs with
	 * this prefix; the drivers loaded so far are set aside.
	 */
	static void planConnections(final String prefix, final RowsConnection db) throws Exception {
		// Every driver already registered is removed first, so only the proxy below can take a
		// URL.
		for (Driver d : Collections.list(DriverManager.getDrivers()))
			DriverManager.deregisterDriver(d);
		DriverManager.registerDriver((Driver) Proxy.newProxyInstance(OraControlTest.class.getClassLoader(),
				new Class<?>[] { Driver.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) {
						// Only connect with a URL of the prefix gets the shared connection; a null
						// from connect tells DriverManager that this driver does not take the URL.
						boolean ours = m.getName().equals("connect") && ((String) a[0]).startsWith(prefix);
						return ours ? db.connection() : null;
					}
				}));
	}
}
