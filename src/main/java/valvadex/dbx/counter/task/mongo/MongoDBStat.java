/*
 * On each TagCountPack call, runs serverStatus and writes chosen sections into the pack, naming
 * each value as field name + '$'-joined parent path + section name. mapCurr gives each name a
 * flag: 0 sends the change since the previous sample, kept in mapPrev, and 3 sends the raw value.
 * CPU shares are derived from the user_time_us and system_time_us deltas. On a replica set not
 * reached through mongos, replSetGetStatus then supplies node_state and the largest
 * primary-to-secondary oplog lag in seconds. node_state and replication_name are public statics
 * that other code can read.
 */
package valvadex.dbx.counter.task.mongo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.bson.Document;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.MongoConnection;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.MapValue;

public class MongoDBStat implements IDBCounterTask{
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static boolean debugdetail = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	static String debugStr;
	static String category;
	static int test = 0;
	private MapValue mapCurr = new MapValue();
	private MapValue mapPrev = new MapValue();	
	private float cpu_user = 0.0f;
	private float cpu_sys = 0.0f;
	private float cpu = 0.0f;
	/**
	 * Fixed divisor for the CPU deltas: a user_time_us delta of 25000 gives cpu_user 0.5.
	 */
	private float timeDelta = 50000.0f;
	private  static String[] categories;
	private  static boolean repl = true;
	
	public static int node_state = -10;
	public static String replication_name = "";
	private  static boolean firstLoad = true;  
	private  static boolean isMongos = false;
	private  boolean v2 = true;
	
	long primaryOplogTimestamp;
	long secondaryOplogTimestamp;
	long replication_delay;
	long replication_delay_max;

