package valvadex.util;

public class IPUtil {
	/** The four bytes of a dotted IPv4 address; zeros when it is not one. */
	public static byte[] toBytes(String ip) {
		byte[] b = new byte[4];
		String[] s = ip == null ? new String[0] : StringUtil.split(ip.trim(), '.');
		if (s.length == 4) {
			for (int i = 0; i < 4; i++)
				b[i] = (byte) CastUtil.cint(s[i]);
		}
		return b;
	}

	public static int toInt(String ip) {
		byte[] b = toBytes(ip);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static String toString(int ip) {
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}
}
