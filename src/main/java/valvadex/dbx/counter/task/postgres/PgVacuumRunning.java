/*
 * Collects progress for each running PostgreSQL vacuum and reports it, along with a count of
 * running vacuums. Each call to process(DbRealCounterPack) first runs a 10-minute check that may
 * refresh counter names. It then queries pg_stat_progress_vacuum joined with pg_stat_activity and
 * sends one TagCountPack per row. Finally it writes the row count back into the caller's pack. All
 * state is static, so every instance shares the schedule, the debug flags and the formatted SQL.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbVacuumRunningPack;
import valvadex.util.DateUtil;

public class PgVacuumRunning implements IDBCounterTask {
	/**
	 * Joins vacuum progress to session activity by pid. The ratios are percentages with one
	 * decimal, and are 0 when heap_blks_total is 0: for example, 50 of 200 blocks scanned gives
	 * 25.0. The two %s slots are filled in process before the first query.
	 */
	static String sql = "SELECT /* ValvaDex2V#1 */ a.datname,b.pid, b.query,a.relid,\r\n" +
			"extract(epoch from current_timestamp - b.query_start)::integer as runtime,\r\n" +
			"case when heap_blks_total > 0 then round((heap_blks_scanned*100.0/heap_blks_total),1) ELSE 0 end AS scanned_ratio,\r\n" +
			"case when heap_blks_total > 0 then round((heap_blks_vacuumed*100.0/heap_blks_total),1) ELSE 0 end AS vacuumed_ratio,\r\n" +
			"b.wait_event,\r\n" +
			"b.wait_event_type,\r\n" +
			"a.phase,\r\n" +
			"a.heap_blks_total,\r\n" +
			"a.heap_blks_scanned,\r\n" +
			"a.heap_blks_vacuumed,\r\n" +
			"a.%s,\r\n" + // max_dead_tuple_bytes or max_dead_tuples
			"a.%s,\r\n" + // dead_tuple_bytes or num_dead_tuples
			"a.index_vacuum_count\r\n" +
			"FROM pg_stat_progress_vacuum a,\r\n" +
			"pg_stat_activity b\r\n" +
			"WHERE a.pid=b.pid";

	private static int first = 0;
	private static boolean firstLoad = true;
	private static long last_check = 0;
	private static long last_date = 0;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;

	public PgVacuumRunning() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1; // first 1 minute
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see valvadex.dbx.counter.IDBCounterTask#init()
	 */
	public void init() {
		last_check = 0;
		last_date = 0;
		firstLoad = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.TagCountPack)
	 */
	public void process(TagCountPack p) {
	}

	static int vacuum_count;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.DbRealCounterPack)
	 */
	public void process(final DbRealCounterPack p) {

		// Counter names are refreshed at most once per 10 minutes of pack time.
		if (p.time - last_check > 10 * 60 * 1000) {
			last_check = p.time;

			// Day index from milliseconds, with the value shifted by 900000 ms so the day changes
			// 15 minutes early; a new day restarts the three-send allowance.
			long today = (DateUtil.now() + 900000L) / 86400000L;
			if (last_date != today) {
				last_date = today;
				first = 0;
			}

			// Name registration happens on at most three checks per day.
			if (first < 3) {
				first++;

				if (firstLoad) {
					// Servers at version 170000 or above expose byte-based dead-tuple columns;
					// older ones expose tuple counts.
					sql = String.format(sql,
							(PgInfo.version >= 170000) ? "max_dead_tuple_bytes" : "max_dead_tuples",
							(PgInfo.version >= 170000) ? "dead_tuple_bytes" : "num_dead_tuples");
				}

				DbVacuumRunningPack.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
			}
		}

		final DbVacuumRunningPack vcPack = new DbVacuumRunningPack();
		vcPack.time = p.time;
		vcPack.oid = p.oid;
		vcPack.pcode = p.pcode;

		if (debugbeginend) {
			if (debugtiming) {
				// With the one-minute timing mode, debugtimingperiod starts at 1 and is compared
				// before incrementing, so calls with values 1 through 20 are timed and the 21st
				// turns debugging off.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA912", "PgVacuumRunning begin");
				}
			} else {
				Logger.printlnf("WA912", "PgVacuumRunning begin");
			}
		}

		// Reset before the query; the row callback increments it, so it ends equal to the number
		// of rows read.
		vacuum_count = 0;

		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(final String dummydbname, ResultSet rs) throws Exception {
				TagCountPack tc = new TagCountPack();
				tc.time = p.time;
				tc.putTag("oname", DbInfo.oname);
				tc.category = "db_postgresql_vacuum_running";
				tc.putTag("_no_5m_hour_", "");
				tc.put("datname", rs.getString("datname"));
				tc.put("pid", rs.getInt("pid"));
				tc.put("relid", rs.getLong("relid"));
				tc.put("query", rs.getString("query"));
				tc.put("runtime", rs.getInt("runtime"));
				tc.put("scanned_ratio", rs.getDouble("scanned_ratio"));
				tc.put("vacuumed_ratio", rs.getDouble("vacuumed_ratio"));
				tc.put("wait_event", rs.getString("wait_event"));
				tc.put("wait_event_type", rs.getString("wait_event_type"));
				tc.put("phase", rs.getString("phase"));
				tc.put("heap_blks_total", rs.getLong("heap_blks_total"));
				tc.put("heap_blks_scanned", rs.getLong("heap_blks_scanned"));
				tc.put("heap_blks_vacuumed", rs.getLong("heap_blks_vacuumed"));
				// Columns 14 and 15 are the two version-dependent %s columns, so they are read by
				// position rather than by name.
				if (PgInfo.version >= 170000) {
					tc.put("max_dead_tuple_bytes", rs.getFloat(14));
					tc.put("dead_tuple_bytes", rs.getFloat(15));
				} else {
					tc.put("max_dead_tuples", rs.getFloat(14));
					tc.put("num_dead_tuples", rs.getFloat(15));
				}
				tc.put("index_vacuum_count", rs.getLong("index_vacuum_count"));

				DataPackSender.send(tc);
				vacuum_count++;

			}
		});
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA913", "PgVacuumRunning end : " + vacuum_count + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
		// The running-vacuum count is stored in the caller's pack, so it is 0 when no vacuum is
		// running.
		p.put("", DbRealCounterPack.Pg.vacuum_running_count, vacuum_count);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.DbRealCounterPack,
	 * valvadex.lang.pack.TagCountPack[])
	 */
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}
}
