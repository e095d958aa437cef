/*
 * Gathers SQL Server monitoring and administration data and packs it into MapValue results, mostly
 * as column-named ListValues that grow together, one element per result row. Most methods format a
 * row limit from Configure into a SQL template and run it through DaoProxy with an anonymous row
 * callback. That callback turns codes into labels and appends each value to its list.
 * Parameterised queries pass sqlParam lists, which are emptied once the read returns. Methods that
 * take a database, user and password open their own connection with DaoProxy.open and close it
 * after the read. tableInfo keeps its column count in the static column_num, resetting it at the
 * start of each call.
 */
package valvadex.dbx.control;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.mssql.MsActiveSessionList;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

public class MsHelper {
	/**
	 * Each row gives one server option name and its value, which configurations() stores as
	 * strings keyed by name.
	 */
	static String SQL_CONFIGURATIONS = "select /* ValvaDex5H#1 */ name,value from sys.configurations";
	/**
	 * Read through DaoProxy.getSqlResult, which hands back the columns by name; configurations()
	 * then flattens each database row into keys like dbname.column.
	 */
	static String sqlDatabase = "select /* ValvaDex5H#2 */ * from sys.databases";

	/**
	 * Ends with a space so that killSession can append the numeric session id directly.
	 */
	static String SQL_KILL_SESSION = "kill /* ValvaDex5H#3 */ ";

	/**
	 * Run only by testQuery; it changes rows rather than reading them, so DaoProxy.update reports
	 * the affected-row count.
	 */
	static String SQL_TEST = "update sample_tbl set b='222-222' where a=2";

	// Job SQL
	static String SQL_JOB_INFO = "SELECT /* ValvaDex5H#4 */ TOP %d\r\n" + "A.job_id, A.name, A.enabled , description, A.date_created, A.date_modified,\r\n"
			+ "A.notify_level_eventlog, A.notify_level_email, A.notify_level_netsend\r\n" + "FROM msdb.dbo.sysjobs A\r\n" + "ORDER BY A.date_modified desc";
	/**
	 * The query turns the integer time columns into text. run_time is left-padded to six digits
	 * before the colons go in, so 93005 becomes 09:30:05, and a run_duration of 130 becomes
	 * 00:01:30. run_date gets dashes after its fourth and sixth digits. The TOP count is filled in
	 * with String.format, and the job id is bound to the ? mark.
	 */
	static String SQL_JOB_HISTORY = "SELECT /* ValvaDex5H#5 */ TOP %d B.step_id, B.step_name\r\n"
			+ ", run_status = CASE b.run_status WHEN 0 THEN 'Failed' WHEN 1 THEN 'Succeeded' WHEN 2 THEN 'Retry' WHEN 3 THEN 'Canceled' WHEN 4 THEN 'In Progress' END\r\n"
			+ ", message = REPLACE(B.message, '. ', '.' + CHAR(10))\r\n"
			+ ", run_date = STUFF(STUFF(CONVERT(CHAR(8), B.run_date), 5, 0, '-'), 8, 0, '-') + ' ' + STUFF(STUFF(RIGHT('000000' + CONVERT(VARCHAR(6), B.run_time), 6), 3, 0, ':'), 6, 0, ':')\r\n"
			+ ", run_duration = STUFF(STUFF(RIGHT('00000' + CONVERT(VARCHAR(6), B.run_duration), 6), 3, 0, ':'), 6, 0, ':')\r\n"
			+ ", D.command, D.subsystem, D.last_run_date, D.last_run_duration, D.last_run_retries, D.last_run_outcome\r\n" + "FROM msdb.dbo.sysjobs A \r\n"
			+ "INNER JOIN\r\n" + "msdb.dbo.sysjobhistory B ON A.job_id = B.job_id\r\n" + "LEFT JOIN\r\n"
			+ "msdb.dbo.sysjobsteps D ON A.job_id = D.job_id AND B.step_id = D.step_id \r\n" + "where A.job_id=? \r\n" + "ORDER BY B.run_date desc";

