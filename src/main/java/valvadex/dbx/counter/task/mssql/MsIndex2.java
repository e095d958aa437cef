/*
 * Publishes the catalog of metric indexes for a SQL Server target as "db_index" TagCountPacks:
 * performance counter names, wait type names, a fixed table of os, sessions and etc items, and,
 * when enabled, cloud watch metric names. process passes only when two hours have gone by since
 * the last check and the yyMMdd date of its time differs from that of last_shot. The constructor
 * loads last_shot from a file and process writes it back, so this daily gate survives restarts.
 * Counter and wait ids come from the static idx, which the row callbacks bump, so each id depends
 * on the order in which the queries return rows.
 */
package valvadex.dbx.counter.task.mssql;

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
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.util.HashUtil;

public class MsIndex2 implements IDBTask {
	/**
	 * Running id for the current group, in the order rows arrive. It starts at 0 for the counters
	 * and the waits; the cloud watch metrics continue after the counters, which share their type.
	 */
	static int idx;
	/**
	 * Path of the file that holds last_shot as a single long written by
	 * DataOutputStream.writeLong.
	 */
	private String fileLast;
	/**
	 * Time of the last send; process compares only its date, not the full time.
	 */
	private long last_shot = 0;
	/**
	 * Time of the last date check; it paces the checks, while last_shot paces the sends.
	 */
	private long last_check = 0;
	private boolean cloud_watch;
	/**
	 * Static, so constructing any instance with the debug bit set turns timing on for every
	 * instance.
	 */
	private static boolean debugbeginend = false;	
	/**
	 * Holds the start time while process runs, then the elapsed milliseconds.
	 */
	private long timeElapse = 0;

	/**
	 * One fixed index entry; the name hash is computed once here, not on each send.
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
			this.type = cat;
			this.class1 = cl;
			this.id = i;
			this.hash = HashUtil.hash(nm);
			this.name = nm;
			this.weight = wg;
			this.unit = ut;
		}
	}

	/**
	 * Ids are unique only within a type: os uses 10 to 28, while sessions and etc both start at 1.
	 * Every weight is 0, so no weight field is sent for these items.
	 */
	IndexItem[] indexItems = new IndexItem[] {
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
				new IndexItem("sessions", "", 4, "total_elapsed_time", 0, null),
				new IndexItem("sessions", "", 5, "long running sessions", 0, null), new IndexItem("etc", "", 1, "fatal count", 0, null),
				new IndexItem("etc", "", 2, "warning count", 0, null) };

	/**
	 * Zeroing both fields lets the next process call past the interval gate and makes the date
	 * compare against time 0 instead of the stored send.
	 */
	public void init() {
		this.last_check = 0;
		last_shot = 0;
	}

