/*
 * Mutable float carried as a wire value of type FLOAT, written and read through the stream's float
 * methods.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class FloatValue implements Value {
	public float value;

	public FloatValue() {
	}

	public FloatValue(float value) {
		this.value = value;
	}

	public byte getValueType() {
		return FLOAT;
	}

	public void write(DataOutputX out) {
		out.writeFloat(value);
	}

	/**
	 * Refills this instance in place and returns it, so a caller can chain.
	 */
	public Value read(DataInputX in) {
		this.value = in.readFloat();
		return this;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
