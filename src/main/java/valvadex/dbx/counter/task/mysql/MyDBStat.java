/*
 * Collects MySQL global status values into a DbRealCounterPack on each process call. Cumulative
 * counters become per-interval deltas, while gauges pass through unchanged. The constructor builds
 * statCurrMap, a table of flags keyed by hashed name, from the fixed name arrays and from
 * configuration. sendIndexName reads status once to register counter names, mark non-long values
 * and build the status query that process reuses. process re-runs sendIndexName once per day,
 * reads status, derives writes, active sessions and Galera replication delay, and adds the
 * optional variables, history length and active transaction counts.
 */
package valvadex.dbx.counter.task.mysql;

import java.sql.ResultSet;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.Script;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.dbx.trace.ParsedSql;
import valvadex.dbx.trace.TraceSQL;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

/**
 * Every field that holds working state is static, so all instances share the same baselines, flags
 * and query text.
 */
public class MyDBStat implements IDBCounterTask {

	/**
	 * sendIndexName appends a where clause to this base query unless the configured stat list is
	 * 'ALL'.
	 */
	private static String sql_stat = "show /* ValvaDex6D#1 */ global status";
	/**
	 * Status query used by process. It stays null until sendIndexName assigns it, which the first
	 * process call does because last_check starts at 0.
	 */
	private static String sql;
	/**
	 * The constructor fills the %s placeholder with the quoted variables_metric list, so after
	 * construction this holds a complete query.
	 */
	private static String sql_variables = "show /* ValvaDex6D#2 */ global variables where variable_name in (%s)";
	private static String sql_trx_rseg_history_len = "SELECT COUNT AS trx_rseg_history_len "
		+ "FROM INFORMATION_SCHEMA.INNODB_METRICS WHERE NAME='trx_rseg_history_len'";
	private static String sql_active_transactions = "SELECT COUNT(1) AS active_transactions FROM INFORMATION_SCHEMA.INNODB_TRX";

	/**
	 * Status values sent as current values instead of deltas
	 */
	static String[] currentValueIndex = new String[] { "Threads_connected", "Threads_running", "Threads_cached",
			"Innodb_row_lock_current_waits", "Uptime", "Uptime_since_flush_status",
			"Open_files", "Open_streams", "Open_table_definitions", "Open_tables",
			"Innodb_page_size",
			"Innodb_buffer_pool_pages_data", "Innodb_buffer_pool_bytes_data",
			"Innodb_buffer_pool_pages_dirty", "Innodb_buffer_pool_bytes_dirty",
			"Innodb_buffer_pool_pages_free", "Innodb_buffer_pool_pages_misc", "Innodb_buffer_pool_pages_total" };

	/**
	 * Galera-only gauges. The constructor gives them flag 1 only when MyInfo.isGalera is 1.
	 */
	static String[] currentValueIndexGalera = new String[] { "wsrep_apply_oooe", "wsrep_apply_oool",
			"wsrep_apply_window", "wsrep_causal_reads", "wsrep_cert_deps_distance",
			"wsrep_cert_index_size", "wsrep_cert_interval", "wsrep_cluster_conf_id",
			"wsrep_cluster_size", "wsrep_cluster_weight",
			"wsrep_commit_oooe", "wsrep_commit_oool", "wsrep_commit_window", "wsrep_desync_count",
			"wsrep_local_index", "wsrep_local_recv_queue", "wsrep_local_recv_queue_avg",
			"wsrep_local_recv_queue_max", "wsrep_local_recv_queue_min", "wsrep_local_replays",
			"wsrep_local_send_queue", "wsrep_local_send_queue_avg",
			"wsrep_local_send_queue_max", "wsrep_local_send_queue_min", "wsrep_local_state",
			"wsrep_open_connections", "wsrep_open_transactions", "wsrep_protocol_version", "wsrep_thread_count" };
	/**
	 * Flagged 4, so process parses the text after the last '/' instead of reading a plain number.
	 */
	static String[] currentValueIndexGaleraSpecial = new String[] { "wsrep_evs_repl_latency" };