	public void process(final long time) {
		// 120 * 60000 ms is two hours; returning here leaves last_check unchanged.
		if ( time - last_check < 120 * 60000)
			return;
		
		// last_check is set before the date compare, so a call that finds the same date still
		// waits another two hours before it checks again.
		this.last_check = time;
		
		// Two-digit year, month and day in the default time zone; any two times on the same local
		// day give equal strings.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("MsIndex date check : " + dateCheck + " , " + dateLast);
		if ( dateCheck.equals(dateLast))
			return;
		
		// Set and saved before any pack is sent, so a failure later in this call still counts as
		// this day's send.
		last_shot = time;
		
		// The callback records each key's name and records a unit only when one is given.
		DbIndex2Pack.send(new H3<Integer, String, String>() {

			public void process(Integer key, String name, String unit) {
				DataTextAgent.DB_COUNTER_NAME.add(key, name);
				if ( unit != null ) {
					DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}
			}
		});

        // Write failures are only logged, so the sends below go ahead even when the date could not
        // be saved.
        FileOutputStream fout=null; DataOutputStream dout=null;
        try {
            fout=  new FileOutputStream(fileLast); dout = new DataOutputStream(fout);
            dout.writeLong(last_shot);
        } catch (Exception e) {
        	Logger.printStackTrace(e);
        } finally {
        	try {
				if ( dout != null ) dout.close(); 
				if ( fout != null ) fout.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			};
        }
        Logger.sysout("MsIndex2: " + time + "   last check: " + this.last_check);

	    if (debugbeginend) {
	        timeElapse = System.currentTimeMillis();     
	    }

		// Counter rows are numbered from 0.
		idx = 0;

		// The two %s slots add the _Total instance filter to Log Flushes/sec and Transactions/sec,
		// and each %% becomes a literal % for the LIKE patterns.
		String sql = String.format("SELECT rtrim(counter_name) c,rtrim(instance_name) i,cntr_value,rtrim(object_name)\n" 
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
		+ "OR (counter_name='Total Pages' AND instance_name='')\n",
		"AND instance_name='_Total'",
		"AND instance_name='_Total'"
		);

		DaoProxy.read1(sql, new H2<String, ResultSet>() {

			public void process(String dummydbname, ResultSet rs) throws Exception {
				IntMapValue hMap = new IntMapValue();
				TagCountPack tc = new TagCountPack();
				// Only the first column, the trimmed counter name, is used. Each returned row gets
				// its own id, even rows that share a counter_name.
				String statName = rs.getString(1);
				tc.putTag("oname", DbInfo.oname);
				tc.time = time;
				tc.category = "db_index";
				tc.putTag("type", "stat");
				tc.putTag("_no_5m_hour_", 0L);
				tc.putTag("class", "");
				// The id is idx before the increment; for example, the third row gets id 2.
				tc.put("id", idx);
				tc.put("name", statName);
				tc.put("hash", HashUtil.hash(statName));
				idx++;
				DataPackSender.send(tc);
			}
		});

		// Saved so the cloud watch metrics, which share the "stat" type, can continue numbering
		// after the counters.
		int statCount = idx;
		idx = 0;
		// Every wait type not in the excluded list gets an id, numbered from 0 under type "wait".
		DaoProxy.read1("SELECT wait_type\n"
			        + "FROM sys.dm_os_wait_stats\n"
			        + "WHERE wait_type NOT IN ('BROKER_EVENTHANDLER','BROKER_RECEIVE_WAITFOR','BROKER_TASK_STOP','BROKER_TO_FLUSH','BROKER_TRANSMITTER'\n" 
			        + ",'CHECKPOINT_QUEUE','CHKPT','CLR_AUTO_EVENT','CLR_MANUAL_EVENT','CLR_SEMAPHORE','DBMIRROR_DBM_EVENT','DBMIRROR_EVENTS_QUEUE'\n" 
			        + ",'DBMIRROR_WORKER_QUEUE','DBMIRRORING_CMD','DIRTY_PAGE_POLL','DISPATCHER_QUEUE_SEMAPHORE','EXECSYNC','FSAGENT','FT_IFTS_SCHEDULER_IDLE_WAIT'\n" 
			        + ",'FT_IFTSHC_MUTEX','HADR_CLUSAPI_CALL','HADR_FILESTREAM_IOMGR_IOCOMPLETION','HADR_LOGCAPTURE_WAIT','HADR_NOTIFICATION_DEQUEUE'\n" 
			        + ",'HADR_TIMER_TASK','HADR_WORK_QUEUE','KSOURCE_WAKEUP','LAZYWRITER_SLEEP','LOGMGR_QUEUE','ONDEMAND_TASK_QUEUE','PWAIT_ALL_COMPONENTS_INITIALIZED'\n" 
			        + ",'QDS_CLEANUP_STALE_QUERIES_TASK_MAIN_LOOP_SLEEP','QDS_PERSIST_TASK_MAIN_LOOP_SLEEP','REQUEST_FOR_DEADLOCK_SEARCH','RESOURCE_QUEUE'\n" 
			        + ",'SERVER_IDLE_CHECK','SLEEP_BPOOL_FLUSH','SLEEP_DBSTARTUP','SLEEP_DCOMSTARTUP','SLEEP_MASTERDBREADY','SLEEP_MASTERMDREADY'\n" 
			        + ",'SLEEP_MASTERUPGRADED','SLEEP_MSDBSTARTUP','SLEEP_SYSTEMTASK','SLEEP_TASK','SLEEP_TEMPDBSTARTUP','SNI_HTTP_ACCEPT'\n" 
			        + ",'SP_SERVER_DIAGNOSTICS_SLEEP','SQLTRACE_BUFFER_FLUSH','SQLTRACE_INCREMENTAL_FLUSH_SLEEP','SQLTRACE_WAIT_ENTRIES','TRACEWRITE'\n" 
			        + ",'WAIT_FOR_RESULTS','WAIT_XTP_CKPT_CLOSE','WAIT_XTP_HOST_WAIT','WAIT_XTP_OFFLINE_CKPT_NEW_LOG','WAITFOR','WAITFOR_TASKSHUTDOWN'\n" 
			        + ",'XE_DISPATCHER_JOIN','XE_DISPATCHER_WAIT','XE_TIMER_EVENT')",
			        new H2<String, ResultSet>() {

            public void process(String dummydbname, ResultSet rs) throws Exception {
                TagCountPack tc = new TagCountPack();
                String eventName = rs.getString(1);

                tc.time = time;
                tc.category = "db_index";
                tc.putTag("oname", DbInfo.oname);
                tc.putTag("type", "wait");
                tc.putTag("_no_5m_hour_", 0L);
                tc.putTag("class", "");
                tc.put("id", idx);
                tc.put("name", eventName);
                tc.put("hash", HashUtil.hash(eventName));
                idx++;
                DataPackSender.send(tc);
            }
        });

		// Fixed items keep their own ids; weight is sent only when positive and unit only when
		// non-null.
		for (int i = 0; i < indexItems.length; i++) {
			TagCountPack tc = new TagCountPack();
			tc.time = time;
			tc.category = "db_index";
			tc.putTag("oname", DbInfo.oname);
			tc.putTag("type", indexItems[i].type);
			tc.putTag("_no_5m_hour_", 0L);
			tc.putTag("class", indexItems[i].class1);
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

		// cloud_watch is read from Configure once, in the constructor.
		if (cloud_watch) {
			// cloud watch index: type "stat" like the counters, so the ids continue after theirs
			idx = statCount;
			// With n names and, say, 40 counter rows, the ids run 40, 41, ..., 39 + n.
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
				tc.put("id", idx);
				tc.put("name", indexes.getString(i));
				tc.put("hash", HashUtil.hash(indexes.getString(i)));
				idx++;
				DataPackSender.send(tc);
			}
		}
		if (debugbeginend) {
			// Measures from just after the file write to the end of the sends.
			timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA913", "MsIndex2 end.  elapse: " + timeElapse);
		}
	}

