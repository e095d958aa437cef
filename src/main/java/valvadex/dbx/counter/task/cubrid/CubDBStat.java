/*
 * Collects CUBRID statistics for each real-time counter pack by calling the management service
 * over HTTP. A statdump request returns named database stats, and a getbrokerstatus request for
 * each broker returns per-process counts. Stat names are hashed into counter keys. A registration
 * pass records names and baseline values; it runs on the first run, on each new day, or when the
 * number of returned stats changes. Later passes write per-interval deltas into the pack, or raw
 * values for gauge-like stats. Most state is static and shared, so a constructor must run before
 * init, process or getIndexList.
 */
package valvadex.dbx.counter.task.cubrid;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.HttpConnection;
import valvadex.dbx.dao.HttpInfo;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

public class CubDBStat implements IDBCounterTask {
	/**
	 * Maps a stat's position in the statdump key iteration to its name hash; filled only during a
	 * registration pass, and only for names not in invalidStat.
	 */
	private static IntMapValue statIndexMap = new IntMapValue();
	/**
	 * Number of keys, invalid ones included, seen in the last registration pass; a different count
	 * forces re-registration.
	 */
	private static int statCount = 0;
	/**
	 * Hashes mapped to 1 here are reported as raw current values instead of deltas.
	 */
	private static IntMapValue statCurrMap = new IntMapValue(); 	// for current value
	/**
	 * Last cumulative value per stat hash, used to turn counters into per-interval deltas.
	 */
	private static IntMapValue prevStatValue = new IntMapValue();
	/**
	 * Time of the last day-change check, so the check runs at most once per 10 minutes.
	 */
	private static long last_check = 0;
	/**
	 * Day number (epoch milliseconds / 86400000) when counter titles were last sent.
	 */
	private static long last_date = 0;
	/**
	 * Forces the next successful statdump to run a registration pass.
	 */
	private static boolean first = false;
	private static String dbName;
	private static ListValue brokerList = null;
	private static int brokerlistCnt = 0;

	/**
	 * Previous summed broker totals, keyed "tps" and "qps".
	 */
	private static MapValue prevValue = new MapValue();
	/**
	 * Their hashes are marked in statCurrMap by the constructor.
	 */
	static String[] currentValueIndex = { 		// for statdump
			"time_ha_replication_delay",
			"data_page_buffer_hit_ratio",
	};
	/**
	 * Keys in the statdump response that describe the request rather than a statistic; skipped
	 * when registering and listing.
	 */
	static String[] invalidStat = {
			"task",	"dbname",	"status",	"note",	"__EXEC_TIME",	"time"
	};
	
	/**
	 * Hashes of the four query-count stats summed into the executions counter; held per instance,
	 * unlike the other state.
	 */
	int[] executionHash = new int[4];
	
	// for debug
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	/**
	 * When nonzero, counts timed runs so timing output switches off after a bounded number of
	 * calls.
	 */
	private static int debugtimingperiod = 0;
	private static boolean debugdetail = false;

	/**
	 * Static fields are overwritten each time an instance is built. Brokers come from the
	 * comma-separated config value, so "b1,b2" gives two entries; when it is empty, the list from
	 * CubInfo is used.
	 */
	public CubDBStat() {
		for (int i = 0; i < currentValueIndex.length; i++) {
			statCurrMap.put(HashUtil.hash(currentValueIndex[i]), 1);
		}
		
		Configure conf = Configure.getInstance();
		dbName = conf.db;
		
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		
		// Timing debug also turns on begin/end logging; the one-minute variant starts the period
		// counter at 1.
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		
		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}
		
		if (conf.broker.isEmpty() == false) {
			StringTokenizer tok= new StringTokenizer(conf.broker, ",", false);
			brokerList = new ListValue();
			String broker = "";
			while(tok.hasMoreElements()) {
				broker = tok.nextToken();
				brokerList.add(broker);
			}
		} else {
			brokerList = CubInfo.brokerList;
		}
		
