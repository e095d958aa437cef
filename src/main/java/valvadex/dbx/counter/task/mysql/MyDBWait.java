/*
 * Collects MySQL wait-event timers from performance_schema on each process(DbRealCounterPack) call
 * and turns the cumulative picosecond totals into per-call microsecond deltas, keyed by the hash
 * of the event name. The deltas go into the counter pack, and their sum is sent separately as a
 * single "wait" row in a DbWaitClassPack. When more than ten minutes have passed since the last
 * check and the day has changed, sendIndexName re-registers the names of enabled wait instruments
 * through sendCounter, using the same hash as the values. Baselines and totals live in static
 * fields, so every instance shares them.
 */
package valvadex.dbx.counter.task.mysql;

import java.math.BigDecimal;
import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbWaitClassPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

public class MyDBWait implements IDBCounterTask {

    private static String sqlWait=
    		"select /* ValvaDex6W#1 */ event_name,sum_timer_wait\n"+
    		"from performance_schema.events_waits_summary_global_by_event_name\n"+
    		"where sum_timer_wait>0";
    /**
     * Read only in process, where an entry of 1 makes that event report its raw total instead of a
     * difference.
     */
    static IntMapValue waitCurrMap = new IntMapValue();
    /**
     * Last cumulative microsecond value per event hash. A stored 0 is treated as "no baseline
     * yet".
     */
    static IntMapValue prevWaitValue = new IntMapValue();
    static IntMapValue waitValueAlert = new IntMapValue();
    /**
     * Sum of this pass's deltas. It is reset before each query and read after it to fill the wait
     * class row.
     */
    private static long waitTotal = 0;

    /**
     * Divisor from picoseconds to microseconds. For example, 2,500,000,000 ps becomes 2500 usec.
     */
    final BigDecimal picosPerMicro = new BigDecimal(1000000);

    private static long last_check = 0;
    private static long last_date = 0;

    private static boolean debugbeginend = false;
    private static boolean debugdetail = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;
    
    /**
     * Only switches debug flags on, never off. Because debugTiming is tested before
     * debugTiming1Min with else-if, the one-minute limit applies only when debugTiming is not set.
     */
    public MyDBWait(){
    	
        Configure conf = Configure.getInstance();
        if ((conf.debug & Configure.debugBeginEnd)!=0) {
        	debugbeginend = true; 	
        }
        if ((conf.debug & Configure.debugDetail)!=0) {
        	debugdetail = true; 	
        }
        if ((conf.debug & Configure.debugTiming)!=0) {
        	debugbeginend = true; 
        	debugtiming = true; 	
        } else if ((conf.debug & Configure.debugTiming1Min)!=0) {
        	debugbeginend = true; 
        	debugtiming = true;
        	debugtimingperiod=1;
        }
    	
        
    }
    /**
     * Registers a display name for the counter key and, only when unit is non-null, its unit.
     */
    public void sendCounter(int key, String name, String unit) {
        DataTextAgent.DB_COUNTER_NAME.add(key, name);
        if (unit != null) {
            DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
        }
    }

    /**
     * Hashes each enabled wait instrument name with HashUtil.hash, the same hash process uses for
     * values, so names and values meet under one key.
     */
    public void sendIndexName() {
        DaoProxy.read1("select name from performance_schema.setup_instruments where enabled='YES' and name like 'wait%'", new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                String name = rs.getString(1);
                int waitHash = HashUtil.hash(name);
                sendCounter(waitHash, name, "usec");
            }
        });
    }

    /**
     * Zeroing both fields makes the next process call pass the ten-minute test and resend the
     * names.
     */
    public void init() {
        last_check = 0;
        last_date = 0;

    }
    public void process(TagCountPack p) {

    }

    public void process(DbRealCounterPack p, TagCountPack[] tcList) {

        
    }

    public void process(final DbRealCounterPack p) {
        // On the first call last_check is 0, so the test passes at once.
        if (p.time - last_check > 600000) {
            last_check = p.time;
            // Integer division by the milliseconds in a day gives a day number, so names are
            // resent at most once per day.
            long today = DateUtil.now() / 86400000L;
            if (last_date != today) {
                last_date = today;
                sendIndexName();
            }
        }
        if (debugbeginend) {
        	if (debugtiming) {
        	    // debugtimingperiod starts at 1 and is compared before it is incremented. Old
        	    // values 1 to 20 log begin, and at 21 timing is switched off, so exactly 20 passes
        	    // are timed.
        	    if (debugtimingperiod>0 && debugtimingperiod++ > 20) {
	               	 debugbeginend = false; 
	    		     debugtiming = false;
	        		    	
	        	} else {
	        		timeElapse = System.currentTimeMillis();
	        		Logger.printlnf("WA902","MyDBWait query begin");
	        		
	        	}
        	} else {
        		Logger.printlnf("WA902","MyDBWait query begin");
        	}
        }
        waitTotal = 0;
        DaoProxy.read1(sqlWait, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                final String name = rs.getString(1);
                // Idle rows are skipped, so they never enter the deltas or waitTotal.
                if (!name.equals("idle")) {
                    // longValue truncates, so 1,999,999 ps gives 1. Anything under 1,000,000 ps
                    // becomes 0 and is skipped by the next test.
                    final long value = rs.getBigDecimal(2).divide(picosPerMicro).longValue();
                    final int waitHash = HashUtil.hash(name);
                    if (value > 0) {
                        long prevValue = prevWaitValue.getLong(waitHash);
                        long delta;
                        // The first sighting records 0 and only sets the baseline, so the first
                        // pass never reports a whole accumulated total.
                        if (prevValue == 0) {
                            p.put("", waitHash, 0L);
                            delta = 0;
                        } else {
                            int currValue = waitCurrMap.getInt(waitHash);
                            // An event marked 1 in waitCurrMap, or one whose timer fell below its
                            // baseline after a reset, reports its raw value instead of the difference.
                            if (currValue == 1 || value < prevValue) {
                                delta = value;
                            } else {
                                // For example, prev 5000 and now 5300 gives 300.
                                delta = value - prevValue;
                            }
                            p.put("", waitHash, delta);
                            waitValueAlert.put(waitHash, delta);
                        }
                        // The baseline is updated after every positive reading, including the
                        // raw-value cases.
                        prevWaitValue.put(waitHash, value);
                        if (debugdetail) Logger.sysout("wait: " + name + " : " + delta + " usec");
                        waitTotal += delta;
                    }
                }
            }
        });
        // The wait class pack copies time, oid and pcode from the counter pack, so the two packs
        // line up.
        DbWaitClassPack wc = new DbWaitClassPack();
        wc.time = p.time;
        wc.oid = p.oid;
        wc.pcode = p.pcode;
        IntMapValue row = new IntMapValue();
        row.put(DbWaitClassPack.name, "wait");
        row.put(DbWaitClassPack.value, waitTotal);
        wc.add("", row);
        DataPackSender.send(wc);
        if (debugbeginend) {
        	if (debugtiming) {
        			// Turns the start timestamp into elapsed milliseconds.
        			timeElapse = System.currentTimeMillis() - timeElapse;
        			Logger.printlnf("WA903","MyDBWait query end: total: "+waitTotal+" usec"+"  elapse: "+timeElapse);
        	} else {
       		    Logger.printlnf("WA903","MyDBWait query end: total: "+waitTotal+" usec");
        	}
        }
    }

    
}
