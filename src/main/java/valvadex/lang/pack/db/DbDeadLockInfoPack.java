/*
 * Groups deadlock rows by database name. Each row is an IntMapValue keyed by the paired constants,
 * where the 1 and 2 suffixes hold one transaction each. add appends the row to its name's list in
 * byDb, and write and read carry that map after the base pack fields, while send passes the key
 * list to a caller-supplied H3.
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
 * The last deadlock, with the two transactions involved. Rows are kept in a list per database name.
 */
public class DbDeadLockInfoPack extends AbstractPack {
	private static final KeyList keys = new KeyList();
	public static final int dead_lock_time = keys.add("dead_lock_time");
	public static final int dead_lock_id = keys.add("dead_lock_id");
	public static final int thread_id1 = keys.add("thread_id1");
	public static final int thread_id2 = keys.add("thread_id2");
	public static final int query_id1 = keys.add("query_id1");
	public static final int query_id2 = keys.add("query_id2");
	public static final int host1 = keys.add("host1");
	public static final int host2 = keys.add("host2");
	public static final int user1 = keys.add("user1");
	public static final int user2 = keys.add("user2");
	public static final int state1 = keys.add("state1");
	public static final int state2 = keys.add("state2");
	public static final int query1 = keys.add("query1");
	public static final int query2 = keys.add("query2");

	private final MapValue byDb = new MapValue();

	public static void send(H3<Integer, String, String> h) {
		keys.send(h);
	}

	/**
	 * getList yields null for a name not seen yet, and only then does newList start a list for it.
	 * Later rows for that name are appended in call order.
	 */
	public void add(String dbname, IntMapValue row) {
		ListValue list = byDb.getList(dbname);
		(list == null ? byDb.newList(dbname) : list).add(row);
	}

	public int getPackType() {
		return PackEnum.DB_DEAD_LOCK_INFO_PACK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		byDb.write(out);
	}

	/**
	 * Mirrors write: base fields first, then byDb.
	 */
	public Pack read(DataInputX in) {
		super.read(in);
		byDb.read(in);
		return this;
	}
}
