/*
 * Periodically runs SHOW ENGINE INNODB STATUS, parses its latest detected deadlock section and
 * reports it. process throttles the query with last_check and deadlock_interval. About every
 * twelve hours it first sends counter names and units through DbDeadLockInfoPack.send.
 * ParseInnodbStatus pulls the deadlock time, transaction id and, for two transactions, thread id,
 * query id, host, user, state and SQL. It writes each value both into an IntMapValue carried by a
 * DbDeadLockInfoPack and into a TagCountPack. A deadlock with the same time as the last one is
 * counted as zero sessions and not sent again.
 */
package valvadex.dbx.counter.task.mysql;

import java.sql.ResultSet;
import java.util.StringTokenizer;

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
import valvadex.lang.pack.db.DbDeadLockInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;

public class MyInnodbStatus implements IDBCounterTask {

	static String sqlInnodbStatus = "show engine innodb status";

	/**
	 * Static, so every instance shares the last reported deadlock time; it starts empty.
	 */
	private static String lastDeadLockTime = "";
	private static long last_check = 0;
	private static long last_pack = 0;
	/**
	 * Both intervals are in minutes, since process multiplies them by 60,000 ms.
	 */
	private static int deadlock_interval = 60;
	private static int innodb_status_interval = 60;
	private static boolean innodbStatusOn = false;

	public MyInnodbStatus() {
		Configure conf = Configure.getInstance();
		deadlock_interval = conf.deadlock_interval;
		if (deadlock_interval == -1)
			deadlock_interval = 60;
		innodb_status_interval = conf.innodb_status_interval;
		if (innodb_status_interval == -1)
			innodb_status_interval = 60;
		// For example, deadlock 60 and innodb status 10 lower the deadlock interval to 10; an
		// innodb status interval of 0 leaves it unchanged.
		if (innodb_status_interval > 0 && innodb_status_interval < deadlock_interval)
			deadlock_interval = innodb_status_interval;
		innodbStatusOn = conf.getBoolean("innodbStatus", false);
	}

	/**
	 * With last_check at 0, the next process call passes the elapsed-time test and queries at
	 * once.
	 */
	public static void forceInit() {
		last_check = 0;
	}

	public void init() {
		last_check = 0;
		last_pack = 0;
	}

