/*
 * Reports database objects whose status is not VALID, sending one "db_oracle_invalid_object" pack
 * per row on a schedule aligned to multiples of a configured interval. process is polled, and
 * every ten minutes it rereads the interval setting. On its first pass it picks the
 * single-database query or the container-wide query from OraInfo.dbMulti, so OraInfo.Init must
 * have run first. All state except sql is static, so instances share the schedule and counters.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;

public class OraInvalidObject implements IDBTask {

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	private static boolean debugdetail = false;

	private static long last_check = 0;
	private static long last_date = 0;
	private static long object_check = 0;
	private static int objectCount;

	private static boolean firstLoad = true;

	/**
	 * Interval in ms, one hour until the setting is first read.
	 */
	private static int interval = 3600000;

	private static boolean doshot;
	private static long last_objcheck = 0;
	private static long last_objtime = 0;

	static String sql1 = "select '' name, owner, object_name, object_type, status, created, last_ddl_time, timestamp\r\n"
			+ "from dba_objects where status <> 'VALID'";

	static String sqlPdb = "select c.name, owner, object_name, object_type, status, created, last_ddl_time, timestamp\r\n"
			+ "from cdb_objects o, v$containers c where o.con_id=c.con_id and status <> 'VALID'";

	/**
	 * Null until the first settings pass. The first process call passes the ten-minute check
	 * because last_check starts at 0, so sql is set before any query.
	 */
	String sql;

	public void init() {
		last_check = 0;
		last_date = 0;
		object_check = 0;
		// last_objtime is not reset, so after init the next shot still waits for the boundary
		// stored before.
		firstLoad = true;
	}

	public void process(final long t) {
		// 10분에 한번 설정 체크
		if (t - last_check > 600000L) {
			last_check = t;
			// Converts minutes to ms. A setting of 0 gives interval 0, which turns the boundary
			// step and the shot off.
			interval = Configure.getInstance().ora_invalid_object_interval
					* 60000;
			if (firstLoad) {
				firstLoad = false;
				if (OraInfo.dbMulti) {
					sql = sqlPdb;
				} else {
					sql = sql1;
				}
			}
		}

		doshot = false;

		// Polled at most every 30 s. When t reaches last_objtime, the next boundary is the
		// following multiple of interval. For example, t = 7,500,000 with interval 3,600,000 gives
		// 7,200,000 + 3,600,000 = 10,800,000. The first shot is immediate because last_objtime
		// starts at 0.
		if (interval > 0 && t - last_objcheck > 30000L) {
			last_objcheck = t;
			if (t >= last_objtime) {
				last_objtime = t / interval * interval + interval;
				doshot = true;
			}
		}

		if (doshot) {
			if (debugbeginend) {
				if (debugtiming) {
					if (debugtimingperiod > 0) {
						// Starting from 1, shots 1 to 7 are timed. The eighth shot finds 8 > 7 and
						// clears both flags, so it logs no end line.
						if (debugtimingperiod++ > 7) {
							debugbeginend = false;
							debugtiming = false;
						} else {
							timeElapse = System.currentTimeMillis();
							Logger.printlnf("WA912",
									"Ora Invalid Object begin");
						}
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA912", "Ora Invalid Object begin");
					}
				} else {
					Logger.printlnf("WA912", "Ora Invalid Object begin");
				}
			}

			// Reset before each shot so the end log reports only this shot's rows.
			objectCount = 0;

			DaoProxy.read1(sql, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs)
						throws Exception {
					// In the single-database query this column is the empty literal, so con_name
					// is empty there.
					String con_name = rs.getString(1);
					String owner = rs.getString(2);
					String object_name = rs.getString(3);
					String object_type = rs.getString(4);
					String status = rs.getString(5);
					String created = rs.getString(6);
					String last_ddl_time = rs.getString(7);
					String timestamp = rs.getString(8);

					TagCountPack tc = new TagCountPack();
					tc.time = t;
					tc.putTag("oname", DbInfo.oname);
					tc.category = "db_oracle_invalid_object";
					tc.putTag("_no_5m_hour_", "");
					tc.putTag("con_name", con_name);
					tc.putTag("owner", owner);
					tc.putTag("object_name", object_name);
					tc.putTag("object_type", object_type);
					tc.put("status", status);
					tc.put("created", created);
					tc.put("last_ddl_time", last_ddl_time);
					tc.put("timestamp", timestamp);
					DataPackSender.send(tc);
					objectCount++;
				}
			});

			if (debugbeginend) {
				if (debugtiming) {
					timeElapse = System.currentTimeMillis() - timeElapse;
				}
				Logger.printlnf(
						"WA913",
						"Ora Invalid Object end. count: "
								+ objectCount
								+ (debugtiming ? "  elapse: " + timeElapse : ""));
			}
		}
	}
}
