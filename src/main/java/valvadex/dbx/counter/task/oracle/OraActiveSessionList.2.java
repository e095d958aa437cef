package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.dbx.trace.TraceSQL;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbLockInfoPack;
import valvadex.lang.pack.db.DbPqInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSqlStatPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;

/**
 * Collects Oracle lock waits, parallel query slaves and active sessions once per counter cycle and
 * sends them as packs and tag counts. Nearly all state is static, so every instance shares the
 * same caches, queries and debug flags.
 */
public class OraActiveSessionList implements IDBCounterTask {

	static String sqlSetModule = "call /* ValvaDex3D#1 */ dbms_application_info.set_module('ValvaDex3D#',null)";

	static String sqlIndex = "select /* ValvaDex3D#2 */ statistic#,name from v$sysstat where name in ('session logical reads','physical reads','execute count','parse count (hard)','parse count (total)','opened cursors current','db block changes','session pga memory')";
	
	static int idxStat1 = 0;
	static int idxStat2 = 0;
	static int idxStat3 = 0;
	static int idxStat4 = 0;
	static int idxStat5 = 0;
	static int idxStat6 = 0;
	static int idxStat7 = 0;
	static int idxStat8 = 0;
	
	// temporary table
	// 1. create table
	// 3. insert statistic# in valvadex_ssidx
	// 4. select * from valvadex_ssidx   // debug print
	// 5. sqlActiveSession_sesstat =
	static String sesstat_idx_create =
			"create /* ValvaDex3D#2 */ global temporary table valvadex_ssidx(ss# number) on commit preserve rows";
			
	/**
	 * The %d is filled with one statistic# per insert, so eight inserts fill valvadex_ssidx.
	 */
	static String sesstat_idx_insert =
			"insert /* ValvaDex3D#2 */ into valvadex_ssidx values (%d)";
	
	static String sesstat_idx_delete =
			"delete /* ValvaDex3D#2 */ from valvadex_ssidx";
	
	static boolean use_sesstat_temptable = false;
	
	static int debugtime = 0;

	/**
	 * sid<>qcsid drops the query coordinator itself, leaving only its slave sessions.
	 */
	static String sqlPQ = "select sid,qcsid,qcinst_id from v$px_session where sid<>qcsid";

	static String sqlActiveSession;
	static String sqlActiveSession_P1;
	static String sqlActiveSession_sesstat;
	/**
	 * These three pieces build a bound IN list: a marker per sid, a separator between markers and
	 * a closing parenthesis.
	 */
	static String sqlActiveSession_sesstat_Param = "?";
	static String sqlActiveSession_sesstat_connect = ",";
	static String sqlActiveSession_sesstat_2 = ")";
	static String sqlActiveSession_sesstat_3 =
		    "select /* ValvaDex3D#5 */ sid,statistic#,value from v$sesstat v,valvadex_ssidx i\n" +
		    "where v.statistic#=i.ss#\n" +
			"and sid in (";	
	
	static String sqlActiveSession_S1;
	public static String sqlActiveSessionLast;
	/**
	 * Cleared and refilled on every cycle, so it only ever holds the current cycle's holder and PQ
	 * sids, one int parameter each.
	 */
	public static LinkedList<DaoProxy.sqlParam> holderPidParam = new LinkedList<DaoProxy.sqlParam>();

	static String sqlActiveSession2;
	static {
		sqlActiveSession2 = ")";
	}

	static int lockCount;
	static String debugStr;
	/**
	 * Lock holder sids, then PQ slave sids, collected each cycle; a sid can appear more than once.
	 */
	static LinkedList<Integer> holderPidList = new LinkedList<Integer>();
	static int pqCount;
	private long last_time = 0;

