/*
 * Holds shared memory area rows for one pack and serializes them. The name, value and total keys
 * are hashes of their names, registered in a KeyList that send replays to a handler in declaration
 * order. Rows are grouped in a list per database name.
 */
package valvadex.lang.pack.db;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H3;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * Shared memory areas, one row per area. Rows are kept in a list per database name.
 */
public class DbSgaPack extends AbstractPack {
	/**
	 * Declared before the constants so their add calls find it initialized.
	 */
	private static final KeyList keys = new KeyList();
	public static final int name = keys.add("name");
	public static final int value = keys.add("value");
	public static final int total = keys.add("total");

	private final MapValue byDb = new MapValue();

	public static void send(H3<Integer, String, String> h) {
		keys.send(h);
	}

	/**
	 * A name seen for the first time gets a new list; rows keep the order in which they were
	 * added.
	 */
	public void add(String dbname, IntMapValue row) {
		ListValue list = byDb.getList(dbname);
		(list == null ? byDb.newList(dbname) : list).add(row);
	}

	public int getPackType() {
		return PackEnum.DB_SGA_PACK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		byDb.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		byDb.read(in);
		return this;
	}
}
