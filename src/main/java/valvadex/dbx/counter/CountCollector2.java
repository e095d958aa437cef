/*
 * Runs the registered IDBTask objects once a minute on a daemon singleton thread, aligned to
 * whole-minute boundaries of DateUtil time. getInstance creates and names the thread but doesn't
 * start it. run waits for Configure initialisation, then loops forever: it passes each cycle's
 * start time to every task and sleeps to the next boundary. A failing task is logged and doesn't
 * stop the ones after it.
 */
package valvadex.dbx.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class CountCollector2 extends Thread {

	static private CountCollector2 instance;

	public final static synchronized CountCollector2 getInstance() {

		if (instance == null) {
			instance = new CountCollector2();
			instance.setName("CountCollector2");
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

		// interval는 1분으로 고정
		int interval_sec = 60;

		for (;;) {
			long time = DateUtil.currentTime();

			process(time);
			sleepy(interval_sec);
		}
	}

	private void process(long time) {

		for (int i = 0; i < tasks.size(); i++) {
			try {
				IDBTask task = tasks.get(i);
				task.process(time);
			} catch (Throwable t) {
				Logger.println("W010-2", t.toString(), t);
				long curTime = System.currentTimeMillis();
				// Stack traces are limited to one per 60 seconds across all tasks, because
				// lastStackTraceTime is static.
				if (curTime - lastStackTraceTime >= 60000) {
					lastStackTraceTime = curTime;
					Logger.printStackTrace(t);
				}
			}
		}
	}

	private static long lastStackTraceTime = 0;

	// skip interval short term
	// 前回の処理時間から次の処理時間が非常に短い間隔を挟んでしまった場合は、さらにインターバルを延ばす
	private static int intervalSkipMargin = 20000;

	private long sleepy(int interval) {
		long now = DateUtil.currentTime();
		// Rounds up to the next multiple of interval seconds: with interval 60 and now 170,000 ms,
		// (170 + 60) / 60 * 60 * 1000 gives next = 180,000.
		long next = (now / 1000 + interval) / interval * interval * 1000;

		// In that example the gap is 10,000 ms, which is under the 20,000 ms margin, so next moves
		// on to 240,000 rather than running two cycles close together.
		if ((next - now) < CountCollector2.intervalSkipMargin) {
			next += 1000 * interval;
			Logger.println("WA170-2", "Sleep skipped short term. "
					+ (next - now) + " msec.  interval_skip_margin = "
					+ CountCollector2.intervalSkipMargin);
		}

		ThreadUtil.sleep(next - now - 200);
		while (true) {
			now = DateUtil.currentTime();
			if (now >= next)
				return now;
			ThreadUtil.sleep(100);
		}
	}

	private CountCollector2() {

	}
}
