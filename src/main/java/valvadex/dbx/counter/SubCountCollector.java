/*
 * Runs the registered IDBTask objects each counter interval on a daemon singleton thread that
 * getInstance creates but doesn't start. run applies the query timeout and skip margin from
 * Configure, waits for initialisation, then loops. Each cycle it sleeps to an aligned boundary,
 * pauses if DaoProxy reports too many query timeouts, and passes the cycle time to every task.
 */
package valvadex.dbx.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.mysql.MyInnodbStatus;
import valvadex.dbx.dao.DaoProxy;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class SubCountCollector extends Thread {

	static private SubCountCollector instance;

	public final static synchronized SubCountCollector getInstance() {

		if (instance == null) {
			instance = new SubCountCollector();
			instance.setName("SubCountCollector");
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
		if (conf.query_timeout > 0) {
			DaoProxy.setQueryTimeout(conf.query_timeout);
		}

		// The configured margin replaces the 2000 ms default before any sleepy call.
		SubCountCollector.intervalSkipMargin = conf.interval_skip_margin;

		conf.waitForInit();
		// interval:最低5秒
		int interval = conf._counter_interval < 5000 ? 5000
				: conf._counter_interval;
		// A nonzero _counter_interval_force overrides the 5000 ms floor applied just above, even
		// if it is smaller.
		if (conf._counter_interval_force != 0) {
			interval = conf._counter_interval_force;
		}
		int interval_sec = interval / 1000;

		int prevTimeoutCnt = 0;
		int timeoutSameCnt = 0;

		for (;;) {
			long time;
			if (conf._counter_interval_force == 0) {
				time = sleepy(interval_sec);
				// Truncates the wake time to the interval: with interval 5000 and a wake at 10,030
				// ms, time becomes 10,000, so tasks see aligned timestamps.
				time = (time / interval) * interval;
			} else {
				// Forced mode sleeps a fixed interval without alignment, so time is the actual
				// wake time.
				ThreadUtil.sleep(interval);
				time = DateUtil.currentTime();
			}

			// 同じタイムアウト数が3回続いている場合、タイムアウトを0にする
			if (DaoProxy.timeoutCnt > 0) {
				// An unchanged timeoutCnt since the last cycle counts as a quiet cycle. Any change
				// records the new count, restarts that run and forces MyInnodbStatus to
				// reinitialise.
				if (DaoProxy.timeoutCnt == prevTimeoutCnt) {
					timeoutSameCnt ++;
					Logger.sysout("timeoutSameCnt ++ : " + timeoutSameCnt);
				} else {
					timeoutSameCnt = 0;
					prevTimeoutCnt = DaoProxy.timeoutCnt;
					Logger.sysout("timeoutSameCnt reset to 0");
					MyInnodbStatus.forceInit();
				}
				
				// After three quiet cycles in a row, all the timeout counters go back to zero.
				if (timeoutSameCnt >= 3) {
					timeoutSameCnt = 0;
					DaoProxy.timeoutCnt = 0;
					prevTimeoutCnt = 0;
					Logger.sysout("timeout cnt reset to 0 by timeoutSameCnt");
				}

				// query_timeout_cnt以上の場合、sleepする
				if (DaoProxy.timeoutCnt >= conf.query_timeout_cnt) {
					// ここではresetしておく
					DaoProxy.timeoutCnt = 0;
					// Resetting before the sleep keeps the same timeouts from causing another
					// pause next cycle; the sleep delays this cycle's process call by
					// query_timeout_sleep seconds.
					prevTimeoutCnt = 0;
					Logger.println("W020", "Sleep for query TIMEOUT. "
							+ conf.query_timeout_sleep + " seconds");
					ThreadUtil.sleep(conf.query_timeout_sleep * 1000);
				}
			}

			process(time);
		}
	}

	private void process(long time) {

		for (int i = 0; i < tasks.size(); i++) {
			// Each task runs in its own try, so one failure doesn't skip later tasks; stack traces
			// are limited to one per minute.
			try {
				IDBTask task = tasks.get(i);
				task.process(time);
			} catch (Throwable t) {
				Logger.println("W010s", t.toString(), t);
				long curTime = System.currentTimeMillis();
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
	private static int intervalSkipMargin = 2000;

	private SubCountCollector() {

	}

	private long sleepy(int interval) {
		long now = DateUtil.currentTime();
		long next = (now / 1000 + interval) / interval * interval * 1000;

		if ((next - now) < SubCountCollector.intervalSkipMargin) {
			next += 1000 * interval;
			Logger.println("WA170", "Sleep skipped short term. "
					+ (next - now) + " msec.  interval_skip_margin = "
					+ SubCountCollector.intervalSkipMargin);
		}

		ThreadUtil.sleep(next - now - 200);
		while (true) {
			now = DateUtil.currentTime();
			if (now >= next)
				return now;
			ThreadUtil.sleep(100);
		}
	}
}
