/*
 * Evaluates threshold alarms on each counter pass and emits open and resolve EventPacks through
 * DataPackSender. The constructor registers itself as the static instance and builds one check
 * list per database name plus the "" default; loadAlarm then fills those lists from alert.conf,
 * and setAlert rewrites that file and reloads it. process1 reads each item's value from a
 * TagCountPack by name or a DbRealCounterPack by database and hash. It advances per-item hit
 * counters and a level state, and returns the warning and critical counts packed into one int.
 * changeXos2 rewrites xos CPU entries once, guarded by a marker file.
 */
package valvadex.dbx.counter.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

/**
 * Threshold alarms are read from valvadex.home/alert/<dbms>/alert.conf. Each counter pass compares
 * values per database and sends open and resolve EventPacks.
 */
public class AlertCheck implements IDBCounterTask {

	/**
	 * Static, so getInstance returns the most recently constructed AlertCheck, or null before any
	 * is built.
	 */
	protected static AlertCheck instance = null;
	/**
	 * dbName, values
	 */
	protected static Map<String, IntMapValue> currentValueMap;
	/**
	 * Database names from DbInfo with "" appended last. Entries in alert.conf without a database
	 * prefix land in the "" list and are checked on every pass.
	 */
	protected static String[] dbnames;
	/**
	 * Both flags are set only when alert.conf contains a key of the same name. loadAlarm never
	 * resets them, so they keep their last value if the key is later removed.
	 */
	boolean alert_always = false;
	boolean repeat_clear = false;
	
	protected boolean debugCheck = false;	
	
	// SYS CLASS DEFINITION
	class AlarmCheckItem {
		/**
		 * indexHash is the lookup key into DbRealCounterPack, while indexName is used for
		 * TagCountPack lookups and event titles.
		 */
		int indexHash;
		String indexName;
		long warning;
		long critical;
		int warning_cnt = 0;
		int critical_cnt = 0;
		/**
		 * Number of consecutive passes a limit must be crossed before an alarm fires; warning_cnt
		 * and critical_cnt stop climbing at this value.
		 */
		int shot_cnt = 1;
		/**
		 * 0 alarms when the value rises to or above the limits; any other value alarms when it
		 * falls to or below them.
		 */
		int direction = 0;
		/**
		 * Last state acted on: 30 after a critical send, 20 for warning, 10 after returning to
		 * normal, and 0 if the item has never alarmed.
		 */
		byte level = 0;
		String uuid = "";			// for end_event
		/**
		 * Only items with stateful 1 get resolve events (status 2), which reuse the stored uuids.
		 */
		int stateful = 0;			// default = 0 = not use end_event(acknowledge)
		/**
		 * critical_uuid and warning_uuid hold the uuid of the currently open event of each kind,
		 * or are empty when none is open; resolve events are sent under these uuids.
		 */
		String critical_uuid = "";
		String warning_uuid = "";
		
		public AlarmCheckItem() {
		}
	}

	public static AlertCheck getInstance() {
		return instance;	
	}
	
	/**
	 * Keyed by the same names as dbnames. loadAlarm only adds to lists already present, so entries
	 * for unknown databases are dropped with a log line.
	 */
	private static Map<String, LinkedList<AlarmCheckItem>> checkListMap;	
	
	@Override
	public void init() {
	}

	@Override
	public void process(TagCountPack p) {
		// process1 returns warnings in the high 16 bits and criticals in the low 16. For example,
		// 3 warnings and 2 criticals give 0x30002, which is split back here into fatal 2 and
		// warning 3.
		int wc = process1(p.time, true, p);
		p.put("fatal count", wc & 0xFFFF);
		p.put("warning count", (wc >> 16));
	}

	@Override
	public void process(DbRealCounterPack p) {
		int wc = process1(p.time, false, p);
		p.put("" ,DbRealCounterPack.fatal_count, wc & 0xFFFF);
		p.put("",DbRealCounterPack.warning_count, (wc >> 16));
	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		// The tag list is not touched; only the real-time pack is checked and annotated.
		process(p);
	}

