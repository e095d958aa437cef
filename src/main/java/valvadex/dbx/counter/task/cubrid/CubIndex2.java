/*
 * Publishes, at most once per calendar day, the catalogue of counters for a CUBRID database.
 * process is throttled to one check every two hours. It then compares the date of now with
 * last_shot, which is kept in Index2Last.dat across restarts. On a new day it registers counter
 * names and units through DbIndex2Pack.send and saves the new time. It then fetches statdump over
 * the CMS HTTP connection and sends one TagCountPack per statistic name, followed by one per fixed
 * indexItems entry. The constructor loads the saved time and dbName, and init resets the timers.
 */
package valvadex.dbx.counter.task.cubrid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.HttpConnection;
import valvadex.dbx.dao.HttpInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbIndex2Pack;
import valvadex.util.HashUtil;

public class CubIndex2 implements IDBTask {

	/**
	 * Running id for the statdump names sent in the latest successful run; it restarts at 0 each
	 * time and counts up per sent stat, so ids follow the order in which the response's key set
	 * iterates.
	 */
	static int statIdx;

	/**
	 * Static and set by every constructor call from Configure.db, so all instances share the last
	 * configured name; it is sent as the statdump request's dbname.
	 */
	private static String dbName;
	/**
	 * Path of the file that keeps last_shot across restarts, under the valvadex.home property or
	 * the working directory.
	 */
	private String fileLast;

	/**
	 * Time of the last daily send; only its calendar date matters for the once-per-day check.
	 */
	private long last_shot = 0;
	/**
	 * Time of the last date check, used to allow one pass per two hours.
	 */
	private long last_check = 0;

	private static boolean debugbeginend = false;
	private long timeElapse = 0;

	/**
	 * One fixed index entry; the name's hash is computed once here and reused on each daily send.
	 */
	class IndexItem {
		String type;
		String class1;
		int id;
		int hash;
		String name;
		int weight;
		String unit;

		IndexItem(String cat, String cl, int i, String nm, int wg, String ut) {
			type = cat;
			class1 = cl;
			id = i;
			hash = HashUtil.hash(nm);
			name = nm;
			weight = wg;
			unit = ut;
		}
	}

