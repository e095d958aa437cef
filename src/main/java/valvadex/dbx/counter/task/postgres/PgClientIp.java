/*
 * Sends one TagCountPack per call listing each client address connected to the server and its
 * session count from pg_stat_activity. Each result row appends to two parallel lists, so position
 * i in client_addr matches position i in count.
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

public class PgClientIp implements IDBCounterTask {
	
	private static  long last_check = 0L;
    private static  long last_date = 0L;
    private static boolean firstLoad = true;
    private static int skip_sid = 0;
    static int masterCheckCnt = 0;
    private long last_time = 0;
    private static boolean skipped = false;

    
	/**
	 * Grouped on client_addr, so each address appears once.
	 */
	static String sqlClient =   "select /* ValvaDex2N#1 */ client_addr, count(*) from pg_stat_activity group by client_addr;";
	
	private static boolean sqlClient_ip = false;
    
    public void init() {
        last_check =0l;
        last_date = 0l;
        firstLoad = true;
        skip_sid = 0;
        masterCheckCnt = 0;
    }
    
    public void process(final TagCountPack p) {

    }

    public void process(final DbRealCounterPack prd) {
    	
    	ListValue pg_clientIp = new ListValue();
		ListValue pg_count = new ListValue();
		TagCountPack tc = new TagCountPack();
		
		tc.time  = prd.time;
		tc.putTag("oname", DbInfo.oname);
		tc.category = "db_postgresql_client_ip";
		tc.putTag("_no_5m_hour_","");
    	
		DaoProxy.read1(sqlClient, new H2<String, ResultSet>() {
			public void process(final String dummydbname, final ResultSet rs) throws Exception {
				int count;
				try { 
					String addr = rs.getString("client_addr");
					// A null address, as for sessions without a network client, is stored as an
					// empty string.
					if (addr == null) {
						addr = "";
						count = rs.getInt("count");
					} else {
						count = rs.getInt("count");
					}
					pg_clientIp.add(addr);
					pg_count.add(count);
				} catch(IllegalArgumentException e) {
					System.out.println("IllegalArgumentException caught");
				}
				
			}
		});
		
		tc.put("client_addr", pg_clientIp);
		tc.put("count", pg_count);
		DataPackSender.send(tc);
		
		// Unless skipped is set, both this task's and DbInfo's skip_sid are cleared after each
		// send.
		if(!skipped) {
			skip_sid = 0;
			DbInfo.skip_sid = 0;
		}
			
    }
	
    public void process(final DbRealCounterPack prd, final TagCountPack[] tcList) {
        
    }
}
