/*
 * Runs the whole SQL Server cycle on scripted answers. RowsConnection matches each query by a text
 * fragment and returns its tables in turn, six such connections sit in the pool for master, and
 * QueuedPacks captures what the agent sends. The single test checks counters and sessions, then
 * the error log, deadlock, wait-class and index readers one after another. Between steps it
 * appends settings to valvadex.conf and reloads them, so each later check runs under the settings
 * added before it.
 */
package valvadex.dbx.counter.task.mssql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbWaitClassPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;

/**
 * The SQL Server job through CountCollector as AgentBoot.init joins it, on rows the test makes:
 * the performance counters grow between two cycles, session 55 runs an UPDATE blocked by 52, and
 * each run of the wait query finds 100 ms more PAGEIOLATCH_SH and 40 ms more WRITELOG wait time.
 */
public class MsCycleTest {

	/**
	 * Varargs helper: the values given become one row for table.
	 */
	static Object[] r(Object... v) {
		return v;
	}

	/**
	 * Column names of the active-session query; session fills only some of them by name and leaves
	 * the rest unset.
	 */
	static final String SESSION = "session_id,dop,ObjectID,Object,full_text,text,Database,Status,login_time,"
			+ "last_request_start_time,Elapsed_Time,wait_type,Wait_Time,wait_resource,last_wait_type,blocking_session_id,"
			+ "Command,percent_complete,Completion_Time,memory_usage,cpu_time,reads,writes,logical_reads,row_count,"
			+ "granted_query_memory,Isolation,Host,Application,User,Client,Plan_Handle,sql_handle,query_hash";

	/**
	 * One answer to the performance-counter query; the hit ratio and its base are separate rows,
	 * so the percentage comes from dividing their growths.
	 */
	static RowsConnection.Table counters(long batches, long hits, long base) {
		return table("c,i,cntr_value,object_name", r("Batch Requests/sec", "", batches, "SQLServer:SQL Statistics"),
				r("Buffer cache hit ratio", "", hits, "SQLServer:Buffer Manager"),
				r("Buffer cache hit ratio base", "", base, "SQLServer:Buffer Manager"),
				r("User Connections", "", 25, "SQLServer:General Statistics"));
	}

	/**
	 * One row for session 55, blocked by 52; cpu and logical reads vary per call so the two cycles
	 * differ, and the times are taken from the clock so login is 60 s and the request start 3 s
	 * before each call.
	 */
	static RowsConnection.Table session(long cpu, long logicalReads) {
		long t = System.currentTimeMillis();
		return table(SESSION).row("session_id", 55, "dop", 1, "full_text",
				"create procedure p_bill as update orders set qty = 5 where id = 10", "text",
				"update orders set qty = 5 where id = 10", "Database", "shop", "Status", "suspended", "login_time",
				new Timestamp(t - 60000), "last_request_start_time", new Timestamp(t - 3000), "Elapsed_Time", 3000,
				"wait_type", "LCK_M_U", "Wait_Time", 2.5, "blocking_session_id", 52, "Command", "UPDATE",
				"memory_usage", 2, "cpu_time", cpu, "reads", 10, "writes", 1, "logical_reads", logicalReads, "row_count", 0,
				"Isolation", 2, "Host", "app01", "Application", "billing", "User", "app", "Client", "10.0.0.5");
	}

