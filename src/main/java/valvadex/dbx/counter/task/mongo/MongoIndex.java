/*
 * Sends, at most once per local calendar day, the catalogue of metric names with their class,
 * type, hash and weight, each as an "index" and a "db_index" pack. The time of the last send is
 * stored in IndexLast.dat under valvadex.home, so a restart on the same day does not send again.
 * process reads serverStatus and hands the chosen sections to printDocument. printDocument builds
 * names from nested keys, filters them through mapCurr, and calls sendIndex. Fixed cpu names,
 * optional xos names, and CloudWatch names follow.
 */
package valvadex.dbx.counter.task.mongo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.bson.Document;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.AgentInfo;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.MongoConnection;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.os.RecvOSInfo;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

public class MongoIndex implements IDBTask {
	private static boolean debugbeginend  = false;
	private static long timeElapse;
	/**
	 * Built from currIndexR: the first character of each entry is a digit used as a flag and the
	 * rest is the key, so "3foo" gives key "foo" with flag 3.
	 */
	private MapValue mapCurr = new MapValue();
	/**
	 * Every name listed in weightIndex gets weight 9; sendIndex reads its weight from here.
	 */
	private MapValue mapWeight = new MapValue();
	
	static int statIdx = 0;
	private String fileLast;
	private long last_check = 0;
	private long last_shot = 0;
	private boolean useXos = false;
	private boolean cloud_watch;
	/**
	 * Extra serverStatus sections from the "category" setting, split on commas; stays null when
	 * the setting is empty.
	 */
	private static String[] categories;

	static String category;
	/**
	 * When false, process walks all of serverStatus; when true, it walks only the listed sections
	 * plus categories.
	 */
	private boolean v2 = true;

