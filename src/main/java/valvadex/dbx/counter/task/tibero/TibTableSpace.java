/*
 * Snapshots Tibero data-file and temp-file usage and SGA sizes on a configurable period, sending
 * each as its own pack through DataPackSender. process(long) runs on the caller's clock: a
 * ten-minute branch re-reads tablespace_interval and registers counter names, and a thirty-second
 * branch tests whether time has reached the next boundary held in last_tbltime. On a due snapshot,
 * the data-file and temp-file queries both append rows to one DbTablespacePack, then v$sga fills a
 * DbSgaPack. init clears the timers, so the first call after it takes a snapshot at once.
 */
package valvadex.dbx.counter.task.tibero;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.db.DbSgaPack;
import valvadex.lang.pack.db.DbTablespacePack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;

public class TibTableSpace implements IDBTask{

    /**
     * Sizes are whole MB. The (+) outer join keeps files that have no dba_free_space rows; for
     * those, used is reported as the full file size.
     */
    static String sqlDataFile= "SELECT df.tablespace_name tbs,df.file_name dat,\n"+
            "round(df.bytes/1024/1024,0) \"size\",\n"+
            "round(df.maxbytes/1024/1024,0) MAXSIZE,\n"+
            "autoextensible,\n"+
            "round((df.bytes-nvl(f.free_bytes,0))/1024/1024,0) used\n"+
            "FROM DBA_DATA_FILES DF,\n"+
            "(SELECT file_id,sum(bytes) free_bytes\n"+
                    "FROM dba_free_space\n"+
                    "GROUP by file_id) F\n"+
            "WHERE f.file_id(+)=df.file_id";

    static String sqlSga="select * from v$sga";

    /**
     * Temp files report allocated MB as SIZE and in-use MB as v$tempseg_usage blocks times
     * DB_BLOCK_SIZE; nvl2 gives 0 when a tablespace has no usage row. maxsize is fixed at 0 and
     * autoextensible at 'No' so the rows fit the same reader as sqlDataFile.
     */
    static String sqlTempFile="select tbs,dat, tot \"SIZE\",\r\n" + 
    		"			 use \"USED\", 0 as maxsize, 'No' as autoextensible\r\n" + 
    		"			from (\r\n" + 
    		"			 select tf.tablespace_name tbs,\r\n" + 
    		"			  round(tf.bytes/1024/1024, 2) tot,\r\n" + 
    		"			  nvl2(tu.blocks, round((tu.blocks*pt.value)/1024/1024, 2), 0) use,\r\n" + 
    		"			tf.file_name dat\r\n" + 
    		"			 from\r\n" + 
    		"			   (select tablespace_name,sum(bytes) bytes, file_name from dba_temp_files group by tablespace_name,file_name) tf,\r\n" + 
    		"			   (select tablespace as tablespace_name, sum(blocks) blocks\r\n" + 
    		"			    from v$tempseg_usage\r\n" + 
    		"			    group by tablespace) tu,\r\n" + 
    		"			   (select value from vt_parameter\r\n" + 
    		"			    where name = 'DB_BLOCK_SIZE') pt\r\n" + 
    		"			  where tf.tablespace_name = tu.tablespace_name(+)\r\n" + 
    		"			 ) t\r\n" + 
    		"			order by 1";

    /**
     * first limits counter-name registration to three per day key; last_check spaces the
     * ten-minute branch.
     */
    private static int first = 0;
    private static long last_check = 0;
    private static long last_date = 0;
    /**
     * last_tblcheck keeps snapshot tests 30 seconds apart; last_tbltime holds the boundary at or
     * after which the next snapshot is taken.
     */
    private static long last_tblcheck = 0;
    private static long last_tbltime = 0;
    /**
     * Snapshot period in milliseconds, overwritten from configuration on the first ten-minute
     * check, since last_check starts at 0.
     */
    private static int interval=3600000;
    private static boolean doshot;
    private static boolean debugbeginend = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;
    /**
     * Row count reported by the debug end line.
     */
    private static int tablespaceCount;
    private static String debugStr;

    public TibTableSpace(){
        Configure conf=Configure.getInstance();
        if ((conf.debug & Configure.debugBeginEnd) != 0) {
            debugbeginend = true;
        }
        if ((conf.debug & Configure.debugTiming) != 0) {
            debugbeginend = true;
            debugtiming = true;
        } else if ((conf.debug & Configure.debugTiming1Min) != 0) {
            debugbeginend = true;
            debugtiming = true;
            debugtimingperiod = 1;
        }
    }

    public void init(){
        last_check = 0;
        last_date = 0;
        last_tblcheck = 0;
        last_tbltime = 0;
    }

