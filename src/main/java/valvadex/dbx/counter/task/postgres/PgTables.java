/*
 * Once a day, at the hour set by tables_hour, records the table, index and total size of each
 * table in every database listed in PgDBStat1.dats. The constructor resolves the login, builds the
 * quoted list of schemas to skip and formats it into the query. process checks the clock at most
 * every 30 minutes, adds an optional minimum-size filter, and sends one TagCountPack per returned
 * table through DataPackSender. Schedule state and query text are static, while the login is held
 * per instance.
 */
package valvadex.dbx.counter.task.postgres;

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
import valvadex.lang.pack.TagCountPack;
import valvadex.util.Pair;

public class PgTables implements IDBTask {

	/**
	 * Sizes are requested with a double-quoted "schema"."table" name so that mixed-case names
	 * resolve; %s takes the quoted list of skipped schemas.
	 */
	static String sqlTables = "select /* ValvaDex2T#1 */ schemaname,tablename,pg_table_size('\"' || schemaname || '\".\"' || tablename::text || '\"'),pg_indexes_size('\"' || schemaname || '\".\"' || tablename::text || '\"'),pg_total_relation_size('\"' || schemaname || '\".\"' || tablename::text || '\"')\n" +
		"from pg_tables where schemaname not in(%s)";
	/**
	 * Same query, but the index-size column is a second %s, filled with
	 * PgInfo.yb_custom_index_size or the literal 0.
	 */
	static String sqlYBTables = "select /* ValvaDex2T#1 */ schemaname,tablename,pg_table_size('\"' || schemaname || '\".\"' || tablename::text || '\"'),%s,pg_total_relation_size('\"' || schemaname || '\".\"' || tablename::text || '\"')\n" +
		"from pg_tables where schemaname not in(%s)";

	private static long last_check = 0;
	private static int first = 0;
	/**
	 * Hour of day (0-23) for the snapshot; last_hour holds the hour of the previous check, so only
	 * one check per matching hour can fire.
	 */
	private static int tables_hour = 5;
	/**
	 * 25 matches no hour of day, so after init the first check within tables_hour fires.
	 */
	private static int last_hour = 25;
	/**
	 * Minimum total relation size in units of 1,000,000 bytes; 10 adds a filter of >= 10,000,000
	 * bytes, and 0 or less adds no filter.
	 */
	static int tables_min_size = 10;
	private static int tableCount;

    private static boolean debugbeginend = false;
    private static boolean debugtiming = false;
    private static boolean debugInfo = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;

	private String user = "";
	private String password = "";
	private static String whereSkipSchema = "";

	public PgTables() {
        Configure conf = Configure.getInstance();
		tables_hour = conf.tables_hour;
		// tables_hour + 1 differs from tables_hour, so the first check inside that hour is not
		// blocked.
		last_hour = tables_hour + 1;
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
        if ((conf.debug & Configure.debugInfo) != 0)
            debugInfo = true;

		user = conf.db_user;
		// An empty db_user means credentials come from DbUser via db_uid; if that yields null, the
		// user stays empty and only a message is printed.
		if (user.equals("")) {
			Pair<String, String> p = DbUser.getUserPassword(conf.db_uid, null);
			if (p == null) {
				Logger.sysout("File not exist or Invalid file: db.user");
			} else {
				user = p.getLeft();
				password = p.getRight();
			}
		} else {
			password = conf.db_pwd;
		}

		// skip_schema "a,b" becomes 'a','b' for the NOT IN list; an empty setting gives '', so NOT
		// IN still has one element.
		if (!conf.skip_schema.isEmpty()) {
			String[] arrSkipSchema = conf.skip_schema.split(",");
			if (arrSkipSchema.length == 1) {
				whereSkipSchema = "'" + arrSkipSchema[0] + "'";
			} else {
				boolean first = true;

				for (String skipSchema : arrSkipSchema) {
					if (!first)
						whereSkipSchema += ",";

					whereSkipSchema += "'";
					whereSkipSchema += skipSchema;
					whereSkipSchema += "'";
					first = false;
				}
			}

			Logger.sysout("skip_schema: " + whereSkipSchema);
		} else
			whereSkipSchema = "''";

		// The schema list is fixed into sqlTables here, and process reuses that text.
		if (!PgInfo.isYuga)
			sqlTables = String.format(sqlTables, whereSkipSchema);
		else
			sqlTables = String.format(sqlYBTables, PgInfo.yb_custom_index_size.isEmpty() ? 0 : PgInfo.yb_custom_index_size, whereSkipSchema);
	}	

