/*
 * Samples PostgreSQL wait events on each call and sends one pack per call. The pack holds three
 * parallel lists (type, event, count), filled one entry per query row. Each row is a group of
 * non-idle sessions sharing the same wait event type and wait event. The statics cleared by init
 * are the ones init resets to their starting values.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.ResultSet;

import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.ListValue;

public class PgWaitEvent implements IDBCounterTask {
	private static long last_check = 0;
	private static long last_date = 0;
	private static boolean firstLoad = true;
	
	private static int skip_sid = 0;
	static int masterCheckCnt = 0;
	private long last_time = 0;
	
	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#init()
	 */
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
		firstLoad = true;
		skip_sid = 0;
		masterCheckCnt = 0;
	}
	
	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.TagCountPack)
	 */
	@Override
	public void process(TagCountPack p) {
	}

	private static boolean skipped;
	
	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.DbRealCounterPack)
	 */
	@Override
	public void process(final DbRealCounterPack p) {
		// All three lists receive exactly one element per row, so index i in each describes the
		// same wait group.
		TagCountPack tc= new TagCountPack();
		ListValue pg_wait_event = new ListValue();
		ListValue pg_wait_event_type = new ListValue();
		ListValue pg_count = new ListValue();
		
		tc.time = p.time;
		tc.putTag("oname", DbInfo.oname);
		tc.category = "db_postgresql_wait_event";
		
		DaoProxy.read1(pg_waitEvent, new H2<String,ResultSet>() {
			@Override
			public void process(String dummydname, ResultSet rs) throws Exception {
				String wait_event = rs.getString("wait_event");
				String wait_event_type = rs.getString("wait_event_type");
                Integer count = rs.getInt("count");
                
                // Null text is replaced with an empty string so each list still gets an entry and
                // the indexes stay aligned.
                if(null == wait_event) {
                	wait_event = "";
                	count = rs.getInt("count");  
                }else {
					wait_event = rs.getString("wait_event");
					count = rs.getInt("count");
                }

                if(null == wait_event_type) {
                	wait_event_type = "";
                }
								                
				pg_wait_event.add(wait_event);
				pg_wait_event_type.add(wait_event_type);
				pg_count.add(count.intValue());
			}
		});
		tc.put("wait_event", pg_wait_event);
		tc.put("wait_event_type", pg_wait_event_type);
		tc.put("count", pg_count);

		DataPackSender.send(tc);
		
		// When skipped is false, the skip counter is cleared both locally and in DbInfo.
		if (skipped==false) {
			skip_sid=0; DbInfo.skip_sid=0;
		}
	}

	
	/**
	 * Counts non-idle sessions per wait event type and wait event, leaving out sessions whose type
	 * or event is null.
	 */
	static String pg_waitEvent =
			"select"
			+" /* ValvaDex2W#1 */"
			+" wait_event_type, wait_event, count(*)"
			+" from pg_stat_activity"
			+" where state<>'idle' and wait_event_type is not null"
			+" and wait_event is not null group by wait_event_type,wait_event";

	/* (non-Javadoc)
	 * @see valvadex.dbx.counter.IDBCounterTask#process(valvadex.lang.pack.DbRealCounterPack, valvadex.lang.pack.TagCountPack[])
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}
	

}
