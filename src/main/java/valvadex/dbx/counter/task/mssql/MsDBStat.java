/*
 * Samples SQL Server performance counters from sys.dm_os_performance_counters on each process call
 * and puts them into a DbRealCounterPack keyed by the hash of the counter name. Cumulative
 * counters become per-cycle deltas, while a listed set of gauge counters is reported as its
 * current value. Before sampling, a registration pass builds the query text and registers counter
 * names, two derived hit-ratio percentages and, on Azure, resource-stat columns with
 * DataTextAgent. It runs when more than 600000 has passed since last_check and the day number has
 * changed. The per-row callback keeps each counter's previous raw value in a static map and stores
 * the four hit-ratio deltas in static fields, which the code after the row loop divides into
 * percentages. The two-argument process also copies each value into matching tag packs under an
 * object-group-qualified name.
 */
package valvadex.dbx.counter.task.mssql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataTextAgent;
import valvadex.dbx.trace.ParsedSql;
import valvadex.dbx.trace.TraceSQL;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

public class MsDBStat implements IDBCounterTask {

	/**
	 * Holds two %s slots that String.format fills in process: the first for Log Flushes/sec and
	 * the second for Transactions/sec. Format also turns %% into a single %, so the LIKE patterns
	 * read '%Plan Cache%'. Column 1 is the counter name, 2 the instance, 3 the raw value and 4 the
	 * object name, which only the tag-pack variant reads.
	 */
	public final static String sql_stat = "SELECT rtrim(counter_name) c,rtrim(instance_name) i,cntr_value,rtrim(object_name)\n"
			+ "FROM sys.dm_os_performance_counters(NOLOCK)\n"
			+ "WHERE (counter_name='Batch Requests/sec')\n"
			+ "OR (counter_name='Buffer Cache Hit Ratio')\n"
			+ "OR (counter_name='Buffer Cache Hit Ratio Base')\n"
			+ "OR (counter_name='Cache Hit Ratio' AND instance_name='_Total' AND object_name LIKE '%%Plan Cache%%')\n"
			+ "OR (counter_name='Cache Hit Ratio Base' AND instance_name='_Total' AND object_name LIKE '%%Plan Cache%%')\n"
			+ "OR (counter_name='Cache Pages')\n"
			+ "OR (counter_name='Checkpoint pages/sec' AND instance_name='')\n"
			+ "OR (counter_name='Database Cache Memory (KB)')\n"
			+ "OR (counter_name='Database Pages' AND instance_name='')\n"
			+ "or (counter_name='Errors/sec' and instance_name='_Total')\n"
			+ "OR (counter_name='Free Memory (KB)')\n"
			+ "or (counter_name='FreeSpace Scans/sec')\n"
			+ "or (counter_name='Full Scans/sec')\n"
			+ "or (counter_name='Latch Waits/sec')\n"
			+ "OR (counter_name='Lazy Writes/sec' AND instance_name='')\n"
			+ "OR (counter_name='Lock Requests/sec' AND instance_name='_Total')\n"
			+ "OR (counter_name='Log Flushes/sec' %s)\n"
			+ "OR (counter_name='Memory Grants Outstanding' AND instance_name='')\n"
			+ "OR (counter_name='Memory Grants Pending' AND instance_name='')\n"
			+ "OR (counter_name='Number of Deadlocks/sec' AND instance_name='_Total')\n"
			+ "OR (counter_name='Page Life Expectancy' AND instance_name='')\n"
			+ "or (counter_name='Page lookups/sec')\n"
			+ "or (counter_name='Page reads/sec')\n"
			+ "or (counter_name='Page writes/sec')\n"
			+ "or (counter_name='Range Scans/sec')\n"
			+ "OR (counter_name='SQL Compilations/sec' AND instance_name='')\n"
			+ "OR (counter_name='SQL Re-Compilations/sec' AND instance_name='')\n"
			+ "OR (counter_name='Stolen Server Memory (KB)')\n"
			+ "or (counter_name='Total Latch Wait Time (ms)')\n"
			+ "OR (counter_name='Total Server Memory (KB)')\n"
			+ "or (counter_name='Transactions/sec' %s)\n"
			+ "OR (counter_name='User Connections')\n"
			+ "OR (counter_name='Free Pages' AND instance_name='')\n"
			+ "OR (counter_name='Total Pages' AND instance_name='')\n";

