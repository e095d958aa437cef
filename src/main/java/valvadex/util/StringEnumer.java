package valvadex.util;

/**
 * Walks over string keys.
 */
public interface StringEnumer {
	boolean hasMoreElements();

	String nextString();
}