	public void process(TagCountPack p) {

	}
	@Override
	public void process(DbRealCounterPack p,TagCountPack[] tcList) {
		
	}
	public void process(final DbRealCounterPack p) {
		// With a 60-minute interval, a query runs only when more than 3,600,000 ms have passed; an
		// exact match still returns.
		if (p.time - last_check <= deadlock_interval * 1000L * 60L) {
			return;
		}
		last_check = p.time;

		// 1000*60*60*12 is 43,200,000 ms, twelve hours. The callback registers each key's name
		// and, when present, its unit.
		if (p.time - last_pack >= 1000L * 60L * 60L * 12) {
			last_pack = p.time;
			DbDeadLockInfoPack.send(new H3<Integer, String, String>() {
				public void process(Integer key, String name, String unit) {
					DataTextAgent.DB_COUNTER_NAME.add(key, name);
					if (unit != null) {
						DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				}
			});
		}

		DaoProxy.read1(sqlInnodbStatus, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String innodbStatus = rs.getString("Status");
				ParseInnodbStatus(innodbStatus, p);
				// The raw status text is printed only when the status interval is positive and the
				// innodbStatus option is on.
				if (innodb_status_interval > 0 && innodbStatusOn)
					Logger.sysout(innodbStatus);
			}
		});
	}

	/**
	 * Returns -1 when there is no deadlock section, 0 for an already reported deadlock and 1 after
	 * sending. A failure in the first transaction returns -2 to -7, and in the second transaction
	 * 10 less, e.g. a missing thread id there gives -14.
	 */
	int ParseInnodbStatus(String innodbStatus, DbRealCounterPack p) {
		DbDeadLockInfoPack dlPack = new DbDeadLockInfoPack();
		IntMapValue m = new IntMapValue();
		dlPack.time = p.time;
		dlPack.oid = p.oid;
		dlPack.pcode = p.pcode;

		TagCountPack tc = new TagCountPack();
		tc.time = p.time;
		tc.putTag("oname", DbInfo.oname);
		tc.category = "db_mysql_deadlock";
		tc.putTag("_no_5m_hour_", "");

		int nn = innodbStatus.indexOf("LATEST DETECTED DEADLOCK", 0);
		if (innodbStatusOn)
			Logger.sysout("index of LATEST DETECTED DEADLOCK : " + nn);
		if (nn < 0)
			return -1;

		nn += "LATEST DETECTED DEADLOCK".length();

		// skip the dashed separator line and line breaks after the header
		while (true) {
			int ch = innodbStatus.charAt(nn);
			if (ch == '-' || ch == 0x0a || ch == 0x0d) {
				nn++;
				continue;
			}
			break;
		}

		int idxBegin = nn;
		char ch = 0;
		int j = 0;
		// Reads at most 60 characters of the header line, stopping just after the first line
		// break.
		for (j = 0; j < 60; j++) {
			ch = innodbStatus.charAt(nn);
			nn++;
			if (ch == 0x0a || ch == 0x0d) {
				break;
			}
		}
		int idxEnd = nn;
		String strTimeInfo = innodbStatus.substring(idxBegin, idxEnd);
		StringTokenizer st = new StringTokenizer(strTimeInfo, " ");
		String strDate = "";
		String strTrxId = null;
		boolean bTrxId = true;
		j = 0;
		if (innodbStatusOn)
			Logger.sysout("Date line count: " + st.countTokens());
		// Token 0 and token 1 joined by a space form the deadlock time, and token 2, if present,
		// is the transaction id.
		while (st.hasMoreTokens()) {
			String strTok = st.nextToken();
			if (innodbStatusOn)
				Logger.sysout("strTimeInfo (" + j + "): " + strTok);
			switch (j) {
			case 0:
				strDate = strTok;
				break;
			case 1:
				strDate += " " + strTok;
				m.put(DbDeadLockInfoPack.dead_lock_time, strDate);
				tc.put("dead_lock_time", strDate);
				break;
			case 2:
				strTrxId = strTok;
				break;
			default:
				break;
			}
			j++;
		}
		// Without a third token, no dead_lock_id is stored.
		if (strTrxId == null) {
			strTrxId = strDate;
			bTrxId = false;
		}
		if (lastDeadLockTime.equals(strDate)) {
			p.put("", DbRealCounterPack.Mysql.deadlock_sessions, 0L);
			return 0;
		}
		lastDeadLockTime = strDate;

		if (bTrxId) {
			m.put(DbDeadLockInfoPack.dead_lock_id, strTrxId);
			tc.put("dead_lock_id", strTrxId);
		}
		// Set before the transactions are parsed, so a later negative return still leaves the
		// counter at 1 while neither pack is sent.
		p.put("", DbRealCounterPack.Mysql.deadlock_sessions, 1L);

		int i = 0;
		st = null;

		// Pass 0 reads the first transaction and pass 1 the second, each starting from the next
		// "***" and "TRANSACTION:".
		while (i < 2) {

			nn = innodbStatus.indexOf("***", nn);
			if (nn < 0)
				return -2 + i * -10;

			nn = innodbStatus.indexOf("TRANSACTION:", nn);
			if (nn < 0)
				return -3 + i * -10;

			if (innodbStatusOn)
				Logger.sysout("TRANSACTION: " + nn);

			// "MySQL thread id 12," or, on MariaDB, "MariaDB thread id 12,".
			nn = innodbStatus.indexOf(" thread id ", nn);
			if (nn < 0)
				return -4 + i * -10;
			nn += " thread id ".length();
			idxBegin = nn;
			// The id runs up to the next comma, so " thread id 12," yields "12".
			idxEnd = innodbStatus.indexOf(',', nn);
			if (idxEnd == -1) {
				return -5 + i * -10;
			}
			String strThreadId = innodbStatus.substring(idxBegin, idxEnd);
			if (innodbStatusOn)
				Logger.sysout("MySQL thread id idx: " + nn + "  = " + strThreadId);
			if (i == 0) {
				m.put(DbDeadLockInfoPack.thread_id1, strThreadId);
				tc.put("thread_id1", strThreadId);
			} else {
				m.put(DbDeadLockInfoPack.thread_id2, strThreadId);
				tc.put("thread_id2", strThreadId);
			}

			nn = innodbStatus.indexOf("query id", nn);
			if (nn < 0)
				return -6 + i * -10;
			if (innodbStatusOn)
				Logger.sysout("query id: " + nn);
			// Nine characters skips "query id" plus the following space.
			nn += 9;
			idxBegin = nn;
			ch = 0;
			// Leaves nn on the line break so the blank-skipping loop below starts from there.
			for (j = 0; j < 60; j++) {
				ch = innodbStatus.charAt(nn);
				if (ch == 0x0a || ch == 0x0d)
					break;
				nn++;
			}
			if (ch == 0)
				return -7 + i * -10;
			idxEnd = nn;
			String strQueryInfo = innodbStatus.substring(idxBegin, idxEnd);
			st = new StringTokenizer(strQueryInfo, " ");
			if (innodbStatusOn)
				Logger.sysout("strQueryInfo: " + strQueryInfo + "   count token: " + st.countTokens());
			// With more than four tokens the host spans two tokens: "345 hostA hostB root
			// updating" gives host "hostA hostB", user "root" and state "updating".
			boolean b5 = st.countTokens() > 4 ? true : false;
			j = 0;
			while (st.hasMoreTokens()) {
				String strTok = st.nextToken();
				if (innodbStatusOn)
					Logger.sysout("QueryInfo (" + j + "): " + strTok);
				switch (j) {
				case 0:
					if (i == 0) {
						m.put(DbDeadLockInfoPack.query_id1, strTok);
						tc.put("query_id1", strTok);
					} else {
						m.put(DbDeadLockInfoPack.query_id2, strTok);
						tc.put("query_id2", strTok);
					}
					break;
				case 1: // host
					if (b5)
						strTok += " " + st.nextToken();
					if (i == 0) {
						m.put(DbDeadLockInfoPack.host1, strTok);
						tc.put("host1", strTok);
					} else {
						m.put(DbDeadLockInfoPack.host2, strTok);
						tc.put("host2", strTok);
					}
					break;
				case 2:
					if (i == 0) {
						m.put(DbDeadLockInfoPack.user1, strTok);
						tc.put("user1", strTok);
					} else {
						m.put(DbDeadLockInfoPack.user2, strTok);
						tc.put("user2", strTok);
					}
					break;
				case 3: // state
					if (i == 0) {
						m.put(DbDeadLockInfoPack.state1, strTok);
						tc.put("state1", strTok);
					} else {
						m.put(DbDeadLockInfoPack.state2, strTok);
						tc.put("state2", strTok);
					}
					break;
				}
				j++;
			}
			st = null;

			while (true) {
				ch = innodbStatus.charAt(nn);
				if (ch == 0x0a || ch == 0x0d || ch == 0x20) {
					nn++;
				} else {
					break;
				}
			}
			idxBegin = nn;
			// The SQL text runs up to the next "***" section marker: "*** (1) WAITING FOR ..." on
			// MySQL, "*** WAITING FOR ..." on MariaDB.
			nn = innodbStatus.indexOf("***", nn);
			idxEnd = nn;
			String sql = innodbStatus.substring(idxBegin, idxEnd);
			if (innodbStatusOn) {
				Logger.sysout("Start , End : " + idxBegin + " : " + idxEnd);
				Logger.sysout("SQL: " + sql);
			}
			if (i == 0) {
				m.put(DbDeadLockInfoPack.query1, sql);
				tc.put("query1", sql);
			} else {
				m.put(DbDeadLockInfoPack.query2, sql);
				tc.put("query2", sql);
			}

			i++;
		}
		// Both packs go out only after both transactions parsed without an early return.
		dlPack.add("", m);
		DataPackSender.send(dlPack);
		DataPackSender.send(tc);
		return 1;
	}



}
