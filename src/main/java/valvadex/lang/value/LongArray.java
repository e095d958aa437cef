/*
 * Holds a long array, written as its length followed by each element as a decimal; read replaces
 * the array with a new one of that length.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class LongArray implements Value {
	public long[] value = new long[0];

	public byte getValueType() {
		return LONG_ARRAY;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(value.length);
		for (long v : value)
			out.writeDecimal(v);
	}

	public Value read(DataInputX in) {
		value = new long[(int) in.readDecimal()];
		for (int i = 0; i < value.length; i++)
			value[i] = in.readDecimal();
		return this;
	}
}
