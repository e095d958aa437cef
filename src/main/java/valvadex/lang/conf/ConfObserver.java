package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Callbacks run after each settings reload, in the order they were first added. Adding under a name
 * already used replaces that callback.
 */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		observers.put(name, r);
	}

	/**
	 * A failing callback does not stop the others.
	 */
	public static void run() {
		List<Runnable> list;
		synchronized (ConfObserver.class) {
			list = new ArrayList<Runnable>(observers.values());
		}
		for (Runnable r : list) {
			try {
				r.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
