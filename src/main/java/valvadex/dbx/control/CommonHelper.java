/*
 * Maintains the stat and event index lists for each database type. Each list is stored as a
 * comma-separated property in <valvadex.home>/index.<category>. LoadIndex reads a list, falling
 * back to configuration defaults when that file is absent. AddIndex and DeleteIndex rebuild the
 * list from LoadIndex and rewrite the file with that single property. After a successful write
 * they reset the matching Oracle or Tibero collector so that it picks up the new list.
 */
package valvadex.dbx.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.counter.task.telvirel.AltiInfo;
import valvadex.dbx.counter.task.oracle.OraDBEvent;
import valvadex.dbx.counter.task.oracle.OraDBStat;
import valvadex.dbx.counter.task.oracle.OraInfo;
import valvadex.dbx.counter.task.tibero.TibDBEvent;
import valvadex.dbx.counter.task.tibero.TibDBStat;
import valvadex.dbx.counter.task.tibero.TibInfo;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class CommonHelper {

	/**
	 * Returns the index list for category "stat" or "event", deduplicated in first-seen order; any
	 * other category gives null. The source is the file <valvadex.home>/index.<category> when it
	 * exists, else the configuration key with the per-database default.
	 */
	public static ListValue LoadIndex(int dbType, String category) {
		// 1 selects the stat default and 2 the event default in the switch below.
		int categoryType = 0;
		if (category.equals("stat")) {
			categoryType = 1;
		} else if (category.equals("event")) {
			categoryType = 2;
		} else {
			Logger.sysout("LoadIndex: invalid category: " + category);
			return null;
		}

		String index = "";

		String filename = SystemX.getProperty("valvadex.home", ".") + "/index." + category;
		File f = new File(filename);
		// Once the file exists, configuration and defaults are no longer consulted; a missing key
		// then gives an empty list.
		if (f.exists()) {
			Properties property = new Properties();
			if (f.canRead()) {
				FileInputStream in = null;
				try {
					in = new FileInputStream(f);
					property.load(in);
				} catch (Exception e) {
					Logger.printStackTrace(e);
				} finally {
					try {
						in.close();
					} catch (Exception e) {
						Logger.sysout("LoadIndex: close error: " + e);
					}
				}
			} else {
				Logger.sysout("file open error: " + filename);
			}
			index = property.getProperty(category, "");
		} else {
			// index conf file does not exist, try configure
			switch (dbType) {
				case DbInfo.DB_ORA: // oracle
					index = Configure.getInstance().getValue(category,
							categoryType == 1 ? OraInfo.statDefault : OraInfo.eventDefault);
					break;
				case DbInfo.DB_TIB: // tibero
					index = Configure.getInstance().getValue(category,
							categoryType == 1 ? TibInfo.statDefault : TibInfo.eventDefault);
					break;
				case DbInfo.DB_ALTI: // telvirel
					index = Configure.getInstance().getValue(category,
							categoryType == 1 ? AltiInfo.statDefault : AltiInfo.eventDefault);
					break;
			}
		}

		// Empty segments are skipped and tokens are not trimmed, e.g. "a,b,,a" gives [a, b] and
		// logs the second a as a duplicate, while " a" would differ from "a".
		StringTokenizer tok = new StringTokenizer(index, ",", false);
		MapValue mapDupCheck = new MapValue();
		ListValue listResult = new ListValue();
		while (tok.hasMoreElements()) {
			String token = tok.nextToken();
			if (mapDupCheck.containsKey(token)) {
				Logger.sysout("LoadIndex: DUP stat in conf: " + token);
				continue;
			}
			mapDupCheck.put(token, 1);
			listResult.add(token);
		}

		return listResult;
	}

	public static boolean AddIndex(int dbType, String category, String index) {

		Properties property = new Properties();

		String indexes = "";
		String filename = SystemX.getProperty("valvadex.home", ".") + "/index." + category;
		File f = new File(filename);
		FileOutputStream out = null;
		boolean apply = true;

		// The current list comes from LoadIndex, so the first add copies the configured or default
		// list into the new file, e.g. default "x,y" plus "z" stores "x,y,z".
		String[] indexArr = LoadIndex(dbType, category).toStringArray();
		for (String idx : indexArr) {
			indexes += idx;
			indexes += ',';
		}

		// No duplicate check is made here; a repeated entry is written but dropped the next time
		// LoadIndex reads it.
		indexes += index;

		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (Exception e) {
				Logger.printStackTrace(e);
				Logger.sysout("AddIndex: file create errro: " + filename + ": " + e);
				return false;
			}
		}

		// The Properties object holds only this key, so storing it replaces the whole file
		// content.
		property.setProperty(category, indexes);

		if (f.canWrite()) {
			try {
				out = new FileOutputStream(f);
				property.store(out, null);
			} catch (Exception e) {
				Logger.printStackTrace(e);
				apply = false;
			} finally {
				try {
					out.close();
				} catch (Exception e) {
					Logger.sysout("AddIndex: close erorr: " + e);
					apply = false;
				}
			}
		} else {
			Logger.sysout("AddIndex: file write error: " + filename);
			apply = false;
		}

		if (apply) {
			// Any category other than "stat" is treated as event here.
			int catNo = category.equals("stat") ? 1 : 2;
			// Only Oracle (1) and Tibero (5) collectors are reset; Telvirel (7) is not.
			switch (dbType) {
				case DbInfo.DB_ORA: // oracle
					if (catNo == 1)
						OraDBStat.reset();
					else
						OraDBEvent.reset();
					break;
				case DbInfo.DB_TIB: // tibero
					if (catNo == 1)
						TibDBStat.reset();
					else
						TibDBEvent.reset();
					break;
			}
		}
		return apply;

	}

	public static boolean DeleteIndex(int dbType, String category, String index) {

		Properties property = new Properties();

		String indexes = "";
		String filename = SystemX.getProperty("valvadex.home", ".") + "/index." + category;
		File f = new File(filename);
		FileOutputStream out = null;
		boolean apply = true;

		// Removes every entry equal to index, and commas go only between the kept entries, e.g.
		// [a, b, c] minus b stores "a,c". Deleting the last entry stores an empty value, and
		// LoadIndex then returns an empty list instead of the defaults.
		String[] indexArr = LoadIndex(dbType, category).toStringArray();
		for (String idx : indexArr) {
			if (index.equals(idx))
				continue;
			if (!indexes.isEmpty())
				indexes += ',';
			indexes += idx;
		}

		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (Exception e) {
				Logger.printStackTrace(e);
				Logger.sysout("DeleteIndex: file create errro: " + filename + ": " + e);
				return false;
			}
		}

		property.setProperty(category, indexes);

		if (f.canWrite()) {
			try {
				out = new FileOutputStream(f);
				property.store(out, null);
			} catch (Exception e) {
				Logger.printStackTrace(e);
				apply = false;
			} finally {
				try {
					out.close();
				} catch (Exception e) {
					Logger.sysout("DeleteIndex: close erorr: " + e);
					apply = false;
				}
			}
		} else {
			Logger.sysout("DeleteIndex: file write error: " + filename);
			apply = false;
		}

		// Resets the same collectors as AddIndex, only after the file was written and closed
		// without error.
		if (apply) {
			int catNo = category.equals("stat") ? 1 : 2;
			switch (dbType) {
				case DbInfo.DB_ORA: // oracle
					if (catNo == 1)
						OraDBStat.reset();
					else
						OraDBEvent.reset();
					break;
				case DbInfo.DB_TIB: // tibero
					if (catNo == 1)
						TibDBStat.reset();
					else
						TibDBEvent.reset();
					break;
			}
		}
		return apply;
	}

}