	// counters reported as current values instead of deltas
	static String[] currentValueIndex = { "Cache Pages",
			"Database Cache Memory (KB)", "Database pages",
			"Free Memory (KB)", "Memory Grants Outstanding",
			"Memory Grants Pending", "Stolen Server Memory (KB)",
			"Total Server Memory (KB)", "User Connections",
			"Page life expectancy" };

	/**
	 * Set of hashes of the names in currentValueIndex, each mapped to 1; the data pass tests
	 * getInt(hash) == 1 to decide between a raw value and a delta.
	 */
	static IntMapValue statCurrMap = new IntMapValue();

	/**
	 * Counters that, when multi-database stats are on, are kept per database instead of being
	 * folded into the name as name(instance).
	 */
	static String[] multiDbIndex = { "Transactions/sec", "Log Flushes/sec", };

	static IntMapValue statMultiDbMap = new IntMapValue();

	/**
	 * Names for the two derived percentages, set during registration by appending (%) to the
	 * matching counter name; the _v2 forms carry the object group prefix and are used only for tag
	 * packs.
	 */
	static String bchrPercentName;
	static String chrPercentName;
	static String bchrPercentName_v2;
	static String chrPercentName_v2;
	/**
	 * Hashes of the percentage names, computed at registration and reused every cycle as the keys
	 * the percentages are stored under.
	 */
	int statHashBchrPercent;
	int statHashChrPercent;
	long bchrPercent;
	long chrPercent;

