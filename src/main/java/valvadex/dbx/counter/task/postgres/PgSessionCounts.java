/*
 * Builds a session-statistics query over pg_stat_activity from configuration and the server
 * version, runs it on every real-time collection, and puts the results into the pack as
 * per-database counters. The constructor and init both build the query; process rebuilds it
 * whenever DbInfo.skip_sid no longer matches the cached value. When multi_db_stat is set, the
 * query returns one row per database, and process also adds totals under the empty database name.
 * All state is static, so every instance shares the query, the debug flags and the running sums.
 */
package valvadex.dbx.counter.task.postgres;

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

public class PgSessionCounts implements IDBCounterTask {

	/**
	 * Placeholders are filled in this order: replication filter for the runtime sum,
	 * active-session predicate, long-run seconds, wait-count expression, optional idle-transaction
	 * columns, replication filter for the max, and pid filter. Columns by position are: name
	 * (always empty here), count, total runtime, active, long running, wait, then idle count and
	 * idle time when enabled. max_runtime is read by its label because its position shifts with
	 * the idle columns.
	 */
	static String sqlSingle = "SELECT /* ValvaDex2C#1 */ '',count(1),\n" +
			"sum(case when state='active' %s then extract(epoch from current_timestamp-query_start) else 0 end),\n" +
			"sum(case when %s then 1 else 0 end),\n" +
			"sum(case when state='active' and age(now(),query_start)>=interval '%d seconds' then 1 else 0 end),\n" +
			"%s\n" +
			"%s\n" +
			",max(case when state='active' %s then extract(epoch from current_timestamp-query_start) else 0 end) as max_runtime\n" +
			"FROM pg_stat_activity WHERE datid in (SELECT oid FROM pg_database WHERE NOT datistemplate)%s\n";


	/**
	 * Same placeholders as sqlSingle, but column 1 is datname and GROUP BY yields one row per
	 * non-template database.
	 */
	static String sqlMulti = "SELECT /* ValvaDex2C#1 */ datname,\n" +
			"count(1),\n" +
			"sum(case when state='active' %s then extract(epoch from current_timestamp-query_start) else 0 end),\n"+
			"sum(case when %s then 1 else 0 end),\n"+
			"sum(case when state='active' and age(now(),query_start)>=interval '%d seconds' then 1 else 0 end),\n" +
			"%s\n" +
			"%s\n" +
			",max(case when state='active' %s then extract(epoch from current_timestamp-query_start) else 0 end) as max_runtime\n" +
			"FROM pg_stat_activity WHERE datid in (SELECT oid FROM pg_database WHERE NOT datistemplate)%s\n" +
			"GROUP BY datname";

	/**
	 * pg_opt chooses the predicate for column 4. Option 0 counts non-idle sessions with a non-null
	 * state, option 1 counts only active sessions, and option 2 also counts idle-in-transaction
	 * sessions.
	 */
	static String where_opt_0 = "state!='idle' and state is not null ";
	static String where_opt_1 = "state='active' ";
	static String where_opt_2 = "state='active' or state='idle in transaction' ";

	private static int pg_opt = 0;

	static String sql;
	/**
	 * Per-row scratch values that the read callback overwrites for each row.
	 */
	static int total_session;
	static int total_runtime;
	static int active_session;
	static int long_running;
	static int total_wait;

	static int idle_trx;
	static int idle_trx_time;
	/**
	 * Running totals across rows. process zeroes them before each read because they are static.
	 */
	static int total_session_sum;
	static int active_session_sum;
	static int long_running_sum;
	static int total_wait_sum;
	static int total_idle_trx_sum;
	static int idle_trx_time_top;

	static float total_runtime_sum;

	/**
	 * Counts counter-name registrations within the current day index; it is reset when the day
	 * changes.
	 */
	private static int first = 0;
	private static long last_check=0;
	private static long last_date = 0;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static boolean debugInfo = false;
	private static long timeElapse;
	/**
	 * Set to 1 in one-minute timing mode, then incremented each call. The check
	 * `debugtimingperiod++ > 20` first holds on the 21st call, so exactly 20 calls are timed
	 * before debugging switches off.
	 */
	private static int debugtimingperiod = 0;
	private static boolean multiDbStat = false;
	/**
	 * The pid excluded by the last build, compared against DbInfo.skip_sid in process.
	 */
	private static int skip_sid = 0;

