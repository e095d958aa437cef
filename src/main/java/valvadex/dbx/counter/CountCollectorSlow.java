/*
 * Runs the registered IDBTask objects every five minutes on a daemon singleton thread that
 * getInstance creates but doesn't start. Unlike the aligned collectors, it sleeps a fixed 5 * 60 *
 * 1000 ms after each pass, so cycle start times drift by however long the tasks take.
 */
package valvadex.dbx.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class CountCollectorSlow extends Thread {

	static private CountCollectorSlow instance;

	public final static synchronized CountCollectorSlow getInstance() {

		if (instance == null) {
			instance = new CountCollectorSlow();
			instance.setName("CountCollectorSlow");
			instance.setDaemon(true);
		}
		return (instance);
	}

	protected List<IDBTask> tasks = new ArrayList<IDBTask>();

	static private boolean debugres = false;

	@Override
	public void run() {
		Configure conf = Configure.getInstance();

		if ((conf.debug & 1) == 1) {
			debugres = true;
		}
		conf.waitForInit();

		long interval = 5 * 60 * 1000;

		for (;;) {
			long time = DateUtil.currentTime();
			process(time);
			ThreadUtil.sleep(interval);
		}
	}

	private void process(long time) {

		for (int i = 0; i < tasks.size(); i++) {
			try {
				IDBTask task = tasks.get(i);
				task.process(time);
			} catch (Throwable t) {
				Logger.println("W010s", t.toString(), t);
				long curTime = System.currentTimeMillis();
				// Every failure gets a log line, but at most one stack trace is printed per 60
				// seconds across all tasks.
				if (curTime - lastStackTraceTime >= 60000) {
					lastStackTraceTime = curTime;
					Logger.printStackTrace(t);
				}
			}
		}
	}

	private static long lastStackTraceTime = 0;

	private CountCollectorSlow() {

	}
}