	/**
	 * Registers a counter's display name, and its unit when one is given, under the same hash key
	 * that data rows are later stored with.
	 */
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null)
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
	}

	/**
	 * Fills the static lookup sets and sets the static debug flags from bits of the debug setting.
	 * Because the sets are static, building another instance only puts the same entries again.
	 */
	public MsDBStat() {
		Configure conf = Configure.getInstance();
		for (int i = 0; i < currentValueIndex.length; i++) {
			int currHash = HashUtil.hash(currentValueIndex[i]);
			statCurrMap.put(currHash, 1);
		}
		for (int i = 0; i < multiDbIndex.length; i++) {
			int multiHash = HashUtil.hash(multiDbIndex[i]);
			statMultiDbMap.put(multiHash, 1);
		}
		// This flag decides both the query's instance filter and the key scheme used in the data
		// pass.
		if (MsInfo.dbMulti)
			useMultiDbStat = true;
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
	}

	static String sql;
	/**
	 * Written by the Azure registration callback with each column name in turn.
	 */
	String cName = "";

	/**
	 * Last raw cntr_value per counter, keyed by the name hash or, for per-database counters, by
	 * the hash of name.instance, so each database keeps its own baseline.
	 */
	static IntMapValue prevStatValue = new IntMapValue();

	/**
	 * The four stat fields hold the latest deltas of the buffer-cache and plan-cache hit ratio
	 * counters and their bases; the statHash fields hold the row hashes that identify them,
	 * learned during registration.
	 */
	static long statBchr = 0;

	static int statHashBchr = 0;

	static long statBchrb = 0;

	static int statHashBchrb = 0;

	static long statChr = 0;

	static int statHashChr = 0;

	static long statChrb = 0;

	static int statHashChrb = 0;

	/**
	 * Zeroing both timers makes the next process call pass the interval and day checks, so it
	 * rebuilds the query and registers names again.
	 */
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
	}

	@Override
	public void process(TagCountPack pack) {
	}

	private static long last_check = 0;
	private static long last_date = 0;
	private static boolean useMultiDbStat = false;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse = 0;
	/**
	 * 0 means timing never stops; starting from 1 it counts timed cycles until it passes 20.
	 */
	private static int debugtimingperiod = 0;

	@Override
	public void process(DbRealCounterPack p) {
		// Registration is checked only when p.time has moved more than 600000 past last_check, and
		// it runs only if the day number differs from last_date.
		if ((p.time - last_check) > 600000) {
			last_check = p.time;
			// DateUtil.now() divided by 86,400,000, the milliseconds in a day, gives a day count,
			// so registration repeats at most once per day.
			long today = DateUtil.now() / (1000 * 60 * 60 * 24);
			if (last_date != today) {
				last_date = today;
				// With multi-db on, both placeholders are emptied, so Transactions/sec and Log
				// Flushes/sec come back once per instance; otherwise they are limited to the
				// _Total row.
				if (useMultiDbStat)
					sql = String.format(sql_stat, "", "");
				else
					sql = String.format(sql_stat, "AND instance_name='_Total'",
							"AND instance_name='_Total'");
				Logger.sysout("MSSQL DBStat sql: " + sql);
				// Registration pass: runs the same query and registers one display name per row,
				// appending (instance) unless the instance is empty or _Total. It also notes which
				// row hashes belong to the hit-ratio counters and their bases, using
				// case-insensitive comparison.
				DaoProxy.read1(sql, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs)
							throws Exception {
						String name = rs.getString(1);
						String instance = rs.getString(2);

						if (!"".equals(instance) && !"_Total".equals(instance))
							name = name + "(" + instance + ")";
						int statHash = HashUtil.hash(name);

						if ("buffer cache hit ratio".compareToIgnoreCase(name) == 0) {
							statHashBchr = statHash;
							bchrPercentName = name + "(%)";
						} else if ("buffer cache hit ratio base"
								.compareToIgnoreCase(name) == 0) {
							statHashBchrb = statHash;
						} else if ("cache hit ratio".compareToIgnoreCase(name) == 0) {
							statHashChr = statHash;
							chrPercentName = name + "(%)";
						} else if ("cache hit ratio base"
								.compareToIgnoreCase(name) == 0) {
							statHashChrb = statHash;
						}

						sendCounter(statHash, name, null);
					}
				});
				// The percentage counters are registered with unit %, under names taken from the
				// hit-ratio rows found above.
				statHashBchrPercent = HashUtil.hash(bchrPercentName);
				sendCounter(statHashBchrPercent, bchrPercentName, "%");
				statHashChrPercent = HashUtil.hash(chrPercentName);
				sendCounter(statHashChrPercent, chrPercentName, "%");
				Logger.sysout("RATIOS: " + statHashBchr + ", " + statHashBchrb
						+ ", " + statHashChr + ", " + statHashChrb + ", "
						+ statHashBchrPercent + ", " + statHashChrPercent);
				// On Azure, the column names of one row of sys.dm_db_resource_stats are also
				// registered as counters, but only when there is more than one column.
				if (DbInfo.dbLoc == DbInfo.DB_AZURE) {
					String sqlAzure = "select top 1 * from sys.dm_db_resource_stats";
					DaoProxy.read1(sqlAzure, new H2<String, ResultSet>() {
						public void process(String dummydbname, ResultSet rs)
								throws Exception {
							ResultSetMetaData md = rs.getMetaData();
							int n = md.getColumnCount();
							if (n > 1) {
								for (int i = 0; i < n; i++) {
									cName = md.getColumnName(i + 1);
									int azureStatHash = HashUtil.hash(cName);
									sendCounter(azureStatHash, cName, null);
								}
							}
						}
					});
				}
				// Registers the name and unit pairs supplied by DbRealCounterPack.Mssql, through a
				// callback that does the same work as sendCounter.
				DbRealCounterPack.Mssql
						.send(new H3<Integer, String, String>() {
							public void process(Integer key, String name,
									String unit) {
								DataTextAgent.DB_COUNTER_NAME.add(key, name);
								if (unit != null)
									DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
							}
						});
				// When the kwlee setting is on, logs sqlX together with the hash and parameters
				// that TraceSQL.escapeLiteral returns for it.
				String strKwlee = Configure.getInstance().getValue("kwlee",
						"off");
				if ("on".equals(strKwlee)) {
					String sqlX = "";

					Logger.sysout("** : " + sqlX);
					ParsedSql psql = TraceSQL.escapeLiteral(sqlX);
					Logger.sysout("hash : " + psql.sqlHash + "   param : "
							+ psql.param);
					Logger.sysout("1 ******************************");
				}
			}
		}
		if (debugbeginend) {
			if (debugtiming) {
				// In one-minute mode, values 1 through 20 log and time the query, incrementing
				// each cycle. At 21 both flags are cleared, so after 20 cycles all begin and end
				// logging stops.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "MsDBStat query begin");
				}
			} else
				Logger.printlnf("WA902", "MsDBStat query begin");
		}
		// Data pass: each row becomes one value in p under db "", except per-database counters,
		// which use the instance as db.
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs)
					throws Exception {

				String db = "";
				String name = rs.getString(1);
				String instance = rs.getString(2);
				long value = rs.getLong(3);
				String baseName = name;
				int statHash;
				// 0 means the baseline key is statHash itself; otherwise it is the per-database
				// key.
				int statHashPrev = 0;
				// With multi-db on, Transactions/sec for instance sales keeps
				// hash("Transactions/sec") with db sales and baseline key
				// hash("Transactions/sec.sales"). Other counters with an instance X become
				// name(X), and rows whose instance is empty or _Total use the bare name.
				if (!"".equals(instance) && !"_Total".equals(instance)) {
					if (useMultiDbStat) {
						statHash = HashUtil.hash(name);
						if (statMultiDbMap.getInt(statHash) == 1) {
							db = instance;
							statHashPrev = HashUtil.hash(name + "." + instance);
						} else {
							name = name + "(" + instance + ")";
							statHash = HashUtil.hash(name);
						}
					} else {
						name = name + "(" + instance + ")";
						statHash = HashUtil.hash(name);
					}
				} else {
					statHash = HashUtil.hash(name);
				}

				long delta;
				long prevValue = prevStatValue
						.getLong(statHashPrev == 0 ? statHash : statHashPrev);
				// With no stored previous value there is no baseline yet, so 0 is reported.
				if (!prevStatValue.containsKey(statHashPrev == 0 ? statHash : statHashPrev)) {
					p.put(db, statHash, 0L);
					delta = 0L;
				} else {
					// Gauges are looked up by the name without the instance suffix and report the
					// raw value. Other counters report the change since the last cycle, e.g. 1500
					// now and 1200 before gives 300.
					int currValue = statCurrMap.getInt(HashUtil.hash(baseName));
					if (currValue == 1) {
						delta = value;
					} else {
						delta = value - prevValue;
					}
					// A falling counter, such as 100 after 1200, would give a negative change; it
					// is reported as 0.
					if (delta < 0)
						delta = 0L;
					p.put(db, statHash, delta);

				}
				// The raw value is stored even for current-value counters, so that later cycles
				// find a baseline.
				prevStatValue.put(statHashPrev == 0 ? statHash : statHashPrev,
						value);
				// Captures the ratio and base deltas for the percentage step after the loop; if a
				// row is absent this cycle, the field keeps its previous value.
				if (statHash == statHashBchr)
					statBchr = delta;
				else if (statHash == statHashBchrb)
					statBchrb = delta;
				else if (statHash == statHashChr)
					statChr = delta;
				else if (statHash == statHashChrb)
					statChrb = delta;
			}
		});
		// Interval hit ratio as the ratio delta times 100 over the base delta, truncated and
		// capped at 100: 950 and 1000 give 95, and 999 and 1000 give 99. A base delta of 0, as on
		// a first cycle, gives 100.
		bchrPercent = (statBchrb > 0) ? Math.min(statBchr * 100 / statBchrb,
				100) : 100;
		chrPercent = (statChrb > 0) ? Math.min(statChr * 100 / statChrb, 100)
				: 100;
		p.put("", statHashBchrPercent, bchrPercent);
		p.put("", statHashChrPercent, chrPercent);

		// Logs a few values read back from p by the hashes of fixed names, plus the elapsed
		// milliseconds when timing is on.
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "MsDBStat query end : " + "Db pages: "
					+ p.getInt("", HashUtil.hash("Database pages"))+", "
					+ "User Conn: "
					+ p.getInt("", HashUtil.hash("User Connections"))+", "
					+ "SQL Compl: "
					+ p.getInt("", HashUtil.hash("SQL Compilations/sec"))+", "
					+ "Buffer cache ratio: "
					+ p.getInt("", HashUtil.hash("Buffer cache hit ratio"))+", "
					+ "Cache Ratio: "
					+ p.getInt("", HashUtil.hash("Cache Hit Ratio"))
					+ (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

	/**
	 * Same cycle as the one-argument process, but it also copies each value into the tag packs in
	 * tcList and adds the two percentages to tcList[0], so tcList needs at least one element.
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		if ((p.time - last_check) > 600000) {
			last_check = p.time;
			long today = DateUtil.now() / (1000 * 60 * 60 * 24);
			if (last_date != today) {
				last_date = today;
				if (useMultiDbStat)
					sql = String.format(sql_stat, "", "");
				else
					sql = String.format(sql_stat, "AND instance_name='_Total'",
							"AND instance_name='_Total'");
				Logger.sysout("MSSQL DBStat sql: " + sql);
				DaoProxy.read1(sql, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs)
							throws Exception {
						String name = rs.getString(1);
						String instance = rs.getString(2);

						String object_name = rs.getString(4);
						// Requires a colon in object_name and keeps the segment after the first
						// one, e.g. SQLServer:Buffer Manager gives Buffer Manager.
						object_name = object_name.split(":")[1];
						// Built before the instance suffix is added, so the _v2 percentage names
						// look like Buffer Manager.Buffer cache hit ratio(%).
						String name_tc = object_name + "." + name;

						if (!"".equals(instance) && !"_Total".equals(instance))
							name = name + "(" + instance + ")";

						int statHash = HashUtil.hash(name);

						if ("buffer cache hit ratio".compareToIgnoreCase(name) == 0) {
							statHashBchr = statHash;
							bchrPercentName_v2 = name_tc + "(%)";
							bchrPercentName = name + "(%)";
						} else if ("buffer cache hit ratio base"
								.compareToIgnoreCase(name) == 0) {
							statHashBchrb = statHash;
						} else if ("cache hit ratio".compareToIgnoreCase(name) == 0) {
							statHashChr = statHash;
							chrPercentName_v2 = name_tc + "(%)";
							chrPercentName = name + "(%)";
						} else if ("cache hit ratio base"
								.compareToIgnoreCase(name) == 0) {
							statHashChrb = statHash;
						}

						sendCounter(statHash, name, null);
					}
				});
				statHashBchrPercent = HashUtil.hash(bchrPercentName);
				sendCounter(statHashBchrPercent, bchrPercentName, "%");
				statHashChrPercent = HashUtil.hash(chrPercentName);
				sendCounter(statHashChrPercent, chrPercentName, "%");
				Logger.sysout("RATIOS: " + statHashBchr + ", " + statHashBchrb
						+ ", " + statHashChr + ", " + statHashChrb + ", "
						+ statHashBchrPercent + ", " + statHashChrPercent);
				if (DbInfo.dbLoc == DbInfo.DB_AZURE) {
					String sqlAzure = "select top 1 * from sys.dm_db_resource_stats";
					DaoProxy.read1(sqlAzure, new H2<String, ResultSet>() {
						public void process(String dummydbname, ResultSet rs)
								throws Exception {
							ResultSetMetaData md = rs.getMetaData();
							int n = md.getColumnCount();
							if (n > 1) {
								for (int i = 0; i < n; i++) {
									cName = md.getColumnName(i + 1);
									int azureStatHash = HashUtil.hash(cName);
									sendCounter(azureStatHash, cName, null);
								}
							}
						}
					});
				}

				DbRealCounterPack.Mssql
						.send(new H3<Integer, String, String>() {
							public void process(Integer key, String name,
									String unit) {
								DataTextAgent.DB_COUNTER_NAME.add(key, name);
								if (unit != null)
									DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
							}
						});
				String strKwlee = Configure.getInstance().getValue("kwlee",
						"off");
				if ("on".equals(strKwlee)) {
					String sqlX = "";

					Logger.sysout("** : " + sqlX);
					ParsedSql psql = TraceSQL.escapeLiteral(sqlX);
					Logger.sysout("hash : " + psql.sqlHash + "   param : "
							+ psql.param);
					Logger.sysout("1 ******************************");
				}
			}
		}
		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "MsDBStat query begin");
				}
			} else
				Logger.printlnf("WA902", "MsDBStat query begin");
		}
		// Data pass as in the one-argument process, with the object group also read for each row.
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs)
					throws Exception {

				String db = "";
				String name = rs.getString(1);
				String instance = rs.getString(2);
				long value = rs.getLong(3);
				String baseName = name;

				String object_name = rs.getString(4);
				object_name = object_name.split(":")[1];

				int statHash;
				int statHashPrev = 0;
				if (!"".equals(instance) && !"_Total".equals(instance)) {
					if (useMultiDbStat) {
						statHash = HashUtil.hash(name);
						if (statMultiDbMap.getInt(statHash) == 1) {
							db = instance;
							statHashPrev = HashUtil.hash(name + "." + instance);
						} else {
							name = name + "(" + instance + ")";
							statHash = HashUtil.hash(name);
						}
					} else {
						name = name + "(" + instance + ")";
						statHash = HashUtil.hash(name);
					}
				} else {
					statHash = HashUtil.hash(name);
				}

				// Here name may already carry (instance), so tag-pack names follow the same scheme
				// as the keys in p.
				String name_tc = object_name + "." + name;

				long delta;
				long prevValue = prevStatValue
						.getLong(statHashPrev == 0 ? statHash : statHashPrev);
				if (!prevStatValue.containsKey(statHashPrev == 0 ? statHash : statHashPrev)) {
					p.put(db, statHash, 0L);
					delta = 0L;

					// Only tag packs whose dbName tag equals db receive the value, so per-database
					// counters reach that database's pack.
					for (int i = 0; i < tcList.length; i++) {
						if (db.equals(tcList[i].getTagString("dbName"))) {
							tcList[i].put(name_tc, delta);
						}
					}
				} else {
					int currValue = statCurrMap.getInt(HashUtil.hash(baseName));
					if (currValue == 1) {
						delta = value;
					} else {
						delta = value - prevValue;
					}
					if (delta < 0)
						delta = 0L;
					p.put(db, statHash, delta);

					for (int i = 0; i < tcList.length; i++) {
						if (db.equals(tcList[i].getTagString("dbName"))) {
							tcList[i].put(name_tc, delta);
						}
					}
				}
				prevStatValue.put(statHashPrev == 0 ? statHash : statHashPrev,
						value);
				if (statHash == statHashBchr)
					statBchr = delta;
				else if (statHash == statHashBchrb)
					statBchrb = delta;
				else if (statHash == statHashChr)
					statChr = delta;
				else if (statHash == statHashChrb)
					statChrb = delta;
			}
		});
		bchrPercent = (statBchrb > 0) ? Math.min(statBchr * 100 / statBchrb,
				100) : 100;
		chrPercent = (statChrb > 0) ? Math.min(statChr * 100 / statChrb, 100)
				: 100;
		p.put("", statHashBchrPercent, bchrPercent);
		p.put("", statHashChrPercent, chrPercent);

		// The percentages go only to the first tag pack, under the group-qualified names captured
		// at registration.
		tcList[0].add(bchrPercentName_v2, bchrPercent);
		tcList[0].add(chrPercentName_v2, chrPercent);

		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "MsDBStat query end : " + "Db pages: "
					+ p.getInt("", HashUtil.hash("Database pages"))+", "
					+ "User Conn: "
					+ p.getInt("", HashUtil.hash("User Connections"))+", "
					+ "SQL Compl: "
					+ p.getInt("", HashUtil.hash("SQL Compilations/sec"))+", "
					+ "Buffer cache ratio: "
					+ p.getInt("", HashUtil.hash("Buffer cache hit ratio"))+", "
					+ "Cache Ratio: "
					+ p.getInt("", HashUtil.hash("Cache Hit Ratio"))
					+ (debugtiming ? "  elapse: " + timeElapse : ""));
		}

	}
}
