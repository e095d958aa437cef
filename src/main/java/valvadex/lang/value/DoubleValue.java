/*
 * Mutable double carried as a wire value of type DOUBLE; write sends the field through
 * DataOutputX.writeDouble, and read fills it back.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class DoubleValue implements Value {
	public double value;

	public DoubleValue() {
	}

	public DoubleValue(double value) {
		this.value = value;
	}

	public byte getValueType() {
		return DOUBLE;
	}

	public void write(DataOutputX out) {
		out.writeDouble(value);
	}

	/**
	 * Overwrites this object's value and returns this same object rather than a new one.
	 */
	public Value read(DataInputX in) {
		this.value = in.readDouble();
		return this;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
