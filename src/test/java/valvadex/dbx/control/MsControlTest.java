/*
 * Drives SQL Server's control requests through the common request path, with a RowsConnection
 * answering each statement whose text contains a given fragment or marker. Covered are
 * configuration, kill, session list, object information, backup, restore and job history, and full
 * text. A periodic MsActiveSessionList cycle runs first, because the session request reports
 * cpu_time as the increase since that cycle. planConnections sends connections opened with a
 * user's own credentials to the same rows. The last part appends to valvadex.conf and reloads
 * Configure, showing that the backup row limit is read on every request.
 */
package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static valvadex.dbx.control.OraControlTest.ask;
import static valvadex.dbx.control.OraControlTest.r;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.ParamSecurity;
import valvadex.dbx.counter.task.mssql.MsActiveSessionList;
import valvadex.dbx.counter.task.mssql.MsInfo;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;

/**
 * SQL Server's control requests through ControlHandler as Receiver hands them on, answered from
 * rows the test makes.
 */
public class MsControlTest {

	@Test(timeout = 60000)
	public void sqlServerRequests() throws Exception {
		File home = OraRows.behindTheCheck("dbms=mssql", "db=master", "db_ip=127.0.0.1", "db_port=1", "db_user=sa",
				"db_pwd=pw", "db_max_conn=8", "net_send_queue1_size=4096");
		// ParamSecurity.reload reads the key just written, and the kill request must then carry
		// it.
		FileUtil.save(new File(home, "paramkey.txt"), "K1LL3R".getBytes());
		ParamSecurity.reload();
		RowsConnection db = new RowsConnection();
		db.on("serverproperty('ProductVersion')", table("v", r("15.0.2000.5")));
		db.on("select @@version", table("v", r("Microsoft SQL Server 2019 (RTM) - 15.0.2000.5 (X64)")));
		db.on("select name from sys.databases", table("name", r("master"), r("shop")));
		db.on("select cpu_count from sys.dm_os_sys_info", table("cpu_count", r(8)));
		// Statements are matched by a fragment of their text, here a marker found in one query
		// only, so each table answers a single statement.
		db.on("ValvaDex5H#1", table("name,value", r("max degree of parallelism", 4),
				r("max server memory (MB)", 8192)));
		// Start time, tick count and a third value; the reply's uptime begins with 90000, which
		// matches (90061000 - 61000) / 1000.
		db.on("sqlserver_start_time,ms_ticks", table("s,t,d", r("2026-01-01 00:00:00.000", 90061000, 61000)));
		db.on("ValvaDex5H#2", table("name,state_desc", r("master", "ONLINE"), r("shop", "OFFLINE")));
		db.on("sp_help", table("Name,Owner,Type,Created_datetime", r("O'Hara", "dbo", "user table", "2026-01-01")));
		db.on("ValvaDex5H#10", table("TableName,IndexName,Type_desc,is_unique,colName,sortType",
				r("orders", "ix_qty", "NONCLUSTERED", 0, "qty", "DESC")));
		db.on("ValvaDex5H#6", table("database_name,name,backuptype,DeviceType,backup_software,recovery_model,"
				+ "compatibility_level,BackupStartDate,BackupFinishDate,LatestBackupLocation,backup_size_mb,"
				+ "compressed_backup_size_mb,database_backup_lsn,checkpoint_lsn,begins_log_chain,is_password_protected",
				r("shop", "full", "D", 2, "Microsoft SQL Server", "FULL", 150, "2026-01-01 01:00", "2026-01-01 01:05",
						"/bak/shop.bak", 5.0, 2.5, "4100", "4200", 0, 0)));
		db.on("ValvaDex5H#7", table("DestDBName,restore_date,restore_type,user_name,OrigSvrName,OrigDBName,"
				+ "destination_phys_name", r("shop_copy", "2026-01-02", "D", "sa", "sql01", "shop", "/data/copy.mdf")));
		db.on("ValvaDex5H#4", table("job_id,name,enabled,description,date_created,date_modified,notify_level_eventlog,"
				+ "notify_level_email,notify_level_netsend",
				r("J1", "nightly", 1, "backup", "2026-01-01", "2026-01-02", 2, 0, 0)));
		db.on("ValvaDex5H#5", table("step_id,step_name,run_status,message,run_date,run_duration,command,subsystem,"
				+ "last_run_date,last_run_duration,last_run_retries,last_run_outcome", r(1, "backup", "Succeeded",
				"done.", "2026-01-02 09:30:05", "00:01:30", "BACKUP DATABASE shop", "TSQL", 20260102, 130, 0, 1)));
		db.on("ValvaDex5H#8", table("text", r("update orders set qty = 5 where id = 10")));
		// A counter that can change, so the session row shows 1000 to the periodic cycle and 1250
		// to the later request.
		AtomicLong cpu = new AtomicLong(1000);
		// One suspended session, 55, blocked by 52; only the columns named here get values, and
		// the rest are left without one.
		db.on("from sys.dm_exec_sessions A", table("session_id,dop,ObjectID,Object,full_text,text,Database,Status,"
				+ "login_time,last_request_start_time,Elapsed_Time,wait_type,Wait_Time,wait_resource,last_wait_type,"
				+ "blocking_session_id,Command,percent_complete,Completion_Time,memory_usage,cpu_time,reads,writes,"
				+ "logical_reads,row_count,granted_query_memory,Isolation,Host,Application,User,Client,Plan_Handle,"
				+ "sql_handle,query_hash").row("session_id", 55, "text", "update orders set qty = 5 where id = 10",
				"Database", "shop", "Status", "suspended", "login_time", new Timestamp(0), "last_request_start_time",
				new Timestamp(System.currentTimeMillis() - 3000), "Elapsed_Time", 3000, "wait_type", "LCK_M_U",
				"Wait_Time", 2.5, "blocking_session_id", 52, "Command", "UPDATE", "Host", "app01", "Isolation", 2,
				"full_text", "update orders set qty = 5 where id = 10", "Application", "billing", "User", "app",
				"Client", "10.0.0.5", "cpu_time", cpu));
		db.pool("master", 4);
		// Connections opened with a user's own credentials to a jdbc:sqlserver: URL answer from
		// the same rows.
		OraControlTest.planConnections("jdbc:sqlserver:", db);
		QueuedPacks.start(5000);
		MsInfo.Init();
		long t = System.currentTimeMillis();
		// The cycle is timed 5 s before the requests, as a periodic run would be.
		DbRealCounterPack cycle = new DbRealCounterPack();
		cycle.time = t - 5000;
		new MsActiveSessionList().process(cycle, new TagCountPack[] { new TagCountPack() });
		// Raising the counter after the cycle makes the request see 250 ms more cpu.
		cpu.set(1250);

		// configurations, the uptime from the tick clock and each database's columns
		MapValue conf = ask(202, t);
		assertEquals("4", conf.getText("max degree of parallelism"));
		// Only the number before the first space is compared.
		assertEquals("90000", conf.getText("uptime").split(" ")[0]);
		// Each database's columns are keyed as database.column, for example shop.state_desc.
		assertEquals("OFFLINE", conf.getText("shop.state_desc"));

		assertEquals("OK", ask(210, t, "id", 55, "paramkey", "K1LL3R").getText("result"));
		// The kill runs as a kill statement that carries a marker and the session id.
		assertEquals(1, db.ran("kill /* ValvaDex5H#3 */ 55").size());

		// Session rows are grouped by database name.
		IntMapValue session = (IntMapValue) ask(214, t).getList("shop").get(0);
		assertEquals(52, session.getInt(DbActiveSessionPack.Mssql.blocking_session_id));
		assertEquals("cpu 1250 ms after the periodic 1000", 250, session.getLong(DbActiveSessionPack.Mssql.cpu_time));

		// object information: sp_help of a table (the name quoted), an index by table.index
		MapValue table = ask(225, t, "db", "shop", "schema", "dbo", "object", "O'Hara", "type", "table");
		assertEquals("[user table]", ((MapValue) table.get("Table Info")).getList("Type").toString());
		// The object name gets the schema in front and its single quote doubled inside the quoted
		// literal.
		assertEquals(1, db.ran("exec /* ValvaDex5H#9 */ sp_help 'dbo.O''Hara'").size());
		MapValue index = ask(225, t, "db", "shop", "schema", "dbo", "object", "orders.ix_qty", "type", "index");
		assertEquals("[qty]", ((MapValue) index.get("Index Info")).getList("column_name").toString());
		// An index given as table.index is split, then bound as index, table, schema.
		assertEquals("[ix_qty, orders, dbo]", db.ran("ValvaDex5H#10").get(0).params.toString());

		// backup, restore and job history and the full text, their codes told in words
		MapValue backup = ask(230, t);
		// Backup codes are turned into words: backuptype D becomes Database, DeviceType 2 becomes
		// Disk, and compatibility level 150 becomes SQL Server 2019.
		assertEquals("[Database]", backup.getList("backup_type").toString());
		assertEquals("[Disk]", backup.getList("device_type").toString());
		assertEquals("[SQL Server 2019]", backup.getList("compatibility_level").toString());
		// Restore type D is also shown as Database.
		assertEquals("[Database]", ask(231, t).getList("restore_type").toString());
		MapValue jobs = ask(232, t);
		assertEquals("[yes]", jobs.getList("enabled").toString());
		// enabled 1 reads as yes, and notify_level_eventlog 2 as When the job fails.
		assertEquals("[When the job fails]", jobs.getList("notify_level_eventlog").toString());
		// last_run_outcome 1 reads as Succeeded, and the job id is bound as the statement's only
		// parameter.
		assertEquals("[Succeeded]", ask(233, t, "job_id", "J1").getList("last_run_outcome").toString());
		assertEquals("[J1]", db.ran("ValvaDex5H#5").get(0).params.toString());
		// The full text is looked up with the session id bound as a parameter.
		assertEquals("[update orders set qty = 5 where id = 10]", ask(234, t, "session_id", 55)
				.getList("full_text").toString());
		assertEquals("[55]", db.ran("ValvaDex5H#8").get(0).params.toString());

		// the row limits are read on each request
		assertEquals(1, db.ran("TOP 50 bs.database_name").size());
		// Appending to valvadex.conf and reloading Configure changes the limit with no restart;
		// the next backup request uses TOP 7 instead of the 50 seen above.
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"), true);
		w.write("backup_row_limit=7\n");
		w.close();
		Configure.getInstance().reload();
		ask(230, t);
		assertEquals(1, db.ran("TOP 7 bs.database_name").size());
	}
}
