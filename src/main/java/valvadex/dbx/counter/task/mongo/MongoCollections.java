/*
 * Gates a once-a-day log report on the wall clock: process(t) checks at most every 1,800,000 ms
 * (30 minutes) whether the local hour equals the configured tables_hour and differs from the hour
 * of the previous check. The static last_check and last_hour carry that state between calls, and
 * init resets them so the next call checks at once.
 */
package valvadex.dbx.counter.task.mongo;

import java.util.Calendar;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;

public class MongoCollections implements IDBTask {
	private static long last_check = 0L;
	private static int first = 0;
	private static int tables_hour = 5;
	private static int last_hour = 25;
	private int collection_min_size = 10;
	private int tableCount;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static boolean debugInfo = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	private String user = "";
	private String password = "";
	
	public MongoCollections() {
		Configure conf = Configure.getInstance();
		
		tables_hour = conf.tables_hour;
		// Starting one above tables_hour keeps the first matching check from being taken for a
		// repeat.
		last_hour = tables_hour + 1;
		
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & (Configure.debugTiming | Configure.debugTimingLongTerm)) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}		
		if ((conf.debug & Configure.debugInfo) !=0) {
			debugInfo = true;
		}
		
	}	
	
	public void init() {		
		last_check = 0L;
		first = 0;		
		last_hour = 25;
	}

	public void process(long t) {
		// Example with tables_hour 10: a check at 10:05 reports and sets last_hour to 10, a check
		// at 10:40 is skipped, and the next report comes the following day.
		if (t - last_check > 1800000L){			
			last_check = t;
			tables_hour = Configure.getInstance().tables_hour;
			int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);			
			if ((hour_now == tables_hour) && (hour_now != last_hour)) {					
				if (debugbeginend) {
					if (debugtiming) {
						// With debugTiming1Min, timing runs for 7 reports and is switched off on
						// the 8th.
						if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
							debugbeginend = false;
							debugtiming = false;
						} else {
							timeElapse = System.currentTimeMillis();
							Logger.printlnf("WA912", "Mongo Collections begin");
						}
					} else {
						Logger.printlnf("WA912", "Mongo Collections begin");
					}
				}
				if (debugbeginend) {
					if (debugtiming) {
						timeElapse = System.currentTimeMillis() - timeElapse;
					}
					Logger.printlnf("WA559", "Mongo Collections info. count: " + tableCount + 
								(debugtiming ? ("  elapse: " + timeElapse) : ""));
				}
			}				
		last_hour =	hour_now;		
		}		
	}
	

}
