/*
 * Runs the Telvirel counter job end to end through CountCollector and checks the packs it queues.
 * OraRows.behindTheCheck writes the config and passes the licence check. The db.on rules match SQL
 * text fragments to canned tables, and db.pool registers the connection for mydb. Rules with two
 * tables are expected to serve the first on the first fast cycle and the second after it, so
 * cumulative values arrive as differences. Because segments_hour is set to the current hour, the
 * test also waits for the slow cycle and checks the index, settings, name, tablespace and segment
 * packs it sends.
 */
package valvadex.dbx.counter.task.telvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbNamePack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSettingsPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.HashUtil;

/**
 * The Telvirel job through CountCollector as AgentBoot.init joins it, on rows the test makes: two
 * fast cycles and the slow one.
 */
public class AltiCycleTest {

	/**
	 * The session query's columns; each row below fills only the ones it names.
	 */
	static final String SESSION = "id,module,query,event,curtime,query_start_time,trans_id,task_state,comm_name,"
			+ "xa_session_flag,xa_associate_flag,query_time_limit,ddl_time_limit,fetch_time_limit,utrans_time_limit,"
			+ "idle_time_limit,active_flag,opened_stmt_count,client_package_version,client_protocol_version,client_pid,"
			+ "client_type,client_app_info,client_nls,db_username,db_userid,default_tbsid,default_temp_tbsid,sysdba_flag,"
			+ "autocommit_flag,session_state,isolation_level,replication_mode,transaction_mode,commit_write_wait_mode,"
			+ "optimizer_mode,header_display_mode,current_stmt_id,stack_size,default_date_format,trx_update_max_logsize,"
			+ "paralle_dml_mode,login_time,failover_source,nls_territory,nls_iso_currency,nls_currency,"
			+ "nls_numeric_characters,time_zone,lob_cache_threshold,query_rewrite_enable,dblink_global_transaction_level,"
			+ "dblink_remote_statement_autocommit,max_statements_per_session,ssl_cipher,ssl_certificate_subject,"
			+ "ssl_certificate_issuer,client_info,action,seqnum,p1,p2,p3,wait_time,second_in_time";

	/**
	 * Tablespace report columns; the datafile query uses the same columns with DATAFILE in front.
	 */
	static final String SPACE = "TBS_TYPE,TBS_NAME,MAX(M),TOTAL(M),ALLOC(M),USED(M),USAGE(%),STATE,AUTOEXTEND";

