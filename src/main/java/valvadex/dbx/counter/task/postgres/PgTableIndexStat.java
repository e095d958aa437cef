/*
 * Reports PostgreSQL buffer-cache hit ratios for tables and indexes: block hits as a percentage of
 * hits plus reads since the previous sample. Only process(DbRealCounterPack) does any work. At
 * most once every ten minutes it may send counter names and units to DataTextAgent. It then reads
 * one row of summed counters, turns the cumulative totals into deltas against static previous
 * values, and puts both ratios into the pack. Every field is static, so all instances share one
 * set of previous totals and schedule state.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.dao.Stop;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.DateUtil;

public class PgTableIndexStat implements IDBCounterTask {

	/**
	 * Sums the four block counters over every table, so each call reads a single row of cumulative
	 * totals, which is why process works with differences between samples.
	 */
	static String sql = "SELECT /* ValvaDex2T#1 */ sum(heap_blks_hit),sum(heap_blks_read),sum(idx_blks_hit),sum(idx_blks_read) FROM pg_statio_all_tables";
	
	/**
	 * Totals from the previous sample; prev_sampled stays false until the first row has been read,
	 * and init does not reset it.
	 */
	static long prev_hhit;
	static long prev_hread;
	static long prev_ihit;
	static long prev_iread;
	static boolean prev_sampled;

	/**
	 * The current totals, deltas and ratios are static so the closing debug log can read what the
	 * callback set.
	 */
	static long hhit;
	static long hread;
	static long ihit;
	static long iread;
	static long hhit_delta;
	static long hread_delta;
	static long ihit_delta;
	static long iread_delta;

	static long ll;
	static float table_hit_ratio;
	static float index_hit_ratio;

	/**
	 * Starting at 3 blocks registration until the day key changes; because last_date starts at 0,
	 * the first check resets this to 0, so names are sent on the first three checks of each day.
	 */
	private static int first = 3;

	private static long last_check = 0;
	private static long last_date = 0;
	
    private static boolean debugbeginend = false;
    private static boolean debugtiming = false;
    private static boolean debugInfo = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;

	/**
	 * Debug bits only switch the static flags on; debugTiming1Min sets debugtimingperiod to 1 so
	 * that process counts calls and stops timing after 20 of them.
	 */
	public PgTableIndexStat() {
        Configure conf = Configure.getInstance();
        if ((conf.debug & Configure.debugBeginEnd) != 0)
            debugbeginend = true;
        if ((conf.debug & Configure.debugTiming) != 0) {
            debugbeginend = true;
            debugtiming = true;
        } else if ((conf.debug & Configure.debugTiming1Min) != 0) {
            debugbeginend = true;
            debugtiming = true;
            debugtimingperiod = 1;
        }
        if ((conf.debug & Configure.debugInfo) != 0)
            debugInfo = true;
	}	
	public void init() {
		last_check = 0;
		last_date = 0;
	}

	@Override
	public void process(TagCountPack p) {
	}
	
	public void process(DbRealCounterPack p) {
		if(p.time - last_check > 600*1000) {
			last_check = p.time;
			// Adding 900,000 ms before dividing by 86,400,000 makes the day key change 15 minutes
			// before each multiple of 86,400,000 ms.
			long today = (DateUtil.now() + 900000) /86400000;
			if(last_date != today) {
				last_date = today;
				first = 0;
			}
			// The check runs at most every ten minutes, so the three registrations of a day span
			// at least twenty minutes.
			if(first < 3) {
				first++;
				DbRealCounterPack.Pg.send(new H3<Integer,String,String>() {
					@Override
					public void process(Integer key,String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if(unit!=null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
			}
		}
        if (debugbeginend) {
            if (debugtiming) {
                // debugtimingperiod grows on each timed call; once it passes 20, both flags are
                // cleared and this call logs nothing.
                if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
                    debugbeginend = false;
                    debugtiming = false;
                } else {
                    timeElapse = System.currentTimeMillis();
                    Logger.printlnf("WA912", "PgTableIndexStat begin");
                }
            } else {
                Logger.printlnf("WA912", "PgTableIndexStat begin");
            }
        }

		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			@Override
			public void process(String dbname, ResultSet rs) throws Exception {
				
				hhit = rs.getLong(1);
				hread = rs.getLong(2);
				ihit = rs.getLong(3);
				iread = rs.getLong(4);
				
				// With no earlier sample the delta is 0 rather than the whole cumulative count.
				// The previous value is updated only after the delta is taken.
				hhit_delta = !prev_sampled ? 0 : hhit - prev_hhit;	
				prev_hhit = hhit;
				hread_delta = !prev_sampled ? 0 : hread - prev_hread;
				prev_hread = hread;
				ihit_delta = !prev_sampled ? 0 : ihit - prev_ihit;	
				prev_ihit = ihit;
				iread_delta = !prev_sampled ? 0 : iread - prev_iread;	
				prev_iread = iread;
				prev_sampled = true;

				// An interval with no hits and no reads reports 100. This avoids 0/0 when both deltas are
				// 0. For example, 900 hits and 100 reads give 900*100/1000 = 90.0.
				if(hhit_delta + hread_delta == 0) {
					table_hit_ratio = 100;
				} else {
					table_hit_ratio = (float) (hhit_delta*100.0/(hhit_delta + hread_delta));
				}
				if(ihit_delta + iread_delta == 0) {
					index_hit_ratio = 100;
				} else {
					index_hit_ratio = (float) (ihit_delta*100.0/(ihit_delta + iread_delta));
				}

				p.put("", DbRealCounterPack.Pg.table_hit_ratio, table_hit_ratio);
				p.put("", DbRealCounterPack.Pg.index_hit_ratio, index_hit_ratio);
				
				throw Stop.inst;
			}
		});
        // If the callback did not run, this log shows the values left over from the last sample.
        if (debugbeginend) {
            if (debugtiming) {
                timeElapse = System.currentTimeMillis() - timeElapse;
            }
            Logger.printlnf("WA913", "PgTableIndexStat end : " + table_hit_ratio + "  " + index_hit_ratio + "  delta: " + hhit_delta + " " + ihit_delta + (debugtiming ? "  elapse: " + timeElapse : ""));
        }
	}	

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}
	
}
