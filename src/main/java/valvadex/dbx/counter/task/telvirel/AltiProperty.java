/*
 * Sends the database settings once a day and the database name every few runs. process does
 * nothing unless two hours have passed since last_check. On the first run of a new calendar day
 * (compared with last_shot) it registers counter names and units, saves last_shot to
 * SettingsLast.dat, and reads the name/value rows of v$property into one DbSettingsPack, which it
 * sends. The constructor reads last_shot back from that file, so a restart on the same day does
 * not resend the settings.
 */
package valvadex.dbx.counter.task.telvirel;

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

public class AltiProperty implements IDBTask {
	static String sqlProperty = "select name,value1 from v$property";
	static String sqlDBName = "select db_name from v$database";

	private String fileLast;
	/**
	 * last_check gates the two-hour interval; last_shot is the time of the last daily settings
	 * send and is the value saved to the file.
	 */
	private long last_check = 0;
	private long last_shot = 0;

	private int dbname_timer = 0;
	private int dbnameCount;
	private static boolean debugbeginend = false;
	
	@Override
	public void init() {
		// Resetting last_check lets the next process call run at once, while last_shot is kept, so
		// the daily send still depends on the saved date.
		last_check = 0;
	}

	@Override
	public void process(long time) {
		// at most once every two hours
		if (time - last_check < 7200000L) {
			return;
		}
		last_check = time;
		
		// Both times become a yymmdd text in the default time zone, so a new day starts at
		// midnight. With last_shot 0 (no saved file) the dates differ and the first run sends.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);

		Logger.sysout("AltiProperty date check : " + dateCheck + " , "+ dateLast);

		if (!dateCheck.equals(dateLast)) {
			last_shot = time;

			DbSettingsPack.send(new H3<Integer, String, String>() {
				@Override
				public void process(Integer key, String name, String unit) {
					DataTextAgent.DB_COUNTER_NAME.add(key, name);
					if (unit != null)
						DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}
			});

			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				// The new last_shot is written as one long, the same form the constructor reads
				// back with readLong.
				fout = new FileOutputStream(fileLast);
				dout = new DataOutputStream(fout);
				dout.writeLong(last_shot);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			}
			finally {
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
			
			Logger.sysout("AltiProperty: " + time + "   last check: " + last_check );

			long timeElapse = System.currentTimeMillis();
			
			DaoProxy.read1(sqlProperty, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					row.put(DbSettingsPack.name, rs.getString(1));
					row.put(DbSettingsPack.setting, rs.getString(2));
					
					Logger.sysout("Property: " + rs.getString(1) + " : " + rs.getString(2));
	
					settingsPack.add("", row);
				}
			});

			DataPackSender.send(settingsPack);
			
			timeElapse = System.currentTimeMillis() - timeElapse;
			
			if (debugbeginend) Logger.printlnf("WA913", "Alti property end.  elapse: " + timeElapse);
			
			// Resetting the timer makes the database name go out in the same run as the settings.
			dbname_timer = 0;
		}
		
		if (dbname_timer == 0) {
			final DbNamePack namePack = new DbNamePack();
			namePack.time = time;
			dbnameCount = 0;
			DaoProxy.read1(sqlDBName, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					String name = rs.getString(1);
					row.put(DbNamePack.name, name);
					Logger.printlnf("WA551", " ***** BNamePack bname: " + name);
					namePack.add("", row);
					dbnameCount++;
				}
			});
			
			// A name pack is sent only when the query gave at least one row.
			if (dbnameCount > 0) {
				DataPackSender.send(namePack);
			}
		}
		// The timer cycles 0, 1, 2 and 3 wraps to 0, so the name is sent on every third run that
		// passes the two-hour gate.
		dbname_timer++;
		if (dbname_timer == 3) {
			dbname_timer = 0;
		}
	} // process

	public AltiProperty() {
		// valvadex.home falls back to the working directory. A missing file leaves last_shot at 0.
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/SettingsLast.dat";
		// read last time
		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			last_shot = din.readLong();
		} catch (FileNotFoundException e) {
			Logger.sysout(fileLast + " created.");
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		finally {
			try {
				if (din != null)
					din.close();
				if (fin != null)
					fin.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}
		Logger.sysout("AltiProperty load last time ( " + fileLast + " ) : " + last_shot);
		
		// conf
		if ((Configure.getInstance().debug & Configure.debugBeginEnd) != 0) {
			// debugbeginend is static, so building any instance with this debug flag turns on the
			// end-of-query timing log for all of them.
			debugbeginend = true;
		}
	}
}
