package valvadex.lang.pack.db;

import java.util.ArrayList;

import valvadex.lang.H3;
import valvadex.util.HashUtil;

/**
 * The counter keys of a pack's key class: each key is the hash of its name, and send hands every
 * key's id, name and unit to the handler, so that the names reach the collector.
 */
public class KeyList {
	private final ArrayList<Object[]> keys = new ArrayList<Object[]>();

	public int add(String name) {
		return add(name, null);
	}

	public int add(String name, String unit) {
		int id = HashUtil.hash(name);
		keys.add(new Object[] { id, name, unit });
		return id;
	}

	public void send(H3<Integer, String, String> handler) {
		for (Object[] k : keys) {
			try {
				handler.process((Integer) k[0], (String) k[1], (String) k[2]);
			} catch (Exception e) {
			}
		}
	}
}
