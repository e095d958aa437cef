/*
 * Holds a string as a wire value; toString returns the string itself, so a null string reaches
 * callers as null.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class TextValue implements Value {
	public String value;

	public TextValue() {
	}

	public TextValue(String value) {
		this.value = value;
	}

	public byte getValueType() {
		return TEXT;
	}

	public void write(DataOutputX out) {
		out.writeText(value);
	}

	public Value read(DataInputX in) {
		this.value = in.readText();
		return this;
	}

	public String toString() {
		return value;
	}
}
