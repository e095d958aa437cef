/*
 * Sends a daily snapshot of Tibero parameters and, on a shorter cycle, the instance name. process
 * does real work at most once per two hours of the given time. When the local date (yymmdd) of
 * that time differs from the last snapshot's, it registers counter names and units and saves the
 * snapshot time to SettingsLast.dat under valvadex.home. It then sends every v$parameters row in
 * one DbSettingsPack. The constructor reads that file back, so a restart on the same day does not
 * send again.
 */
package valvadex.dbx.counter.task.tibero;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;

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

public class TibParameters implements IDBTask 
{
	static String sqlParam = "select name,value from v$parameters";
	static String sqlInstance = "select instance_name from v$instance";
	private String fileLast;
	private long last_check = 0;
	private long last_shot = 0;
	private int dbname_timer = 0;
	private int dbnameCount;
	
	private static boolean debugbeginend = false;
	private long timeElapse = 0;
	
	
	public void init() {
		last_check = 0;
		last_shot = 0;
	}
	
	public void process(final long time) {
		
		// last_check is 0 after init, so the first call passes; times are in milliseconds.
		if (time - last_check < 7200000) return;	// 1000 * 60 * 60 * 2 = 2 hours
		last_check = time;
		
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("TibSettings date check : " + dateCheck + " , " + dateLast);
		// Checks at 23:00 and at 01:00 the next day give different strings and trigger a snapshot.
		// last_shot 0 formats as the epoch date, so a first run with no saved file takes a
		// snapshot.
		if ( ! dateCheck.equals(dateLast)) {
			last_shot = time;
			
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
				// Overwrites the file with last_shot as one 8-byte long, the format the
				// constructor reads. A write failure is only logged, and the snapshot still goes
				// out.
				fout = new FileOutputStream(fileLast);
				dout = new DataOutputStream(fout);
				dout.writeLong(last_shot);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				try {
					if (dout != null)
						dout.close();
					if (fout != null)
						fout.close();
				} catch (IOException e) {
					Logger.printStackTrace(e);
				}			
			}
			
			final DbSettingsPack settingsPack = new DbSettingsPack();
			settingsPack.time = time;
			Logger.sysout("TibSettings: " + time + "   last check: " + last_check);
			if( debugbeginend )  {
				timeElapse = System.currentTimeMillis();
			}
			DaoProxy.read1(sqlParam, new H2<String,ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					row.put(DbSettingsPack.name, rs.getString(1));
					row.put(DbSettingsPack.setting, rs.getString(2));
					settingsPack.add("", row);
				}
			});
			
			DataPackSender.send(settingsPack);
			if( debugbeginend ) {
				timeElapse = System.currentTimeMillis() - timeElapse;
				Logger.printlnf("WA913", "Tib parameters end.  elapse: " + timeElapse);
			}
			
			// Resetting the counter makes the instance name go out right after a snapshot.
			dbname_timer = 0;
		}
		
		if (dbname_timer == 0) {
			final DbNamePack namePack = new DbNamePack();
			namePack.time = time;
			dbnameCount = 0;
			DaoProxy.read1(sqlInstance, new H2<String,ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					String name = rs.getString(1);
					row.put(DbNamePack.name, name);
					Logger.printlnf("WA551", " ***** DBNamePack dbname: " + name);
					namePack.add("", row);
					dbnameCount++;
				}
			});
			if (dbnameCount > 0)
				DataPackSender.send(namePack);
		}

		// The counter wraps through 0, 1, 2, so the name pack is sent on every third call that
		// passes the two-hour gate, about every six hours.
		dbname_timer++;
		if (dbname_timer == 3)
			dbname_timer = 0;
	}

	public TibParameters() {

		// Any read failure, including a missing file, leaves last_shot at 0.
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/SettingsLast.dat"; 
		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			last_shot = din.readLong();
		} catch (FileNotFoundException e) {
			Logger.sysout(fileLast + " created.");
		} catch (Exception e) {
			Logger.sysout("SettingsLast.dat read error: " + e);
		} finally {
			try {
				if (din != null)
					din.close();
				if (fin != null)
					fin.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}			
		}
		
		Logger.sysout("TibSettings load last time ( "+ fileLast + " ) : " +last_shot);
		if( (Configure.getInstance().debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
	}
	
}
