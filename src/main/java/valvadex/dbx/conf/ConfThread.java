package valvadex.dbx.conf;

import valvadex.util.LongLinkedSet;

public class ConfThread {
	public static LongLinkedSet thread_valvadex = new LongLinkedSet().setMax(1000);

	/**
	 * Records t's id as an agent thread and renames it, e.g. a.b.Worker becomes ValvaDex-Worker.
	 */
	public static void valvadex(Thread t) {
		if (t == null)
			return;
		try {
			thread_valvadex.put(t.getId());
			String name = t.getClass().getName();
			int x = name.lastIndexOf('.');
			if (x > 0) {
				name = name.substring(x + 1);
			}
			t.setName("ValvaDex-" + name);
		} catch (Throwable e) {
		}
	}

}
