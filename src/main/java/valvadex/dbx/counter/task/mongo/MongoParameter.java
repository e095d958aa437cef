/*
 * Sends the server's configuration as a "parameter" tag pack at most once per calendar day, and
 * the list of database names more often. process is gated to one pass per two hours. On the first
 * pass of a new day it saves the time to SettingsLast.dat, flattens the getParameter output plus
 * the flag-2 serverStatus fields into the pack, and resets the name counter so database names go
 * out on the same pass. The RR methods do the same flattening into a MapValue and depend on the
 * static mapCurr table that the constructor fills.
 */
package valvadex.dbx.counter.task.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoIterable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.bson.Document;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.MongoConnection;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;

public class MongoParameter implements IDBTask {

	/**
	 * SettingsLast.dat under valvadex.home, or the working directory if that is unset; it holds
	 * one long, written by writeLong and read back by readLong.
	 */
	private String fileLast;
	/**
	 * Time of the last pass that got past the two-hour gate; it starts at 0, so the first call
	 * runs.
	 */
	private long last_check = 0;
	/**
	 * Time of the last parameter snapshot, persisted so that a restart on the same day does not
	 * send again.
	 */
	private long last_shot = 0;

	/**
	 * Counts passes modulo 3. Names are sent when it is 0: on the first pass, right after a
	 * snapshot, and then every third pass.
	 */
	private int dbname_timer = 0;

	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
	private static boolean debugrr = false;
	private long timeElapse = 0L;
	/**
	 * Maps a leaf-first key to its flag digit. It is static and filled by the constructor, so the
	 * static RR walkers need a MongoParameter to have been built first.
	 */
	private static MapValue mapCurr = new MapValue();

	public void init() {
	}

	public void process(long time) {
		if ((time - last_check) < 2 * 3600 * 1000L) {
			return;
		}
		last_check = time;
		// Dates are compared as yyMMdd strings in the JVM's default time zone, so a snapshot is
		// taken on the first gated pass after local midnight. With last_shot still 0, the dates
		// differ and a snapshot is taken at once.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("MongoParameter date check : " + dateCheck + " , " + dateLast);
		if (dateCheck.equals(dateLast) == false) {
			last_shot = time;
			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				// The time is saved before the pack is built, so a failure while collecting still
				// counts as today's snapshot.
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
			if (debugbeginend) {
				timeElapse = System.currentTimeMillis();
			}
			TagCountPack tc = new TagCountPack();
			tc.category = "parameter";
			tc.putTag("_no_5m_hour_", "");
			tc.time = time;
			tc.putTag("oname", DbInfo.oname);
			getParameter(tc);
			DataPackSender.send(tc);

			if (debugbeginend) {
				timeElapse = System.currentTimeMillis() - timeElapse;
				Logger.printlnf("WA913", "Mongo Parameter end." + "  elapse: " + timeElapse);
			}
			// Makes the database-name listing below run on this same pass.
			dbname_timer = 0;
		}
		if (dbname_timer == 0) {
			// DB name
			MongoClient client = MongoConnection.openClient("");
			boolean failed = false;
			try {
				MongoIterable<String> dbNames = client.listDatabaseNames();
				Iterator iterator = dbNames.iterator();
				while (iterator.hasNext()) {
					String db = (String) iterator.next();
					Logger.sysout("DBName: " + db);
					TagCountPack tc = new TagCountPack();
					tc.category = "dbname";
					tc.time = time;
					tc.putTag("oname", DbInfo.oname);
					tc.putTag("_no_5m_hour_", "");
					tc.put("name", db);
					DataPackSender.send(tc);
				}
			} catch (Exception e) {
				Logger.sysout("MongoParameter (listDatabaseNames) error: " + e);
				failed = true;
				// The increment is a read-modify-write on shared static state, so it is done
				// holding the MongoConnection class lock.
				synchronized (MongoConnection.class) {
					MongoConnection.errCnt++;
				}
			}
			MongoConnection.close(client, failed);
		}
		// Trace from 0: send and go to 1; skip and go to 2; skip and go to 3, which wraps to 0;
		// send on the next pass.
		dbname_timer++;
		if (dbname_timer == 3) dbname_timer = 0;
	}

	/**
	 * Fills tc with every flattened getParameter field, then with only the serverStatus fields
	 * flagged 2; a command that returns null just adds nothing.
	 */
	public void getParameter(TagCountPack tc) {
		Document param = MongoConnection.runCommand("getParameter", "*", "");
		if (param != null) {
			printDocument(param, "", tc);
		}

		Document svrStats = MongoConnection.runCommand("serverStatus", "");
		if (svrStats != null) {
			serverStatusParameter(svrStats, "", tc);
		}
	}
	
	public static void getParameterRR(MapValue m) {		
		Document param = MongoConnection.runCommand("getParameter", "*", "");
		if (param != null) {
			printDocumentRR(param, "", m);
		}

		Document svrStats = MongoConnection.runCommand("serverStatus", "");
		if (svrStats != null) {
			serverStatusParameterRR(svrStats, "", m);
		}
	}