    public void process(long time){
        if (time - last_check > 10*60000) {
            last_check = time;

            // tablespace_interval is in minutes and must be positive, because the snapshot boundary below divides by
            // interval. It is re-read only on the 10-minute check.
            interval = Configure.getInstance().tablespace_interval * 60000;

            // The 15-minute offset moves the day change earlier than DateUtil.now() crossing
            // MILLIS_PER_DAY, and a new day resets first.
            long today = (DateUtil.now() + 15 * 60000l) / DateUtil.MILLIS_PER_DAY;
            if (last_date != today) {
                last_date = today;
                first = 0;
            }
            // The tablespace and SGA pack names are registered together, at most three times per
            // day key.
            if (first < 3) {
                first++;
                DbTablespacePack.send(new H3<Integer, String, String>() {
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        if (unit != null) {
                            DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                        }
                    }
                });
                DbSgaPack.send(new H3<Integer, String, String>() {
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        if (unit != null) {
                            DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                        }
                    }
                });

            }
        }
        //every 30 sec check whether a snapshot is due
        doshot=false;
        if (time - last_tblcheck > 30*1000) {
            last_tblcheck = time;
            if (time>=last_tbltime) { // the interval after crossing start time
                // Rounds down to the interval and steps one ahead: with a 60-minute interval, time
                // 10:07 gives 11:00, so the next snapshot waits for the first 30-second check at
                // or after 11:00. After init, last_tbltime is 0, so the first check always fires.
                last_tbltime=time/interval*interval+interval;
                doshot=true;
            }
        }
        if(doshot){
            //==============================================================
            //<table space used>
            final DbTablespacePack p = new DbTablespacePack();
            p.time = time;
            tablespaceCount = 0;
            if (debugbeginend) {
                if (debugtiming) {
                    // Values 1 to 20 pass, so 20 snapshots are timed before timing and begin/end
                    // logging turn off.
                    if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
                        debugbeginend = false;
                        debugtiming = false;
                    } else {
                        timeElapse = System.currentTimeMillis();
                        Logger.printlnf("WA912", "Tib Tablespace begin");
                    }
                } else {
                    Logger.printlnf("WA912", "Tib Tablespace begin");
                }
            }
            // Pass 0 reads data files and pass 1 reads temp files; both append to the same pack p,
            // which is sent once holding both sets of rows.
            for(int i=0;i<2;i++) {
            	String sql=(i==0)?sqlDataFile:sqlTempFile;
	            DaoProxy.read1(sql, new H2<String, ResultSet>() {
	                @Override
	                public void process(String dummydbname, ResultSet rs) throws Exception {
	                    // Columns are read by name, so both queries must expose tbs, dat, SIZE,
	                    // USED, MAXSIZE and AUTOEXTENSIBLE.
	                    IntMapValue row = new IntMapValue();
	
	                    String tbs = rs.getString("tbs");
	                    row.put(DbTablespacePack.tablespace, tbs);
	
	                    String dat = rs.getString("dat");
	                    row.put(DbTablespacePack.datfile, dat);
	
	                    int size = rs.getInt("SIZE");
	                    row.put(DbTablespacePack.size, size);
	
	                    int used = rs.getInt("USED");
	                    row.put(DbTablespacePack.used, used);
	
	                    int maxsize = rs.getInt("MAXSIZE");
	                    row.put(DbTablespacePack.maxsize, maxsize);
	
	                    String autoextensible = rs.getString("AUTOEXTENSIBLE");
	                    row.put(DbTablespacePack.autoextensible, autoextensible);
	
	                    p.add("", row);
	                    Logger.sysout("tbs : "+tbs+", autoextensible : "+autoextensible+", dat : "+dat+", size : "+size + ", maxsize : " + maxsize + ", used : "+used);
	                    tablespaceCount++;
	                }
	            });
            }
            // Sent whether or not any handler call added a row.
            DataPackSender.send(p);
            if (debugbeginend) {
                if (debugtiming) {
                    timeElapse = System.currentTimeMillis() - timeElapse;
                }
                Logger.printlnf("WA913", "Tib Tablespace end. count: " + tablespaceCount + "  elapse: " + timeElapse);

                Logger.printlnf("WA912", "Tib SGA begin");
                // debugStr is cleared here and gains one name: used/total entry per SGA row while
                // debug logging is on.
                debugStr = "";
            }
            //================================================================
            // 정보수집 SGA
            final DbSgaPack p2 = new DbSgaPack();
            p2.time = time;
            // Each v$sga row supplies NAME, USED and TOTAL; the SGA pack carries the same time as
            // the tablespace pack.
            DaoProxy.read1(sqlSga, new H2<String, ResultSet>() {
                @Override
                public void process(String dummydbname, ResultSet rs) throws Exception {
                    IntMapValue row = new IntMapValue();
                    String name = rs.getString("NAME");
                    row.put(DbSgaPack.name, name);
                    long value = rs.getLong("USED");
                    row.put(DbSgaPack.value, value);
                    long total = rs.getLong("TOTAL");
                    row.put(DbSgaPack.total, total);
                    if (debugbeginend) {
                        debugStr = debugStr + name + ": " + value + "/" + total + ", ";
                    }
                    p2.add("", row);
                    tablespaceCount++;
                }
            });
            DataPackSender.send(p2);
            if (debugbeginend) {
                Logger.printlnf("WA913", "Tib SGA end. " + debugStr);
            }
        }
    }
}
