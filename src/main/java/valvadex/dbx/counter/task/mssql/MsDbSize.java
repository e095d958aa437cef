/*
 * Collects database size figures from SQL Server on a schedule and sends each database's figures
 * as one TagCountPack in category "dbsize". process is called over and over with the current time.
 * It re-reads the interval at most every ten minutes and checks the schedule at most every 30
 * seconds. Only when the due time is reached does it run sqlDbSize against every database and turn
 * each result row into data, log and total sizes with free space and usage percentages. Scheduling
 * and debug state are static, so all instances share one schedule, while the constructor sets the
 * credentials used when each database is opened separately.
 */
package valvadex.dbx.counter.task.mssql;

import java.sql.Connection;
import java.sql.ResultSet;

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

public class MsDbSize implements IDBTask {

	/**
	 * sys.database_files reports size in 8 KB pages, so dividing by 128 gives whole megabytes,
	 * truncated (1000 pages gives 7). The outer query sums ROWS files into the data columns and
	 * LOG files into the log columns, so each database yields one row of four integers, read by
	 * position 1 to 4.
	 */
	static String sqlDbSize = "WITH /* ValvaDex5S#1 */ TypeTable as (\r\n" + 
			"select db_id() as DBID, Size = size / 128 \r\n" + 
			",ISNULL((FILEPROPERTY(name, 'SpaceUsed') / 128),0) AS Used, type_desc as Type\r\n" + 
			"from sys.database_files\r\n" + 
			")\r\n" + 
			"SELECT DataSize = ISNULL(SUM(CASE WHEN Type = 'ROWS' THEN B.Size END), 0)\r\n" + 
			",DataUsed = ISNULL(SUM(CASE WHEN Type = 'ROWS' THEN B.Used END), 0)\r\n" + 
			",LogSize = ISNULL(SUM(CASE WHEN Type = 'LOG' THEN B.Size END), 0)\r\n" + 
			",LogUsed = ISNULL(SUM(CASE WHEN Type = 'LOG' THEN B.Used END), 0)\r\n" + 
			"FROM sys.databases A\r\n" + 
			"INNER JOIN TypeTable B ON A.database_id = B.DBID\r\n" + 
			"GROUP BY A.database_id";

	/**
	 * Throttles schedule checks to one per 30 seconds, while last_dbtime holds the next due time;
	 * its starting value of zero makes the first check due at once.
	 */
	private static long last_dbcheck = 0;

	private static long last_dbtime = 0;

	private static boolean doshot;

	/**
	 * Starting at zero, which init also restores, makes the first process call read
	 * dbsize_interval.
	 */
	private static long last_check = 0;
	static private int interval = 3600 * 1000;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;

	/**
	 * Set to 1 only in the one-minute timing mode, where process counts runs with it.
	 */
	private static int debugtimingperiod = 0;
	private static boolean debugInfo = false;

	@Override
	public void init() {
		last_check = 0;
	}

