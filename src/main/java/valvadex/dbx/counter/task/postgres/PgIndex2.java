/*
 * Publishes a fixed catalog of PostgreSQL metric definitions as TagCountPack records, normally
 * once per calendar day, with optional cloud-watch metric names appended. process is polled with a
 * timestamp but only looks further every two hours. It then compares the day of the call with the
 * day of the last send, which is kept in a small file so it survives restarts. When the day has
 * changed, it registers counter names and units through DbIndex2Pack, stores the new send time,
 * and sends one pack per catalog entry. init clears both timestamps, so the next call sends again.
 */
package valvadex.dbx.counter.task.postgres;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.AgentInfo;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbIndex2Pack;
import valvadex.lang.value.ListValue;
import valvadex.util.HashUtil;

public class PgIndex2 implements IDBTask {

	/**
	 * Copied from the configuration in the constructor; when true, process also sends the
	 * cloud-watch metric names after the fixed catalog.
	 */
	private boolean cloud_watch = false;
	/**
	 * Time of the last catalog send, in epoch milliseconds; it is loaded from fileLast, written
	 * back after each send, and compared by day only.
	 */
	private long last_shot = 0L;
	/**
	 * Time the two-hour gate last passed; it is kept in memory only and starts at 0, so the first
	 * call to process always goes on to the day check.
	 */
	private long last_check = 0;
	/**
	 * Path of the file holding last_shot, resolved under the valvadex.home property or the current
	 * directory.
	 */
	private String fileLast;
	/**
	 * Static, so it is shared by every instance; each cloud-watch run recomputes it before
	 * numbering the names.
	 */
	static int statIdx = 0;
	/**
	 * Both debug flags are static and are only ever switched on, by any constructor whose
	 * configuration has the matching debug bit set.
	 */
	private static  boolean debugbeginend = false;
	private static  boolean debugInfo = false;
	/**
	 * Holds the start time of a run, then its elapsed milliseconds once the run ends.
	 */
	private static long timeElapse;

	/**
	 * One metric definition; the name hash is computed once here, so later sends reuse it instead
	 * of rehashing the name.
	 */
	class IndexItem {
		String type;
		String class1;
		int id;
		int hash;
		String name;
		int weight;
		//unit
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

