/*
 * Holds one received frame's code, transfer key and payload; toString shows the payload length,
 * not its bytes.
 */
package valvadex.dbx.net;

import valvadex.util.ArrayUtil;

public class TcpReturn {
	public byte code;
	public int transfer_key;
	public byte[] data;
	@Override
	public String toString() {
		return "TcpReturn [code=" + code + ", transfer_key=" + transfer_key + ", data="
				+ ArrayUtil.len(data) + "]";
	}
}
