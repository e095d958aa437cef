/*
 * Collects the names of the database's user tables once a day and hands them to
 * RecvOSInfo.requestCubTables. process is called repeatedly but acts at most once per 30 minutes.
 * It runs only on the first check that falls in the configured tables_hour, or while a failed
 * hand-off is being retried. The list is built by a query chosen from CubInfo.version and held in
 * static fields, so a retry sends the same list without querying again.
 */
package valvadex.dbx.counter.task.cubrid;

import java.sql.ResultSet;
import java.util.Calendar;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.os.RecvOSInfo;
import valvadex.lang.H2;
import valvadex.util.ThreadUtil;

public class CubTables implements IDBTask {

	private static String sqlTables10 = "select class_name from db_class where is_system_class='NO' and class_type='CLASS';";
	private static String sqlTables11 = "select owner_name,class_name from db_class where is_system_class='NO' and class_type='CLASS';";

	private static long last_check = 0;
	private static int first = 0;
	private static int tables_hour = 5;
	/**
	 * Hour of the previous check. The constructor sets tables_hour + 1 and init sets 25; neither
	 * equals tables_hour, and 25 is outside the 0–23 range of HOUR_OF_DAY, so the first check in
	 * the target hour always runs.
	 */
	private static int last_hour = 25;
	private static int retrycnt = 0;

	private static int tables_min_row = 10000;

	private static int tableCount;
	private static int tableExceptedCount;
	private static String tables;
	private static String tablesExcepted;

	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;

	public CubTables() {
		Configure conf = Configure.getInstance();

		tables_hour = conf.tables_hour;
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
	}

	@Override
	public void init() {
		last_check = 0;
		first = 0;
		last_hour = 25;
	}

	@Override
	public void process(long time) {
		// 1,800,000 ms is 30 minutes.
		if (time - last_check > 1800000) {
			last_check = time;
			if(first == 0)
				first++;
			
			int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

			// With tables_hour 5 and checks at 5:10 and 5:40, the first runs (last_hour 4) and the
			// second is skipped (last_hour 5). A pending retry runs whatever the hour.
			if ((hour_now == tables_hour && hour_now != last_hour) || retrycnt>0) {
				ThreadUtil.sleep(7000);
				
				if (debugbeginend) {
					if (debugtiming) {
						if (debugtimingperiod > 0 && (debugtimingperiod++) > 7) {
							debugbeginend = false;
							debugtiming = false;
						} else {
							timeElapse = System.currentTimeMillis();
							Logger.printlnf("WA912", "Cubrid Table info begin");
						}
					} else
						Logger.printlnf("WA912", "Cubrid Table info begin");
				}
				
				if(retrycnt == 0) {
					tables = "";
					tablesExcepted = "";
					tableCount = 0;
					tableExceptedCount = 0;
	
					if (CubInfo.version < 110200)
						DaoProxy.read1(sqlTables10, new H2<String, ResultSet>() {
							@Override
							public void process(String dummydbname, java.sql.ResultSet rs) throws Exception {
								// The 65000-character limit is checked before appending, so tables
								// can end slightly over it; every later row goes to tablesExcepted
								// instead.
								if (tables.length() < 65000) {
									tables += rs.getString(1) + ",";
									tableCount++;
								} else {
									tablesExcepted += rs.getString(1) + ",";
									tableExceptedCount++;
								}
							}
						});
					else
						DaoProxy.read1(sqlTables11, new H2<String, ResultSet>() {
							@Override
							public void process(String dummydbname, java.sql.ResultSet rs) throws Exception {
								if (tables.length() < 65000) {
									tables += rs.getString(1) + "." + rs.getString(2) + ",";
									tableCount++;
								} else {
									tablesExcepted += rs.getString(1) + "." + rs.getString(2) + ",";
									tableExceptedCount++;
								}
							}
						});
					// In debug mode the count is printed by the end line below instead.
					if (!debugbeginend)
						Logger.sysout("Cubrid Table info.  tables: " + tableCount + "  excepted: " + tableExceptedCount);
					if (debugdetail) {
						Logger.sysout(tables);
						if (tableExceptedCount > 0)
							Logger.sysout("Cubrid Table excepted " + tableExceptedCount + " tables: " + tablesExcepted);
					}
				} else
					Logger.sysout("Cubrid Table info retry: " + retrycnt);

				if (RecvOSInfo.requestCubTables(tables, tableCount, tables_min_row))
					retrycnt = 0;
				else {
					retrycnt++;
					// Retries are spaced 30 minutes apart: failures raise retrycnt to 1, 2, then
					// 3, which resets it to 0, so at most three hand-offs are tried.
					if (retrycnt >=3) {
						Logger.sysout("Cubrid Table info retry timeout: "+ retrycnt);
						retrycnt = 0;
					}
					else
						Logger.sysout("Cubrid Table info retry set: " + retrycnt + ".  retry after 30 min.");
						
				}
				

				if (debugbeginend) {
					if (debugtiming)
						timeElapse = System.currentTimeMillis() - timeElapse;
					Logger.printlnf("WA559",
							"Cubrid Table info. count: " + tableCount + (debugtiming ? "  elapse: " + timeElapse : ""));
				}

			}
			last_hour = hour_now;
		}
	}

}
