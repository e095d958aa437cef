/*
 * Once a two-hour gate passes, sends the database parameter list at most once per calendar day and
 * the database or container names on every third pass. The day of the last settings send is kept
 * in a file under the home directory, so a restart on the same day does not resend it. A day
 * change also sends counter names and units to DataTextAgent, rewrites the file and resets the
 * name counter, so names always follow a fresh settings send. On version 12 and above the names
 * come from the container list, with the first known database name as fallback.
 */
package valvadex.dbx.counter.task.oracle;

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

public class OraParameter implements IDBTask {

	static String sqlParam = "select /* ValvaDex3P#1 */ name,value from v$parameter";
	/**
	 * Returns the same two columns, name then value, as sqlParam, so both read callbacks take
	 * column 1 as the name and column 2 as the setting.
	 */
	static String sqlHiddenParam = "SELECT i.ksppinm name, v.ksppstvl VALUE"
			+ " FROM valvadex_vw_ksppi i, valvadex_vw_ksppcv v"
			+ " WHERE i.indx = v.indx";
	static String sqlInstance = "select /* ValvaDex3P#2 */ instance_name from v$instance";

	static String sqlCon = "select /* ValvaDex3P#3 */ con_name,con_id from v$active_services group by con_name,con_id";

	static String sqlCon2 = "select /* ValvaDex3P#3 */ name from v$containers where con_id>0 and name<>'PDB$SEED'";

	private String fileLast;
	/**
	 * Starts at 0, so the first call to process passes the two-hour gate.
	 */
	private long last_check = 0;
	/**
	 * Time of the last settings send, loaded from fileLast by the constructor and written back
	 * after each new send.
	 */
	private long last_shot = 0;
	/**
	 * Counts passes through the gate from 0 to 2; names are sent only when it is 0.
	 */
	private int dbname_timer = 0;
	private int dbnameCount ;
	private static boolean debugbeginend = false;
	/**
	 * Static, so the value set by the most recent constructor applies to every instance.
	 */
	private static boolean hidden_param = false;

	public void init() {
		last_check = 0;
	}

	public void process(long time) {

		// run at most every two hours
		if (time - last_check < 7200000L)
			return;
		last_check = time;

		// The time is reduced to its two-digit year, month and day, so any two times on the same
		// day give equal strings and skip the settings block.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("OraSettings date check : " + dateCheck + " , " + dateLast);
		if (!dateCheck.equals(dateLast)) {
			last_shot = time;
            // The callback registers each counter key's name, and its unit only when one is given.
            DbSettingsPack.send(new H3<Integer, String, String>() {
		          public void process(Integer key, String name, String unit) {
		          		DataTextAgent.DB_COUNTER_NAME.add(key , name);
		              if (unit != null)
		                DataTextAgent.DB_COUNTER_UNIT.add(key , unit);
        }});
			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				// Writes the 8-byte send time over the old file; a write failure is only logged,
				// so the settings are still sent that pass.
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

			// send db settings

			final DbSettingsPack settingsPack = new DbSettingsPack();
			settingsPack.time = time;

			Logger.sysout("OraSettings: " + time + "   last check: "
					+ last_check);
			long timeElapse = System.currentTimeMillis();
			// hidden_param is copied from ora_hidden_param at construction. When it is set, names
			// and values come from the valvadex_vw_ views instead of v$parameter.
			if (hidden_param) {
				DaoProxy.read1(sqlHiddenParam, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {

						IntMapValue row = new IntMapValue();
						row.put(DbSettingsPack.name, rs.getString(1));
						row.put(DbSettingsPack.setting, rs.getString(2));
						settingsPack.add("",row);
					}
				});
			} else {
				DaoProxy.read1(sqlParam, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {

						IntMapValue row = new IntMapValue();
						row.put(DbSettingsPack.name, rs.getString(1));
						row.put(DbSettingsPack.setting, rs.getString(2));
						settingsPack.add("",row);
					}
				});
			}
			DataPackSender.send(settingsPack);
			timeElapse = System.currentTimeMillis() - timeElapse;
			if (debugbeginend)
				Logger.printlnf("WA913", "Ora parameter end.  elapse: " + timeElapse);

			// Resetting here makes the name block below run in this same pass.
			dbname_timer = 0;
		}

		if (dbname_timer == 0) {
			final DbNamePack namePack = new DbNamePack();

			namePack.time = time;
			if (OraInfo.versionMajor >= 12) {
				dbnameCount = 0;
				DaoProxy.read1(sqlCon2, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						IntMapValue row = new IntMapValue();
						String name;
						name =  rs.getString(1);
						row.put(DbNamePack.name, name);
						Logger.printlnf("WA551"," ***** DBNamePack dbname: "+name );
						namePack.add("", row);
						dbnameCount++;
					}
				});
				// If the container query returned no rows, the first known database name is sent
				// instead, so a names pack goes out on every run of this block.
				if(dbnameCount>0){
					DataPackSender.send(namePack);
				}else{
					IntMapValue row = new IntMapValue();
					row.put(DbNamePack.name, OraInfo.dbNames[0]);
					namePack.add("", row);
					DataPackSender.send(namePack);
				}

			} else {
				IntMapValue row = new IntMapValue();

				row.put(DbNamePack.name, OraInfo.dbNames[0]);
				namePack.add("", row);
				DataPackSender.send(namePack);

			}

		}

		// Example: after a day change the names go out with the timer at 0, which becomes 1, then
		// 2, then wraps to 0, so the next pass through the gate sends names again.
		dbname_timer++;
		if (dbname_timer == 3)
			dbname_timer = 0;

	}

	public OraParameter() {
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/SettingsLast.dat";

		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			// If the file does not exist, last_shot stays 0, whose date never matches the current
			// day, so the first gated pass sends settings.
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
		Logger.sysout("OraSettings load last time ( " + fileLast + " ) : "
				+ last_shot);
		if ((Configure.getInstance().debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;


		Configure conf = Configure.getInstance();
		hidden_param = conf.ora_hidden_param;

	}


}
