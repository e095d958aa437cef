/*
 * Holds table size rows for one pack and serializes them. The column keys, from db through index,
 * are hashes of their names registered in a KeyList, and mb carries the unit MB that send passes
 * to the handler with its name. Rows go into a list per database name, and read and write share
 * one field order.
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
 * Table sizes, one row per table. Rows are kept in a list per database name.
 */
public class DbTablesPack extends AbstractPack {
	/**
	 * Kept above the column keys so that static initialization creates it before they are added.
	 */
	private static final KeyList keys = new KeyList();
	public static final int db = keys.add("db");
	public static final int owner = keys.add("owner");
	public static final int table = keys.add("table");
	/**
	 * The only column with a unit; the others pass null to the handler in send.
	 */
	public static final int mb = keys.add("mb", "MB");
	public static final int file_size = keys.add("file_size");
	public static final int rows = keys.add("rows");
	public static final int data = keys.add("data");
	public static final int index = keys.add("index");

	private final MapValue byDb = new MapValue();

	public static void send(H3<Integer, String, String> h) {
		keys.send(h);
	}

	/**
	 * Creates the list for a database name on its first row, then appends in call order.
	 */
	public void add(String dbname, IntMapValue row) {
		ListValue list = byDb.getList(dbname);
		(list == null ? byDb.newList(dbname) : list).add(row);
	}

	public int getPackType() {
		return PackEnum.DB_TABLES_PACK;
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
