/*
 * Collects Redis server statistics for one monitoring cycle by running INFO all on a connection
 * from RedisConnection and turning each key:value line into a counter in the caller's
 * TagCountPack. The first time a field is seen it is only classified. Its type goes into the
 * static mapStatType, and string fields are copied into mapDBParam. Later cycles use that type to
 * emit raw values, deltas against the previous reading, or CPU percentages. When cluster mode is
 * reported, cluster info and node lists go out as separate packs, and replication fields go out in
 * their own pack. doDBParam clears the classification and waits for process to rebuild it, so the
 * two share the class lock.
 */
package valvadex.dbx.counter.task.redis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.RedisConnection;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.ListValue;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

public class RedDBStat implements IDBCounterTask {
	
	//
	//  Map to save type of value returned from info.
	//     0 -> ignored
	//     - -> no type: first time
	//          
	//  Data type flags
	private static final int _String_	= 0x0008;
	/**
	 * Bit flags stored per field in mapStatType. Long, Float, Percent and String give the value
	 * format, Delta asks for the difference from the previous reading, and SKIP marks sections
	 * whose lines are split into sub-fields on every cycle. An integer field in #Stats, for
	 * example, is stored as _Delta_|_Long_ = 0x21.
	 */
	private static final int _Long_	= 0x0001;
	private static final int _Float_	= 0x0004;
	private static final int _Percent_	= 0x0010;
	private static final int _Delta_	= 0x0020;
	private static final int _SKIP_	= 0x0040;

	/**
	 * Filled the first time each field name appears in a reply and consulted on every later cycle.
	 * Being static, it is shared by all instances and rebuilt only after init or doDBParam clears
	 * it.
	 */
	private static HashMap<String, Integer> mapStatType = new HashMap<String, Integer>();
	//  Map to save info response that is not a counter,
	//     such as config parameters and string values.
	//
	private static HashMap<String, String> mapDBParam = new HashMap<String, String>();
	//  Collect replication info.
	private static HashMap<String, String> replicationInfo =new HashMap<String,String>();


	/**
	 * Set by process when it first classifies a keyspace line; volatile so the polling loop in
	 * doDBParam sees the write.
	 */
	private static volatile boolean initOk = false;
	
	//  To calculate delta data
	private static HashMap<String, Long> mapPrevLStat = new HashMap<String, Long>();
	/**
	 * Previous float readings per key for float Delta fields; mapPrevLStat holds the long ones,
	 * including command-stat counters.
	 */
	private static HashMap<String, Float> mapPrevFStat = new HashMap<String, Float>();
	/**
	 * Previous cumulative CPU seconds; -1 means no reading yet, so the first cycle only sets the
	 * baseline.
	 */
	private static float prev_sys= -1;
	private static float prev_user= -1;
	private static float prev_sys_chld= -1;
	private static float prev_user_chld= -1;
	
	//
	//  Temporary debug info.
	static String debugStr;
	/**
	 * Derived from Configure.debug in the constructor; process switches the begin/end, timing and
	 * detail logs off again once a limited timing period runs out.
	 */
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static boolean debugdetail = false;
	private static boolean debuginfo = false;
	/**
	 * Holds the start time at the beginning of process and is replaced by the elapsed milliseconds
	 * at the end.
	 */
	private static long timeElapse;
	/**
	 * 0 means timing is logged on every call; a positive value counts calls so that logging stops
	 * after 20 of them.
	 */
	private static int debugtimingperiod = 0;

	//
	//  Replication info.
	public static int node_state = -10;
	/**
	 * Hash of all cluster node ids sorted and concatenated, recomputed on each cycle where cluster
	 * mode is on.
	 */
	public static int cluster_name_hash = 0;
	/**
	 * Set after the first process call on an instance finishes without an early return or
	 * exception.
	 */
	public static boolean db_set_info_init = false;
	public static String replication_name = "";
	/**
	 * Per instance; once a replica role or replica lines are seen, node_state is added to the pack
	 * for each later replication line.
	 */
	boolean checkReplication = false;
	boolean firstLoad=true;
		