	/**
	 * Flattens doc into tc. A nested document's fields are named child + '$' + parent + post, so
	 * {storageEngine:{name:"wiredTiger"}} gives name$storageEngine. Array elements get their index
	 * appended: x:[5,{y:1}] gives x0 = 5 and y$x1 = 1. Null values are stored as empty strings,
	 * and the mountInfo and authenticationMechanisms arrays are only logged.
	 */
	public void printDocument(Document doc, String post, TagCountPack tc) {
		Set<String> keys = doc.keySet();
		Iterator<String> iter = keys.iterator();
		String type, value = "";
		while (iter.hasNext()) {
			String key = iter.next();
			Object obj = doc.get(key);
			if (obj == null) {
				type = "";
				value = "";
			} else {
				type = obj.getClass().getSimpleName();
				if ("Document".equals(type)) {
					printDocument((Document) obj, '$' + key + post, tc);
					continue;
				}

				if ("ArrayList".equals(type)) {
					int i = 0;
					ArrayList al = (ArrayList) obj;
					if (key.equals("mountInfo") || key.equals("authenticationMechanisms")) {
						for (Object aa : al) {
							Logger.sysout(key + i + ": " + aa.toString());
							i++;
						}
					} else {
						for (Object aa : al) {
							if (aa instanceof Document) {
								printDocument((Document) aa, '$' + key + i + post, tc);
							} else {
								tc.put(key + i + post, aa == null ? "" : aa.toString());
							}
							i++;
						}
					}
					continue;
				}
				value = obj.toString();
			}
			tc.put(key + post, value);
			if (debugdetail) {
				Logger.sysout("Parameter: " + key + post + " (" + type + ") : " + value);
			}
		}
	}
	
	/**
	 * Same flattening as printDocument, but it writes into m and logs under the request-reply
	 * debug flag.
	 */
	public static void printDocumentRR(Document doc, String post, MapValue m) {
		Set<String> keys = doc.keySet();
		Iterator<String> iter = keys.iterator();
		String type, value = "";
		while (iter.hasNext()) {
			String key = iter.next();
			Object obj = doc.get(key);
			if (obj == null) {
				type = "";
				value = "";
			} else {
				type = obj.getClass().getSimpleName();
				if ("Document".equals(type)) {
					printDocumentRR((Document) obj, '$' + key + post, m);
					continue;
				}

				if ("ArrayList".equals(type)) {
					int i = 0;
					ArrayList al = (ArrayList) obj;
					if (key.equals("mountInfo") || key.equals("authenticationMechanisms")) {
						for (Object aa : al) {
							Logger.sysout(key + i + ": " + aa.toString());
							i++;
						}
					} else {
						for (Object aa : al) {
							if (aa instanceof Document) {
								printDocumentRR((Document) aa, '$' + key + i + post, m);
							} else {
								m.put(key + i + post, aa == null ? "" : aa.toString());
							}
							i++;
						}
					}
					continue;
				}
				value = obj.toString();
			}
			m.put(key + post, value);
			if (debugrr) {
				Logger.sysout("RR Parameter: " + key + post + " (" + type + ") : " + value);
			}
		}
	}

	/**
	 * Flattens like printDocument but does not expand arrays, storing their toString instead. It
	 * copies a key only when mapCurr gives 2 for it: with {host:"h", connections:{current:5}},
	 * host (flag 2) is copied and current$connections (flag 3) is not.
	 */
	public void serverStatusParameter(Document doc, String post, TagCountPack tc) {
		Set<String> keys = doc.keySet();
		Iterator<String> iter = keys.iterator();
		String type, value = "";
		while (iter.hasNext()) {
			String key = iter.next();
			Object obj = doc.get(key);
			if (obj == null) {
				type = "";
				value = "";
			} else {
				type = obj.getClass().getSimpleName();
				if ("Document".equals(type)) {
					serverStatusParameter((Document) obj, '$' + key + post, tc);
					continue;
				}
				value = obj.toString();
			}

			int flag = mapCurr.getInt(key + post);
			if (flag == 2) {
				tc.put(key + post, value);
				if (debugdetail) {
					Logger.sysout("Parameter from serverStatus: " + key + post + " : " + value);
				}
			}
		}
	}
	
	/**
	 * Static twin of serverStatusParameter that writes into m.
	 */
	public static void serverStatusParameterRR(Document doc, String post, MapValue m) {
		Set<String> keys = doc.keySet();
		Iterator<String> iter = keys.iterator();
		String type, value = "";
		while (iter.hasNext()) {
			String key = iter.next();
			Object obj = doc.get(key);
			if (obj == null) {
				type = "";
				value = "";
			} else {
				type = obj.getClass().getSimpleName();
				if ("Document".equals(type)) {
					serverStatusParameterRR((Document) obj, '$' + key + post, m);
					continue;
				}
				value = obj.toString();
			}

			int flag = mapCurr.getInt(key + post);
			if (flag == 2) {
				m.put(key + post, value);
				if (debugrr) {
					Logger.sysout("RR Parameter from serverStatus: " + key + post + " : " + value);
				}
			}
		}
	}

	public MongoParameter() {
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
				if (din != null) din.close();
				if (fin != null) fin.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}
		Logger.sysout("MongoParameter load last time ( " + fileLast + " ) : " + last_shot);

		Configure conf = Configure.getInstance();
		// The debug switches are static and only ever turned on, so any instance built with a
		// debug bit set enables that switch for all instances.
		if ((conf.debug & (Configure.debugBeginEnd | Configure.debugTiming1Min)) != 0) debugbeginend = true;
		if ((conf.debug & (Configure.debugDetail)) != 0) debugdetail = true;
		if ((conf.debug & (Configure.debugRequestReply)) != 0) debugrr = true;
		
		// first character of each entry is its flag digit, the rest is the key
		for (int i = 0; i < MongoInfo.currIndexR.length; i++) {
			// charAt(0) - '0' turns the leading digit into its int flag, so "2host" maps host to
			// 2.
			mapCurr.put(MongoInfo.currIndexR[i].substring(1), MongoInfo.currIndexR[i].charAt(0) - '0');
		}
	}

}
