/*
 * Samples MySQL performance_schema statement digests on a timer and keeps the last cumulative
 * counters for each digest and schema, both in a static expiring map and in a Statements.dat
 * snapshot file. The constructor reads configuration and preloads the map from that snapshot when
 * it is recent enough. When its interval gate opens, process truncates the snapshot and runs the
 * digest query. For each row it either records a baseline (when the map is empty) or first sends a
 * TagCountPack of differences against the stored row and then records the new values. write and
 * loadMap share one binary record layout, so the file from one run becomes the baseline after a
 * restart.
 */
package valvadex.dbx.counter.task.mysql;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

public class MyStatements implements IDBTask {

	/**
	 * Holds the cumulative counters of one digest row as read from the server; deltas are always
	 * computed between two of these, never stored in one.
	 */
	static public class Statements {
		long count_star = 0;
		long sum_timer_wait = 0;
		long sum_lock_time = 0;
		long sum_rows_affected = 0;
		long sum_rows_sent = 0;
		long sum_rows_examined = 0;
		long sum_created_tmp_disk_tables = 0;
		long sum_created_tmp_tables = 0;
		long sum_select_full_join = 0;
		long sum_select_full_range_join = 0;
		long sum_select_range = 0;
		long sum_select_range_check = 0;
		long sum_select_scan = 0;
		long sum_sort_merge_passes = 0;
		long sum_sort_range = 0;
		long sum_sort_rows = 0;
		long sum_sort_scan = 0;
		long sum_no_index_used = 0;
		long sum_no_good_index_used = 0;

		Statements() {
		}
	}

	/**
	 * Column list shared by both queries in process; the where, order and limit clause is appended
	 * at run time so statements_min_row from configuration is included.
	 */
	private static String sqlStatements = "select /* ValvaDex6#S1 */"
			+ " digest,schema_name,digest_text,count_star,sum_timer_wait,sum_lock_time, "
			+ "sum_rows_affected,sum_rows_sent,sum_rows_examined,sum_created_tmp_disk_tables,sum_created_tmp_tables, "
			+ "sum_select_full_join,sum_select_full_range_join,sum_select_range,sum_select_range_check,sum_select_scan, "
			+ "sum_sort_merge_passes,sum_sort_range,sum_sort_rows,sum_sort_scan,sum_no_index_used,sum_no_good_index_used "
			+ "from performance_schema.events_statements_summary_by_digest";

	boolean dateChange = false;
	/**
	 * Time of the last 30-minute tick accepted by process; init resets it to 0 so the next call
	 * passes the tick check at once.
	 */
	private static long last_check = 0;

	private static int first = 0;
	private static int interval_hour = 1;
	/**
	 * Time of the last actual collection run; init does not reset it, so the interval gate in
	 * process still applies after init.
	 */
	private static long last_time = 0;
	private static long last_date = 0;
	private static int statements_hour = 5; // (Hour)
	/**
	 * Derived as statements_hour + 1 in the constructor, while init sets it back to 25.
	 */
	private static int last_hour = 25;
	private static int statements_min_row = 10000;
	private static int statementsCount;
	private static int statements_row_limit = 5000;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	/**
	 * Static, so every instance shares one baseline map; the constructor replaces it on each
	 * construction.
	 */
	private static Map<String, Statements> statementsMap = null;

	/**
	 * Same path that loadMap builds on its own, since loadMap is static and cannot read this
	 * field.
	 */
	String fileLast;

	long queryid;
	String digest;
	MapValue mapQueryId = null;
	static String sql;

	/**
	 * Static streams opened at the start of each run in process and closed at its end; the row
	 * callbacks write through dout.
	 */
	static FileOutputStream fout = null;
	static DataOutputStream dout = null;
	static DataOutputX xout = null;

	/**
	 * Replaced with a fresh object for every row because the map stores the reference; reusing one
	 * object would make all entries share the last row's values.
	 */
	Statements statements = new Statements();

