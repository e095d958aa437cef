/*
 * Runs MsProcedureStat and MsQueryStat twice, an hour apart, over two scripted answers each from a
 * pool of four connections for master. It then checks the SQL they ran for the configured row
 * limits and the stat packs queued after the second run. The first answer to each query is the
 * baseline, and the packs hold the growth from it to the second.
 */
package valvadex.dbx.counter.task.mssql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;

/**
 * The slow procedure and query statistic tasks of SQL Server, run hourly on rows the test makes:
 * the row limit set in valvadex.conf goes into the query, the first run only takes the baseline,
 * the next sends the growth of known plans (a drop as 0) and only seeds new ones.
 */
public class MsStatRulesTest {

	static Object[] r(Object... v) {
		return v;
	}

	/**
	 * Total columns shared by the procedure and query result layouts.
	 */
	static final String TOTALS = "execution_count,total_worker_time,total_physical_reads,total_logical_writes,"
			+ "total_logical_reads,total_elapsed_time";

	static final String PROC = "name,object_name,type_desc,sql_handle,plan_handle,cached_time,text,last_execution_time,"
			+ TOTALS + ",last_worker_time,min_worker_time,max_worker_time,last_physical_reads,min_physical_reads,"
			+ "max_physical_reads,last_logical_writes,min_logical_writes,max_logical_writes,last_logical_reads,"
			+ "min_logical_reads,max_logical_reads,last_elapsed_time,min_elapsed_time,max_elapsed_time";

	static final String QUERY = "db,sql_handle,plan_handle,creation_time,text,last_execution_time," + TOTALS
			+ ",last_worker_time,min_worker_time,max_worker_time,last_physical_reads,min_physical_reads,"
			+ "max_physical_reads,last_logical_writes,min_logical_writes,max_logical_writes,last_logical_reads,"
			+ "min_logical_reads,max_logical_reads,last_elapsed_time,min_elapsed_time,max_elapsed_time,total_rows,"
			+ "last_rows,min_rows,max_rows,statement_start_offset,query_hash";

	@Test(timeout = 60000)
	public void procedureAndQueryStatisticsSendTheGrowthOfKnownPlans() throws Exception {
		OraRows.behindTheCheck("ms", 2002, "dbms=mssql", "db=master", "db_ip=127.0.0.1", "db_port=1", "db_user=sa", "db_pwd=pw",
				"procedure_stat_row_limit=50", "query_stat_row_limit=20", "net_send_queue1_size=4096");
		// Set to 15 before either task builds its query.
		MsInfo.versionMajor = 15;
		RowsConnection db = new RowsConnection();
		// The second answer grows p_bill from 10 to 13 runs, 1000 to 1600 worker time and 5000 to
		// 5900 elapsed, drops p_old from 40 to 5 runs, and adds p_new, which is only seeded.
		db.on("sys.dm_exec_procedure_stats ps",
				table(PROC).row("name", "shop", "object_name", "p_bill", "type_desc", "SQL_STORED_PROCEDURE", "plan_handle",
						"0xA1", "text", "create procedure p_bill as select 1", "execution_count", 10, "total_worker_time",
						1000, "total_elapsed_time", 5000)
						.row("name", "shop", "object_name", "p_old", "plan_handle", "0xA2", "text", "create procedure p_old",
								"execution_count", 40, "total_elapsed_time", 900),
				table(PROC).row("name", "shop", "object_name", "p_bill", "type_desc", "SQL_STORED_PROCEDURE", "plan_handle",
						"0xA1", "text", "create procedure p_bill as select 1", "execution_count", 13, "total_worker_time",
						1600, "total_elapsed_time", 5900, "max_elapsed_time", 400)
						.row("name", "shop", "object_name", "p_old", "plan_handle", "0xA2", "text", "create procedure p_old",
								"execution_count", 5, "total_elapsed_time", 100)
						.row("name", "shop", "object_name", "p_new", "plan_handle", "0xA3", "text", "create procedure p_new",
								"execution_count", 7));
		// Plan 0xB1 appears twice in each answer at different offsets; in the second, offset 0
		// grows from 100 to 150 runs and 3000 to 4500 logical reads, while select 2 moves from
		// offset 64 to 128 and so counts as a new statement.
		db.on("sys.dm_exec_query_stats qs",
				table(QUERY).row("db", "shop", "plan_handle", "0xB1", "text", "select * from orders where id = 1",
						"statement_start_offset", 0, "execution_count", 100, "total_logical_reads", 3000, "total_rows", 100)
						.row("db", "shop", "plan_handle", "0xB1", "text", "select 2", "statement_start_offset", 64,
								"execution_count", 1),
				table(QUERY).row("db", "shop", "plan_handle", "0xB1", "text", "select * from orders where id = 1",
						"statement_start_offset", 0, "execution_count", 150, "total_logical_reads", 4500, "total_rows", 150,
						"max_rows", 1)
						.row("db", "shop", "plan_handle", "0xB1", "text", "select 2", "statement_start_offset", 128,
								"execution_count", 1));
		db.pool("master", 4);
		QueuedPacks packs = QueuedPacks.start(5000);

		MsProcedureStat procs = new MsProcedureStat();
		MsQueryStat queries = new MsQueryStat();
		// The first run only takes the baseline, so no procedure pack is queued until the run an
		// hour later.
		long t = System.currentTimeMillis();
		procs.process(t);
		queries.process(t);
		assertEquals(0, packs.tagged("db_mssql_procedure_stats").size());
		procs.process(t + 3600000L);
		queries.process(t + 3600000L);

		// The row limits from valvadex.conf appear in the SQL as TOP 50 and TOP 20.
		assertTrue(db.ran("sys.dm_exec_procedure_stats").get(0).sql.contains("TOP 50 d.name"));
		assertTrue(db.ran("sys.dm_exec_query_stats").get(0).sql.contains("TOP 20 db_name"));
		assertTrue(db.ran("sys.dm_exec_query_stats").get(0).sql.contains("qs.total_rows,qs.last_rows"));

		assertTrue(packs.await("db_mssql_procedure_stats", 2, 5000));
		List<TagCountPack> p = packs.tagged("db_mssql_procedure_stats");
		assertEquals(2, p.size());
		assertEquals("p_bill", p.get(0).getTagString("proc_name"));
		// 3 = 13 - 10, 600 = 1600 - 1000 and 900 = 5900 - 5000, while max_elapsed_time 400 is sent
		// as read.
		assertEquals(3, p.get(0).getLong("execution_count"));
		assertEquals(600, p.get(0).getLong("total_worker_time"));
		assertEquals(900, p.get(0).getLong("total_elapsed_time"));
		assertEquals(400, p.get(0).getLong("max_elapsed_time"));
		assertEquals("p_old: a drop is sent as 0", 0, p.get(1).getLong("execution_count"));

		assertTrue(packs.await("db_mssql_query_stats", 1, 5000));
		List<TagCountPack> q = packs.tagged("db_mssql_query_stats");
		assertEquals("a plan's statements are told apart by their offset", 1, q.size());
		// 50 = 150 - 100 and 1500 = 4500 - 3000, while max_rows 1 is sent as read.
		assertEquals(50, q.get(0).getLong("execution_count"));
		assertEquals(1500, q.get(0).getLong("total_logical_reads"));
		assertEquals(1, q.get(0).getLong("max_rows"));
	}
}
