package valvadex.dbx.counter.task;

import java.io.File;
import java.text.SimpleDateFormat;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringList;
import valvadex.util.StringUtil;

public class SqlMon implements IDBCounterTask {

	/**
	 * Pack time in ms of the last accepted round; all three overloads read and update it, so a
	 * call to one overload within a minute of another is ignored.
	 */
	private static long last_check = 0;
	private boolean firstLoad = true;
	/**
	 * Rounds counted since init; a monitor with interval N runs when minute % N is 0, e.g.
	 * interval 5 runs at minutes 5, 10 and 15.
	 */
	private static int minute = 0;
	/**
	 * Distinct interval keys of intervalNames, captured right after the first load.
	 */
	private int[] intervals = null;
	/**
	 * Value of the valvadex.oname property, tagged onto every pack and event sent.
	 */
	private static String oname;
	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    /**
     * When positive, counts timed rounds; once it passes 20 every debug flag is switched off. Only
     * the debugTiming1Min setting makes it positive.
     */
    private static int debugtimingperiod = 0;
	
	/**
	 * Chooses whether collected error text is sent as an EventPack or only printed to the console.
	 */
	private boolean errorToEvent = false;
	/**
	 * Formats the pack time as the prefix of console error lines.
	 */
	private static SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * One monitor parsed from the first line and body of a .sql file.
	 */
	public static class SqlMonItem {
		/**
		 * Minutes between runs, from the first field of the config line.
		 */
		long interval;
		String sql;
		
		String[] beginTime;
	    String[] endTime;
	    /**
	     * Parallel arrays with one slot per time window; when direction is null the monitor runs
	     * at every due interval.
	     */
	    int[] direction;  //0=invalid, 1=forward beginTime < endTime, 2=backward endTime < beginTime
	}
	
	/**
	 * Monitor definitions keyed by name; a later file with the same name replaces the earlier item
	 * here.
	 */
	StringKeyLinkedMap<SqlMonItem> sqlMons = new StringKeyLinkedMap<SqlMonItem>();
	/**
	 * Interval in minutes mapped to the names of the monitors sharing it; each round walks this to
	 * find the monitors that are due.
	 */
	IntKeyMap<StringList> intervalNames = new IntKeyMap<StringList>();

	/**
	 * Turns configuration debug bits into the static flags; debugTiming1Min is only checked when
	 * debugTiming is off, and it also turns on detail output and the 20-round limit.
	 */
	public SqlMon() {
		Configure conf=Configure.getInstance();
		if ( (conf.debug & Configure.debugBeginEnd) != 0 )
			debugbeginend = true;
		if ( (conf.debug & Configure.debugDetail) != 0 )
			debugdetail = true;
		if ( (conf.debug & Configure.debugTiming) != 0 ) {
			debugbeginend = true;
			debugtiming = true;
		} else if ( (conf.debug & Configure.debugTiming1Min) != 0 ) {
			debugbeginend = true;
			debugdetail = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}


		errorToEvent = conf.error_to_event;
	}
	
	@Override
	public void init() {
		last_check = 0;
        firstLoad = true;
		minute = 0;
	}

