/*
 * Sends a catalogue of counter indexes at most once per calendar day. The catalogue holds the stat
 * names from v$statname, the event names with their wait class from v$event_name, and a fixed list
 * of OS, session and other items, each sent as a db_index TagCountPack tagged with the object
 * name. process checks at most every two hours and compares the day of the call with the day of
 * the last send. The constructor restores that last send time from a file under the home
 * directory, so a restart on the same day does not send again. Counter names and units are
 * registered through DbIndex2Pack before the catalogue goes out.
 */
package valvadex.dbx.counter.task.telvirel;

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

public class AltiIndex2 implements IDBTask {
	
	/**
	 * Path of the file that holds last_shot, set in the constructor.
	 */
	private String fileLast;
	/**
	 * Time of the last catalogue send; it stays 0 when the file was missing, so the first call
	 * that passes the two-hour check sends.
	 */
	private long last_shot = 0;
	/**
	 * Time of the last two-hourly check, held per instance and reset by init.
	 */
	private long last_check = 0;

	public static final String sqlStat = "select seqnum,name from v$statname";
	public static final String sqlEvent = "select event_id,name,wait_class from v$event_name";

	private static boolean debugbeginend = false;

	private long timeElapse = 0;
	
	/**
	 * One fixed catalogue entry; its hash is computed from the name with the same HashUtil.hash
	 * used for rows read from the database.
	 */
	class IndexItem {
		String type;
		String className;
		int id;
		int hash;
		String name;
		/**
		 * Sent only when above 0, and every entry below uses 0, so none of them sends a weight.
		 */
		int weight;
		String unit;

		IndexItem(String cat, String cl, int i, String nm, int wg, String ut) {
			type = cat;
			className = cl;
			id = i;
			hash = HashUtil.hash(nm);
			name = nm;
			weight = wg;
			unit = ut;
		}
	}
	/**
	 * Ids repeat across types (1 to 3 appear under both sessions and etc), so type and id together
	 * identify an entry.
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
			new IndexItem("sessions", "", 4, "total elapse time", 0, null),
			new IndexItem("sessions", "", 5, "long running sessions", 0, null),
			new IndexItem("sessions", "", 6, "wait sessions", 0, null),
			new IndexItem("sessions", "", 7, "txn sessions", 0, null),
			new IndexItem("sessions", "", 8, "pq sessions", 0, null),

			new IndexItem("etc", "", 1, "fatal count", 0, null),
			new IndexItem("etc", "", 2, "warning count", 0, null),
			new IndexItem("etc", "", 3, "rep_gap_max", 0, "M bytes"),
	};

	
	@Override
	public void init() {
		last_check = 0;
	}
	
	@Override
	public void process(final long time) {
		// Skips calls less than 7,200,000 ms (two hours) after the last check; because init sets
		// last_check to 0, the next call always checks.
		if(time - last_check < 60000 * 60 * 2 )
			return;
		last_check = time;
		
		// Formats both times as yymmdd in the default time zone. Two calls on the same calendar
		// day give the same string, so the second one returns here.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast  = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("AltiIndex2 date check : "+ dateCheck +" , "+ dateLast);
		
		if( dateCheck.equals(dateLast) ) {
			return;
		}
		last_shot = time;
		
		// Registers counter names and units through the callback before any db_index pack is sent.
		DbIndex2Pack.send(new H3<Integer, String, String>() {
			public void process(Integer key, String name, String unit) {
				DataTextAgent.DB_COUNTER_NAME.add(key, name);
				if (unit != null)
					DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
			}
		});
		
		FileOutputStream fout= null;
		DataOutputStream dout= null; 
		// last_shot is written out before the catalogue is sent, so a restart after this point
		// skips the rest of the day; a write error is only logged.
		try {
			fout= new FileOutputStream(fileLast);
			dout= new DataOutputStream(fout);
			dout.writeLong(last_shot);						
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			// Closing the data stream also closes the file stream beneath it, so the second close
			// has nothing left to do.
			try {
				if(dout != null) dout.close();
				if(fout != null) fout.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}
		
		Logger.sysout("AltiIndex2: " + time + "   last check: " + last_check);

		if( debugbeginend ) {
			timeElapse = System.currentTimeMillis();
		}
		
		// One pack per stat row; the class tag is empty because stat rows carry no class.
		DaoProxy.read1(sqlStat, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
			
			    TagCountPack tc = new TagCountPack();
				String statName = rs.getString(2);

				tc.putTag("oname", DbInfo.oname);
				tc.time = time;
				tc.category = "db_index";
				tc.putTag("type", "stat");
				tc.putTag("_no_5m_hour_", 0L);
				tc.putTag("class", "");
				tc.put("id", rs.getInt(1));
				tc.put("name", statName);
				tc.put("hash", HashUtil.hash(statName));
				DataPackSender.send(tc);
			}
		});
		
		// One pack per event row, with its wait class as the class tag.
		DaoProxy.read1(sqlEvent, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
			    TagCountPack tc = new TagCountPack();
				String eventName = rs.getString(2);
				
				tc.category = "db_index";
				tc.time= time;
				tc.putTag("oname", DbInfo.oname);
				tc.putTag("type", "event");
				tc.putTag("_no_5m_hour_", 0L);
				tc.putTag("class", rs.getString(3));
				tc.put("id", rs.getInt(1));
				tc.put("name", eventName);
				tc.put("hash", HashUtil.hash(eventName));

				DataPackSender.send(tc);
			}
		});
		
		// The fixed items follow the database rows in the same db_index category; unit is added
		// only when it is set.
		for (int i = 0; i < indexItems.length; i++) {
			TagCountPack tc = new TagCountPack();
				tc.time = time;
				tc.putTag("oname", DbInfo.oname);
				tc.category = "db_index";
				tc.putTag("type", indexItems[i].type);
				tc.putTag("_no_5m_hour_", 0L);
				tc.putTag("class", indexItems[i].className);
				tc.put("id", indexItems[i].id);
				tc.put("name", indexItems[i].name);
				tc.put("hash", indexItems[i].hash);
				if (indexItems[i].weight > 0)
					tc.put("weight", indexItems[i].weight);
				if(indexItems[i].unit != null) {
					tc.put("unit", indexItems[i].unit);
				}
				DataPackSender.send(tc);
			}
		
		if( debugbeginend ) {
			timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf( "WA913", "AltiIndex2 end.  elapse: " + timeElapse );
		}
	}
	
	public AltiIndex2() {
		// The file sits under the valvadex.home property, or the working directory if that property
		// is not set.
		fileLast= SystemX.getProperty("valvadex.home",".")+"/Index2Last.dat";
		
		FileInputStream fin= null;

		DataInputStream din= null; 
		try {
			fin= new FileInputStream(fileLast);
			din= new DataInputStream(fin);
			last_shot = din.readLong();
		} catch(FileNotFoundException e) {
			// A missing file is normal on first start: last_shot stays 0, and the first send
			// writes the file.
			Logger.sysout(fileLast + " created.");
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			try {
				if(din != null) din.close();
					if(fin != null) fin.close();
				} catch( IOException ioe ) {
					Logger.printStackTrace(ioe);
				}
		}
		Logger.sysout("AltiIndex2 load last time ( "+fileLast+" ) : "+ last_shot );

		// Enables timing of process, which is logged at its end.
		if( (Configure.getInstance().debug & Configure.debugBeginEnd) != 0 )
			debugbeginend = true;
	}
}