	/**
	 * useTc decides the cast, so obj must be a TagCountPack when useTc is true and a
	 * DbRealCounterPack otherwise. Items live in static lists, so their counters, levels and uuids
	 * carry over between calls.
	 */
	public int process1(long time, boolean useTc, Object obj) {
		int cntWarning = 0;
		int cntCritical = 0;
		for (int i = 0; i < dbnames.length; i++) {
			LinkedList<AlarmCheckItem> checkList = checkListMap.get(dbnames[i]);
			if (checkList == null || checkList.size() == 0) {
				continue;
			}

			java.util.Iterator<AlarmCheckItem> it = checkList.iterator();
			while (it.hasNext()) {
				AlarmCheckItem item = it.next();
				long value;
				if (useTc) {
					value = ((TagCountPack) obj).getLong(item.indexName);
				} else {
					// Real-time values are looked up per database and hash, so each database is
					// judged on its own. A TagCountPack is read by name only, so items of every
					// database read the same key there.
					value = ((DbRealCounterPack) obj).getLong(dbnames[i], item.indexHash);
				}

				if (debugCheck) {
					Logger.printlnf("WA921", "[" + dbnames[i] + "] Alarm check. "
							+ item.indexName 
							+ "  limit: " + item.warning + "," + item.critical 
							+ "  value : " + value);
				}

				// A value at or past critical bumps both counters; a value past warning only bumps
				// warning and resets critical; anything else resets both. Example with warning 80,
				// critical 90, shot_cnt 2 and direction 0: values 95 then 85 give critical_cnt 1
				// then 0 and warning_cnt 1 then 2, so the second pass raises a warning.
				if (item.direction == 0) {
					if (value >= item.critical) {
						if (item.critical_cnt < item.shot_cnt)
							item.critical_cnt++;
						if (item.warning_cnt < item.shot_cnt)
							item.warning_cnt++;
					} else if (value >= item.warning) {
						if (item.warning_cnt < item.shot_cnt)
							item.warning_cnt++;
						item.critical_cnt = 0;
					} else {
						item.critical_cnt = 0;
						item.warning_cnt = 0;
					}
				} else {
					// Mirror of the rising case using <=, so low values alarm.
					if (value <= item.critical) {
						if (item.critical_cnt < item.shot_cnt)
							item.critical_cnt++;
						if (item.warning_cnt < item.shot_cnt)
							item.warning_cnt++;
					} else if (value <= item.warning) {
						if (item.warning_cnt < item.shot_cnt)
							item.warning_cnt++;
						item.critical_cnt = 0;
					} else {
						item.critical_cnt = 0;
						item.warning_cnt = 0;
					}
				}

				// CRITICAL / OVERLAP WARNING
				if (item.critical_cnt >= item.shot_cnt) {
					if (debugCheck) {
						Logger.printlnf("WA922", "[" + dbnames[i] + "] CRITICAL! item: " + item.indexHash + " ( "
								+ item.indexName + " ) Value: " + value);
					}

					// A critical already open (level 30) is not re-sent unless alert_always is
					// set. Otherwise a critical event is sent, together with a warning event if
					// none is open yet, so the warning can later be resolved on its own.
					if (item.level == 30 && alert_always == false) {

					} else {
						// CRITICAL send
						EventPack evtPack_c = new EventPack();
						// Status 1 opens an event. item.level becomes 30 only on this send path.
						evtPack_c.status = 1;
						evtPack_c.level = 30;
						item.level = 30;
						evtPack_c.title = item.indexName;
						evtPack_c.message = item.indexName + " : " + value;
						SecurityMaster secu = SecurityMaster.getInstance();
						evtPack_c.attr.put("oname", secu.ONAME);
						evtPack_c.attr.put("dbname", dbnames[i]);
						evtPack_c.attr.put("warning", String.valueOf(item.warning));
						evtPack_c.attr.put("critical", String.valueOf(item.critical));
						// stateful values other than 0 and 1 leave the stateful attribute out.
						if (item.stateful == 1) {
							evtPack_c.attr.put("stateful", String.valueOf(true));
						}
						if (item.stateful == 0) {
							evtPack_c.attr.put("stateful", String.valueOf(false));
						}
						DataPackSender.send(evtPack_c);
						
						if (debugCheck) {
							Logger.printlnf("WA922", "[" + dbnames[i] + "] CRITICAL! item: " + item.indexHash + " ( "
									+ item.indexName + " )  Value: " + value);
						}
						
						// Store critical_uuid for later resolve
						item.critical_uuid = evtPack_c.uuid;

						// WARNING
						if (item.warning_uuid.isEmpty()) {
							// WARNING send
							EventPack evtPack_w = new EventPack();
							evtPack_w.status = 1;
							evtPack_w.level = 20;
							evtPack_w.title = item.indexName;
							evtPack_w.message = item.indexName + " : " + value;
							evtPack_w.attr.put("oname", secu.ONAME);
							evtPack_w.attr.put("dbname", dbnames[i]);
							evtPack_w.attr.put("warning", String.valueOf(item.warning));
							evtPack_w.attr.put("critical", String.valueOf(item.critical));
							if (item.stateful == 1) {
								evtPack_w.attr.put("stateful", String.valueOf(true));
							}
							if (item.stateful == 0) {
								evtPack_w.attr.put("stateful", String.valueOf(false));
							}
							DataPackSender.send(evtPack_w);
							if (debugCheck) {
								Logger.printlnf("WA922", "[" + dbnames[i] + "] WARNING! item: " + item.indexHash
										+ " ( " + item.indexName + " )  Value: " + value);
							}
							
							// Store warning_uuid for later resolve
							item.warning_uuid = evtPack_w.uuid;

						}
					}
					// With repeat_clear the counters restart, so the item needs another shot_cnt
					// consecutive hits before it fires again.
					if (repeat_clear == true) {
						item.critical_cnt = 0;
						item.warning_cnt = 0;
					}
					// Counted whether or not an event was sent, so the return value reflects the
					// current state rather than new events.
					cntCritical++;
					continue;
				}

				// WARNING
				if (item.warning_cnt >= item.shot_cnt) {
					if (debugCheck)
						Logger.printlnf("WA922", "[" + dbnames[i] + "] WARNING! item: "
								+ item.indexHash + " ( " + item.indexName + " )  Value: " + value);

					// Moving from critical to warning on a stateful item resolves the open
					// critical under its uuid. The open warning stays, and no new warning is sent
					// on this pass.
					if (item.critical_uuid.isEmpty() == false && item.stateful == 1) { // critical to warning.send resolved critical event
						EventPack evtPack = new EventPack();
						evtPack.uuid = item.critical_uuid;
						item.critical_uuid = "";
						evtPack.status = 2; // resolved.
						evtPack.level = 10;
						item.level = 20;
						evtPack.title = item.indexName;
						evtPack.message = item.indexName + " : " + value;
						evtPack.attr.put("dbname", dbnames[i]);
						evtPack.attr.put("warning", String.valueOf(item.warning));
						evtPack.attr.put("critical", String.valueOf(item.critical));
						DataPackSender.send(evtPack);
						if (debugCheck) {
							Logger.printlnf("WA922", "[" + dbnames[i] + "] CRITICAL RESOLVED! item: " + item.indexHash
									+ " ( " + item.indexName + " )  Value: " + value);
						} 
					} else if (item.level == 30 || (alert_always == true && item.stateful == 0)) {
						// Any other item coming down from level 30, or a non-stateful item under
						// alert_always, only drops to level 20 and forgets the critical uuid
						// without sending an event.
						item.level = 20;
						item.critical_uuid = "";
					} else if (item.level == 20 && alert_always == false) {

					} else {
						// WARNING send
						EventPack evtPack = new EventPack();
						evtPack.status = 1; // event type
						evtPack.level = 20;
						item.level = 20;
						evtPack.title = item.indexName;
						evtPack.message = item.indexName + " : " + value;
						SecurityMaster secu = SecurityMaster.getInstance();
						evtPack.attr.put("oname", secu.ONAME);
						evtPack.attr.put("dbname", dbnames[i]);
						evtPack.attr.put("warning", String.valueOf(item.warning));
						evtPack.attr.put("critical", String.valueOf(item.critical));
						if (item.stateful == 1) {
							evtPack.attr.put("stateful", String.valueOf(true));
						}
						if (item.stateful == 0) {
							evtPack.attr.put("stateful", String.valueOf(false));
						}
						DataPackSender.send(evtPack);
						
						if (debugCheck) {
							Logger.printlnf("WA922", "[" + dbnames[i] + "] WARNING! item: " + item.indexHash
									+ " ( " + item.indexName + " )  Value: " + value);
						}

						// Store warning_uuid for later resolve
						item.warning_uuid = evtPack.uuid;

					}

					if (repeat_clear == true) {
						item.critical_cnt = 0;
						item.warning_cnt = 0;
					}
					cntWarning++;
					continue;
				}

				// Back under both limits. Only an item that had alarmed (level 20 or 30) is
				// handled, and only once, since the level drops to 10 and later normal passes skip
				// this block.
				if (item.level > 10) {
					item.level = 10;

					if (debugCheck)
						Logger.printlnf("WA922", "[" + dbnames[i] + "] NORMAL item: "
								+ item.indexHash + " ( " + item.indexName + " )  Value: " + value);

					// send resolved critical event
					if (item.critical_uuid.isEmpty() == false && item.stateful == 1) {
						EventPack evtPack_c = new EventPack();						
						evtPack_c.uuid = item.critical_uuid;
						evtPack_c.status = 2; // end event
						evtPack_c.level = 10;
						evtPack_c.title = "RECOVERED: " + item.indexName;
						evtPack_c.message = "RECOVERED: " + item.indexName + " : " + value;
						evtPack_c.attr.put("dbname", dbnames[i]);
						evtPack_c.attr.put("warning", String.valueOf(item.warning));
						evtPack_c.attr.put("critical", String.valueOf(item.critical));
						DataPackSender.send(evtPack_c);
						if (debugCheck) {
							Logger.printlnf("WA922", "[" + dbnames[i] + "] CRITICAL RESOLVED! item: " + item.indexHash
									+ " ( " + item.indexName + " )  Value: " + value);
						} 
					}
					
					// send resolved warning event
					if (item.warning_uuid.isEmpty() == false && item.stateful == 1) {
						EventPack evtPack_w = new EventPack();
						evtPack_w.uuid = item.warning_uuid;
						evtPack_w.status = 2; // end event
						evtPack_w.level = 10;
						evtPack_w.title = "RECOVERED: " + item.indexName;
						evtPack_w.message = "RECOVERED: " + item.indexName + " : " + value;
						evtPack_w.attr.put("dbname", dbnames[i]);
						evtPack_w.attr.put("warning", String.valueOf(item.warning));
						evtPack_w.attr.put("critical", String.valueOf(item.critical));
						DataPackSender.send(evtPack_w);
						if (debugCheck) {
							Logger.printlnf("WA922", "[" + dbnames[i] + "] WARNING RESOLVED! item: " + item.indexHash
									+ " ( " + item.indexName + " )  Value: " + value);
						} 
					}

					// Cleared for every item, stateful or not, so a later alarm starts with no
					// open events.
					item.warning_uuid = "";
					item.critical_uuid = "";
				}
			}
		}// -- for dbnames

		// Each count is meant to fit in 16 bits; more than 65535 criticals would spill into the
		// warning half.
		return cntWarning << 16 | cntCritical;
	}

