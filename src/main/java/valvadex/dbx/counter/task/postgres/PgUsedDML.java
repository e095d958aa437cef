/*
 * Sends per-table counts of inserted, updated and deleted rows for each database in PgDBStat1.dats
 * once per configured interval. The constructor resolves the login and formats the skipped schemas
 * and the row limit into the query. process reloads the interval every ten minutes and decides
 * from aligned time slots whether a snapshot is due. It then reads each database's
 * pg_stat_all_tables rows and subtracts the counts stored for the same table at the previous
 * snapshot. Previous counts live in a static map shared by all instances.
 */
package valvadex.dbx.counter.task.postgres;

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
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.Pair;

public class PgUsedDML implements IDBTask {
	
	/**
	 * Rows are ordered by the sum of cumulative counters, so the limit picks tables by lifetime
	 * activity, not by their change since the last snapshot; %s and %d are filled once in the
	 * constructor.
	 */
	static String sqlUsedDML = "select  /* ValvaDex2Q#4 */ schemaname,relname, n_tup_ins, n_tup_upd, n_tup_del from "
	+"pg_stat_all_tables where schemaname not in(%s) order by (n_tup_ins+ n_tup_upd+ n_tup_del) desc limit %d;";

	private static int first = 0;
	private String fileLast;
	private long last_shot = 0;
	private static long last_dmlcheck = 0;
	private static long last_dmltime = 0;
	private static boolean doshot;

	private static long last_check = 0;
	private static long last_date = 0;
	/**
	 * Snapshot period in milliseconds, one hour until refreshed from pg_dml_interval minutes; for
	 * example, 15 gives 900,000.
	 */
	private static int interval = 3600000;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;

	private String user = "";
	private String password = "";

	static long currL;
	static long prevL;
	static long deltaL;
	static long ins_deltaL;
	static long upd_deltaL;
	static long del_deltaL;
	private static String whereSkipSchema = "";

	/**
	 * Counts from the last snapshot, keyed by database|schema.relname plus the column name; init
	 * does not clear it, so deltas continue across init.
	 */
	static MapValue prevValue = new MapValue();

	/**
	 * Only the ten-minute refresh and last_shot are reset; last_dmlcheck and last_dmltime keep the
	 * snapshot schedule running.
	 */
	public void init() {
		last_check = 0;
		last_shot = 0;
	}				

	public void process(long time) {
		// last_check starts at 0, so the first call loads interval from Configure before the
		// schedule is computed.
		if(time - last_check > 10*60*1000) {
			last_check = time;
			interval = Configure.getInstance().pg_dml_interval*60000;
		}
		
		doshot = false;
		// The schedule is checked at most every 30 s. last_dmltime starts at 0, so the first check
		// fires. The next due time is the start of the current interval slot plus one interval. For
		// example, time 7,250,000 with interval 3,600,000 gives 10,800,000.
		if(time - last_dmlcheck > 30000) {
			last_dmlcheck = time;
			if(time >= last_dmltime) {
				last_dmltime = (time/interval)*interval + interval;
				doshot = true;
			}
		}
		if (doshot) {
			if (debugbeginend) {
				if (debugtiming) {
					if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
						debugbeginend = false;
						debugtiming = false;
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA912", "Pg Used DML begin");
					}
				} else {
					Logger.printlnf("WA912", "Pg Used DML begin");
				}
			}
			// Each database gets its own connection with the stored login, opened and closed
			// around the query.
			for (String dat : PgDBStat1.dats) {
					Connection conn = DaoProxy.open(dat, user, password);
					DaoProxy.readConn(conn, sqlUsedDML, new H1<ResultSet>() {
					public void process(ResultSet rs) throws Exception {
						// Names are read by column label and the counters by positions 3 to 5,
						// matching the order of the select list.
						String relname =rs.getString("relname");
						String schemaname =rs.getString("schemaname");
						
						currL = rs.getLong(3);
						// Keys combine database, schema, relname and column. A missing key gives
						// delta 0, so a table's first snapshot reports no activity instead of its
						// lifetime totals.
						prevL = prevValue.getLong(dat+"|"+schemaname+"."+relname+"n_tup_ins");
						ins_deltaL = prevValue.containsKey(dat+"|"+schemaname+"."+relname+"n_tup_ins") ? currL - prevL : 0;
						prevValue.put(dat+"|"+schemaname+"."+relname+"n_tup_ins", currL);

						currL = rs.getLong(4);
						prevL = prevValue.getLong(dat+"|"+schemaname+"."+relname+"n_tup_upd");
						upd_deltaL = prevValue.containsKey(dat+"|"+schemaname+"."+relname+"n_tup_upd") ? currL - prevL : 0;
						prevValue.put(dat+"|"+schemaname+"."+relname+"n_tup_upd", currL);

						currL = rs.getLong(5);
						prevL = prevValue.getLong(dat+"|"+schemaname+"."+relname+"n_tup_del");
						del_deltaL = prevValue.containsKey(dat+"|"+schemaname+"."+relname+"n_tup_del") ? currL - prevL : 0;
						prevValue.put(dat+"|"+schemaname+"."+relname+"n_tup_del", currL);

						// One pack per row carries the three deltas, tagged with the database
						// under "dat".
						TagCountPack tc = new TagCountPack();
						tc.putTag("oname", DbInfo.oname);
						tc.time = time;
						tc.category = "db_postgresql_used_dml";

						tc.putTag("_no_5m_hour_", "");
						tc.putTag("dat", dat);
						tc.put("relname", relname);
						tc.put("schemaname", schemaname);
						tc.put("n_tup_ins", ins_deltaL);
						tc.put("n_tup_upd", upd_deltaL);
						tc.put("n_tup_del", del_deltaL);
					
						DataPackSender.send(tc);
					}
				});
				DaoProxy.close(conn, true);
			}
			if (debugbeginend) {
				if (debugtiming) {
					timeElapse = System.currentTimeMillis() - timeElapse;
				}
				Logger.printlnf("WA913", "Pg Used DML end." + (debugtiming ? "  elapse: " + timeElapse : ""));
			}
		}
	}				

	/**
	 * debugTiming and debugTimingLongTerm enable timing with no limit; debugTiming1Min applies
	 * only when LongTerm is unset and stops timing after seven snapshots.
	 */
	public PgUsedDML() {
        Configure conf = Configure.getInstance();
        if ((conf.debug & Configure.debugBeginEnd) != 0)
            debugbeginend = true;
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

		// An empty db_user means credentials come from DbUser via db_uid; if that yields null, the
		// user stays empty and a message is printed.
		user = conf.db_user;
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

		// skip_schema "a,b" becomes 'a','b'; an empty setting gives '', so NOT IN always has one
		// element.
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
		} else
			whereSkipSchema = "''";

		// Both the skip list and pg_dml_limit are fixed into the query here, so a later change to
		// pg_dml_limit takes effect only in a new instance.
		sqlUsedDML = String.format(sqlUsedDML, whereSkipSchema, Configure.getInstance().pg_dml_limit);
	}	
}
