/*
 * Sends a PostgreSQL configuration snapshot at most once per calendar day, and a list of database
 * names periodically. process does any work only if two hours have passed since the last check.
 * When the yyMMdd date differs from that of the last snapshot, it registers counter names, writes
 * the snapshot time to a file, and sends every pg_settings row plus start-time and uptime rows.
 * The constructor reads that file, so a restart on the same day does not resend the snapshot. The
 * name list goes out on every third gated call and right after each snapshot.
 */
package valvadex.dbx.counter.task.postgres;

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
import valvadex.lang.value.ListValue;

public class PgSettings implements IDBTask {


	static String sql = "SELECT /* ValvaDex2P#1 */ name,setting,unit FROM pg_settings";
	static String sqlUptime= "select /* ValvaDex2P#1 */ pg_postmaster_start_time() as start_time, extract(epoch from current_timestamp-pg_postmaster_start_time()), current_timestamp-pg_postmaster_start_time() as uptime";

	/**
	 * Path of the file holding last_shot, set in the constructor.
	 */
	private String fileLast;
	private long last_check=0;
	private long last_shot=0;
	/**
	 * Cycles 0, 1, 2; names are sent only when it is 0.
	 */
	private int dbname_timer = 0;

	private int dbnameCount;

	private static boolean debugInfo = false;
	private static boolean debugbeginend = false;
	private long timeElapse = 0;
	public static ListValue db_name = new ListValue();

	static String sqlDat = "select /* ValvaDex2P#2 */ datname from pg_database where datname not like 'template%'";

	@Override
	public void init() {
		last_check=0;
		last_shot=0;
	}

	public void process(final long time) {
		// 2*3600000 is 7200000 ms, two hours between checks.
		if (time - last_check < 2*3600000) return;
		last_check = time;
		// Formats epoch milliseconds as yyMMdd in the default time zone. Two times on the same day
		// give equal strings, and no snapshot is sent.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);

		if (debugInfo) Logger.sysout("PgSettings date check : "+dateCheck+" , "+dateLast);
		if (!dateCheck.equals(dateLast)) {

			last_shot = time;
			DbSettingsPack.send(new H3<Integer, String, String>() {
				public void process(Integer key, String name, String unit) {
					DataTextAgent.DB_COUNTER_NAME.add(key, name);
					if (unit != null)
						DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}
			});

			// Persists the new last_shot so the constructor can restore it after a restart. A
			// write failure is only logged, and the snapshot is still sent.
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
					if (dout != null) dout.close();
					if (fout != null) fout.close();
				} catch (IOException e) {
					Logger.printStackTrace(e);
				}

			}

			final DbSettingsPack settingsPack = new DbSettingsPack();
			settingsPack.time = time;
			if (debugInfo) Logger.sysout("PgSettings: "+time+"   last check: "+last_check);
			if (debugbeginend) {
				timeElapse = System.currentTimeMillis();

			}

			// Each pg_settings row becomes one map of name, setting and unit, added under the
			// empty database name.
			DaoProxy.read1(sql,new H2<String,ResultSet>(){
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					row.put(DbSettingsPack.name, rs.getString(1));
					row.put(DbSettingsPack.setting, rs.getString(2));
					row.put(DbSettingsPack.unit,rs.getString(3));
					settingsPack.add("", row);
				}
			});

			DaoProxy.read1(sqlUptime,new H2<String,ResultSet>(){
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {

					IntMapValue row = new IntMapValue();
					row.put(DbSettingsPack.name, "start_time");
					row.put(DbSettingsPack.setting, rs.getString(1));
					settingsPack.add("",row);

					row = new IntMapValue();
					// Example: extract gives 273906 and the interval text is "3 days
					// 04:05:06.789". The fraction is trimmed, giving the setting "273906 (3 days
					// 04:05:06)".
					int i_uptime = rs.getInt(2);
					String s_uptime = rs.getString(3);
					int i = s_uptime.indexOf('.');
					// cut off fractional seconds when present
					if (i >= 0) s_uptime = s_uptime.substring(0,i);

					String uptime = i_uptime + " ("+s_uptime+")";
					row.put(DbSettingsPack.name, "uptime");
					row.put(DbSettingsPack.setting, uptime);
					settingsPack.add("",row);
				}
			});

			DataPackSender.send(settingsPack);

			if (debugbeginend) {
				timeElapse = System.currentTimeMillis() - timeElapse;
				Logger.printlnf("WA913","Pg settings end.  elapse: "+timeElapse);
			}

			// Resetting the timer makes the name list go out in the same call as the snapshot.
			dbname_timer = 0;
		}

		if (dbname_timer == 0) {
			final DbNamePack namePack = new DbNamePack();
			namePack.time = time;
			dbnameCount = 0;

			DaoProxy.read1(sqlDat,new H2<String,ResultSet>(){
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String dbname = rs.getString(1);
					IntMapValue row = new IntMapValue();
					row.put(DbNamePack.name, dbname);
					if (debugInfo) Logger.printlnf("WA551"," ***** DBNamePack dbname: "+dbname);
					namePack.add("",row);
					dbnameCount++;
				}
			});
			// An empty result sends nothing.
			if (dbnameCount > 0) DataPackSender.send(namePack);

		}
		dbname_timer++;
		// With the two-hour gate, names are sent about every six hours when no snapshot resets the
		// cycle.
		if (dbname_timer == 3) dbname_timer = 0;
	}

	public PgSettings() {

		// The file lives under valvadex.home, or the current directory when that property is unset.
		fileLast = SystemX.getProperty("valvadex.home",".") + "/SettingsLast.dat";
		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			last_shot = din.readLong();
		}
		catch (FileNotFoundException e) {
			Logger.sysout(fileLast+" created.");
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			try {
				if (din != null) din.close();
				if (fin != null) fin.close();
			} catch (IOException e1) {
				Logger.printStackTrace(e1);
			}
		}

		if (debugInfo) Logger.sysout("PgSettings load last time ( "+fileLast+" ) : "+last_shot);

		if ((Configure.getInstance().debug & Configure.debugBeginEnd) != 0) debugbeginend = true;
		if ((Configure.getInstance().debug & Configure.debugInfo) != 0) debugInfo = true;
	}

}
