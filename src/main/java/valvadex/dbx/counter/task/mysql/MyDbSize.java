/*
 * Reports the on-disk size of each MySQL schema, as data plus index length, on a schedule aligned
 * to a configurable interval. Each process call looks at the schedule only when more than 30
 * seconds have passed since the last look. It fires when the time has reached the stored next
 * boundary, then moves that boundary one interval past the start of the current interval. For each
 * schema row it sends two TagCountPacks with the same tags and size, one under "dbsize" and one
 * under "db_dbsize". The schedule state and interval are static, so they are shared by all
 * instances.
 */
package valvadex.dbx.counter.task.mysql;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;

public class MyDbSize implements IDBTask {
    /**
     * Sums data_length and index_length, in bytes, per schema and leaves out the two system
     * schemas.
     */
    static String sqlDbSize=
    		"select /* ValvaDex6N#1 */ table_schema, sum(data_length + index_length)\n"+
    		"from information_schema.tables\n"+
    		"where table_schema <> 'information_schema' and table_schema <> 'performance_schema'\n"+
    		"group by table_schema";

    /**
     * Time of the last schedule look and the next boundary. Both start at 0, so the first call
     * fires.
     */
    private static long last_dbcheck = 0;
    private static long last_dbtime = 0;
    /**
     * Cleared at the start of every call, so a shot happens only in the call that crosses a
     * boundary.
     */
    private static boolean doshot;

    private String fileLast;
    private long last_shot = 0;
    private long last_check = 0;

    /**
     * Milliseconds. The constructor overwrites it from conf.dbsize_interval, and because the field
     * is static the last constructed instance sets it for all.
     */
    private static int interval = 60 * 60 * 1000;

    private static boolean debugbeginend = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;

    public void init() {
        last_check = 0;
        last_shot = 0;
    }

    public void process(final long time) {
        doshot = false;
    	// The 30-second gate limits how often the boundary comparison runs, not how often data is
    	// sent.
    	if (time - last_dbcheck > 30000) {
  		    last_dbcheck = time;
            // With a 60-minute interval and time at 10:17, the next shot is 10:00 plus 1 h, which
            // is 11:00. The added step is one interval.
            if (time >= last_dbtime) {

                // next shot: start of the current interval plus one interval
                last_dbtime = (time / interval) * interval + interval;
                doshot = true;
            }
        }
    	if (doshot) {
            if (debugbeginend) {
            	if (debugtiming) {
    	        	 // The counter starts at 1 and is compared before it is incremented, so 7
    	        	 // shots log timing and the 8th switches it off.
    	        	 if (debugtimingperiod>0 && debugtimingperiod++ > 7) {
    	             	 debugbeginend = false; 
    	    		     debugtiming = false;
    	        	} else {
                        timeElapse = System.currentTimeMillis();
                		Logger.printlnf("WA912","MyDBSize begin");
    		        		
    		        }
            	} else {
            		Logger.printlnf("WA912","MyDBSize begin");
            	}
            }

    		DaoProxy.read1(sqlDbSize, new H2<String, ResultSet>() {
    			public void process(String dummydbname, ResultSet rs) throws Exception {
    				String name = rs.getString(1);
                    // Under JDBC, a NULL sum reads as 0.
                    long l = rs.getLong(2);


                    TagCountPack tc = new TagCountPack();
                    tc.category="dbsize";
                    tc.time=time;
                    tc.putTag("oname", DbInfo.oname);
                    tc.putTag("name", name);
                    tc.put("size", l);
                    DataPackSender.send(tc);

                    // Identical to the first pack except for the category.
                    TagCountPack tc2 = new TagCountPack();
                    tc2.category="db_dbsize";
                    tc2.time=time;
                    tc2.putTag("oname", DbInfo.oname);
                    tc2.putTag("name", name);
                    tc2.put("size",l);
                    DataPackSender.send(tc2);

    				Logger.sysout("MyDBSize: "+name+"  size: "+l);

    			}
    		});
    		
            if (debugbeginend) {
            	if (debugtiming) {
        			 timeElapse = System.currentTimeMillis() - timeElapse;
        			 Logger.printlnf("WA913","MyDBSize end."+(debugtiming?"  elapse: "+timeElapse:""));
            	} else {
            		Logger.printlnf("WA913","MyDBSize end.");
            	}
            }
    		
    	}
    	
    }

    /**
     * Converts the interval from minutes to milliseconds, so 30 gives 1,800,000. debugTiming is
     * tested on its own, so with both debugTiming and debugTiming1Min set, the period limit of 1
     * still applies unless debugTimingLongTerm is also set.
     */
    public MyDbSize() {

        Configure conf = Configure.getInstance();
        interval = conf.dbsize_interval * 60 * 1000;
        if ((conf.debug & Configure.debugBeginEnd)!=0) {
        	debugbeginend = true; 	
        }
        if ((conf.debug & Configure.debugTiming)!=0) {
        	debugbeginend = true; 
        	debugtiming = true; 	
        }
        if ((conf.debug & Configure.debugTimingLongTerm)!=0) {
        	debugbeginend = true; 
        	debugtiming = true;
        } else if ((conf.debug & Configure.debugTiming1Min)!=0) {
        	debugbeginend = true; 
        	debugtiming = true;
        	debugtimingperiod=1;
        } 
        	
    }

}
