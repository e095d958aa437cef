/*
 * The shared instance stands for absent entries; it writes no body, and read returns the same
 * object.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class NullValue implements Value {
	public static final NullValue value = new NullValue();

	public byte getValueType() {
		return NULL;
	}

	public void write(DataOutputX out) {
	}

	public Value read(DataInputX in) {
		return this;
	}

	public String toString() {
		return "null";
	}
}