	public MyStatements() {
		long time = DateUtil.currentTime();
		Configure conf = Configure.getInstance();
		// interval_hour must be set before loadMap is called below, because loadMap uses it to
		// decide whether the snapshot is too old.
		interval_hour = conf.statements_interval;
		statements_hour = conf.statements_hour;
		last_hour = statements_hour + 1;
		statements_min_row = conf.statements_min_row;
		statements_row_limit = conf.statements_row_limit;
		// Entries expire three hours after their last access and the map holds at most
		// statements_row_limit entries.
		statementsMap = ExpiringMap.builder().expirationPolicy(ExpirationPolicy.ACCESSED)
				.maxSize(statements_row_limit).expiration(3, TimeUnit.HOURS).build();
		// loadMap fills the static map built just above and returns that same object, so this
		// assignment keeps the configured expiry and size limit.
		statementsMap = loadMap(time);

		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		// Timing and long-term timing enable unbounded begin and end logging; the one-minute
		// variant sets a period counter that process uses to stop the logging later.
		if ((conf.debug & (Configure.debugTiming | Configure.debugTimingLongTerm)) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

		fileLast = SystemX.getProperty("valvadex.home", ".") + "/Statements.dat";
	}

	@Override
	public void init() {
		last_check = 0;
		first = 0;
		last_hour = 25;
		last_date = 0;
	}

	@Override
	public void process(final long time) {
		// 30 * 60_000 is 1,800,000 ms, so the body runs at most once every 30 minutes however
		// often process is called.
		if (time - last_check >= 30 * 60_000) { // 30m
			last_check = time;
			if (first < 3) {
				first++;
			}
			// The threshold is one interval minus one minute: with interval_hour 1 it is 59 *
			// 60_000 = 3,540,000 ms. With interval_hour 0 it is negative, so every accepted tick
			// collects.
			if (time - last_time >= (interval_hour * 60 - 1) * 60_000L) {
				last_time = time;
				if (debugbeginend) {
					if (debugtiming) {
						// Post-increment trace with a start value of 1: the values 1 through 7
						// each log a begin, and at value 8 the test is true, so logging stops
						// after seven runs.
						if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
							debugbeginend = false;
							debugtiming = false;
						} else {
							timeElapse = System.currentTimeMillis();
							Logger.printlnf("WA912", "MyStatements begin");
						}
					} else {
						Logger.printlnf("WA912", "MyStatements begin");
					}
				}
				try {
					// Opening the stream truncates Statements.dat, so the file holds only the rows
					// written in this run. If the open fails, dout stays null and write then
					// updates only the map.
					fout = new FileOutputStream(fileLast);
					dout = new DataOutputStream(fout);
				} catch (Exception e) {
					fout = null;
					dout = null;
					Logger.sysout("MyStatements writeMap " + "exception: " + e);
					e.printStackTrace();
				}
				// An empty map means there is no baseline, either on the first run or after a
				// missing or stale snapshot. This branch only records current values and sends
				// nothing.
				if (statementsMap.isEmpty() == true) {
					String sql = sqlStatements;
					// Keeps rows whose affected + sent + examined exceeds statements_min_row. With
					// 10000, a digest with 4000 + 3000 + 3001 = 10001 qualifies; the 5000 with the
					// largest sum_timer_wait are returned.
					sql += ("\nwhere digest is not null"
							+ " and (sum_rows_affected + sum_rows_sent + sum_rows_examined)> " + statements_min_row
							+ " order by sum_timer_wait desc limit 5000");

					DaoProxy.read1(sql, new H2<String, ResultSet>() {
						public void process(String dummydname, ResultSet rs) throws Exception {
							statements = new Statements();
							digest = rs.getString("digest");
							String schema_name = rs.getString("schema_name");
							// The map key is the concatenation digest + schema_name, and writeUTF
							// cannot take null, so a null schema is stored as the text "null".
							if (schema_name == null) {
								schema_name = "null";
							}
							long count_star = rs.getLong("count_star");
							long sum_timer_wait = rs.getLong("sum_timer_wait");
							long sum_lock_time = rs.getLong("sum_lock_time");
							long sum_rows_affected = rs.getLong("sum_rows_affected");
							long sum_rows_sent = rs.getLong("sum_rows_sent");
							long sum_rows_examined = rs.getLong("sum_rows_examined");
							long sum_created_tmp_disk_tables = rs.getLong("sum_created_tmp_disk_tables");
							long sum_created_tmp_tables = rs.getLong("sum_created_tmp_tables");
							long sum_select_full_join = rs.getLong("sum_select_full_join");
							long sum_select_full_range_join = rs.getLong("sum_select_full_range_join");
							long sum_select_range = rs.getLong("sum_select_range");
							long sum_select_range_check = rs.getLong("sum_select_range_check");
							long sum_select_scan = rs.getLong("sum_select_scan");
							long sum_sort_merge_passes = rs.getLong("sum_sort_merge_passes");
							long sum_sort_range = rs.getLong("sum_sort_range");
							long sum_sort_rows = rs.getLong("sum_sort_rows");
							long sum_sort_scan = rs.getLong("sum_sort_scan");
							long sum_no_index_used = rs.getLong("sum_no_index_used");
							long sum_no_good_index_used = rs.getLong("sum_no_good_index_used");

							statements.count_star = count_star;
							statements.sum_timer_wait = sum_timer_wait;
							statements.sum_lock_time = sum_lock_time;
							statements.sum_rows_affected = sum_rows_affected;
							statements.sum_rows_sent = sum_rows_sent;
							statements.sum_rows_examined = sum_rows_examined;
							statements.sum_created_tmp_disk_tables = sum_created_tmp_disk_tables;
							statements.sum_created_tmp_tables = sum_created_tmp_tables;
							statements.sum_select_full_join = sum_select_full_join;
							statements.sum_select_full_range_join = sum_select_full_range_join;
							statements.sum_select_range = sum_select_range;
							statements.sum_select_range_check = sum_select_range_check;
							statements.sum_select_scan = sum_select_scan;
							statements.sum_sort_merge_passes = sum_sort_merge_passes;
							statements.sum_sort_range = sum_sort_range;
							statements.sum_sort_rows = sum_sort_rows;
							statements.sum_sort_scan = sum_sort_scan;
							statements.sum_no_index_used = sum_no_index_used;
							statements.sum_no_good_index_used = sum_no_good_index_used;

							write(dout, digest, schema_name, statements, statementsMap);
						}
					});

				} else {
					// Counts the rows handled in this run; it is only reported in the end log.
					statementsCount = 0;
					String sql = sqlStatements;
					sql += ("\nwhere digest is not null"
							+ " and (sum_rows_affected + sum_rows_sent + sum_rows_examined)> " + statements_min_row
							+ " order by sum_timer_wait desc limit 5000");
					DaoProxy.read1(sql, new H2<String, ResultSet>() {
						public void process(String dummydname, ResultSet rs) throws Exception {
							statements = new Statements();
							digest = rs.getString("digest");
							String digest_text = "";
							digest_text = rs.getString("digest_text");
							String schema_name = rs.getString("schema_name");
							if (schema_name == null) {
								schema_name = "null";
							}
							long count_star = rs.getLong("count_star");
							long sum_timer_wait = rs.getLong("sum_timer_wait");
							long sum_lock_time = rs.getLong("sum_lock_time");
							long sum_rows_affected = rs.getLong("sum_rows_affected");
							long sum_rows_sent = rs.getLong("sum_rows_sent");
							long sum_rows_examined = rs.getLong("sum_rows_examined");
							long sum_created_tmp_disk_tables = rs.getLong("sum_created_tmp_disk_tables");
							long sum_created_tmp_tables = rs.getLong("sum_created_tmp_tables");
							long sum_select_full_join = rs.getLong("sum_select_full_join");
							long sum_select_full_range_join = rs.getLong("sum_select_full_range_join");
							long sum_select_range = rs.getLong("sum_select_range");
							long sum_select_range_check = rs.getLong("sum_select_range_check");
							long sum_select_scan = rs.getLong("sum_select_scan");
							long sum_sort_merge_passes = rs.getLong("sum_sort_merge_passes");
							long sum_sort_range = rs.getLong("sum_sort_range");
							long sum_sort_rows = rs.getLong("sum_sort_rows");
							long sum_sort_scan = rs.getLong("sum_sort_scan");
							long sum_no_index_used = rs.getLong("sum_no_index_used");
							long sum_no_good_index_used = rs.getLong("sum_no_good_index_used");

							statements.count_star = count_star;
							statements.sum_timer_wait = sum_timer_wait;
							statements.sum_lock_time = sum_lock_time;
							statements.sum_rows_affected = sum_rows_affected;
							statements.sum_rows_sent = sum_rows_sent;
							statements.sum_rows_examined = sum_rows_examined;
							statements.sum_created_tmp_disk_tables = sum_created_tmp_disk_tables;
							statements.sum_created_tmp_tables = sum_created_tmp_tables;
							statements.sum_select_full_join = sum_select_full_join;
							statements.sum_select_full_range_join = sum_select_full_range_join;
							statements.sum_select_range = sum_select_range;
							statements.sum_select_range_check = sum_select_range_check;
							statements.sum_select_scan = sum_select_scan;
							statements.sum_sort_merge_passes = sum_sort_merge_passes;
							statements.sum_sort_range = sum_sort_range;
							statements.sum_sort_rows = sum_sort_rows;
							statements.sum_sort_scan = sum_sort_scan;
							statements.sum_no_index_used = sum_no_index_used;
							statements.sum_no_good_index_used = sum_no_good_index_used;

							// Only digests already in the baseline produce a pack; a digest seen
							// for the first time is only stored below and reported from the next
							// run on.
							if (digest != null && statementsMap.containsKey(digest + schema_name)) {
								long prev_count_star = statementsMap.get(digest + schema_name).count_star;
								long prev_sum_timer_wait = statementsMap.get(digest + schema_name).sum_timer_wait;
								long prev_sum_lock_time = statementsMap.get(digest + schema_name).sum_lock_time;
								long prev_sum_rows_affected = statementsMap.get(digest + schema_name).sum_rows_affected;
								long prev_sum_rows_sent = statementsMap.get(digest + schema_name).sum_rows_sent;
								long prev_sum_rows_examined = statementsMap.get(digest + schema_name).sum_rows_examined;
								long prev_sum_created_tmp_disk_tables = statementsMap.get(digest + schema_name).sum_created_tmp_disk_tables;
								long prev_sum_created_tmp_tables = statementsMap.get(digest + schema_name).sum_created_tmp_tables;
								long prev_sum_select_full_join = statementsMap.get(digest + schema_name).sum_select_full_join;
								long prev_sum_select_full_range_join = statementsMap.get(digest + schema_name).sum_select_full_range_join;
								long prev_sum_select_range = statementsMap.get(digest + schema_name).sum_select_range;
								long prev_sum_select_range_check = statementsMap.get(digest + schema_name).sum_select_range_check;
								long prev_sum_select_scan = statementsMap.get(digest + schema_name).sum_select_scan;
								long prev_sum_sort_merge_passes = statementsMap.get(digest + schema_name).sum_sort_merge_passes;
								long prev_sum_sort_range = statementsMap.get(digest + schema_name).sum_sort_range;
								long prev_sum_sort_rows = statementsMap.get(digest + schema_name).sum_sort_rows;
								long prev_sum_sort_scan = statementsMap.get(digest + schema_name).sum_sort_scan;
								long prev_sum_no_index_used = statementsMap.get(digest + schema_name).sum_no_index_used;
								long prev_sum_no_good_index_used = statementsMap.get(digest + schema_name).sum_no_good_index_used;

								String schema = "";
								schema = schema_name;
								// The "null" placeholder used for the key and the file is turned
								// back into an empty schema for the sent data.
								if (schema.equals("null")) {
									schema = "";
								}
								TagCountPack tc = new TagCountPack();
								tc.time = time;
								tc.putTag("oname", DbInfo.oname);
								tc.category = "db_mysql_statements";
								// Tag added with an empty value; the pack carries the category
								// db_mysql_statements and the object name tag beside it.
								tc.putTag("_no_5m_hour_", "");
								tc.put("digest", digest);
								tc.put("digest_text", digest_text);
								tc.put("schema_name", schema);
								// Each counter is sent as the growth since the stored row:
								// count_star 150 now against 100 stored sends 50.
								tc.put("count_star", count_star - prev_count_star);
								// 10E14f equals 1.0e15, so a timer-wait growth of 3e15 is sent as
								// the float 3.0.
								tc.put("timer_wait", ((float) (sum_timer_wait - prev_sum_timer_wait) / 10E14f));
								tc.put("lock_time", ((float) (sum_lock_time - prev_sum_lock_time) / 10E14f));
								tc.put("rows_affected", sum_rows_affected - prev_sum_rows_affected);
								tc.put("rows_sent", sum_rows_sent - prev_sum_rows_sent);
								tc.put("rows_examined", sum_rows_examined - prev_sum_rows_examined);
								tc.put("created_tmp_disk_tables", sum_created_tmp_disk_tables - prev_sum_created_tmp_disk_tables);
								tc.put("created_tmp_tables", sum_created_tmp_tables - prev_sum_created_tmp_tables);
								tc.put("select_full_join", sum_select_full_join - prev_sum_select_full_join);
								tc.put("select_full_range_join", sum_select_full_range_join - prev_sum_select_full_range_join);
								tc.put("select_range", sum_select_range - prev_sum_select_range);
								tc.put("select_range_check", sum_select_range_check - prev_sum_select_range_check);
								tc.put("select_scan", sum_select_scan - prev_sum_select_scan);
								tc.put("sort_merge_passes", sum_sort_merge_passes - prev_sum_sort_merge_passes);
								tc.put("sort_range", sum_sort_range - prev_sum_sort_range);
								tc.put("sort_rows", sum_sort_rows - prev_sum_sort_rows);
								tc.put("sort_scan", sum_sort_scan - prev_sum_sort_scan);
								tc.put("no_index_used", sum_no_index_used - prev_sum_no_index_used);
								tc.put("no_good_index_used", sum_no_good_index_used - prev_sum_no_good_index_used);
								DataPackSender.send(tc);
							}
							// Runs for every row, whether or not a pack was sent, so the next run
							// compares against this run's values.
							write(dout, digest, schema_name, statements, statementsMap);
							statementsCount++;
						}
					});
					// The end log exists only in this branch, so a baseline-only run logs a begin
					// with no matching end.
					if (debugbeginend) {
						if (debugtiming) {
							timeElapse = System.currentTimeMillis() - timeElapse;
						}
						Logger.printlnf("WA913", "MyStatements end."
								+ (debugtiming ? "  elapse: " + timeElapse : ", count : " + statementsCount));
					}
				}
				// Closing completes the snapshot that loadMap reads after a restart.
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

	public static Map<String, Statements> loadMap(long time) {
		Statements statements = null;

		String fileLast = SystemX.getProperty("valvadex.home", ".") + "/Statements.dat";

		File file = new File(fileLast);
		FileInputStream fin = null;
		DataInputStream din = null;
		// The age check runs only for an existing file; a missing one reaches the FileInputStream
		// below and is reported through the FileNotFoundException branch.
		if (file.isFile() == true) {
			Path filePath = file.toPath();
			BasicFileAttributes readAttributes;
			try {
				readAttributes = Files.readAttributes(filePath, BasicFileAttributes.class);
				long fileTime = readAttributes.lastModifiedTime().to(TimeUnit.MILLISECONDS);

				// a saved snapshot older than one interval is not used as a baseline
				if ((time - fileTime) > (interval_hour * 60 * 60_000L + 30_000L)) {
					// With interval_hour 1 the limit is 3,600,000 + 30,000 = 3,630,000 ms.
					// Returning here leaves the static map as it was, which is empty when called
					// from the constructor.
					return statementsMap;
				}
			} catch (IOException e) {
				// If the attributes cannot be read, the age is not checked and the file is loaded
				// anyway.
				e.printStackTrace();
			}
		}

		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);

			// Each record is two UTF strings followed by 19 longs, in the order write uses. A
			// mismatch between the two methods shifts every following field.
			while (true) {
				statements = new Statements();

				String digest = din.readUTF();
				String schema_name = din.readUTF();
				statements.count_star = din.readLong();
				statements.sum_timer_wait = din.readLong();
				statements.sum_lock_time = din.readLong();
				statements.sum_rows_affected = din.readLong();
				statements.sum_rows_sent = din.readLong();
				statements.sum_rows_examined = din.readLong();
				statements.sum_created_tmp_disk_tables = din.readLong();
				statements.sum_created_tmp_tables = din.readLong();
				statements.sum_select_full_join = din.readLong();
				statements.sum_select_full_range_join = din.readLong();
				statements.sum_select_range = din.readLong();
				statements.sum_select_range_check = din.readLong();
				statements.sum_select_scan = din.readLong();
				statements.sum_sort_merge_passes = din.readLong();
				statements.sum_sort_range = din.readLong();
				statements.sum_sort_rows = din.readLong();
				statements.sum_sort_scan = din.readLong();
				statements.sum_no_index_used = din.readLong();
				statements.sum_no_good_index_used = din.readLong();

				// A later record with the same key replaces an earlier one, and the map's size
				// limit bounds how many records are kept.
				statementsMap.put(digest + schema_name, statements);
				// The loop stops once the stream reports no bytes left. An empty file instead
				// throws EOFException at the first readUTF, which the generic catch logs.
				if (din.available() == 0) {
					break;
				}
			}
		} catch (FileNotFoundException e) {
			Logger.sysout(fileLast + " created.");
		} catch (Exception e) {
			Logger.sysout("MyStatements loadMap " + "exception: " + e);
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
		// Returns the same static map it filled, not a copy.
		return statementsMap;
	}

	/**
	 * This appends one record in the layout loadMap reads, then stores statements under digest
	 * plus schema_name. The map entry changes only if every write succeeds; an IOException keeps
	 * the previous entry. Without a stream (the file could not be opened) only the map entry is
	 * stored.
	 */
	public static void write(DataOutputStream dout, String digest, String schema_name, Statements statements,
			Map<String, Statements> statementsMap) {
		try {
			if (dout == null) {
				statementsMap.put(digest + schema_name, statements);
				return;
			}
			// The field order must match loadMap exactly; a new Statements field has to be added
			// to both methods, and snapshot files in the old layout would then be misread.
			dout.writeUTF(digest);
			dout.writeUTF(schema_name);
			dout.writeLong(statements.count_star);
			dout.writeLong(statements.sum_timer_wait);
			dout.writeLong(statements.sum_lock_time);
			dout.writeLong(statements.sum_rows_affected);
			dout.writeLong(statements.sum_rows_sent);
			dout.writeLong(statements.sum_rows_examined);
			dout.writeLong(statements.sum_created_tmp_disk_tables);
			dout.writeLong(statements.sum_created_tmp_tables);
			dout.writeLong(statements.sum_select_full_join);
			dout.writeLong(statements.sum_select_full_range_join);
			dout.writeLong(statements.sum_select_range);
			dout.writeLong(statements.sum_select_range_check);
			dout.writeLong(statements.sum_select_scan);
			dout.writeLong(statements.sum_sort_merge_passes);
			dout.writeLong(statements.sum_sort_range);
			dout.writeLong(statements.sum_sort_rows);
			dout.writeLong(statements.sum_sort_scan);
			dout.writeLong(statements.sum_no_index_used);
			dout.writeLong(statements.sum_no_good_index_used);
			statementsMap.put(digest + schema_name, statements);
		} catch (IOException e) {
			// The failure is only printed, and process keeps calling write with the same stream
			// for the following rows.
			e.printStackTrace();
		}

	}

}
