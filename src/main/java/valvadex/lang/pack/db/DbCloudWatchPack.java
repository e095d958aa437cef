/*
 * Groups metric rows by database name. add appends each IntMapValue row, keyed by the cw_
 * constants, to that name's list in byDb, and write and read carry the whole map after the base
 * pack fields.
 */
package valvadex.lang.pack.db;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * Cloud metrics, one row per metric reading. Rows are kept in a list per database name.
 */
public class DbCloudWatchPack extends AbstractPack {
	private static final KeyList keys = new KeyList();
	public static final int cw_time = keys.add("cw_time");
	public static final int cw_metric = keys.add("cw_metric");
	public static final int cw_value = keys.add("cw_value");
	public static final int cw_unit = keys.add("cw_unit");

	private final MapValue byDb = new MapValue();

	/**
	 * A second row for the same name joins the existing list; only the first row for a name
	 * creates one through newList.
	 */
	public void add(String dbname, IntMapValue row) {
		ListValue list = byDb.getList(dbname);
		(list == null ? byDb.newList(dbname) : list).add(row);
	}

	public int getPackType() {
		return PackEnum.DB_CLOUD_WATCH_PACK;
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
