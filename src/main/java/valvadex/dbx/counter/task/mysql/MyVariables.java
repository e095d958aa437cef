/*
 * Takes a daily snapshot of server settings and schema names. process acts at most every two
 * hours. When the calendar day of the call differs from that of last_shot, it saves the new
 * last_shot to a file. It then sends one DbSettingsPack holding all global variables plus the
 * global status entries flagged 16 in MyDBStat.statCurrMap. Schema names go out in a DbNamePack on
 * every third check, counted by dbname_timer. A snapshot resets that counter, so names follow each
 * snapshot at once. The constructor reads last_shot back, so a restart on the same day does not
 * repeat the snapshot.
 */
package valvadex.dbx.counter.task.mysql;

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
import valvadex.util.HashUtil;

public class MyVariables implements IDBTask {
	private static String sql = "show global variables";
	private static String sqlStat = "show global status";

	private static String sqlDatabase = "select schema_name from information_schema.schemata "
			+ " where schema_name <> 'information_schema' and schema_name <> 'performance_schema'";

	/**
	 * Path of SettingsLast.dat under valvadex.home, holding last_shot as one long.
	 */
	private String fileLast;
	private long last_check = 0;
	private long last_shot = 0;

	/**
	 * Cycles through 0, 1, 2; schema names are read when it is 0.
	 */
	private int dbname_timer = 0;// 0~2
	private int dbnameCount;

	private static boolean debugbeginend = false;

	/**
	 * Zeroing last_shot makes the next check take a snapshot whatever the saved file holds.
	 */
	@Override
	public void init() {
		last_check = 0;
		last_shot = 0;
	}

	@Override
	public void process(long time) {
		if (time - last_check < 2 * 60 * 60 * 1000) { // 2시간
			return;
		}
		last_check = time;

		// Two-digit year, month and day, so any two times on the same day compare equal.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("MyVariables date check : " + dateCheck + " , " + dateLast);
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
				// Saved before the queries run, so a failed query does not bring a second snapshot
				// the same day.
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
			Logger.sysout("MyVariables: " + time + "   last check: " + last_check);
			long timeElapse = System.currentTimeMillis();
			DaoProxy.read1(sql, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					row.put(DbSettingsPack.name, rs.getString(1));
					row.put(DbSettingsPack.setting, rs.getString(2));
					settingsPack.add("", row);
				}
			});

			DaoProxy.read1(sqlStat, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String name = rs.getString(1);
					// Only status names whose hash maps to flag 16 are kept. Each kept name gets a
					// (stat) suffix to set it apart from variables.
					int statHash = HashUtil.hash(name);
					int currFlag = MyDBStat.statCurrMap.getInt(statHash);
					if (currFlag != 16) {
						return;
					}
					String value = rs.getString(2);
					IntMapValue row = new IntMapValue();
					row.put(DbSettingsPack.name, name + "(stat)");
					row.put(DbSettingsPack.setting, value);
					settingsPack.add("", row);
				}
			});

			DataPackSender.send(settingsPack);
			timeElapse = System.currentTimeMillis() - timeElapse;
			if (debugbeginend) {
				Logger.printlnf("WA913", "My variables end.  elapse: " + timeElapse);
			}
			// Makes the schema name block below run in this same check.
			dbname_timer = 0;
		}

		// schema names are sent on every third check
		if (dbname_timer == 0) {
			final DbNamePack namePack = new DbNamePack();
			namePack.time = time;

			dbnameCount = 0;
			DaoProxy.read1(sqlDatabase, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					row.put(DbNamePack.name, rs.getString(1));
					Logger.printlnf("WA551", "***** DBNamePack dbname: " + rs.getString(1));
					namePack.add("", row);

					dbnameCount++;
				}
			});

			// No pack is sent when the query returns no schema.
			if (dbnameCount > 0)
				DataPackSender.send(namePack);

		}
		dbname_timer++;
		if (dbname_timer == 3)
			dbname_timer = 0;
	}

	/**
	 * A missing file leaves last_shot at 0, so the first check takes a snapshot; process writes
	 * the file then.
	 */
	public MyVariables() {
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
			Logger.printStackTrace(e);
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
		Logger.sysout("MyVariables load last time ( " + fileLast + " ) : " + last_shot);
		if ((Configure.getInstance().debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
	}
}