	private static float  max_runtime = 0;


	/**
	 * Debug bits map to flags. debugTiming implies begin/end logging; debugTiming1Min does the
	 * same but limits timing to 20 calls.
	 */
	public PgSessionCounts() {
		Configure conf = Configure.getInstance();
		pg_opt = conf.pg_opt;
		if ((conf.debug & Configure.debugBeginEnd) != 0) debugbeginend = true;
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		if ((conf.debug & Configure.debugInfo) != 0) debugInfo = true;

		buildSql();
	}

	/**
	 * Zeroing last_check and last_date forces the next process call to register counter names
	 * again.
	 */
	public void init() {
		last_check = 0;
		last_date = 0;
		buildSql();
	}

	void buildSql() {
		Configure conf = Configure.getInstance();

		int longRunSessionSec = conf.long_run_session_sec;
		String sql2 = "";
		String sql3 = "";

		String sql1;
		// From version 90600 waiting is detected through wait_event; older servers use the boolean
		// waiting column.
		if (PgInfo.version >= 90600) {
			sql1 = "sum(case when state = 'active' and wait_event is not null then 1 else 0 end)";
		} else {
			sql1 = "sum(case when state = 'active' and waiting = 't' then 1 else 0 end)";
		}

		if (conf.multi_db_stat) multiDbStat = true;
		if (multiDbStat) sql = sqlMulti;
		else sql = sqlSingle;

		// The pid filter is added on every build while DbInfo.skip_sid is set; the cached value is
		// updated here and process() rebuilds whenever they differ.
		skip_sid = DbInfo.skip_sid;
		if (skip_sid != 0) {
			sql2 = "and pid<>" + skip_sid;
		}

		// When enabled on 90600 or later, sessions whose wait_event starts with WalSender are left
		// out of the runtime sum and max only. Null wait_event is kept so that non-waiting
		// sessions still count.
		String skip_repl = "";
		if (conf.skip_repl_session >= 1 && PgInfo.version >= 90600)
			skip_repl = "and (wait_event not like 'WalSender%' or wait_event is null)";

		// Adds columns 7 and 8: the idle-in-transaction count and its longest duration in seconds.
		if (conf.idle_trx) {
			sql3 = ",sum(case when state = 'idle in transaction' then 1 else 0 end)\n" +
					",max(case when state = 'idle in transaction' then extract(epoch from current_timestamp-query_start) else 0 end)";
		}

		// The argument order must match the placeholder order in both templates; skip_repl is
		// passed twice, once for the sum and once for the max.
		if (pg_opt == 0)
			sql = String.format(sql, skip_repl, where_opt_0, longRunSessionSec, sql1, sql3, skip_repl, sql2);
		else if (pg_opt == 1)
			sql = String.format(sql, skip_repl, where_opt_1, longRunSessionSec, sql1, sql3, skip_repl, sql2);
		else if (pg_opt == 2)
			sql = String.format(sql, skip_repl, where_opt_2, longRunSessionSec, sql1, sql3, skip_repl, sql2);

		if (debugInfo) Logger.sysout("Session count sql: "+sql);

	}

	@Override
	public void process(TagCountPack p) {

	}