	@Test(timeout = 60000)
	public void countersAndSessionsOverTwoCycles() throws Exception {
		// The returned directory holds the valvadex.conf that later steps append to.
		File home = OraRows.behindTheCheck("ms", 2002, "dbms=mssql", "db=master", "db_ip=127.0.0.1", "db_port=1", "db_user=sa", "db_pwd=pw",
				"_counter_interval_force=1000", "db_max_conn=8", "net_send_queue1_size=4096", "mslog_interval=0");
		RowsConnection db = new RowsConnection();
		db.on("serverproperty('ProductVersion')", table("v", r("15.0.2000.5")));
		db.on("select @@version", table("v", r("Microsoft SQL Server 2019 (RTM) - 15.0.2000.5 (X64)")));
		db.on("select name from sys.databases", table("name", r("master"), r("shop")));
		db.on("select cpu_count from sys.dm_os_sys_info", table("cpu_count", r(8)));
		// The third answer grows batch requests by 250 and the hit ratio pair from 900/1000 to
		// 1850/2000, the numbers the second counter pack is checked against.
		db.on("FROM sys.dm_os_performance_counters(NOLOCK)", counters(1000, 900, 1000), counters(1000, 900, 1000),
				counters(1250, 1850, 2000));
		db.on("from sys.dm_exec_requests where blocking_session_id>0", table("session_id,blocking_session_id", r(55, 52)));
		db.on("from sys.dm_exec_sessions A", session(100, 5000), session(180, 5600));
		db.on("DBCC TRACESTATUS", table("TraceFlag,Status,Global,Session", r(1204, 1, 1, 0)));
		db.on("EXEC xp_ReadErrorLog", table("LogDate,ProcessInfo,Text",
				r("2026-01-01 10:00:00", "spid55", "Login failed for user 'report'."),
				r("2026-01-01 10:00:01", "Backup", "Database backed up. Database: shop")));
		// Keeps its own run number, so each run returns totals 100 ms and 40 ms above the run
		// before; synchronized so concurrent callers each get a distinct run.
		db.on("wait_type,waiting_tasks_count,wait_time_ms", new RowsConnection.Answer() {
			int run;

			public synchronized RowsConnection.Table rows(String sql, List<Object> params) {
				run++;
				return table("wait_type,waiting_tasks_count,wait_time_ms", r("PAGEIOLATCH_SH", 10 * run, 100 * run),
						r("WRITELOG", 3 * run, 40 * run));
			}
		});
		// Six scripted connections are put into the pool for master.
		db.pool("master", 6);
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		// Counters are then narrowed to the packs whose dbName tag is empty.
		assertTrue(packs.await(DbActiveSessionPack.class, 2, 15000));
		assertTrue(packs.await("db_mssql_counter", 6, 15000));
		List<TagCountPack> counters = forDb(packs.tagged("db_mssql_counter"), "");
		TagCountPack first = counters.get(0), second = counters.get(1);
		assertEquals(0, first.getLong("SQL Statistics.Batch Requests/sec"));
		assertEquals(250, second.getLong("SQL Statistics.Batch Requests/sec"));
		assertEquals("950 * 100 / 1000", 95, second.getLong("Buffer Manager.Buffer cache hit ratio(%)"));
		assertEquals(25, second.getLong("General Statistics.User Connections"));

		// The second session pack is used: logical reads 600 is the growth from 5000 to 5600
		// between the two session answers.
		DbActiveSessionPack sessions = packs.of(DbActiveSessionPack.class).get(1);
		IntMapValue s = sessions.get("shop").get(0);
		assertEquals(55, s.getInt(DbActiveSessionPack.Mssql.id));
		assertEquals(52, s.getInt(DbActiveSessionPack.Mssql.blocking_session_id));
		assertEquals(600, s.getLong(DbActiveSessionPack.Mssql.logical_reads));
		// The statement arrives as a hash of its text with literals replaced by ?, and the
		// literals 5 and 10 arrive separately as sql_param.
		assertEquals("update orders set qty = ? where id = ?", packs.text(s.getInt(DbActiveSessionPack.Mssql.sql_hash)));
		assertEquals("5,10", s.getText(DbActiveSessionPack.Mssql.sql_param));

		// errorLog must run before deadlock, because deadlock replaces the xp_ReadErrorLog answer.
		errorLog(packs, db);
		deadlock(packs, db);

		waitClass(packs);
		// After mssql_v2=false is appended and reloaded, clear drops the packs already queued, so
		// the second waitClass sees only packs sent after the switch.
		Files.write(new File(home, "valvadex.conf").toPath(), "mssql_v2=false\n".getBytes(), StandardOpenOption.APPEND);
		Configure.getInstance().reload();
		packs.clear();
		waitClass(packs);
		cloudWatchIndex(home, packs);
	}

	/** With cloud watch on, the index's metric ids follow the 4 counters' ids under their type "stat". */
	static void cloudWatchIndex(File home, QueuedPacks packs) throws Exception {
		// Two cloud watch metrics are named, which with the four counters gives the six stat ids
		// expected below.
		Files.write(new File(home, "valvadex.conf").toPath(), "cloud_watch=on\ncloud_watch_metrics=CPUUtilization,FreeableMemory\n"
				.getBytes(), StandardOpenOption.APPEND);
		Configure.getInstance().reload();
		packs.clear();
		MsIndex2 index = new MsIndex2();
		index.init();
		index.process(System.currentTimeMillis());
		// assertNull on put fails if two stat packs share an id, so all six ids must be distinct.
		assertTrue(packs.await("db_index", 4 + 25 + 2, 15000));
		Map<Long, String> stat = new HashMap<Long, String>();
		for (TagCountPack t : packs.tagged("db_index"))
			if ("stat".equals(t.getTagString("type")))
				assertNull(stat.toString(), stat.put(t.getLong("id"), t.get("name").toString()));
		assertEquals(6, stat.size());
	}

	/** The second wait-class pack read holds one row: its cycle's 100 + 40 ms, against the run before. */
	static void waitClass(QueuedPacks packs) throws Exception {
		assertTrue(packs.await(DbWaitClassPack.class, 2, 15000));
		// Rows are read from the second pack, the first being the run with nothing before it to
		// compare against.
		List<IntMapValue> rows = QueuedPacks.rows(packs.of(DbWaitClassPack.class).get(1), "");
		assertEquals(1, rows.size());
		assertEquals("wait", rows.get(0).getText(DbWaitClassPack.name));
		// 140 = 100 + 40: the growth of PAGEIOLATCH_SH and WRITELOG between consecutive runs,
		// summed under the one name wait.
		assertEquals(140, rows.get(0).getLong(DbWaitClassPack.value));
	}

