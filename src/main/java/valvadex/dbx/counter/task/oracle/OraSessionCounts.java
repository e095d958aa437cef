/*
 * Reads Oracle session counts from v$session and stores them in a DbRealCounterPack, and in the
 * second overload also in matching TagCountPacks. buildSql picks the single-database query or, on
 * a multitenant database with multi_db_stat set, a per-container query with a rollup total, and
 * adds optional filters. Both process overloads share static timers. Every 10 minutes they
 * register counter names and units, at most three times per day, and they build the SQL on first
 * use. They rebuild it whenever DbInfo.skip_sid changes. Each result row is written under its
 * container name, or under "" for the total.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.DateUtil;

public class OraSessionCounts implements IDBCounterTask {

	/**
	 * Single-database query: one row, with %d the long-run threshold in seconds and %s the
	 * optional where clause; it has no lock_wait_cnt or pq_cnt column.
	 */
	static String sqlCnt = "select /* ValvaDex3C#1 */ count(1) tot_sess_cnt,\n"					
					+ "	sum (case when status='ACTIVE' then 1 else 0 end) act_sess_cnt,\n"
					+ "	sum (case when status='ACTIVE' and last_call_et>=%d then 1 else 0 end) long_run_cnt,\n"
					+ "	sum (case when status='ACTIVE' and wait_time=0 then 1 else 0 end) wait_sess_cnt,\n"
					+ "	sum (case when taddr is not null then 1 else 0 end) txn_sess_cnt,\n"
					+ "	sum (case when status='ACTIVE' and type='USER' then last_call_et else 0 end) total_et\n"
					+ "from v$session\n"
					+ "%s";									
	
	/**
	 * The cube over one expression returns a row per container plus a total row whose db is null;
	 * the outer join keeps sessions with con_id 0, labelled SYSTEM.
	 */
	static String sqlCntCon = "select /* ValvaDex3C#2 */ case when s.con_id=0 then 'SYSTEM' else c.name end db,count(1) tot_sess_cnt,\n"				
					+ "  sum (case when status='ACTIVE' then 1 else 0 end) act_sess_cnt,\n"
					+ "  sum (case when status='ACTIVE' and last_call_et>=%d then 1 else 0 end) long_run_cnt,\n"
					+ "  sum (case when status='ACTIVE' and wait_time=0 then 1 else 0 end) wait_sess_cnt,\n"
					+ "  sum (case when lockwait is not null then 1 else 0 end) lock_wait_cnt,\n"
					+ "  sum (case when taddr is not null then 1 else 0 end) txn_sess_cnt,\n"
					+ "  sum (case when status='ACTIVE' and type='USER' then last_call_et else 0 end) total_et,\n"				
					+ "  sum (case when ownerid=2147483644 then 0 else 1 end) pq_cnt\n"
					+ "from v$session s,v$containers c\n"
					+ "where s.con_id=c.con_id(+)\n"
					+ "%s"					
					+ "group by cube(case when s.con_id=0 then 'SYSTEM' else c.name end)";

	static String sql = "";

	/**
	 * Values from the most recent row read; the _d fields below keep only the total row, for the
	 * end-of-run log.
	 */
	static int total_session;
	static int active_session;
	static int long_running;
	static int lock_wait = 0;
	static int wait_session;
	static int txn_session;
	static int total_elapse_time;
	static int pq_session = 0;
	
	static int total_session_d;
	static int active_session_d;
	static int long_running_d;
	static int lock_wait_d;
	static int wait_session_d;
	static int txn_session_d;
	static int total_elapse_time_d;
	static int pq_session_d;

	private static int first = 0;

	private static boolean firstLoad = true;
	
	private static long last_check = 0;

	private static long last_date = 0;
	
	private static boolean useMultiDbStat = false; // true: per-container rows plus a cube rollup total

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod=0;
	/**
	 * The skip_sid baked into the current sql, compared with DbInfo.skip_sid on each call to
	 * detect a change.
	 */
	private static int skip_sid = 0;
	
	private boolean condAdded=false;
	
	public OraSessionCounts() {
		Configure conf = Configure.getInstance();
		if((conf.debug & Configure.debugBeginEnd)!=0)
			debugbeginend = true;

		if((conf.debug & Configure.debugTiming)!=0) {
			debugbeginend=true;
			debugtiming=true;
		}else if((conf.debug & Configure.debugTiming1Min)!=0) {
			debugbeginend=true;
			debugtiming=true;
			debugtimingperiod=1;
		}

	}

	@Override
	public void init() {
		last_check = 0;
		last_date = 0;		
		firstLoad = true;
	}

	/**
	 * Conditions start with "and" in multitenant mode because that query already has a where. In
	 * single mode the first condition opens with "where". With bit 2 set and skip_sid 123 the
	 * single-mode clause is " where type='USER'\n and sid<>123\n".
	 */
	public void buildSql() {

		Configure conf = Configure.getInstance();		
		String strWhere = "";
		boolean added = false;
		
		if (OraInfo.dbMulti && conf.multi_db_stat) {
			useMultiDbStat = true;
		}
		
		// bit 2 of exclude_background: user sessions only
		if((conf.exclude_background & 2)!=0) {		
			strWhere+=(useMultiDbStat?" and":" where")+" type='USER'\n";
			added=true;
		}
		
		skip_sid=DbInfo.skip_sid;
		if(skip_sid!=0) { 
			strWhere+=((added || useMultiDbStat)?" and":" where")+" sid<>"+skip_sid+"\n";
		}
		
		// The first argument fills the %d long-run threshold and strWhere fills the %s.
		sql= String.format((useMultiDbStat ? sqlCntCon : sqlCnt),conf.long_run_session_sec,strWhere);
		Logger.sysout("Session count sql: "+sql);
		
	}

	@Override
	public void process(TagCountPack p) {

	}

	@Override
	public void process(final DbRealCounterPack p) {

		if(p.time-last_check>600000) {
			last_check = p.time;
			// Adding 15 minutes moves each day boundary 15 minutes earlier, so a check just before
			// midnight already counts toward the next day and resets the registration count.
			long today = (DateUtil.now() + 900000) / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;
				first = 0;
			}
			// Registers names and units on up to three 10-minute checks per day.
			if (first < 3) {
				first++;

				DbRealCounterPack.Oracle.send(new H3<Integer,String,String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
			}
			
			// Builds the SQL on the first gated call after init; later calls reuse it.
			if(firstLoad) {				
				firstLoad=false;
				buildSql();
			}

		}
		
		// Storing skip_sid inside buildSql makes this rebuild happen once per change.
		if(DbInfo.skip_sid!=skip_sid) {
			buildSql();
		}
		
		if(debugbeginend) { 								
			if(debugtiming) {
				// Under the one-minute timing mode, twenty calls are timed before the debug flags
				// switch off.
				if(debugtimingperiod>0 && (debugtimingperiod++)>20) {
					debugbeginend=false;
					debugtiming=false;
				}else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA908","Ora Session counts begin");
				}
			}else {
				Logger.printlnf("WA908","Ora Session counts begin");
			}
		}
		
		DaoProxy.read1(sql,new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				
				String db;
				boolean ispdb = true;
				// A null db only comes from the cube total row, which is mapped to "" and treated
				// as the overall figure; single mode has only that overall row.
				if(useMultiDbStat) {										
					db=rs.getString("db");						
					if(db==null) {
						db="";
						ispdb=false;
					}
				}else {
					db="";
					ispdb=false;
				}
				
				total_session = rs.getInt("tot_sess_cnt");
				p.put(db,DbRealCounterPack.Oracle.total_sessions, total_session);				
				
				active_session = rs.getInt("act_sess_cnt");
				p.put(db,DbRealCounterPack.Oracle.active_sessions, active_session);
			
				// Read only on container rows; the single query has no such column, and the total
				// row skips it too.
				if(ispdb) {
					lock_wait = rs.getInt("lock_wait_cnt");
					p.put(db,DbRealCounterPack.Oracle.lock_wait_sessions, lock_wait);
				}
				
				long_running = rs.getInt("long_run_cnt");
				p.put(db,DbRealCounterPack.Oracle.long_running_sessions, long_running);

				wait_session = rs.getInt("wait_sess_cnt");
				p.put(db,DbRealCounterPack.Oracle.wait_sessions, wait_session);

				txn_session = rs.getInt("txn_sess_cnt");
				p.put(db,DbRealCounterPack.Oracle.txn_sessions, txn_session);

				total_elapse_time = rs.getInt("total_et");
				p.put(db,DbRealCounterPack.Oracle.total_elapse_time, total_elapse_time);
				
				if(ispdb) {
					pq_session = rs.getInt("pq_cnt");
					p.put(db,DbRealCounterPack.Oracle.pq_sessions, pq_session);
				}
				
				if (db.equals("")) {
					total_session_d=total_session;
					active_session_d=active_session;
					long_running_d=long_running;
					// In multitenant mode the total row's lock and parallel counts are read
					// directly, because the ispdb branches skipped them. In single mode the
					// statics keep their last value, 0 unless a container row set them.
					lock_wait_d = useMultiDbStat ? rs.getInt("lock_wait_cnt") : lock_wait;
					wait_session_d=wait_session;
					txn_session_d=txn_session;
					total_elapse_time_d=total_elapse_time;
					pq_session_d = useMultiDbStat ? rs.getInt("pq_cnt") : pq_session;
				}

			}
		});

		if(debugbeginend) {
			if(debugtiming) timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA909","Ora Session counts end : (tot act long wait lock txn et pq): "
					+ total_session_d + "  " + active_session_d + "  " + long_running_d + "  " + wait_session_d + "  "+ lock_wait_d
					+ "  " + txn_session_d + "  " + total_elapse_time_d + "  " + pq_session_d	+ (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
			
		// Shares last_check, first, last_date and firstLoad with the other overload, so calls to
		// either move one common schedule.
		if(p.time-last_check>600000) {
			last_check = p.time;
			long today = (DateUtil.now() + 900000) / DateUtil.MILLIS_PER_DAY;
			if (last_date != today) {
				last_date = today;
				first = 0;
			}
			if (first < 3) {
				first++;

				DbRealCounterPack.Oracle.send(new H3<Integer,String,String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
			}
			
			if(firstLoad) {
				firstLoad=false;
				buildSql();
			}
		}
		
		if(DbInfo.skip_sid!=skip_sid) {
			buildSql();
		}
		
		if(debugbeginend) { 								
			if(debugtiming) {
				if(debugtimingperiod>0 && (debugtimingperiod++)>20) {
					debugbeginend=false;
					debugtiming=false;
				}else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA908","Ora Session counts begin");
				}
			}else {
				Logger.printlnf("WA908","Ora Session counts begin");
			}
		}
		
		DaoProxy.read1(sql,new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				
				String db;
				boolean ispdb = true;
				if(useMultiDbStat) {										
					db=rs.getString("db");						
					if(db==null) {
						db="";
						ispdb=false;
					}
				}else {
					db="";
					ispdb=false;
				}
				
				total_session = rs.getInt("tot_sess_cnt");
				p.put(db,DbRealCounterPack.Oracle.total_sessions, total_session);				
				
				active_session = rs.getInt("act_sess_cnt");
				p.put(db,DbRealCounterPack.Oracle.active_sessions, active_session);
			
				if(ispdb) {
					lock_wait = rs.getInt("lock_wait_cnt");
					p.put(db,DbRealCounterPack.Oracle.lock_wait_sessions, lock_wait);
				}
				
				long_running = rs.getInt("long_run_cnt");
				p.put(db,DbRealCounterPack.Oracle.long_running_sessions, long_running);

				wait_session = rs.getInt("wait_sess_cnt");
				p.put(db,DbRealCounterPack.Oracle.wait_sessions, wait_session);

				txn_session = rs.getInt("txn_sess_cnt");
				p.put(db,DbRealCounterPack.Oracle.txn_sessions, txn_session);

				total_elapse_time = rs.getInt("total_et");
				p.put(db,DbRealCounterPack.Oracle.total_elapse_time, total_elapse_time);
				
				if(ispdb) {
					pq_session = rs.getInt("pq_cnt");
					p.put(db,DbRealCounterPack.Oracle.pq_sessions, pq_session);
				}
				
				// Copies the row into every tag pack whose dbName tag equals the row's db, so the
				// total row ("") goes only to packs tagged with an empty name.
				for (int i = 0; i < tcList.length; i++) {
					if (db.equals(tcList[i].getTagString("dbName"))) {
						tcList[i].put("total_sessions", total_session);
						tcList[i].put("active_sessions", active_session);
						tcList[i].put("long_running_sessions", long_running);
						tcList[i].put("wait_sessions", wait_session);
						tcList[i].put("txn_sessions", txn_session);
						tcList[i].put("total_elapse_time", total_elapse_time);
						if(ispdb) {
							tcList[i].put("lock_wait_sessions", lock_wait);
							tcList[i].put("pq_sessions", pq_session);
						}
					}
				}
				
				if (db.equals("")) {
					total_session_d=total_session;
					active_session_d=active_session;
					long_running_d=long_running;
					lock_wait_d = useMultiDbStat ? rs.getInt("lock_wait_cnt") : lock_wait;
					wait_session_d=wait_session;
					txn_session_d=txn_session;
					total_elapse_time_d=total_elapse_time;
					pq_session_d = useMultiDbStat ? rs.getInt("pq_cnt") : pq_session;
				}

			}
		});

		if(debugbeginend) {
			if(debugtiming) timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA909","Ora Session counts end : (tot act long wait lock txn et pq): "
					+ total_session_d + "  " + active_session_d + "  " + long_running_d + "  " + wait_session_d + "  "+ lock_wait_d
					+ "  " + txn_session_d + "  " + total_elapse_time_d + "  " + pq_session_d	+ (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

}