	// Backup History
	static String SQL_BACKUP_HISTORY = "SELECT /* ValvaDex5H#6 */ TOP %d bs.database_name, bs.name,\r\n"
			+ "bs.type as backuptype, bf.device_type as DeviceType, bms.software_name AS backup_software,\r\n"
			+ "bs.recovery_model, bs.compatibility_level, BackupStartDate = bs.Backup_Start_Date,\r\n"
			+ "BackupFinishDate = bs.Backup_Finish_Date, LatestBackupLocation = bf.physical_device_name,\r\n"
			+ "backup_size_mb = CONVERT(DECIMAL(10, 2), bs.backup_size / 1024. / 1024.),\r\n"
			+ "compressed_backup_size_mb = CONVERT(DECIMAL(10, 2), bs.compressed_backup_size / 1024. / 1024.),\r\n"
			+ "database_backup_lsn, checkpoint_lsn, begins_log_chain, bms.is_password_protected\r\n" + "FROM msdb.dbo.backupset bs\r\n" + "LEFT JOIN msdb.dbo.backupmediafamily bf\r\n"
			+ "ON bs.[media_set_id] = bf.[media_set_id]\r\n" + "INNER JOIN msdb.dbo.backupmediaset bms\r\n" + "ON bs.[media_set_id] = bms.[media_set_id]\r\n"
			+ "ORDER BY bs.Backup_Start_Date DESC";

	// RESTORE HISTORY
	static String SQL_RESTORE_HISTORY = "SELECT /* ValvaDex5H#7 */ TOP %d restorehistory.destination_database_name DestDBName,\r\n"
			+ "restorehistory.restore_date, restorehistory.restore_type, backupset.user_name,\r\n"
			+ "backupset.server_name OrigSvrName, backupset.database_name OrigDBName, restorefile.destination_phys_name\r\n" + "FROM msdb.dbo.restorehistory\r\n" + "INNER JOIN\r\n"
			+ "msdb.dbo.BackupSet ON restorehistory.backup_set_id = backupset.backup_set_id\r\n" + "INNER JOIN\r\n"
			+ "msdb.dbo.restorefile ON restorehistory.restore_history_id = restorefile.restore_history_id\r\n" + "ORDER BY restorehistory.restore_date DESC";

	/**
	 * Returns the text of the batch a session is running. A session with no row in
	 * sys.dm_exec_requests yields no row, so getFullText then returns an empty list.
	 */
	static String SQL_FULL_TEXT = "select /* ValvaDex5H#8 */ G.text\r\n" + "from sys.dm_exec_requests D\r\n" + "outer apply sys.dm_exec_sql_text(D.sql_handle) G\r\n"
			+ "where D.session_id=?";

	// Table Info SQL (Table Info, Column, Index)
	static String SQL_TABLE_INFO = "exec /* ValvaDex5H#9 */ sp_help '%s'";
	/* Index Info SQL + index_name Condition + table_name Condition + schema Condition */
	static String SQL_INDEX_INFO = "select /* ValvaDex5H#10 */ OBJECT_NAME(a.object_id) TableName,a.name IndexName,Type_desc,is_unique\r\n"
			+ ",COL_NAME(a.object_id, column_id) colName\r\n" + ",(case when is_descending_key = 1 then 'DESC' else 'ASC' end) sortType\r\n"
			+ "from sys.indexes A join sys.index_columns B on a.object_id=b.object_id and a.index_id=b.index_id\r\n"
			+ "where a.name=? and  OBJECT_NAME(a.object_id) = ? and OBJECT_SCHEMA_NAME(a.object_id) = ?";

	// START_TIME, UPTIME SQL
	static String sqlUptime = "select sqlserver_start_time,ms_ticks,sqlserver_start_time_ms_ticks from sys.dm_os_sys_info";

	private static long day, hour, minute, second, mssecond;
	/**
	 * Running count of column rows in tableInfo. The anonymous callback can't assign a captured
	 * local, so the numbering lives in this static field, and tableInfo sets it back to 0 before
	 * each read.
	 */
	private static int column_num = 0;

