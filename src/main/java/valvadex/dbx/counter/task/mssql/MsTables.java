/*
 * Sends per-table row counts and space usage for a SQL Server instance, once a day in the hour set
 * by tables_hour. process acts at most every 30 minutes and formats the query once with an
 * optional minimum-row filter. It then reads the query either database by database over separate
 * connections (engine edition 5) or across all databases through sp_MSforeachdb. Each result row
 * becomes one TagCountPack of category db_mssql_tables, sent immediately through DataPackSender.
 * Check times and debug flags are static; credentials, the formatted query and firstLoad belong to
 * the instance.
 */
package valvadex.dbx.counter.task.mssql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.Pair;

public class MsTables implements IDBTask {

	/**
	 * Format string: %s takes the row filter, so the LIKE wildcard is written %% and becomes one %
	 * after String.format. Sizes are pages times 8 KB over 1024, e.g. 256 pages give 2.00 MB.
	 */
	static String sqlTables =
			"SELECT /* ValvaDex5T#1 */ \r\n" + 
			"t.name AS TableName, \r\n" + 
			"s.name AS SchemaName, \r\n" + 
			"fg.name, \r\n" + 
			"p.rows, \r\n" + 
			"CAST(ROUND(((SUM(a.total_pages) * 8) / 1024.00), 2) AS NUMERIC(36, 2)) AS TotalSpaceMB, \r\n" + 
			"CAST(ROUND(((SUM(a.used_pages) * 8) / 1024.00), 2) AS NUMERIC(36, 2)) AS UsedSpaceMB, \r\n" + 
			"CAST(ROUND(((SUM(a.total_pages) - SUM(a.used_pages)) * 8) / 1024.00, 2) AS NUMERIC(36, 2)) AS UnusedSpaceMB \r\n" + 
			"FROM \r\n" + 
			"sys.tables t \r\n" + 
			"INNER JOIN \r\n" + 
			"sys.indexes i ON t.object_id = i.object_id\r\n" + 
			"INNER JOIN \r\n" + 
			"sys.partitions p ON i.object_id = p.object_id AND i.index_id = p.index_id \r\n" + 
			"INNER JOIN \r\n" + 
			"sys.allocation_units a ON p.partition_id = a.container_id \r\n" + 
			"INNER JOIN \r\n" + 
			"sys.filegroups fg on fg.data_space_id = a.data_space_id \r\n" + 
			"LEFT OUTER JOIN \r\n" + 
			"sys.schemas s ON t.schema_id = s.schema_id \r\n" + 
			"WHERE \r\n" + 
			"t.name NOT LIKE 'dt%%' \r\n" + 
			"AND t.is_ms_shipped = 0 \r\n" + 
			"AND i.object_id > 255 \r\n" + 
			"%s\r\n"+
			"GROUP BY \r\n" + 
			"t.name, s.name, p.rows, fg.name\r\n" + 
			"ORDER BY \r\n" + 
			"TotalSpaceMB DESC, t.name";
	
	private static long last_check = 0;

	private static int tables_hour = 5;
	/**
	 * Hour seen at the last check; 25 never equals a real hour, so the first check in the target
	 * hour runs.
	 */
	private static int last_hour = 25;

	private static int tables_min_row = 10000;
	
	private static int tableCount;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	
	private String user = "";
	private String password = "";
	
	private boolean firstLoad = true;
	private String sql = "";