	@Override
	public void process(TagCountPack p) {
		// With last_check at 0 the first pack passes unless its time is under one minute.
		if (p.time - last_check < 60000)
            return;
        last_check = p.time;
        minute ++;
		// Loading happens lazily here so that intervals and oname are set before the loop below
		// reads them.
		if ( firstLoad ) {
			firstLoad = false;
			loadSqlMon();
			
			intervals = intervalNames.keyArray();
			
			oname = SystemX.getProperty("valvadex.oname");	
		}
		
		// Pack time as a four-digit HHmm string, e.g. 09:05 gives "0905"; the fixed width lets
		// String.compareTo order it correctly against window bounds.
		String curTime = String.format("%1$tH%1$tM", p.time);
		
		for (int i=0;i<intervals.length;i++) {
			int interval = intervals[i];
			if ( minute%interval != 0)
				continue;
			
			StringList names = intervalNames.get(interval);
			
			// Labelled block: break loop skips only the begin log and timing mark, and the
			// monitors below still run; after the limit every later round runs with debugging off.
			loop:
			if ( debugbeginend ) {
				if ( debugtiming ) {
					if ( debugtimingperiod > 0 && debugtimingperiod++ > 20) {
						debugbeginend = false;
						debugtiming = false;
						debugdetail = false;
						break loop;
					}
					timeElapse = System.currentTimeMillis();
				}
				Logger.printlnf("WA914", "SqlMon begin. interval: " + interval + " : " + names);
			}
			for (int j=0; j<names.size();j++) {
				String name = names.get(j);
				SqlMonItem item = sqlMons.get(name);
				if (debugdetail) {
					Logger.sysout("sqlmon: " + name);
				}

				// A forward window (1) needs begin <= curTime <= end. A backward window (2) wraps
				// midnight, so curTime >= begin or <= end is enough, e.g. "2200-0600" matches
				// "2330" and "0415" but not "1200". Slots marked 0 never match, and one matching
				// window is enough.
				if ( item.direction != null ) {
					boolean shot = false;
					
					int dirlen = item.direction.length;
					for (int k = 0 ; k < dirlen ; k++ ) {
						if ( item.direction[k] == 1 ) {
							if ( curTime.compareTo(item.beginTime[k]) >= 0 && curTime.compareTo(item.endTime[k]) <= 0 ) {
								shot = true;
								break;
							}
						} 
						else
							if ( item.direction[k] == 2 ) {
								if ( curTime.compareTo(item.beginTime[k]) >= 0 || curTime.compareTo(item.endTime[k]) <= 0 ) {
									shot = true;
									break;
								}
							}		
					}
					if ( shot == false ) {
						if (debugdetail)
							Logger.sysout("지정 시간이 안되어 sqlmon skip. curtime: " + curTime);	
						continue;
					}
				}
				
				// The result is column-oriented: each key is a column name holding a list of row
				// values.
				MapValue m = DaoProxy.getSqlResult((String) null, item.sql, 5);
				String[] colnames = m.keyArray();
				String eventMsg = "";
				if ( colnames.length > 0 ) {
					// The row count comes from the first column's list, and every other column is
					// read at the same index k.
					final int rowcnt = m.getList(colnames[0]).size();
					boolean hasError = false;
					for (int k = 0 ; k < rowcnt ; k++) {
						TagCountPack tc = new TagCountPack();
						tc.category = "sqlmon";
						tc.pcode = p.pcode;
						tc.oid = p.oid;
						tc.time = p.time;
						tc.onode = p.onode;

						// set header
						tc.putTag("onode", p.onode);
						tc.putTag("oname", oname);
						tc.putTag("name", name);
						// set data
						for (String col : colnames) {
							// Values that parse as a long are stored as numbers and anything else
							// as text, e.g. "42" becomes 42 while "4.2" stays a string.
							boolean isNum = true;
							long n = 0;
							String value = m.getList(col).getString(k);
							try {
								n = Long.parseLong(value);
							} catch (NumberFormatException e) {
								isNum = false;
							}
							if ( debugdetail)
								Logger.sysout("  result: " + col + " : " + m.getList(col).get(k));
							if (isNum) {
								tc.put(col, n);
							} else {
								tc.put(col, value);
							}

							// A [Code] or [Error] column marks an error row: its text is appended
							// to eventMsg, and once all of that row's columns are stored the row
							// loop stops without sending it. A [SQL] column adds up to 70
							// characters plus " ..." on every row, error or not, so it alone also
							// makes eventMsg non-empty.
							if ( "[Code]".equals(col) || "[Error]".equals(col) ) {
								eventMsg += value;
								eventMsg += " : ";
								hasError = true;
							} else if ( "[SQL]".equals(col) ) {
								eventMsg += value.length()>70 ? value.substring(0,70) + " ..." : value;
								eventMsg += " : ";
							}
						}
						
						if ( hasError ) {
							break;
						}
						
						DataPackSender.send(tc);
					}
					// An empty result still sends one pack holding only the header tags, so the
					// monitor is reported each round it runs.
					if ( rowcnt == 0 ) {
						TagCountPack tc = new TagCountPack();
						tc.category = "sqlmon";
						tc.pcode = p.pcode;
						tc.oid = p.oid;
						tc.time = p.time;
						tc.onode = p.onode;
	
						// set header
						tc.putTag("onode", p.onode);
						tc.putTag("oname", oname);
						tc.putTag("name", name);

						DataPackSender.send(tc);
					}
				}
				// Text collected over all rows goes out once per monitor: as a level-30 EventPack
				// titled with the monitor name when errorToEvent is set, otherwise as a
				// time-stamped console line.
				if ( !"".equals(eventMsg) ) {
					if ( errorToEvent ) {
						 EventPack evtPack = new EventPack();
	                     evtPack.status = 1;
	                     evtPack.level = 30;
	                     evtPack.title = name;
	                     evtPack.message = eventMsg;
	                     evtPack.attr.put("oname", oname);
	    
	                     DataPackSender.send(evtPack);
					} 
					 else {
						 Logger.sysout("[" + sdfDate.format(p.time) + "] " + eventMsg);
					 }
				}
			}
			// Reports the milliseconds since the begin mark, covering every monitor of this
			// interval.
			if ( debugbeginend ) {
				if ( debugtiming )
					timeElapse = (System.currentTimeMillis() - timeElapse);
				Logger.printlnf("WA915", "SqlMon end. " +
						(debugtiming? "  elapse: " + timeElapse : ""));			
			}
		}
	}

