/*
 * Holds tablespace and data file rows for one pack and serializes them. The seven column keys are
 * name hashes registered without units in a KeyList, which send replays to a handler in
 * declaration order. Rows are appended to a list per database name, and read must consume what
 * write produced in the same order.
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
 * Tablespace and data file sizes, one row per file or tablespace. Rows are kept in a list per database name.
 */
public class DbTablespacePack extends AbstractPack {
	/**
	 * Must come before the constants, because static initializers run in the order they appear.
	 */
	private static final KeyList keys = new KeyList();
	public static final int con_name = keys.add("con_name");
	public static final int tablespace = keys.add("tablespace");
	public static final int datfile = keys.add("datfile");
	public static final int size = keys.add("size");
	public static final int used = keys.add("used");
	public static final int maxsize = keys.add("maxsize");
	public static final int autoextensible = keys.add("autoextensible");

	private final MapValue byDb = new MapValue();

	public static void send(H3<Integer, String, String> h) {
		keys.send(h);
	}

	/**
	 * The first row for a name creates its list; every later row for that name is appended to it.
	 */
	public void add(String dbname, IntMapValue row) {
		ListValue list = byDb.getList(dbname);
		(list == null ? byDb.newList(dbname) : list).add(row);
	}

	public int getPackType() {
		return PackEnum.DB_TABLESPACE_PACK;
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
