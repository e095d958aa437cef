/*
 * Publishes a catalog of metric names and ids for the database, at most once per calendar day.
 * Counter names and units are registered through DbIndex2Pack.send. Then one "db_index" pack goes
 * out for each row of v$statname, for each row of v$event_name, for each built-in IndexItem entry
 * and, when cloud watch is configured, for each loaded metric name. The constructor restores
 * last_shot from Index2Last.dat, so a restart on the same day skips resending, and process
 * rewrites that file after deciding to publish. The static statIdx links the stat query to the
 * cloud watch loop, which continues its numbering.
 */
package valvadex.dbx.counter.task.oracle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.AgentInfo;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbIndex2Pack;
import valvadex.lang.value.ListValue;
import valvadex.util.HashUtil;

public class OraIndex2 implements IDBTask {

	static String sqlStat = "select /* ValvaDex3Q#2 */ statistic#,name,class from v$statname";
	static String sqlEvent = "select /* ValvaDex3Q#3 */ event#,name,wait_class from v$event_name";

	private boolean cloud_watch;

	/**
	 * Set once by the constructor to Index2Last.dat in the configured home directory, or in the
	 * working directory when no home property is set.
	 */
	private String fileLast;
	/**
	 * Epoch ms of the last publish, or 0 when none is recorded; it is persisted so the once-a-day
	 * rule holds across restarts.
	 */
	private long last_shot = 0;
	/**
	 * Time of the last two-hour gate pass; it is kept separate from last_shot so the date
	 * comparison runs only every two hours.
	 */
	private long last_check = 0;

	private static boolean debugbeginend = false;
	private long timeElapse = 0;

	/**
	 * Static and rewritten during each publish, so all instances share it; the stat handler raises
	 * it and the cloud watch loop consumes it.
	 */
	static int statIdx;

	/**
	 * Built-in catalog entry; its hash is computed once from the name when the entry is built.
	 */
	class IndexItem {
		String type;
		String clazz;
		int id;
		int hash;
		String name;
		int weight;
		String unit;

		IndexItem(String cat, String cl, int i, String nm, int wg, String ut) {
			type = cat;
			clazz = cl;
			id = i;
			hash = HashUtil.hash(nm);
			name = nm;
			weight = wg;
			unit = ut;
		}
	}

