/*
 * Collects SQL Server session counts on each real-time counter pass. buildSql picks the
 * instance-wide or per-database query from the server version and the configuration. Each process
 * call runs that query through DaoProxy.read1 and writes total and active session counts into the
 * DbRealCounterPack. In per-database mode each row is stored under its database name and the
 * summed totals under the empty name. All state is static, so every instance shares the query, the
 * cached skip_sid, the timers and the debug flags.
 */
package valvadex.dbx.counter.task.mssql;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.DateUtil;

public class MsSessionCounts implements IDBCounterTask {

	// Instance-wide session counts
	static String sql1 =
		  "select count(1) as tot_sess_cnt,\n"
		+ "sum (case when status != 'sleeping' then 1 else 0 end) as act_sess_cnt\n"
		+ "from sys.dm_exec_sessions";

	// Per-database session counts (multiple database statistics)
	static String sqlMulti =
		  "select db_name(database_id) dbname,count(1) as tot_sess_cnt,\n"
		+ "sum (case when status != 'sleeping' then 1 else 0 end) as act_sess_cnt\n"
		+ "from sys.dm_exec_sessions";

	/**
	 * Query that is actually run. buildSql rebuilds it from sql1 or sqlMulti each time, so
	 * appended filters never pile up across rebuilds.
	 */
	static String sql;

	/**
	 * The per-row values hold the last row read, while the sums add up every row of one pass and
	 * are reset before each read.
	 */
	static int total_session;
	static int active_session;
	static int total_session_sum;
	static int active_session_sum;

	/**
	 * first counts counter-name sends since the day last changed, last_check is the pack time of
	 * the last 10-minute check, and last_date is the shifted day number.
	 */
	private static int first = 0;
	private static long last_check = 0;
	private static long last_date = 0;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;

	private static boolean useMultiDbStat = false;

	/**
	 * Session id last built into the where clause; process compares it with DbInfo.skip_sid to
	 * decide when the query must be rebuilt.
	 */
	private static int skip_sid = 0;

	public MsSessionCounts() {
		Configure conf = Configure.getInstance();

		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
		// Timing also turns on begin/end logging; debugTiming1Min limits it to a fixed number of
		// passes through debugtimingperiod.
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

		buildSql();
	}

	@Override
	public void init() {

		last_check = 0;
		last_date = 0;
	}

	void buildSql() {

		Configure conf = Configure.getInstance();

		boolean added = false;
		// Once set, useMultiDbStat is never cleared, so later rebuilds keep the per-database
		// query.
		if (MsInfo.versionMajor >= 11 && conf.multi_db_stat) { // SQL Server 2012 +
			useMultiDbStat = true;
		}

		if (useMultiDbStat)
			sql = sqlMulti;
		else
			sql = sql1;

		// The session filter is only appended when DbInfo.skip_sid differs from the cached value,
		// and a zero id adds no filter.
		if (DbInfo.skip_sid != skip_sid) {
			skip_sid = DbInfo.skip_sid;
			if (skip_sid != 0) {
				sql += "\nwhere session_id<>" + skip_sid;
				added = true;
			}
		}

		// Bit 2 of exclude_background restricts counts to user sessions; the filter joins with
		// "and" after the session filter, otherwise it opens the where clause.
		if ((conf.exclude_background & 2) != 0) {
			if (added)
				sql += "\nand";
			else
				sql += "\nwhere";
			sql += " is_user_process=1";
		}

		// The group by must follow any where clause, so it is appended last.
		if (useMultiDbStat)
			sql += "\ngroup by db_name(database_id)";

		Logger.sysout("Session count sql: " + sql);
	}

	@Override
	public void process(TagCountPack p) {
	}

