/*
 * Encrypts and decrypts byte arrays with AES, using a key cut or zero-filled to BLOCK bytes, and
 * masks bytes with a repeating XOR key taken from an int. BLOCK comes from Configure.cypher_level
 * / 8; when it is 0, each public instance method returns its input untouched. The static dummy
 * instance passes data through unchanged for hide, encrypt and decrypt.
 */
package valvadex.dbx;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import valvadex.io.DataOutputX;
import valvadex.util.Base64;

public class Cypher {
	private javax.crypto.Cipher enc;
	private javax.crypto.Cipher dec;
	private byte[] xor_key;
	/**
	 * Block and key length in bytes: cypher_level 128 gives 16, which selects a 128-bit AES key.
	 */
	private final int BLOCK;
	private Configure conf = Configure.getInstance();
	
	/**
	 * Sets only BLOCK and leaves enc, dec and xor_key null; the dummy instance is built through
	 * it.
	 */
	private Cypher() {
		BLOCK = conf.cypher_level / 8;
	}
	public Cypher(byte[] cypher_key,int xor_key) {
		this();
		try {
			// With BLOCK 0 the ciphers stay null, but every public method checks BLOCK first and
			// returns before using them.
			if(BLOCK==0)
				return;
			// A key of "abc" with BLOCK 16 becomes those 3 bytes followed by 13 zero bytes.
			cypher_key = padding(cypher_key);
			SecretKey secretKey = new SecretKeySpec(cypher_key,"AES");
			this.enc = Cipher.getInstance("AES/ECB/NoPadding");
			this.enc.init(Cipher.ENCRYPT_MODE,secretKey);
			this.dec = Cipher.getInstance("AES/ECB/NoPadding");
			dec.init(Cipher.DECRYPT_MODE,secretKey);
			this.xor_key = DataOutputX.toBytes(xor_key);
		} catch (Exception e) {
			// A setup failure is only logged; enc and dec can then stay null, and later calls end
			// in their catch blocks and return null.
			Logger.println("Cypher", "cipher setup failed: " + e);
		}
	}
	
	/**
	 * With NoPadding, len must be a multiple of BLOCK or doFinal throws and null is returned; zero
	 * bytes added by encrypt remain in the result.
	 */
	public byte[] decrypt(byte[] data, int offet, int len) {
		try {
			if(BLOCK==0)
				return data;
			return (dec.doFinal(data, offet, len));
		} catch (Exception e) {
			return null;
		}
	}
	
	public byte[] encrypt(byte[] data) {
		if(BLOCK==0)
			return data;
		
		final int len = data.length;
		// Pads with zeros to the next whole block: with BLOCK 16, a 20-byte input becomes 32
		// bytes, while a 32-byte input is used as is.
		final int remainder = len % BLOCK;
		byte[] outb=null;
		if (remainder == 0) {
			outb = data;
		} else {
			outb = new byte[(len / BLOCK + 1) * BLOCK];
			DataOutputX.set(outb, 0, data);
		}
		try {
			return enc.doFinal(outb);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Adds no padding, so the caller must pass whole blocks or get null.
	 */
	public byte[] encryptBlock(byte[] data) {
		try {
			if(BLOCK==0)
				return data;
			return (enc.doFinal(data));
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] padding(byte[] src) {
		if (src.length == BLOCK)
			return src;
		byte[] dest = new byte[BLOCK];
		if (src.length > BLOCK) {
			System.arraycopy(src, 0, dest, 0, BLOCK);
		} else {
			System.arraycopy(src, 0, dest, 0, src.length);
		}
		return dest;
	}

	public byte[] hide(byte[] b) {
		if(BLOCK==0)
			return b;

		// XORs the array in place, cycling through the xor_key bytes, and returns the same array;
		// applying it twice restores the input.
		for (int i = 0, j = 0; i < b.length; i++) {
			b[i] ^= xor_key[j];
			j = (j + 1) % xor_key.length;
		}
		return b;
	}

	public static Cypher dummy = new Cypher() {
		public byte[] hide(byte[] data) {
			return data;
		}
		public byte[] decrypt(byte[] data, int offet, int len) {
			return data;
		}
		public byte[] encrypt(byte[] data) {
			return data;
		}
	};

	// for test
	public static void main(String[] args) throws Exception {
		String x = "eVbgQpyPuBXBKB/mn9wcgLcCbXB5zCcFDss9Arx/ijS3Am1wecwnBQ7LPQK8f4o03nU43P1p6Omvec0s82HEQ/e73qaIPhU5+baZO4XZBns=";
		byte[] nn = Base64.decode(x);
		Cypher cp = new Cypher("abc".getBytes(),100);
		nn = cp.decrypt(nn, 0, nn.length);
		System.out.println(new String(nn));
		
		
		
	}
}