	/**
	 * Same round as the TagCountPack overload, but pcode, oid, time and onode for the sent packs
	 * come from the DbRealCounterPack.
	 */
	@Override
	public void process(DbRealCounterPack p) {
		if ( p.time - last_check < 60000 )
			return;
		
		last_check = p.time;
		minute ++;
		
		if ( firstLoad ) {
			firstLoad = false;
			loadSqlMon();
			intervals = intervalNames.keyArray();
			oname = SystemX.getProperty("valvadex.oname");
		}
		
		String curTime = String.format("%1$tH%1$tM", p.time);
		
		for (int i=0;i<intervals.length;i++) {
			int interval = intervals[i];
			if ( minute%interval != 0)
				continue;
			
			StringList names = intervalNames.get(interval);
			
			loop:
			if ( debugbeginend ) {
				if ( debugtiming ) {
					if ( debugtimingperiod > 0 && debugtimingperiod++ > 20) {
						debugbeginend = false;
						debugtiming = false;
						debugdetail = false;
						break loop;
					}
					timeElapse = System.currentTimeMillis();
				}
				Logger.printlnf("WA914", "SqlMon begin. interval: " + interval + " : " + names);
			}
			for (int j=0; j<names.size();j++) {
				String name = names.get(j);
				SqlMonItem item = sqlMons.get(name);
				if (debugdetail) {
					Logger.sysout("sqlmon: " + name);
				}

				// Same window test as above: forward windows need both bounds, backward ones
				// either bound.
				if ( item.direction != null ) {
					boolean shot = false;
					
					int dirlen = item.direction.length;
					for (int k = 0 ; k < dirlen ; k++ ) {
						if ( item.direction[k] == 1 ) {
							if ( curTime.compareTo(item.beginTime[k]) >= 0 && curTime.compareTo(item.endTime[k]) <= 0 ) {
								shot = true;
								break;
							}
						} 
						else
							if ( item.direction[k] == 2 ) {
								if ( curTime.compareTo(item.beginTime[k]) >= 0 || curTime.compareTo(item.endTime[k]) <= 0 ) {
									shot = true;
									break;
								}
							}		
					}
					if ( shot == false ) {
						if (debugdetail)
							Logger.sysout("지정 시간이 안되어 sqlmon skip. curtime: " + curTime);	
						continue;
					}
				}
				
				// Each row becomes a sqlmon TagCountPack exactly as in the TagCountPack overload;
				// only the source of the header fields differs.
				MapValue m = DaoProxy.getSqlResult((String) null, item.sql, 5);
				String[] colnames = m.keyArray();
				String eventMsg = "";
				if ( colnames.length > 0 ) {
					final int rowcnt = m.getList(colnames[0]).size();
					boolean hasError = false;
					for (int k = 0 ; k < rowcnt ; k++) {
						TagCountPack tc = new TagCountPack();
						tc.category = "sqlmon";
						tc.pcode = p.pcode;
						tc.oid = p.oid;
						tc.time = p.time;
						tc.onode = p.onode;

						// set header
						tc.putTag("onode", p.onode);
						tc.putTag("oname", oname);
						tc.putTag("name", name);
						// set data
						for (String col : colnames) {
							boolean isNum = true;
							long n = 0;
							String value = m.getList(col).getString(k);
							try {
								n = Long.parseLong(value);
							} catch (NumberFormatException e) {
								isNum = false;
							}
							if ( debugdetail)
								Logger.sysout("  result: " + col + " : " + m.getList(col).get(k));
							if (isNum) {
								tc.put(col, n);
							} else {
								tc.put(col, value);
							}

							if ( "[Code]".equals(col) || "[Error]".equals(col) ) {
								eventMsg += value;
								eventMsg += " : ";
								hasError = true;
							} else if ( "[SQL]".equals(col) ) {
								eventMsg += value.length()>70 ? value.substring(0,70) + " ..." : value;
								eventMsg += " : ";
							}
						}
						
						if ( hasError ) {
							break;
						}
						
						DataPackSender.send(tc);
					}
					if ( rowcnt == 0 ) {
						TagCountPack tc = new TagCountPack();
						tc.category = "sqlmon";
						tc.pcode = p.pcode;
						tc.oid = p.oid;
						tc.time = p.time;
						tc.onode = p.onode;
	
						// set header
						tc.putTag("onode", p.onode);
						tc.putTag("oname", oname);
						tc.putTag("name", name);

						DataPackSender.send(tc);
					}
				}
				if ( !"".equals(eventMsg) ) {
					if ( errorToEvent ) {
						 EventPack evtPack = new EventPack();
	                     evtPack.status = 1;
	                     evtPack.level = 30;
	                     evtPack.title = name;
	                     evtPack.message = eventMsg;
	                     evtPack.attr.put("oname", oname);
	    
	                     DataPackSender.send(evtPack);
					} 
					 else {
						 Logger.sysout("[" + sdfDate.format(p.time) + "] " + eventMsg);
					 }
				}
			}
			if ( debugbeginend ) {
				if ( debugtiming )
					timeElapse = (System.currentTimeMillis() - timeElapse);
				Logger.printlnf("WA915", "SqlMon end. " +
						(debugtiming? "  elapse: " + timeElapse : ""));			
			}
		}
	}
	