	/**
	 * Empties each list but keeps its key, so the set of known databases stays as built by the
	 * constructor.
	 */
	void clearAlarm() {
		java.util.Iterator<LinkedList<AlarmCheckItem>> it = checkListMap.values().iterator();
		while (it.hasNext()) {
			LinkedList<AlarmCheckItem> checkList = it.next();
			checkList.clear();
		}
	}
	
	
	/**
	 * A missing file is silent and other read errors are only logged. Because clearAlarm runs
	 * after the read either way, a failed read leaves no items at all.
	 */
	void loadAlarm() {
		String fileAlert = SystemX.getProperty("valvadex.home", ".") + "/alert/" + Configure.getInstance().dbms + "/alert.conf";
		
		Properties p = new Properties();
		try (FileInputStream fi = new FileInputStream(fileAlert)) {
			p.load(fi);
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			Logger.sysout("alert.conf load error: " + e);
		}
		
		clearAlarm();
		
		for (Object propKey : p.keySet()) {
			String key = (String) propKey;
			String value = p.getProperty(key);
			
			if ("alert_always".compareTo(key) == 0) {
				if (value != null)
					alert_always = Boolean.parseBoolean(value);
				continue;
			}
			if ("repeat_clear".compareTo(key) == 0) {
				if (value != null)
					repeat_clear = Boolean.parseBoolean(value);
				continue;
			}
			
			// Key format is [dbname.]indexname, and a key with a single token goes to the "" list.
			// With more dots only the first two tokens are used, e.g. "db1.cpu.x" maps to database
			// db1 and index cpu.
			StringTokenizer tokkey = new StringTokenizer(key, ".", false);
			// Value is warning,critical[,shot_cnt[,direction[,enabled[,stateful]]]]. Missing
			// trailing fields keep the defaults shot_cnt 1, direction 0 and stateful 0.
			StringTokenizer tokval =new StringTokenizer(value, ",", false);
			
			String dbname, indexname;
			if (tokkey.countTokens() == 1){
				dbname = "";
				indexname = key;
			}
			else {
				dbname = tokkey.nextToken();
				indexname = tokkey.nextToken();
			}
			
			// A zero hash is treated as no usable index and the entry is skipped.
			int nHash = HashUtil.hash(indexname);
			if (nHash == 0) {
				continue;
			}
			
			LinkedList<AlarmCheckItem> checkList = checkListMap.get(dbname);
			if (checkList == null) {
				Logger.println("WA520", "[alert.conf] Invalid DBName : " + dbname);
				continue;
			}

			AlarmCheckItem item = new AlarmCheckItem();
			item.indexHash = nHash;
			item.indexName = indexname;
			
			int ntokidx = 0;
			while (tokval.hasMoreTokens()) {
				String token = tokval.nextToken();
				
				switch (ntokidx) {
				case 0:
					// A non-numeric field throws NumberFormatException, which is not caught in
					// this method, so loading stops at that entry and the exception reaches the
					// caller.
					item.warning = Long.parseLong(token);
					break;
				case 1:
					item.critical = Long.parseLong(token);
					break;
				case 2:
					item.shot_cnt = Integer.parseInt(token);
					break;
				case 3:
					item.direction = Integer.parseInt(token);
					break;
				case 4:
					// "0" disables the item
					if("0".equals(token)) ntokidx = -100;				
					break;
				case 5:
					item.stateful = Integer.parseInt(token);
					break;
				}
				ntokidx++;
			}
			
			// At least warning and critical are required. A "0" in the fifth field sets ntokidx to
			// -100 before the increment, so a six-field entry ends at -98 and is dropped.
			if (ntokidx >= 2) {
				if (debugCheck)
					Logger.printlnf("WA920", "Load alert.conf: " + indexname + " " 
							+ item.indexHash + " : " 
							+ item.warning + " : " + item.critical + " : "
							+ item.shot_cnt + " : " + item.direction + item.stateful );

				checkList.add(item);
			} else {
				item = null;
			}
		}
		
	}
	
