package valvadex.exec;

/**
 * The last step before the agent exits.
 */
public class ShutdownManager {
	private static boolean done = false;

	/**
	 * Flushes what the agent printed, once; later calls do nothing.
	 */
	public static synchronized void shutdown() {
		if (done)
			return;
		done = true;
		System.out.flush();
		System.err.flush();
	}
}