	/**
	 * Names here would get flag 16 and be dropped by process. The array is empty, so in this file
	 * a flag of 16 comes only from sendIndexName.
	 */
	static String[] skipIndexGalera = new String[] {};

	/**
	 * Bit flags per hashed status name: 1 reports the raw value, 2 parses it as a float, 4 takes
	 * the slash-separated special value, 16 skips the row. A flag of 0 means a cumulative long
	 * counter reported as a delta.
	 */
	public static IntMapValue statCurrMap = new IntMapValue();
	/**
	 * Last raw value of each delta counter, keyed by name hash. It is the baseline for the next
	 * sample.
	 */
	static IntMapValue prevStatValue = new IntMapValue();
	/**
	 * Pack time of the last name-refresh check. A value of 0 forces a check on the next process
	 * call.
	 */
	private static long last_check = 0;
	/**
	 * Day index of the last name refresh. It is compared with the current day so that names are
	 * re-sent once per day.
	 */
	private static long last_date = 0;
	private static long replication_delay = 0;
	private static boolean isGalera = false;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	/**
	 * A value of 0 means timing logs never expire. A value of 1 starts a counter that switches
	 * begin/end logging off after 20 logged cycles.
	 */
	private static int debugtimingperiod = 0;
	private static boolean kwleeDelay = false;
	/**
	 * Position in the four-call cycle of the kwlee delay test.
	 */
	private static int kwleeDelayIdx = 0;
	/**
	 * Compared with HashUtil.hash of each status name, so the own-session correction applies only
	 * if this key equals the hash of Threads_running.
	 */
	private static int threadRunningHash = 0;
	/**
	 * Copied from DbInfo.skip_sidL on each cycle. When it is positive, one running thread is
	 * subtracted as the "sub session itself".
	 */
	private static long skip_sid = 0;
	/**
	 * Limits full exception text for unreadable long values to once per minute of pack time.
	 */
	private static long lastExceptionTime = 0;
	private static String whereVariable = "";
	private static boolean trx_rseg_history_len = false;
	private static boolean collect_variables_metric = false;
	private static boolean active_transactions = false;

	/**
	 * Looks up the script keys for the configured dbms and logs them separated by spaces.
	 */
	String[] getScriptList() {
		String dbms = Configure.getInstance().dbms;
		String[] scripts = Script.getInstance().getSqlKeys(dbms);
		String scriptStr = "";
		for (int i = 0; i < scripts.length; i++) {
			scriptStr += (scripts[i] + " ");
		}
		Logger.sysout("========== scripts : " + scriptStr);

		return scripts;
	}

	String getScriptSQL(String scriptName) {
		String dbms = Configure.getInstance().dbms;
		String sql = Script.getInstance().getSql(dbms, scriptName, null);
		Logger.sysout("=================== scripts ================ : " + scriptName + " : " + sql);
		return sql;
	}

	/**
	 * The result holds one list per column. The method logs the column names, then each row by
	 * reading index j from every list. The row count comes from the first list, so at least one
	 * column is required.
	 */
	MapValue executeScript(String scriptName) {
		MapValue result = DaoProxy.getScriptResult(scriptName, null, 100);

		String[] keys = result.keyArray();
		String strRow = "";
		ListValue[] listLs = new ListValue[keys.length];
		// make key names line
		for (int i = 0; i < keys.length; i++) {
			strRow += keys[i] + "  ";
			listLs[i] = result.getList(keys[i]);
		}
		Logger.sysout(strRow);
		// process rows
		for (int j = 0; j < listLs[0].size(); j++) {
			strRow = "";
			for (int i = 0; i < keys.length; i++) {
				strRow += listLs[i].getString(j) + "  ";
			}
			Logger.sysout(strRow);
		}
		return result;
	}