	/**
	 * Ids are unique only within a type: "os" uses 5 and 11 to 28, "sessions" uses 1 to 16, and
	 * "etc" uses 1 and 2. Every entry has weight 0, so no weight field is ever sent for them.
	 */
	IndexItem[] indexItems = {
		// xos
			new IndexItem("os", "xos", 5, "cpu(xos)", 0, "%"),
			new IndexItem("os", "xos", 11, "cpu_user(xos)", 0, "%"),
			new IndexItem("os", "xos", 12, "cpu_sys(xos)", 0, "%"),
			new IndexItem("os", "xos", 13, "cpu_iowait(xos)", 0, "%"),
			new IndexItem("os", "xos", 14, "cpu_idle(xos)", 0, "%"),
			new IndexItem("os", "xos", 15, "mem(xos)", 0, "%"),
			new IndexItem("os", "xos", 16, "mem_total(xos)", 0, "M bytes"),
			new IndexItem("os", "xos", 17, "mem_free(xos)", 0, "M bytes"),
			new IndexItem("os", "xos", 18, "mem_used(xos)", 0, "M bytes"),
			new IndexItem("os", "xos", 19, "mem_buffcache(xos)", 0, "M bytes"),
			new IndexItem("os", "xos", 20, "disk_reads(xos)", 0, null),
			new IndexItem("os", "xos", 21, "disk_read_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 22, "disk_writes(xos)", 0, null),
			new IndexItem("os", "xos", 23, "disk_write_bytes(xos)", 0,
					"bytes"),
			new IndexItem("os", "xos", 24, "net_recv_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 25, "net_recv_packets(xos)", 0, null),
			new IndexItem("os", "xos", 26, "net_send_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 27, "net_send_packets(xos)", 0, null),
			new IndexItem("os", "cpu", 28, "cpu_cores", 0, null),

			// sessions
			new IndexItem("sessions", "", 1, "active sessions", 0, null),
			new IndexItem("sessions", "", 2, "total sessions", 0, null),
			new IndexItem("sessions", "", 3, "lock wait sessions", 0, null),
			new IndexItem("sessions", "", 4, "total elapse time", 0, null),
			new IndexItem("sessions", "", 5, "long running sessions", 0, null),
			new IndexItem("sessions", "", 6, "wait sessions", 0, null),
			new IndexItem("sessions", "", 7, "txn sessions", 0, null),
			new IndexItem("sessions", "", 8, "pq sessions", 0, null),

			// indicators
			new IndexItem("sessions", "", 9, "buffer cache hit ratio", 0, null),
			new IndexItem("sessions", "", 10, "soft parse ratio", 0, null),
			new IndexItem("sessions", "", 11, "hard parse ratio", 0, null),
			new IndexItem("sessions", "", 12, "library cache hit ratio", 0,
					null),
			new IndexItem("sessions", "", 13, "library cache pin hit ratio", 0,
					null),
			new IndexItem("sessions", "", 14, "library cache get hit ratio", 0,
					null),
			new IndexItem("sessions", "", 15, "latch hit ratio", 0, null),
			new IndexItem("sessions", "", 16, "shared pool free mem ratio", 0,
					null),

			// etc
			new IndexItem("etc", "", 1, "fatal count", 0, null),
			new IndexItem("etc", "", 2, "warning count", 0, null)
	};

	@Override
	public void init() {
		// With zero, the next process call passes the two-hour gate whatever its time.
		last_check = 0;
	}

	@Override
	public void process(final long time) {
		// check at most every two hours
		if (time - last_check < 7200000L) {
			return;
		}
		// Updated before the date test, so a call that finds the same day still waits another two
		// hours before checking again.
		last_check = time;

		// Both values format as two-digit year, month and day. A last_shot of 0 formats to the
		// epoch day, which never matches a current date, so a fresh start publishes.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);

		Logger.sysout("OraIndex2 date check : " + dateCheck + " , "
				+ dateLast);

		if (dateCheck.equals(dateLast)) {
			return;
		}
		// Recorded before any query runs, so a publish that fails partway is not retried until the
		// date changes.
		last_shot = time;

		// The callback gets key, name and unit for each counter. Names are always registered, but
		// units are registered only when non-null.
		DbIndex2Pack.send(new H3<Integer, String, String>() {
			public void process(Integer key, String name, String unit) {
				DataTextAgent.DB_COUNTER_NAME.add(key, name);
				if (unit != null) {
					DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}
			}
		});

		{
			// Overwrites the file with the single long. A write failure is only logged, so a later
			// restart rereads the older value and may publish again the same day.
			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				fout = new FileOutputStream(fileLast);
				dout = new DataOutputStream(fout);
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
		}
		Logger.sysout("OraIndex2: " + time + "   last check: " + last_check);
		if (debugbeginend) {
			timeElapse = System.currentTimeMillis();
		}

		// statIdx ends one past the highest statistic#, where the cloud watch ids start.
		statIdx = 0;
		// Column 1 is the id, column 2 the name and column 3 the class. If the highest statistic#
		// is 2000, statIdx ends at 2001. If the query returns no rows, it stays 0.
		DaoProxy.read1(sqlStat, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs)
					throws Exception {
				TagCountPack tc = new TagCountPack();

				String statName = rs.getString(2);
				statIdx = Math.max(statIdx, rs.getInt(1) + 1);
				tc.putTag("oname", DbInfo.oname);
				tc.time = time;
				tc.category = "db_index";
				tc.putTag("type", "stat");
				tc.putTag("_no_5m_hour_", 0L);
				tc.putTag("class", rs.getString(3));
				tc.put("id", rs.getInt(1));
				tc.put("name", statName);
				tc.put("hash", HashUtil.hash(statName));
				DataPackSender.send(tc);
			}
		});

		// The name is suffixed with " total waits" before hashing, so the hash sent differs from
		// the hash of the raw event name.
		DaoProxy.read1(sqlEvent, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs)
					throws Exception {
				TagCountPack tc = new TagCountPack();
				String eventRawName = rs.getString(2);
				tc.putTag("oname", DbInfo.oname);
				tc.time = time;
				tc.category = "db_index";
				tc.putTag("type", "event");
				tc.putTag("_no_5m_hour_", 0L);
				tc.putTag("class", rs.getString(3));
				tc.put("id", rs.getInt(1));
				String eventName = eventRawName + " total waits";
				int eventHash = HashUtil.hash(eventName);
				tc.put("name", eventName);
				tc.put("hash", eventHash);
				DataPackSender.send(tc);
			}
		});

