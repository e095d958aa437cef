/*
 * Once a day, in the configured hour pg_object_hour, reports live and dead tuple counts, ratios
 * and sizes for tables with live tuples outside the skipped schemas, in each database of
 * PgDBStat1.dats. The constructor resolves the login, reads debug flags and puts the schema
 * exclusion list into sql. process checks the clock at most every 30 minutes, and last_hour keeps
 * a run from repeating within the same hour. Each database gets its own connection, and each table
 * row becomes one TagCountPack sent at once.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.Pair;

public class PgDeadTuple implements IDBTask  {
	private static long infoCheckTime=0L;
	
	private static long interval_hour = 0l;
	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
    private static boolean debugtiming = false;
    private static boolean debugInfo = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;
    
    private static int tableCount;
    
    
    /**
     * Compared with Calendar.HOUR_OF_DAY (0 to 23); process re-reads it from configuration on each
     * check.
     */
    private static int object_hour = 5;
	/**
	 * 25 lies outside 0 to 23, so the first check inside the target hour always runs.
	 */
	private static int last_hour = 25;
	private static long last_check = 0l;
	
	public static List<String> dats = PgInfo.dats;
	
	private String user ="";
	private String password ="";
	private String whereSkipSchema = "";

	public void init(){
		infoCheckTime=0L;
		last_hour = 25;
		last_check = 0;
	}
	public PgDeadTuple() {
		
		Configure conf = Configure.getInstance();
		
		object_hour =  conf.pg_object_hour;
		last_hour = object_hour + 1; //지정 시간에 처음 도달했을 때 수집되도록 last_hour를 object_hour와 다르게 설정
		
		user = conf.db_user;
		if( user.equals("") ) {
			Pair<String,String> p = DbUser.getUserPassword(conf.db_uid, null);
			if(p != null){
				user = p.getLeft();
				password = p.getRight();
			} else {
				Logger.sysout("File not exist or Invalid file: db.user");
			}
		} else {
			password = conf.db_pwd;
		}
	   
        interval_hour = conf.deadtuple_interval;
        
        if ((conf.debug & Configure.debugBeginEnd) != 0)
            debugbeginend = true;
        if ((conf.debug & Configure.debugDetail) != 0)
            debugdetail = true;
        if ((conf.debug & Configure.debugTiming) != 0) {
            debugbeginend = true;
            debugtiming = true;
        }else if ((conf.debug & Configure.debugTiming1Min) != 0) {
            debugbeginend = true;
            debugtiming = true;
            debugtimingperiod = 1;
        }
        if ((conf.debug & Configure.debugInfo) != 0) 
        	debugInfo = true;
        
        
        // Builds a quoted, comma-separated list for NOT IN: skip_schema "a,b" gives 'a','b'. Text
        // between commas is kept as is, so "a, b" gives 'a',' b'.
        if(!conf.skip_schema.isEmpty()) {
        	String[] arrSkipSchema = conf.skip_schema.split(",");
        	
        	if(arrSkipSchema.length==1) { //1개만 있을 경우 구분자"," 없이 사용
        		whereSkipSchema = "'"+arrSkipSchema[0]+"'";
        	} else {
        		boolean first = true;
        		for(String skipSchema:arrSkipSchema) {
        			if(!first){
        				whereSkipSchema += ",";
        			}
        			
        			whereSkipSchema +="'";
       				whereSkipSchema += skipSchema;
       				whereSkipSchema +="'";
        			
        			first = false;
        		}	
        	}
        } else 
        	whereSkipSchema = "''";
        
        // The sql field initializer has already run when the constructor body starts, so this
        // fills its %s once per instance.
        sql = String.format(sql, whereSkipSchema);
	}

	/**
	 * Ratios divide bigints before rounding, so they are whole percentages: live 2, dead 1 gives
	 * 100*2/3 = 66, shown as 66.00. Requiring live tuples above 0 keeps both denominators above
	 * zero.
	 */
	private String sql = "SELECT /* ValvaDex2U#1 */ \r\n" + 
			"n.nspname AS schema_name,\r\n" + // schema_name
			"c.relname AS table_name,\r\n" + // table_name
			"pg_stat_get_live_tuples(c.oid) + pg_stat_get_dead_tuples(c.oid) as total_tuple,\r\n" + // total tuple
			"pg_stat_get_live_tuples(c.oid) AS live_tuple,\r\n" + // live tuple
			"pg_stat_get_dead_tuples(c.oid) AS dead_tuple,\r\n" + // dead tuples
			"round(100*pg_stat_get_live_tuples(c.oid) / (pg_stat_get_live_tuples(c.oid) + pg_stat_get_dead_tuples(c.oid)),2) as live_tuple_rate,\r\n" + // ratio of living tuples
			"round(100*pg_stat_get_dead_tuples(c.oid) / (pg_stat_get_live_tuples(c.oid) + pg_stat_get_dead_tuples(c.oid)),2) as dead_tuple_rate,\r\n" + // ratio of death tuples
			"(pg_total_relation_size(c.oid)) as total_relation_size,\r\n" + // total tuple size of the corresponding table (byte)
			"(pg_relation_size(c.oid)) as relation_size\r\n" +  // table size
			"FROM pg_class AS c\r\n" + 
			"JOIN pg_catalog.pg_namespace AS n ON n.oid = c.relnamespace\r\n" + 
			"WHERE pg_stat_get_live_tuples(c.oid) " + "> 0\r\n" + 
			"AND n.nspname not in (%s)"; //skip_schema
	
	
	@Override
	public void process(long t) {
		
		// A check at most every 1,800,000 ms sees the target hour once or twice; last_hour stops a
		// second run.
		if(t- last_check > 1800_000L) {
			last_check = t;

			object_hour =  Configure.getInstance().pg_object_hour;
			
			// Uses the JVM's default time zone.
			int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			
			if(hour_now == object_hour) { //지정 시간에만 실행
				if(hour_now != last_hour) {
					
					// Counts rows across all databases of this run, for the debug end line.
					tableCount = 0;

					if (debugbeginend){      		 
						if(debugtiming) {
							if(debugtimingperiod>0) {
								if(debugtimingperiod++>7) {
									debugbeginend = false;
									debugtiming = false;
								} else { 
									timeElapse = System.currentTimeMillis();
									Logger.printlnf("WA912", "Postgresql deadtuple info query begin");
								}
							} else {
								timeElapse = System.currentTimeMillis();
								Logger.printlnf("WA912", "Postgresql deadtuple info query begin");
							}
						} else {
							Logger.printlnf("WA912", "Postgresql deadtuple info query begin");
						}
					}
					
					// dat is final so the handler can put the database name on each row.
					for(final String dat:PgDBStat1.dats) {
						
						Connection conn = DaoProxy.open(dat, user, password);
						
						DaoProxy.readConn(conn, sql, new H1<ResultSet>() {
							@Override
							public void process(ResultSet rs) throws Exception {
								final String table_name = rs.getString("table_name");
								final String schema_name = rs.getString("schema_name");
								final long total_tuple = rs.getLong("total_tuple");
								final long live_tuple = rs.getLong("live_tuple");
								final long dead_tuple = rs.getLong("dead_tuple");
								final double live_tuple_rate = rs.getDouble("live_tuple_rate");
								final double dead_tuple_rate = rs.getDouble("dead_tuple_rate");
								final long total_relation_size = rs.getLong("total_relation_size");

					
								TagCountPack tc = new TagCountPack();
					
								tc.putTag("oname", DbInfo.oname);
								tc.time  = t;
								tc.category = "db_postgresql_deadtuple";
								tc.putTag("_no_5m_hour_","");

								tc.put("datname",dat);
								tc.put("schemaname",schema_name);
								tc.put("tablename",table_name);
								tc.put("total_tuple",total_tuple);
								tc.put("live_tuple",live_tuple);
								tc.put("dead_tuple",dead_tuple);
								tc.put("live_tuple_ratio",live_tuple_rate);
								tc.put("dead_tuple_ratio",dead_tuple_rate);
								tc.put("total_relation_size",total_relation_size);
					
								tableCount++;
							
								DataPackSender.send(tc);
							}
						});

						DaoProxy.close(conn,true);
					}					
					
					if (debugbeginend){
				    	if(debugtiming)
				    		timeElapse = System.currentTimeMillis() - timeElapse;
				    	Logger.printlnf("WA559", "Postgresql Deadtuple info. tableCount: "+tableCount+ (debugtiming?"  elapse: "+timeElapse:""));
				    }
				}
			}
			// Updated on every check, even outside the target hour, so the next day's target hour
			// differs from last_hour and runs again.
			last_hour = hour_now;
		
		}
		

	}
}