	/**
	 * Returns the file's entries as text without parsing them, and logs each one. On a read error
	 * the stack trace is printed and an empty map is returned.
	 */
	public MapValue getAlert() {
		Properties p = new Properties();
		String fileAlert = SystemX.getProperty("valvadex.home", ".") + "/alert/" + Configure.getInstance().dbms + "/alert.conf";
		try (FileInputStream fi = new FileInputStream(fileAlert)) {
			p.load(fi);
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		
		MapValue m = new MapValue();
		for (Object propKey : p.keySet()) {
			String key = (String) propKey;
			String value = p.getProperty(key);
			Logger.sysout("getAlert: " + key + " : " + value);
			m.put(key, value);
		}
		return m;
	}
	
	/**
	 * Replaces alert.conf with exactly the keys in m, so omitted keys are deleted, then reloads
	 * the items. Returns 0 on success and -1 when the file cannot be written, in which case the
	 * running items are unchanged.
	 */
	public int setAlert(MapValue m) {
		Properties p = new Properties();
		
		Configure conf = Configure.getInstance();
		String alertDir = SystemX.getProperty("valvadex.home", ".") + "/alert/" + conf.dbms;
		
		File d = new File(alertDir);
		// mkdir creates only the last directory level; the constructor normally creates the full
		// path with mkdirs.
		if (d.isDirectory() == false) {
			d.mkdir();
		}
		
		String fileAlert = alertDir + "/alert.conf";
		
		int n = 0;
		
		String[] arrKey = m.keyArray();
		for (int i = 0; i < arrKey.length; i++) {
			p.setProperty(arrKey[i], m.getText(arrKey[i]));
		}
		
		try (FileOutputStream fo = new FileOutputStream(fileAlert)) {
			p.store(fo, null);
		} catch (FileNotFoundException e1) {
			n = -1;
		} catch (Exception e) {
			Logger.printStackTrace(e);
			n = -1;
		}
		
		if (n == 0) {
			loadAlarm();
		}
		return n;
	}
	
	/**
	 * Order matters here. The maps must be keyed before loadAlarm, since it only fills existing
	 * lists. changeXos2 runs after the first load, so its rewrite of the file takes effect only at
	 * the next loadAlarm.
	 */
	public AlertCheck() {
		instance = this;
		
		// 디렉토리 생성 - DB별 alert
		String path = SystemX.getProperty("valvadex.home", ".") + "/alert/"
				+ Configure.getInstance().dbms;
		
		// A failure to create the directory is only logged; loadAlarm then finds no file and
		// starts with no items.
		File alertPath = new File(path);
		if (alertPath.exists() == false) {
			try {
				alertPath.mkdirs();
				Logger.sysout("alert path created: " + path);
			} catch (Exception e) {
				Logger.sysout("alert path create failed: " + path + " : " + e);
			}
		}

		// End of 디렉토리 생성

		currentValueMap = new HashMap<String, IntMapValue>();
		checkListMap = new HashMap<String, LinkedList<AlarmCheckItem>>();

		// 키는 dbnames와 현재 디폴트 ""을 만든다.
		String[] s = DbInfo.dbNames;

		// dbnames에 공백을 더해준다.
		if (s != null) {
			// The "" default is placed after the database names so it is checked last; with no
			// names from DbInfo it is the only entry.
			dbnames = new String[s.length + 1];
			System.arraycopy(s, 0, dbnames, 0, s.length);
			dbnames[s.length] = "";
		} else {
			dbnames = new String[1];
			dbnames[0] = "";
		}

		for (int i = 0; i < dbnames.length; i++) {
			currentValueMap.put(dbnames[i], new IntMapValue());
			checkListMap.put(dbnames[i], new LinkedList<AlarmCheckItem>());
		}

		// debugCheck turns on when the debugAlert bit is set in Configure.debug.
		if ((Configure.getInstance().debug & Configure.debugAlert) == Configure.debugAlert)
			debugCheck = true;

		loadAlarm();

		// The xos rewrite is skipped for redis and mongodb.
		if (!"redis".equals(Configure.getInstance().dbms) && !"mongodb".equals(Configure.getInstance().dbms)) {
			changeXos2();
		}
		
	}

	/**
	 * Runs at most once per alert directory, because createNewFile on disabled_xos2.dat returns
	 * false once the marker exists. For cpu keys ending in (xos), the first two fields above 100
	 * are integer-divided by 100, e.g. 8000,9000,3,0,1 becomes 80,90,3,0,1. cpu keys ending in
	 * (xos2) are renamed to (xos), and the whole file is then stored again.
	 */
	public void changeXos2() {
		Configure conf = Configure.getInstance();
		String alertDir = SystemX.getProperty("valvadex.home", ".") + "/alert/" + conf.dbms;



		File d = new File(alertDir);
		// changeXos2를 실행했는지 여부를 판단하는 disabled_xos2.dat의 이름으로
		// 생성함.
		String checkFile = alertDir + "/disabled_xos2.dat";
		
		File file = new File(checkFile);
		
		boolean check_success;
		try {
			// The marker is created before any rewrite, so if the rewrite fails it is not retried
			// on a later start. If creating the marker throws, the error is printed and the
			// rewrite still proceeds.
			check_success = file.createNewFile();
			// "disabled_xos2.dat" 만들어졌다면, changeXos2를 이미
			// 실행한적이있다고 판단.
			// 따라서 작동 안시킨다.
			if (check_success == false) {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (d.isDirectory() == false) {
			d.mkdir();
		}

		String fileAlert = alertDir + "/alert.conf";
		Properties p = new Properties();
		try (FileInputStream fi = new FileInputStream(fileAlert)) {
			p.load(fi);

		} catch (Exception e) {
			System.out.println(e);
			// A missing alert.conf continues with empty properties and ends up written as an empty
			// file; any other read error returns without writing.
			if (!(e instanceof FileNotFoundException))
				return;
		}

		Enumeration<?> enumeration = p.propertyNames();

		while (enumeration.hasMoreElements()) {

			String key = (String) enumeration.nextElement();
			String value = p.getProperty(key);


			boolean check_change = false;
			String tokenList = "";

			// xos(xos1)에 해당하는 것만 아래 코드 실행
			if (key.startsWith("cpu") && key.endsWith("(xos)")) {

				// value는 "warning,critical,~~~~" 형식의 문자열이다.
				StringTokenizer tokval = new StringTokenizer(value, ",",
						false);
				// 토큰 index control

				int ntokidx = 0;
				while (tokval.hasMoreTokens()) {
					String token = tokval.nextToken();
					// Every field must parse as an int; otherwise NumberFormatException escapes
					// this method, and by then the marker already exists.
					int tokenInt = Integer.parseInt(token);
					switch (ntokidx) {
					case 0:
						// 첫 번째 값, 100보다 크면 %화 시켜줘야함
						if (tokenInt > 100) {
							System.out.println("critical : " + tokenInt);
							tokenInt = tokenInt / 100;
							// Integer division truncates, e.g. 8550 becomes 85.
							token = Integer.toString(tokenInt) + ",";
							check_change = true;
						} else {
							token = Integer.toString(tokenInt) + ",";
						}
						break;
					case 1:
						// 두 번째 값, 100보다 크면 %화 시켜줘야함
						if (tokenInt > 100) {
							System.out.println("warning : " + tokenInt);
							tokenInt = tokenInt / 100;
							token = Integer.toString(tokenInt) + ",";
							check_change = true;
						} else {
							token = Integer.toString(tokenInt) + ",";
						}

						break;
					case 2:
						// shot count, 그대로 넣어주면됨.
						token = Integer.toString(tokenInt) + ",";
						break;
					case 3:
						// direction, 그대로 넣어주면됨.
						token = Integer.toString(tokenInt) + ",";
						break;

					case 4:
						// 다섯 번째 값, 그대로 넣어주면됨.
						// 마지막은 comma 붙이면 안된다.
						token = Integer.toString(tokenInt);
						break;
					// The sixth field gets a leading comma because the fifth was written without a
					// trailing one.
					case 5:
						token = "," + Integer.toString(tokenInt);
						break;
					}

					// 변환된 token를 새로운 문자열 제작
					tokenList = tokenList + token;
					ntokidx++;
				}
				// The entry is replaced only when a threshold was scaled; otherwise the original
				// text is kept as written.
				if (check_change == true) {
					p.replace(key, value, tokenList);
				}

			}
			// xos2에 해당하는 것은 xos로 변경
			if (key.startsWith("cpu") && key.endsWith("(xos2)")) {

				// replace changes every "xos2" in the key, and the renamed key overwrites any
				// existing entry of the same name.
				p.remove(key);
				// 이름의 xos2를 xos로 바꾼다.
				key = key.replace("xos2", "xos");
				p.setProperty(key, value);

				check_change = true;
			}

		}

		// The file is stored even when nothing changed; Properties.store writes a new timestamp
		// comment and loses any comments the file had.
		try (FileOutputStream fo = new FileOutputStream(fileAlert)) {
			p.store(fo, null);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

	}
}
