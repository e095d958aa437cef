/*
 * Publishes a catalogue of metric definitions at most once per calendar day, as separate
 * TagCountPacks in category "db_index". It sends Tibero statistics from v$statname, then wait
 * events from v$event_name, and then the fixed OS, session and etc entries in indexItems. On
 * versions below 6 it also sends two fixed cache statistics, after the statistics. process(long)
 * uses the same two-hour gate and day comparison as TibIndex and writes last_shot to
 * Index2Last.dat before sending. Every pack carries oname, type, class and "_no_5m_hour_" tags
 * plus id, name and a HashUtil.hash of the name. The constructor restores last_shot from the file,
 * and init resets both timestamps so the next call sends again.
 */
package valvadex.dbx.counter.task.tibero;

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
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbIndex2Pack;
import valvadex.util.HashUtil;

public class TibIndex2 implements IDBTask {
	/**
	 * Column 3 supplies the class tag after its "STAT_CLASS_" prefix becomes "STAT_".
	 */
	static String sqlStat = "select stat#,name,class_name from v$statname";
	/**
	 * Column 3 supplies the class tag after its "STAT_CLASS_" prefix becomes "EVENT_".
	 */
	static String sqlEvent = "select event#,name,class from v$event_name";

	private String fileLast;
	private long last_shot = 0;
	private long last_check = 0;

	private static boolean debugbeginend = false;
	private long timeElapse = 0;

	public void init() {
		last_check = 0;
		last_shot = 0;
	}

	/**
	 * One fixed catalogue entry; its hash is computed once from the name when the entry is built.
	 */
	class IndexItem {
		String type;
		String class1;
		int id;
		int hash;
		String name;
		/**
		 * Sent only when above 0; every entry in indexItems uses 0, so none of them sends a
		 * weight.
		 */
		int weight;
		/**
		 * A null unit leaves the unit field out of the pack.
		 */
		String unit;

		IndexItem(String type, String class1, int id, String name,	int weight, String unit) {
			this.type = type;
			this.class1 = class1;
			this.id = id;
			this.hash = HashUtil.hash(name);
			this.name = name;
			this.weight = weight;
			this.unit = unit;
		}
	}