		// Weight is added only when positive and unit only when non-null, so absent fields are
		// omitted rather than sent empty.
		for (int i = 0; i < OraIndex2.this.indexItems.length; i++) {
			TagCountPack tc = new TagCountPack();

			tc.putTag("oname", DbInfo.oname);
			tc.time = time;
			tc.category = "db_index";
			tc.putTag("type", indexItems[i].type);
			tc.putTag("_no_5m_hour_", 0L);
			tc.putTag("class", indexItems[i].clazz);
			tc.put("id", indexItems[i].id);
			tc.put("name", indexItems[i].name);
			tc.put("hash", indexItems[i].hash);

			if (indexItems[i].weight > 0) {
				tc.put("weight", indexItems[i].weight);
			}

			if (indexItems[i].unit != null) {
				tc.put("unit", indexItems[i].unit);
			}

			DataPackSender.send(tc);
		}

		// The v$statname query above must have run first in this same call. For example, if
		// statIdx is 2001 and there are three names, they get ids 2001, 2002 and 2003, and statIdx
		// is left at 2004.
		if(cloud_watch) {
			// Ids follow list position after the v$statname ids, which share the type "stat".
			ListValue indexes = AgentInfo.LoadIndexNames(DbInfo.DB_CLOUDWATCH, "cloud_watch_metrics");
			int n = indexes.size();

			for (int i = 0; i < n; i++) {
				TagCountPack tc = new TagCountPack();
				tc.putTag("oname", DbInfo.oname);
				tc.time = time;
				tc.category = "db_index";
				tc.putTag("type", "stat");
				tc.putTag("_no_5m_hour_", 0L);
				tc.putTag("class", "");
				tc.put("id", statIdx);
				tc.put("name", indexes.getString(i));
				tc.put("hash", HashUtil.hash(indexes.getString(i)));
				statIdx++;
				DataPackSender.send(tc);
			}
		}

		if (debugbeginend) {
			timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA913", "OraIndex2 end.  elapse: " + timeElapse);
		}
	}

	public OraIndex2() {
		// The home directory comes from the "valvadex.home" property, and "." is used when the
		// property is missing.
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/Index2Last.dat";

		Configure conf = Configure.getInstance();
		this.cloud_watch = conf.cloud_watch;

		{
			FileInputStream fin = null;
			DataInputStream din = null;
			try {
				// A missing file leaves last_shot at 0, so the first process call publishes. Any
				// other read error, such as an empty file, is logged and also leaves last_shot at
				// 0.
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
		}
		Logger.sysout("OraIndex2 load last time ( " + fileLast + " ) : "
				+ last_shot);
		// The flag is static, so any instance built with the debug bit set turns it on for all;
		// nothing here turns it off.
		if ((Configure.getInstance().debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
	}
}
