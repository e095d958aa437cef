/*
 * Periodically gathers SQL Server configuration and database metadata and sends it as data packs.
 * process() does nothing until two hours have passed since its last accepted call. When the
 * current day differs from the day of the last snapshot, it re-registers counter names and units,
 * writes the snapshot time to SettingsLast.dat, and builds one DbSettingsPack from
 * sys.configurations, server start time and uptime, and every column of sys.databases. A separate
 * DbNamePack of database names goes out on the first of every three accepted runs. The constructor
 * reloads the last snapshot time, so a restart on the same day skips the snapshot.
 */
package valvadex.dbx.counter.task.mssql;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.time.format.DateTimeFormatter;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.db.DbNamePack;
import valvadex.lang.pack.db.DbSettingsPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

public class MsConfiguration implements IDBTask {

	static final String sqlConfiguration = "select name,value from sys.configurations";
	static final String sqlDatabase = "select * from sys.databases";
	static final String sqlDatabaseName = "select name from sys.databases";
	static final String sqlUptime = "select sqlserver_start_time,ms_ticks,sqlserver_start_time_ms_ticks from sys.dm_os_sys_info";

	private static final DateTimeFormatter  formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	// initial 0 so the first process() call runs immediately
	private long last_check = 0;
	/**
	 * Time of the last full settings snapshot, compared by calendar day and saved to fileLast.
	 */
	private long last_shot = 0;
	private String fileLast;
	// db name pack is sent every 3rd run
	private int dbname_timer = 0;
	// db count
	private int dbnameCount = 0;

	private String uptime = "";
	private long day;
	private long hour;
	private long minute;
	private long second;
	private long mssecond;
	
	
	/**
	 * Static, so one instance's debug setting applies to every instance.
	 */
	private static boolean debugbeginend = false;
	private static long timeElapse = 0;

	
	@Override
	public void init() {
		last_check = 0;
		last_shot = 0;
	}

