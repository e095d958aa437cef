package valvadex.util;

/**
 * Something that holds a resource to release.
 */
public interface IClose {
	public void close();
}
