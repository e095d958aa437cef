package valvadex.net;

/**
 * The frame code of a data frame carries its protection in its low two bits: 0 plain, 1 hidden
 * (Cypher.hide), 2 AES-block encrypted.
 */
public class NetFlag {
	public static int getSecureMask(byte flag) {
		return flag & 0x03;
	}
}