	@Override
	public void process(long time) {
		// 2시간
		if (time - last_check < 2*60*60*1000)
			return;

		// Set before any query, so the next run is timed from this call even if a later step
		// throws.
		last_check = time;

		// Both times become yymmdd strings in the default time zone, so a snapshot runs at most
		// once per calendar day.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("MsConfiguration date check : "+dateCheck+" , "+dateLast);
		if (dateCheck.equals(dateLast) == false) {
			// date check 

			last_shot = time;
			// register counter names/units, then persist last_shot to SettingsLast.dat
			DbSettingsPack.send(new H3<Integer, String, String>() {
				@Override
				public void process(Integer key, String name, String unit) {
					DataTextAgent.DB_COUNTER_NAME.add(key, name);
					if (unit != null) {
						DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				}
			});
			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				// Overwrites the file with a single 8-byte long, which the constructor reads back.
				// It is written before the queries run, so a failing query still blocks another
				// snapshot that day.
				fout = new FileOutputStream(fileLast);
				dout = new DataOutputStream(fout);
				dout.writeLong(last_shot);
			} catch (Exception ex) {
				Logger.printStackTrace(ex);
			} finally {
				try {
					if (dout != null)
						dout.close();
					if (fout != null)
						fout.close();
				} catch (IOException ex) {
					Logger.printStackTrace(ex);
				}
			}
			
			final DbSettingsPack settingsPack = new DbSettingsPack();
			settingsPack.time = time;
			Logger.sysout("MsConfiguration: "+time+"   last check: "+last_check);
			
			if (debugbeginend)
				timeElapse = System.currentTimeMillis();
			DaoProxy.read1(sqlConfiguration, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					row.put(DbSettingsPack.name, rs.getString(1));
					// string, number 상관없이 항상 string으로 저장
					row.put(DbSettingsPack.setting, String.valueOf(rs.getObject(2)));
					// Every row goes under the empty key, whatever the source query.
					settingsPack.add("", row);
				}
			});
			DaoProxy.read1(sqlUptime, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					//start_time
					IntMapValue row = new IntMapValue();
					row.put(DbSettingsPack.name, "start_time");
					row.put(DbSettingsPack.setting, rs.getString(1));
					settingsPack.add("", row);
					
					//uptime
					long osTime = rs.getLong(2);
					long dbTime = rs.getLong(3);
					// ms_ticks counts milliseconds since the OS started, and the other column
					// holds that count at server start. For example, 9000000 - 1800000 gives
					// 7200000 ms, stored as "7200 " followed by DateUtil's text.
					long uptime_ms = osTime - dbTime;
					String uptime_f = DateUtil.uptime(uptime_ms);
					
					row = new IntMapValue();
					row.put(DbSettingsPack.name, "uptime");
					row.put(DbSettingsPack.setting, uptime_ms/1000 + " " + uptime_f);
					settingsPack.add("", row);
				}
			});
			
			
			
			//select * from db 
			MapValue result = DaoProxy.getSqlResult("", sqlDatabase, 100);
            // The result is column-major: each column name maps to a list of values, and index i
            // in every list belongs to the same database.
            String [] columns = result.keyArray();
            ListValue[] lv = new ListValue[columns.length];
            int nameColumnIdx = -1;
            
            for (int i=0; i<columns.length; i++) {
            	lv[i] = result.getList(columns[i]);
            	
            	if ("name".equals(columns[i])) {
            		nameColumnIdx = i;
            	}
            }
            
            // Without a "name" column, no per-database rows are added. Otherwise each other column
            // becomes a row named like "master.state".
            if (nameColumnIdx >= 0) {
            	for (int i=0; i<lv[nameColumnIdx].size(); i++) {
            		String dbname = lv[nameColumnIdx].getString(i);
            		
                	for (int j=0; j<columns.length; j++) {
                		if (j == nameColumnIdx) {
                			continue;
                		} else {
                			IntMapValue row = new IntMapValue();
                			row.put(DbSettingsPack.name, dbname + "." + columns[j]);
                			row.put(DbSettingsPack.setting, lv[j].getString(i));
                    		settingsPack.add("", row);
                		}
               		}
            	}
            }
            
            
			DataPackSender.send(settingsPack);
			
			if (debugbeginend) {
				timeElapse = System.currentTimeMillis() - timeElapse;
				Logger.printlnf("WA913", "MS configuration end.  elapse: " + timeElapse);
			}
			
			// Resetting here makes the name pack follow every daily snapshot.
			dbname_timer = 0;
		}

    	// The timer cycles 0, 1, 2 and back to 0, so names are sent every third accepted run,
    	// about every six hours.
    	if (dbname_timer == 0) {
    		final DbNamePack namePack = new DbNamePack();
    		namePack.time = time;
    		// 기본은 0
    		dbnameCount = 0;
    		DaoProxy.read1(sqlDatabaseName, new H2<String, ResultSet>() {
    			@Override
    			public void process(String dbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					row.put(DbNamePack.name, rs.getString(1));
    				Logger.printlnf("WA551", " ***** DBNamePack dbname: " + rs.getString(1));
					namePack.add("", row);
					dbnameCount++;
    			}
    		});
    		// An empty result sends no pack.
    		if (dbnameCount > 0) {
				DataPackSender.send(namePack);
    		}
    	}
    	dbname_timer++;
    	if (dbname_timer == 3) {
    		dbname_timer = 0;
    	}

	}

	public MsConfiguration() {
    	// The file lives under the valvadex.home property, or the working directory if that is
    	// unset.
    	fileLast = SystemX.getProperty("valvadex.home",".") + "/SettingsLast.dat";
    	
    	FileInputStream fin = null;
    	DataInputStream din = null;
    	
    	try {
    		fin = new FileInputStream(fileLast);
    		din = new DataInputStream(fin);
    		last_shot = din.readLong();
    	} catch (FileNotFoundException ex) {
    		Logger.sysout(fileLast + " created.");
    	} catch (Exception ex) {
    		Logger.printStackTrace(ex);
    	} finally {
        	try {
            	if (din != null) din.close();
            	if (fin != null) fin.close();
        	} catch (IOException ex) {
        		Logger.printStackTrace(ex);
        	}
    	}
    	
    	Logger.sysout("MsConfiguration load last time ( " + fileLast + " ) : " + last_shot);
    	
		// Any one of the three debug bits turns on elapsed-time logging.
		if ((Configure.getInstance().debug & (Configure.debugBeginEnd|Configure.debugTiming|Configure.debugTimingLongTerm)) != 0) {
			debugbeginend = true;
		}
    	
	}

}