	/**
	 * Clears the schedule so the next call checks at once and tables_hour can fire again; the
	 * query is rebuilt the same way as in the constructor.
	 */
	public void init() {
		last_check = 0;
		first = 0;
		last_hour = 25;

		if (!PgInfo.isYuga)
			sqlTables = String.format(sqlTables, whereSkipSchema);
		else
			sqlTables = String.format(sqlYBTables, PgInfo.yb_custom_index_size.isEmpty() ? 0 : PgInfo.yb_custom_index_size, whereSkipSchema);	
	}

	public void process(final long time) {
		// With last_check at 0, the first call always checks.
		if(time - last_check > 30*60*1000) {
			last_check = time;

			if(first < 3) {
				first++;
			}

			tables_hour = Configure.getInstance().tables_hour;
			int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

			// With tables_hour 5 and checks at 5:10 and 5:40, the first runs the snapshot and sets
			// last_hour to 5, so the second is skipped until hour 5 of the next day.
			if (hour_now == tables_hour && hour_now != last_hour) {
				String sql = sqlTables;
				tables_min_size = Configure.getInstance().tables_min_size;
				if (tables_min_size > 0) {
					// The size filter is appended after the NOT IN clause, and tables_min_size is
					// re-read on every run.
					sql += " and pg_total_relation_size('\"' || schemaname || '\".\"' || tablename::text || '\"')>=" + tables_min_size * 1000L * 1000L;
				}

				tableCount = 0;
		        if (debugbeginend) {
		            if (debugtiming) {
		            	if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
		            		debugbeginend = false;
		            		debugtiming = false;
		            	} else {
		            		timeElapse = System.currentTimeMillis();
		            		Logger.printlnf("WA912", "Pg Table info query begin");
		            	}
		            } else {
		                Logger.printlnf("WA912", "Pg Table info query begin");
		            }
		        }
				for (String dat : PgDBStat1.dats) {
					// Each database gets its own connection with the stored login, closed after
					// its rows are read.
					Connection conn = DaoProxy.open(dat, user, password);
					DaoProxy.readConn(conn, sql, new H1<ResultSet>() {
						@Override
						public void process(ResultSet rs) throws Exception {
							String schemaname = rs.getString(1);
							String tablename = rs.getString(2);
							long table = rs.getLong(3);
							long index = rs.getLong(4);
							long total = rs.getLong(5);

							TagCountPack tc = new TagCountPack();
							tc.category = "db_postgresql_tables";
							tc.time = time;
							tc.putTag("_no_5m_hour_", "");
							tc.putTag("oname", DbInfo.oname);
							tc.putTag("datname", dat);

							tc.put("schemaname", schemaname);
							tc.put("tablename", tablename);
							tc.put("table", table);
							tc.put("index", index);
							// When PgInfo.isYuga is set, total becomes table + index instead of
							// the pg_total_relation_size value.
							if (PgInfo.isYuga)
								total = table + index;
							tc.put("total", total);

							DataPackSender.send(tc);
        					// tableCount spans all databases in this run; it is incremented before
        					// the test, so debugInfo prints only the first nine rows.
        					tableCount++;
        					if (tableCount < 10  && debugInfo) {
								Logger.sysout(" ###### Tables: " + dat + "." + tablename + " , " + table + " , " + index + " , " +  total);
        					}
						}
					});
					DaoProxy.close(conn, true);
				}
		        if (debugbeginend) {
		            if (debugtiming) {
		                timeElapse = System.currentTimeMillis() - timeElapse;
		            }
		            Logger.printlnf("WA559", "Pg Table info. count: " + tableCount + (debugtiming ? "  elapse: " + timeElapse : ""));
		        }
			}
			// last_hour is updated on every check, including hours that did not match.
			last_hour = hour_now;
		}
	}	

}
