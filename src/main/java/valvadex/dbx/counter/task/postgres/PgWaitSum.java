/*
 * Turns the cumulative per-wait readings from system_waits into per-interval deltas and sends one
 * pack per wait name on each call. The previous readings live in static maps keyed by wait_name,
 * so the deltas span consecutive calls across all instances. Every 10 minutes it may also register
 * the DbRealCounterPack.Pg counter names, as the vacuum task does for its own names.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

public class PgWaitSum implements IDBCounterTask {
	static String sql = "select  /* ValvaDex2W#2 */ wait_name,wait_count,total_wait from system_waits";

	/**
	 * Last cumulative value seen for each wait_name; each call overwrites it with the current
	 * reading.
	 */
	static MapValue prevValue_wait_count = new MapValue();
	static MapValue prevValue_total_wait = new MapValue();
	/**
	 * Holds the latest delta per wait_name for the end-of-run debug log only.
	 */
	static MapValue delValue = new MapValue();
	static long currL, prevL, deltaL;
	static float currF, prevF, deltaF;
	static long wait_count;
	static float total_wait;
	static long prevChk = 0;
	static long chk;
	static long chk_delta;
	static String wait_name;

	static long sum_currL, sum_prevL, sum_deltaL;
	static long sum_currF, sum_prevF, sum_deltaF;
	
	
	private static int first = 0;
	private static long last_check = 0;
	private static long last_date = 0;
	
	private boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	
	public PgWaitSum() {
		Configure conf = Configure.getInstance();
		debugbeginend = (conf.debug & Configure.debugBeginEnd) != 0;
		if ( (conf.debug & Configure.debugTiming) != 0 ) {
			debugbeginend = true;
			debugtiming = true;
		} else if ( (conf.debug & Configure.debugTiming1Min) != 0 ) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
	}

	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#init()
	 */
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
	}

	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.TagCountPack)
	 */
	@Override
	public void process(TagCountPack p) {
	}

	/**
	 * Registers a counter name and, when one is given, its unit.
	 */
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null) {
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
		}
	}
	
	@Override
	public void process(final DbRealCounterPack p) {
		// At most once per 10 minutes, and on at most three such checks per (shifted) day, the
		// names are sent.
		if (p.time - last_check > 10*60*1000) {
			last_check = p.time;
			long today = (DateUtil.now() + 900000L) / 86400000L;
			if (last_date != today) {
				last_date = today;
				first = 0;
			}
			if (first < 3) {
				first++;
				DbRealCounterPack.Pg.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						PgWaitSum.this.sendCounter(key, name, unit);
					}
				});
			}
		}
		
		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA912", "PgWaitSum begin");
				}					
			} else {
				Logger.printlnf("WA912", "PgWaitSum begin");
			}
		}
		
		sum_currL = 0;
		sum_currF = 0;
		sum_prevL = 0;
		sum_prevF = 0;
		sum_deltaL = 0;
		sum_deltaF = 0;
		DaoProxy.read1(sql, new H2<String,ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				TagCountPack tc = new TagCountPack();
				tc.category = "db_postgresql_waitsum";
				tc.time = p.time;
				tc.putTag("oname", DbInfo.oname);
				
				wait_name = rs.getString(1);
				tc.putTag("wait_name", wait_name);
				
				currL = rs.getLong(2);
				sum_currL += currL;
				prevL = prevValue_wait_count.getLong(wait_name); 
				// A previous value of 0 gives delta 0, and a drop such as a stats reset is clamped
				// to 0. For example, 100 then 130 gives 30, while 130 then 20 gives 0.
				deltaL = prevL == 0? 0 : (currL - prevL);
				if ( deltaL < 0 ) {
					deltaL = 0;
				}
				prevValue_wait_count.put(wait_name, currL);
				delValue.put(wait_name, deltaL);
				sum_deltaL += deltaL;
				tc.put("wait_count", deltaL);
				
				currF = rs.getFloat(3);
				sum_currF += currF;
				prevF = prevValue_total_wait.getFloat(wait_name); 
				// Same rule as the count, scaled by 1000: 2.5 then 2.8 gives 300.
				deltaF = prevF == 0? 0 : ((currF - prevF)*1000);
				if ( deltaF < 0 ) {
					deltaF = 0;
				}
				prevValue_total_wait.put(wait_name, currF);
				// This replaces the count delta stored for the same key just above, so the debug
				// log shows the time delta.
				delValue.put(wait_name, deltaF);
				sum_deltaF += deltaF;
				tc.put("total_wait", deltaF);

				DataPackSender.send(tc);
			}
		});
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA913", "PgWaitSum end:  delta : "  + delValue.toString() + (debugtiming?"  elapse: "+timeElapse:""));
		}
	}

	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.DbRealCounterPack, valvadex.lang.pack.TagCountPack[])
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}
}
