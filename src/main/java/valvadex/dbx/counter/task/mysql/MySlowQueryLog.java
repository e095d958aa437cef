/*
 * Polls MySQL's mysql.slow_log table and forwards new rows as monitoring packs. Work happens on
 * every seventh DbRealCounterPack. The first pass reads the newest start_time as a starting mark,
 * and later passes select only rows newer than that mark, advancing it row by row. Each row is
 * sent as two TagCountPacks with equal tags and fields but different categories, and is also
 * collected into one XosMySlowQueryPack that is sent after the read. The instance fields carry the
 * mark and counters between calls.
 */
package valvadex.dbx.counter.task.mysql;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.dao.Stop;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.os.XosMySlowQueryPack;
import valvadex.lang.value.IntMapValue;

public class MySlowQueryLog implements IDBCounterTask {

	/**
	 * The row callback reads columns by index: 3 and 4 are query and lock time in seconds, 5 and 6
	 * are rows sent and examined, 7 is db and 11 is sql_text; thread_id is read by name.
	 */
	static String sql = "select start_time,user_host,time_to_sec(query_time),time_to_sec(lock_time),rows_sent,rows_examined,db,last_insert_id,insert_id,server_id,sql_text,thread_id from mysql.slow_log";
	static String sqlLast = "select max(start_time) from mysql.slow_log";

	int n = 0;
	String sql_text = "";
	/**
	 * Stays true until max(start_time) returns non-null, so entries already in the log at startup
	 * are skipped rather than sent.
	 */
	boolean firstLoad = true;
	String lastDate = "";
	String start_time = "";
	int count = 0;
	boolean exit = false;
	boolean debugdetail = false;

	public MySlowQueryLog() {
		Configure conf = Configure.getInstance();

		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}
	}

	@Override
	public void init() {
	}

	@Override
	public void process(TagCountPack p) {
	}

	@Override
	public void process(DbRealCounterPack p) {
		// only runs on every seventh call
		if (n++ >= 6) {
			n = 0;
			if (firstLoad) {
				DaoProxy.read1(sqlLast, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						lastDate = rs.getString(1);
					}
				});
				// max() over an empty table yields null, so the mark is fetched again on the next
				// run.
				if (null != lastDate) {
					firstLoad = false;
				}
			}
			if (!firstLoad) {
				// The mark is compared as text, and the strict '>' keeps rows already sent at the
				// mark's exact start_time out of the result.
				String sqlSlow = sql + " where start_time>'" + lastDate + "' order by start_time";
				List<IntMapValue> rows_sl = new ArrayList<IntMapValue>();
				// Packet time is in milliseconds; this gives seconds.
				final int time_stamp = (int) (p.time / 1000);
				count = 0;
				DaoProxy.read1(sqlSlow, new H2<String, ResultSet>() {
					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						// Counts 0 to 50 pass, so at most 51 rows are handled; the 52nd throws
						// Stop to end the read, and rows collected so far are still sent.
						if (count++ > 50) {
							Logger.sysout("Too many slow queries.");
							throw Stop.inst;
						}
						IntMapValue row = new IntMapValue();

						long id = 0;
						String start_time = rs.getString(1);
						String user_host = rs.getString(2);
						// user_host is expected as "user @ host"; the two sides become user and
						// host.
						String[] Array_user_host = user_host.split(" @ ");
						String user = Array_user_host[0];
						String host = Array_user_host[1];

						String qc_hit = "";
						int rows_affected = 0;
						int bytes_sent = 0;
						id = rs.getLong("thread_id");

						// Moves the mark to the latest start_time seen, so the next run resumes
						// after it.
						if (lastDate.compareTo(start_time) < 0) {
							lastDate = start_time;
						}

						//counter pack
						TagCountPack tc = new TagCountPack();
						tc.putTag("oname",DbInfo.oname);
						tc.category = "slowquery";
						tc.time = p.time;
						tc.putTag("_no_5m_hour_","");
						
						tc.put("start_time", start_time);
						tc.put("user",user);
						tc.put("host",host);
						tc.put("id",id);
						tc.put("schema",rs.getString(7));
						tc.put("qc_hit",qc_hit);
						tc.put("query_time",rs.getFloat(3));
						tc.put("lock_time",rs.getFloat(4));
						tc.put("rows_sent",rs.getInt(5));
						tc.put("rows_examined",rs.getInt(6));
						tc.put("rows_affected",rows_affected);
						tc.put("bytes_sent",bytes_sent);
						tc.put("timestamp",time_stamp);
						
						sql_text = rs.getString(11);
						tc.put("sql", sql_text);
						DataPackSender.send(tc);
						
						TagCountPack tc2 = new TagCountPack();
						tc2.time = tc.time;
						tc2.category = "db_mysql_slowquery";
						tc2.putTag("_no_5m_hour_","");
						
						// tc2 gets the same tag hash, tags and fields as tc, so the same data is
						// published under a second category.
						tc2.tagHash = tc.tagHash;
						tc2.tags.putAll(tc.tags);
						tc2.fields.putAll(tc.fields);
						DataPackSender.send(tc2);
						
						row.put(XosMySlowQueryPack.id, id);
						row.put(XosMySlowQueryPack.start_time, start_time);
						row.put(XosMySlowQueryPack.user, user);
						row.put(XosMySlowQueryPack.host, host);
						row.put(XosMySlowQueryPack.schema, rs.getString(7));
						row.put(XosMySlowQueryPack.qc_hit, qc_hit);
						row.put(XosMySlowQueryPack.query_time, rs.getFloat(3));
						row.put(XosMySlowQueryPack.lock_time, rs.getFloat(4));
						row.put(XosMySlowQueryPack.rows_sent, rs.getInt(5));
						row.put(XosMySlowQueryPack.rows_examined, rs.getInt(6));
						row.put(XosMySlowQueryPack.rows_affected, rows_affected);
						row.put(XosMySlowQueryPack.bytes_sent, bytes_sent);
						row.put(XosMySlowQueryPack.timestamp, time_stamp);
						sql_text = rs.getString(11);
						row.put(XosMySlowQueryPack.sql, sql_text);

						if (debugdetail) {
							Logger.sysout("slow query sql_text ==== " + sql_text);
						}

						rows_sl.add(row);
					}

				});

				// Sent on every active run, even when no rows were read.
				XosMySlowQueryPack mySlowQueryPack = new XosMySlowQueryPack();
				mySlowQueryPack.time = p.time;
				mySlowQueryPack.add(rows_sl);
				DataPackSender.send(mySlowQueryPack);
				Logger.sysout("mySlowQueryPack : " + mySlowQueryPack + "  count : " + count);
			}
		}
	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}
}
