/*
 * Runs queued work on one daemon thread that getInstance creates and starts once, under the class
 * lock. Callers put Runnables, ErrorData or class-body records into a bounded RequestQueue. run
 * then loops forever: it takes each item, runs a Runnable, and passes ErrorData to alert. Any
 * Throwable is swallowed so the loop keeps going.
 */
package valvadex.dbx.util;

import valvadex.dbx.conf.ConfThread;
import valvadex.util.RequestQueue;

public class AsyncRunner extends Thread {

	private static AsyncRunner instance = null;

	public final synchronized static AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	private RequestQueue<Object> queue = new RequestQueue<Object>(1024);

	private static class Hook {
		ClassLoader loader;
		String classname;
		byte[] body;

		public Hook(ClassLoader loader, String classname, byte[] body) {
			this.loader = loader;
			// Slash-separated internal names become dotted ones, e.g. "java/lang/String" becomes
			// "java.lang.String".
			this.classname = classname.replace('/', '.');
			this.body = body;
		}
	}

	public void add(ClassLoader loader, String classname, byte[] body) {
		queue.put(new Hook(loader, classname, body));
	}

	public void add(Runnable r) {
		queue.put(r);
	}

	public void add(ErrorData m) {
		queue.put(m);
	}

	@Override
	public void run() {
		while (true) {
			Object m = queue.get();
			try {
				if (m instanceof ErrorData) {
					alert((ErrorData) m);
				} else if (m instanceof Runnable) {
					process((Runnable) m);
				}
			} catch (Throwable e) {
			}
		}
	}

	private void alert(ErrorData d) {

	}

	private void process(Runnable m) {
		m.run();
	}
}
