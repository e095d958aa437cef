/*
 * Holds a long as a wire value; the stream's decimal methods carry it, and MapValue.toLong returns
 * it unchanged.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class DecimalValue implements Value {
	public long value;

	public DecimalValue() {
	}

	public DecimalValue(long value) {
		this.value = value;
	}

	public byte getValueType() {
		return DECIMAL;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(value);
	}

	public Value read(DataInputX in) {
		this.value = in.readDecimal();
		return this;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
