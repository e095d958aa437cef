/*
 * Sends Oracle's statistic-number-to-name table at most once per calendar day, checking every two
 * hours. The constructor reads the last send time from a file. Each send re-registers
 * DbIndexPack's counter names and saves the new send time to that file. It then queries v$statname
 * and ships the rows in a DbIndexPack that carries the incoming pack's time, oid and pcode. Only
 * the debug flag is static; the timestamps belong to each instance.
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
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbIndexPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;

public class OraIndex implements IDBCounterTask {

	/**
	 * Column 1 is the statistic number and column 2 its name; both are read as strings.
	 */
	static String sql = "select /* ValvaDex3E#1 */ statistic#, name from v$statname";

	private String fileLast;
	/**
	 * Time of the last send, compared by day, not by interval.
	 */
	private long last_shot = 0;
	/**
	 * init zeroes only this field, so the next call checks again but still skips if today was
	 * already sent.
	 */
	private long last_check = 0;
	private static boolean debugbeginend = false;
	private long timeElapse = 0;

	@Override
	public void init() {
		last_check = 0;
	}

	@Override
	public void process(TagCountPack p) {
	}

	@Override
	public void process(DbRealCounterPack p) {
		// 2시간에 한번씩 수행
		if (p.time - last_check < 7200000L)
			return;

		last_check = p.time;
		
		// Formats a two-digit year, month and day in the JVM's default time zone; equal strings
		// mean the same day.
		String dateCheck = String.format("%1$ty%1$tm%1$td", p.time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("OraIndex date check : " + dateCheck + " , " + dateLast);
		
		if (dateCheck.equals(dateLast))
			return;

		// Set and saved before the statistic query runs, so today counts as done whatever the
		// query returns.
		last_shot = p.time;

		DbIndexPack.send(new H3<Integer, String, String>() {

			@Override
			public void process(Integer key, String name, String unit) {
				DataTextAgent.DB_COUNTER_NAME.add(key, name);
				if (unit != null) {
					DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}
			}

		});
		// 파일에 체크한 유닉스 시간을 저장한다.
		FileOutputStream fout = null;
		DataOutputStream dout = null;
		try {
			// Overwrites the file with one eight-byte long.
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
		
		
		final DbIndexPack indexPack = new DbIndexPack();
		indexPack.time = p.time;
		indexPack.oid = p.oid;
		indexPack.pcode = p.pcode;

		Logger.sysout("OraIndex: " + p.time + "   last check: " + last_check);
		
		if(debugbeginend) timeElapse = System.currentTimeMillis();
		DaoProxy.read1(sql, new H2<String, ResultSet>() {

			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				
				// Each row becomes a map under the DbIndexPack id and name keys, added with an
				// empty database name.
				IntMapValue row = new IntMapValue();
				row.put(DbIndexPack.id, rs.getString(1));
				row.put(DbIndexPack.name, rs.getString(2));

				indexPack.add("", row);

			}

		});
		
		// send db index pack
		DataPackSender.send(indexPack);
		
		
		
		
		if(debugbeginend) {
			timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA913", "Ora index end.  elapse: " + timeElapse);
		}

	}// process

	public OraIndex() {

		// The file sits under valvadex.home, or the working directory if that is unset. If the file
		// is missing, last_shot stays 0, whose date never matches today, so the first check sends.
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/" + "IndexLast.dat";

		// 파일 로딩
		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);

			// A file shorter than eight bytes fails here; the generic handler logs it and
			// last_shot stays 0.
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

		Logger.sysout("OraIndex load last time ( " + fileLast + " ) : " + last_shot);

		// The flag is static, so any instance that sees the debug bit turns it on for all.
		if ((Configure.getInstance().debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
	}// constructor

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		
	}

	
}
