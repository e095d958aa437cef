/*
 * Reports the size of each database as TagCountPacks on a fixed schedule. process is called with
 * the current time; at most every 30 seconds it checks whether the next collection time has
 * passed. It then either runs one query over pg_database or, when PgInfo.isYuga is set, opens a
 * connection to each database in PgDBStat1.dats and calls the configured size function there. The
 * constructor reads the interval in minutes and resolves the login used for those connections.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.Connection;
import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.Pair;

public class PgDbSize implements IDBTask {

	
	/**
	 * Template databases are excluded; column 1 is the name, column 2 the size in bytes.
	 */
	static String sqlDbSize = "select /* ValvaDex2N#2 */ datname,pg_database_size(datname) from pg_database\n"+
			       "where not datistemplate";
	/**
	 * %s becomes the function name in PgInfo.yb_custom_db_size; each connection returns its own
	 * database's name and size.
	 */
	static String sqlYBDbSize =  "select /* ValvaDex2N#2 */ current_database(),%s()"; 
	private static int first = 0;
    
    private String fileLast ;
    private long last_shot = 0;
    private static long last_dbcheck = 0l;
    private static long last_dbtime = 0l;
    
    private static boolean doshot = false;
    
	private static  long last_check = 0L;
    private static  long last_date = 0L;
	
	/**
	 * Milliseconds; the constructor replaces it with dbsize_interval minutes converted.
	 */
	private static int interval = 3600000;

	private static boolean debugbeginend = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;
    private static boolean debugInfo = false;

	private boolean firstLoad = true;
	
	private String user ="";
	private String password ="";
    
    public void init() {
        last_check =0l;
        last_shot = 0l;
        firstLoad = true;
        
        if(PgInfo.isYuga)
        	sqlYBDbSize = String.format(sqlYBDbSize, PgInfo.yb_custom_db_size);
    }
    
    public void process(final long time) {
    	
    	// With PgInfo.isYuga set and no size function configured there is nothing to call, so
    	// collection is skipped.
    	if(PgInfo.isYuga && PgInfo.yb_custom_db_size.isEmpty())
    		return;
    	
        
    	
    	//30초마다 체크해서 수집 시각이 되면 수집하고, 다음 수집 시각에 1시간을 더해준다.
        doshot = false;
        // last_dbtime starts at 0, so the first check always collects. The next time is the
        // current time floored to interval plus an hour, or plus interval when it is longer:
        // interval 3,600,000 at 10:20 gives 11:00; interval 1,800,000 at 10:20 also gives 11:00.
        if (time - last_dbcheck > 30000) {
        	
        	last_dbcheck = time;
        	if (time >= last_dbtime) {  
    			last_dbtime = (time/interval)*interval + Math.max(interval, 3600000L);
    			doshot = true;
    		}
        }
    	
        if (doshot) {
        	if (debugbeginend){      		 
		    	if(debugtiming) {
					if(debugtimingperiod>0) {
						// In one-minute timing mode the eighth collection turns logging off, after
						// seven logged runs.
						if(debugtimingperiod++>7) {
						    debugbeginend = false;
						    debugtiming = false;
						} else { 
							timeElapse = System.currentTimeMillis();
							Logger.printlnf("WA912", "Pg DBSize begin");
						}
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA912", "Pg DBSize begin");
					}
		    	} else {
		    		Logger.printlnf("WA912", "Pg DBSize begin");
		    	}
        	}
        	
        	
        	if(!PgInfo.isYuga) {
	        	// Each row is sent twice with the same size, under dbsize and db_dbsize; the other
	        	// branch sends only db_dbsize.
	        	DaoProxy.read1(sqlDbSize, new H2<String, ResultSet>() {
	    			public void process(String dummydbname, ResultSet rs) throws Exception {
	    				
	    				String name = rs.getString(1);
	    				long l = rs.getLong(2);
	    				
	    				TagCountPack tc = new TagCountPack();
	    				tc.category = "dbsize";
	    				tc.time = time;
	    				tc.putTag("oname", DbInfo.oname);
	    				tc.putTag("name", name);
	    				tc.putTag("_no_5m_hour_","");
	    				tc.put("size", l);
	    				 
	    				DataPackSender.send(tc);
	    				
	    				
	    				TagCountPack tc2 = new TagCountPack();
	    				tc2.category = "db_dbsize";
	    				tc2.time = time;
	    				tc2.putTag("oname", DbInfo.oname);
	    				tc2.putTag("name", name);
	    				tc2.putTag("_no_5m_hour_","");
	    				tc2.put("size", l);
	    				
	    				DataPackSender.send(tc2);
	    				
	    				if(debugInfo)
	    					Logger.sysout("PgDBSize: "+name +"  size: "+l);
	    					
	    				
	    			}
	    		});
        	} else {
        		//yuga db size는 dbname 받아서 각 dbname마다 해줘야함.
        		
        		for(String dat:PgDBStat1.dats) {
        			// Each database needs its own connection because the query reports
        			// current_database(); it is closed after reading.
        			Connection conn = DaoProxy.open(dat, user, password);
        			
        			DaoProxy.readConn(conn, sqlYBDbSize, new H1<ResultSet>() {
						@Override
						public void process(ResultSet rs) throws Exception {
							String name = rs.getString(1);
		    				long l = rs.getLong(2);
		    				
		    				TagCountPack tc = new TagCountPack();
		    				tc.category = "db_dbsize";
		    				tc.time = time;
		    				tc.putTag("oname", DbInfo.oname);
		    				tc.putTag("name", name);
		    				tc.putTag("_no_5m_hour_","");
		    				tc.put("size", l);
		    				
		    				DataPackSender.send(tc);
		    				
		    				if(debugInfo)
		    					Logger.sysout("PgDBSize: "+name +"  size: "+l);
		    					
						}
					});
        			
        			DaoProxy.close(conn, true);
        		}
        		
        		
        	}
        	
        	if (debugbeginend){
            	if(debugtiming)
            		timeElapse = System.currentTimeMillis() - timeElapse;
            	    Logger.printlnf("WA913", "Pg DBSize end."+(debugtiming?"  elapse: "+timeElapse:""));
           }
        	
        	
        } 	
    }
    public PgDbSize() {
        
        Configure conf = Configure.getInstance();
        
        if ((conf.debug & Configure.debugBeginEnd) != 0)
            debugbeginend = true;
        
        if ((conf.debug & Configure.debugTiming) != 0) {
            debugbeginend = true;
            debugtiming = true;
        }
        // The long-term bit also enables timing; the one-minute bit is checked only without the
        // long-term bit and starts the period counter at 1.
        if ((conf.debug & Configure.debugTimingLongTerm) != 0) {
            debugbeginend = true;
            
            debugtiming = true;
        }else if ((conf.debug & Configure.debugTiming1Min) != 0) {
            debugbeginend = true;
            
            debugtiming = true;
            debugtimingperiod = 1;
        }
        if ((conf.debug & Configure.debugInfo) != 0) 
        	debugInfo = true;

        
        // Minutes to milliseconds: 60 gives 3,600,000.
        interval = Configure.getInstance().dbsize_interval * 60 * 1000;
        
        if(PgInfo.isYuga)
        	sqlYBDbSize = String.format(sqlYBDbSize, PgInfo.yb_custom_db_size);
        
        // An empty db_user falls back to DbUser.getUserPassword with db_uid; if that returns null,
        // user and password stay empty and only a message is logged.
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
        
    }
}
