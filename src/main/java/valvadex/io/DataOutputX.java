package valvadex.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import valvadex.lang.pack.Pack;
import valvadex.lang.value.Value;

/**
 * Writer of the agent's binary format: big-endian numbers, variable-length decimals, length-prefixed
 * text and blobs, typed values and packs. Every write returns this writer.
 */
public class DataOutputX implements Closeable {
	private ByteArrayOutputStream bout;
	private DataOutputStream out;

	public DataOutputX() {
		this.bout = new ByteArrayOutputStream();
		this.out = new DataOutputStream(bout);
	}

	public DataOutputX(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	public byte[] toByteArray() {
		return bout == null ? null : bout.toByteArray();
	}

	public DataOutputX write(byte[] b) {
		try {
			out.write(b);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeByte(int v) {
		try {
			out.writeByte(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeBoolean(boolean v) {
		return writeByte(v ? 1 : 0);
	}

	public DataOutputX writeShort(int v) {
		try {
			out.writeShort(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeInt(int v) {
		try {
			out.writeInt(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeLong(long v) {
		try {
			out.writeLong(v);
			return this;
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public DataOutputX writeFloat(float v) {
		return writeInt(Float.floatToIntBits(v));
	}

	public DataOutputX writeDouble(double v) {
		return writeLong(Double.doubleToLongBits(v));
	}

	/** A long in 1, 2, 4 or 8 bytes, after a byte giving that length (0 for zero). */
	public DataOutputX writeDecimal(long v) {
		if (v == 0)
			return writeByte(0);
		if (v == (byte) v)
			return writeByte(1).writeByte((int) v);
		if (v == (short) v)
			return writeByte(2).writeShort((int) v);
		if (v == (int) v)
			return writeByte(4).writeInt((int) v);
		return writeByte(8).writeLong(v);
	}

	/** Bytes after their length: one byte up to 253, else 255 and a short, or 254 and an int. */
	public DataOutputX writeBlob(byte[] b) {
		int len = b == null ? 0 : b.length;
		if (len <= 253)
			writeByte(len);
		else if (len <= 65535)
			writeByte(255).writeShort(len);
		else
			writeByte(254).writeInt(len);
		return len == 0 ? this : write(b);
	}

	public DataOutputX writeText(String s) {
		return writeBlob(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	public DataOutputX writeIntBytes(byte[] b) {
		writeInt(b.length);
		return write(b);
	}

	/** Text masked by a random seed byte, so that it does not stand plain in a file. */
	public DataOutputX writeObfusText(String s) {
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		int seed = (int) (System.nanoTime() & 0xff);
		byte[] m = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			m[i] = (byte) (b[i] ^ obfus(seed, i));
		writeByte(seed);
		return writeBlob(m);
	}

	static int obfus(int seed, int i) {
		return (seed + 1) * 31 + i * 17 + 0x5a;
	}

	public DataOutputX writeValue(Value v) {
		writeByte(v.getValueType());
		v.write(this);
		return this;
	}

	public DataOutputX writePack(Pack p) {
		writeShort(p.getPackType());
		p.write(this);
		return this;
	}

	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new DataIOException(e);
		}
	}

	public static byte[] toBytes(int v) {
		return new DataOutputX().writeInt(v).toByteArray();
	}

	public static byte[] toBytes(long v) {
		return new DataOutputX().writeLong(v).toByteArray();
	}

	public static byte[] toBytes(Pack p) {
		return new DataOutputX().writePack(p).toByteArray();
	}

	/** The pack, zero-padded to a whole number of blocks for a block cipher. */
	public static byte[] toBytes(Pack p, int blockSize) {
		byte[] b = toBytes(p);
		if (blockSize <= 0 || b.length % blockSize == 0)
			return b;
		byte[] padded = new byte[(b.length / blockSize + 1) * blockSize];
		System.arraycopy(b, 0, padded, 0, b.length);
		return padded;
	}

	public static byte[] set(byte[] dest, int pos, byte[] src) {
		System.arraycopy(src, 0, dest, pos, src.length);
		return dest;
	}

	public void close() throws IOException {
		out.close();
	}
}