		brokerlistCnt = brokerList.size();
	}

	@Override
	public void init() {
		// Zeroing last_check and last_date makes the next process call resend counter titles and
		// re-register stats.
		last_check = 0;
		last_date = 0;
		first = true;
		
		HttpConnection.setConnType(1);
	}
	
	/*
	 * send counter title.
	 */
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null) {
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
		}
	}

	/**
	 * Returns 0 for null or non-numeric text, so one bad broker field does not abort the sum.
	 */
	private static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public void process(TagCountPack p) {
	}

	@Override
	public void process(DbRealCounterPack p) {

		// When the UTC day number changes, re-registration is forced and the fixed Cubrid counter
		// titles are sent again.
		if (p.time - last_check > 10 * 60 * 1000L) {
			last_check = p.time;
			
			long today = DateUtil.now() / 86400000L;
			if (last_date != today) {
				last_date = today;
				first = true;

				DbRealCounterPack.Cubrid.send(new H3<Integer, String, String>() {
				    @Override
				    public void process(Integer key, String name, String unit) {
				    	sendCounter(key.intValue(), name, unit);
				    }
				});

			}
		}

		if (debugbeginend) {
			if (debugtiming) {
				// With the counter starting at 1, calls seeing 1 through 20 are timed, and the
				// 21st turns all debug output off.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
					debugdetail = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA904", "CubDBStat begin");
				}
			} else {
				Logger.printlnf("WA904", "CubDBStat begin");
			}
		}
		
		CMSRequest req = new CMSRequest();
		GetBrokerStatus g_res = null;      					// for getbrokerstatus
		StatDump res = null;
		int executions = 0;
		final HttpInfo httpInfo = HttpConnection.openConnection(p.time);
		
		// The loop repeats only while retry is positive, which only a token error followed by a
		// relogin sets. Each later failure increments retry, and reaching 4 ends the loop, so
		// there are at most four requests.
		int retry = 0;
		do {
			req.task = "statdump";
			req.token = HttpInfo.loginToken;
			req.dbname = dbName;
			try {
				res = HttpConnection.execute(httpInfo, req, StatDump.class);
			} catch (Exception e) {
				res = null;
				Logger.sysout("cubdbstat execute error: " + e);
			}

			if (res != null) {
				if ("success".equals(res.stats.get("status"))) {
					Set<String> keys = res.stats.keySet();
					Iterator<String> it = keys.iterator();
					
					int index = 0;
					String name;
					String value = "";
					int intValue = 0;
					int delta = 0;
					
					final int keySize = keys.size();
					if (keySize != statCount) {	// the set of collected stats has changed
						first = true;
					}
					
					// A registration pass writes nothing to the pack, so executions stays 0 and
					// stat values appear from the next call.
					if (first) {
						first = false;
						
						String[] executionStat = { 		// for executions
								"num_query_selects",
								"num_query_inserts",
								"num_query_updates",
								"num_query_deletes",
						};
						int execHashIdx = 0;
						
						statCount = keySize;
						statIndexMap.clear();
						
						while (it.hasNext()) {
							name = it.next();
							boolean invalidName = Arrays.asList(invalidStat).contains(name);
							if (invalidName == false) {
								value = res.stats.get(name);
								try {
									intValue = Integer.parseInt(value);
								} catch (Exception e) {
									intValue = 0;
								}
								
								int statHash = HashUtil.hash(name);
								sendCounter(statHash, name, null);
								
								// index advances for every key, invalid ones included. Later
								// passes match keys by this same iteration position, which assumes
								// the response lists keys in the same order each time.
								statIndexMap.put(index, statHash);
								// Baselines are stored only for cumulative stats, so the first
								// delta after registration is measured from this value.
								if (statCurrMap.getInt(statHash) != 1) {
									prevStatValue.put(statHash, intValue);
								}
								
								if (Arrays.asList(executionStat).contains(name)) {
									// Only the first four matching names fill executionHash; extra
									// matches are counted but not stored.
									if (execHashIdx < 4) {
										executionHash[execHashIdx] = statHash;
										if (debugdetail) {
											Logger.sysout("executions name[" + execHashIdx + "]: " + name + "  statHash: " + statHash);
										}
									}
									execHashIdx++;
								}
							} else {
								value = "INVALID";
							}
							
							index++;
							
							if (debugdetail) {
								Logger.sysout("name: " + name + ",  value: " + value);
							}
						}
					} else {
						while (it.hasNext()) {
							name = it.next();
							// Unregistered positions (invalid names) emit nothing to the pack.
							if (statIndexMap.containsKey(index)) {
								value = res.stats.get(name);
								try {
									intValue = Integer.parseInt(value);
								} catch (Exception e) {
									intValue = 0;
								}
								
								final int statHash = statIndexMap.getInt(index);
								// For example, if num_query_selects was 1000 and is now 1250,
								// delta is 250 and the baseline becomes 1250; a
								// time_ha_replication_delay of 7 is sent as 7.
								if (statCurrMap.getInt(statHash) == 1) {
									delta = intValue;	// current value only
								} else {
									int prevValue = prevStatValue.getInt(statHash);
									delta = intValue - prevValue;
									prevStatValue.put(statHash, intValue);
								}
								
								// Any stat whose hash matches an executionHash entry adds its
								// delta to executions.
								for (int ii = 0; ii < 4; ii++) {
									if (executionHash[ii] == statHash) {
										executions += delta;
									}
								}
								
								p.put("", statHash, delta);
							} else {
								intValue = 0;
								value = "INVALID";
								delta = 0;
							}
							index++;
							
							// Negative values are always logged, even without debug, and are still
							// written to the pack.
							if (delta < 0 || intValue < 0) {
								Logger.sysout("name: " + name + ",  value: " + intValue + '(' + value + "),  delta: " + delta);
							}
							
							if (debugdetail) {
								Logger.sysout("name: " + name + ",  value: " + intValue + '(' + value + "),  delta: " + delta);
							}
						}
					}
					
					// current value only
					final long replication_delay = p.getLong("", HashUtil.hash("time_ha_replication_delay"));
					// Copies the replication delay, stored above under its name hash, onto the
					// fixed Cubrid counter key.
					p.put("", DbRealCounterPack.Cubrid.replication_delay, replication_delay);

					if (debugdetail) {
						Logger.sysout("statdump: count " + res.stats.size() + "  select: " + res.stats.get("num_query_selects"));
					}
					break;
				} else {
					String err = res.stats.get("note");
					Logger.sysout("statdump failed: " + err);
					if (err.contains("invalid token") || err.contains("(token) missing")) { // login retry
						try {
							HttpConnection.login(httpInfo);
							if (++retry > 3) {
								Logger.sysout("cubdbstat relogin retry stop: " + retry);
								break;
							}
							Logger.sysout("cubdbstat relogin retry: " + retry);
						} catch (Exception e) {
							Logger.sysout("cubdbstat relogin exception: " + e);
							if (retry > 0 && ++retry > 3)
								break;
						}
					} else {
						// Non-token errors end the loop without a retry.
						retry = 0;		// break
					}
				}
			} else if (retry > 0 && ++retry > 3) {
				break;
			}
		} while (retry > 0);

		// start : get broker status   
		int psize_value = 0;
		int tps_value = 0;
		int qps_value = 0;
		
		int delta_tps_value = 0;
		int delta_qps_value = 0;
		
		// Broker queries use the same relogin retry scheme and the same open connection as
		// statdump.
		retry = 0;
		int broker_count = 0;
		if (brokerlistCnt > 0) {
			for (int n = 0; n < brokerlistCnt; n++) {
				do {
					req.task = "getbrokerstatus";
					req.token = HttpInfo.loginToken;
					req.bname = brokerList.get(n).toString();
					try {
						g_res = HttpConnection.execute(httpInfo, req, GetBrokerStatus.class);
					} catch (Exception e) {
						g_res = null;
						Logger.sysout("GetBrokerStatus execute error: " + e);
					}

					if (g_res != null) {
						if ("success".equals(g_res.status)) {
							if (null != g_res.asinfo && g_res.asinfo.length >= 1) {
								for (int i = 0; i < g_res.asinfo.length; i++) {
									Set<String> keys = g_res.asinfo[i].asinfos.keySet();
									Iterator<String> it = keys.iterator();
									// broker_count counts application-server entries across all
									// brokers, not the brokers themselves.
									broker_count++;
									while (it.hasNext()) {
										String name = it.next();
										if (name.equals("as_psize")) {
											 psize_value += toInt(g_res.asinfo[i].asinfos.get(name));
										} else if (name.equals("as_num_query")) {
											qps_value += toInt(g_res.asinfo[i].asinfos.get(name));
										} else if (name.equals("as_num_tran")) {
											tps_value += toInt(g_res.asinfo[i].asinfos.get(name));
										}
									}
								}
							}
							// Success stops retrying this broker even when asinfo is empty.
							break;
						} else {
							String err = g_res.note;
							Logger.sysout("getbrokerstatus failed: " + err);
							if (err.contains("invalid token") || err.contains("(token) missing")) { // login retry
								try {
									HttpConnection.login(httpInfo);
									if (++retry > 3) {
										Logger.sysout("getbrokerstatus relogin retry stop: " + retry);
										break;
									}
									Logger.sysout("getbrokerstatus relogin retry: " + retry);
								} catch (Exception e) {
									Logger.sysout("relogin exception: " + e);
									if (retry > 0 && ++retry > 3)
										break;
								}
							} else {
								retry = 0;		// break
							}
						}
					} else if (retry > 0 && ++retry > 3) {
						break;
					}
				} while (retry > 0);
			}
		}
		// Released once after all requests, since every request above reuses httpInfo.
		HttpConnection.release(httpInfo, p.time);
		
		int prev = prevValue.getInt("tps");
		// Broker sums are cumulative, so rates are deltas against the previous call, and a stored
		// 0 gives 0. For example, a tps total of 5000 followed by 5300 gives 300.
		delta_tps_value = prev != 0 ? tps_value - prev : 0;
		prevValue.put("tps", tps_value);
		
		prev = prevValue.getInt("qps");
		delta_qps_value = prev != 0 ? qps_value - prev : 0;
		prevValue.put("qps", qps_value);
		
		// Negative deltas, such as after counters drop, are clamped to 0; psize is sent as the
		// current sum.
		if (delta_tps_value < 0) {
			delta_tps_value = 0;
		}	
		if (delta_qps_value < 0) {
			delta_qps_value = 0;
		}
		p.put("", DbRealCounterPack.Cubrid.psize, psize_value);
		p.put("", DbRealCounterPack.Cubrid.tps, delta_tps_value);
		p.put("", DbRealCounterPack.Cubrid.qps, delta_qps_value);
		p.put("", DbRealCounterPack.Cubrid.executions, executions);
		p.put("", DbRealCounterPack.Cubrid.broker_count, broker_count);
		// end : get broker status   
		
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA905", "CubDBStat end:" + (debugtiming ? " elapse: " + timeElapse : ""));
		}
	}
	
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}
	
	/**
	 * Returns the names of all statdump stats except invalidStat, using the same request and
	 * relogin retry as process. The list is empty if every attempt fails. dbName is only assigned
	 * by the constructor.
	 */
	public static ListValue getIndexList(long time1) {

		final HttpInfo httpInfo = HttpConnection.openConnection(time1);

		ListValue ret = new ListValue();

		CMSRequest req = new CMSRequest();
		StatDump res = null;
		int retry = 0;
		do {
			req.task = "statdump";
			req.token = HttpInfo.loginToken;
			req.dbname = dbName;
			try {
				res = HttpConnection.execute(httpInfo, req, StatDump.class);
			} catch (Exception e) {
				res = null;
				Logger.sysout("cubdbstat(getIndexList) execute error: " + e);
			}

			if (res != null) {
				if ("success".equals(res.stats.get("status"))) {
					Set<String> keys = res.stats.keySet();
					Iterator<String> it = keys.iterator();
					String name;

					while (it.hasNext()) {
						name = it.next();
						boolean invalidName = Arrays.asList(invalidStat).contains(name);
						if (invalidName == false) {
							ret.add(name);

							if (debugdetail) {
								Logger.sysout("For indexList name: " + name);
							}
						}
					}
					break;
				} else {
					String err = res.stats.get("note");
					Logger.sysout("statdump(getIndexList) failed: " + err);
					if (err.contains("invalid token") || err.contains("(token) missing")) { // login retry
						try {
							HttpConnection.login(httpInfo);
							if (++retry > 3) {
								Logger.sysout("cubdbstat(getIndexList) relogin retry stop: " + retry);
								break;
							}
							Logger.sysout("cubdbstat(getIndexList) relogin retry: " + retry);
						} catch (Exception e) {
							Logger.sysout("cubdbstat(getIndexList) relogin exception: " + e);
							if (retry > 0 && ++retry > 3)
								break;
						}
					} else {
						retry = 0;		// break
					}
				}
			} else if (retry > 0 && ++retry > 3) {
				break;
			}
		} while (retry > 0);
		
		HttpConnection.release(httpInfo, time1);
		return ret;
	}
	
}
