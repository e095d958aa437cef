/*
 * Runs the MySQL 8 branch of the mysql tasks on a RowsConnection that answers each query by a
 * piece of its SQL, with no server. Init reads the version and the performance_schema switch from
 * it. The session list task then reads lock waits and threads, and the wait task reads the wait
 * timers twice. The assertions follow the given rows through to the counters in p, the sent packs
 * and the SQL that was run.
 */
package valvadex.dbx.counter.task.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SystemX;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbLockInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbWaitClassPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;

/**
 * The MySQL 8 branch, which no local server offers: rows the test makes stand for the server's
 * answers (its own class, as the branch is kept in static fields).
 */
public class MyMysql8Test {

	@Test
	public void locksSessionsAndWaitsComeFromPerformanceSchema() throws Exception {
		File home = Files.createTempDirectory("my8").toFile();
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		// Port 1 and the monitor user are never dialled, since the rows below answer every query.
		w.write("dbms=mysql\ndb=test\ndb_ip=127.0.0.1\ndb_port=1\ndb_user=monitor\n");
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		Configure.getInstance().reload();
		QueuedPacks packs = QueuedPacks.start(10000);

		String thr = "PROCESSLIST_ID,PROCESSLIST_USER,PROCESSLIST_HOST,PROCESSLIST_DB,PROCESSLIST_COMMAND,"
				+ "PROCESSLIST_STATE,THREAD_ID,PROCESSLIST_TIME,TYPE,NAME,CONNECTION_TYPE,THREAD_OS_ID,INFO";
		String one = "thread/sql/one_connection";
		// Each on() pairs a piece of SQL with the table returned for queries that contain it. The
		// wait summary has two tables, one for each read.
		RowsConnection rows = new RowsConnection()
				.on("version()", RowsConnection.table("v", new Object[] { "8.0.34" }))
				.on("like 'performance_schema'", RowsConnection.table("Variable_name,Value",
						new Object[] { "performance_schema", "ON" }))
				.on("performance_schema.data_lock_waits", RowsConnection.table("holder_id,holder_mode,holder_type,"
						+ "holder_state,holder_table,holder_index,waiter_id,waiter_mode,waiter_type,waiter_state,"
						+ "waiter_table,waiter_index", new Object[] { 12, "X,REC_NOT_GAP", "RECORD", "RUNNING", "t1",
								"PRIMARY", 13, "X,REC_NOT_GAP", "RECORD", "LOCK WAIT", "t1", "PRIMARY" }))
				.on("performance_schema.threads", RowsConnection.table(thr,
						new Object[] { 12, "app", "10.0.0.5:40001", "shop", "Sleep", "", 52, 30, "FOREGROUND", one,
								"TCP/IP", 4321, null },
						new Object[] { 13, "app", "10.0.0.5:40002", "shop", "Query", "updating", 53, 20, "FOREGROUND",
								one, "SSL/TLS", 4322, "update t1 set v=2 where id=1" },
						new Object[] { 14, "root", "localhost", "shop", "Query", "User sleep", 54, 12, "FOREGROUND",
								one, "Socket", 4323, "select sleep(100)" }))
				.on("performance_schema.setup_instruments", RowsConnection.table("name",
						new Object[] { "wait/io/file/innodb/innodb_data_file" }))
				// timers in picoseconds, the second read 3000 us and 1 us further on
				.on("events_waits_summary_global_by_event_name", RowsConnection.table("event_name,sum_timer_wait",
						new Object[] { "idle", 9000000000L }, new Object[] { "wait/io/file/innodb/innodb_data_file",
								5000000000L }, new Object[] { "wait/synch/mutex/sql/LOCK_open", 2000000L }),
						RowsConnection.table("event_name,sum_timer_wait", new Object[] { "idle", 99000000000L },
								new Object[] { "wait/io/file/innodb/innodb_data_file", 8000000000L },
								new Object[] { "wait/synch/mutex/sql/LOCK_open", 3000000L }))
				.pool("test", 2);

		// "8.0.34" packs into 8 * 10000 + 0 * 100 + 34 = 80034.
		MyInfo.Init();
		assertEquals(80034, MyInfo.version);
		assertEquals(1, MyInfo.myMaria);
		assertTrue(MyInfo.bPerformanceSchema);

		DbRealCounterPack p = new DbRealCounterPack();
		p.time = DateUtil.currentTime();
		new MyActiveSessionList().process(p);

		// Exactly one lock wait query ran, the one that leaves out locks still WAITING on the
		// holder side.
		assertEquals(1, rows.ran("and lh.lock_status <> 'WAITING'").size());
		assertEquals(1, p.getLong("", DbRealCounterPack.Mysql.lock_wait_sessions));
		assertTrue(packs.await(DbLockInfoPack.class, 1, 5000));
		// the holder is listed by its processlist id whatever its command
		List<RowsConnection.Query> ran = rows.ran("from performance_schema.threads");
		// Holder 12 is idle in Sleep, and the query still takes it through the "or processlist_id
		// in (12)" clause.
		assertTrue(ran.get(0).sql, ran.get(0).sql.endsWith("processlist_command<>'Sleep' or processlist_id in (12)"));
		// skip_sys_session 1 leaves root out of the total run time; 10 s and more is long running
		assertEquals(50, p.getLong("", DbRealCounterPack.Mysql.total_runtime));
		// Rows 12, 13 and 14 have run 30, 20 and 12 s, all at least 10 s, hence 3. Leaving out
		// root's 12 s gives the total of 30 + 20 = 50.
		assertEquals(3, p.getLong("", DbRealCounterPack.Mysql.long_running_sessions));

		assertTrue(packs.await(DbActiveSessionPack.class, 1, 5000));
		List<IntMapValue> sessions = packs.of(DbActiveSessionPack.class).get(0).get("shop");
		assertEquals(3, sessions.size());
		// Rows keep the threads' order, so index 1 is processlist 13, the waiter.
		IntMapValue waiter = sessions.get(1);
		assertEquals(53, waiter.getLong(DbActiveSessionPack.Mysql.thread_id));
		assertEquals(4322, waiter.getInt(DbActiveSessionPack.Mysql.os_id));
		// The waiter's SSL/TLS connection type is sent as code 2.
		assertEquals(2, waiter.getInt(DbActiveSessionPack.Mysql.connection_type));
		assertEquals("O", waiter.getText(DbActiveSessionPack.Mysql.name));
		// The literals of "set v=2 where id=1", in order, give "2,1".
		assertEquals("2,1", waiter.getText(DbActiveSessionPack.Mysql.query_param));

		// wait classes: the first read sets the baselines, the second sends the total growth but idle
		MyDBWait wait = new MyDBWait();
		// The first call only records the timers. The second sends growth, which is why two packs
		// are awaited.
		wait.process(p);
		wait.process(p);
		assertTrue(packs.await(DbWaitClassPack.class, 2, 5000));
		List<IntMapValue> total = QueuedPacks.rows(packs.of(DbWaitClassPack.class).get(1), "");
		assertEquals(1, total.size());
		assertEquals("wait", total.get(0).getText(DbWaitClassPack.name));
		// Idle is left out. The data file timer grew 8e9 - 5e9 = 3e9 ps = 3000 us, LOCK_open grew
		// 3e6 - 2e6 = 1e6 ps = 1 us, and the total is 3001.
		assertEquals(3001, total.get(0).getLong(DbWaitClassPack.value));
	}
}