	/**
	 * Builds the shared flag table, the debug switches, the variables query and the option
	 * switches from Configure.
	 */
	public MyDBStat() {

		// isGalera is static and is only ever set true here, so one Galera construction affects
		// all later instances.
		if (MyInfo.isGalera == 1) {
			isGalera = true;
		}

		// Gauges get flag 1 so process reports them as read instead of as deltas.
		for (int i = 0; i < currentValueIndex.length; i++) {
			int currHash = HashUtil.hash(currentValueIndex[i]);
			statCurrMap.put(currHash, 1);
		}
		if (isGalera) {
			for (int i = 0; i < currentValueIndexGalera.length; i++) {
				int currHash = HashUtil.hash(currentValueIndexGalera[i]);
				statCurrMap.put(currHash, 1);
			}
			for (int i = 0; i < currentValueIndexGaleraSpecial.length; i++) {
				int currHash = HashUtil.hash(currentValueIndexGaleraSpecial[i]);
				statCurrMap.put(currHash, 4);
			}
			for (int i = 0; i < skipIndexGalera.length; i++) {
				int currHash = HashUtil.hash(skipIndexGalera[i]);
				statCurrMap.put(currHash, 16);
			}
		}
		Configure conf = Configure.getInstance();

		// Each debug bit is tested on its own, so several modes can be set at once.
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		// Timing implies begin/end logging. The one-minute variant also starts the period counter
		// that later switches both off.
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

		threadRunningHash = DbRealCounterPack.Mysql.threads_running;

		// variables_metric conf 설정.
		if (conf.variables_metric.isEmpty() == false) {
			// For example, "a,b" builds 'a','b' and a single "a" builds 'a'. Both paths give the
			// same quoted, comma-joined format.
			String[] variables = conf.variables_metric.split(",");

			if (variables.length == 1) {
				whereVariable = "'" + variables[0] + "'";
			} else {
				boolean first = true;
				for (String variable : variables) {
					if (first == false)
						whereVariable += ",";
					whereVariable += "'";
					whereVariable += variable;
					whereVariable += "'";
					first = false;
				}
			}

			Logger.sysout("variables_metric: " + whereVariable);
		} else {
			// An empty setting becomes '' so that the formatted IN clause is still complete.
			whereVariable = "''";
		}
		// The result overwrites the static template, so the placeholder is filled here.
		sql_variables = String.format(sql_variables, whereVariable);

		if (conf.trx_rseg_history_len == true) {
			trx_rseg_history_len = true;
		}

		if (conf.collect_variables_metric == true) {
			collect_variables_metric = true;
		}

		if (conf.active_transactions == true) {
			active_transactions = true;
		}
		// kwlee=delay turns on the sleep cycle at the end of process.
		if ("delay".equals(conf.getValue("kwlee", ""))) {
			kwleeDelay = true;
		}
	}

