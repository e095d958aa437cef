/*
 * Collects PostgreSQL checkpoint counters on each real-time counter cycle and writes per-cycle
 * deltas into the DbRealCounterPack. The constructor and init pick the pg_stat_bgwriter or
 * pg_stat_checkpointer query by PgInfo.version. process runs that query and subtracts each
 * cumulative column from the value kept in the static prevValue map. Because prevValue, delValue
 * and the scratch longs are static, all instances share one history, and real deltas start only
 * from the second read.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

public class PgCheckPoint implements IDBCounterTask {
	
	
	/**
	 * process reads columns by position: 1 and 2 are timed and requested checkpoints summed into
	 * check_point, 3 is write time, 4 is buffers written; sql17 keeps the same order.
	 */
	static String sql = "select /* ValvaDex2C#9 */checkpoints_timed,checkpoints_req,checkpoint_write_time,buffers_checkpoint\n"+
	"from pg_stat_bgwriter";
	
	/* 17 버전 변경 
	   checkpoints_timed,checkpoints_req 가 num_timed, num_requested 로 변경되고 pg_stat_checkpointer 에서 조회 
	*/
	
	static String sql17 = "select /* ValvaDex2C#9 */ num_timed, num_requested, write_time, buffers_written\n"+
            "from pg_stat_checkpointer";
	    
	/**
	 * Last cumulative reading per key; a missing key marks the first read.
	 */
	static MapValue prevValue = new MapValue();
	/**
	 * Latest deltas, used only for the debug end log line.
	 */
	static MapValue delValue = new MapValue();

	static long currL;
	static long prevL;
	static long deltaL;
	static long checkpoints_timed;
	static long checkpoints_req;
	static long checkpoint_write_time;
	static long buffers_checkpoint;
	
	static long prevChk = 0L;
	static long chk;
	static long chk_delta;
	
	/**
	 * Name/unit registrations since the last day change; registration stops once it reaches 3.
	 */
	private static int first = 0;
	
	private static  long last_check = 0L;
    private static  long last_date = 0L;
	
	private boolean debugbeginend = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    /**
     * 0 logs timing on every call; in one-minute mode it starts at 1 and counts calls, turning
     * logging off at 21, after 20 logged calls.
     */
    private static int debugtimingperiod = 0;


	public PgCheckPoint() {
        
        Configure conf = Configure.getInstance();
        
        if ((conf.debug & Configure.debugBeginEnd) != 0)
            debugbeginend = true;
        
        if ((conf.debug & Configure.debugTiming) != 0) {
            debugbeginend = true;
            debugtiming = true;
        }else if ((conf.debug & Configure.debugTiming1Min) != 0) {
            debugbeginend = true;
            debugtiming = true;
            debugtimingperiod = 1;
        }
        
        
        // A version value of 170000 or more switches to the pg_stat_checkpointer query; column
        // positions match, so process needs no branch.
        if(PgInfo.version >=170000)
			sql = sql17;
        
    }
	
	public void init() {
		last_check =0l;
        last_date = 0l;
        // Repeats the constructor's choice so a re-initialised task still uses the query matching
        // PgInfo.version.
        if(PgInfo.version >=170000)
		sql = sql17;
        
    }
	
	public void process(final TagCountPack p) {
		
	}
	
	public void process(final DbRealCounterPack p) {

		
		// Runs at most once per 600,000 ms of pack time.
		if (p.time - last_check > (10 * 60 * 1000L)) {
			
            last_check = p.time;
            
            // A day number from milliseconds divided by a day's length; the added 15 minutes moves
            // the day change 15 minutes earlier.
            long today = (DateUtil.now() + 15 * 60 * 1000L) / (24 * 60 * 60 * 1000L);
            if (last_date != today) {
            	last_date = today;
                first = 0;
            }
            
            if (first < 3) {
            	first++;
            	// The handler gets a counter code, name and unit per counter; a null unit leaves
            	// only the name registered.
            	DbRealCounterPack.Pg
        				.send(new H3<Integer, String, String>() {
        					public void process(Integer ctr, String name,
        							String unit) {
        						
                        		DataTextAgent.DB_COUNTER_NAME.add(ctr, name);
                				if(unit != null)
                					DataTextAgent.DB_COUNTER_UNIT.add(ctr, unit);
                			
        					}
        				});
            }
		}
		
		if (debugbeginend) { 	
	    	if(debugtiming) {
				if(debugtimingperiod>0) {
					if(debugtimingperiod++>20) {
					    debugbeginend = false;
					    debugtiming = false;
					} else {  
						timeElapse = System.currentTimeMillis();
					    Logger.printlnf("WA912", "PgCheckPoint begin");
					}
				} else {
					timeElapse = System.currentTimeMillis();
				    Logger.printlnf("WA912", "PgCheckPoint begin");
				}
	    	} else {
	    		Logger.printlnf("WA912", "PgCheckPoint begin");
	    	}
		}

		
		// Both statistics views return one row, so each key is updated once per call.
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {

				
				checkpoints_timed = rs.getLong(1);
				checkpoints_req = rs.getLong(2);
				
				currL = checkpoints_timed + checkpoints_req;
				prevL = prevValue.getLong("check_point");
				// No stored previous value, as on the first read, yields 0 instead of the
				// whole cumulative total; a counter that goes backwards is clamped to 0. Example:
				// previous 120, current 125 gives 5.
				deltaL = prevValue.containsKey("check_point") ? currL - prevL : 0;
				if(deltaL <0)
					deltaL = 0;
				prevValue.put("check_point", currL);
				delValue.put("check_point", deltaL);
				p.put("", DbRealCounterPack.Pg.check_point, deltaL);
				
				// Timed checkpoints also get their own delta; requested ones only feed the
				// check_point sum.
				prevL = prevValue.getLong("checkpoints_timed");
				deltaL = prevValue.containsKey("checkpoints_timed") ? checkpoints_timed - prevL : 0;
				if(deltaL <0)
					deltaL = 0;
				prevValue.put("checkpoints_timed",  checkpoints_timed);
				delValue.put("checkpoints_timed", deltaL);
				p.put("", DbRealCounterPack.Pg.checkpoints_timed, deltaL);
				
				currL = rs.getLong(3);
				prevL = prevValue.getLong("checkpoint_write_time");
				deltaL = prevValue.containsKey("checkpoint_write_time") ? currL - prevL : 0;
				if(deltaL <0)
					deltaL = 0;
				prevValue.put("checkpoint_write_time", currL);
				delValue.put("checkpoint_write_time", deltaL);
				p.put("", DbRealCounterPack.Pg.checkpoint_write_time, deltaL);
				
				currL = rs.getLong(4);
				prevL = prevValue.getLong("buffers_checkpoint");
				deltaL = prevValue.containsKey("buffers_checkpoint") ? currL - prevL : 0;
				if(deltaL <0)
					deltaL = 0;
				prevValue.put("buffers_checkpoint", currL);
				delValue.put("buffers_checkpoint", deltaL);
				p.put("", DbRealCounterPack.Pg.buffers_checkpoint, deltaL);
				
				
				
			}
		});
		
		// delValue holds the deltas just computed, so the end line shows this cycle's values.
		if (debugbeginend){
	    	if(debugtiming)
	    		timeElapse = System.currentTimeMillis() - timeElapse;
	    	Logger.printlnf("WA913", "PgCheckPoint end: " + delValue.toString() + (debugtiming?"  elapse: "+timeElapse:""));
	    }
	}
	
	public void process(final DbRealCounterPack prd, final TagCountPack[] tcList) {
		
	}



}