	/**
	 * Reads every *.sql file under <valvadex.home>/sqlmon, or ./sqlmon when valvadex.home is unset.
	 * Empty or unreadable files are skipped.
	 */
	void loadSqlMon() {
		// Clearing here lets init followed by an accepted round rebuild the definitions from the
		// files.
		sqlMons.clear();
        File sqlDir = new File(SystemX.getProperty("valvadex.home", "."), "sqlmon");
		File f[] = sqlDir.listFiles();
		// no sqlmon directory: nothing to load
		if (f == null)
			return;
		for (int i = 0; i < f.length; i++) {
			if (f[i].isFile() == false)
				continue;
			// The extension is the text after the last dot, so only names ending in ".sql" are
			// read.
			String ext = StringUtil.lastWord(f[i].getName(), ".");
			if ("sql".equals(ext)) {
				byte[] bin = null;
				bin = FileUtil.readAll(f[i]);
				if (bin == null || new String(bin).trim().isEmpty())
					continue;

				String sql1 = new String(bin);
				// Everything before the first line break is the config line; the rest
				// of the file is the SQL.
				String[] result = sql1.split("\\r?\\n", 2);
				// A file with no line break has no SQL body and is skipped, e.g. a single line
				// "5;0;cpu".
				if (result.length < 2)
					continue;
				
				// The config line is interval;windows;name, split into at most 3 parts so the name
				// may itself hold semicolons. Example: "10;0900-1800,2200-0200;slow" gives
				// interval 10, two windows and the name "slow".
				String[] resultConf = result[0].split(";", 3);
				
				SqlMonItem item = new SqlMonItem();
				String name;
				// Without a third field the name is the file name up to its first dot, e.g.
				// "lock.check.sql" gives "lock".
				if ( resultConf.length >= 3 )
					name = resultConf[2];
				else
					name = StringUtil.firstWord(f[i].getName(), ".");
				try {
					// A non-numeric interval rejects the file before it reaches either map.
					item.interval = Integer.parseInt(resultConf[0].trim());
				} catch (NumberFormatException e) {
					Logger.sysout("sqlmon invalid interval: " + f[i].getName());
					continue;
				}
				
				// The SQL is everything after the first line break, later line breaks included.
				item.sql = result[1];
				sqlMons.put(name, item);
				
				// Registers the name under its interval; names sharing an interval run in the
				// order they were added.
				StringList names = intervalNames.get((int)item.interval);
				if ( names==null ) {
					names = new StringList();
					intervalNames.put((int)item.interval, names);
				}
				names.add(name);
								
				Logger.sysout("sqlmon (" + name + " : " + item.interval+ " min ): " + item.sql);
				
				item.beginTime = null;
				item.endTime = null;
				item.direction = null;
				
				// A missing second field or a "0" leaves the window arrays null, so the monitor
				// runs at every due interval; otherwise the field is split on commas into at most
				// 10 windows.
				if ( resultConf.length >= 2 && "0".compareTo(resultConf[1]) != 0 ) {
					String[] times = resultConf[1].split(",", 10);
					if ( times.length > 0 ) {
						item.beginTime = new String[times.length];
						item.endTime  = new String[times.length];
						item.direction = new int[times.length];
						for ( int j = 0 ; j < times.length ; j++) {
							String[] beginend = times[j].split("-", 2);
							if ( beginend.length == 2 ) {
								item.beginTime[j]  = beginend[0];
								item.endTime[j]  = beginend[1];
								// A begin that sorts after its end marks a window wrapping
								// midnight, e.g. "2300-0100"; equal bounds count as forward and
								// match only that minute.
								if ( beginend[0].compareTo(beginend[1]) > 0) {
									item.direction[j] = 2;
								}
								else {
									item.direction[j] = 1;
								}
								Logger.sysout("  beginend: " + beginend[0] + "-" +  beginend[1] 
										+ (( item.direction[j] == 1)?"  forward direction.":"  reverse direction.") );
							} else {
								// An entry without "-" keeps direction 0, which never matches; if
								// every entry is invalid the monitor never runs.
								item.direction[j] = 0;
								Logger.sysout("  Invalid beginend: " + times[j]);
							}
						}
					}  
				} 
			}
		}
	}