	/**
	 * Builds one flat map from three reads: each server configuration value, then start_time and
	 * uptime, then every column of every database row keyed as dbname.column. Entries written
	 * later replace earlier ones with the same key.
	 */
	public static MapValue configurations() {
		final MapValue m = new MapValue();
		DaoProxy.read1(SQL_CONFIGURATIONS, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String name = rs.getString(1);
				// String.valueOf turns a null value into the text "null", so every configuration
				// name still gets an entry.
				String value = String.valueOf(rs.getObject(2));
				m.put(name, value);
			}
		});
		DaoProxy.read1(sqlUptime, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				new IntMapValue();
				String startTime = rs.getString(1);
				long osTime = rs.getLong(2);
				long dbTime = rs.getLong(3);

				// Both tick counts are milliseconds, so the difference is the time since SQL
				// Server started. For example, 5,000,000 and 1,400,000 give 3,600,000 ms, stored
				// as "3600 " followed by DateUtil's formatted form.
				long uptime_ms = osTime - dbTime;
				String uptime_f = DateUtil.uptime(uptime_ms);
				m.put("start_time", startTime);
				m.put("uptime", "" + (uptime_ms / 1000) + " " + uptime_f);
			}
		});
		// The result holds one ListValue per column, and all of them are indexed by row.
		MapValue result = DaoProxy.getSqlResult("", sqlDatabase, 100);
		String[] columns = result.keyArray();
		ListValue[] lv = new ListValue[columns.length];
		// Stays -1 when no column is called name, and in that case no database entries are added.
		int nameColumnIdx = -1;
		for (int i = 0; i < columns.length; i++) {
			lv[i] = result.getList(columns[i]);
			if ("name".equals(columns[i]))
				nameColumnIdx = i;
		}
		if (nameColumnIdx >= 0) {
			for (int i = 0; i < lv[nameColumnIdx].size(); i++) {
				// For a row whose name is master, a state_desc column becomes the key
				// master.state_desc; the name column itself is skipped.
				String dbname = lv[nameColumnIdx].getString(i);
				for (int j = 0; j < columns.length; j++) {
					if (j != nameColumnIdx)
						m.put(dbname + "." + columns[j], lv[j].getString(i));
				}
			}
		}
		return m;
	}

	public static int killSession(int id) {
		String sqlKill = SQL_KILL_SESSION + id;
		int rowcnt = DaoProxy.update(sqlKill);
		Logger.sysout("========================= after kill session. rowcnt : " + rowcnt);
		return rowcnt;
	}

	/**
	 * Opens a connection with the given credentials and asks DaoProxy.planMsSql for the plan of
	 * sql. The connection is closed only on the path that opened it.
	 */
	public static MapValue plan(String db, String sql, String user, String password) {
		Connection conn = DaoProxy.open(db, user, password);
		MapValue result;
		// With no connection, the result carries the last DaoProxy error code and message plus the
		// SQL, each as a one-element list under a bracketed key.
		if (conn == null) {
			result = new MapValue();
			ListValue lvCode = result.newList("[Code]");
			lvCode.add(DaoProxy.lastErrorCode);
			ListValue lvError = result.newList("[Error]");
			lvError.add(DaoProxy.lastError);
			ListValue lvSql = result.newList("[SQL]");
			// Long SQL is cut for display: a 250-character statement keeps its first 100
			// characters followed by " ...".
			lvSql.add(sql.length() > 100 ? sql.substring(0, 100) + " ..." : sql);
		} else {
			result = DaoProxy.planMsSql(conn, sql, 100);
			DaoProxy.close(conn, true);
		}
		return result;
	}

	/**
	 * Fills a DbActiveSessionPack through MsActiveSessionList.getActiveSession. It then returns
	 * one entry per database name, each wrapping that database's row list in a ListValue.
	 */
	public static MapValue sessionList(long ptime) {
		MapValue result = new MapValue();
		DbActiveSessionPack actPack = new DbActiveSessionPack();
		TagCountPack tc = new TagCountPack();
		MsActiveSessionList.getActiveSession(ptime, actPack, 0, false, tc, tc);

		String[] dbs = actPack.getDBNames();
		for (int i = 0; i < dbs.length; i++) {
			List rr = actPack.get(dbs[i]);
			ListValue rows = new ListValue(rr);
			result.put(dbs[i], rows);
		}
		return result;
	}

	// Job info
	public static MapValue job_info() {
		// Every list gains exactly one element per row in the callback, so index i in each list
		// describes the same job. A new column must be appended for every row in the same way.
		final MapValue result = new MapValue();
		final ListValue job_idLv = result.newList("job_id");
		final ListValue job_nameLv = result.newList("job_name");
		final ListValue enabledLv = result.newList("enabled");
		final ListValue descriptionLv = result.newList("description");
		final ListValue date_createdLv = result.newList("date_created");
		final ListValue date_modifiedLv = result.newList("date_modified");
		final ListValue notify_level_eventlogLv = result.newList("notify_level_eventlog");
		final ListValue notify_level_emailLv = result.newList("notify_level_email");
		final ListValue notify_level_netsendLv = result.newList("notify_level_netsend");
		// The configured limit becomes the TOP count, so 50 gives "SELECT ... TOP 50"; jobs come
		// newest-modified first.
		int limit_count = Configure.getInstance().job_info_row_limit;
		String sql = String.format(SQL_JOB_INFO, limit_count);
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String job_id = rs.getString(1);
				String job_name = rs.getString(2);

				int enabled = rs.getInt(3);
				String enabled_s = "";
				// enabled 0 and 1 become no and yes; any other value stays empty.
				if (enabled == 0)
					enabled_s = "no";
				else if (enabled == 1)
					enabled_s = "yes";
				String description = rs.getString(4);
				String date_created = rs.getString(5);
				String date_modified = rs.getString(6);
				int notify_level_eventlog = rs.getInt(7);
				int notify_level_email = rs.getInt(8);
				int notify_level_netsend = rs.getInt(9);
				// All three notification columns share get_notify_level_message, so they use the
				// same 0 to 3 labels.
				String notify_level_eventlog_s = get_notify_level_message(notify_level_eventlog);
				String notify_level_email_s = get_notify_level_message(notify_level_email);
				String notify_level_netsend_s = get_notify_level_message(notify_level_netsend);

				job_idLv.add(job_id);
				job_nameLv.add(job_name);
				enabledLv.add(enabled_s);
				descriptionLv.add(description);
				date_createdLv.add(date_created);
				date_modifiedLv.add(date_modified);
				notify_level_eventlogLv.add(notify_level_eventlog_s);
				notify_level_emailLv.add(notify_level_email_s);
				notify_level_netsendLv.add(notify_level_netsend_s);
			}
		});
		return result;
	}

	/**
	 * Returns the history steps of one job, newest run date first, with outcome codes turned into
	 * labels. The job id is bound as a parameter, while only the row limit is formatted into the
	 * text.
	 */
	public static MapValue job_history(String job_id) {
		final MapValue m = new MapValue();
		final ListValue run_dateLv = m.newList("run_date");
		final ListValue run_durationLv = m.newList("run_duration");
		final ListValue step_idLv = m.newList("step_id");
		final ListValue step_nameLv = m.newList("step_name");
		final ListValue run_statusLv = m.newList("run_status");
		final ListValue messagesLv = m.newList("messages");
		final ListValue commandLv = m.newList("command");
		final ListValue subsystemLv = m.newList("subsystem");
		final ListValue last_run_dateLv = m.newList("last_run_date");
		final ListValue last_run_durationLv = m.newList("last_run_duration");
		final ListValue last_run_retriesLv = m.newList("last_run_retries");
		final ListValue last_run_outcomeLv = m.newList("last_run_outcome");

		// A single-element parameter list that fills the query's only ? mark with job_id.
		LinkedList<DaoProxy.sqlParam> job_id_list = new LinkedList<DaoProxy.sqlParam>();
		DaoProxy.sqlParam job_id_param = new DaoProxy.sqlParam();
		job_id_param.type = 1;
		job_id_param.str = job_id;
		job_id_list.add(job_id_param);

		int limit_count = Configure.getInstance().job_history_row_limit;
		String sql = String.format(SQL_JOB_HISTORY, limit_count);
		DaoProxy.read1Param(sql, job_id_list, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int step_id = rs.getInt(1);
				String step_name = rs.getString(2);
				String run_status = rs.getString(3);
				String message = rs.getString(4);
				String run_date = rs.getString(5);
				String run_duration = rs.getString(6);
				String command = rs.getString(7);
				String subsystem = rs.getString(8);
				int last_run_date = rs.getInt(9);
				int last_run_duration = rs.getInt(10);
				int last_run_retries = rs.getInt(11);
				int last_run_outcome = rs.getInt(12);
				// The wasNull check below refers to column 12, the last one read. A NULL outcome,
				// which getInt reports as 0, is therefore not labelled Failed.
				String last_run_outcome_s = "";
				// Only outcomes 0, 1, 2, 3 and 5 get a label; any other value, including 4, is
				// stored as "", and so is the job outcome row (step 0), which has no step.
				if (last_run_outcome == 0 && !rs.wasNull())
					last_run_outcome_s = "Failed";
				if (last_run_outcome == 1)
					last_run_outcome_s = "Succeeded";
				if (last_run_outcome == 2)
					last_run_outcome_s = "Retry";
				if (last_run_outcome == 3)
					last_run_outcome_s = "Canceled";
				if (last_run_outcome == 5)
					last_run_outcome_s = "Unknown";

				step_idLv.add(step_id);
				step_nameLv.add(step_name);
				run_statusLv.add(run_status);
				messagesLv.add(message);
				run_dateLv.add(run_date);
				run_durationLv.add(run_duration);
				commandLv.add(command);
				subsystemLv.add(subsystem);
				last_run_dateLv.add(last_run_date);
				last_run_durationLv.add(last_run_duration);
				last_run_retriesLv.add(last_run_retries);
				last_run_outcomeLv.add(last_run_outcome_s);
			}
		});
		// The list is needed only for this call and is emptied once the read returns.
		job_id_list.clear();
		return m;
	}

	/**
	 * Lists the most recent backups, limited by backup_row_limit, and turns type, device,
	 * compatibility level and password codes into labels. The query has already converted sizes
	 * from bytes to megabytes, so 52,428,800 bytes arrives as 50.00.
	 */
	public static MapValue backup_history() {
		final MapValue m = new MapValue();
		int limit_count = Configure.getInstance().backup_row_limit;
		String sql = String.format(SQL_BACKUP_HISTORY, limit_count);
		final ListValue database_nameLv = m.newList("database_name");
		final ListValue backup_nameLv = m.newList("backup_name");
		final ListValue backup_typeLv = m.newList("backup_type");
		final ListValue device_typeLv = m.newList("device_type");
		final ListValue software_nameLv = m.newList("software_name");
		final ListValue recovery_modelLv = m.newList("recovery_model");
		final ListValue compatibility_levelLv = m.newList("compatibility_level");
		final ListValue backup_start_dateLv = m.newList("backup_start_date");
		final ListValue backup_finish_dateLv = m.newList("backup_finish_date");
		final ListValue latest_backup_locationLv = m.newList("latest_backup_location");
		final ListValue backup_size_mbLv = m.newList("backup_size_mb");
		final ListValue compressed_backup_size_mbLv = m.newList("compressed_backup_size_mb");
		final ListValue database_backup_lsnLv = m.newList("database_backup_lsn");
		final ListValue checkpoint_lsnLv = m.newList("checkpoint_lsn");
		final ListValue begins_log_chainLv = m.newList("begins_log_chain");
		final ListValue is_password_protectedLv = m.newList("is_password_protected");
		// The callback reads sixteen columns by position, so their order must match the SELECT
		// list of SQL_BACKUP_HISTORY.
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String database_name = rs.getString(1);
				String backup_name = rs.getString(2);

				String backup_type = "";
				backup_type = rs.getString(3);
				// A switch on a null String throws NullPointerException, so null is mapped to ""
				// first. Codes without a case, including "", are kept as read.
				if (null == backup_type) {
					backup_type = "";
				}
				switch (backup_type) {
				case "D":
					backup_type = "Database";
					break;
				case "I":
					backup_type = "Differential database";
					break;
				case "L":
					backup_type = "Transaction Log";
					break;
				case "F":
					backup_type = "File or filegroup";
					break;
				case "G":
					backup_type = "Differential file";
					break;
				case "P":
					backup_type = "Partial";
					break;
				case "Q":
					backup_type = "Differential partial";
					break;
				default:
					break;
				}

				// getInt returns 0 for a NULL device type, and 0 has no case, so it gets an empty
				// label like any unknown code.
				int device_type = rs.getInt(4);
				String device_type_s = "";
				switch (device_type) {
				case 2:
					device_type_s = "Disk";
					break;
				case 5:
					device_type_s = "Tape";
					break;
				case 7:
					device_type_s = "Virtual device";
					break;
				case 9:
					device_type_s = "Azure Storage";
					break;
				case 105:
					device_type_s = "A permanent backup device";
					break;
				default:
					break;
				}

				String software_name = rs.getString(5);
				if (null == software_name) {
					software_name = "";
				}

				String recovery_model = rs.getString(6);
				if (null == recovery_model) {
					recovery_model = "";
				}

				int compatibility_level = rs.getInt(7);
				String compatibility_level_s = "";
				// Level 150, for example, is shown as SQL Server 2019; any level without a case is
				// stored as "".
				switch (compatibility_level) {
				case 90:
					compatibility_level_s = "SQL Server 2005";
					break;
				case 100:
					compatibility_level_s = "SQL Server 2008";
					break;
				case 110:
					compatibility_level_s = "SQL Server 2012";
					break;
				case 120:
					compatibility_level_s = "SQL Server 2014";
					break;
				case 130:
					compatibility_level_s = "SQL Server 2016";
					break;
				case 140:
					compatibility_level_s = "SQL Server 2017";
					break;
				case 150:
					compatibility_level_s = "SQL Server 2019";
					break;
				case 160:
					compatibility_level_s = "SQL Server 2022";
					break;
				default:
					break;
				}

				String backup_start_date = rs.getString(8);
				String backup_finish_date = rs.getString(9);
				String latest_backup_location = rs.getString(10);
				float backup_size_mb = rs.getFloat(11);
				float compressed_backup_size_mb = rs.getFloat(12);
				String database_backup_lsn = rs.getString(13);
				String checkpoint_lsn = rs.getString(14);
				int begins_log_chain = rs.getInt(15);
				int is_password_protected = rs.getInt(16);
				String is_password_protected_s = "";
				// A NULL flag reads as 0 through getInt, so it is labelled Not protected; values
				// other than 0 and 1 get "".
				if (is_password_protected == 0)
					is_password_protected_s = "Not protected";
				else if (is_password_protected == 1)
					is_password_protected_s = "Protected";

				database_nameLv.add(database_name);
				backup_nameLv.add(backup_name);
				backup_typeLv.add(backup_type);
				device_typeLv.add(device_type_s);
				software_nameLv.add(software_name);
				recovery_modelLv.add(recovery_model);
				compatibility_levelLv.add(compatibility_level_s);
				backup_start_dateLv.add(backup_start_date);
				backup_finish_dateLv.add(backup_finish_date);
				latest_backup_locationLv.add(latest_backup_location);
				backup_size_mbLv.add(backup_size_mb);
				compressed_backup_size_mbLv.add(compressed_backup_size_mb);
				database_backup_lsnLv.add(database_backup_lsn);
				checkpoint_lsnLv.add(checkpoint_lsn);
				begins_log_chainLv.add(begins_log_chain);
				is_password_protectedLv.add(is_password_protected_s);
			}
		});
		return m;
	}

	/**
	 * Lists the latest restores and turns the restore type code into a word. The query uses inner
	 * joins, so a row needs a matching backupset and restorefile, and one restore with several
	 * files yields several rows.
	 */
	public static MapValue restore_history() {
		int limit_count = Configure.getInstance().restore_row_limit;
		String sql = String.format(SQL_RESTORE_HISTORY, limit_count);
		final MapValue m = new MapValue();
		final ListValue restore_database_nameLv = m.newList("restore_database_name");
		final ListValue restore_dateLv = m.newList("restore_date");
		final ListValue restore_typeLv = m.newList("restore_type");
		final ListValue user_nameLv = m.newList("user_name");
		final ListValue backup_server_nameLv = m.newList("backup_server_name");
		final ListValue backup_database_nameLv = m.newList("backup_database_name");
		final ListValue destination_phys_nameLv = m.newList("destination_phys_name");

		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String restore_database_name = rs.getString(1);
				String restore_date = rs.getString(2);
				String restore_type = rs.getString(3);
				// Same null guard as in backup_history, needed before switching on the string.
				if (null == restore_type) {
					restore_type = "";
				}
				switch (restore_type) {
				case "D":
					restore_type = "Database";
					break;
				case "F":
					restore_type = "File";
					break;
				case "G":
					restore_type = "Filegroup";
					break;
				case "I":
					restore_type = "Differential";
					break;
				case "L":
					restore_type = "Log";
					break;
				case "V":
					restore_type = "Verifyonly";
					break;
				default:
					break;
				}
				String user_name = rs.getString(4);
				String backup_server_name = rs.getString(5);
				String backup_database_name = rs.getString(6);
				String destination_phys_name = rs.getString(7);
				restore_database_nameLv.add(restore_database_name);
				restore_dateLv.add(restore_date);
				restore_typeLv.add(restore_type);
				user_nameLv.add(user_name);
				backup_server_nameLv.add(backup_server_name);
				backup_database_nameLv.add(backup_database_name);
				destination_phys_nameLv.add(destination_phys_name);
			}
		});
		return m;
	}

	/**
	 * Returns the batch text for one session under full_text. The session id is bound to the
	 * query's ? mark rather than joined into the SQL.
	 */
	public static MapValue getFullText(int session_id) {
		final MapValue m = new MapValue();
		final ListValue full_textLv = m.newList("full_text");
		LinkedList<DaoProxy.sqlParam> session_id_list = new LinkedList<DaoProxy.sqlParam>();
		DaoProxy.sqlParam session_id_param = new DaoProxy.sqlParam();
		session_id_param.type = 3;
		session_id_param.l = session_id;
		session_id_list.add(session_id_param);

		DaoProxy.read1Param(SQL_FULL_TEXT, session_id_list, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String full_text = rs.getString(1);
				full_textLv.add(full_text);
			}
		});
		session_id_list.clear();
		return m;
	}

	/**
	 * Runs sp_help on schema.object and sorts its result sets into three maps: Table Info, Column
	 * List and Index List. The result set count the callback receives decides which map each row
	 * goes into.
	 */
	public static MapValue tableInfo(String db, String schema, String object, String user, String pwd) {
		final MapValue m = new MapValue();
		final MapValue m_t = new MapValue();
		final MapValue m_c = new MapValue();
		final MapValue m_i = new MapValue();

		final ListValue ownerLv = m_t.newList("Owner");
		final ListValue typeLv = m_t.newList("Type");
		final ListValue create_datetimeLv = m_t.newList("Created_datetime");

		final ListValue column_numLv = m_c.newList("No");
		final ListValue column_nameLv = m_c.newList("Column_name");
		final ListValue column_typeLv = m_c.newList("Column_type");
		final ListValue computedLv = m_c.newList("Computed");
		final ListValue lengthLv = m_c.newList("Length");
		final ListValue precLv = m_c.newList("Prec");
		final ListValue scaleLv = m_c.newList("Scale");
		final ListValue nullableLv = m_c.newList("Nullable");
		final ListValue trimtrailingblanksLv = m_c.newList("TrimTrailingBlanks");
		final ListValue fixedlennullnsourceLv = m_c.newList("FixedLenNullnSource");
		final ListValue collationLv = m_c.newList("Collation");
		final ListValue identityLv = m_c.newList("Identity");
		final ListValue seedLv = m_c.newList("Seed");
		final ListValue incrementLv = m_c.newList("Increment");
		final ListValue notforreplicationLv = m_c.newList("Not For Replication");
		final ListValue rowguidcolLv = m_c.newList("RowGuidCol");

		// The filegroup list sits with the table details in m_t, not with the columns.
		final ListValue data_located_on_filegroupLv = m_t.newList("Data_located_on_filegroup");

		final ListValue index_nameLv = m_i.newList("index_name");
		final ListValue index_keysLv = m_i.newList("index_keys");
		final ListValue index_descriptionLv = m_i.newList("index_description");

		// With schema dbo and object it's, the name becomes dbo.it's. After the quote is doubled
		// below, the statement ends in sp_help 'dbo.it''s'.
		final String objectname = schema + "." + object;
		String sql = "";
		// escape single quotes so the name stays inside the string literal
		sql = String.format(SQL_TABLE_INFO, objectname.replace("'", "''"));
		// Reset so that column numbers restart at 1 for each call.
		column_num = 0;

		Connection conn = DaoProxy.open(db, user, pwd);
		// The callback assumes the count is 1 for the first result set and maps counts 1 to 6 to
		// the sections below. Any set numbered above 6 is ignored.
		DaoProxy.multi_reseultset_read1(conn, sql, db, new H2<Integer, ResultSet>() {
			public void process(Integer resultsetCount, ResultSet rs) throws Exception {
				String owner = "";
				String type = "";
				String create_datetime = "";

				String column_name = "";
				String column_type = "";
				String computed = "";
				String length = "";
				String prec = "";
				String scale = "";
				String nullable = "";
				String trimtrailingblanks = "";
				String fixedlennullnsource = "";
				String collation = "";

				String identity = "";
				String seed = "";
				String increment = "";
				String notforreplication = "";

				String rowguidcol = "";

				String data_located_on_filegroup = "";

				String index_name = "";
				String index_description = "";
				String index_keys = "";

				// table_info
				if (resultsetCount == 1) {
					// Column 1 holds the object name, already known from the arguments, so reading
					// starts at column 2.
					owner = rs.getString(2);
					type = rs.getString(3);
					create_datetime = rs.getString(4);

					ownerLv.add(owner);
					typeLv.add(type);
					create_datetimeLv.add(create_datetime);
				}
				// column_list
				else if (resultsetCount == 2) {
					// Numbers the columns in the order sp_help lists them: the first column row
					// gets 1, the second gets 2.
					column_num = column_num + 1;
					column_name = rs.getString(1);
					column_type = rs.getString(2);
					computed = rs.getString(3);
					length = rs.getString(4);
					prec = rs.getString(5);
					scale = rs.getString(6);
					nullable = rs.getString(7);

					trimtrailingblanks = rs.getString(8);
					fixedlennullnsource = rs.getString(9);
					collation = rs.getString(10);

					column_numLv.add(column_num);
					column_nameLv.add(column_name);
					column_typeLv.add(column_type);
					computedLv.add(computed);
					lengthLv.add(length);
					precLv.add(prec);
					scaleLv.add(scale);
					nullableLv.add(nullable);

					trimtrailingblanksLv.add(trimtrailingblanks);
					fixedlennullnsourceLv.add(fixedlennullnsource);
					collationLv.add(collation);
				}
				// identity column
				else if (resultsetCount == 3) {
					// The identity lists share m_c with the column lists but get rows only from
					// the third result set, so their lengths can differ from the column count.
					identity = rs.getString(1);
					seed = rs.getString(2);
					increment = rs.getString(3);
					notforreplication = rs.getString(4);

					identityLv.add(identity);
					seedLv.add(seed);
					incrementLv.add(increment);
					notforreplicationLv.add(notforreplication);
				}
				// rowguidcol
				else if (resultsetCount == 4) {
					rowguidcol = rs.getString(1);

					rowguidcolLv.add(rowguidcol);
				}
				// data_located_on_filegroup
				else if (resultsetCount == 5) {
					data_located_on_filegroup = rs.getString(1);

					data_located_on_filegroupLv.add(data_located_on_filegroup);
				}
				// index_list
				else if (resultsetCount == 6) {
					index_name = rs.getString(1);
					index_description = rs.getString(2);
					index_keys = rs.getString(3);

					index_nameLv.add(index_name);
					index_descriptionLv.add(index_description);
					index_keysLv.add(index_keys);
				}
			}
		});
		// Closed only after every result set has passed through the callback.
		DaoProxy.close(conn, true);

		m.put("Table Info", m_t);
		m.put("Column List", m_c);
		m.put("Index List", m_i);
		return m;
	}

	/**
	 * Returns one row per column of the named index, so a two-column index yields two rows with
	 * the same index name. The match is made on the index, table and schema names.
	 */
	public static MapValue indexInfo(String db, String schema, String index_name, String table_name, String user, String pwd) {
		final MapValue m = new MapValue();
		final MapValue m_i = new MapValue();

		final ListValue table_nameLv = m_i.newList("table_name");
		final ListValue index_nameLv = m_i.newList("index_name");
		final ListValue type_descLv = m_i.newList("type_desc");
		final ListValue is_uniqueLv = m_i.newList("is_unique");
		final ListValue column_nameLv = m_i.newList("column_name");
		final ListValue sort_typeLv = m_i.newList("sort_type");

		// The parameters bind to the ? marks in order, so the index name must be added before the
		// table name, and the schema last.
		LinkedList<DaoProxy.sqlParam> index_param_list = new LinkedList<DaoProxy.sqlParam>();
		DaoProxy.sqlParam index_param = new DaoProxy.sqlParam();
		index_param.type = 1;
		index_param.str = index_name;
		index_param_list.add(index_param);

		DaoProxy.sqlParam table_param = new DaoProxy.sqlParam();
		table_param.type = 1;
		table_param.str = table_name;
		index_param_list.add(table_param);

		DaoProxy.sqlParam schema_param = new DaoProxy.sqlParam();
		schema_param.type = 1;
		schema_param.str = schema;
		index_param_list.add(schema_param);

		Connection conn = DaoProxy.open(db, user, pwd);
		DaoProxy.readConnParam(conn, SQL_INDEX_INFO, index_param_list, new H1<ResultSet>() {
			public void process(ResultSet rs) throws Exception {
				String table_name = rs.getString(1);
				String idx_name = rs.getString(2);
				String type_desc = rs.getString(3);
				int is_unique = rs.getInt(4);
				String column_name = rs.getString(5);
				String sort_type = rs.getString(6);

				table_nameLv.add(table_name);
				index_nameLv.add(idx_name);
				type_descLv.add(type_desc);
				is_uniqueLv.add(is_unique);
				column_nameLv.add(column_name);
				sort_typeLv.add(sort_type);
			}
		});
		// The connection is closed before the parameter list is emptied, and the lists are
		// returned under Index Info.
		DaoProxy.close(conn, true);
		index_param_list.clear();

		m.put("Index Info", m_i);
		return m;
	}

	/**
	 * Maps a notification level from 0 to 3 to its text; any other value returns "".
	 */
	static String get_notify_level_message(int i) {
		String s = "";
		switch (i) {
		case 0:
			s = "Never";
			break;
		case 1:
			s = "When the job secceeds";
			break;
		case 2:
			s = "When the job fails";
			break;
		case 3:
			s = "Whenever the job completes(regardless of the job outcome)";
			break;
		default:
			break;
		}
		return s;
	}

	/**
	 * Runs SQL_TEST through DaoProxy.update and logs the affected-row count; nothing is returned.
	 */
	public static void testQuery() {
		int rowcnt = DaoProxy.update(SQL_TEST);
		Logger.sysout("----------------------- after update. rowcnt : " + rowcnt);
	}
}
