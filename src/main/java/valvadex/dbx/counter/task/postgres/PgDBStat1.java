/*
 * Collects PostgreSQL activity counters into a DbRealCounterPack on each process call, running a
 * series of catalog queries through DaoProxy. Cumulative server counters are turned into per-call
 * deltas by keeping the last raw value in the static prevValue map; the first sample of any
 * counter reports 0. Per-database values are always put, and in multi-database mode summed totals
 * are also put under the empty database name. The constructor must run before process, because it
 * chooses the main query, resolves credentials and fills the skip list into sqlDat. All state is
 * static, so every instance shares baselines and timers.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbRealCounterPack.Pg;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.Pair;

public class PgDBStat1 implements IDBCounterTask {
	/**
	 * Sums every non-template database into a single row whose first column is an empty string, so
	 * single mode stores and reports everything under "". Result columns 2 to 17 match the numeric
	 * suffixes used in the prevValue keys.
	 */
	static String sqlSingle = "" //
			+ "SELECT /* ValvaDex2Q#1 */ '',sum(numbackends),sum(xact_commit),sum(xact_rollback),sum(blks_read),sum(blks_hit)\n"//
			+ ",sum(tup_returned),sum(tup_fetched),sum(tup_inserted),sum(tup_updated),sum(tup_deleted),sum(conflicts)\n"
			+ ",sum(temp_files),sum(temp_bytes),sum(deadlocks),sum(blk_read_time),sum(blk_write_time)\n"//
			+ "FROM pg_stat_database WHERE datid in (SELECT oid FROM pg_database WHERE NOT datistemplate)";
	/**
	 * Returns one row per non-template database, keyed by datname in column 1, with the same
	 * column order as sqlSingle.
	 */
	static String sqlMulti = "" //
			+ "SELECT /* ValvaDex2Q#1 */ datname,numbackends,xact_commit,xact_rollback,blks_read,blks_hit\n"//
			+ ",tup_returned,tup_fetched,tup_inserted,tup_updated,tup_deleted,conflicts\n"
			+ ",temp_files,temp_bytes,deadlocks,blk_read_time,blk_write_time\n"//
			+ "FROM pg_stat_database WHERE datid in (SELECT oid FROM pg_database WHERE NOT datistemplate)\n";
	/**
	 * Null until the constructor assigns sqlSingle or sqlMulti.
	 */
	static String sql = null;
	static String sqlBgWriter = "select /* ValvaDex2Q#2 */ checkpoints_timed,checkpoint_write_time,buffers_checkpoint\n" + "from pg_stat_bgwriter";
	static String sqlUptime = "select /* ValvaDex2Q#3 */ extract(epoch from current_timestamp-pg_postmaster_start_time())";
	static String sqlScan = "select /* ValvaDex2Q#4 */ sum(seq_scan), sum(idx_scan) from pg_stat_all_tables";
	/**
	 * The %s is replaced in the constructor with the quoted, comma-separated skip list built in
	 * whereSkipDB.
	 */
	static String sqlDat = "select /* ValvaDex2Q#5 */ datname from pg_database where datistemplate = 'f' and datname not in ('rdsadmin',%s)";
	/**
	 * Used as written only while PgInfo.version is below 100000; the first timed run of process
	 * replaces it with a pg_ls_waldir query.
	 */
	static String sqlWal = "SELECT /* ValvaDex2Q#6 */ COUNT(*) FROM pg_ls_dir('pg_xlog') WHERE pg_ls_dir ~ '^[0-9A-F]{24}'";
	/**
	 * Yields one row: the largest datfrozenxid age over databases that allow connections, plus
	 * that age as a rounded percent of 2,000,000,000 and of autovacuum_freeze_max_age. Example: an
	 * age of 100,000,000 with a setting of 200,000,000 gives 5 and 50.
	 */
	static String sqlFrozenxid = "" //
			+ "WITH freeze_max_age AS ( \n" //
			+ "SELECT /* ValvaDex2Q#7 */ 2000000000 as max_old_xid --2billion\n" //
			+ ", setting AS autovacuum_freeze_max_age --default : 200 million\n" //
			+ "FROM pg_catalog.pg_settings \n" //
			+ "WHERE name = 'autovacuum_freeze_max_age' )\n" //
			+ ",per_db_stats AS ( \n" //
			+ "SELECT datname\n" //
			+ ",f.max_old_xid::int\n" //
			+ ",f.autovacuum_freeze_max_age::int\n" //
			+ ",age(d.datfrozenxid) AS oldest_current_xid \n" //
			+ "FROM pg_catalog.pg_database d \n" //
			+ "JOIN freeze_max_age f ON (true) \n" //
			+ "WHERE d.datallowconn ) \n" //
			+ "SELECT max(oldest_current_xid) AS oldest_cur_xid\n" //
			+ ",max(ROUND(100*(oldest_current_xid/max_old_xid::float))) AS per_to_wraparound\n" //
			+ ",max(ROUND(100*(oldest_current_xid/autovacuum_freeze_max_age::float))) AS per_to_emergency_autovac \n" //
			+ "FROM per_db_stats";
	/**
	 * Gives one row per database with five conflict counters, turned into deltas under keys such
	 * as dbname + "confl_lock".
	 */
	static String sqlConflict = "select /* ValvaDex2Q#8 */ datname,confl_tablespace,confl_lock,confl_snapshot,confl_bufferpin,confl_deadlock from pg_stat_database_conflicts";
	
	/**
	 * Sums used_bytes of memory contexts whose parent is CacheMemoryContext and divides by 1024;
	 * process runs it only on version 140000 or later.
	 */
	static String sqlcache = "" //
			+ "SELECT /* ValvaDex2Q#9 */ (sum(used_bytes)/1024) AS cache_size\n" //
			+ "FROM pg_backend_memory_contexts\n" //
			+ "WHERE parent = 'CacheMemoryContext'";

	/**
	 * Keys are a database name plus a suffix, for example "mydb:3" for xact_commit or
	 * "mydbseq_scan". In single mode they are ":3", ":4" and so on.
	 */
	static MapValue prevValue = new MapValue();
	/**
	 * Rebuilt on each index-scan refresh and read on every call while index scanning is enabled.
	 */
	public static List<String> dats = null;
	/**
	 * Scratch fields written inside the anonymous callbacks; Java inner classes cannot assign the
	 * enclosing method's locals, so results pass through static fields.
	 */
	static int currI, prevI, deltaI, confl_tablespace_deltaI, confl_lock_deltaI, confl_snapshot_deltaI, confl_bufferpin_deltaI, confl_deadlock_deltaI;
	static long currL, prevL, deltaL, tempL, idx_deltaL, seq_deltaL;
	static float currF, prevF, deltaF, blks_hit_ratio;
	static long numbackends, commit_count, rollback_count, blks_read, blks_hit, tup_returned, tup_fetched, tup_inserted, tup_updated,
			tup_deleted, dml_count, conflicts, temp_files, temp_bytes, deadlock_count, blk_read_time, blk_write_time, sum_seq_scan, sum_idx_scan,
			sum_tps;
	static int walCount, confl_tablespace, confl_lock, confl_snapshot, confl_bufferpin, confl_deadlock, sum_confl_tablespace, sum_confl_lock,
			sum_confl_snapshot, sum_confl_bufferpin, sum_confl_deadlock;
	/**
	 * Holds the last computed scan deltas under dat + "seq" and dat + "idx", so calls between
	 * refreshes can report them again.
	 */
	static MapValue scanMap = new MapValue();

	/**
	 * Counts how many times counter names were registered today; reset to 0 when the day index
	 * changes.
	 */
	private static int first = 0;
	private static boolean firstLoad = true;
	/**
	 * Pack times in milliseconds of the last run of each periodic step; with 0 the next call runs
	 * the step as soon as p.time exceeds its interval.
	 */
	private static long last_check = 0;
	private static long last_date = 0;
	private static long scan_check = 0;
	private static long wCount_check = 0;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	static private long timeElapse;
	/**
	 * 0 means timing output has no limit; with one-minute timing it starts at 1 and counts calls
	 * until debugging is turned off.
	 */
	static private int debugtimingperiod = 0;
	private static boolean debugdetail = false;
	private static boolean debugInfo = false;

	private static boolean multiDbStat = false;
	/**
	 * Minutes between index-scan refreshes; multiplied by 60000 to compare with pack times.
	 */
	private static int index_scan_interval = 1;
	/**
	 * Quoted skip list spliced into sqlDat's NOT IN clause.
	 */
	private static String whereSkipDB = "";

	private String user = "";
	private String password = "";

	/**
	 * Reads debug flags, mode, credentials and skip list from Configure; these land in static
	 * fields, so each construction overwrites them for every instance.
	 */
	public PgDBStat1() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
		// debugTiming is checked first, so when both timing bits are set the unlimited mode wins
		// and debugtimingperiod stays 0.
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		if ((conf.debug & Configure.debugDetail) != 0)
			debugdetail = true;
		if ((conf.debug & Configure.debugInfo) != 0)
			debugInfo = true;

		if (PgInfo.dbMulti) {
			multiDbStat = true;
		}

		// Mode is fixed here; changing PgInfo.dbMulti afterwards has no effect until another
		// instance is constructed.
		if (multiDbStat) {
			sql = sqlMulti;
		} else {
			sql = sqlSingle;
		}

		user = conf.db_user;
		// An empty db_user means credentials come from DbUser keyed by db_uid; if that returns
		// null, user and password both stay empty strings.
		if (user.equals("")) {
			Pair<String, String> p = DbUser.getUserPassword(conf.db_uid, null);
			if (p == null) {
				Logger.sysout("File not exist or Invalid file: db.user");
			} else {
				user = p.getLeft();
				password = p.getRight();
			}
		}
		else {
			password = conf.db_pwd;
		}
		
		index_scan_interval = conf.indexScan_interval;

		// Example: skip_db "a,b" gives 'a','b' and "a" gives 'a'. Names are quoted but not
		// escaped.
		if (!conf.skip_db.isEmpty()) {
			String[] arrSkipDb = conf.skip_db.split(",");
			if (arrSkipDb.length == 1) {
				whereSkipDB = "'" + arrSkipDb[0] + "'";
			} else {
				boolean first = true;
				for (String skipDb : arrSkipDb) {
					if (first == false) {
						whereSkipDB += ",";
					}
					whereSkipDB += "'";
					whereSkipDB += skipDb;
					whereSkipDB += "'";
					first = false;
				}
			}
			Logger.sysout("skip_db: " + whereSkipDB);
		} else {
			// Keeps the NOT IN list non-empty so sqlDat remains valid SQL when nothing is skipped.
			whereSkipDB = "''";
		}

		sqlDat = String.format(sqlDat, whereSkipDB);
	}

	/**
	 * Clears the timers so the next process call reruns every periodic step and the WAL query
	 * check; prevValue baselines and the daily registration count are kept.
	 */
	public void init() {
		last_check = 0;
		last_date = 0;
		scan_check = 0;
		wCount_check = 0;
		firstLoad = true;
	}

	@Override
	public void process(TagCountPack p) {	}

	@Override
	public void process(final DbRealCounterPack p) {
		// The block runs at most once every 600000 ms (ten minutes) of pack time, and always on
		// the first call after init.
		if (p.time - last_check > 600000) {
			last_check = p.time;
			if (firstLoad) {
				firstLoad = false;
				// 100000 is server_version_num for release 10, where the WAL directory listing
				// moved to pg_ls_waldir.
				if ((PgInfo.version >= 100000)) {
					sqlWal = "SELECT COUNT(*) FROM pg_ls_waldir() WHERE name ~ '^[0-9A-F]{24}'";
				}
			}
			// 자정에 초기화.
			long today = (DateUtil.now() + 900000L) / 86400000L;
			if (last_date != today) {
				last_date = today;
				first = 0;
			}
			// 처음 3번만 첫적재.
			if (first < 3) {
				first++;
				DbRealCounterPack.Pg.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
			}
		}

		blks_read = 0l;
		blks_hit = 0l;
		commit_count = 0l;

		if (debugbeginend) {
			if (debugtiming) {
				// Example: starting at 1, the check passes on calls 1 to 21 and on the next call,
				// with the counter at 21, all debug output is switched off.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
					debugdetail = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "PgDBStat query begin");
				}
			} else {
				Logger.printlnf("WA902", "PgDBStat query begin");
			}
		}
		// Totals must be cleared before the main query because its callback adds each row's deltas
		// to them.
		numbackends = 0l;
		commit_count = 0l;
		rollback_count = 0l;
		blks_read = 0l;
		blks_hit = 0l;
		blks_hit_ratio = 0.0f;
		tup_returned = 0l;
		tup_fetched = 0l;
		tup_inserted = 0l;
		tup_updated = 0l;
		tup_deleted = 0l;
		dml_count = 0l;
		conflicts = 0l;
		temp_files = 0l;
		temp_bytes = 0l;
		deadlock_count = 0l;
		blk_read_time = 0l;
		blk_write_time = 0l;
		sum_tps = 0l;

		// max_connections comes from PgInfo and is put on every call with no query.
		p.put("", DbRealCounterPack.max_connections, PgInfo.maxConnections);

		// Raw ages and percents are put directly, not as deltas.
		if (Configure.getInstance().frozenxid) {
			DaoProxy.read1(sqlFrozenxid, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					p.put("", Pg.oldest_cur_xid, rs.getLong(1));
					p.put("", Pg.per_to_wraparound, rs.getLong(2));
					p.put("", Pg.per_to_emergency_autovac, rs.getLong(3));
				}
			});
		}
		
		// Also gated by DaoProxy.pg_cache_M, so the query is skipped whenever that flag is off.
		if (Configure.getInstance().cache && PgInfo.version >= 140000 && DaoProxy.pg_cache_M) {
			DaoProxy.read1(sqlcache, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					p.put("", Pg.cache, rs.getInt(1));
				}
			});
		}

		// Seconds since postmaster start, read as an int on every call.
		DaoProxy.read1(sqlUptime, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				p.put("", Pg.uptime, rs.getInt(1));
			}
		});

		if (Configure.getInstance().index_scan) {
			// Example: with an interval of 5, a refresh runs once p.time is more than 300000 ms
			// past scan_check.
			if (p.time - scan_check > index_scan_interval*60000L) {
				sum_seq_scan = 0l;
				sum_idx_scan = 0l;
				seq_deltaL = 0l;
				idx_deltaL = 0l;
				scan_check = p.time;
				// Each refresh re-reads the database list, so added or dropped databases appear on
				// the next refresh.
				dats = new ArrayList<String>();
				DaoProxy.read1(sqlDat, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						dats.add(rs.getString("datname"));
					}
				});
				
				for (final String dat : dats) {
					// A separate connection per database is needed because pg_stat_all_tables only
					// covers the database it is queried in.
					Connection conn = DaoProxy.open(dat, user, password);
					DaoProxy.readConn(conn, sqlScan, new H1<ResultSet>() {
						public void process(ResultSet rs) throws Exception {
							currL = rs.getLong(1);
							prevL = prevValue.getLong(dat + "seq_scan");
							// No stored value means there is no baseline yet, so the first
							// sample reports 0 rather than the whole cumulative count.
							seq_deltaL = (prevValue.containsKey(dat + "seq_scan") ? currL - prevL : 0);
							prevValue.put(dat + "seq_scan", currL);
							scanMap.put(dat + "seq", seq_deltaL);
							sum_seq_scan += seq_deltaL;
							
							currL = rs.getLong(2);
							prevL = prevValue.getLong(dat + "idx_scan");
							// Same baseline rule as seq_scan: no stored key yields a delta of 0.
							idx_deltaL = (prevValue.containsKey(dat + "idx_scan") ? currL - prevL : 0);
							prevValue.put(dat + "idx_scan", currL);
							scanMap.put(dat + "idx", idx_deltaL);
							sum_idx_scan += idx_deltaL;
						}
					});
					DaoProxy.close(conn, true);
				}
			}

			// Runs on every call, so between refreshes the same cached deltas are reported again.
			for (String dat : dats) {
				p.put(dat, Pg.seq_scan, scanMap.get(dat + "seq"));
				p.put(dat, Pg.idx_scan, scanMap.get(dat + "idx"));
			}
			
			// Totals are only put in multi mode; sum_seq_scan and sum_idx_scan keep their values
			// between refreshes.
			if(multiDbStat) {
				p.put("", Pg.seq_scan, sum_seq_scan);
				p.put("", Pg.idx_scan, sum_idx_scan);
			}
		}

		// The WAL file count is refreshed at most once per 60000 ms; other calls repeat the last
		// count.
		if (Configure.getInstance().wal_count && DaoProxy.pg_walCount) {
			if (p.time - wCount_check > 60000L) {
				wCount_check = p.time;
				walCount = 0;
				DaoProxy.read1(sqlWal, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						walCount = rs.getInt(1);
					}
				});
			}
			p.put("", Pg.wal_count, walCount);
		}

		// Sums restart at 0 on each call, while per-database baselines persist in prevValue.
		if (Configure.getInstance().conflict) {
			sum_confl_tablespace = 0;
			sum_confl_lock = 0;
			sum_confl_snapshot = 0;
			sum_confl_bufferpin = 0;
			sum_confl_deadlock = 0;
			DaoProxy.read1(sqlConflict, new H2<String, ResultSet>() {
				String dbname;

				public void process(String dummydbname, ResultSet rs) throws Exception {
					dbname = rs.getString(1);
					confl_tablespace = rs.getInt(2);
					confl_lock = rs.getInt(3);
					confl_snapshot = rs.getInt(4);
					confl_bufferpin = rs.getInt(5);
					confl_deadlock = rs.getInt(6);
					// currI re-reads the same columns already held in the confl_ fields; only
					// currI feeds the delta.
					currI = rs.getInt(2);
					prevI = prevValue.getInt(dbname + "confl_tablespace");
					deltaI = (prevValue.containsKey(dbname + "confl_tablespace") ? currI - prevI : 0);
					prevValue.put(dbname + "confl_tablespace", currI);
					p.put(dbname, Pg.confl_tablespace, deltaI);
					sum_confl_tablespace += deltaI;
					
					currI = rs.getInt(3);
					prevI = prevValue.getInt(dbname + "confl_lock");
					deltaI = (prevValue.containsKey(dbname + "confl_lock") ? currI - prevI : 0);
					prevValue.put(dbname + "confl_lock", currI);
					p.put(dbname, Pg.confl_lock, deltaI);
					sum_confl_lock += deltaI;
					
					currI = rs.getInt(4);
					prevI = prevValue.getInt(dbname + "confl_snapshot");
					deltaI = (prevValue.containsKey(dbname + "confl_snapshot") ? currI - prevI : 0);
					prevValue.put(dbname + "confl_snapshot", currI);
					p.put(dbname, Pg.confl_snapshot, deltaI);
					sum_confl_snapshot += deltaI;
					
					currI = rs.getInt(5);
					prevI = prevValue.getInt(dbname + "confl_bufferpin");
					deltaI = (prevValue.containsKey(dbname + "confl_bufferpin") ? currI - prevI : 0);
					prevValue.put(dbname + "confl_bufferpin", currI);
					p.put(dbname, Pg.confl_bufferpin, deltaI);
					sum_confl_bufferpin += deltaI;
					
					currI = rs.getInt(6);
					prevI = prevValue.getInt(dbname + "confl_deadlock");
					deltaI = (prevValue.containsKey(dbname + "confl_deadlock") ? currI - prevI : 0);
					prevValue.put(dbname + "confl_deadlock", currI);
					p.put(dbname, Pg.confl_deadlock, deltaI);
					sum_confl_deadlock += deltaI;
				}
			});
			
			if (multiDbStat) {
				p.put("", Pg.confl_tablespace, sum_confl_tablespace);
				p.put("", Pg.confl_lock, sum_confl_lock);
				p.put("", Pg.confl_snapshot, sum_confl_snapshot);
				p.put("", Pg.confl_bufferpin, sum_confl_bufferpin);
				p.put("", Pg.confl_deadlock, sum_confl_deadlock);				
			}
		}

		// sql is sqlSingle or sqlMulti; each row's callback computes deltas per database and adds
		// them to the static totals.
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				long tps = 0;
				String dbname = rs.getString(1);
				// In single mode the first column is a literal empty string; a null name also
				// falls back to "".
				if (dbname == null) {
					dbname = "";
				}
				currL = rs.getLong(2);
				p.put(dbname, Pg.numbackends, currL);
				numbackends += currL;

				currL = rs.getLong(3);
				String iName = dbname + ":" + 3;
				// The previous value is read and the baseline rule applied in one expression. A
				// counter with no stored value yet reports 0.
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.commit_count, deltaL);
				commit_count += deltaL;
				// tps is the per-row sum of commit and rollback deltas. Example: 50 commits and 2
				// rollbacks give 52.
				tps += deltaL;

				currL = rs.getLong(4);
				iName = dbname + ":" + 4;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.rollback_count, deltaL);
				rollback_count += deltaL;
				tps += deltaL;
				
				sum_tps += tps;
				p.put(dbname, Pg.tps, tps);
				

				currL = rs.getLong(5);
				iName = dbname + ":" + 5;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.blks_read, deltaL);
				// The block-read delta is held in tempL so the hit ratio below can use it with the
				// hit delta.
				tempL = deltaL;
				blks_read += deltaL;

				currL = rs.getLong(6);
				iName = dbname + ":" + 6;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.blks_hit, deltaL);
				blks_hit += deltaL;

				// No hits and no reads count as 100 percent. Example: 900 hits and 100 reads
				// give 90.0.
				if (deltaL + tempL == 0) {
					blks_hit_ratio = 100;
				} else {
					blks_hit_ratio = (float) (deltaL * 100.0 / (deltaL + tempL));
				}
				p.put(dbname, Pg.blks_hit_ratio, blks_hit_ratio);

				currL = rs.getLong(7);
				iName = dbname + ":" + 7;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.tup_returned, deltaL);
				tup_returned += deltaL;

				currL = rs.getLong(8);
				iName = dbname + ":" + 8;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.tup_fetched, deltaL);
				tup_fetched += deltaL;

				currL = rs.getLong(9);
				iName = dbname + ":" + 9;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.tup_inserted, deltaL);
				// tempL is then reused to total the DML deltas. Example: 10 inserts, 5 updates and
				// 1 delete put a dml_count of 16.
				tempL = deltaL;
				tup_inserted += deltaL;

				currL = rs.getLong(10);
				iName = dbname + ":" + 10;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.tup_updated, deltaL);
				tempL += deltaL;
				tup_updated += deltaL;

				currL = rs.getLong(11);
				iName = dbname + ":" + 11;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.tup_deleted, deltaL);
				tempL += deltaL;
				tup_deleted += deltaL;

				p.put(dbname, Pg.dml_count, tempL);

				currL = rs.getLong(12);
				iName = dbname + ":" + 12;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.conflicts, deltaL);
				conflicts += deltaL;

				currL = rs.getLong(13);
				iName = dbname + ":" + 13;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.temp_files, deltaL);
				temp_files += deltaL;

				currL = rs.getLong(14);
				iName = dbname + ":" + 14;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.temp_bytes, deltaL);
				temp_bytes += deltaL;

				currL = rs.getLong(15);
				iName = dbname + ":" + 15;
				deltaL = prevValue.containsKey(iName) ? currL - prevValue.getLong(iName) : 0;
				prevValue.put(iName, currL);
				p.put(dbname, Pg.deadlock_count, deltaL);
				deadlock_count += deltaL;

				// Block read and write times are read as floats, and their deltas are added to
				// long totals, dropping any fraction.
				currF = rs.getFloat(16);
				iName = dbname + ":" + 16;
				deltaF = prevValue.containsKey(iName) ? currF - prevValue.getFloat(iName) : 0;
				prevValue.put(iName, currF);
				p.put(dbname, Pg.blk_read_time, deltaF);
				blk_read_time += deltaF;

				currF = rs.getFloat(17);
				iName = dbname + ":" + 17;
				deltaF = prevValue.containsKey(iName) ? currF - prevValue.getFloat(iName) : 0;
				prevValue.put(iName, currF);
				p.put(dbname, Pg.blk_write_time, deltaF);
				blk_write_time += deltaF;

			}
		});

		// The overall ratio uses summed deltas, not an average of per-database ratios. Example:
		// 1800 hits and 200 reads give 90.0.
		if (multiDbStat) {
			if (blks_hit + blks_read == 0) {
				blks_hit_ratio = 100;
			} else {
				blks_hit_ratio = (float) (blks_hit * 100.0 / (blks_hit + blks_read));
			}
			dml_count = tup_inserted + tup_updated + tup_deleted;

			p.put("", Pg.numbackends, numbackends);
			p.put("", Pg.commit_count, commit_count);
			p.put("", Pg.rollback_count, rollback_count);
			p.put("", Pg.blks_read, blks_read);
			p.put("", Pg.blks_hit, blks_hit);
			p.put("", Pg.blks_hit_ratio, blks_hit_ratio);
			if (debugdetail)
				Logger.sysout("blks_hit_ratio: " + blks_hit_ratio);
			p.put("", Pg.tup_returned, tup_returned);
			p.put("", Pg.tup_fetched, tup_fetched);
			p.put("", Pg.tup_inserted, tup_inserted);
			p.put("", Pg.tup_updated, tup_updated);
			p.put("", Pg.tup_deleted, tup_deleted);
			p.put("", Pg.dml_count, dml_count);
			p.put("", Pg.conflicts, conflicts);
			p.put("", Pg.temp_files, temp_files);
			p.put("", Pg.temp_bytes, temp_bytes);
			p.put("", Pg.deadlock_count, deadlock_count);
			p.put("", Pg.blk_read_time, blk_read_time);
			p.put("", Pg.blk_write_time, blk_write_time);
			p.put("", Pg.tps, sum_tps);
		}

		// Logs the summed read, hit and commit deltas; with timing on, timeElapse now holds the
		// call's duration in milliseconds.
		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA903",
					"PgDBStat query end : " + blks_read + " , " + blks_hit + " , " + commit_count + (debugtiming ? "  elapse: " + timeElapse : ""));
		}

	}

	/**
	 * The variant with tag count packs does nothing.
	 */
	public void process(DbRealCounterPack p, TagCountPack[] pc) {	}

}
