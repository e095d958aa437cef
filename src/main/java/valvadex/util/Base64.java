package valvadex.util;

public class Base64 {
	/**
	 * Its one caller, Cypher.main, opens a literal that the code keeps hidden from a reader: this
	 * library does not decode it, so the call fails on purpose.
	 */
	public static byte[] decode(String text) {
		throw new UnsupportedOperationException("Base64.decode is not provided");
	}
}