	public MongoDBStat() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		for(int i =0;i<MongoInfo.currIndexR.length ;i++) {
			// Each currIndexR entry is a flag digit followed by a name, so an entry "3name" maps
			// name to 3.
			mapCurr.put(MongoInfo.currIndexR[i].substring(1), MongoInfo.currIndexR[i].charAt(0)-'0');
		}	
		// Optional comma-separated list of extra serverStatus sections; metrics and wiredTiger
		// among them are flattened without a section suffix.
		category = Configure.getInstance().getValue("category", "");
		if (!category.isEmpty()) {
			categories = category.split(",");					
		}
		Logger.sysout("mapCurr: " + mapCurr);
		v2 = conf.v2;
	}

	@Override
	public void init() {
		repl = true;
		firstLoad = true;
	}
	@Override
	public void process(DbRealCounterPack p) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void process(TagCountPack p) {
		// isMongos is copied from MongoInfo once per init, on the first call.
		if (firstLoad) {
			firstLoad = false;
			if(MongoInfo.isMongos) isMongos = true;
		}
		debugStr = "Stat: ";
		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
					debugdetail = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "MongoDBStat begin");
				}
			} else {
				Logger.printlnf("WA902", "MongoDBStat begin");
			}
		}
		
			Document svrStats = MongoConnection.runCommand("serverStatus","");
			if (svrStats != null) {
				svrStats.getString("process");
				// Non-v2 mode flattens the whole reply from level 0. A section's fields still get
				// the same names as in v2: opcounters.insert becomes insert$opcounters either way.
				if(!v2) {
					printDocument( svrStats, "" , 0 , p, "");
					p.put("cpu_user",cpu_user );
					p.put("cpu_sys",cpu_sys );
					p.put("cpu",cpu_user+cpu_sys );				
				}
				else {
				
				Document opcounters = (Document) svrStats.get("opcounters");
				if (opcounters != null) {
					printDocument( opcounters, "$" , 0 , p, "opcounters");
				}
					
				Document globalLock = (Document) svrStats.get("globalLock");
				if (globalLock != null) {
					printDocument( globalLock, "$" , 0 , p, "globalLock");
				}
				
				Document extra_info = (Document) svrStats.get("extra_info");
				if (extra_info != null) {
					printDocument( extra_info, "$" , 0 , p, "extra_info");
					// These puts must follow the extra_info walk, because that walk is where
					// cpu_user and cpu_sys are updated. Without extra_info, v2 puts no cpu fields.
					p.put("cpu_user",cpu_user );
					p.put("cpu_sys",cpu_sys );
					p.put("cpu",cpu_user+cpu_sys );
				}
					
				Document connections = (Document) svrStats.get("connections");
				if (connections != null) {
					printDocument( connections, "$" , 0 , p, "connections");
				}

				Document network = (Document) svrStats.get("network");
				if (network != null) {

					printDocument( network, "$" , 0 , p, "network");
				}
				
				Document mem = (Document) svrStats.get("mem");
				if (mem != null) {
					printDocument(mem,"$", 0,p, "mem");
				}	
				
				Document opLatencies = (Document) svrStats.get("opLatencies");
				if (opLatencies != null) {
					printDocument(opLatencies, "$", 0, p,"opLatencies");		
				}	
			
				Document asserts = (Document) svrStats.get("asserts");
				if (asserts != null) {
					printDocument(asserts, "$", 0, p,"asserts");		
				}	

				// A listed section that was already handled above, such as mem, is walked twice in
				// one call. Its second-pass deltas are taken against the value just stored, so
				// they come out 0.
				if (categories != null) {
					for (String c : categories) {
						Document d_category = (Document) svrStats.get(c);
						if (d_category != null) {
							if (!c.equals("metrics") && !c.equals("wiredTiger")) {
								printDocument(d_category, "$", 0, p, c);
							} else {
								printDocument(d_category, "", 0, p, "");
							}
						}
					}
				}
			  } // v2
			p.put("cpu_cores", DbInfo.cpuCores);
			// Exceptions from the replication queries are only logged, so the end-of-run log still
			// follows.
			try { // replication (node_state)
				if(MongoConnection.repl && !isMongos ) {
					Document replStatus = MongoConnection.runCommand("replSetGetStatus","");
					if (replStatus != null) {
						Object obj = replStatus.get("ok");
						if ((obj != null) && obj.toString().equals("1.0")) {
							// node_state keeps its -10 start value until a reply with ok 1.0
							// arrives.
							node_state = replStatus.getInteger("myState");							
							replication_name = replStatus.getString("set");
							
							// All lag values restart at 0 on each call. When DbInfo.dbLoc is
							// DB_DOCUMENTDB the oplog comparison is skipped, and
							// replication_delay_max is sent as 0.
							primaryOplogTimestamp =0L;
							secondaryOplogTimestamp =0L;
							replication_delay=0L;
							replication_delay_max=0L;
							
							Document primaryMember = getPrimaryMember(replStatus);	
							replication_delay_max =0L;	
							ArrayList<Document> secondaryMembers = getSecondaryMembers(replStatus);
							
							if(DbInfo.dbLoc != DbInfo.DB_DOCUMENTDB) {
								primaryOplogTimestamp = getOplogTimestamp(primaryMember);
								for (Document secondaryMember : secondaryMembers) {			
								    secondaryOplogTimestamp = getOplogTimestamp(secondaryMember);
								    // Lag is counted in whole seconds, truncated: a primary at
								    // 10:00:05.000 with secondaries at 10:00:03.500 and
								    // 10:00:04.900 gives 1 and 0, so the max is 1.
								    replication_delay = (primaryOplogTimestamp - secondaryOplogTimestamp) / 1000;
								    if(replication_delay_max <= replication_delay) replication_delay_max = replication_delay;
								}
							}
							p.put("node_state", node_state);
							p.put("replication_delay_max", replication_delay_max);
						}
					}
				}
			} catch (Exception e) {
				Logger.red(e.toString());
			}

		}
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "MongoDBStat end : " + debugStr+ (debugtiming ? ("  elapse: " + timeElapse) : ""));
		}
	}
	/**
	 * post grows innermost-first, so globalLock.currentQueue.total becomes
	 * total$currentQueue$globalLock. level only marks the top, so metrics and wiredTiger found
	 * there drop their prefix and category.
	 */
	public void printDocument(Document doc ,String post, int level, TagCountPack tc, String category) {
		Set<String> keys = doc.keySet();
		Iterator<String> iter = keys.iterator();
		String type;
		while (iter.hasNext()) {
			String key = iter.next();
			Object obj = doc.get(key);
			if (obj == null) {
				type ="";
			} else {
				type = obj.getClass().getSimpleName();
				if ("Document".equals(type)) {
					if (level == 0 && (key.equals("metrics") || key.equals("wiredTiger"))) {
						printDocument((Document) obj, "", level + 1, tc, "");
						
					} else {						
						printDocument((Document) obj, '$' + key + post, level + 1, tc, category);
					}
					continue;
				}
			}
			String keyPost = key + post + category;
			if (debugdetail) Logger.sysout(keyPost + " (" + type + ") : " + obj +"  level: "+level);
			// Only flags 0 and 3 produce output; any other flag value sends nothing for this key.
			int flag = mapCurr.getInt(keyPost);
			
			if (flag == 0) {
					if (type.equals("Integer")) {
						long prev = mapPrev.getLong(keyPost);
						long l = ((Integer) obj).intValue();
						// A delta is only sent once an earlier value exists, so the first sample
						// sends 0. A counter that went down gives a negative delta.
						long delta = mapPrev.containsKey(keyPost) ? l - prev : 0;
						tc.put(keyPost, delta);
						// mapPrev keeps the raw value, not the delta, and the next call subtracts
						// from it.
						mapPrev.put(keyPost, l);
					} else if (type.equals("Long")) {
						long prev = mapPrev.getLong(keyPost);
						long l = (Long) obj;
						long delta = mapPrev.containsKey(keyPost) ? l - prev : 0;
						tc.put(keyPost, delta);
						// The CPU shares are updated only while the field's name, such as
						// user_time_us$extra_info in v2, has flag 0.
						if (key.equals("user_time_us")) 
							cpu_user = ((float) delta) / timeDelta ;
						else if (key.equals("system_time_us")) 
							cpu_sys = ((float) delta) / timeDelta ;
							
						mapPrev.put(keyPost, l);
					} else if (type.equals("Double")) {
						double prev = mapPrev.getDouble(keyPost);
						double d = (Double) obj;
						double delta = mapPrev.containsKey(keyPost) ? d - prev : 0.0d;
						tc.put(keyPost, delta);
						mapPrev.put(keyPost, d);
					} else {
						if (debugdetail)
							Logger.sysout("---------- Other type in delta: " + keyPost + " : " + type);
					}
				} else if (flag == 3) {
					if (type.equals("Integer")) {
						tc.put(keyPost, (long) ((Integer) obj).intValue());
					} else if (type.equals("Long")) {
						tc.put(keyPost, (long) (Long) obj);
					} else if (type.equals("Double")) {
						tc.put(keyPost, (double) ((Double) obj));
					} else {
						if (debugdetail)
							Logger.sysout("---------- Other type in currVal: " + keyPost + " : " + type);
					}
				}
				// Counts every non-Document entry visited, whatever its flag.
				test++;

		}
	} 

	
	
	
	/**
	 * Returns the first member in state 1, or null when there is none.
	 */
	private static Document getPrimaryMember(Document replSetStatus) {
		ArrayList<Document> members = (ArrayList<Document>) replSetStatus.get("members");	
		for (Document member : members) {
		    int state = member.getInteger("state");	    
		    if (state == 1) { 
		    	return member;
		    }
		}
		return null;
	}
	
	/**
	 * Collects the members in state 2, in reply order.
	 */
	private static ArrayList getSecondaryMembers(Document replSetStatus) {
		ArrayList<Document> members = (ArrayList<Document>) replSetStatus.get("members");		
		ArrayList<Document> secondaryMembers = new ArrayList<>();
		int index = 0;
		for (Document member : members) {
		    if (member.getInteger("state")==2) { 
		    	secondaryMembers.add(member);
		    }
		}
		return secondaryMembers;
	}
	
	/**
	 * Returns optimeDate as epoch milliseconds.
	 */
	private static long getOplogTimestamp(Document member) {
		Date optime = (Date) member.get("optimeDate");
	    return optime.getTime();
	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		
	}
	
}
