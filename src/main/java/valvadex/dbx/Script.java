/*
 * Loads SQL templates from a scripts directory under valvadex.home. Each subdirectory whose name
 * has no dot is a DBMS name, and each non-empty file in it becomes a ParamText keyed by its name
 * up to the first dot; both names are lowercased. A single daemon instance rechecks every five
 * seconds, but reload rereads the tree only when script.lock's modification time changes. load
 * fills a fresh table and replaces the field in one assignment, so getSql sees either the old
 * table or the new one, never a partly built one.
 */
package valvadex.dbx;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import valvadex.dbx.conf.ConfThread;
import valvadex.util.FileUtil;
import valvadex.util.ParamText;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class Script extends Thread {

	private static Script instance = null;

	public static final synchronized Script getInstance() {
		if (instance == null) {
			instance = new Script();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	/**
	 * Loads once before the thread starts, so getSql works as soon as the instance exists.
	 */
	Script() {
		reload();
	}

	private boolean running = true;

	public void run() {
		while (running) {
			ThreadUtil.sleep(5000);
			try {
				reload();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	File scriptsDir = null;
	String home = ".";

	public File getRoot() {
		// While home is still ".", the properties are read again on each call; once a real home is
		// found, the directory is cached.
		if (scriptsDir == null || ".".equals(home)) {
			home = SystemX.getProperty("valvadex.home", ".");
			String s = SystemX.getProperty("valvadex.scripts", "scripts");
			scriptsDir = new File(home, s.trim());
		}
		return scriptsDir;
	}

	StringKeyLinkedMap<StringKeyLinkedMap<ParamText>> table = new StringKeyLinkedMap<StringKeyLinkedMap<ParamText>>() {
		protected StringKeyLinkedMap<ParamText> create(String key) {
			return new StringKeyLinkedMap<ParamText>();
		}
	};
	private long last_load_time = -1;

	public synchronized boolean reload() {
		File file = getRoot();
		File lock = new File(file, "script.lock");
		if (file.exists() && lock.exists() == false) {
			try {
				lock.createNewFile();
			} catch (IOException e) {
			}
		}
		// With no scripts directory the lock's time is 0, which differs from the initial -1, so
		// one load of an empty table happens; after that nothing loads until the lock appears.
		if (lock.lastModified() == last_load_time)
			return false;
		last_load_time = lock.lastModified();
		load(file);
		return true;
	}

	private void load(File root) {
		StringKeyLinkedMap<StringKeyLinkedMap<ParamText>> tmp = new StringKeyLinkedMap<StringKeyLinkedMap<ParamText>>() {
			protected StringKeyLinkedMap<ParamText> create(String key) {
				return new StringKeyLinkedMap<ParamText>();
			}
		};
		File[] dbms = root.listFiles();
		// missing or unreadable scripts directory: no scripts
		if (dbms == null)
			dbms = new File[0];
		for (int i = 0; i < dbms.length; i++) {
			if (dbms[i].isFile() == false
					&& dbms[i].getName().indexOf('.') < 0) {
				StringKeyLinkedMap<ParamText> dbscr = loadFiles(dbms[i]);
				tmp.put(dbms[i].getName().toLowerCase(), dbscr);
			}
		}
		table = tmp;
	}

	private StringKeyLinkedMap<ParamText> loadFiles(File root) {
		StringKeyLinkedMap<ParamText> sqls = new StringKeyLinkedMap<ParamText>();
		File[] f = root.listFiles();
		if (f == null)
			return sqls;
		for (int i = 0; i < f.length; i++) {
			if (f[i].isFile()) {
				byte[] bin = FileUtil.readAll(f[i]);
				if (bin != null && bin.length > 0) {
					// For example, "select_user.sql" gives the key "select_user" and "a.b.sql"
					// gives "a".
					String key = StringUtil.firstWord(f[i].getName(), ".");
					sqls.put(key.toLowerCase(), new ParamText(new String(bin)));
				}
			}
		}
		return sqls;
	}

	/**
	 * dbms and key are used exactly as given, while the stored names are lowercase.
	 */
	public String getSql(String dbms, String key, Map<String, String> param) {
		ParamText sql = table.intern(dbms).get(key);
		if (sql == null)
			return null;
		if (param == null) {
			return sql.getText("");
		} else {
			return sql.getText(param);
		}
	}

	public String[] getSqlKeys(String dbms) {
		return table.intern(dbms).keyArray();
	}
}
