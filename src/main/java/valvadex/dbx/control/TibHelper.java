/*
 * Collects Tibero monitoring data on request: each public method formats SQL against v$ views,
 * runs it through DaoProxy, and packs rows into a MapValue of parallel lists keyed by column name.
 * Per-second rates come from samples kept in static fields between calls, so repeated calls for
 * the same session, stat or event yield deltas, while a change of target or a long gap resets that
 * history. All static state is shared by every caller. Branches on TibInfo.versionMajor pick sid
 * or tid queries, and before version 6 read stats are summed over several stat numbers.
 */
package valvadex.dbx.control;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.tibero.TibActiveSessionList;
import valvadex.dbx.counter.task.tibero.TibInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class TibHelper {
	static String SQL_PARAMETER = "select name,value from v$parameters";
	/**
	 * Version 6 and later filter v$sesstat by sid; the version 5 variant below filters the same
	 * view by tid.
	 */
	static String SQL_SESSION_STAT = "select stat#,value from v$sesstat where sid=%d and value>0";
	static String SQL_SESSION_STAT5 = "select stat#,value from v$sesstat where tid=%d and value>0";

	static String SQL_SESSION_EVENT = "select name,total_waits,total_timeouts,time_waited from v$session_event where tid=%d";
	static String SQL_STAT_ID = "select stat# from v$statname where name='%s'";
	static String SQL_TOP_STAT = "select sid,value from v$sesstat where stat#=%d and value>0";
	static String SQL_TOP_STAT5 = "select tid,value from v$sesstat where stat#=%d and value>0";
	static String SQL_TOP_STAT5_LOGI = "select tid,sum(value) from v$sesstat where stat# in (%s) and value>0 group by tid";
	static String SQL_TOP_EVENT = "select tid,total_waits,total_timeouts,time_waited from v$session_event where name='%s'";
	static String SQL_KILL_SESSION ="alter system kill session (%d,%d)";

	/**
	 * Names of stats whose value is a current level rather than a running counter; topStat reports
	 * these as their raw value instead of a rate.
	 */
	static String[] currentValueIndex = new String[] { "logons current", "opened cursors current",
			"pinned cursors current", "session connect time", "process last non-idle time" };
	static boolean bTopstatCurrent = false;
	/**
	 * sessionStat treats any stat number mapped to 1 here as a current value and puts the raw
	 * value in the delta list.
	 */
	public static IntMapValue statCurrMap = new IntMapValue();

	/**
	 * Milliseconds between the current and previous sample, shared by sessionStat, sessionEvent
	 * and topEvent.
	 */
	static long timeDelta;
	static IntMapValue mapSessionStat = new IntMapValue();
	static long timeSessionStat = 0;
	static int prevSessionStatSid = 0;
	/**
	 * Before version 6, these are rebuilt on every sessionStat call as sums over the configured
	 * read stat numbers.
	 */
	static long logicalReadsSigma, physicalReadsSigma;
	static long logicalReads, physicalReads;

	static StringKeyLinkedMap<Events> mapSessionEvent = new StringKeyLinkedMap<Events>();
	static long timeSessionEvent = 0;
	static int prevSessionEventSid = 0;

	/**
	 * -1 means the stat name has not been resolved, and topStat then skips its sampling query.
	 */
	static int stat_id = -1;
	static String prevStat = "";
	static IntMapValue mapTopStatTime = new IntMapValue();
	static IntMapValue mapTopStatValue = new IntMapValue();
	static long timeTopStat = 0;
	static String statNos = null;

	/**
	 * One sample of an event's counters; timeLast is used only by topEvent.
	 */
	static class Events {
		long timeLast;
		long total_waits;
		long total_timeouts;
		long time_waited;
	}

	static String prevEvent = "";
	static IntKeyLinkedMap<Events> mapTopEvent = new IntKeyLinkedMap<Events>();
	static long timeTopEvent = 0;

	/**
	 * Holds the entry for the row being processed inside the topEvent callback.
	 */
	static Events eventLast;

	/**
	 * Evaluated once at class load, so later configuration changes do not toggle this logging.
	 */
	static boolean debug = (Configure.getInstance().debug & Configure.debugRequestReply) == Configure.debugRequestReply;

	public static MapValue parameter() {
		if (debug)
			Logger.printlnf("WA957", "(rr)Tib parameter begin");

		final MapValue m = new MapValue();
		// read1 calls process once per row; a repeated parameter name overwrites the earlier
		// value.
		DaoProxy.read1(SQL_PARAMETER, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String name = rs.getString(1);
				String value = rs.getString(2);
				m.put(name, value);
			}
		});
		if (debug)
			Logger.printlnf("WA957", "(rr)Tib parameter end");
		return m;
	}

	public static MapValue sessionStat(final int sid, final long time) {
		final MapValue m = new MapValue();
		final ListValue statNoLv = m.newList("stat no");
		final ListValue valueLv = m.newList("sigma");
		final ListValue deltaLv = m.newList("delta");

		if (debug)
			Logger.printlnf("WA952", "(rr)session detail stat begin. sid: " + sid);

		// History is dropped when the session changes or more than 11 s passed; a call at 22000
		// after one at 10000 is fresh, and every delta is then 0.
		final boolean freshSample = prevSessionStatSid != sid || time - timeSessionStat > 11000;
		if (freshSample) {
			mapSessionStat.clear();
		}
		prevSessionStatSid = sid;

		// A non-positive gap becomes 1000 ms so the rate division never divides by zero.
		timeDelta = time - timeSessionStat;
		if (timeDelta <= 0)
			timeDelta = 1000;
		timeSessionStat = time;

		String sql;
		if (TibInfo.versionMajor >= 6) {
			sql = String.format(SQL_SESSION_STAT, sid);
		} else {
			sql = String.format(SQL_SESSION_STAT5, sid);
			// Sums are accumulated across rows, so they must start from zero on each call.
			logicalReads = 0;
			physicalReads = 0;
			logicalReadsSigma = 0;
			physicalReadsSigma = 0;
		}

		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int stat_no = rs.getInt(1);
				long value = rs.getLong(2);
				long delta = 0;
				statNoLv.add(stat_no);
				valueLv.add(value);
				int currValue = statCurrMap.getInt(stat_no);
				// For current-value stats the local delta stays 0, so they add nothing to the
				// pre-6 read rate sums below.
				if (currValue == 1) {
					Logger.sysout("TibHelper session stat CURRVAL : " + stat_no + " : " + value);
					deltaLv.add(value);
				} else {
					long lastValue = mapSessionStat.getLong(stat_no);
					// Rate per second: value 5000, previous 2000, timeDelta 3000 gives
					// 3000*1000/3000 = 1000.
					delta = freshSample ? 0 : (value - lastValue) * 1000 / timeDelta;
					deltaLv.add(delta);
					mapSessionStat.put(stat_no, value);
				}

				if (TibInfo.versionMajor < 6) {
					// Rows matching the read stat numbers feed the two synthetic totals appended
					// after the query.
					if (stat_no == TibInfo.pr1idx || stat_no == TibInfo.pr2idx) {
						physicalReadsSigma += value;
						physicalReads += delta;
					} else if (stat_no == TibInfo.lr1idx || stat_no == TibInfo.lr2idx || stat_no == TibInfo.lr3idx
							|| stat_no == TibInfo.lr4idx || stat_no == TibInfo.lr5idx || stat_no == TibInfo.lr6idx) {
						logicalReadsSigma += value;
						logicalReads += delta;
					}
				}
			}
		});

		if (TibInfo.versionMajor < 6) {
			// synthetic entries holding the summed logical and physical reads
			statNoLv.add(10000L);
			valueLv.add(logicalReadsSigma);
			deltaLv.add(logicalReads);

			statNoLv.add(10001L);
			valueLv.add(physicalReadsSigma);
			deltaLv.add(physicalReads);
			Logger.sysout("sesstat: " + logicalReadsSigma + ":" + physicalReadsSigma);
		}

		if (debug)
			Logger.printlnf("WA952", "(rr)session detail stat end");
		return m;
	}

	public static MapValue sessionEvent(final int sid, final long time) {
		MapValue m = new MapValue();
		final ListValue eventLv = m.newList("event");
		final ListValue totalWaitsLv = m.newList("total_waits_sigma");
		final ListValue totalTimeOutsLv = m.newList("total_timeouts_sigma");
		final ListValue timeWaitedLv = m.newList("time_waited_sigma");

		final ListValue totalWaitsDeltaLv = m.newList("total_waits_delta");
		final ListValue totalTimeOutsDeltaLv = m.newList("total_timeouts_delta");
		final ListValue timeWaitedDeltaLv = m.newList("time_waited_delta");

		if (debug)
			Logger.printlnf("WA953", "(rr)session detail event begin. sid: " + sid);

		// Same freshness rule as sessionStat; an event with no stored sample gets zero deltas.
		if (prevSessionEventSid != sid || time - timeSessionEvent > 11000) {
			mapSessionEvent.clear();
		}
		prevSessionEventSid = sid;

		timeDelta = time - timeSessionEvent;
		if (timeDelta <= 0)
			timeDelta = 1000;
		timeSessionEvent = time;

		String sql = String.format(SQL_SESSION_EVENT, sid);
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String event = rs.getString(1);
				long total_waits = rs.getLong(2);
				long total_timeouts = rs.getLong(3);
				long time_waited = rs.getLong(4);

				eventLv.add(event);
				totalWaitsLv.add(total_waits);
				totalTimeOutsLv.add(total_timeouts);
				timeWaitedLv.add(time_waited);

				long total_waits_delta, total_timeouts_delta, time_waited_delta;
				Events lastValue = mapSessionEvent.get(event);

				if (lastValue == null) {
					total_waits_delta = 0;
					total_timeouts_delta = 0;
					time_waited_delta = 0;
				} else {
					long l = total_waits - lastValue.total_waits;
					// Non-positive differences clamp to 0, so a counter reset never produces a
					// negative rate; 30 extra waits over 2000 ms gives 15.
					total_waits_delta = l <= 0 ? 0 : l * 1000 / timeDelta;
					l = total_timeouts - lastValue.total_timeouts;
					total_timeouts_delta = l <= 0 ? 0 : l * 1000 / timeDelta;
					l = time_waited - lastValue.time_waited;
					time_waited_delta = l <= 0 ? 0 : l * 1000 / timeDelta;
				}

				Events currValue = new Events();
				currValue.total_waits = total_waits;
				currValue.total_timeouts = total_timeouts;
				currValue.time_waited = time_waited;
				// The stored sample replaces the previous one, so the next call measures against
				// this call.
				mapSessionEvent.put(event, currValue);

				totalWaitsDeltaLv.add(total_waits_delta);
				totalTimeOutsDeltaLv.add(total_timeouts_delta);
				timeWaitedDeltaLv.add(time_waited_delta);
			}
		});
		if (debug)
			Logger.printlnf("WA953", "(rr)session detail event end");
		return m;
	}

	public static MapValue topStat(String stat, final long time) {
		final MapValue m = new MapValue();
		final ListValue sidLv = m.newList("sid");
		final ListValue valueLv = m.newList("sigma");
		final ListValue deltaLv = m.newList("delta");

		if (debug)
			Logger.printlnf("WA950", "(rr)top stat begin. " + stat);

		// After a gap of more than 30 s, all per-session history is discarded.
		if (time - timeTopStat > 30000) {
			mapTopStatTime.clear();
			mapTopStatValue.clear();
		}
		timeTopStat = time;

		// A new stat name re-resolves stat_id, recomputes the current-value flag and clears
		// history, since old values belong to another stat.
		if (!prevStat.equals(stat)) {
			prevStat = stat;
			if (Arrays.asList(currentValueIndex).contains(stat))
				bTopstatCurrent = true;
			else
				bTopstatCurrent = false;

			stat_id = -1;

			// Before version 6 these two stats span several stat numbers. statNos becomes the
			// comma list for the IN clause, and stat_id is set to any value other than -1 so the
			// query below runs. The value itself never reaches the SQL.
			if (TibInfo.versionMajor < 6) {
				if (stat.equals("physical reads")) {
					statNos = "" + TibInfo.pr1idx + ',' + TibInfo.pr2idx;
					stat_id = 100000;
				} else if (stat.equals("logical reads")) {
					statNos = "" + TibInfo.lr1idx + ',' + TibInfo.lr2idx + ',' + TibInfo.lr3idx + ',' + TibInfo.lr4idx
							+ ',' + TibInfo.lr5idx + ',' + TibInfo.lr6idx;
					stat_id = 100001;
				} else
					statNos = null;
			}

			if (statNos == null) {
				// Single quotes are doubled so the name stays inside the SQL string literal.
				String sql = String.format(SQL_STAT_ID, stat.replace("'", "''"));
				DaoProxy.read1(sql, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						// If several rows match, the last one wins; with no row, stat_id stays -1
						// and nothing is sampled.
						stat_id = rs.getInt(1);
					}
				});
			}

			mapTopStatTime.clear();
			mapTopStatValue.clear();
		}

		// statNos is only non-null when the version is below 6, so the IN-clause query is chosen
		// only there.
		if (stat_id != -1) {
			String sql;
			if (TibInfo.versionMajor >= 6) {
				sql = String.format(SQL_TOP_STAT, stat_id);
			} else {
				if (statNos == null) {
					sql = String.format(SQL_TOP_STAT5, stat_id);
				} else {
					sql = String.format(SQL_TOP_STAT5_LOGI, statNos);
				}
			}
			DaoProxy.read1(sql, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					int sid = rs.getInt(1);
					long value = rs.getLong(2);
					long delta = 0;

					long valueLast = mapTopStatValue.getLong(sid);
					long timeLast = mapTopStatTime.getLong(sid);
					// Per-session gap, taken from the time stored for that sid rather than from
					// the shared static.
					long timeDelta = timeTopStat - timeLast;
					if (timeDelta <= 0)
						timeDelta = 1000;

					// Example: previous 400 at a gap of 2000 ms and now 1000 gives (600*1000)/2000
					// = 300; a gap over 11 s or an unseen sid gives 0.
					if (bTopstatCurrent)
						delta = value;
					else if (timeLast != 0 && timeDelta <= 11000)
						delta = (value - valueLast) * 1000 / timeDelta;
					else
						delta = 0;

					// Only sessions with a positive rate are reported, but history below is
					// updated for every returned row.
					if (delta > 0) {
						sidLv.add(sid);
						valueLv.add(value);
						deltaLv.add(delta);
					}

					mapTopStatTime.put(sid, timeTopStat);
					mapTopStatValue.put(sid, value);

					if (debug)
						Logger.sysout("TOPSTAT :  sid: " + sid + " , value: " + value);
				}
			});
		}
		if (debug)
			Logger.printlnf("WA950", "(rr)top stat end");

		return m;
	}

	public static MapValue topEvent(String event, final long time) {
		final MapValue m = new MapValue();
		final ListValue sidLv = m.newList("sid");
		final ListValue totalWaitsLv = m.newList("total_waits_sigma");
		final ListValue totalTimeoutsLv = m.newList("total_timeouts_sigma");
		final ListValue timeWaitedLv = m.newList("time_waited_sigma");

		final ListValue totalWaitsDeltaLv = m.newList("total_waits_delta");
		final ListValue totalTimeOutsDeltaLv = m.newList("total_timeouts_delta");
		final ListValue timeWaitedDeltaLv = m.newList("time_waited_delta");

		// Strips a trailing metric suffix so the name matches v$session_event, e.g. "X time
		// waited" becomes "X"; the suffixes are tried in a fixed order.
		int ntrim = event.lastIndexOf(" time waited");
		if (ntrim == -1)
			ntrim = event.lastIndexOf(" total timeouts");
		if (ntrim == -1)
			ntrim = event.lastIndexOf(" total waits");
		if (ntrim != -1)
			event = event.substring(0, ntrim);
		if (debug)
			Logger.printlnf("WA951", "(rr)top event begin: " + event);

		// History is cleared after more than 30 s or when the event name changes.
		if (time - timeTopEvent > 30000 || !prevEvent.equals(event))
			mapTopEvent.clear();

		timeTopEvent = time;
		prevEvent = event;

		String sql = String.format(SQL_TOP_EVENT, event.replace("'", "''"));
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int sid = rs.getInt(1);
				long total_waits = rs.getLong(2);
				long total_timeouts = rs.getLong(3);
				long time_waited = rs.getLong(4);

				long timeLast;
				// For an unseen sid the shared timeDelta is left unchanged, but timeLast of 0
				// forces zero deltas anyway.
				eventLast = mapTopEvent.get(sid);
				if (eventLast == null) {
					timeLast = 0;
				} else {
					timeLast = eventLast.timeLast;
					timeDelta = timeTopEvent - timeLast;
					if (timeDelta <= 0)
						timeDelta = 1000;
				}

				long total_waits_delta, total_timeouts_delta, time_waited_delta;
				if (timeLast == 0 || timeDelta > 11000) {
					total_waits_delta = 0;
					total_timeouts_delta = 0;
					time_waited_delta = 0;
				} else {
					// Unlike sessionEvent these differences are not clamped; a row is reported
					// only when the three rates sum above zero.
					total_waits_delta = ((total_waits - eventLast.total_waits) * 1000) / timeDelta;
					total_timeouts_delta = ((total_timeouts - eventLast.total_timeouts) * 1000) / timeDelta;
					time_waited_delta = ((time_waited - eventLast.time_waited) * 1000) / timeDelta;
				}

				if (total_waits_delta + total_timeouts_delta + time_waited_delta > 0) {
					sidLv.add(sid);
					totalWaitsLv.add(total_waits);
					totalTimeoutsLv.add(total_timeouts);
					timeWaitedLv.add(time_waited);
					totalWaitsDeltaLv.add(total_waits_delta);
					totalTimeOutsDeltaLv.add(total_timeouts_delta);
					timeWaitedDeltaLv.add(time_waited_delta);
				}

				// An existing entry is updated in place and put back under the same sid.
				if (eventLast == null) {
					eventLast = new Events();
				}
				eventLast.timeLast = timeTopEvent;
				eventLast.total_waits = total_waits;
				eventLast.total_timeouts = total_timeouts;
				eventLast.time_waited = time_waited;
				mapTopEvent.put(sid, eventLast);
			}
		});
		if (debug)
			Logger.printlnf("WA951", "(rr)top event end");
		return m;
	}
	
	public static int killSession(int sid, int serial){
		if(debug)
			Logger.printlnf("WA955", "(rr)kill session begin. sid "+sid+','+serial);

		// Session id and serial go directly into an alter system statement; the returned count
		// comes from DaoProxy.update.
		String sql = String.format(SQL_KILL_SESSION, sid, serial);
		int rowcnt = DaoProxy.update(sql);
		Logger.sysout("========================= after kill session. rowcnt: " + rowcnt);

		if(debug)
			Logger.printlnf("WA955", "(rr)kill session end");
		
		return rowcnt;
	}

	public static MapValue plan(String db, String sql, String user, String password) {
		if (debug)
			Logger.printlnf("WA956", "(rr)plan begin. "
					+ (sql.length() > 100 ? sql.substring(0, 100) + " ..." : sql));

		// Uses a separate connection opened with the caller's credentials rather than the
		// monitor's own.
		Connection conn = DaoProxy.open(db, user, password);
		MapValue result;
		// On open failure the result takes the same [Code]/[Error]/[SQL] shape that getSqlResult
		// uses for errors, with SQL cut to 100 characters.
		if (conn == null) {
			result = new MapValue();
			ListValue lvCode = result.newList("[Code]");
			lvCode.add(DaoProxy.lastErrorCode);
			ListValue lvError = result.newList("[Error]");
			lvError.add(DaoProxy.lastError);
			ListValue lvSql = result.newList("[SQL]");
			lvSql.add(sql.length() > 100 ? sql.substring(0, 100) + " ..." : sql);
		} else {
			// The explain statement must succeed before PLAN_TABLE is read; an error map is
			// detected by its first three keys and returned unchanged.
			result = DaoProxy.getSqlResult(conn, "explain plan for " + sql, 0);

			String[] keys = result.keyArray();
			if(keys.length >= 3 && keys[0].equals("[Code]") && keys[1].equals("[Error]") && keys[2].equals("[SQL]")) {
				Logger.sysout("Explain plan error");
			} else {
				result = DaoProxy.getSqlResult(conn, "SELECT * from PLAN_TABLE", 0);
			}
			// The connection is closed on both paths once the result is built.
			DaoProxy.close(conn, true);
		}
		if (debug)
			Logger.printlnf("(rr)WA956", "plan end.");

		return result;
	}

	public static MapValue sessionList(long ptime) {
		MapValue result = new MapValue();
		DbActiveSessionPack actPack = new DbActiveSessionPack();

		if (debug)
			Logger.printlnf("WA954", "(rr)active session list begin.");
		// Fills actPack with the active sessions sampled at ptime.
		TibActiveSessionList.getActiveSession(ptime, TibActiveSessionList.holderPidParam, actPack, 0L, false);
		String[] dbs = actPack.getDBNames();
		// Each database name becomes one key whose value is that database's session rows as a
		// ListValue.
		for (int i = 0; i < dbs.length; i++) {
			List rr = actPack.get(dbs[i]);
			ListValue rows = new ListValue(rr);
			result.put(dbs[i], rows);
		}
		if (debug)
			Logger.printlnf("WA954", "(rr)active session list end. count: " + dbs.length);

		return result;
	}

}