	@Override
	public void process(final DbRealCounterPack p) {

		// Milliseconds into the current hour, for example 15000 at 15 seconds past the hour.
		long today_1H = p.time % 3600000;

		
		// Metadata and housekeeping run at most once every 10 minutes (600000 ms).
		if (p.time - last_check > 10 * 60000) {
			last_check = p.time;

			// Day index shifted 15 minutes (900000 ms) ahead, so the per-day counter resets 15
			// minutes before the day boundary.
			long today = (DateUtil.now() + 900000) / 86400000;
			if (last_date != today) {
				last_date = today;
				first = 0;
			}

			// Counter names and units are sent only while first is below 3; the query log further
			// down raises first to 2, so this runs once more at the next check and then stops
			// until the day changes.
			if (first < 3) {
				first++;
				Logger.sysout("===== ora active session index send");
				DbActiveSessionPack.Oracle.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
				DbLockInfoPack.Oracle.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
				DbPqInfoPack.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
				DbSqlStatPack.Oracle.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
				// The statistic numbers and the session query text are built once per process. A
				// statistic name that is not returned leaves its index at 0.
				if (firstLoad) {
					firstLoad = false;
					inst_no = OraInfo.instanceNumber;					

					if (skip_valvadex) {
						DaoProxy.execute(sqlSetModule);
					}

					DaoProxy.read1(sqlIndex, new H2<String, ResultSet>() {
						public void process(String dummydbname, ResultSet rs) throws Exception {
							int statNo = rs.getInt(1);
							String statName = rs.getString(2);
							Logger.sysout("load sesstat name : " + statName);
							if (statName.equals("session logical reads"))
								idxStat1 = statNo;
							else if (statName.equals("physical reads"))
								idxStat2 = statNo;
							else if (statName.equals("execute count"))
								idxStat3 = statNo;
							else if (statName.equals("parse count (hard)"))
								idxStat4 = statNo;
							else if (statName.equals("parse count (total)"))
								idxStat5 = statNo;
							else if (statName.equals("opened cursors current"))
								idxStat6 = statNo;
							else if (statName.equals("db block changes"))
								idxStat7 = statNo;
							else if (statName.equals("session pga memory"))
								idxStat8 = statNo;
						}
					});
					Logger.sysout("sesstat idx : " + idxStat1 + " , " + idxStat2 + " , " + idxStat3 + " , " + idxStat4
							+ " , " + idxStat5 + " , " + idxStat6 + " , " + idxStat7 + " , " + idxStat8);
					String strConid;
					String strConTable;
					String strConWhere;
					String strplan;
					String strplan1;
					String strplan2;
					String strAddtionalColumnPlsql;
					if (isPdb) {
						strConid = "s.con_id,c.name,";
						strConTable = ",v$containers c";
						strConWhere = "and s.con_id=c.con_id(+)\n";
					} else {
						strConid = "0 as con_id,";
						strConTable = "";
						strConWhere = "";
					}
					if (OraInfo.version >= 10202) {
						strAddtionalColumnPlsql = ",plsql_entry_object_id,plsql_entry_subprogram_id,plsql_object_id,plsql_subprogram_id\n";
					} else {
						strAddtionalColumnPlsql = "";
					}
					String strAddtionalColumn;
					if (OraInfo.versionMajor >= 11) {
						strAddtionalColumn = ",port,sql_exec_start,sql_exec_id,prev_exec_start,prev_exec_id,final_blocking_session_status,final_blocking_instance,final_blocking_session\n";
					} else {
						strAddtionalColumn = "";
					}
					if (OraInfo.versionMajor >= 18) {
						// for 18c cpu info
						strAddtionalColumn = strAddtionalColumn + ",p.cpu_used\n";
					}

					strplan = "pl.plan_hash_value, pl2.plan_hash_value prev_plan_hash_value,";
					strplan1 = ",v$sql pl,v$sql pl2";
					strplan2 = "and s.sql_id=pl.sql_id(+) and s.sql_child_number = pl.child_number(+) and s.prev_sql_id=pl2.sql_id(+) and s.prev_child_number = pl2.child_number(+)\n";

					// ora_opt bit 2 picks the plan-hash form, a clear bit 1 picks the P1 form,
					// otherwise the full form. The branch at 503 must choose the same way, since
					// only the chosen string is ever built. The full form takes the eight
					// statistic numbers twice, then the column and table fragments, in that exact
					// order.
					if ((ora_opt & 2) != 0) {
						sqlActiveSession_S1 = String.format(sqlActiveSession_S1_SRC, strConid, strplan, strAddtionalColumnPlsql,
								strAddtionalColumn, strConTable, strplan1, strConWhere, strplan2);
						sqlActiveSession_sesstat = String.format(sqlActiveSession_sesstat_SRC, idxStat1, idxStat2,
								idxStat3, idxStat4, idxStat5, idxStat6, idxStat7, idxStat8);
					} else if ((ora_opt & 1) == 0) {
						sqlActiveSession_P1 = String.format(sqlActiveSession_P1_SRC, strConid, strAddtionalColumnPlsql,
								strAddtionalColumn, strConTable, strConWhere);
						sqlActiveSession_sesstat = String.format(sqlActiveSession_sesstat_SRC, idxStat1, idxStat2,
								idxStat3, idxStat4, idxStat5, idxStat6, idxStat7, idxStat8);
					} else {
						sqlActiveSession = String.format(sqlActiveSession_SRC, idxStat1, idxStat2, idxStat3, idxStat4,
								idxStat5, idxStat6, idxStat7, idxStat8, idxStat1, idxStat2, idxStat3, idxStat4,
								idxStat5, idxStat6, idxStat7, idxStat8, strConid, strAddtionalColumnPlsql,
								strAddtionalColumn, strConTable, strConWhere);
					}

					if (use_sesstat_temptable) {
						int error = DaoProxy.execute(sesstat_idx_create);
						// 955 is reported as an existing table; its old rows are deleted and
						// reused. Any result other than 955 or 1 turns the temp-table path off.
						if (error == 955) {
							Logger.sysout("valvadex_ssidx table already exists.");
							DaoProxy.execute(sesstat_idx_delete);
						} else if (error != 1) { // error
							use_sesstat_temptable = false;
						}
						if (use_sesstat_temptable) {
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat1));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat2));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat3));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat4));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat5));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat6));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat7));
							DaoProxy.execute(String.format(sesstat_idx_insert, idxStat8));
							DaoProxy.read1("select * from valvadex_ssidx", new H2<String, ResultSet>() {
								public void process(String dummydbname, ResultSet rs) throws Exception {
									int idx = rs.getInt(1);
									Logger.sysout("sesstat_idx in valvadex_ssidx: " + idx);
								}
							});

							// modify sql
							sqlActiveSession_sesstat = sqlActiveSession_sesstat_3; // temporary table version
							// Reset the IN-list pieces so they match the temp-table query, which
							// ends with "sid in (".
							sqlActiveSession_sesstat_Param = "?";
							sqlActiveSession_sesstat_connect = ",";
							sqlActiveSession_sesstat_2 = ")";
						}
					}
				}
			}

			// Every 6th 10-minute check, so about hourly, the cache sizes are logged.
			if ((ora_opt & 2) != 0) {
				sqlIdHashMapCheckCnt++;
				if (sqlIdHashMapCheckCnt >= 6) {
					sqlIdHashMapCheckCnt = 0;
					Logger.sysout("sqlIdHashMap count: " + sqlIdHashMap.size());
					if ((ora_opt & 4) != 0) {
						Logger.sysout("sqlIdParamMap count: " + sqlIdParamMap.size());
					}
				}
			}
		}

		// The caches reset once within the first 20 seconds of an hour, and re-arm only on a call
		// made 20 to 30 seconds past the hour. An hour with no call in that window skips its next
		// reset.
		if (today_1H <= 30000) {
			if (today_1H <= 20000) {
				if (do_reset) {
					do_reset = false;
					TraceSQL.resetText();
					Logger.sysout("===== TraceSQL.resetText()");

					if ((ora_opt & 2) != 0) {
						Logger.sysout("sqlIdHashMap clear.  Count: " + sqlIdHashMap.size());
						sqlIdHashMap.clear();
						sqlIdPlanHashMap.clear();
						if ((ora_opt & 4) != 0) {
							Logger.sysout("sqlIdParamMap clear.  Count: " + sqlIdParamMap.size());
							sqlIdParamMap.clear();
						}
					}
				}
			} else {
				do_reset = true;
			}
		}

		// Seconds since the previous lock pass; last_time is only updated inside the lock block
		// below.
		long intervalTime = (p.time - last_time) / 1000;
		String strTime = "";

		// do lock
		if (lock_opt) {
			TagCountPack tc_lock = new TagCountPack();
			tc_lock.time = p.time;
			tc_lock.category = "db_oracle_lockinfo";
			tc_lock.putTag("oname", DbInfo.oname);

			ListValue tc_inst_no = new ListValue();
			ListValue tc_lock_type = new ListValue();
			ListValue tc_waiter_sid = new ListValue();
			ListValue tc_waiter_mode = new ListValue();
			ListValue tc_holder_sid = new ListValue();
			ListValue tc_holder_mode = new ListValue();
			ListValue tc_id1 = new ListValue();
			ListValue tc_id2 = new ListValue();

			DbLockInfoPack lockInfoPack = new DbLockInfoPack();
			lockInfoPack.time = p.time;
			lockInfoPack.oid = p.oid;
			lockInfoPack.pcode = p.pcode;

			last_time = p.time;

			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");

			strTime = sdfDate.format(p.time);

			lockCount = 0;
			holderPidList.clear();
			// Once debug timing has run more than 20 cycles, every debug flag is turned off and
			// the rest of this block is skipped. Later checks in this cycle then take the
			// non-debug paths.
			lockDebug: {
				if (debugbeginend2) {
					debugStr = "Lock(" + inst_no + "): ";
					// timing
					if (debugtiming2) {
						if (debugtimingperiod > 0) {
							if (debugtimingperiod++ > 20) {
								// timing period over: turn all debug output off
								debugbeginend = false;
								debugbeginend2 = false;
								debugtiming = false;
								debugtiming2 = false;
								debugdetail = false;
								break lockDebug;
							}
						}
						timeElapse = System.currentTimeMillis();
					}

					if (debugbeginend) {
						Logger.printlnf("WA904", "OraActive Session lock begin");
					}
				} else
					debugStr = "[" + strTime + "] Lock(" + inst_no + "): ";
			}
			{ // sql - lock
				DaoProxy.read1(sqlLock, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						IntMapValue row = new IntMapValue();
						int waiter_pid = rs.getInt(2);
						int holder_pid = rs.getInt(4);

						// The holder is recorded before any checks, so its sessions are also
						// pulled into the session query below.
						holderPidList.add(holder_pid);
						debugStr += (rs.getString(1) + ":" + waiter_pid + ":" + holder_pid + ", ");
						String lock_type = rs.getString(1);
						// A null lock type is stored as "" so every column list keeps one entry
						// per row.
						if (lock_type == null)
							lock_type = "";

						row.put(DbLockInfoPack.Oracle.inst_no, inst_no);
						row.put(DbLockInfoPack.Oracle.lock_type, lock_type);
						row.put(DbLockInfoPack.Oracle.waiter_pid, waiter_pid);
						row.put(DbLockInfoPack.Oracle.waiter_mode, rs.getByte(3));
						row.put(DbLockInfoPack.Oracle.holder_pid, holder_pid);
						row.put(DbLockInfoPack.Oracle.holder_mode, rs.getByte(5));
						row.put(DbLockInfoPack.Oracle.id1, rs.getInt(6));
						row.put(DbLockInfoPack.Oracle.id2, rs.getInt(7));

						// The pack row and the eight parallel lists must grow together so index i
						// describes the same lock in each.
						lockInfoPack.add("", row);
						tc_inst_no.add(inst_no);
						tc_lock_type.add(lock_type);
						tc_waiter_sid.add(waiter_pid);
						tc_waiter_mode.add(rs.getByte(3));
						tc_holder_sid.add(holder_pid);
						tc_holder_mode.add(rs.getByte(5));
						tc_id1.add(rs.getInt(6));
						tc_id2.add(rs.getInt(7));

						lockCount++;
					}
				});

			}

			tc_lock.put("inst_no", tc_inst_no);
			tc_lock.put("lock_type", tc_lock_type);
			tc_lock.put("waiter_sid", tc_waiter_sid);
			tc_lock.put("waiter_mode", tc_waiter_mode);
			tc_lock.put("holder_sid", tc_holder_sid);
			tc_lock.put("holder_mode", tc_holder_mode);
			tc_lock.put("id1", tc_id1);
			tc_lock.put("id2", tc_id2);

			if (debugbeginend2) {
				if (debugtiming2)
					timeElapse = System.currentTimeMillis() - timeElapse;
				Logger.printlnf("WA905",
						"OraActive Session lock end : " + debugStr + (debugtiming2 ? "  elapse: " + timeElapse : ""));
			}

			// Lock packs go out only when at least one row came back; the counter below is set
			// either way.
			if (lockCount > 0) {
				if (!debugbeginend2)
					Logger.sysout(debugStr);
				DataPackSender.send(lockInfoPack);
				DataPackSender.send(tc_lock);
			}

		}
		p.put("", DbRealCounterPack.Oracle.lock_wait_sessions, lockCount);

		// pq - sid
		DbPqInfoPack pqInfoPack = new DbPqInfoPack();
		pqInfoPack.time = p.time;
		pqInfoPack.oid = p.oid;
		pqInfoPack.pcode = p.pcode;

		TagCountPack tc_pq = new TagCountPack();

		tc_pq.time = p.time;
		tc_pq.category = "db_oracle_pq_tree";
		tc_pq.putTag("oname", DbInfo.oname);
		tc_pq.putTag("_no_5m_hour_", 0L);
		ListValue tc_pq_sid = new ListValue();
		ListValue tc_pq_qcsid = new ListValue();
		ListValue tc_pq_qcinst_id = new ListValue();

		pqCount = 0;
		debugStr = "PQInfo : ";
		if (debugbeginend) {
			Logger.printlnf("WA904", "OraActive Session PQ begin");
			if (debugtiming)
				timeElapse = System.currentTimeMillis();
		}
		{ // sql - pq
			DaoProxy.read1(sqlPQ, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();

					int sid = rs.getInt(1);
					int qcsid = rs.getInt(2);
					// PQ slaves join the lock holders in the extra sid filter.
					holderPidList.add(sid);

					row.put(DbPqInfoPack.sid, sid);
					row.put(DbPqInfoPack.qcsid, qcsid);
					row.put(DbPqInfoPack.qcinst_id, rs.getInt(3));

					tc_pq_sid.add(sid);
					tc_pq_qcsid.add(qcsid);
					tc_pq_qcinst_id.add(rs.getInt(3));

					debugStr += (qcsid + ":" + sid + ", ");

					pqInfoPack.add("", row);
					pqCount++;
				}
			});
		}
		tc_pq.put("sid", tc_pq_sid);
		tc_pq.put("qcsid", tc_pq_qcsid);
		tc_pq.put("qcinst_id", tc_pq_qcinst_id);

		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA905",
					"OraActive Session PQ end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}

		if (pqCount > 0) {
			if (!debugbeginend)
				Logger.sysout(debugStr);
			DataPackSender.send(pqInfoPack);
			DataPackSender.send(tc_pq); // for tag count
		}
		p.put("", DbRealCounterPack.Oracle.pq_sessions, pqCount);

		Iterator<Integer> it = holderPidList.iterator();
		String holderPid = "";

		holderPidParam.clear();

		// Builds " or s.sid in (?,?)" with one int parameter per sid, for example for sids 12 and
		// 40. With no sids the filter stays empty, and sqlActiveSession2 only closes the base
		// condition.
		if (it.hasNext()) {
			holderPid = " or s.sid in (";
			for (;;) {
				holderPid += "?";
				DaoProxy.sqlParam param = new DaoProxy.sqlParam();
				param.type = 2;
				param.n = it.next();
				holderPidParam.add(param);
				if (it.hasNext()) {
					holderPid += ",";
					continue;
				}
				holderPid += ")";
				break;
			}
		}
		if ((ora_opt & 2) != 0) {
			sqlActiveSessionLast = sqlActiveSession_S1 + holderPid + sqlActiveSession2;
		} else if ((ora_opt & 1) == 0) {
			sqlActiveSessionLast = sqlActiveSession_P1 + holderPid + sqlActiveSession2;
		} else {
			sqlActiveSessionLast = sqlActiveSession + holderPid + sqlActiveSession2;
		}

		// Logs the final query text once per day, on the cycle right after the first metadata
		// send.
		if (first == 1) {
			first++;
			Logger.sysout(sqlActiveSessionLast);
		}

		DbActiveSessionPack actPack = new DbActiveSessionPack();
		actPack.time = p.time;
		actPack.oid = p.oid;
		actPack.pcode = p.pcode;

		TagCountPack tc = new TagCountPack();

		tc.time = p.time;
		tc.category = "db_oracle_active_session";
		tc.putTag("oname", DbInfo.oname);
		tc.putTag("_no_5m_hour_", 0L);
		tc.putTag("!rectype", 2L);

		debugtime = 0;
		if (debugbeginend2) {
			if (debugbeginend)
				Logger.printlnf("WA906", "OraActive Session list begin");
			debugStr = "Session: ";
			if (debugtiming2) {
				timeElapse = System.currentTimeMillis();
			}
		} else
			debugStr = "[" + strTime + "] Session: ";

		Map<String, Integer> elapse_time_map = null;

		// ORA session list 1, (session lock holder)
		getActiveSession(p.time, holderPidParam, actPack, intervalTime, true, tc, elapse_time_map);

		if (debugbeginend2) {
			if (debugtiming2)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA907",
					"OraActive Session list end : " + debugStr + (debugtiming2 ? "  elapse: " + timeElapse : ""));
		} else
			Logger.sysout(debugStr);

		DataTextAgent.getInstance().flush();
		DataPackSender.send(actPack);
		DataPackSender.send(tc);

		long lFive = DateUtil.getFiveMinUnit(p.time);
		// SQL stats go out once per new five-minute unit.
		if (lFive > lLastSqlStat) {
			lLastSqlStat = lFive;
			ndebugsqlstatcnt = 0;

			if (debugtiming) {
				timeElapse = System.currentTimeMillis();
			}

			// Keys are taken before the sends so all six stat kinds report the same SQL set.
			String[] keyNames1 = sqlStatsMap.keyArray();
			send(keyNames1, (short) 1, 'B', p.time);
			send(keyNames1, (short) 2, 'U', p.time);
			send(keyNames1, (short) 3, 'H', p.time);
			send(keyNames1, (short) 4, 'P', p.time);
			send(keyNames1, (short) 5, 'M', p.time);
			send(keyNames1, (short) 6, 'O', p.time);
			send_TC(p.time);
			
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.sysout("===== Sql Stat: cnt (" + ndebugsqlstatcnt + ")  time : " + p.time
					+ (debugtiming ? "  elapse: " + timeElapse : ""));	
			
			// The two stat maps alternate. The newly active one is cleared so the next five
			// minutes start empty, while the one just sent is left untouched until its next turn.
			if (sqlStatsMapIdx == 0) {
				sqlStatsMapIdx = 1;
				sqlStatsMap = sqlStatsMap1;
			} else {
				sqlStatsMapIdx = 0;
				sqlStatsMap = sqlStatsMap0;				
			}
			sqlStatsMap.clear();

			sshKeyMap.clear();
		}

	}

	private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<SqlStatSSHKey, SqlStat>();

	/**
	 * create supplies an empty SqlStats for a key not yet present; sqlStatsMap1 below does the
	 * same.
	 */
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap0 = new StringKeyLinkedMap<SqlStats>() {
		@Override
		public SqlStats create(String keyname) {
			return new SqlStats();
		}
	};

	private static StringKeyLinkedMap<SqlStats> sqlStatsMap1 = new StringKeyLinkedMap<SqlStats>() {
		@Override
		public SqlStats create(String keyname) {
			return new SqlStats();
		}
	};
	private static StringKeyLinkedMap<SqlStats> sqlStatsMap = sqlStatsMap0;
	/**
	 * This index is per instance while the maps it switches are static.
	 */
	private int sqlStatsMapIdx = 0;

	/**
	 * The sql id caches are cleared in the hourly reset when ora_opt bit 2 is set.
	 */
	private static StringKeyLinkedMap<Integer> sqlIdHashMap = new StringKeyLinkedMap<Integer>();
	private static int sqlIdHashMapCheckCnt = 0;

	private static StringKeyLinkedMap<Long> sqlIdPlanHashMap = new StringKeyLinkedMap<Long>();
	private static StringKeyLinkedMap<String> sqlIdParamMap = new StringKeyLinkedMap<String>();
	private static long lLastSqlStat = 0;
	private static int ndebugsqlstatcnt = 0;

	private static boolean firstLoad = true;
	private static int first = 0;
	private static long last_check = 0;
	private static long last_date = 0;
	private static boolean isPdb = false;
	private static int inst_no = 1;

	private static boolean skip_valvadex = false;

	private static boolean debugbeginend = false;
	private static boolean debugbeginend2 = false;

	private static boolean debugdetail = false;
	private static boolean debugtiming = false;
	private static boolean debugtiming2 = false;
	private static long timeElapse;

	private static int debugtimingperiod = 0;

	private static boolean lock_opt = true;

	static private boolean do_reset = true;
	static private int ora_opt = 0;

}
