/*
 * Carries slow query log entries as IntMapValue rows in one ListValue, serialized after the common
 * pack fields. Each constant is the HashUtil FNV-1a hash of a column name, giving a stable int key
 * that any reader can recompute. Callers add rows and then call write; read takes the base fields
 * first and then the rows.
 */
package valvadex.lang.pack.os;

import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.util.HashUtil;

/**
 * Slow query log entries of the database, one row per query.
 */
public class XosMySlowQueryPack extends AbstractPack {
	/**
	 * Computed at class load; changing one of these texts changes its key and breaks matching with
	 * data already written.
	 */
	public static final int id = HashUtil.hash("id");
	public static final int start_time = HashUtil.hash("start_time");
	public static final int user = HashUtil.hash("user");
	public static final int host = HashUtil.hash("host");
	public static final int schema = HashUtil.hash("schema");
	public static final int qc_hit = HashUtil.hash("qc_hit");
	public static final int query_time = HashUtil.hash("query_time");
	public static final int lock_time = HashUtil.hash("lock_time");
	public static final int rows_sent = HashUtil.hash("rows_sent");
	public static final int rows_examined = HashUtil.hash("rows_examined");
	public static final int rows_affected = HashUtil.hash("rows_affected");
	public static final int bytes_sent = HashUtil.hash("bytes_sent");
	public static final int timestamp = HashUtil.hash("timestamp");
	public static final int sql = HashUtil.hash("sql");

	/**
	 * read appends into this list instead of replacing it.
	 */
	private ListValue rows = new ListValue();

	public int getPackType() {
		return PackEnum.XOS_MY_SLOW_QUERY_PACK;
	}

	/**
	 * A null row is stored as NullValue.value by ListValue.add.
	 */
	public void add(List<IntMapValue> list) {
		for (IntMapValue row : list)
			rows.add(row);
	}

	public void write(DataOutputX out) {
		super.write(out);
		rows.write(out);
	}

	/**
	 * Returns this pack so that a caller can chain it after construction.
	 */
	public Pack read(DataInputX in) {
		super.read(in);
		rows.read(in);
		return this;
	}
}