	/**
	 * Same round as the other overloads, with the header fields of sent packs taken from the
	 * DbRealCounterPack.
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		if ( p.time - last_check < 60000 )
            return;
        last_check = p.time;
        minute ++;
        
        if ( firstLoad ) {
        	firstLoad = false;
        	loadSqlMon();
        	intervals = intervalNames.keyArray();			
        	oname = SystemX.getProperty("valvadex.oname");
        }
        
        // HHmm of the pack time, compared as a string against the window bounds below.
        String curTime = String.format("%1$tH%1$tM", p.time);
        
        for (int i=0;i<intervals.length;i++) {
        	int interval = intervals[i];
			if ( minute%interval != 0)
				continue;
			
			StringList names = intervalNames.get(interval);
			
			loop:
			if ( debugbeginend ) {
				if ( debugtiming ) {
					if ( debugtimingperiod > 0 && debugtimingperiod++ > 20) {
						debugbeginend = false;
						debugtiming = false;
						debugdetail = false;
						break loop;
					}
					timeElapse = System.currentTimeMillis();
				}
				Logger.printlnf("WA914", "SqlMon begin. interval: " + interval + " : " + names);
			}
			for (int j=0; j<names.size();j++) {
				String name = names.get(j);
				SqlMonItem item = sqlMons.get(name);
				if (debugdetail) {
					Logger.sysout("sqlmon: " + name);
				}

				// Monitors with time windows run only when one of their windows holds curTime.
				if ( item.direction != null ) {
					boolean shot = false;
					int dirlen = item.direction.length;
					for (int k = 0 ; k < dirlen ; k++ ) {
						if ( item.direction[k] == 1 ) {
							if ( curTime.compareTo(item.beginTime[k]) >= 0 && curTime.compareTo(item.endTime[k]) <= 0 ) {
								shot = true;
								break;
							}
						} 
						else
							if ( item.direction[k] == 2 ) {
								if ( curTime.compareTo(item.beginTime[k]) >= 0 || curTime.compareTo(item.endTime[k]) <= 0 ) {
									shot = true;
									break;
								}
							}		
					}
					if ( shot == false ) {
						if (debugdetail)
							Logger.sysout("지정 시간이 안되어 sqlmon skip. curtime: " + curTime);	
						continue;
					}
				}
				
				// Rows and error text are handled as in the first overload.
				MapValue m = DaoProxy.getSqlResult((String) null, item.sql, 5);
				String[] colnames = m.keyArray();
				String eventMsg = "";
				if ( colnames.length > 0 ) {
					final int rowcnt = m.getList(colnames[0]).size();
					boolean hasError = false;
					for (int k = 0 ; k < rowcnt ; k++) {
						TagCountPack tc = new TagCountPack();
						tc.category = "sqlmon";
						tc.pcode = p.pcode;
						tc.oid = p.oid;
						tc.time = p.time;
						tc.onode = p.onode;

						// set header
						tc.putTag("onode", p.onode);
						tc.putTag("oname", oname);
						tc.putTag("name", name);
						// set data
						for (String col : colnames) {
							boolean isNum = true;
							long n = 0;
							String value = m.getList(col).getString(k);
							try {
								n = Long.parseLong(value);
							} catch (NumberFormatException e) {
								isNum = false;
							}
							if ( debugdetail)
								Logger.sysout("  result: " + col + " : " + m.getList(col).get(k));
							if (isNum) {
								tc.put(col, n);
							} else {
								tc.put(col, value);
							}

							if ( "[Code]".equals(col) || "[Error]".equals(col) ) {
								eventMsg += value;
								eventMsg += " : ";
								hasError = true;
							} else if ( "[SQL]".equals(col) ) {
								eventMsg += value.length()>70 ? value.substring(0,70) + " ..." : value;
								eventMsg += " : ";
							}
						}
						
						if ( hasError ) {
							break;
						}
						
						DataPackSender.send(tc);
					}
					// An empty result still sends a header-only pack for this monitor.
					if ( rowcnt == 0 ) {
						TagCountPack tc = new TagCountPack();
						tc.category = "sqlmon";
						tc.pcode = p.pcode;
						tc.oid = p.oid;
						tc.time = p.time;
						tc.onode = p.onode;
	
						// set header
						tc.putTag("onode", p.onode);
						tc.putTag("oname", oname);
						tc.putTag("name", name);

						DataPackSender.send(tc);
					}
				}
				if ( !"".equals(eventMsg) ) {
					if ( errorToEvent ) {
						 EventPack evtPack = new EventPack();
	                     evtPack.status = 1;
	                     evtPack.level = 30;
	                     evtPack.title = name;
	                     evtPack.message = eventMsg;
	                     evtPack.attr.put("oname", oname);
	    
	                     DataPackSender.send(evtPack);
					} 
					 else {
						 Logger.sysout("[" + sdfDate.format(p.time) + "] " + eventMsg);
					 }
				}
			}
			if ( debugbeginend ) {
				if ( debugtiming )
					timeElapse = (System.currentTimeMillis() - timeElapse);
				Logger.printlnf("WA915", "SqlMon end. " +
						(debugtiming? "  elapse: " + timeElapse : ""));			
			}
        }
	}
}