	/** MsLog reads the error log window by window, each one starting where the last one ended. */
	static void errorLog(QueuedPacks packs, RowsConnection db) throws Exception {
		// The first log pack holds both error log lines, joined with newlines, under category #DB.
		assertTrue(packs.await(LogSinkPack.class, 2, 15000));
		LogSinkPack log = packs.of(LogSinkPack.class).get(0);
		assertEquals("#DB", log.category);
		assertEquals("Login failed for user 'report'.\nDatabase backed up. Database: shop\n", log.content);
		List<RowsConnection.Query> reads = db.ran("EXEC xp_ReadErrorLog");
		// Splitting the SQL on quotes puts the quoted arguments at odd indexes: 1 and 3 bound the
		// window and 5 is its sort order, so a read's index 1 must equal the previous read's index
		// 3.
		String[] first = reads.get(0).sql.split("'"), second = reads.get(1).sql.split("'");
		assertEquals("ASC", first[5]);
		assertEquals(first[3], second[1]);
		for (int i = 1; i < reads.size(); i++)
			assertEquals("each window is read once", reads.get(i - 1).sql.split("'")[3], reads.get(i).sql.split("'")[1]);
	}

	/** A trace flag 1204 report whose victim, session 54, is its first node and waits on session 55. */
	static void deadlock(QueuedPacks packs, RowsConnection db) throws Exception {
		// Two nodes each hold a key lock requested by the other session, 54 and 55, and the victim
		// owner line names SPID 54.
		String[] lines = { "Deadlock encountered .... Printing deadlock information", "Wait-for graph", "NULL", "Node:1",
				"KEY: 5:72057594038386688 (8194443284a0) CleanCnt:2 Mode:X Flags: 0x1", " Grant List 0:",
				"   Owner:0x0000000A Mode: X        Flg:0x40 Ref:0 Life:02000000 SPID:54 ECID:0 XactLockInfo: 0x0000000B",
				"   SPID: 54 ECID: 0 Statement Type: UPDATE Line #: 1",
				"   Input Buf: Language Event: update orders set qty = 5 where id = 10", " Requested by: ",
				"   ResType:LockOwner Stype:'OR'Xdes:0x0000000C Mode: U SPID:55 BatchID:0 ECID:0 TaskProxy:(0x0000000D) Value:0xe Cost:(0/0)",
				"NULL", "Node:2", "KEY: 5:72057594038452224 (a2b3c4d5e6f7) CleanCnt:2 Mode:X Flags: 0x1", " Grant List 0:",
				"   Owner:0x0000000E Mode: X        Flg:0x40 Ref:0 Life:02000000 SPID:55 ECID:0 XactLockInfo: 0x0000000F",
				"   SPID: 55 ECID: 0 Statement Type: UPDATE Line #: 1",
				"   Input Buf: Language Event: update orders set qty = 7 where id = 20", " Requested by: ",
				"   ResType:LockOwner Stype:'OR'Xdes:0x00000010 Mode: U SPID:54 BatchID:0 ECID:0 TaskProxy:(0x00000011) Value:0x12 Cost:(0/0)",
				"NULL", "Victim Resource Owner:",
				" ResType:LockOwner Stype:'OR'Xdes:0x00000010 Mode: U SPID:54 BatchID:0 ECID:0 TaskProxy:(0x00000011) Value:0x12 Cost:(0/0)" };
		// Each report line becomes one error log row with the same date and process info.
		RowsConnection.Table report = table("LogDate,ProcessInfo,Text");
		for (String line : lines)
			report.add("2026-01-01 10:01:00", "spid4s", line);
		// Replaces the earlier answer, so the next log read returns the report.
		db.on("EXEC xp_ReadErrorLog", report);
		assertTrue(packs.await("db_mssql_deadlock", 2, 15000));
		List<TagCountPack> d = packs.tagged("db_mssql_deadlock");
		// The first pack names 54 as victim; the second, state related, lists only 55, so the
		// victim is not repeated among the related sessions.
		assertEquals("54", ((ListValue) d.get(0).get("victim_spid")).getString(0));
		assertEquals("related", d.get(1).get("state").toString());
		assertEquals("55", ((ListValue) d.get(1).get("related_spid")).getString(0));
		assertEquals(1, ((ListValue) d.get(1).get("related_spid")).size());
	}

	/**
	 * Keeps the packs whose dbName tag equals db; passing "" keeps those tagged with an empty
	 * name.
	 */
	static List<TagCountPack> forDb(List<TagCountPack> all, String db) {
		List<TagCountPack> out = new ArrayList<TagCountPack>();
		for (TagCountPack p : all)
			if (db.equals(p.getTagString("dbName")))
				out.add(p);
		return out;
	}
}