	/**
	 * Ids are unique only within a type, for example "sessions" 1 and "stat" 1 both exist. The
	 * highest "stat" id is 50, with 40 unused, so the cloud-watch numbering in process starts at
	 * 51.
	 */
	IndexItem[] indexItems = {
			new IndexItem("os", "xos", 10, "cpu(xos)", 0, "%"),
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
			new IndexItem("os", "xos", 23, "disk_write_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 24, "net_recv_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 25, "net_recv_packets(xos)", 0, null),
			new IndexItem("os", "xos", 26, "net_send_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 27, "net_send_packets(xos)", 0, null),


			new IndexItem("os", "cpu", 28, "cpu_cores", 0, null),
			new IndexItem("sessions", "", 1, "active sessions", 0, null),
			new IndexItem("sessions", "", 2, "total sessions", 0, null),
			new IndexItem("sessions", "", 3, "lock wait sessions", 0, null),
			new IndexItem("sessions", "", 4, "total runtime", 0, null),
			new IndexItem("sessions", "", 5, "long running sessions", 0, null),
			new IndexItem("sessions", "", 6, "wait sessions", 0, null),
			new IndexItem("sessions", "", 7, "max_connections", 0, null),
			new IndexItem("sessions", "", 8, "max_runtime", 0, null),
			new IndexItem("stat", "", 1, "numbackends", 0, null),
			new IndexItem("stat", "", 2, "commit count", 0, null),
			new IndexItem("stat", "", 3, "rollback count", 0, null),
			new IndexItem("stat", "", 4, "blks_read", 0, null),
			new IndexItem("stat", "", 5, "blks_hit", 0, null),
			new IndexItem("stat", "", 6, "tup_returned", 0, null),
			new IndexItem("stat", "", 7, "tup_fetched", 0, null),
			new IndexItem("stat", "", 8, "tup_inserted", 0, null),
			new IndexItem("stat", "", 9, "tup_updated", 0, null),
			new IndexItem("stat", "", 10, "tup_deleted", 0, null),
			new IndexItem("stat", "", 11, "dml count", 0, null),
			new IndexItem("stat", "", 12, "conflicts", 0, null),
			new IndexItem("stat", "", 13, "temp_files", 0, null),
			new IndexItem("stat", "", 14, "temp_bytes", 0, null),
			new IndexItem("stat", "", 15, "deadlock count", 0, null),
			new IndexItem("stat", "", 16, "blk_read_time", 0, null),
			new IndexItem("stat", "", 17, "blk_write_time", 0, null),
			new IndexItem("stat", "", 18, "blks hit ratio", 0, null),
			new IndexItem("stat", "", 19, "check point", 0, null),
			new IndexItem("stat", "", 20, "table hit ratio", 0, null),
			new IndexItem("stat", "", 21, "index hit ratio", 0, null),
			new IndexItem("stat", "", 22, "vacuum running count", 0, null),
			new IndexItem("stat", "", 23, "checkpoints timed", 0, null),
			new IndexItem("stat", "", 24, "checkpoint write time", 0, null),
			new IndexItem("stat", "", 25, "buffers checkpoint", 0, null),
			new IndexItem("stat", "", 26, "node_state", 0, null),
			new IndexItem("stat", "", 27, "replication_delay", 0, null),
			new IndexItem("stat", "", 28, "replication_count", 0, null),
			new IndexItem("stat", "", 29, "uptime", 0, null),
			new IndexItem("stat", "", 30, "seq_scan", 0, null),
			new IndexItem("stat", "", 31, "idx_scan", 0, null),
			new IndexItem("stat", "", 32, "wal_count", 0, null),
			new IndexItem("stat", "", 33, "replication_lag", 0, "M bytes"),

			new IndexItem("stat", "", 34, "oldest_cur_xid", 0, null),
			new IndexItem("stat", "", 35, "per_to_wraparound", 0, null),
			new IndexItem("stat", "", 36, "per_to_emergency_autovac", 0, null),

			new IndexItem("stat", "", 37, "idle_trx", 0, null),
			new IndexItem("stat", "", 38, "idle_trx_time", 0, null),

			new IndexItem("stat", "", 39, "tps", 0, null),

			new IndexItem("stat", "", 41, "cache", 0, null), // cache
			new IndexItem("stat", "", 42, "confl_tablespace", 0, null), // confl_tablespace
			new IndexItem("stat", "", 43, "confl_lock", 0, null), // confl_lock
			new IndexItem("stat", "", 44, "confl_snapshot", 0, null), // confl_snapshot
			new IndexItem("stat", "", 45, "confl_bufferpin", 0, null), // confl_bufferpin
			new IndexItem("stat", "", 46, "confl_deadlock", 0, null), // confl_deadlock

			new IndexItem("stat", "", 47, "log_stream_speed_in_kib_per_second", 0, null),
			new IndexItem("stat", "", 48, "pending_read_ios", 0, null),
			new IndexItem("stat", "", 49, "read_ios", 0, null),
			new IndexItem("stat", "", 50, "active_txns", 0, null),

			new IndexItem("etc", "", 1, "fatal count", 0, null),
			new IndexItem("etc", "", 2, "warning count", 0, null),



	};

	/**
	 * Restores last_shot from fileLast. A missing file is only logged, and the file is created by
	 * the first send. Any other read error is logged and leaves last_shot at 0, so the next
	 * eligible day check sends.
	 */
	public PgIndex2() {
		fileLast = SystemX.getProperty("valvadex.home",".") + "/Index2Last.dat";
		Configure conf = Configure.getInstance();
		this.cloud_watch = conf.cloud_watch;
		
		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			// The file holds a single long, written by DataOutputStream.writeLong in process.
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			this.last_shot = din.readLong();
		} catch ( FileNotFoundException e) {
			//ignore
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
		if (debugInfo) {
			Logger.sysout("PgIndex load last time ( " + fileLast + " ) : " + last_shot);
		}
		if ((Configure.getInstance().debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((Configure.getInstance().debug & Configure.debugInfo) != 0) {
			debugInfo = true;
		}
	}

	/**
	 * With both timestamps at 0, the next process call passes the two-hour gate, and its day
	 * cannot match the day of epoch 0, so it sends.
	 */
	@Override
	public void init() {
		last_check = 0;
		last_shot = 0;
	}

	@Override
	public void process(long time) {

		// 7,200,000 ms is two hours. For example, with last_check at 0 any real epoch time passes,
		// and a call 1,000 ms after a pass returns here.
		if (time - last_check < 7200000L) {
			// check for 2hr
			return;
		}
		// Updated before the day check, so a same-day result still waits another two hours before
		// the day is checked again.
		last_check = time;

		// Formats the epoch milliseconds as two-digit year, month and day in the default time
		// zone, so two times on the same local day produce equal strings.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", this.last_shot);
		if (debugInfo) {
			Logger.sysout("PgIndex date check : " + dateCheck + " , " + dateLast);
		}
		if (dateCheck.equals(dateLast)) {
			return;
		}
		// Set before the send and the file write, so a failed write still stops repeat sends
		// within this process. After a restart, though, the older stored value is used.
		last_shot = time;
		// For each key the callback is given, it registers the counter name, and the unit only
		// when it is non-null.
		DbIndex2Pack.send(new H3<Integer, String, String>() {
			@Override
			public void process(Integer key, String name, String unit) {
				DataTextAgent.DB_COUNTER_NAME.add(key, name);
				if (unit !=null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit );
			}
		});
		FileOutputStream fout = null;
		DataOutputStream dout = null;
		try {
			// Overwrites the file with the new timestamp; failures are logged and do not stop the
			// catalog send below.
			fout = new FileOutputStream(fileLast);
			dout = new DataOutputStream(fout);
			dout.writeLong(this.last_shot);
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
		if (debugbeginend)  {
			Logger.sysout("PgIndex2: " + time + "   last check: "+last_check);
			timeElapse = System.currentTimeMillis();
		}



		// Each pack carries oname, type, class and _no_5m_hour_ tags plus id, name and hash.
		// Weight is added only when positive, which no current entry is, and unit only when it is
		// non-null.
		for (int i = 0; i < indexItems.length; i++) {
			TagCountPack tc = new TagCountPack();
			tc.putTag("oname", DbInfo.oname);
			tc.time = time;
			tc.category = "db_index";
			tc.putTag("type", indexItems[i].type);
			tc.putTag("_no_5m_hour_", 0L);
			tc.putTag("class", indexItems[i].class1);
			tc.put("id", indexItems[i].id);
			tc.put("name", indexItems[i].name);
			tc.put("hash", indexItems[i].hash);
			if (indexItems[i].weight > 0) {
				tc.put("weight", indexItems[i].weight);
			}
			if (indexItems[i].unit!= null) {
				tc.put("unit", indexItems[i].unit);
			}
			DataPackSender.send(tc);
		}
		// Cloud-watch metric names are numbered in list order on every run, after the highest fixed
		// "stat" id, as they share that type. If the list changes, the ids shift with it.
		if (this.cloud_watch) {
			// Recomputed as the highest "stat" id plus one, which is 50 + 1 = 51, so the first
			// loaded name gets 51 and the second gets 52.
			statIdx = 0;
			for (IndexItem item : indexItems)
				if ("stat".equals(item.type))
					statIdx = Math.max(statIdx, item.id + 1);
			// Each loaded name is sent as a "stat" entry with an empty class and no unit or
			// weight, hashed the same way as the fixed entries.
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
			// Turns the start time stored above into the elapsed milliseconds of the send.
			timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA913", "PgIndex2 end.  elapse: " + timeElapse);
		}
	}
}