	@Override
	public void process(final DbRealCounterPack p) {

		// 10분 마다 한번씩 (Instance 정보 동기화)

		if (p.time - last_check > 600000) {

			last_check = p.time;

			// Day number shifted by 15 minutes, e.g. a time 15 minutes before a day boundary
			// already divides to the next day, which resets the three-send allowance.
			long today = (DateUtil.now() + 900000) / 86400000;

			if (last_date != today) {
				last_date = today;
				first = 0;
			}

			// 처음 3번만 실행 : 이 정보는 동적인 값이 아니다
			if (first < 3) {
				first++;

				DbRealCounterPack.Mssql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

			}
		}

		if (DbInfo.skip_sid != skip_sid)
			buildSql();

		if (debugbeginend) {
			if (debugtiming) {
				// Post-increment traces as: pass n sees value n, so passes 1 to 20 are timed and
				// pass 21 switches debugging off without logging.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA908", "MS Session counts begin");
				}
			} else {
				Logger.printlnf("WA908", "MS Session counts begin");
			}
		}

		// The row handler only adds to the sums, so they must start at zero each pass.
		total_session_sum = 0;
		active_session_sum = 0;
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {

				String db;
				// In single mode the one row lands under the empty name, the same key that
				// per-database mode uses for the grand totals.
				if (useMultiDbStat) {
					db = rs.getString("dbname");
					if (db == null)
						db = "";
				} else
					db = "";

				total_session = rs.getInt("tot_sess_cnt");
				p.put(db, DbRealCounterPack.Mssql.total_sessions, total_session);
				total_session_sum += total_session;

				active_session = rs.getInt("act_sess_cnt");
				p.put(db, DbRealCounterPack.Mssql.active_sessions, active_session);
				active_session_sum += active_session;
			}
		});
		
		if (useMultiDbStat) {
			p.put("", DbRealCounterPack.Mssql.total_sessions, total_session_sum);
			p.put("", DbRealCounterPack.Mssql.active_sessions, active_session_sum);
		}

		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}

			Logger.printlnf("WA909",
					"MS Session counts end : (tot act): " + total_session_sum + "  " + active_session_sum
							+ (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

	/**
	 * Same pass as the other process method, but each row's counts are also copied into every tag
	 * pack whose dbName tag equals the row's database name.
	 */
	@Override
	public void process(final DbRealCounterPack p, TagCountPack[] tcList) {
		
		if (p.time - last_check > 600000) {

			last_check = p.time;

			long today = (DateUtil.now() + 900000) / 86400000;

			if (last_date != today) {
				last_date = today;
				first = 0;
			}

			// 처음 3번만 실행 : 이 정보는 동적인 값이 아니다
			if (first < 3) {
				first++;

				DbRealCounterPack.Mssql.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

			}
		}

		if (DbInfo.skip_sid != skip_sid)
			buildSql();

		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA908", "MS Session counts begin");
				}
			} else {
				Logger.printlnf("WA908", "MS Session counts begin");
			}
		}

		total_session_sum = 0;
		active_session_sum = 0;
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {

				String db;
				if (useMultiDbStat) {
					db = rs.getString("dbname");
					if (db == null)
						db = "";
				} else
					db = "";

				total_session = rs.getInt("tot_sess_cnt");
				p.put(db, DbRealCounterPack.Mssql.total_sessions, MsSessionCounts.total_session);
				for (int i = 0; i < tcList.length; i++) {
					if (db.equals(tcList[i].getTagString("dbName"))) {
						tcList[i].put("total_sessions", total_session);
					}
				}
				total_session_sum += total_session;

				active_session = rs.getInt("act_sess_cnt");
				p.put(db, DbRealCounterPack.Mssql.active_sessions, active_session);
				for (int i = 0; i < tcList.length; i++) {
					if (db.equals(tcList[i].getTagString("dbName"))) {
						tcList[i].put("active_sessions", active_session);
					}
				}
				active_session_sum += active_session;
			}
		});
		
		if (useMultiDbStat) {
			p.put("", DbRealCounterPack.Mssql.total_sessions, total_session_sum);
			p.put("", DbRealCounterPack.Mssql.active_sessions, active_session_sum);
			// Grand totals go to the first tag pack, whatever its dbName tag.
			tcList[0].put("total_sessions", total_session_sum);
			tcList[0].put("active_sessions", active_session_sum);
		}

		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}

			Logger.printlnf("WA909",
					"MS Session counts end : (tot act): " + total_session_sum + "  " + active_session_sum
							+ (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}
}
