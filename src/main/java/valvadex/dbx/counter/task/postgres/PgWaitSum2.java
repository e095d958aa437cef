package valvadex.dbx.counter.task.postgres;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * Reads per-backend cumulative waits from session_waits and keeps, for each backend, the last
 * reading and the delta since it. Each call sums the deltas per wait_name and sends one pack per
 * name. Entries not returned by the query for 10 seconds of pack time are dropped. State is per
 * instance, so one instance must serve successive calls for the deltas to be meaningful.
 */
public class PgWaitSum2 implements IDBCounterTask {
	String sql = " select /* ValvaDex2W#3 */ wait_name,backend_id,wait_count,total_wait_time from session_waits";
	/**
	 * Keyed by wait_name, then by backend_id, with one Wait entry per pair.
	 */
	StringKeyLinkedMap<IntKeyLinkedMap<Wait>> mapWaits = new StringKeyLinkedMap<IntKeyLinkedMap<Wait>>();
	long total_wait_count;
	float total_wait_time;
	/**
	 * While true, new entries are seeded with the current reading, so their first delta is 0 and
	 * the totals gathered before the task started are not reported.
	 */
	boolean first = true;

	boolean debugbeginend = false;
	boolean debugdetail = false;
	boolean debugtiming = false;
	boolean debugInfo = false;
	long timeElapse;
	int debugtimingperiod = 0;
	
	public PgWaitSum2() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}		
		if ( (conf.debug & Configure.debugTiming) != 0 ) {
			debugbeginend = true;
			debugtiming = true;
		} else if ( (conf.debug & Configure.debugTiming1Min) != 0 ) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		if ((conf.debug & Configure.debugInfo) != 0) {
			debugInfo = true;
		}		
	}
	
	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#init()
	 */
	@Override
	public void init() {
	}

	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.TagCountPack)
	 */
	@Override
	public void process(TagCountPack p) {
	}

	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.DbRealCounterPack)
	 */
	@Override
	public void process(final DbRealCounterPack p) {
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
		
		DaoProxy.read1(sql, new H2<String,ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String wait_name = rs.getString(1);
				int backend_id = rs.getInt(2);
				long wait_count = rs.getLong(3);
				float total_wait_time = rs.getFloat(4);
				
				IntKeyLinkedMap<Wait> wm = mapWaits.get(wait_name);
				
				Wait w;
				if (wm == null) {
					wm = new IntKeyLinkedMap<Wait>();
					w = new Wait();
					// For example, a first reading of 500 stores prev 500, so this pass reports
					// delta 0.
					if (first) { // 첫 수집 때는 일단 현재 값을 이전 값으로 기록한다.
						w.prev_wait_count = wait_count;
						w.prev_wait_time = total_wait_time;
					}
					wm.put(backend_id, w);
					mapWaits.put(wait_name, wm);
				} else {
					w = wm.get(backend_id);
					if (w == null) {
						w = new Wait();
						if (first) { // 첫 수집 때는 일단 현재 값을 이전 값으로 기록한다.
							w.prev_wait_count = wait_count;
							w.prev_wait_time = total_wait_time;
						}
						wm.put(backend_id, w);
					}
				}
				// If the count went backwards, the current value is used as the delta: prev 5 then
				// 2 gives 2, while prev 5 then 8 gives 3.
				if (wait_count < w.prev_wait_count) { // 통계가 초기화된 경우 현재 값을 그대로 delta 로 사용한다.
					w.delta_wait_count = wait_count;
					w.delta_wait_time = total_wait_time;
				} else {
					w.delta_wait_count = wait_count - w.prev_wait_count;
					w.delta_wait_time = total_wait_time - w.prev_wait_time;
				}			
				w.prev_wait_count = wait_count;
				w.prev_wait_time = total_wait_time;
				// Marks the entry as seen at this pack time; the expiry loop below relies on it.
				w.last_time_used = p.time;
			}
		});
		// Cleared only after the whole read, so every entry created during the first pass is
		// seeded.
		first = false;
		
		// Iterates over a key snapshot, since entries may be removed inside the loop.
		String[] wait_names = mapWaits.keyArray();
		total_wait_count = 0;
		total_wait_time = 0;
		int cnt1=0, cnt2=0;
		for (String wait_name : wait_names) {
			IntKeyLinkedMap<Wait> wm = mapWaits.get(wait_name);
			int[] backend_ids = wm.keyArray();
			long sum_wait_count = 0;
			float sum_wait_time = 0;
			for (int backend_id : backend_ids) {
				Wait w = wm.get(backend_id);
				// An entry whose backend was not returned within 10000 ms is removed. Its pending
				// delta is dropped, not added.
				if (p.time - w.last_time_used >= 10000) {
					wm.remove(backend_id); // 10초 이상 경과하면 map 에서 제거하여 더이상 delta 값 사용하지 않도록 한다.
					// Once a wait name has no backends left it is removed too, but the pack below
					// is still sent for that name this call.
					if (wm.size() == 0) {
						mapWaits.remove(wait_name);
						if(debugInfo) Logger.sysout("WaitSum: removed wait_name: " + wait_name);
					}
				} else {
					sum_wait_count += w.delta_wait_count;
					sum_wait_time += w.delta_wait_time;				
					// Deltas are cleared after summing so that a backend missing from the next
					// read adds 0 until it expires.
					w.delta_wait_count = 0;
					w.delta_wait_time = 0;
				}
				// cnt2 counts every entry visited, removed or not; cnt1 counts wait names.
				cnt2++;
			}
			total_wait_count += sum_wait_count;
			total_wait_time += sum_wait_time;
			
			TagCountPack tc = new TagCountPack();
			tc.category = "db_postgresql_system_wait";
			tc.time = p.time;
			tc.putTag("oname", DbInfo.oname);
			tc.putTag("wait_name", wait_name);
			tc.put("wait_count", sum_wait_count);
			tc.put("wait_time", sum_wait_time);
			DataPackSender.send(tc);
			if (debugdetail) System.out.println("WaitSum: " + wait_name + ": count " + sum_wait_count + ": time " + sum_wait_time);
			cnt1++;
		}
		if (debugdetail) System.out.println("WaitSum: TOTAL: count " + total_wait_count + ": time " + total_wait_time);
		
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA913", "PgWaitSum end: " + total_wait_count + ", " + total_wait_time + "  cnt: " + cnt1 + "," + cnt2 + (debugtiming?"  elapse: "+timeElapse:""));
		}
	}

	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.DbRealCounterPack, valvadex.lang.pack.TagCountPack[])
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}
}