	public MongoIndex() {

		Configure conf = Configure.getInstance();
		cloud_watch = conf.cloud_watch;
		if((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		// Any xos value other than "0" enables sending the xos index names.
		if(conf.xos.compareTo("0") != 0) {
			useXos = true;
		}
		
		int i;
		for (i = 0; i < MongoInfo.currIndexR.length; i++) {
			mapCurr.put(MongoInfo.currIndexR[i].substring(1), MongoInfo.currIndexR[i].charAt(0) - '0');
		}
		for (i = 0; i < MongoInfo.weightIndex.length; i++) {
			mapWeight.put(MongoInfo.weightIndex[i], 9);
		}
		
		// initialize last shot time
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/IndexLast.dat";
		// A missing file leaves last_shot at 0, so the first qualifying process call sends; other
		// read errors are logged and also leave 0.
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
		
		category = Configure.getInstance().getValue("category", "");
		if(!category.isEmpty()) {
			categories = category.split(",");
		}
		Logger.sysout("MongoIndex load last time ( " + fileLast +" ) : " + last_shot);
		v2 = conf.v2;

	}

	@Override
	public void init() {
		last_check = 0;
	}

	@Override
	public void process(long time) {
		
		// Checks are at least two hours apart, so a new day is noticed within about two hours of
		// midnight.
		if (time - last_check < 2 * 60 * 60 * 1000)
			return;
		last_check = time;

		// Formats the millisecond times as two-digit year, month and day in the local zone; equal
		// strings mean a send already happened that day.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("MongoIndex date check : " + dateCheck + " , " + dateLast);
		if (dateCheck.equals(dateLast))
			return;

		// Saved before sending, so a failure partway through is not retried the same day.
		last_shot = time;
		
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
		
		if(debugbeginend) {
			timeElapse = System.currentTimeMillis();
			Logger.printlnf("WA912", "MongoIndex begin");
		}
		// If serverStatus returns null, the section walk and cpu names are skipped, but the xos
		// and CloudWatch names still go out.
		Document svrStats = MongoConnection.runCommand("serverStatus", "");
		if (svrStats != null) {
			if(!v2) {
				printDocument(svrStats, "", 0, null, time, "");
			} else {
				// Each section is walked with suffix "$" and the section name as category, so a
				// top-level numeric key "x" in opcounters becomes "x$opcounters", with class "x".
				Document opcounters = (Document)svrStats.get("opcounters");
				if(opcounters != null) {
					printDocument(opcounters, "$", 0, null, time, "opcounters");
				}
				
				Document globalLock = (Document)svrStats.get("globalLock");
				if(globalLock!=null) {
					printDocument(globalLock, "$", 0, null, time, "globalLock");
				}
				
				Document extra_info = (Document)svrStats.get("extra_info");
				if(extra_info != null) {
					printDocument(extra_info, "$", 0, null, time, "extra_info");
				}
				
				Document connections = (Document)svrStats.get("connections");
				if(connections != null) {
					printDocument(connections, "$", 0, null, time, "connections");
				}
				
				Document network = (Document)svrStats.get("network");
				if(network != null) {
					printDocument(network, "$", 0, null, time, "network");
				}
				
				Document mem = (Document)svrStats.get("mem");
				if(mem != null) {
					printDocument(mem, "$", 0, null, time, "mem");
				}
				
				Document opLatencies = (Document)svrStats.get("opLatencies");
				if(opLatencies != null) {
					printDocument(opLatencies, "$", 0, null, time, "opLatencies");
				}
				
				Document asserts = (Document)svrStats.get("asserts");
				if(asserts != null) {
					printDocument(asserts, "$", 0, null, time, "asserts");
				}
				if(categories != null) {
					for(String c: categories) {
						Document d_category = (Document)svrStats.get(c);
						if(d_category != null) {
							// These two are walked with empty suffix and category, the same as the
							// non-v2 path.
							if(c.equals("metrics") || c.equals("wiredTiger"))
								printDocument(d_category, "", 0, null, time, "");
							else
								printDocument(d_category, "$", 0, null, time, c);
						}
					}
				}
			}
			sendIndex("cpu_sys", "cpu", time, "os");
			sendIndex("cpu_user", "cpu", time, "os");
			sendIndex("cpu", "cpu", time, "os");
			sendIndex("cpu_cores", "cpu", time, "os");
		}
		if(useXos) {
			ListValue xosIndex = new ListValue();
			RecvOSInfo.getIndexlist(xosIndex);
			int n = xosIndex.size();
			for(int i=0; i < n; i++) {
				sendIndex(xosIndex.getString(i), "xos", time, "os");
			}
		}
		
		// CloudWatch names are sent with empty class and type "cloudwatch".
		if(cloud_watch) {
			statIdx = 0;
			ListValue indexes = AgentInfo.LoadIndexNames(DbInfo.DB_CLOUDWATCH, "cloud_watch_metrics");
			int n = indexes.size();
			for(int i=0; i < n; i++) {
				sendIndex(indexes.getString(i), "", time, "cloudwatch");
			}
		}
		
		if(debugbeginend) {
			timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA913", "MongoIndex end :  elapse: " + timeElapse);
		}
	}

	/**
	 * Walks doc recursively, building each name from the leaf key, the suffixes of its parent keys
	 * and the category. For a leaf c inside b inside top-level a of section s, the suffix grows
	 * "$" → "$a$" → "$b$a$", giving "c$b$a$s". className is fixed at the top-level key. At level
	 * 0, metrics and wiredTiger restart with empty suffix and category.
	 */
	public void printDocument(Document doc, String post, int level, String className, long time, String category) {
		Set<String> keys = doc.keySet();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext()) {
			int flag;
			String type;
			String key = iter.next();
			Object obj = doc.get(key);

			if(level == 0)
				className = key;
			
			if(obj == null) {
				type = "";
			} else {
				type = obj.getClass().getSimpleName();
				if("Document".equals(type)) {
					if(level==0 && (key.equals("metrics") || key.equals("wiredTiger")))
						printDocument((Document)obj, "", level+1, className, time, "");
					else
						printDocument((Document)obj, '$'+key+post, level+1, className, time, category);
					continue;
				}
			}
			String keyPost = key+post+category;
			flag = mapCurr.getInt(keyPost);
			// Only names flagged 0 or 3 are considered, and only numeric values are sent; null
			// values, whose type is "", and other types are logged instead.
			if(flag == 0 || flag ==3 ) {
				if(type.equals("Integer")) {
					sendIndex(keyPost, className, time, "");
				} else if(type.equals("Long")) {
					sendIndex(keyPost, className, time, "");
				} else if(type.equals("Double")) {
					sendIndex(keyPost, className, time, "");
				} else {
					Logger.sysout("---------- Other type in index: " + keyPost + " : " + type);
				}
			}
		}
	}
	
	/**
	 * Builds two packs that differ only in category ("index" and "db_index"). An empty type
	 * becomes "stat" and a null class becomes "stat"; the hash comes from HashUtil.hash of the
	 * name, and the weight comes from mapWeight.
	 */
	void sendIndex(String indexName, String className, long time, String type) {
		TagCountPack tc = new TagCountPack();
		tc.putTag("oname", DbInfo.oname);
		tc.category = "index";
		tc.time = time;
		if("".equals(type)) {
			tc.putTag("type", "stat");
		} else {
			tc.putTag("type", type);
		}
		tc.putTag("_no_5m_hour_", 0L);
		tc.put("name", indexName);
		tc.putTag("class", className==null?"stat":className);
		tc.put("unit", "");
		tc.put("hash", HashUtil.hash(indexName));
		
		tc.put("weight", mapWeight.getInt(indexName));
		
		DataPackSender.send(tc);
		
		TagCountPack dbTc = new TagCountPack();
		dbTc.putTag("oname", DbInfo.oname);
		dbTc.category = "db_index";
		dbTc.time = time;
		if("".equals(type)) {
			dbTc.putTag("type", "stat");
		} else {
			dbTc.putTag("type", type);
		}
		dbTc.putTag("_no_5m_hour_", 0L);
		dbTc.put("name", indexName);
		dbTc.putTag("class", className==null?"stat":className);
		dbTc.put("unit", "");
		dbTc.put("hash", HashUtil.hash(indexName));
		
		dbTc.put("weight", mapWeight.getInt(indexName));
		
		DataPackSender.send(dbTc);
		
	}
}