	IndexItem[] indexItems = { new IndexItem("os", "xos", 10, "cpu(xos)", 0, "%"),
			new IndexItem("os", "xos", 11, "cpu_user(xos)", 0, "%"),
			new IndexItem("os", "xos", 12, "cpu_sys(xos)", 0, "%"),
			new IndexItem("os", "xos", 13, "cpu_iowait(xos)", 0, "%"),
			new IndexItem("os", "xos", 14, "cpu_idle(xos)", 0, "%"), new IndexItem("os", "xos", 15, "mem(xos)", 0, "%"),
			new IndexItem("os", "xos", 16, "mem_total(xos)", 0, "M bytes"),
			new IndexItem("os", "xos", 17, "mem_free(xos)", 0, "M bytes"),
			new IndexItem("os", "xos", 18, "mem_used(xos)", 0, "M bytes"),
			new IndexItem("os", "xos", 19, "mem_buffcache(xos)", 0, "M bytes"),
			new IndexItem("os", "xos", 20, "disk_reads(xos)", 0, null),
			new IndexItem("os", "xos", 21, "disk_read_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 22, "disk_writes(xos)", 0, null),
			new IndexItem("os", "xos", 23, "disk_write_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 24, "net_recv_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 25, "net_recv_packets(xos)", 0, null),
			new IndexItem("os", "xos", 26, "net_send_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 27, "net_send_packets(xos)", 0, null),
			new IndexItem("os", "cpu", 28, "cpu_cores", 0, null),

			new IndexItem("sessions", "", 1, "active sessions", 0, null),
			new IndexItem("sessions", "", 2, "total sessions", 0, null),
			new IndexItem("sessions", "", 3, "lock wait sessions", 0, null),
			new IndexItem("sessions", "", 4, "total query time", 0, null),
			new IndexItem("sessions", "", 5, "long running sessions", 0, null),

			new IndexItem("stat", "", 1000, "executions", 0, null),
			new IndexItem("stat", "", 1001, "psize", 0, "K bytes"), new IndexItem("stat", "", 1002, "qps", 0, null),
			new IndexItem("stat", "", 1003, "tps", 0, null),
			new IndexItem("stat", "", 1004, "replication_delay", 0, "s"),

			new IndexItem("etc", "", 1, "fatal count", 0, null),
			new IndexItem("etc", "", 2, "warning count", 0, null),
			new IndexItem("etc", "", 3, "broker count", 0, null)

	};

	@Override
	public void init() {
		// If init runs after the constructor, zeroing last_shot discards the time read from the
		// file, so the next process call sends the index even on a day already recorded.
		last_check = 0;
		last_shot = 0;
		HttpConnection.setConnType(1);
	}

	@Override
	public void process(long now) {

		// check at most every two hours
		if (now - last_check < 7200000L)
			return;
		last_check = now;
		// The format gives a two-digit year, month and day, so two times on the same calendar day
		// give equal strings; a last_shot of 0 formats as the epoch date and so differs from
		// today.
		String dateCheck = String.format("%1$ty%1$tm%1$td", now);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("CubIndex date check : " + dateCheck + " , " + dateLast);

		if (dateCheck.equals(dateLast)) {
			return;
		}
		// last_shot is set and written to the file before any request is made, so if statdump
		// later fails, the date check skips every further run until the next day.
		last_shot = now;
		// The callback receives each counter key with its name and unit and registers them as
		// text; a unit is added only when present.
		DbIndex2Pack.send(new H3<Integer, String, String>() {
			@Override
			public void process(Integer key, String name, String unit) {
				DataTextAgent.DB_COUNTER_NAME.add(key, name);
				if (unit != null) {
					DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}
			}
		});

		FileOutputStream fout = null;
		DataOutputStream dout = null;
		try {
			fout = new FileOutputStream(fileLast);
			dout = new DataOutputStream(fout);
			// Written as a single long, matching the readLong in the constructor.
			dout.writeLong(last_shot);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			try {
				if (dout != null)
					dout.close();
				if (fout != null)
					fout.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}

		Logger.sysout("CubIndex2: " + now + "   last check: " + last_check);

		if (debugbeginend)
			timeElapse = System.currentTimeMillis();

		CMSRequest req = new CMSRequest();
		StatDump res = null;
		HttpInfo httpInfo = HttpConnection.openConnection(now);
		int retry = 0;
		// Runs once unless the server reports a token problem; then retry counts up, a relogin is
		// tried, and the loop repeats until success or until retry passes 3. For example, three
		// bad-token replies followed by a success take four requests.
		do {
			req.task = "statdump";
			// The token is read again on each pass so a relogin from the previous pass takes
			// effect.
			req.token = HttpInfo.loginToken;
			req.dbname = dbName;

			try {
				res = HttpConnection.execute(httpInfo, req, StatDump.class);
			} catch (Exception e) {
				res = null;
				Logger.sysout("CubIndex2 execute error: " + e);
			}

			if (res != null) {
				if ("success".equals(res.stats.get("status"))) {
					Set<String> keys = res.stats.keySet();
					Iterator<String> it = keys.iterator();
					// These are response metadata keys, not statistics, so they are skipped.
					String[] invalidStat = new String[] { "task", "dbname", "status", "note", "__EXEC_TIME", "time" };
					statIdx = 0;
					while (it.hasNext()) {
						String name = it.next();
						boolean invalidName = Arrays.asList(invalidStat).contains(name);
						if (!invalidName) {
							TagCountPack tc = new TagCountPack();
							tc.category = "db_index";
							tc.putTag("oname", DbInfo.oname);
							tc.putTag("type", "stat");
							tc.putTag("_no_5m_hour_", 0l);
							tc.time = now;
							tc.putTag("class", "");
							tc.put("id", statIdx);
							tc.put("name", name);
							tc.put("hash", HashUtil.hash(name));
							statIdx++;
							DataPackSender.send(tc);
						}
					}
					break;
				} else {
					String err = res.stats.get("note");
					Logger.sysout("CubIndex2 statdump failed: " + err);
					if (err.contains("invalid token") || err.contains("(token) missing")) {
						retry++;
						try {
							HttpConnection.login(httpInfo);
							if (retry > 3) {
								Logger.sysout("CubIndex2 relogin retry stop: " + retry);
								break;
							} else {
								Logger.sysout("CubIndex2 relogin retry: " + retry);
							}
						} catch (Exception e) {
							Logger.sysout("relogin exception: " + e);
						}
					} else {
						// Any other error sets retry to 0, which ends the loop after this single
						// attempt.
						retry = 0;
					}
				}
			} else if (retry > 0) {
				// A failed call counts toward the limit only once a relogin has started; a failure
				// on the first pass ends the loop with retry at 0.
				retry++;
			}
		} while (retry > 0 && retry <= 3);

		// Released whatever the loop's outcome; the fixed entries below are sent without using the
		// connection.
		HttpConnection.release(httpInfo, now);

		// The fixed entries are sent on every daily run, even when statdump failed.
		for (int i = 0; i < indexItems.length; i++) {
			TagCountPack tc = new TagCountPack();
			tc.putTag("oname", DbInfo.oname);
			tc.time = now;
			tc.category = "db_index";
			tc.putTag("type", indexItems[i].type);
			tc.putTag("_no_5m_hour_", 0l);
			tc.putTag("class", indexItems[i].class1);
			tc.put("id", indexItems[i].id);
			tc.put("name", indexItems[i].name);
			tc.put("hash", indexItems[i].hash);
			// weight and unit are attached only when set, so a weight of 0 or a null unit is left
			// out of the pack.
			if (indexItems[i].weight > 0) {
				tc.put("weight", indexItems[i].weight);
			}
			if (indexItems[i].unit != null) {
				tc.put("unit", indexItems[i].unit);
			}
			DataPackSender.send(tc);
		}

		timeElapse = System.currentTimeMillis() - timeElapse;
		if (debugbeginend) {
			Logger.printlnf("WA913", "CubIndex2 end.  elapse: " + timeElapse);
		}
	}

	/**
	 * A missing file leaves last_shot at 0, so the first process call sends; the file itself is
	 * written only by process.
	 */
	public CubIndex2() {
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/Index2Last.dat";

		FileInputStream fin = null;
		DataInputStream din = null;

		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);

			last_shot = din.readLong();
		} catch (FileNotFoundException e) {
			Logger.sysout(fileLast + " created.");
		} catch (Exception e) {
			Logger.printStackTrace(e);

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
		Logger.sysout("CubIndex2 load last time ( " + fileLast + " ) : " + last_shot);

		Configure conf = Configure.getInstance();
		dbName = conf.db;

		// debug is a bit mask; any instance whose configuration has the begin/end bit sets the
		// shared static flag, and nothing here clears it.
		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
	}
}