	public MsTables() {
		Configure conf = Configure.getInstance();

		tables_hour = conf.tables_hour;
		// tables_hour+1 differs from tables_hour, so the first check in that hour is not treated
		// as already done.
		last_hour = tables_hour + 1;
		
		tables_min_row = conf.tables_min_row;
		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
		if ((conf.debug & (Configure.debugTiming | Configure.debugTimingLongTerm)) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		
		// Without db_user, credentials come from the db.user file for db_uid; if that fails, both
		// stay empty and only a message is logged.
		user = conf.db_user;
		if (user.equals("")) {
			Pair<String, String> p = DbUser.getUserPassword(conf.db_uid, null);
			if (p == null) {
				Logger.sysout("File not exist or Invalid file: db.user");
			}else {
				user = p.getLeft();
				password = p.getRight();
			}	
		} else {
			password = conf.db_pwd;
		}
	}

	@Override
	public void init() {
		last_check = 0;
		last_hour = 25;
		firstLoad = true;
	}

	@Override
	public void process(final long time) {

		// every 30m

		if (time - last_check <= 1800000) { // 30m
			return;
		}

		last_check = time;

		// tables_hour is reread on each pass, while tables_min_row is read only in the
		// constructor.
		tables_hour = Configure.getInstance().tables_hour;

		//
		// Table summary
		// runs once at the hour given by tables_hour
		//

		int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		// With tables_hour 5: a check at 05:10 runs and records 5, the 05:40 check sees last_hour
		// 5 and skips, and the 06:10 check records 6.
		if (hour_now != tables_hour || hour_now == last_hour) {
			last_hour = hour_now;
			return;
		}

		if(firstLoad) {
			// With tables_min_row 10000 the filter becomes "AND p.rows >= 10000"; zero or less
			// leaves it empty. The query then stays fixed until init resets firstLoad.
			sql = String.format(sqlTables, (tables_min_row > 0? "AND p.rows >= " + tables_min_row:""));
			firstLoad = false;
		}

		tableCount = 0;
		if (debugbeginend) {
			if (debugtiming) {
				// Same limit as in the session counter but shorter: passes 1 to 7 are timed, and
				// the eighth turns debugging off.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA912", "MSSQL Table info query begin");
				}
			} else {
				Logger.printlnf("WA912", "MSSQL Table info query begin");
			}
		}
		
		

		// Edition 5 reads each database from MsInfo.db_nameArray, skipping master, over its own
		// connection; the loop variable supplies the db tag.
		if(MsInfo.engine_edition==5) {
			for (String db : MsInfo.db_nameArray) {
				if (db.equals("master")) {
					continue;
				}
				Connection conn = DaoProxy.open(db, user, password);
				DaoProxy.readConn(conn, sql, new H1<ResultSet>() {
					@Override
					public void process(ResultSet rs) throws Exception {
						String tablename = rs.getString(1);
						String schemaname = rs.getString(2);
						String filegroup = rs.getString(3);
						long rows = rs.getLong(4);
						Float totalspaceMB = rs.getFloat(5);
						Float usedspaceMB = rs.getFloat(6);
						Float unusedspaceMB = rs.getFloat(7);
		
						TagCountPack tc = new TagCountPack();
		
						tc.category = "db_mssql_tables";
						tc.time = time;
		
						tc.putTag("_no_5m_hour_","");
						tc.putTag("oname", DbInfo.oname);
						tc.putTag("db", db);
						tc.putTag("schemaname", schemaname);
						tc.putTag("tablename", tablename);
						tc.putTag("filegroup", filegroup);
		
						tc.put("rows", rows);
						tc.put("totalspace", totalspaceMB.floatValue());
						tc.put("usedspace", usedspaceMB.floatValue());
						tc.put("unusedspace", unusedspaceMB.floatValue());
		
						DataPackSender.send(tc);
		
						tableCount++;
		
					}
				});
				DaoProxy.close(conn, true);
			}

		}else {
			// Here sp_MSforeachdb runs the query in each database and passes its name to the
			// handler for the db tag.
			DaoProxy.sp_MSforeachdb_read1(sql, new H2<String, ResultSet>() {
				@Override
				public void process(String db, ResultSet rs) throws Exception {
					String tablename = rs.getString(1);
					String schemaname = rs.getString(2);
					String filegroup = rs.getString(3);
					long rows = rs.getLong(4);
					Float totalspaceMB = rs.getFloat(5);
					Float usedspaceMB = rs.getFloat(6);
					Float unusedspaceMB = rs.getFloat(7);
	
					TagCountPack tc = new TagCountPack();
	
					tc.category = "db_mssql_tables";
					tc.time = time;
	
					tc.putTag("_no_5m_hour_","");
					tc.putTag("oname", DbInfo.oname);
					tc.putTag("db", db);
					tc.putTag("schemaname", schemaname);
					tc.putTag("tablename", tablename);
					tc.putTag("filegroup", filegroup);
	
					tc.put("rows", rows);
					tc.put("totalspace", totalspaceMB.floatValue());
					tc.put("usedspace", usedspaceMB.floatValue());
					tc.put("unusedspace", unusedspaceMB.floatValue());
	
					DataPackSender.send(tc);
	
					tableCount++;
	
				}
			});
		}
		
		
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA559", "MSSQL Table info. count: " + tableCount + (debugtiming ? "  elapse: " + timeElapse : ""));
		}

		// Recording the hour keeps the second 30-minute check in the same hour from repeating the
		// summary.
		last_hour = hour_now;
	}
}
