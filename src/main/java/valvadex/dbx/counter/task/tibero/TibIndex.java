/*
 * Collects Tibero statistic names at most once per calendar day and sends them together in one
 * DbIndexPack. process(DbRealCounterPack) first applies a two-hour check interval, then compares
 * the day of pack.time with the day of last_shot. last_shot is written to IndexLast.dat, so a
 * restart on the same day does not send again. The constructor reloads that value, and init zeroes
 * both timestamps so the next call sends. The other process overloads do nothing.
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

public class TibIndex implements IDBCounterTask {
	/**
	 * Column 1 becomes the pack's id and column 2 its name.
	 */
	static String sqlStat = "select stat#,name from v$statname";
	static String sqlEvent = "select event#,name from v$event_name";

	/**
	 * Holds last_shot as one 8-byte long, written with DataOutputStream.writeLong.
	 */
	private String fileLast;
	private long last_shot = 0;
	/**
	 * Updated whenever the two-hour gate passes, even if the day check then returns.
	 */
	private long last_check = 0;

	/**
	 * Static, so the configuration bit read by any constructor turns on elapsed-time logging for
	 * every instance.
	 */
	private static boolean debugbeginend = false;
	private long timeElapse = 0;

	public void init() {
		last_check = 0;
		last_shot = 0;
	}

	public void process(TagCountPack pack) {

	}

	public void process(final DbRealCounterPack pack) {
		// 7200000 ms is two hours; a pack 1000 ms after a check at time 0 returns here.
		if (pack.time - last_check < 7200000)
			return;

		last_check = pack.time;

		// send once per day, when the date has changed
		String dateCheck = String.format("%1$ty%1$tm%1$td", (pack.time));
		String dateLast = String.format("%1$ty%1$tm%1$td", (last_shot));

		Logger.sysout("TibIndex date check : " + dateCheck + " , " + dateLast);

		if (dateCheck.equals(dateLast))
			return;

		// Set before the file write so the file records this run.
		last_shot = pack.time;

		// Each key passed to the handler gets its name registered, and its unit too unless the
		// unit is null.
		DbIndexPack.send(new H3<Integer, String, String>() {
			public void process(Integer key, String name, String unit) {
				DataTextAgent.DB_COUNTER_NAME.add(key, name);
				if (unit != null) {
					DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}
			}
		});

		{
			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				// Overwrites the file; a failure is only logged, and the in-memory last_shot still
				// blocks resends until restart.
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
		}

		final DbIndexPack indexPack = new DbIndexPack();
		indexPack.time = pack.time;
		indexPack.oid = pack.oid;
		indexPack.pcode = pack.pcode;

		Logger.sysout("TibIndex: " + pack.time + "   last check: " + last_check);

		if (debugbeginend)
			timeElapse = System.currentTimeMillis();

		// Each returned row adds one entry under the empty key "".
		DaoProxy.read1(sqlStat, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs)throws Exception {
					IntMapValue row = new IntMapValue();
					row.put(DbIndexPack.id, rs.getString(1));
					row.put(DbIndexPack.name, rs.getString(2));

					indexPack.add("", row);
			}
		});

		// if tibero less than 6, add new row
		if (TibInfo.versionMajor < 6){
			IntMapValue row = new IntMapValue();
			row.put(DbIndexPack.id, "10000");
			row.put(DbIndexPack.name, "logical reads");

			indexPack.add("", row);

			row = new IntMapValue();
			row.put(DbIndexPack.id, "10001");
			row.put(DbIndexPack.name, "physical reads");

			indexPack.add("", row);
		}
		DataPackSender.send(indexPack);

		if (debugbeginend) {
			timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA913", "Tib index end.  elapse: " + timeElapse);
		}
	}

	public void process(final DbRealCounterPack pack, final TagCountPack[] tcList) {
	}

	public TibIndex() {
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/IndexLast.dat";

		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			// A missing file leaves last_shot at 0; other errors, such as EOFException on a file
			// shorter than 8 bytes, are logged and also leave 0.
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
			} catch (IOException e1) {
				Logger.printStackTrace(e1);
			}
		}
		Logger.sysout("TibIndex load last time ( " + fileLast + " ) : " + last_shot);

		if ((Configure.getInstance().debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
	}

}
