/*
 * Samples PostgreSQL's pg_stat_statements at a configured interval and keeps the last cumulative
 * counters per statement, both in an expiring in-memory map and in a binary file. For each
 * statement seen on the previous run, it sends the difference as a TagCountPack. The constructor
 * reads configuration, seeds the map from the file when the file is recent enough, and fixes the
 * SQL columns for the server version. Each run of process rewrites the file through write, and
 * loadMap reads that same record layout back at the next start. When the map is empty, a run only
 * records a baseline, and later runs emit deltas. Most of the state is static, so all instances
 * share it.
 */
package valvadex.dbx.counter.task.postgres;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.LongArray;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

public class PgStatements implements IDBTask {
	/**
	 * Snapshot of one pg_stat_statements row as last seen. The values are cumulative totals, so
	 * the per-interval figures come from subtracting the previous snapshot of the same key.
	 */
	public static class Statements {
		long rows = 0;
		long calls = 0;
		Double total_time = 0.0;
		long shared_blks_hit = 0;
		long shared_blks_read = 0;
		long shared_blks_dirtied = 0;
		long shared_blks_written = 0;
		long local_blks_hit = 0;
		long local_blks_read = 0;
		long local_blks_dirtied = 0;
		long local_blks_written = 0;
		long temp_blks_read = 0;
		long temp_blks_written = 0;
		Double blk_read_time = 0.0;
		Double blk_write_time = 0.0;

		Statements() {}
	}

	protected final static String Value = null;
	/**
	 * The three %s slots are filled once in the constructor: the first column (toplevel or an
	 * empty literal), the total time expression aliased to total_time, and the block timing
	 * columns. The where, order and limit clause is appended on each run. The joins turn dbid and
	 * userid into names, which become part of the map key.
	 */
	private static String sqlStatements = "select /* ValvaDex2Z#1 */ %s,usename,pg_database.datname as db,queryid,query,calls,%s,rows, shared_blks_hit, shared_blks_read,"
			+ "shared_blks_dirtied, shared_blks_written,"
			+ "local_blks_hit, local_blks_read, local_blks_dirtied,local_blks_written,"
			+ "temp_blks_read, temp_blks_written, %s from"
			+ " pg_stat_statements inner join pg_database on pg_stat_statements.dbid=pg_database.oid inner join pg_user on pg_stat_statements.userid=pg_user.usesysid";

	/**
	 * last_check and last_time are the timestamps that gate process. Both start at 0, so the first
	 * call after construction or init runs a sample at once.
	 */
	private static long last_check = 0;
	private static int first = 0;
	boolean firstLoad = true;
	boolean dateChange = false;
	private static int interval_hour = 1;
	private static long last_time = 0;
	private static long last_date = 0;
	private static int statements_hour = 5;
	private static int last_hour = 25;
	/**
	 * Only statements with more than statements_min_row cumulative rows are fetched.
	 * statements_row_limit caps both the rows per query and the size of the map.
	 */
	private static int statements_min_row = 10000;
	private static int statements_row_limit = 5000;
	/**
	 * Counts the rows handled in a delta run. It is reset only on that path, so the end log after
	 * a baseline run shows the previous value.
	 */
	static int statementsCount = 0;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static boolean debugInfo = false;
	private static long timeElapse = 0;
	/**
	 * 0 means timing is logged on every run. One-minute mode sets it to 1, where it counts runs
	 * and switches debug logging off after seven of them.
	 */
	private static int debugtimingperiod = 0;

	/**
	 * The key is queryid, database name, user name and toplevel joined as one string, for example
	 * 12345 + "app" + "web" + "" gives "12345appweb". The field is static, so every instance
	 * shares it and each constructor call replaces it.
	 */
	private static Map<String, Statements> statementsMap = null;
	String fileLast;

	long queryid;
	MapValue mapQueryId = null;
	LongArray longArray = null;
	static String sql;
	static FileOutputStream fout = null;
	static DataOutputStream dout = null;
	static DataOutputX xout = null;
	/**
	 * Reassigned for every result row by the query callbacks below.
	 */
	Statements statements = new Statements();

