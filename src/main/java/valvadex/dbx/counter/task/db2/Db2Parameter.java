/*
 * Sends the DB2 database configuration at most once per calendar day, and sends the configured
 * database name every few runs. process works only when two hours have passed since its last run.
 * If the day of the current time differs from the day of last_shot, it reads every name/value pair
 * from SYSIBMADM.DBCFG into one db_db2_parameter pack and saves the send time to SettingsLast.dat.
 * The constructor reads that file back, so after a restart on the same day the configuration is
 * not sent again.
 */
package valvadex.dbx.counter.task.db2;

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
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;

public class Db2Parameter implements IDBTask {

	static String SQL_SETTINGS = "select name, value from SYSIBMADM.DBCFG";
	private String fileLast;

	/**
	 * Zero lets the first process call pass the two-hour gate.
	 */
	private long last_check = 0;
	private long last_shot = 0;
	/**
	 * The db_dbname pack goes out whenever this is 0. With two-hour runs, the name is sent every
	 * third run and again right after each daily configuration send.
	 */
	private int dbname_timer = 0;
	private int dbnameCount;
	
	private static boolean debugbeginend = false;
	private static boolean debugInfo = false;
	private String db;
	
	public void init() {
		last_check = 0;
	}

	public void process(final long time) {
		// runs at most every two hours
		if (time - last_check < 7200000L)
			return;

		last_check = time;

		// Both times are formatted as two-digit year, month and day in the default time zone, so
		// the comparison is per calendar day. A last_shot of 0 never matches the current date, so
		// the first run always sends.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		
		Logger.sysout("Db2Settings date check : "+dateCheck+" , "+dateLast);

		long timeElapse = System.currentTimeMillis();
		if (!dateCheck.equals(dateLast)) {
			// last_shot changes before the file write, so a failed write loses only the saved
			// time, not the in-memory one.
			last_shot = time;
			FileOutputStream fout = null;
			DataOutputStream dout = null;

			try {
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

			final TagCountPack tc_param = new TagCountPack();
			tc_param.time = time;
			tc_param.category = "db_db2_parameter";
			tc_param.putTag("oname", DbInfo.oname);
			tc_param.putTag("_no_5m_hour_", "");
			
			final ListValue tc_nameLv = new ListValue();
			final ListValue tc_valueLv = new ListValue();

			DaoProxy.read1(SQL_SETTINGS, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String name = rs.getString(1);
					String value = rs.getString(2);
					
					// Both lists are filled in the same order, so index i of each describes one
					// parameter.
					tc_nameLv.add(name);
					tc_valueLv.add(value);
				}
			});

			tc_param.put("name", tc_nameLv);
			tc_param.put("value", tc_valueLv);
			DataPackSender.send(tc_param);

			timeElapse = System.currentTimeMillis() - timeElapse;
			if (debugbeginend) {
				Logger.printlnf("WA913", "Db2 parameter end.  elapse: " + timeElapse);
			}
			
			dbname_timer=0;
		}
		
		if(dbname_timer == 0){
			dbnameCount = 0;
			TagCountPack tc_dbname = new TagCountPack();
			final ListValue tc_dbnameLv = new ListValue();
			tc_dbnameLv.add(db);
			tc_dbname.time = time;
			tc_dbname.category = "db_dbname";
			tc_dbname.putTag("oname", DbInfo.oname);
			tc_dbname.put("name", tc_dbnameLv);
			DataPackSender.send(tc_dbname);
		}
		dbname_timer++;
		if(dbname_timer == 3){
			dbname_timer=0;
		}
		
	}

	public Db2Parameter() {
		// The file sits under the valvadex.home property, or under the working directory when that
		// property is unset.
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/SettingsLast.dat";
		{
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
		}
		if (debugInfo){
			Logger.sysout("Db2Parameter load last time ( " + fileLast + " ) : " + last_shot);
		}
		
		// These flags are static and only ever switched on here, so one instance's configuration
		// enables them for every instance.
		if((Configure.getInstance().debug & Configure.debugBeginEnd)!=0){
			debugbeginend=true;
		}
		if((Configure.getInstance().debug & Configure.debugInfo)!=0){
			debugInfo=true;
		}
		Configure conf = Configure.getInstance();
		db = conf.db;
	}
}