	public void process(final long time) {
		if ((time - last_check) > 10 * 60 * 1000) {
			last_check = time;
			// dbsize_interval is in minutes, so 60 gives 3,600,000 ms; it must be positive,
			// because the due-time calculation divides by interval.
			interval = Configure.getInstance().dbsize_interval * 60 * 1000;
		}

		// Cleared on every call, so a run happens only when both checks below pass within this
		// same call.
		doshot = false;

		if ((time - last_dbcheck) > 30 * 1000) {
			last_dbcheck = time;
			if (time >= last_dbtime) {
				// The next due time is the start of the current interval bucket plus one interval.
				// With a 60-minute interval, a run at 10:20 sets it to 11:00.
				last_dbtime = (time / interval) * interval + interval;
				doshot = true;
			}
		}
		if (!doshot) {
			return;
		}

		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0) {
					// Trace: the counter starts at 1 and the begin line is logged while it reads 1
					// to 7; on the eighth run it reads 8, so logging and timing switch off and
					// neither begin nor end is printed.
					if (debugtimingperiod++ > 7) {
						debugbeginend = false;
						debugtiming = false;
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA912", "Ms DBSize begin");
					}
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA912", "Ms DBSize begin");
				}
			} else {
				Logger.printlnf("WA912", "Ms DBSize begin");
			}
		}

		// With engine_edition 5, each listed database except master gets its own connection using
		// this instance's user and password; otherwise sp_MSforeachdb_read1 runs the query and
		// hands each database name with its row to the callback.
		if (MsInfo.engine_edition == 5) {
			for (String db : MsInfo.db_nameArray) {
				if (db.equals("master"))
					continue;
				Connection conn = DaoProxy.open(db, user, password);

				DaoProxy.readConn(conn, sqlDbSize, new H1<ResultSet>() {
					@Override
					public void process(ResultSet rs) throws Exception {
						// Runs once per result row, which the GROUP BY makes one per database; all
						// figures are megabytes, and the totals add data and log.
						int data_size = rs.getInt(1);
						int data_used = rs.getInt(2);
						int data_free = data_size - data_used;
						// For example, 512 used of 1024 gives 50.0; a data_size of 0 makes the
						// float division give NaN or Infinity rather than throw.
						float data_usage = (float) data_used / (float) data_size * 100;
						int log_size = rs.getInt(3);
						int log_used = rs.getInt(4);
						int log_free = log_size - log_used;
						float log_usage = (float) log_used / (float) log_size * 100;
						int total_size = data_size + log_size;
						int total_used = data_used + log_used;
						int total_free = total_size - total_used;
						float total_usage = (float) total_used / (float) total_size * 100;

						TagCountPack tc = new TagCountPack();
						tc.category = "dbsize";
						tc.time = time;
						tc.putTag("oname", DbInfo.oname);
						tc.putTag("name", db);
						tc.put("data_size", data_size);
						tc.put("data_used", data_used);
						tc.put("data_free", data_free);
						tc.put("data_usage", data_usage);
						tc.put("log_size", log_size);
						tc.put("log_used", log_used);
						tc.put("log_free", log_free);
						tc.put("log_usage", log_usage);
						tc.put("total_size", total_size);
						tc.put("total_used", total_used);
						tc.put("total_free", total_free);
						tc.put("total_usage", total_usage);

						DataPackSender.send(tc);
						
						if(debugInfo) {
							Logger.sysout("MsDBSize: " + db + "  size: ");
						}
					}
				});
				DaoProxy.close(conn, true);
			}
		} else {
			DaoProxy.sp_MSforeachdb_read1(sqlDbSize, new H2<String, ResultSet>() {
				@Override
				public void process(String db, ResultSet rs) throws Exception {
					int data_size = rs.getInt(1);
					int data_used = rs.getInt(2);
					int data_free = data_size - data_used;
					float data_usage = (float) data_used / (float) data_size * 100;
					int log_size = rs.getInt(3);
					int log_used = rs.getInt(4);
					int log_free = log_size - log_used;
					float log_usage = (float) log_used / (float) log_size * 100;
					int total_size = data_size + log_size;
					int total_used = data_used + log_used;
					int total_free = total_size - total_used;
					float total_usage = (float) total_used / (float) total_size * 100;

					TagCountPack tc = new TagCountPack();
					tc.category = "dbsize";
					tc.time = time;
					tc.putTag("oname", DbInfo.oname);
					tc.putTag("name", db);
					tc.put("data_size", data_size);
					tc.put("data_used", data_used);
					tc.put("data_free", data_free);
					tc.put("data_usage", data_usage);
					tc.put("log_size", log_size);
					tc.put("log_used", log_used);
					tc.put("log_free", log_free);
					tc.put("log_usage", log_usage);
					tc.put("total_size", total_size);
					tc.put("total_used", total_used);
					tc.put("total_free", total_free);
					tc.put("total_usage", total_usage);

					DataPackSender.send(tc);
					
					if(debugInfo) {
						Logger.sysout("MsDBSize: " + db + "  size: ");
					}
				}
			});
		}
		// timeElapse held the start time from the begin step, so here it becomes this run's
		// elapsed milliseconds.
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA913", "Ms DBSize end." + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

	private String user = "";
	private String password = "";

	/**
	 * Debug bits only ever switch the static flags on; the one-minute bit starts the countdown
	 * only when the long-term bit is not also set.
	 */
	public MsDbSize() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		if ((conf.debug & Configure.debugTimingLongTerm) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

		if ((conf.debug & Configure.debugInfo) != 0) {
			debugInfo = true;
		}
		// An empty db_user means credentials come from DbUser by db_uid; if that returns null, the
		// message is logged and user and password stay empty strings.
		user = conf.db_user;
		if (user.equals("")) {
			Pair<String, String> p = DbUser.getUserPassword(conf.db_uid, null);
			if (p == null) {
				Logger.sysout("File not exist or Invalid file: db.user");
			}
			else {
				user = p.getLeft();
				password = p.getRight();
			}
		}
		else {
			password = conf.db_pwd;
		}
	}
}