	@Test(timeout = 60000)
	public void countersSessionsEventsAndTheSlowCycle() throws Exception {
		OraRows.behindTheCheck("alti", 2002, "dbms=telvirel", "db=mydb", "db_ip=127.0.0.1", "db_port=1", "db_user=sys",
				"db_pwd=manager", "_counter_interval_force=1000", "db_max_conn=8", "net_send_queue1_size=4096",
				"segments_hour=" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		RowsConnection db = new RowsConnection();
		db.on("from v$version", table("product_version", r("7.1.0.5")));
		db.on("from v$database", table("db_name", r("mydb")));
		// Names the statistic ids: 3 is logon current and 7 is execute success count.
		db.on("select seqnum,name from v$sysstat", table("seqnum,name", r(3, "logon current"), r(7, "execute success count")));
		// execute success count goes from 1000 to 1250, so a delta of 250 is expected; logon
		// current goes from 10 to 12 and is sent as read.
		db.on("select seqnum,value from v$sysstat", table("seqnum,value", r(3, 10), r(7, 1000)),
				table("seqnum,value", r(3, 12), r(7, 1250)));
		// Read as total_sessions 14.
		db.on("count(*) from v$session", table("cnt", r(14)));
		db.on("FROM V$SERVICE_THREAD", table("run_mode,state,cnt", r("SHARED", "POLL", 4)));
		// session 21 runs for 15 s, waiting on a row that session 12 holds
		db.on("from v$lock_wait w", table("w,wd,wt,tbs,h,wf,hd,ht", r(21, "ROW S", "TBL", 1, 12, 5, "ROW X", "TBL")));
		// Session 21 is EXECUTING with curtime 1000 and query_start_time 985, so 1000 - 985 = 15 s
		// elapsed, which counts as long running; session 12 is READY, so only one session is
		// active.
		db.on("from v$session s,v$statement t", table(SESSION)
				.row("id", 12, "query", "update t1 set c = 2 where id = 7", "task_state", "READY", "comm_name", "TCP 10.0.0.5:40001",
						"client_type", "NEW_JDBC-64LE", "session_state", "SERVICE", "query_rewrite_enable", "FALSE")
				.row("id", 21, "query", "select * from t1 where id = 7 for update", "task_state", "EXECUTING", "curtime", 1000,
						"query_start_time", 985, "comm_name", "TCP 10.0.0.6:40002", "db_username", "APP", "event", "lock wait", "client_type", "NEW_JDBC-64LE",
						"session_state", "SERVICE", "query_rewrite_enable", "FALSE"));
		// Names the session statistics that are read for each session.
		db.on("select seqnum,name from v$statname where name in", table("seqnum,name", r(1, "data page gets"), r(5, "execute success count")));
		// For session 21: data page gets 160 - 100 = 60 and execute success count 4 - 3 = 1.
		db.on("from v$sesstat", table("sid,seqnum,value", r(21, 1, 100), r(21, 5, 3)),
				table("sid,seqnum,value", r(21, 1, 160), r(21, 5, 4)));
		db.on("select event_id,event from v$system_event", table("event_id,event", r(9, "latch free"), r(11, "enqueue")));
		// enqueue has had no waits yet when the first cycle reads it
		db.on("select event_id,total_waits,total_timeouts,time_waited from v$system_event",
				table("i,w,t,tw", r(9, 100, 2, 5000), r(11, 0, 0, 0)), table("i,w,t,tw", r(9, 130, 2, 5600), r(11, 4, 0, 80)));
		// the slow cycle
		db.on("select seqnum,name from v$statname", table("seqnum,name", r(7, "execute success count")));
		// Gives event 9 its class Concurrency for db_index.
		db.on("select event_id,name,wait_class from v$event_name", table("e,n,c", r(9, "latch free", "Concurrency")));
		db.on("select name,value1 from v$property", table("name,value1", r("MAX_CLIENT", "1000")));
		// The tablespace total row, expected to be sent with datfile ALL and usage 25.0.
		db.on("FROM V$DATABASE D\n,V$TABLESPACES T", table(SPACE, r("DISK_USER_DATA", "USERS", 2048, 1024, 512, 256, 25, "ONLINE", "ON")));
		// A row for each datafile, tagged with its file name.
		db.on("v$tablespaces t,v$datafiles d", table("DATAFILE," + SPACE, r("users01.dbf", "DISK_USER_DATA", "USERS", 2048, 1024,
				"-", "-", "-", "ONLINE", "ON")));
		db.on("name, type from v$tablespaces", table("name,type", r("SYS_TBS_MEM_DATA", 1), r("USERS", 4)));
		// A memory-tablespace segment, expected in the segments pack before the disk one from the
		// next rule.
		db.on("v$memtbl_info c left outer join", table("u,t,p,tbs,tt,mb,st", r("APP", "M1", "-", "SYS_TBS_MEM_DATA", "MEM_SYS_DATA", 30, "")));
		db.on("S.SEGMENT_TYPE IN (5, 6)", table("u,t,p,tbs,tt,mb,st", r("APP", "T1", "-", "USERS", "DISK_USER_DATA", 120, "TABLE")));
		db.pool("mydb", 6);
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		assertTrue(packs.await("db_telvirel_counter", 2, 15000));
		// The counter packs in the order they were captured; the first two are the two fast
		// cycles.
		List<DbRealCounterPack> counters = packs.of(DbRealCounterPack.class);
		DbRealCounterPack first = counters.get(0), second = counters.get(1);
		// Named statistics are keyed by the hash of their name.
		int executes = HashUtil.hash("execute success count");
		assertEquals(0, first.getLong("", executes));
		assertEquals(250, second.getLong("", executes));
		assertEquals("a current value is sent as read", 12, second.getLong("", HashUtil.hash("logon current")));
		assertEquals(14, second.getLong("", DbRealCounterPack.Telvirel_2.total_sessions));
		TagCountPack threads = packs.tagged("db_telvirel_thread_cnt").get(0);
		assertEquals("[4]", threads.get("count").toString());
		// sessions: the executing waiter and the holder it waits on; the waiter runs long
		TagCountPack counter = packs.tagged("db_telvirel_counter").get(1);
		assertEquals(1, counter.getLong("active_sessions"));
		assertEquals(1, counter.getLong("long_running_sessions"));
		assertEquals(15, counter.getLong("total_elapse_time"));
		assertEquals(1, second.getLong("", DbRealCounterPack.Telvirel_2.lock_wait_sessions));
		TagCountPack lock = packs.tagged("db_telvirel_lockinfo").get(0);
		assertEquals("[12]", lock.get("holder id").toString());
		assertEquals("[21]", lock.get("waiter id").toString());
		assertEquals("l2.lock_desc, after the transaction id", "[ROW X]", lock.get("waiter desc").toString());
		TagCountPack sessions = packs.tagged("db_telvirel_active_session").get(1);
		// Holder 12 comes first, then waiter 21, in the order the session query returns them.
		assertEquals("[12, 21]", sessions.get("id").toString());
		// Each statement's hash is taken with its literals replaced by ?.
		assertEquals("[" + HashUtil.hash("update t1 set c = ? where id = ?") + ", " + HashUtil.hash("select * from t1 where id = ? for update")
				+ "]", sessions.get("query_hash").toString());
		// the session's statistics and the wait events grow between the two cycles
		List<TagCountPack> sesstat = packs.tagged("db_telvirel_sesstat");
		assertEquals(0, sesstat.get(0).getLong("data page gets"));
		assertEquals(60, sesstat.get(1).getLong("data page gets"));
		assertEquals(1, sesstat.get(1).getLong("execute success count"));
		assertEquals(30, counter.getLong("latch free total waits"));
		assertEquals(600, counter.getLong("latch free time waited"));
		assertEquals(0, counter.getLong("latch free total timeouts"));
		assertEquals("the first waits after a zero reading", 4, counter.getLong("enqueue total waits"));

		// the slow cycle: counter names, properties, database name, tablespaces and segments
		assertTrue(packs.await("db_telvirel_segments", 1, 10000));
		List<String> index = new ArrayList<String>();
		// The first three index packs as type:class:name:id; the third, cpu(xos) with id 10, comes
		// from none of the rules above.
		for (TagCountPack i : packs.tagged("db_index").subList(0, 3))
			index.add(i.getTagString("type") + ":" + i.getTagString("class") + ":" + i.get("name") + ":" + i.get("id"));
		assertEquals("[stat::execute success count:7, event:Concurrency:latch free:9, os:xos:cpu(xos):10]", index.toString());
		// The first settings row, tagged with an empty key.
		IntMapValue property = QueuedPacks.rows(packs.of(DbSettingsPack.class).get(0), "").get(0);
		assertEquals("MAX_CLIENT=1000", property.getText(DbSettingsPack.name) + "=" + property.getText(DbSettingsPack.setting));
		assertEquals("mydb", QueuedPacks.rows(packs.of(DbNamePack.class).get(0), "").get(0).getText(DbNamePack.name));
		List<TagCountPack> space = packs.tagged("db_telvirel_tablespace");
		assertEquals("ALL", space.get(0).getTagString("datfile"));
		assertEquals("25.0", space.get(0).get("usage").toString());
		assertEquals("users01.dbf", space.get(1).getTagString("datfile"));
		TagCountPack segments = packs.tagged("db_telvirel_segments").get(0);
		assertEquals("memory tablespaces, then disk ones", "[M1, T1]", segments.get("table_name").toString());
		assertEquals("[30, 120]", segments.get("mbytes").toString());
	}

	/**
	 * Builds one row from its arguments.
	 */
	static Object[] r(Object... values) {
		return values;
	}
}