	/**
	 * Translates Configure.debug bits into the static debug switches. Only the first set bit among
	 * debugTiming, debugTiming1Min and debugInfo takes effect, and the latter two limit timing
	 * logs to 20 calls through debugtimingperiod. A new instance can switch flags on but never
	 * off.
	 */
	public RedDBStat() {
		Configure conf = Configure.getInstance();
		if ((conf.debug&Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug&Configure.debugDetail) != 0) {
			debugdetail = true;
		}
		if ((conf.debug&Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		else if ((conf.debug&Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		else if ((conf.debug&Configure.debugInfo) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
			debuginfo = true;
		}
	}

    /**
     * Drops all classifications and stored parameters, so the next process call classifies every
     * field again; previous delta readings are kept.
     */
    @Override
	public void init(){
		mapStatType.clear();
		mapDBParam.clear();
	}

	/**
	 * With refresh false, returns mapDBParam as it stands. With refresh true, clears the
	 * classification and polls initOk every 500 ms until a process call has reclassified a
	 * keyspace line. The loop runs at most 21 sleeps, about 10.5 s, then logs a failure and
	 * returns the map anyway, possibly empty. The returned map is the live static map.
	 */
	public static HashMap<String, String> doDBParam(boolean refresh){
		if (refresh) {
			//  Wait for initial info.
			int nCnt = 0;
			
			// Taking the class lock waits out any process call that is parsing, so the maps are
			// not cleared midway through a reply.
			synchronized (RedDBStat.class) {
			initOk = false;
			mapStatType.clear();
			mapDBParam.clear();
			}
			do {
				if(initOk==true) {
					return mapDBParam;
				}
				try {
					ThreadUtil.sleep(500);
				}
				catch (Exception e) {
					Logger.sysout("RedDBStat.dodBParam init wait exception: " + e);
					
				}
			} while (nCnt++ < 20);
			Logger.sysout("RedDBStat.dodBParam init wait failed.");
		}
		return mapDBParam;
	}

	/**
	 * Does nothing; this class reports counters only through process(TagCountPack).
	 */
	@Override
	public void process(DbRealCounterPack pack) {
	 }
	 
	/**
	 * Runs one cycle: fetch INFO, parse it into pack, send the cluster and replication packs, then
	 * add totals. The connection is closed in the finally block whatever happens during parsing.
	 */
	@Override
	public void process(TagCountPack pack) {
	    debugStr = "Stat: ";
		if (debugbeginend) {
			if (debugtiming) {
				// With a limited period the counter climbs from 1; calls 1 through 20 log, and the
				// 21st turns timing and detail logs off for good.
				if (debugtimingperiod > 0) {
					if (debugtimingperiod++ > 20) {
						debugbeginend = false;
						debugtiming = false;
						debugdetail = false;
					}
					else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA902", "RedDBStat begin");
					}
				}
				else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "RedDBStat begin");
				}
			}
			else {
				Logger.printlnf("WA902", "RedDBStat begin");
			}
		}
		
		//
		//  get info and config
		Jedis jedis = RedisConnection.open();
        // Without a connection the pack gets no entries, not even the totals.
        if ( jedis == null ) {
            Logger.sysout("RedDBStat: connection failed.");
            return;
        }
        try {
        String info="", clusterNodes = null;
        boolean clusterOn = false;
        // A connection error leaves info empty; the loop then sees nothing and the totals below go
        // out as zeros.
        try {
            if (jedis != null) {
                  info = jedis.info("all");
            }
        } catch (JedisConnectionException e) {
            Logger.sysout("info or clusterInfo error : "+e);
        }
        
 	    // Splitting on runs of CR and LF handles CRLF endings and drops blank lines; any empty
 	    // string left over is skipped below.
 	    String infoline[] = info.split("[\r\n]+");
	    int state = 0;	// 0: All, 1 Server, 2: Clients, 3: Memory, 4: Persistence, 5: Stats,
	                    // 6: Replication, 7: CPU, 8: Modules, 9: Comandstats,
	                    // 10: Cluster, 11: Keyspace, 12: Errorstats, 13: SSL
		float sys = 0, user = 0, sys_chld = 0, user_chld = 0;
		// CPU rates treat the gap between calls as a fixed 5 seconds rather than measuring it.
		float timeDelta = (float)5.0;
		long keys_total = 0;
		// Holding the class lock keeps doDBParam from clearing the maps while this reply is
		// classified.
		synchronized (RedDBStat.class) {
		for(String line : infoline) {
		    if ( line.length() == 0 ) continue;
		    if ( line.charAt(0) == '#' ) {
		        // contains is case-sensitive, so '# Commandstats' and '# Errorstats' do not match
		        // "Stats" and reach their own tests. Unknown sections get state 0 and take the
		        // generic path.
		        if ( line.contains("Server") )
		            state = 1;
		        else
		        if ( line.contains("Clients") )
                    state = 2;
                else
		        if ( line.contains("Memory") )
                    state = 3;
                else
		        if ( line.contains("Persistence") )
                    state = 4;
                else
		        if ( line.contains("Stats") )
                    state = 5;
                else
		        if ( line.contains("Replication") )
                    state = 6;
                else
		        if ( line.contains("CPU") )
                    state = 7;
                else
		        if ( line.contains("Modules") )
                    state = 8;
                else
		        if ( line.contains("Commandstats") )
                    state = 9;
                else
		        if ( line.contains("Cluster") )
                    state = 10;
                else
		        if ( line.contains("Keyspace") )
                    state = 11;
                else
		        if ( line.contains("Errorstats") )
                    state = 12;
                else
		        if ( line.contains("SSL") )
                    state = 13;
                else {
                	if (debugdetail) {
                		Logger.sysout("Invalid info section: " + line);
                	}
		            state = 0;
                }
		        if (debugdetail) {
						Logger.sysout(line + " state: " + state);
		        }
		        continue;
		    }
		    // Exactly one colon is required. A value containing ':' gives more parts, and 'key:'
		    // gives one part because split drops trailing empties; both are skipped.
		    String[] strKey = line.split(":");
			if (strKey.length !=2) {
			    if (debugdetail) {
			       Logger.sysout("strKey length not 2. " + line);
			    }
			    continue;
			}
			
			//
			//  Find Data Type.
			int nParseError = 0;
			// nParseError 1 from either branch below sends the line to the format fallback after
			// the switch. statType starts at 0, so for an already known field that fallback
			// rebuilds its type from scratch.
			int statType = 0;
			Integer mapType = mapStatType.get(strKey[0]);
			// First sighting only classifies; apart from percent values handled by the fallback,
			// nothing reaches the pack this cycle. A field therefore first appears on the next
			// call, and a Delta field reports 0 then because no previous reading exists yet.
			if (mapType == null) {
				//  Check if this info is skipped.
				switch(state) {
				  // Server, Cluster and SSL fields are kept only as parameters; mapDBParam holds
				  // their value from this first sighting and is not updated later.
				  case 1: case 10: case 13:
					if (debugdetail) {
						Logger.sysout("STRING (in null) key: " + strKey[0] + "  value: " + strKey[1]);
	        		}
					mapStatType.put(strKey[0], _String_);
					mapDBParam.put(strKey[0], strKey[1]);
					continue;
				  case 3:
					if ( strKey[0].endsWith("_human") ) {
						//  human readable duplicate, ignored
						mapStatType.put(strKey[0], 0);
						continue;
					}
					break;
				  case 4:
					// Status fields are stored as strings here, but the long parse below still
					// runs; for text values it fails, and the fallback stores them as strings
					// again.
					if ( strKey[0].endsWith("_status") ) {
						if (debugdetail) {
							Logger.sysout("STRING (in #Persistence) key: " + strKey[0] + "  value: " + strKey[1]);
		        		}
						mapDBParam.put(strKey[0], strKey[1]);
						mapStatType.put(strKey[0], _String_);
					}
					break;
				  case 5:
					//  Counters other than rates are deltas
					if ( !strKey[0].endsWith("_kbps") 
							&& !strKey[0].endsWith("_perc") 
							&& !strKey[0].endsWith("_per_sec") ) {
						statType = _Delta_;
						if (debugdetail) {
							Logger.sysout("Delta index in #Stats: " + strKey[0]);
		        		}
					}
					break;
				  case 8:
					statType = _Delta_;
					break;
				  case 9:  //  command stats
					statType = _SKIP_;
					break;
				  case 11:  //  keyspace
					statType = _SKIP_;
					// The first keyspace field marks classification as complete for the wait in
					// doDBParam.
					initOk = true;
					break;
				  case 12:  //  error stats
					statType = _SKIP_;
					break;
				}
				// Fields that parse as long get the Long bit added to any Delta bit; other values
				// go to the fallback.
				if ( statType != _SKIP_ ) {
					try {
						Long.parseLong(strKey[1]);
						statType |= _Long_;
						mapStatType.put(strKey[0], statType);
					}
					catch (Exception e) {
						if (debugdetail) {
							Logger.sysout("Not long : " + strKey[0] + "  value: " + strKey[1]);
						}
						nParseError = 1;
					}
				}
				else {
					mapStatType.put(strKey[0], statType);
				}
			}
			else {
				if (mapType == 0)
					continue;
				
				switch(state) {
				  case 1: case 10:
				    // cluster_enabled is recorded as a string on its first sighting, so cluster
				    // packs start from the second call at the earliest.
				    if( "cluster_enabled".equals(strKey[0]) && "1".equals(strKey[1]) ){
                        clusterOn = true;
				    }
				    break;
				  case 6:
					// node_state keeps its last value across lines and calls, so each replication
					// field is routed by the most recent role seen.
					if ( "role".equals(strKey[0]) ) {
						if ( "master".equals(strKey[1]) ) {
							node_state = 0;
						}
						else if ( "slave".equals(strKey[1]) ) {
							node_state = 2;
							checkReplication = true;
						}
					}	
					if ( "master_replid".equals(strKey[0]) ) {
						replication_name = strKey[1];
					}
					
					if(node_state == 0 || node_state == 1) {
						// On a master, lines like slave0:ip=...,port=... are split on ',' and '='
						// into entries such as slave0_ip and slave0_port, and node_state becomes
						// 1. connected_slaves and min_slaves_good_slaves are plain counts stored
						// as they are.
						if(strKey[0].contains("slave") && "connected_slaves".equals(strKey[0]) == false &&"min_slaves_good_slaves".equals(strKey[0]) == false ) {
							String [] slave = strKey[1].split(",");
							for(String slaveInfo : slave) {
								String [] keyValue = slaveInfo.split("=");
								String key = strKey[0]+'_'+keyValue[0];	
								replicationInfo.put(key, keyValue[1]);
							}
							node_state = 1;
							checkReplication = true;
						}
						else {
							replicationInfo.put(strKey[0], strKey[1]);
						}
					}
					else if(node_state == 2) {
						// replicationInfo is static and is never cleared here, so entries from
						// earlier cycles remain.
						replicationInfo.put(strKey[0], strKey[1]);
					}
					
					if (checkReplication) 	pack.put("node_state", node_state);
				  	break;
				  case 7:
					// Values are cumulative CPU seconds; each rate is the increase since the
					// previous call as a percentage of 5 seconds. Example: used_cpu_sys going from
					// 10.0 to 10.5 gives 0.5 * 100 / 5 = 10.0.
					float f = Float.parseFloat(strKey[1]);
					if ("used_cpu_sys".equals(strKey[0])) {
						// The first reading only sets the baseline.
						if (prev_sys >= 0) {
						    sys = (f - prev_sys) * 100/timeDelta;
							if (debugdetail) {
								Logger.sysout("last result: " + strKey[0] + " : " + sys);
							}
							pack.put(strKey[0], sys);
						}
						prev_sys = f;
					}
					if ("used_cpu_user".equals(strKey[0])) {
						if (prev_user >= 0) {
						    user = (f - prev_user) * 100/timeDelta;
							if (debugdetail) {
								Logger.sysout("last result: " + strKey[0] + " : " + user);
							}
							pack.put(strKey[0], user);
						}
						prev_user = f;
					}
                    if ("used_cpu_sys_children".equals(strKey[0])) {
                    	// Unlike sys and user, the children figures report 0.0 on the first
                    	// reading instead of nothing.
                    	if (prev_sys_chld >= 0) {
						    sys_chld = (f - prev_sys_chld) * 100/timeDelta;
							if (debugdetail) {
								Logger.sysout("last result: " + strKey[0] + " : " + sys_chld);
							}
							pack.put(strKey[0], sys_chld);
                    	}
						else {
                            pack.put(strKey[0], (float)0.0);
                        }
						prev_sys_chld = f;
					}
                    if ("used_cpu_user_children".equals(strKey[0])) { 
                    	if (prev_user_chld >= 0) {
						    user_chld = (f - prev_user_chld) * 100/timeDelta;
							if (debugdetail) {
								Logger.sysout("last result: " + strKey[0] + " : " + user_chld);
							}
							pack.put(strKey[0], user_chld);
                    	}
						else {
                            pack.put(strKey[0], (float)0.0);
                        }
						prev_user_chld = f;
					}
					break;
				  case 9:   // cmdstat
					  // A line like cmdstat_get:calls=10,usec=50,usec_per_call=5.00 yields
					  // cmdstat_get_calls and cmdstat_get_usec as deltas against mapPrevLStat, 0
					  // on first reading. Keys ending in _call, such as the per-call average, are
					  // sent as floats without differencing.
					  String[] cmdstat = strKey[1].split(",");
					  for(String stat : cmdstat) {
						  String keyvalue[] = stat.split("=");
						  String key = strKey[0]+'_'+keyvalue[0];
						  if ( key.endsWith("_call") ) {
							  float f1 = Float.parseFloat(keyvalue[1]);
							  if (debugdetail)
								  Logger.sysout("cmdstat: " + key + " : " + f1);
							  pack.put(key, f1);
						  }
						  else {
							  long lcur = Long.parseLong(keyvalue[1]);
							  Long lprev = mapPrevLStat.get(key);
							  mapPrevLStat.put(key, lcur);
							  if (lprev == null) {
								  if (debugdetail)
									  Logger.sysout("cmdstat: " + key + " : 0");
								  pack.put(key, 0);
							  }
							  else {
								  long delta = lcur - lprev;
								  if (debugdetail)
									  Logger.sysout("cmdstat: " + key + " : " + delta);
								  pack.put(key, delta);
							  }
						  }
					  }
					  break;
				  case 11:   // KeySpace
					  // db0:keys=5,expires=1 gives keys_db0=5 and expires_db0=1 as plain longs
					  // (type 1, no delta), and each database's keys are added to keys_total.
					  String[] keyspace = strKey[1].split(",");
					  for(String space : keyspace) {
						  String keyvalue[] = space.split("=");
						  String key = keyvalue[0]+'_'+strKey[0];
						  nParseError = parseToTc(pack, key, keyvalue[1], 1);
						  if (keyvalue[0].equals("keys"))
						  {
							  long lcur = Long.parseLong(keyvalue[1]);
							  keys_total+=lcur;
						  }
					  }
					  break;
				  case 12:   // errorstats
					  // errorstat_ERR:count=3 reports the change in count under the key
					  // errorstat_ERR, 0 on the first reading.
					  String[] counts = strKey[1].split("=");
					  if (counts.length == 2) {
						  nParseError = parseToTc(pack, strKey[0], counts[1], _Delta_|_Long_);
						  if (debugdetail) {
							  Logger.sysout("Errorstats " + strKey[0] + " : " + counts[0] + " = " + counts[1]);
						  }
					  }
					  else {
						  Logger.sysout("Errorstats (not count) " + strKey[0] + " : " + strKey[1]);
					  }
					  break;
				  case 13:   // SSL
					  continue;
				  default:
					// Other sections use the type found at first sighting.
					nParseError = parseToTc(pack, strKey[0], strKey[1], mapType);
					  break;
				}
			}
			// A value ending in '%' is tried as a long, then as a float, with the sign removed,
			// and the number goes into the pack at once. Otherwise a float value only gets the
			// Float bit and is reported from the next call, and anything else becomes a string
			// parameter. Example: '12.5%' fails the long parse and is put as 12.5 with
			// Percent|Float.
			if ( nParseError == 1 ) {
				//  Parse error in above routine
				//  => % at the end.
				if ( strKey[1].endsWith("%") ) {
					long lcur;
					try {
						lcur = Long.parseLong(strKey[1].substring(0, strKey[1].length() - 1));
						pack.put(strKey[0], lcur);
						statType |= _Percent_|_Long_;
					}
					catch (Exception e) {
						if (debugdetail) {
							Logger.sysout("Not long (%) : " + strKey[0] + "  value: " + strKey[1]);
						}
						nParseError = 2;
					}
					if ( nParseError == 2 ) {
		                float fcur;
						try {
							fcur = Float.parseFloat(strKey[1].substring(0, strKey[1].length() - 1));
							pack.put(strKey[0], fcur);
							statType |= _Percent_|_Float_;
						}
						catch (Exception e) {
							nParseError = 3;
						}
						if ( nParseError == 3 && debugdetail) {
							Logger.sysout("String data (%) : " + strKey[0] + "  value: " + strKey[1]);
						}
					}
				}
				//  String
				else {
					try {
						Float.parseFloat(strKey[1]);
						statType |= _Float_;
					}
					catch (Exception e) {
						nParseError = 4;
					}
					if ( nParseError == 4 ) {
        				if (debugdetail) {
        					Logger.sysout("String data: " + strKey[0] + "  value: " + strKey[1]);
        				}
						statType = _String_;
						mapDBParam.put(strKey[0], strKey[1]);
					}
				}
				// Records the rebuilt type; a percent value that parses as neither number keeps
				// statType as it was, possibly 0, which makes the field ignored afterwards.
				mapStatType.put(strKey[0], statType);
			}
		}
		}

		//
        //  Cluster info and nodes if cluster-enabled is true;
        if (clusterOn && jedis != null) {
       	    String node_string = "";
        	cluster_name_hash = 0;
        	List<String> nodes = new ArrayList<String>();

       	    TagCountPack tc = new TagCountPack();
 			tc.time = pack.time;
			tc.putTag("_no_5m_hour_", "");
			tc.putTag("oname", DbInfo.oname);
			tc.category = "db_redis_clusterinfo";

 			info = jedis.clusterInfo();
            String[] clusterinfoline = info.split("[\r\n]+");
            
            for(String line : clusterinfoline) {
            	String [] strKey = line.split(":");
            	tc.put(strKey[0], strKey[1]);
            }
    		DataPackSender.send(tc);

    		ListValue l_node_id = new ListValue();
    		ListValue l_ip = new ListValue();
    		ListValue l_flags = new ListValue();
    		ListValue l_master = new ListValue();
    		ListValue l_ping_sent = new ListValue();
    		ListValue l_pong_recv = new ListValue();
    		ListValue l_config_epoch = new ListValue();
    		ListValue l_link_state = new ListValue();
    		ListValue l_slots = new ListValue();

 			TagCountPack node_tc = new TagCountPack();
 			node_tc.time = pack.time;
            node_tc.putTag("_no_5m_hour_", "");
            node_tc.putTag("oname", DbInfo.oname);
            node_tc.category = "db_redis_clusternodes";

            clusterNodes = jedis.clusterNodes();
            // Each node line is space-separated: id, address, flags, master, ping-sent, pong-recv,
            // config-epoch, link-state, then slot ranges. Only the first slot entry is kept, and a
            // node without slots gets an empty string.
            String[] clusterNodesLine = clusterNodes.split("\n"); 
            
            for (String nodeline : clusterNodesLine) {
            	String node_id, ip, flags, master, ping_sent, pong_recv, config_epoch, link_state, slots;
            	String [] keyLine = nodeline.split(" ");
            	node_id = keyLine[0];
            	ip = keyLine[1];
            	flags = keyLine[2];
            	// The local node's flags are reported without the myself marker.
            	if ( flags.contains("myself") ) {
            		flags = flags.replace("myself,","");
            	}
            	nodes.add(keyLine[0]); // for sorting cluster node id
            	master = keyLine[3];
            	ping_sent = keyLine[4];
            	pong_recv = keyLine[5];
            	config_epoch = keyLine[6];
            	link_state = keyLine[7];
             	slots = "";
            	if ( keyLine.length > 8 ) {
            		slots = keyLine[8];
            	}

               	l_node_id.add(node_id);
            	l_ip.add(ip);
            	l_flags.add(flags);
            	l_master.add(master);
            	l_ping_sent.add(ping_sent);
            	l_pong_recv.add(pong_recv);
            	l_config_epoch.add(config_epoch);
            	l_link_state.add(link_state);
            	l_slots.add(slots);
            	
            }                
            // Each column is one ListValue, so entry i of every list describes the same node.
            node_tc.put("node_id", l_node_id);
            node_tc.put("ip", l_ip);
            node_tc.put("flags", l_flags);
            node_tc.put("master", l_master);
            node_tc.put("ping-sent", l_ping_sent);
            node_tc.put("pong-recv", l_pong_recv);
            node_tc.put("config-epoch", l_config_epoch);
            node_tc.put("link-state", l_link_state);
            node_tc.put("slots", l_slots);
    		DataPackSender.send(node_tc);
    		// Sorting makes the hash independent of the order in which nodes are listed.
    		Collections.sort(nodes);
         	for ( String node : nodes ) {
           		node_string += node;
         	}
            cluster_name_hash = HashUtil.hash(node_string);
        }

		// Sent once any role has been seen, with every key accumulated in replicationInfo. A plain
		// master in state 0 gets no category assigned here.
		if (node_state != -10) {
			TagCountPack tc = new TagCountPack();
			tc.time = pack.time;
			tc.putTag("_no_5m_hour_", "");
			tc.putTag("oname", DbInfo.oname);
			if (node_state == 1) {
				tc.category = "db_redis_master";
			}
			else if (node_state == 2) {
				tc.category = "db_redis_slave";
			}
			
			Set<Map.Entry<String, String>> entrySet = replicationInfo.entrySet();
			for(Map.Entry<String, String> entry : entrySet) {
				String key = entry.getKey();
				String value = entry.getValue();
				tc.put(key, value);
			}
			DataPackSender.send(tc);
		}

		if (debugdetail) {
			Logger.sysout("keys_total: " + keys_total);
			Logger.sysout("last result: used_cpu: " + (sys+user));
			Logger.sysout("last result: used_cpu_children: " + (sys_chld+user_chld));
		}
		// Totals are added every cycle; used_cpu is 0 on the first cycle because sys and user get
		// values only once a baseline exists.
		pack.put("keys_total", keys_total);
		pack.put("used_cpu", sys+user);
		pack.put("used_cpu_children", sys_chld+user_chld);
		pack.put("cpu_cores", DbInfo.cpuCores);
        } finally {
            RedisConnection.close(jedis);
        }
		
		// Reached only when the body returned normally, so db_set_info_init marks a completed
		// first collection.
		if(firstLoad) {
			db_set_info_init = true;
			firstLoad = false;
		}
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "RedDBStat end : " + debugStr
					+ (debugtiming? "  elapse: " + timeElapse: ""));
		}
	}

	/**
	 * Emits one value for a known type and returns 0, or 1 when the value no longer parses in that
	 * format. The masks test format bits while ignoring Delta: 0x11 accepts Long without Percent,
	 * and 0x14 accepts Float without Percent. For Delta types the previous reading is replaced and
	 * the difference is sent, 0 the first time. For example, type 0x21 with readings 100 then 150
	 * sends 50. String types send nothing.
	 */
	int parseToTc(TagCountPack tc, String key, String	value, int mapType) {
		int nParseError = 0;
		
		if ( (mapType&0x11) == _Long_) {
			long lcur;
			try {
				lcur = Long.parseLong(value);
				if ( (mapType&_Delta_) != 0) {
					Long lprev = mapPrevLStat.get(key);
					mapPrevLStat.put(key, lcur);
					if (lprev == null) 
						lcur = 0;
					else
						lcur -=lprev;
				}
				tc.put(key, lcur);
					if (debugdetail) {
						Logger.sysout("parseToTc 1: " + key + " : " + lcur);
					}
			}
			catch (Exception e) {
				Logger.sysout("Not long (in map) : " + key + "  value: " + value);
				nParseError = 1;
			}
		}
		else if ( (mapType&0x14) == _Float_) {
			float fcur;
			try {
				fcur = Float.parseFloat(value);
				if ( (mapType&_Delta_) != 0) {
					Float fprev = mapPrevFStat.get(key);
					mapPrevFStat.put(key, fcur);
					if (fprev == null) 
						fcur = 0;
					else
						fcur -=fprev;
				}
				tc.put(key, fcur);
					if (debugdetail) {
						Logger.sysout("parseToTc 4: " + key + " : " + fcur); 
					}
			}
			catch (Exception e) {
				Logger.sysout("Not float (in map): " + key + "  value: " + value);
				nParseError = 1;
			}
		}
		else if (mapType == _String_) {
			if (debugdetail) {
				Logger.sysout("STRING key: " + key + "  value: " + value);
			}
		}
		else if ( (mapType&_Percent_) != 0) {
			// Drops the trailing '%' before parsing, so '45%' becomes 45.
			String trimmed = value.substring(0, value.length() - 1);
			if ( (mapType&_Long_) != 0) {
				long lcur;
				try {
					lcur = Long.parseLong(trimmed);
					if ( (mapType&_Delta_) != 0) {
						Long lprev = mapPrevLStat.get(key);
						mapPrevLStat.put(key, lcur);
						if (lprev == null) 
							lcur = 0;
						else
							lcur -=lprev;
					}
					tc.put(key, lcur);
						if (debugdetail) {
							Logger.sysout("parseToTc !0x1: " + key + " : " + lcur);
						}
				}
				catch (Exception e) {
					Logger.sysout("Not long (% in map) : " + key + "  value: " + value);
					nParseError = 1;
				}
			}
			else if ( (mapType&_Float_) != 0) {
				float fcur;
				try {
					fcur = Float.parseFloat(trimmed);
					if ( (mapType&_Delta_) != 0) {
						Float fprev = mapPrevFStat.get(key);
						mapPrevFStat.put(key, fcur);
						if (fprev == null) 
							fcur = 0;
						else
							fcur -=fprev;
					}
					tc.put(key, fcur);
						if (debugdetail) {
							Logger.sysout("parseToTc !0x4: " + key + " : " + fcur);
						}
				}
				catch (Exception e) {
					Logger.sysout("Not float (% in map) : " + key + "  value: " + value);
					nParseError = 1;
				}
			}
		}
		
		return nParseError;
	}

	/**
	 * Does nothing; this class reports counters only through process(TagCountPack).
	 */
	@Override
	public void process(DbRealCounterPack pack, TagCountPack[] tcList) {
	}
}
