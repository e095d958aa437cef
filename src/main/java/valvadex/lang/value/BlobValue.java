/*
 * Wraps a byte array as a wire value, which the stream's blob methods carry whole.
 */
package valvadex.lang.value;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class BlobValue implements Value {
	public byte[] value;

	public BlobValue() {
	}

	public byte getValueType() {
		return BLOB;
	}

	public void write(DataOutputX out) {
		out.writeBlob(value);
	}

	public Value read(DataInputX in) {
		this.value = in.readBlob();
		return this;
	}

	public String toString() {
		// A null array prints as blob[0].
		return "blob[" + (value == null ? 0 : value.length) + "]";
	}
}
