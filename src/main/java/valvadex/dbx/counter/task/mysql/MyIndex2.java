/*
 * Publishes a catalogue of counter names to the "db_index" category at most once per calendar day,
 * looking at most every two hours. A publication first registers names and units through the
 * DbIndex2Pack.send callback. It then stores last_shot in a file, so a restart on the same day
 * does not repeat the work. After that it sends one TagCountPack per row of SHOW GLOBAL STATUS,
 * classified by name prefix, per enabled wait instrument, per entry of the fixed indexItems table
 * and, when cloud_watch is on, per cloud watch metric name. The static statIdx numbers these rows,
 * and the constructor reloads last_shot from the file.
 */
package valvadex.dbx.counter.task.mysql;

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

public class MyIndex2 implements IDBTask {
    public static final String sqlStat = "show global status";
    public static final String sqlEvent = "select name from performance_schema.setup_instruments where enabled='YES' and name like 'wait%'";
    /**
     * A field rather than a local because the anonymous callbacks below cannot assign an enclosing
     * local variable. It is static, so all instances share it.
     */
    static int statIdx;

    /**
     * Copied from the configuration in the constructor. When true, cloud watch metric names are
     * appended to the catalogue.
     */
    private boolean cloud_watch;
    private String fileLast;
    /**
     * Time in milliseconds of the last publication, reloaded from fileLast in the constructor. Its
     * calendar date is what the daily test compares against.
     */
    private long last_shot = 0;
    private long last_check = 0;

    private static boolean debugbeginend = false;
    private long timeElapse = 0;
    
    /**
     * Fixed catalogue entry. hash is computed from name with HashUtil.hash, the same hash used for
     * status and event rows. weight is sent only when positive and unit only when non-null.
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

    /**
     * The ids are numbered within each type: os 10 to 28, sessions 1 to 5, stat 1001 to 1005 and
     * etc 1 to 2. Every entry has weight 0, so no weight is sent for this table.
     */
    IndexItem indexItems[] = {
        new IndexItem("os","xos",10,"cpu(xos)",0, "%"),
        new IndexItem("os","xos",11,"cpu_user(xos)",0, "%"),
        new IndexItem("os","xos",12,"cpu_sys(xos)",0, "%"),
        new IndexItem("os","xos",13,"cpu_iowait(xos)",0, "%"),
        new IndexItem("os","xos",14,"cpu_idle(xos)",0, "%"),
        new IndexItem("os","xos",15,"mem(xos)",0, "%"),
        new IndexItem("os","xos",16,"mem_total(xos)",0, "M bytes"),
        new IndexItem("os","xos",17,"mem_free(xos)",0, "M bytes"),
        new IndexItem("os","xos",18,"mem_used(xos)",0, "M bytes"),
        new IndexItem("os","xos",19,"mem_buffcache(xos)",0, "M bytes"),
        new IndexItem("os","xos",20,"disk_reads(xos)",0, null),
        new IndexItem("os","xos",21,"disk_read_bytes(xos)",0, "bytes"),
        new IndexItem("os","xos",22,"disk_writes(xos)",0, null),
        new IndexItem("os","xos",23,"disk_write_bytes(xos)",0, "bytes"),
        new IndexItem("os","xos",24,"net_recv_bytes(xos)",0, "bytes"),
        new IndexItem("os","xos",25,"net_recv_packets(xos)",0, null),
        new IndexItem("os","xos",26,"net_send_bytes(xos)",0, "bytes"),
        new IndexItem("os","xos",27,"net_send_packets(xos)",0, null),
        new IndexItem("os","cpu",28,"cpu_cores",0, null),
        new IndexItem("sessions","",1,"active sessions",0, null),
        new IndexItem("sessions","",2,"lock wait sessions",0, null),
        new IndexItem("sessions","",3,"total runtime",0, null),
        new IndexItem("sessions","",4,"long running sessions",0, null),
        new IndexItem("sessions","",5,"max_connections",0, null),
        new IndexItem("stat","com",1001,"Writes",0,null),
        new IndexItem("stat","innodb",1002,"Innodb_rows_writes",0,null),
        new IndexItem("stat","innodb",1003,"trx_rseg_history_len",0,null),
        new IndexItem("stat","",1004,"node_state",0,null),
        new IndexItem("stat","",1005,"active_transactions",0,null),
        new IndexItem("etc","",1,"fatal count",0,null),
        new IndexItem("etc","",2,"warning count",0,null),
    };
 
