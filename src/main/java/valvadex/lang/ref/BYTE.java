package valvadex.lang.ref;

/**
 * A mutable byte holder.
 */
public class BYTE {
	public byte value;
}
