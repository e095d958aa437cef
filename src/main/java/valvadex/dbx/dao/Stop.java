package valvadex.dbx.dao;

/**
 * Thrown by a row handler to end a DaoProxy read early; the read returns the rows counted so far.
 */
public class Stop extends RuntimeException {
	public static final Stop inst = new Stop();

	private Stop() {
		super("stop", null, false, false);
	}
}