	@Override
	public void process(final DbRealCounterPack p) {

		Configure conf = Configure.getInstance();
		// Registration is checked at most once per 600000 ms (10 minutes) of pack time.
		if (p.time - last_check > 600000) {
			last_check = p.time;
			// The day index is shifted by 900000 ms, so it rolls over 15 minutes before each
			// multiple of 86400000 ms.
			long today = (DateUtil.now() + 900000L) / 86400000L;
			if (last_date != today) {
				last_date = today;
				first = 0;
			}
			// Counter names are registered at most three times per day index, at least 10 minutes
			// apart.
			if (first < 3) {
				first++;
				// 카운터 id와 이름, 단위를 등록
				DbRealCounterPack.Pg.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

			}
		}

		// Rebuilds whenever the skipped pid has changed since the last build, including when it
		// returns to 0.
		if (DbInfo.skip_sid != skip_sid) {
			buildSql();
		}


		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				}
				else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA908","PgDBStat session counts begin");
				}
			}
			else {
				Logger.printlnf("WA908","PgDBStat session counts begin");
			}
		}

		// Totals must start from zero on each call, since the static fields keep values from the
		// previous collection.
		total_session_sum=0;
		total_runtime_sum=0;
		active_session_sum=0;
		long_running_sum=0;
		total_wait_sum=0;
		total_idle_trx_sum = 0;
		idle_trx_time_top = 0;
		max_runtime = 0;

		DaoProxy.read1(sql,new H2<String,ResultSet>(){
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String dbname;
				// In single mode this is the empty string from the query, so the row's counters
				// are the totals.
				dbname = rs.getString(1);

				total_session = rs.getInt(2);
				p.put(dbname, DbRealCounterPack.Pg.total_sessions, total_session);
				total_session_sum += total_session;

				float f = rs.getFloat(3);
				// Negative runtimes are clamped to 0. The float value goes into the pack, while
				// total_runtime keeps only its truncated integer.
				if (f < 0) f = 0;
				total_runtime = (int)f;
				p.put(dbname, DbRealCounterPack.Pg.total_runtime, f);
				total_runtime_sum += f;

				active_session=rs.getInt(4);
				p.put(dbname, DbRealCounterPack.Pg.active_sessions, active_session);
				active_session_sum += active_session;

				long_running=rs.getInt(5);
				p.put(dbname, DbRealCounterPack.Pg.long_running_sessions, long_running);
				long_running_sum += long_running;

				total_wait = rs.getInt(6);
				p.put(dbname, DbRealCounterPack.Pg.wait_sessions, total_wait);
				total_wait_sum += total_wait;

				if (conf.idle_trx) {
					idle_trx = rs.getInt(7);
					p.put(dbname, DbRealCounterPack.Pg.idle_trx, idle_trx);
					total_idle_trx_sum += idle_trx;

					// Read with getInt, so the idle duration is whole seconds. Only the largest
					// value across databases reaches the total.
					idle_trx_time = rs.getInt(8);
					p.put(dbname, DbRealCounterPack.Pg.idle_trx_time, idle_trx_time);
					if (idle_trx_time_top < idle_trx_time) idle_trx_time_top = idle_trx_time;

				}

				// This local shadows the static field; the class-qualified name updates the
				// running maximum.
				float max_runtime = rs.getFloat("max_runtime");
				if (max_runtime < 0) max_runtime = 0;
				p.put(dbname, DbRealCounterPack.Pg.max_runtime, max_runtime);
				if (PgSessionCounts.max_runtime < max_runtime) PgSessionCounts.max_runtime = max_runtime;
			}
		});


		// Only multi-database mode needs totals; in single mode the one row was already stored
		// under the empty name.
		if (multiDbStat) {
			p.put("", DbRealCounterPack.Pg.total_sessions, total_session_sum);
			p.put("", DbRealCounterPack.Pg.total_runtime, total_runtime_sum);
			p.put("", DbRealCounterPack.Pg.max_runtime, max_runtime);
			p.put("", DbRealCounterPack.Pg.active_sessions, active_session_sum);
			p.put("", DbRealCounterPack.Pg.long_running_sessions, long_running_sum);
			p.put("", DbRealCounterPack.Pg.wait_sessions, total_wait_sum);
			if (conf.idle_trx) {
				p.put("", DbRealCounterPack.Pg.idle_trx, total_idle_trx_sum);
				p.put("", DbRealCounterPack.Pg.idle_trx_time, idle_trx_time_top);
			}
		}

		if (debugbeginend) {
			if (debugtiming) {
				// The elapsed value is meaningful only when the begin branch set timeElapse on
				// this call.
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA909","PgDBStat session counts end (tot runtime act long wait): "+total_session_sum
					+" "+total_runtime_sum+" "+active_session_sum+" "+long_running_sum+" "+total_wait_sum
					+(debugtiming ? "  elapse: "+timeElapse : ""));
		}
	}

	@Override
	public void process(final DbRealCounterPack p, TagCountPack[] tcList) {

	}
}
