/*
 * Keeps one DBLog per file named in conf.dblog_files and polls them on a daemon thread that
 * getInstance starts. run loads the list and re-syncs it whenever configuration changes, via
 * ConfObserver. Then it loops: it idles while dblog is disabled, re-resolves dated file names when
 * the day changes, waits dblog_check_interval, and lets each active DBLog read new lines.
 */
package valvadex.dbx.counter.dbinside.dblog;

import java.util.Enumeration;
import java.util.TimeZone;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.DateTimeHelper;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class DBLogManager extends Thread {
	static private DBLogManager instance;

	public final static synchronized DBLogManager getInstance() {
		if (instance == null) {
			instance = new DBLogManager();
			instance.setDaemon(true);
			instance.start();
		}
		return (instance);
	}

	protected Configure conf = Configure.getInstance();

	@Override
	public void run() {
		updateDBLogList();
		ConfObserver.add("DBLogMangerThread", new Runnable() {
			@Override
			public void run() {
				updateDBLogList();
			}
		});

		DateTimeHelper helper = DateTimeHelper.getDateTimeHelper(TimeZone
				.getDefault());
		long lastDate = helper.getDateUnit();

		while (true) {

			// CASE : DB Log 사용하지 않을 시 sleep
			if (!conf.dblog_enabled) {
				ThreadUtil.sleep(5000);
				continue;
			}

			// check date modify
			long date = helper.getDateUnit();

			// A day change calls updateFile on every log, so %Y-%m-%d names move to the new date's
			// file.
			if (date != lastDate) {
				lastDate = date;
				updateFileName();
			}

			ThreadUtil.sleep(conf.dblog_check_interval);

			process();
		}
	}

	private void updateFileName() {
		Enumeration<DBLog> e = table.values();
		while (e.hasMoreElements()) {
			DBLog w = e.nextElement();
			w.updateFile();
		}
	}

	private StringKeyLinkedMap<DBLog> table = new StringKeyLinkedMap<DBLog>() {
		@Override
		protected DBLog create(String file) {
			return new DBLog(file);
		}
	};

	private void process() {
		Enumeration<DBLog> en = table.values();
		while (en.hasMoreElements()) {
			DBLog dog = en.nextElement();
			try {
				if (dog.isActive())
					dog.process();

			} catch (Throwable e) {
				// A failing log is stopped and stays inactive, since updateDBLogList only adds
				// files that are not already in table.
				dog.stop();
				Logger.println("DBLog", e.toString(), e);
			}
		}
	}

	private void updateDBLogList() {
		StringEnumer en = conf.dblog_files.elements();
		while (en.hasMoreElements()) {
			String file = en.nextString();
			// New entries are activated at once, starting at the file's current end if it exists.
			if (table.containsKey(file) == false) {
				DBLog dog = new DBLog(file);
				dog.activate();
				table.put(file, dog);
			}
		}
		StringEnumer en1 = table.keys();
		while (en1.hasMoreElements()) {
			String f = en1.nextString();
			// Files dropped from the config are removed; dropping a stopped file and adding it
			// back yields a fresh, active DBLog.
			if (conf.dblog_files.contains(f) == false) {
				table.remove(f);
			}
		}
	}

}
