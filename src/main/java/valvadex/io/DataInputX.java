/*
 * Each reader wraps a DataInputStream over a byte array or any stream and reads numbers in
 * big-endian order. Every IOException, end of data included, is rethrown as the unchecked
 * DataIOException, so callers need no throws clause. readValue and readPack read a type code, then
 * let the created value or pack read its own fields back through this same reader. Data must
 * therefore be read in exactly the order it was written.
 */
package valvadex.io;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.LongArray;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.NullValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

/**
 * Reader of what DataOutputX writes.
 */
public class DataInputX implements Closeable {
	private DataInputStream in;

	public DataInputX(byte[] b) {
		this(new ByteArrayInputStream(b));
	}

	public DataInputX(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public byte readByte() {
		try {
			return in.readByte();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public boolean readBoolean() {
		// Any non-zero byte reads as true.
		return readByte() != 0;
	}

	public short readShort() {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public long readLong() {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public float readFloat() {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	public long readDecimal() {
		// The length byte is signed and each value is sign-extended. For example, 2 followed by
		// 0x01 0x2C gives 300.
		int len = readByte();
		switch (len) {
		case 0:
			return 0;
		case 1:
			return readByte();
		case 2:
			return readShort();
		case 4:
			return readInt();
		case 8:
			return readLong();
		default:
			throw new DataIOException("invalid decimal length " + len);
		}
	}

	private byte[] read(int len) {
		try {
			byte[] b = new byte[len];
			in.readFully(b);
			return b;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public byte[] readBlob() {
		// Masking keeps the first byte unsigned, so 255 and 254 act as markers. For example, 255
		// followed by the two bytes 0x01 0x00 means 256 bytes follow.
		int len = readByte() & 0xff;
		if (len == 255)
			len = readShort() & 0xffff;
		else if (len == 254)
			len = readInt();
		return read(len);
	}

	public String readText() {
		return new String(readBlob(), StandardCharsets.UTF_8);
	}

	public byte[] readIntBytes(int max) {
		int len = readInt();
		// A length outside 0..max fails before any buffer is allocated.
		if (len < 0 || len > max)
			throw new DataIOException("invalid length " + len + " (max " + max + ")");
		return read(len);
	}

	public String readObfusText() {
		// Reverses writeObfusText: the seed byte comes first, then each blob byte is XORed again
		// with the same DataOutputX.obfus(seed, i) value.
		int seed = readByte() & 0xff;
		byte[] b = readBlob();
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (b[i] ^ DataOutputX.obfus(seed, i));
		return new String(b, StandardCharsets.UTF_8);
	}

	public Value readValue() {
		byte type = readByte();
		Value v;
		switch (type) {
		// NULL carries no payload, so the shared instance is returned without reading further.
		case Value.NULL:
			return NullValue.value;
		case Value.BOOLEAN:
			v = new BooleanValue();
			break;
		case Value.DECIMAL:
			v = new DecimalValue();
			break;
		case Value.FLOAT:
			v = new FloatValue();
			break;
		case Value.DOUBLE:
			v = new DoubleValue();
			break;
		case Value.TEXT:
			v = new TextValue();
			break;
		case Value.BLOB:
			v = new BlobValue();
			break;
		case Value.LIST:
			v = new ListValue();
			break;
		case Value.LONG_ARRAY:
			v = new LongArray();
			break;
		case Value.MAP:
			v = new MapValue();
			break;
		case Value.INT_MAP:
			v = new IntMapValue();
			break;
		default:
			throw new DataIOException("unknown value type " + type);
		}
		// The new value reads its own fields from this reader.
		return v.read(this);
	}

	/** Reads one pack; what follows it (such as a cipher block's zero padding) is left unread. */
	public Pack readPack() {
		Pack p = PackEnum.create(readShort());
		p.read(this);
		return p;
	}

	public int available() {
		try {
			return in.available();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public static int toInt(byte[] b, int pos) {
		// Each byte is masked with 0xff before shifting, so a negative byte such as -1 counts as
		// 255. For example, bytes 0, 0, 1, 2 give 258.
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	public void close() throws IOException {
		in.close();
	}
}