	public PgStatements() {
		long time = DateUtil.currentTime();
		Configure conf = Configure.getInstance();
		statements_min_row = conf.statements_min_row;
		statements_row_limit = conf.statements_row_limit;
		interval_hour = conf.statements_interval;
		statements_hour = conf.statements_hour;
		last_hour = statements_hour + 1;
		// The map must exist before loadMap, because loadMap fills and returns this static field.
		// Entries expire three hours after their last access, and the size is capped at
		// statements_row_limit, so statements that stop appearing in the results eventually drop
		// out.
		statementsMap = ExpiringMap.builder().expirationPolicy(ExpirationPolicy.ACCESSED).maxSize(statements_row_limit)
				.expiration(3, TimeUnit.HOURS).build();
		// If the file is stale or missing, this returns the still-empty map, so the first run only
		// takes a baseline.
		statementsMap = loadMap(time);
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		// Both timing modes imply begin and end logging. One-minute mode also starts the run
		// counter, which limits the logging to a few runs.
		if ((conf.debug & (Configure.debugTiming | Configure.debugTimingLongTerm)) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		if ((conf.debug & Configure.debugInfo) != 0) {
			debugInfo = true;
		}
        // The thresholds are server version numbers such as 140000. Below that, the first column
        // is the literal '', so toplevel is empty in every key. From 130000, total_exec_time is
        // aliased to total_time, so the order by clause and getDouble("total_time") work on every
        // version. From 170000, four split timing columns are selected, and the callbacks sum
        // them.
        sqlStatements = String.format(sqlStatements,
            (PgInfo.version >= 140000 ? "toplevel" : "''"),
            (PgInfo.version >= 130000 ? "total_exec_time as total_time" : "total_time"),
            (PgInfo.version >= 170000 ? "shared_blk_read_time, local_blk_read_time, shared_blk_write_time, local_blk_write_time" : "blk_read_time, blk_write_time")
            );
		// The same path that loadMap builds on its own, so the file written here is the one read
		// back at startup.
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/PgStatements.dat";
	}

	@Override
	public void init() {
		last_check = 0;
		last_time = 0;
		first = 0;
		last_hour = 25;
		last_date = 0;
		firstLoad = true;
	}

	@Override
	public void process(long time) {
		// Outer gate: at most one check per 30 minutes (1,800,000 ms).
		if (time - last_check >= 60 * 30 * 1000) {
			last_check = time;
			if (firstLoad) {
				firstLoad = false;
			}
			// Inner gate, in milliseconds. With interval_hour = 1, this is (60 - 1) * 60 * 1000 =
			// 3,540,000, or 59 minutes. Both timestamps are set together and checks are at least
			// 30 minutes apart, so runs land on every second check, about an hour apart.
			if (time - last_time >= (interval_hour * 60 - 1) * 60 * 1000L) {
				last_time = time;
				if (debugbeginend) {
					if (debugtiming) {
						// The post-increment tests the old value: values 1 to 7 log a begin, and
						// the eighth run turns debugging off. That eighth run then logs no end
						// line either.
						if (debugtimingperiod > 0) {
							if (debugtimingperiod++ > 7) {
								debugbeginend = false;
								debugtiming = false;
							}
							else {
								timeElapse = System.currentTimeMillis();
								Logger.printlnf("WA912", "Pg Statements begin");
							}
						}
						else {
							timeElapse = System.currentTimeMillis();
							Logger.printlnf("WA912", "Pg Statements begin");
						}
					}
					else Logger.printlnf("WA912", "Pg Statements begin");
				}
				try {
					// Opening the stream truncates the file, so afterwards it holds only the rows
					// returned by this run, even though the map may keep older keys. If the open
					// fails, dout stays null and write only updates the map.
					fout = new FileOutputStream(fileLast);
					dout = new DataOutputStream(fout);
				} catch (Exception e) {
					fout = null;
					dout = null;
					Logger.sysout("PgStatements writeMap exception: " + e);
					e.printStackTrace();
				}
				// Baseline path: there is nothing to subtract from, so rows are only stored and
				// persisted, and no packets are sent.
				if (statementsMap.isEmpty()) {
					String sql = sqlStatements;
					sql += "\nwhere rows>" + statements_min_row + " order by total_time desc limit "
							+ statements_row_limit;
					DaoProxy.read1_AutoCommit(sql, new H2<String, ResultSet>() {
						public void process(@SuppressWarnings("unused") String dummydname, ResultSet rs) throws Exception {
							// A new object per row is required because it is stored in the map.
							// Reusing one object would make every key point at the same counters.
							statements = new Statements();
							queryid = rs.getLong("queryid");
                            // Read by index because the first column is either toplevel or an
                            // unnamed literal, depending on the version.
                            String toplevel = rs.getString(1);
                            if (toplevel.isEmpty()) {
                                toplevel = "";
                            }
                            String db = rs.getString("db");
							String user = rs.getString("usename");
							long rows = rs.getLong("rows");
							long calls = rs.getLong("calls");
							Double total_time = rs.getDouble("total_time");
							long shared_blks_hit = rs.getLong("shared_blks_hit");
							long shared_blks_read = rs.getLong("shared_blks_read");
							long shared_blks_dirtied = rs.getLong("shared_blks_dirtied");
							long shared_blks_written = rs.getLong("shared_blks_written");
							long local_blks_hit = rs.getLong("local_blks_hit");
							long local_blks_read = rs.getLong("local_blks_read");
							long local_blks_dirtied = rs.getLong("local_blks_dirtied");
							long local_blks_written = rs.getLong("local_blks_written");
							long temp_blks_read = rs.getLong("temp_blks_read");
							long temp_blks_written = rs.getLong("temp_blks_written");
				            Double blk_read_time = 0.0;
				            Double blk_write_time = 0.0;
				            if (PgInfo.version >= 170000) {
				                // On the newer layout, shared and local times are added into one
				                // value, for example 12.5 + 0.5 = 13.0 ms, so the record format
				                // and the packet fields stay the same across versions.
				                blk_read_time = rs.getDouble("shared_blk_read_time") + rs.getDouble("local_blk_read_time");
				                blk_write_time = rs.getDouble("shared_blk_write_time") + rs.getDouble("local_blk_write_time");
				            }
				            else {
				                blk_read_time = rs.getDouble("blk_read_time");
				                blk_write_time = rs.getDouble("blk_write_time");
				            }

							statements.rows = rows;
							statements.calls = calls;
							statements.total_time = total_time;
							statements.shared_blks_hit = shared_blks_hit;
							statements.shared_blks_read = shared_blks_read;
							statements.shared_blks_dirtied = shared_blks_dirtied;
							statements.shared_blks_written = shared_blks_written;
							statements.local_blks_hit = local_blks_hit;
							statements.local_blks_read = local_blks_read;
							statements.local_blks_dirtied = local_blks_dirtied;
							statements.local_blks_written = local_blks_written;
							statements.temp_blks_read = temp_blks_read;
							statements.temp_blks_written = temp_blks_written;
							statements.blk_read_time = blk_read_time;
							statements.blk_write_time = blk_write_time;

							write(dout, queryid, db, user, toplevel, statements, statementsMap);
						}
					});
				} else {
					// Delta path: each row is compared with the snapshot stored under the same key
					// on the previous run.
					statementsCount = 0;
					String sql = sqlStatements;
					sql += "\nwhere rows>" + statements_min_row + " order by total_time desc limit "
							+ statements_row_limit;
					DaoProxy.read1_AutoCommit(sql, new H2<String, ResultSet>() {
						public void process(@SuppressWarnings("unused") String dummydname, ResultSet rs) throws Exception {
							statements = new Statements();
							queryid = rs.getLong("queryid");
							String queryid_string = "";
							String query = "";
                            String toplevel = rs.getString(1);
                            if (toplevel.isEmpty()) {
                                toplevel = "";
                            }
                            query = rs.getString("query");
							String user = rs.getString("usename");
                            String db = rs.getString("db");
							long rows = rs.getLong("rows");
							long calls = rs.getLong("calls");
							Double total_time = rs.getDouble("total_time");
							long shared_blks_hit = rs.getLong("shared_blks_hit");
							long shared_blks_read = rs.getLong("shared_blks_read");
							long shared_blks_dirtied = rs.getLong("shared_blks_dirtied");
							long shared_blks_written = rs.getLong("shared_blks_written");
							long local_blks_hit = rs.getLong("local_blks_hit");
							long local_blks_read = rs.getLong("local_blks_read");
							long local_blks_dirtied = rs.getLong("local_blks_dirtied");
							long local_blks_written = rs.getLong("local_blks_written");
							long temp_blks_read = rs.getLong("temp_blks_read");
							long temp_blks_written = rs.getLong("temp_blks_written");
                            Double blk_read_time = 0.0;
                            Double blk_write_time = 0.0;
                            if (PgInfo.version >= 170000) {
                                blk_read_time = rs.getDouble("shared_blk_read_time") + rs.getDouble("local_blk_read_time");
                                blk_write_time = rs.getDouble("shared_blk_write_time") + rs.getDouble("local_blk_write_time");
                            }
                            else {
                                blk_read_time = rs.getDouble("blk_read_time");
                                blk_write_time = rs.getDouble("blk_write_time");
                            }

							statements.rows = rows;
							statements.calls = calls;
							statements.total_time = total_time;
							statements.shared_blks_hit = shared_blks_hit;
							statements.shared_blks_read = shared_blks_read;
							statements.shared_blks_dirtied = shared_blks_dirtied;
							statements.shared_blks_written = shared_blks_written;
							statements.local_blks_hit = local_blks_hit;
							statements.local_blks_read = local_blks_read;
							statements.local_blks_dirtied = local_blks_dirtied;
							statements.local_blks_written = local_blks_written;
							statements.temp_blks_read = temp_blks_read;
							statements.temp_blks_written = temp_blks_written;
							statements.blk_read_time = blk_read_time;
							statements.blk_write_time = blk_write_time;

							// A delta is sent only for a non-zero queryid with a stored snapshot.
							// A statement seen for the first time is only stored, so it first
							// appears in a packet on the next run.
							if (queryid != 0 && statementsMap.containsKey(queryid + db + user +toplevel)) {
								long prev_rows = statementsMap.get(queryid + db + user + toplevel).rows;
								long prev_calls = statementsMap.get(queryid + db + user + toplevel).calls;
								Double prev_total_time = statementsMap.get(queryid + db + user + toplevel).total_time;
								long prev_shared_blks_hit = statementsMap.get(queryid + db + user + toplevel).shared_blks_hit;
								long prev_shared_blks_read = statementsMap.get(queryid + db + user + toplevel).shared_blks_read;
								long prev_shared_blks_dirtied = statementsMap.get(queryid + db + user + toplevel).shared_blks_dirtied;
								long prev_shared_blks_written = statementsMap.get(queryid + db + user + toplevel).shared_blks_written;
								long prev_local_blks_hit = statementsMap.get(queryid + db + user + toplevel).local_blks_hit;
								long prev_local_blks_read = statementsMap.get(queryid + db + user + toplevel).local_blks_read;
								long prev_local_blks_dirtied = statementsMap.get(queryid + db + user + toplevel).local_blks_dirtied;
								long prev_local_blks_written = statementsMap.get(queryid + db + user + toplevel).local_blks_written;
								long prev_temp_blks_read = statementsMap.get(queryid + db + user + toplevel).temp_blks_read;
								long prev_temp_blks_written = statementsMap.get(queryid + db + user + toplevel).temp_blks_written;
								Double prev_blk_read_time = statementsMap.get(queryid + db + user + toplevel).blk_read_time;
								Double prev_blk_write_time = statementsMap.get(queryid + db + user + toplevel).blk_write_time;

								// Each field is the current total minus the previous one. For
								// example, calls 1500 against a stored 1200 sends 300 for this
								// interval.
								queryid_string = String.valueOf(queryid);
								TagCountPack tc = new TagCountPack();
								tc.time = time;
								tc.putTag("oname", DbInfo.oname);
								tc.category = "db_postgresql_statements";
								tc.put("queryid", queryid_string);
								tc.put("query", query);
								tc.put("usename", user);
								tc.put("db", db);
								tc.put("rows", rows - prev_rows);
								tc.put("calls", calls - prev_calls);
								tc.put("total_time", total_time - prev_total_time);
								tc.put("shared_blks_hit", shared_blks_hit - prev_shared_blks_hit);
								tc.put("shared_blks_read", shared_blks_read - prev_shared_blks_read);
								tc.put("shared_blks_dirtied", shared_blks_dirtied - prev_shared_blks_dirtied);
								tc.put("shared_blks_written", shared_blks_written - prev_shared_blks_written);
								tc.put("local_blks_hit", local_blks_hit - prev_local_blks_hit);
								tc.put("local_blks_read", local_blks_read - prev_local_blks_read);
								tc.put("local_blks_dirtied", local_blks_dirtied - prev_local_blks_dirtied);
								tc.put("local_blks_written", local_blks_written - prev_local_blks_written);
								tc.put("temp_blks_read", temp_blks_read - prev_temp_blks_read);
								tc.put("temp_blks_written", temp_blks_written - prev_temp_blks_written);
								tc.put("blk_read_time", blk_read_time - prev_blk_read_time);
								tc.put("blk_write_time", blk_write_time - prev_blk_write_time);
								DataPackSender.send(tc);
							}
							// Overwrites the snapshot after sending, so the next delta covers only
							// the following interval.
							write(dout, queryid, db, user, toplevel, statements, statementsMap);
							statementsCount++;
						}
					});
				}
				if (debugbeginend) {
					if (debugtiming) {
						// Elapsed milliseconds since the begin log. When timing is on, this
						// replaces the count in the end message.
						timeElapse = System.currentTimeMillis() - timeElapse;
					}
					Logger.printlnf("WA913", "Pg Statements end." + (debugtiming ? "  elapse: " + timeElapse : ", count : " + statementsCount));
				}
				try {
					if (dout != null)
						dout.close();
					if (fout != null)
						fout.close();
				} catch (IOException e) {
					Logger.printStackTrace(e);
				}
			}
		}
	}

	/**
	 * Reads the records into the static statementsMap and returns it, so the map must already be
	 * built. The do-while reads at least one record. An empty or truncated file ends in an
	 * exception that is logged, and any records read before it are kept.
	 */
	public static Map<String, Statements> loadMap(long time) {
		String fileLast = SystemX.getProperty("valvadex.home", ".") + "/PgStatements.dat";
		File file = new File(fileLast);
		FileInputStream fin = null;
		DataInputStream din = null;

		if (file.isFile()) {
			try {
				BasicFileAttributes readAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
				long fileTime = readAttributes.lastModifiedTime().toMillis();
				// With interval_hour = 1, the limit is 3,600,000 + 30,000 = 3,630,000 ms. An older
				// file is ignored, and the map comes back unchanged. If the attributes cannot be
				// read, loading continues anyway.
				if (time - fileTime > (long) (interval_hour * 60) * 60 * 1000 + 30 * 1000) { // 30s buffer
					return statementsMap;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			do {
				Statements statements = new Statements();
				// The field order must match write exactly. The stream carries no markers, so any
				// mismatch misreads every later value.
				long queryid = din.readLong();
				String db = din.readUTF();
				String user = din.readUTF();
				String toplevel = din.readUTF();
				statements.rows = din.readLong();
				statements.calls = din.readLong();
				statements.total_time = din.readDouble();
				statements.shared_blks_hit = din.readLong();
				statements.shared_blks_read = din.readLong();
				statements.shared_blks_dirtied = din.readLong();
				statements.shared_blks_written = din.readLong();
				statements.local_blks_hit = din.readLong();
				statements.local_blks_read = din.readLong();
				statements.local_blks_dirtied = din.readLong();
				statements.local_blks_written = din.readLong();
				statements.temp_blks_read = din.readLong();
				statements.temp_blks_written = din.readLong();
				statements.blk_read_time = din.readDouble();
				statements.blk_write_time = din.readDouble();
				statementsMap.put(queryid + db + user + toplevel, statements);
			} while (din.available() != 0);
		} catch (FileNotFoundException e) {
			// Only logs. The file is first created when process opens it for writing.
			Logger.sysout(fileLast + " created.");
		} catch (Exception e) {
			Logger.sysout("PgStatements loadMap exception: " + e);
		} finally {
			try {
				if (din != null)
					din.close();
				if (fin != null)
					fin.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}
		return statementsMap;
	}

	/**
	 * Each record is written as: a long, three UTF strings, two longs, a double, ten longs and two
	 * doubles. The map is updated even when no stream is open. An IOException partway through
	 * leaves a partial record in the file and skips the map update for that row.
	 */
	public static void write(DataOutputStream dout, long queryid, String db, String user, String toplevel, Statements statements,
			Map<String, Statements> statementsMap) {
		try {
			if (dout == null) {
				statementsMap.put(queryid + db + user + toplevel, statements);
				return;
			}
			dout.writeLong(queryid);
			dout.writeUTF(db);
			dout.writeUTF(user);
			dout.writeUTF(toplevel);
			dout.writeLong(statements.rows);
			dout.writeLong(statements.calls);
			dout.writeDouble(statements.total_time);
			dout.writeLong(statements.shared_blks_hit);
			dout.writeLong(statements.shared_blks_read);
			dout.writeLong(statements.shared_blks_dirtied);
			dout.writeLong(statements.shared_blks_written);
			dout.writeLong(statements.local_blks_hit);
			dout.writeLong(statements.local_blks_read);
			dout.writeLong(statements.local_blks_dirtied);
			dout.writeLong(statements.local_blks_written);
			dout.writeLong(statements.temp_blks_read);
			dout.writeLong(statements.temp_blks_written);
			dout.writeDouble(statements.blk_read_time);
			dout.writeDouble(statements.blk_write_time);
			statementsMap.put(queryid + db + user + toplevel, statements);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the list in the given MapValue under the queryid string.
	 */
	public static void writeMap(MapValue map, ListValue statements, String queryid) {
		map.put(queryid, statements);
	}
}
