package valvadex.util;

/**
 * Walks over int keys.
 */
public interface IntEnumer {
	boolean hasMoreElements();

	int nextInt();
}