	/**
	 * Registers a counter name under its key, and the unit only when one is given.
	 */
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null) {
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
		}
	}

	/**
	 * Builds the status query from the stat setting, registers every returned name, and records
	 * float or non-numeric types in statCurrMap before process reads values.
	 */
	public void sendIndexName() {
		// prepare
		String strIndexNames = LoadIndexNames();
		// 'ALL' is what LoadIndexNames returns for the default stat setting, so the whole status
		// table is read.
		if (strIndexNames.equals("'ALL'")) {
			sql = sql_stat;
		} else {
			sql = sql_stat + " where variable_name in (" + strIndexNames + ")";
		}
		Logger.sysout("MySQL DBStat sql: " + sql);

		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {

				String name = rs.getString(1);
				int statHash = HashUtil.hash(name);
				String value = rs.getString(2);
				int valueType = 1; // 1:long 2:float 16:non-numeric (String ..)
				// Type detection: "42" stays 1, "0.5" fails the long parse and becomes 2, "ON"
				// fails both parses and becomes 16.
				try {
					// check the long
					Long.parseLong(value);
				} catch (NumberFormatException nfe) {
					valueType = 2;
				}

				if (valueType == 2) {
					try {
						// check the Float
						Float.parseFloat(value);
					} catch (NumberFormatException nfe) {
						valueType = 16;
					}
				}

				if (valueType != 1) {
					if (valueType == 2) {
						Logger.sysout("sendIndexName: Not long value index. " + name + " : " + value);
					}
					// Type bits are ORed into any flag from the constructor, so a float gauge
					// becomes 3 and is reported as a raw float. A non-numeric name with no prior
					// flag becomes exactly 16, which process skips.
					valueType |= statCurrMap.getInt(statHash);
					statCurrMap.put(statHash, valueType);
				}
				// Every row's name is registered, whether numeric or not.
				sendCounter(statHash, name, null);
			}
		});
		// Also registers the fixed derived counters that DbRealCounterPack.Mysql supplies.
		DbRealCounterPack.Mysql.send(new H3<Integer, String, String>() {
			public void process(Integer key, String name, String unit) {
				DataTextAgent.DB_COUNTER_NAME.add(key, name);
				if (unit != null) {
					DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}
			}
		});

	}

	/**
	 * Clearing both markers makes the next process call refresh the names and rebuild sql.
	 */
	public void init() {
		last_check = 0;
		last_date = 0;
	}

	/**
	 * Tag packs are not handled by this task.
	 */
	public void process(TagCountPack p) {
	}

	/**
	 * Fills p with one entry per status row, then derived and optional values. The pack time
	 * drives the refresh checks and the exception-log limit.
	 */
	public void process(final DbRealCounterPack p) {

		// Checks at most every 600000 ms of pack time. A refresh happens only when a check sees a
		// new day, so a day change can wait up to ten minutes.
		if ((p.time - last_check) > (60000 * 10)) {
			last_check = p.time;
			// Dividing the milliseconds from DateUtil.now() by 86400000 gives a whole-day index,
			// and any new index triggers one refresh.
			long today = DateUtil.now() / 86400000L;
			if (last_date != today) {
				sendIndexName();
				last_date = today;
				String strKwlee = Configure.getInstance().getValue("kwlee", "off");
				if ("on".equals(strKwlee)) {
					TestSql();
				}
			}
		}

		skip_sid = DbInfo.skip_sidL;

		if (debugbeginend) {
			if (debugtiming) {
				// With period 1, the post-increment compares 1 through 20 and logs. When it
				// compares 21, logging is switched off, so 20 cycles are timed.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "MyDBStat query begin");
				}
			} else {
				Logger.printlnf("WA902", "MyDBStat query begin");
			}
		}

		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {

				String name = rs.getString(1);
				int statHash = HashUtil.hash(name);
				int currFlag = statCurrMap.getInt(statHash);
				// Exactly 16 marks a non-numeric value, and that row is left out of the pack.
				if (currFlag == 16) {
					return;
				}

				if ((currFlag & 2) == 2) {// float
					float valueFloat = rs.getFloat(2);

					float deltaFloat;
					// Flag 1 together with 2 means a float gauge sent as read.
					if ((currFlag & 1) == 1) {
						deltaFloat = valueFloat;
					} else {
						float prevValue = prevStatValue.getFloat(statHash);
						// As with longs, a missing baseline yields 0, so the first float sample
						// reports no change.
						if (!prevStatValue.containsKey(statHash)) {
							deltaFloat = 0;
						} else {
							deltaFloat = valueFloat - prevValue;
						}
						prevStatValue.put(statHash, valueFloat);
					}
					p.put("", statHash, deltaFloat);
				} else if ((currFlag & 4) == 4) {
					// wsrep_evs_repl_latency; // special case
					String value = rs.getString(2);
					// With no '/', lastIndexOf gives -1 and the whole text is parsed. For example,
					// "1/2/3" yields 3.
					int idx = value.lastIndexOf('/');
					value = value.substring(idx + 1);
					long valueLong = Long.parseLong(value);
					p.put("", statHash, valueLong);
				} else {
					long valueLong;
					try {
						valueLong = rs.getLong(2);
					} catch (Exception e) {
						// The full exception text is logged at most once per 60000 ms of pack
						// time; otherwise only the name is logged.
						if ((p.time - lastExceptionTime) > (60000)) {
							lastExceptionTime = p.time;
							Logger.sysout(Logger.exception + "MyDBStat stat value (" + name + "): " + e);
						} else {
							Logger.sysout(Logger.exception + "MyDBStat stat value (" + name + ")");
						}
						// The 0 is also stored as the baseline.
						valueLong = 0;
					}
					long delta;
					if ((currFlag & 1) == 1) {
						delta = valueLong;
						// For example, 5 running threads with skip_sid set report 4. A reading of
						// 0 stays 0 because of the delta >= 1 test.
						if (skip_sid > 0 && statHash == threadRunningHash && delta >= 1) {
							// sub session itself
							delta -= 1;
						}
					} else {
						long prevValue = prevStatValue.getLong(statHash);
						// A missing baseline, as on the first sample, gives delta 0 rather than the
						// full cumulative value. For example, prev 100 and now 130 gives 30.
						if (!prevStatValue.containsKey(statHash)) {
							delta = 0;
						} else {
							delta = (valueLong - prevValue);
						}
						if (skip_sid > 0 && statHash == threadRunningHash && delta >= 1) {
							// sub session itself
							delta -= 1;
						}
						prevStatValue.put(statHash, valueLong);
					}
					p.put("", statHash, delta);
				}
			}
		});

		// Elapsed time is only meaningful when debugtiming was true at the begin step. The logged
		// values are the pack's deltas or gauges, not raw status.
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903",
					"MyDBStat query end : Innodb_buffer_pool_read_requests: "
							+ p.getInt("", HashUtil.hash("Innodb_buffer_pool_read_requests")) + ", Threads_running: "
							+ p.getInt("", threadRunningHash) + ", Questions: "
							+ p.getInt("", HashUtil.hash("Questions")) + ", Bytes_sent: "
							+ p.getInt("", HashUtil.hash("Bytes_sent"))
							+ (debugtiming ? "  elapse: " + timeElapse : ""));
		}

		// Writes
		long writes = p.getLong("", HashUtil.hash("Com_insert"));
		// Sums the per-interval deltas, for example Com_insert 10, Com_update 5 and Com_delete 2
		// give 17.
		writes += p.getLong("", HashUtil.hash("Com_update"));
		writes += p.getLong("", HashUtil.hash("Com_delete"));
		p.put("", DbRealCounterPack.Mysql.writes, writes);

		// The same sum over the InnoDB row counters, stored under its own key.
		writes = p.getLong("", HashUtil.hash("Innodb_rows_inserted"));
		writes += p.getLong("", HashUtil.hash("Innodb_rows_updated"));
		writes += p.getLong("", HashUtil.hash("Innodb_rows_deleted"));
		p.put("", DbRealCounterPack.Mysql.innodb_rows_writes, writes);

		// replication_delay
		if (isGalera) {
			// For Galera, delay is the sum of the current receive and send queue lengths, both
			// flagged as gauges.
			replication_delay = p.getLong("", HashUtil.hash("wsrep_local_recv_queue"));
			replication_delay += p.getLong("", HashUtil.hash("wsrep_local_send_queue"));
			p.put("", DbRealCounterPack.Mysql.replication_delay, replication_delay);
		}

		// Copies the Threads_running value already in the pack, including the own-session
		// correction.
		p.put("", DbRealCounterPack.Mysql.active_sessions, p.getLong("", threadRunningHash));
		p.put("", DbRealCounterPack.max_connections, MyInfo.maxConnections);

		// variables_metric 수집.
		if (collect_variables_metric == true) {
			// Sends one TagCountPack per variable row straight away instead of adding it to p.
			// Values stay as text.
			DaoProxy.read1(sql_variables, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String variable_name = rs.getString(1);
					String value = rs.getString(2);

					TagCountPack tc = new TagCountPack();
					tc.category = "db_mysql_variables";
					tc.time = p.time;
					tc.putTag("_no_5m_hour_", "");
					tc.putTag("oname", DbInfo.oname);
					tc.put("variable_name", variable_name);
					tc.put("value", value);

					DataPackSender.send(tc);
				}
			});
		}

		// trx_rseg_history_len option
		if (MyInfo.version > 50700 && trx_rseg_history_len == true) {
			// Runs only when MyInfo.version exceeds 50700 and the option is on. The count in the
			// single row is stored under its own key.
			DaoProxy.read1(sql_trx_rseg_history_len, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {

					long value = rs.getLong(1);

					p.put("", DbRealCounterPack.Mysql.trx_rseg_history_len, value);
				}
			});
		}

		// active_transactions option
		if (active_transactions && MyInfo.version > 50500) {
			// Counts the rows of INNODB_TRX when the option is on and MyInfo.version exceeds
			// 50500.
			DaoProxy.read1(sql_active_transactions, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					long value = rs.getLong(1);

					p.put("", DbRealCounterPack.Mysql.active_transactions, value);
				}
			});
		}

		// 12,000 / 6,000 mils
		if (kwleeDelay) {
			// Calls 1 and 2 do not sleep, call 3 sleeps 12000 ms, and call 4 sleeps 6000 ms and
			// resets. The sleep blocks the thread running process.
			int ndelay = 0;
			kwleeDelayIdx++;
			if (kwleeDelayIdx == 3) {
				ndelay = 12000;
			} else if (kwleeDelayIdx == 4) {
				ndelay = 6000;
				kwleeDelayIdx = 0; // restart
			}
			if (ndelay > 0) {
				try {
					Thread.sleep(ndelay);
					Logger.sysout("MyDBStat delay test (kwlee=delay). delay(" + ndelay + ")");

				} catch (Exception e) {
					Logger.sysout("MyDBStat delay test (kwlee=delay) error.");
				}
			}
		}

	}

	/**
	 * For example, stat=Uptime,Questions,Uptime returns 'Uptime','Questions' and logs the
	 * duplicate. The default returns 'ALL'. Tokens are quoted exactly as given, including any
	 * spaces.
	 */
	public static String LoadIndexNames() {
		Logger.sysout("LoadIndex");
		String statIndex = Configure.getInstance().getValue("stat", "ALL");

		StringTokenizer tokStat = new StringTokenizer(statIndex, ",", false);
		String token;
		MapValue mapDupCheck = new MapValue();
		String strIndexNames = "";
		while (tokStat.hasMoreElements()) {
			token = tokStat.nextToken();
			if (mapDupCheck.containsKey(token)) {
				Logger.sysout("[MyDBStat] DUP stat in conf : " + token);
				continue;
			}
			if (strIndexNames.isEmpty() == false) {
				strIndexNames += ",";
			}
			mapDupCheck.put(token, 1);
			strIndexNames += "'";
			strIndexNames += token;
			strIndexNames += "'";
		}
		Logger.sysout(strIndexNames);
		return strIndexNames;
	}
	
	/**
	 * Logs a fixed procedure text together with the hash and parameters that
	 * TraceSQL.escapeLiteral derives from it. process calls it on a daily refresh when kwlee is
	 * "on".
	 */
	public void TestSql() {
		
		String sqlX = "CREATE OR REPLACE PROCEDURE sample_schema.boa_home_selmywritecount(v_companyid IN numeric DEFAULT NULL::numeric, v_searchstartdate IN character DEFAULT NULL::bpchar, v_searchenddate IN character DEFAULT NULL::bpchar, v_searchkey IN character varying DEFAULT NULL::character varying, v_searchvalue IN character varying DEFAULT NULL::character varying, v_userid IN character varying DEFAULT NULL::character varying, cv_1 IN OUT refcursor) AS   \r\n"
				+ "    v_StrSql VARCHAR2(4000) := '';    \r\n"
				+ "    v_SubQry NVARCHAR2(1000) := '';        \r\n"
				+ "    v_searchQry NVARCHAR2(400) := v_SearchValue;\r\n"
				+ "   \r\n"
				+ "    v_iCompanyID NVARCHAR2(20) := '';\r\n"
				+ "    v_iUserID NVARCHAR2(20) := '';        \r\n"
				+ "     \r\n"
				+ "BEGIN    \r\n"
				+ "\r\n"
				+ "    SELECT CAST(v_CompanyID AS NVARCHAR2(20)) INTO v_iCompanyID FROM DUAL;\r\n"
				+ "    SELECT CAST(v_UserID AS NVARCHAR2(20)) INTO v_iUserID FROM DUAL;\r\n"
				+ "    \r\n"
				+ "    v_searchQry := Replace(v_searchQry, '&', '&amp;');\r\n"
				+ "    v_searchQry := Replace(v_searchQry, '\"', '&quot;');\r\n"
				+ "    v_searchQry := Replace(v_searchQry, '#', '&#35;');\r\n"
				+ "    v_searchQry := Replace(v_searchQry, '''', '&#39;');\r\n"
				+ "    v_searchQry := Replace(v_searchQry, '(', '&#40;');\r\n"
				+ "    v_searchQry := Replace(v_searchQry, ')', '&#41;');\r\n"
				+ "    v_searchQry := Replace(v_searchQry, '<', '&lt;');\r\n"
				+ "    v_searchQry := Replace(v_searchQry, '>', '&gt;');\r\n"
				+ "        \r\n"
				+ "    IF (LENGTH(LTRIM(v_SearchStartDate)) > 0AND LENGTH(LTRIM(v_SearchEndDate)) > 0)   THEN    \r\n"
				+ "     BEGIN        \r\n"
				+ "        v_SubQry := v_SubQry || ' AND (WriteDateYMD >= ''' || v_SearchStartDate || ''' and WriteDateYMD <= ''' || v_SearchEndDate || ''')  ';        \r\n"
				+ "     END;\r\n"
				+ "     END IF;\r\n"
				+ "           \r\n"
				+ "    IF (v_SearchValue != ' ') THEN        \r\n"
				+ "    BEGIN        \r\n"
				+ "        IF (v_SearchKey = 'Title') THEN\r\n"
				+ "        BEGIN                \r\n"
				+ "            v_SubQry := v_SubQry || ' AND (' || v_SearchKey || ' Like N''%' || v_searchQry || '%'' OR HeaderManyName Like N''%' || v_searchQry || '%'' )';\r\n"
				+ "        END;\r\n"
				+ "        ELSIF (v_SearchKey = 'ManyName') THEN\r\n"
				+ "        BEGIN        \r\n"
				+ "            v_SubQry := v_SubQry || ' AND ' || v_SearchKey || ' Like N''%' || v_searchQry || '%'' AND OptionAnonymity = ''0'' ';\r\n"
				+ "        END;\r\n"
				+ "        ELSE\r\n"
				+ "        BEGIN\r\n"
				+ "            v_SubQry := v_SubQry || ' AND ' || v_SearchKey || ' Like N''%' || v_searchQry || '%''';\r\n"
				+ "        END;\r\n"
				+ "        END IF;\r\n"
				+ "    END;\r\n"
				+ "    END IF;\r\n"
				+ "    \r\n"
				+ "        v_StrSql := 'Select     \r\n"
				+ "        Count(*) FROM VW_BOA_List Where CompanyID = ''' || v_iCompanyID || ''' ' || v_SubQry || '      \r\n"
				+ "         AND WriteUserID = ''' || v_UserID || '''\r\n"
				+ "        AND CategoryID \r\n"
				+ "         IN (  SELECT CategoryID FROM DP_SEARCH_BoardUser WHERE UserID = ''' || v_iUserID || ''' GROUP BY CategoryID, UserID\r\n"
				+ "        UNION  SELECT CategoryID FROM DP_BOA_AUTH WHERE OwnerID = ''0'' AND TYPE = ''G'' \r\n"
				+ "        UNION  SELECT CategoryID FROM DP_BOA_AUTH WHERE OwnerID = ''' || v_iUserID || ''' AND TYPE = ''M''  ) ';\r\n"
				+ "                                  \r\n"
				+ "        OPEN cv_1 FOR v_StrSql;    \r\n"
				+ "            \r\n"
				+ "END";
		Logger.sysout("** : " + sqlX);
		ParsedSql psql = TraceSQL.escapeLiteral(sqlX);
		Logger.sysout("hash : " + psql.sqlHash + "   param : " + psql.param);
		Logger.sysout("1 ******************************");
		
	}

	/**
	 * Left empty, so combined packs get nothing from this task.
	 */
	public void process(final DbRealCounterPack pc, final TagCountPack[] pList) {
	}

}
