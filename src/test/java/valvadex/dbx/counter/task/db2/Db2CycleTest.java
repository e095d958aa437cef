/*
 * Feeds the DB2 job scripted results through RowsConnection, each registered under a fragment of
 * the SQL it answers. It then starts CountCollector and checks the counter, buffer-pool, session
 * and tablespace packs it queues. The two tables given for MON_GET_DATABASE and MON_GET_BUFFERPOOL
 * are the figures of successive cycles, so the second counter pack carries the growth between
 * them. The session result mixes the agent's own statement with an application's UPDATE: with
 * skip_valvadex_session=on only the UPDATE is expected, turned into a hash and parameters.
 */
package valvadex.dbx.counter.task.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.HashUtil;

/**
 * The DB2 job through CountCollector as AgentBoot.init joins it, on rows the test makes: the
 * database and buffer-pool counters grow between two cycles, and handle 77 runs an UPDATE beside
 * the agent's own statement.
 */
public class Db2CycleTest {

	/**
	 * Gathers varargs into one row array for table().
	 */
	static Object[] r(Object... v) {
		return v;
	}

	/**
	 * Column list of the MON_GET_DATABASE result; row() fills named columns of it.
	 */
	static final String STAT = "CONNECTIONS_TOP,APPLS_CUR_CONS,ROWS_DELETED,ROWS_INSERTED,ROWS_UPDATED,ROWS_MODIFIED,"
			+ "ROWS_READ,ROWS_RETURNED,DIRECT_READS,DIRECT_READ_TIME,DIRECT_WRITES,DIRECT_WRITE_TIME,TOTAL_RUNSTATS_TIME,"
			+ "TOTAL_ROLLBACK_PROC_TIME,TOTAL_APP_ROLLBACKS,TOTAL_APP_COMMITS";

	static final String POOL = "bp_name,member,pool_data_lbp_pages_found,pool_async_data_lbp_pages_found,pool_index_lbp_pages_found,"
			+ "pool_async_index_lbp_pages_found,pool_xda_lbp_pages_found,pool_async_xda_lbp_pages_found,data_logical_reads,"
			+ "data_physical_reads,index_logical_reads,index_physical_reads,xda_logical_reads,xda_physical_reads,"
			+ "gbp_data_logical_reads,gbp_data_physical_reads,gbp_index_logical_reads,gbp_index_physical_reads,"
			+ "gbp_xda_logical_reads,gbp_xda_physical_reads,pool_col_lbp_pages_found,pool_async_col_lbp_pages_found,"
			+ "col_logical_reads,col_physical_reads,gbp_col_logical_reads,gbp_col_physical_reads";

	/**
	 * Session columns; runtime is expected from current_time minus query_start_time, 1012 - 1000 =
	 * 12.
	 */
	static final String SESSION = "USERNAME,DBNAME,APPLICATION_HANDLE,ACTIVITY_STATE,APPL_ID,CLIENT_PID,LOCAL_START_TIME,"
			+ "query_start_time,current_time,STMT_EXEC_TIME,CLIENT_APPLNAME,ACTIVITY_TYPE,CLIENT_HOSTNAME,CLIENT_IPADDR,"
			+ "CLIENT_PORT_NUMBER,LAST_REFERENCE_TIME,STMT_TEXT";

