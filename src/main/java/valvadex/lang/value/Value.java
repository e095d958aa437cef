package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A typed value of the wire format: its type code is written first, then its body.
 */
public interface Value {
	public static final byte NULL = 0;
	public static final byte BOOLEAN = 10;
	public static final byte DECIMAL = 20;
	public static final byte FLOAT = 30;
	public static final byte DOUBLE = 40;
	public static final byte TEXT = 50;
	public static final byte BLOB = 60;
	public static final byte LIST = 70;
	public static final byte LONG_ARRAY = 71;
	public static final byte MAP = 80;
	public static final byte INT_MAP = 81;

	public byte getValueType();

	public default boolean isEmpty() {
		return false;
	}

	public void write(DataOutputX out);

	public Value read(DataInputX in);
}