	/**
	 * An id is unique only within its type: ids 1 and 2 occur under both sessions and etc, so
	 * receivers need type together with id.
	 */
	IndexItem[] indexItems = {
			new IndexItem("os", "xos", 10, "cpu(xos)", 0, "%"),
			new IndexItem("os", "xos", 11, "cpu_user(xos)", 0, "%"),
			new IndexItem("os", "xos", 12, "cpu_sys(xos)", 0, "%"),
			new IndexItem("os", "xos", 13, "cpu_iowait(xos)", 0, "%"),
			new IndexItem("os", "xos", 14, "cpu_idle(xos)", 0, "%"),
			new IndexItem("os", "xos", 15, "mem(xos)", 0, "%"),
			new IndexItem("os", "xos", 16, "mem_total(xos)", 0, "M bytes"),
			new IndexItem("os", "xos", 17, "mem_free(xos)" , 0, "M bytes"),
			new IndexItem("os", "xos", 18, "mem_used(xos)", 0, "M bytes"),
			new IndexItem("os", "xos", 19, "mem_buffcache(xos)", 0, "M bytes"), 
			new IndexItem("os", "xos", 20, "disk_reads(xos)", 0, null),
			new IndexItem("os", "xos", 21, "disk_read_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 22, "disk_writes(xos)", 0, null),
			new IndexItem("os", "xos", 23, "disk_write_bytes(xos)" , 0, "bytes"),
			new IndexItem("os", "xos", 24, "net_recv_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 25, "net_recv_packets(xos)", 0, null),
			new IndexItem("os", "xos", 26, "net_send_bytes(xos)", 0, "bytes"),
			new IndexItem("os", "xos", 27, "net_send_packets(xos)" , 0, null),
			new IndexItem("os", "cpu", 28, "cpu_cores", 0, null),
			new IndexItem("sessions", "", 1, "active sessions", 0, null),
			new IndexItem("sessions", "", 2, "total sessions", 0, null),
			new IndexItem("sessions", "", 3, "lock wait sessions", 0, null),
			new IndexItem("sessions", "", 4, "total elapse time", 0, null),
			new IndexItem("sessions", "", 5, "long running sessions", 0, null),
			new IndexItem("sessions", "", 6, "wait sessions", 0, null),
			new IndexItem("sessions", "", 7, "pq sessions", 0, null),		
			new IndexItem("etc", "", 1, "fatal count", 0, null),
			new IndexItem("etc", "", 2, "warning count", 0, null),
	};
	
	public void process(final long time) {
		// 7200000 ms is two hours; a call within two hours of the last passing call returns here.
		if (time - last_check < 7200000)
			return;

		last_check = time;

		// Day strings of two-digit year, month and day; last_shot 0 gives the epoch day, so after
		// init or with no file the first passing call sends.
		String dateCheck = String.format("%1$ty%1$tm%1$td", (time));
		String dateLast = String.format("%1$ty%1$tm%1$td", (last_shot));

		Logger.sysout("TibIndex date check : " + dateCheck + " , " + dateLast);

		if (dateCheck.equals(dateLast))
			return;

		// Set before the file write so the stored value matches this run.
		last_shot = time;

		// Registers the name of each key passed to the handler, and its unit unless the unit is
		// null.
		DbIndex2Pack.send(new H3<Integer, String, String>() {
			public void process(Integer key, String name, String unit) {
				DataTextAgent.DB_COUNTER_NAME.add(key, name);
				if (unit != null) {
					DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}
			}
		});

		{
			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				// Overwrites the file; a failure is only logged, and the in-memory last_shot still
				// prevents a resend that day.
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

		Logger.sysout("TibIndex2: " + time + "   last check: " + last_check);

		if (debugbeginend)
			timeElapse = System.currentTimeMillis();

		DaoProxy.read1(sqlStat, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {

				TagCountPack tc = new TagCountPack();
				String class1 = rs.getString(3);
				// For example "STAT_CLASS_CACHE" becomes "STAT_CACHE", the class that the two
				// fixed rows below also use.
				class1 = class1.replace("STAT_CLASS_", "STAT_");
				String statName = rs.getString(2);
				tc.putTag("oname", DbInfo.oname);
				tc.time = time;
				tc.category = "db_index";
				tc.putTag("type", "stat");
				tc.putTag("_no_5m_hour_", 0L);
				tc.put("id", rs.getString(1));
				tc.put("name", statName);
				tc.put("hash", HashUtil.hash(statName));
				tc.putTag("class", class1);
				// Only statistic rows from the query carry weight 1; event rows and the two fixed
				// cache rows carry no weight.
				tc.put("weight", 1);
				DataPackSender.send(tc);
			}
		});

		// if tibero less than 6, add new row
		if (TibInfo.versionMajor < 6){
			TagCountPack tc = new TagCountPack();
			tc.putTag("oname", DbInfo.oname);
			tc.time = time;
			tc.category = "db_index";
			tc.putTag("type", "stat");
			tc.putTag("_no_5m_hour_", 0L);
			tc.putTag("class", "STAT_CACHE");
			tc.put("id", "10000");
			tc.put("name", "logical reads");
			tc.put("hash", HashUtil.hash("logical reads"));
			DataPackSender.send(tc);

			tc = new TagCountPack();
			tc.putTag("oname", DbInfo.oname);
			tc.time = time;
			tc.category = "db_index";
			tc.putTag("type", "stat");
			tc.putTag("_no_5m_hour_", 0L);
			tc.putTag("class", "STAT_CACHE");
			tc.put("id", "10001");
			tc.put("name", "physical reads");
			tc.put("hash", HashUtil.hash("physical reads"));
			DataPackSender.send(tc);
		}

		DaoProxy.read1(sqlEvent, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				TagCountPack tc = new TagCountPack();
				String eventName = rs.getString(2);
				String class1 = rs.getString(3);
				// The same prefix is renamed to "EVENT_", so statistic and event classes stay
				// apart even when the source class text is equal.
				class1 = class1.replace("STAT_CLASS_", "EVENT_");
				tc.putTag("oname", DbInfo.oname);
				tc.time = time;
				tc.category = "db_index";
				tc.putTag("type", "event");
				tc.putTag("_no_5m_hour_", 0L);
				tc.putTag("class", class1);
				tc.put("id", rs.getString(1));
				tc.put("name", eventName);
				tc.put("hash", HashUtil.hash(eventName));
				// Logs one line per event row, so the log grows with the size of v$event_name.
				Logger.sysout("Event Name : " + rs.getString(1) + " , " + rs.getString(2)
						+ " ,  class: " + class1);

				DataPackSender.send(tc);
			}
		});

		// Fixed entries go last; their id is an int, while the query rows store the id string read
		// from column 1.
		for(int i=0; i<indexItems.length; i++){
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
			if(indexItems[i].weight > 0)
				tc.put("weight", indexItems[i].weight);
			if(indexItems[i].unit != null)
				tc.put("unit", indexItems[i].unit);
			DataPackSender.send(tc);
		}

		if (debugbeginend) {
			timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA913", "TibIndex2 end.  elapse: " + timeElapse);
		}
	}

	public TibIndex2() {
		// A file separate from TibIndex's IndexLast.dat, so each task keeps its own last-send day.
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/Index2Last.dat";

		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			// A missing file leaves last_shot at 0; other read errors are logged and also leave it
			// at 0.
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
			} catch (IOException e1) {
				Logger.printStackTrace(e1);
			}
		}
		Logger.sysout("TibIndex load last time ( " + fileLast + " ) : " + last_shot);

		// Setting the static flag here turns on elapsed-time logging for every instance.
		if ((Configure.getInstance().debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
	}

}
