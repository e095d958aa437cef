/*
 * Holds one boolean as a wire value; write and read go through the stream's boolean methods, and
 * toString gives true or false.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BooleanValue implements Value {
	public boolean value;

	public BooleanValue() {
	}

	public BooleanValue(boolean value) {
		this.value = value;
	}

	public byte getValueType() {
		return BOOLEAN;
	}

	public void write(DataOutputX out) {
		out.writeBoolean(value);
	}

	public Value read(DataInputX in) {
		this.value = in.readBoolean();
		return this;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