	@Test(timeout = 60000)
	public void countersBufferPoolsAndSessionsOverTwoCycles() throws Exception {
		OraRows.behindTheCheck("db2", 2002, "dbms=db2", "db=SAMPLE", "db_ip=127.0.0.1", "db_port=1", "db_user=db2inst1",
				"db_pwd=pw", "_counter_interval_force=1000", "db_max_conn=8", "net_send_queue1_size=4096", "tablespace=1",
				"skip_valvadex_session=on");
		RowsConnection db = new RowsConnection();
		db.on("from SYSIBMADM.ENV_INST_INFO", table("INST_NAME,SERVICE_LEVEL", r("db2inst1", "DB2 v11.5.8.0")));
		db.on("name = 'CPU_TOTAL'", table("value", r(4)));
		db.on("from sysibm.sysdummy1", table("INSTANCE_NAME", r("SAMPLE")));
		db.on("name = 'pagesize'", table("VALUE", r(8192)));
		// ROWS_READ 1000 to 1600 gives 600, and commits 50 to 65 give 15. ROWS_RETURNED passes the
		// int range yet still differs by 500. APPLS_CUR_CONS 11 is reported as is, as
		// total_sessions.
		db.on("FROM TABLE (MON_GET_DATABASE(-2))", table(STAT).row("APPLS_CUR_CONS", 9, "ROWS_READ", 1000,
				"TOTAL_APP_COMMITS", 50, "ROWS_RETURNED", 3000000000L), table(STAT).row("APPLS_CUR_CONS", 11, "ROWS_READ",
				1600, "TOTAL_APP_COMMITS", 65, "ROWS_RETURNED", 3000000500L));
		// Reads are interval differences: data logical 1000 to 2000 gives 1000 and physical 50 to
		// 80 gives 30. Hit ratios use the second row's cumulative figures: data (1700 - 100) /
		// 2000 = 80, index 450 / 500 = 90, total (1600 + 450) / 2500 = 82.
		db.on("FROM TABLE(MON_GET_BUFFERPOOL('', -2)) AS METRICS",
				table(POOL).row("bp_name", "IBMDEFAULTBP", "pool_data_lbp_pages_found", 800, "pool_async_data_lbp_pages_found",
						100, "data_logical_reads", 1000, "data_physical_reads", 50, "pool_index_lbp_pages_found", 300,
						"index_logical_reads", 400, "index_physical_reads", 10),
				table(POOL).row("bp_name", "IBMDEFAULTBP", "pool_data_lbp_pages_found", 1700, "pool_async_data_lbp_pages_found",
						100, "data_logical_reads", 2000, "data_physical_reads", 80, "pool_index_lbp_pages_found", 450,
						"index_logical_reads", 500, "index_physical_reads", 12));
		// The first row is the agent's own session and the second is handle 77 running the UPDATE,
		// which should be the only row reported.
		db.on("TABLE(MON_GET_ACTIVITY(NULL, -2)) AS a", table(SESSION).row("USERNAME", "DB2INST1", "APPLICATION_HANDLE", 5,
				"CLIENT_APPLNAME", "agent", "STMT_TEXT", "/*ValvaDex9D# sessions*/ SELECT 1").row("USERNAME", "APP", "DBNAME", "SAMPLE",
				"APPLICATION_HANDLE", 77, "ACTIVITY_STATE", "EXECUTING", "APPL_ID", "*LOCAL.db2inst1.1", "CLIENT_PID", 4242,
				"LOCAL_START_TIME", "2026-01-01 10:00:00.0", "query_start_time", 1000, "current_time", 1012,
				"CLIENT_APPLNAME", "billing", "ACTIVITY_TYPE", "WRITE_DML", "STMT_TEXT",
				"update staff set salary = salary + 100 where id = 10"));
		// BIGSPACE's sizes exceed the int range (3221225472 bytes used), so they must be carried
		// as longs.
		db.on("FROM TABLE(MON_GET_TABLESPACE('', -2)) AS tbs", table("TBSP_NAME,CONTAINER_NAME,TBSP_TYPE,TBSP_PAGE_SIZE,"
				+ "TBSP_EXTENT_SIZE,TBSP_STATE,TBSP_USABLE,TBSP_SIZE,TBSP_USED,BPNAME,TBSP_MAX_SIZE,TBSP_INCREASE_SIZE",
				r("USERSPACE1", "/db2/c1", "DMS", 8192, 32, "NORMAL", 81920000, 82182144, 40960000, "IBMDEFAULTBP", -1, -1),
				r("BIGSPACE", "/db2/c2", "DMS", 8192, 32, "NORMAL", 5368709120L, 5368971264L, 3221225472L, "IBMDEFAULTBP", -1,
						-1)));
		db.pool("SAMPLE", 6);
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		assertTrue(packs.await("db_db2_active_session", 2, 15000));
		assertTrue(packs.await("db_db2_counter", 2, 15000));
		List<TagCountPack> counters = packs.tagged("db_db2_counter");
		TagCountPack first = counters.get(0), second = counters.get(1);
		// The first cycle only sets the baseline, so its growth is 0.
		assertEquals(0, first.getLong("rows_read"));
		assertEquals(600, second.getLong("rows_read"));
		assertEquals(15, second.getLong("total_commit_count"));
		assertEquals("counters past the int range", 500, second.getLong("rows_returned"));
		assertEquals(11, second.getLong("total_sessions"));
		// buffer pool: reads per interval, hit ratios from the cumulative figures
		assertEquals(1000, second.getLong("data_logical_reads"));
		assertEquals(30, second.getLong("data_physical_reads"));
		assertEquals("(1700 - 100) / 2000", "80.0", second.get("data_hit_ratio").toString());
		assertEquals("450 / 500", "90.0", second.get("index_hit_ratio").toString());
		assertEquals("(1600 + 450) / 2500", "82.0", second.get("total_hit_ratio").toString());

		// The second session pack comes from the second cycle.
		TagCountPack sessions = packs.tagged("db_db2_active_session").get(1);
		assertEquals("[77]", sessions.get("application_handle").toString());
		assertEquals("the agent's own row is left out of every list", "[billing]", sessions.get("application_name").toString());
		assertEquals("[APP]", sessions.get("username").toString());
		assertEquals("[12]", sessions.get("runtime").toString());
		// Literals 100 and 10 are replaced by ? before hashing and sent, in order, as query_param.
		assertEquals("[" + HashUtil.hash64("update staff set salary = salary + ? where id = ?") + "]",
				sessions.get("query_hash").toString());
		assertEquals("[100,10]", sessions.get("query_param").toString());

		// the slow cycle: Db2Tablespace, joined under tablespace
		assertTrue(packs.await("db_db2_tablespace", 1, 15000));
		TagCountPack tbs = packs.tagged("db_db2_tablespace").get(0);
		assertEquals("USERSPACE1", tbs.getTagString("tablespace"));
		assertEquals(40960000, tbs.getLong("used"));
		assertEquals("ON", tbs.get("autoextensible").toString());
		assertTrue(packs.await("db_db2_tablespace", 2, 15000));
		TagCountPack big = packs.tagged("db_db2_tablespace").get(1);
		assertEquals("BIGSPACE", big.getTagString("tablespace"));
		assertEquals("3 GB used", 3221225472L, big.getLong("used"));
	}
}