    /**
     * Zeroing last_shot makes its formatted date differ from today's, so the next call that passes
     * the two-hour gate publishes again.
     */
    public void init() {
        last_check = 0;
        last_shot = 0;
    }
    public void process(final long time) {

    	// On the first call last_check is 0, so this gate passes.
    	if (time - last_check < 2 * 3600 * 1000) // 2시간
    		return;
    	last_check = time;

        // Six digits, two each for year, month and day, formatted in the JVM default time zone.
        // Equal strings mean a publication already happened today.
        String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
    	Logger.sysout("MyIndex date check : "+ dateCheck + " , " +dateLast);
        if (dateCheck.equals(dateLast))
        	return;

	    // Set before the file write, so the stored value is this publication's time.
	    last_shot = time;

        // For each key, name and unit that DbIndex2Pack passes, the callback registers the name
        // and, only when non-null, the unit, like MyDBWait.sendCounter.
        DbIndex2Pack.send(new H3<Integer,String,String>() {
			public void process(Integer key,String name,String unit) {
			    DataTextAgent.DB_COUNTER_NAME.add(key, name);
                if (unit != null) {
                    DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                }
			}
        });
        
        FileOutputStream fout = null;
        DataOutputStream dout = null;
        try {
        	// Overwrites the file with a single 8-byte long. A failure is logged and publication
        	// continues, so a restart may repeat the day's publication.
        	fout = new FileOutputStream(fileLast);
        	dout = new DataOutputStream(fout);

        	dout.writeLong(last_shot);
        } catch (Exception e) {
        	Logger.printStackTrace(e);

        } finally {
			try {
				if (dout != null) dout.close();
				if (fout != null) fout.close();
			} catch (IOException e) {
                Logger.printStackTrace(e);
			}
        }

        Logger.sysout("MyIndex2: "+time +"   last check: "+last_check);

		if (debugbeginend) {
			timeElapse = System.currentTimeMillis();
		}
            
        // statIdx is static and reset before the status and event lists, so ids are row positions
        // starting at 0 within each; the cloud watch metrics continue after the status rows.
        statIdx = 0;
        // One pack per status row. The id is the row's position, since statIdx starts at 0 and is
        // incremented after the put.
        DaoProxy.read1(sqlStat, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                final String statName = rs.getString(1);

                TagCountPack tc = new TagCountPack();
                tc.putTag("oname",DbInfo.oname);
                tc.time=time;
                tc.category="db_index";
                tc.putTag("type", "stat");
                tc.putTag("_no_5m_hour_", 0L);
                tc.put("id", statIdx);
                tc.put("name", statName);
                tc.put("hash", HashUtil.hash(statName));
                // The first matching prefix decides the class, and names with no listed prefix get
                // an empty class.
                if (statName.startsWith("Com_")) {
                    tc.putTag("class", "com");
                } else if (statName.startsWith("Connection_")) {
                    tc.putTag("class", "connection");
                } else if (statName.startsWith("Handler_")) {
                    tc.putTag("class", "handler");
                } else if (statName.startsWith("Innodb_")) {
                    tc.putTag("class", "innodb");
                } else if (statName.startsWith("Key_")) {
                    tc.putTag("class", "key");
                } else if (statName.startsWith("Performance_schema_")) {
                    tc.putTag("class", "perfomance_schema");
                } else if (statName.startsWith("Ocache_")) {
                    tc.putTag("class", "ocache");
                } else if (statName.startsWith("Ssl_")) {
                	tc.putTag("class", "ssl");
                } else {
                	tc.putTag("class", "");
                }
                statIdx++;
	            DataPackSender.send(tc);	

            }
        });
        // Saved so the cloud watch metrics continue the status numbering. With 400 status rows,
        // ids 0 to 399 are used and the first metric gets 400.
        int statCount = statIdx;
        statIdx = 0;
        // The same instrument query as MyDBWait.sendIndexName, numbered again from 0 under type
        // "event".
        DaoProxy.read1(sqlEvent, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
               final String eventName = rs.getString(1);

                TagCountPack tc = new TagCountPack();
                
                tc.putTag("oname",DbInfo.oname);
                tc.time=time;
        		tc.category="db_index";
                tc.putTag("type", "event");
                tc.putTag("_no_5m_hour_", 0L);
                tc.putTag("class", "");
                tc.put("id", statIdx);
                tc.put("name", eventName);
                tc.put("hash", HashUtil.hash(eventName));
                statIdx++;
                DataPackSender.send(tc);

            }
        });

        // Fixed entries take their ids from the table, not from statIdx.
        for (int i = 0; i < indexItems.length; i++) {
	            TagCountPack tc = new TagCountPack();
	            
	            tc.putTag("oname",DbInfo.oname);
	            tc.time = time;
	            tc.category = "db_index";
	            tc.putTag("type", indexItems[i].type);
	            tc.putTag("_no_5m_hour_", 0L);
	            tc.putTag("class", indexItems[i].class1);
	            tc.put("id", indexItems[i].id);
	            tc.put("name", indexItems[i].name);
	            tc.put("hash", indexItems[i].hash);
                if (indexItems[i].weight>0) {
	                tc.put("weight", indexItems[i].weight);
	            }
                if (indexItems[i].unit!=null) {
	                tc.put("unit", indexItems[i].unit);
	            }
                
	            DataPackSender.send(tc);
	    }
        if (cloud_watch) {
            statIdx = statCount;
            // Metric names come from AgentInfo.LoadIndexNames. Each is sent with type stat, so the
            // ids continue after the status rows'.
            ListValue indexes = AgentInfo.LoadIndexNames(DbInfo.DB_CLOUDWATCH, "cloud_watch_metrics");
            // Each metric name is hashed the same way as the status names.
            int n = indexes.size();
            for (int i = 0; i < n; i++) {
                TagCountPack tc = new TagCountPack();
                tc.putTag("oname",DbInfo.oname);
                tc.time=time;
                tc.category="db_index";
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
            
        // The result is logged only when debugbeginend is set, which is the same condition under
        // which the start time was recorded.
        timeElapse = System.currentTimeMillis() - timeElapse;
		if (debugbeginend) {
			Logger.printlnf("WA913","MyIndex2 end.  elapse: "+(timeElapse));
		}
            	 
    }

    /**
     * If the marker file is missing, last_shot stays 0, so the first call past the two-hour gate
     * publishes.
     */
    public MyIndex2() {	
  		// The marker file sits under the valvadex.home property, or under the current directory when
  		// the property is unset.
  		fileLast = SystemX.getProperty("valvadex.home",".")+"/Index2Last.dat";
        Configure conf = Configure.getInstance();
        cloud_watch = conf.cloud_watch;
    	FileInputStream fin = null;
    	DataInputStream din = null;

        try {

            fin = new FileInputStream(fileLast);
        	din = new DataInputStream(fin);

        	// A file shorter than 8 bytes throws during this read, and the generic handler logs
        	// it, leaving last_shot at 0.
        	last_shot = din.readLong();
        
        } catch (FileNotFoundException e) {
			Logger.sysout(fileLast+" created.");

        } catch (Exception e) {
        	Logger.printStackTrace(e);

        } finally {
			try {
				if (din != null) din.close();
				if (fin != null) fin.close();
			} catch (IOException e) {
                Logger.printStackTrace(e);
			}
        }
        Logger.sysout("MyIndex2 load last time ( "+fileLast+" ) : "+last_shot);

        // Only the begin/end flag is read here. It enables the elapsed-time log at the end of
        // process.
        if ((Configure.getInstance().debug & Configure.debugBeginEnd) != 0)
            debugbeginend = true;
                
        
    }
}