	/**
	 * The file lives under valvadex.home, or the current directory if that is unset. A missing or
	 * short file leaves last_shot at 0, so the first process call sends.
	 */
	public MsIndex2() {

		fileLast = SystemX.getProperty("valvadex.home",".") + "/Index2Last.dat";
		
		Configure conf = valvadex.dbx.Configure.getInstance();
        // Later changes to Configure.cloud_watch are not seen by this instance.
        this.cloud_watch = conf.cloud_watch;
        
        FileInputStream fin = null;	DataInputStream din = null;
        try {
        	fin = new FileInputStream(fileLast); din = new DataInputStream(fin);
        	last_shot = din.readLong();	        	
        } catch (FileNotFoundException e) {
	        	// A missing file is only logged here; process creates it on the first send.
	        	Logger.sysout(fileLast + " created.");
        } catch (Exception e) {
	        	Logger.printStackTrace(e);
        } finally {
        	try {
				if ( din != null ) din.close();
				if ( fin != null ) fin.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			};
        }
        Logger.sysout("MsIndex load last time ( " + fileLast + " ) : " + last_shot);
        // debug is a bit mask; nothing here ever sets the flag back to false.
        if ( (valvadex.dbx.Configure.getInstance().debug & valvadex.dbx.Configure.debugBeginEnd) != 0)
		debugbeginend = true;
    }
}
