/*
 * Collects lock-wait rows grouped by database name in one byDb map, while each nested class
 * supplies its own key set for rows of one kind. A caller picks the nested class that matches the
 * row's source, builds an IntMapValue with its constants, and passes it to add. write and read
 * then carry the map after the base fields, and each nested class's send hands only its own keys
 * to a caller-supplied H3.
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
 * Lock waits, one row per waiter and holder pair, in a list per database name.
 */
public class DbLockInfoPack extends AbstractPack {
	/**
	 * Each nested class owns a separate KeyList. A name shared across classes, such as holder_pid,
	 * is therefore whatever that class's own list returned, and is not tied to the same name in
	 * another class.
	 */
	public static class Pg {
		private static final KeyList keys = new KeyList();
		/**
		 * These values come from method calls, so they are not compile-time constants. They cannot
		 * serve as switch case labels, and reading one triggers Pg's initialization, which fills
		 * keys before the value is returned.
		 */
		public static final int holder_mode = keys.add("holder_mode");
		public static final int holder_pid = keys.add("holder_pid");
		public static final int lock_type = keys.add("lock_type");
		public static final int waiter_mode = keys.add("waiter_mode");
		public static final int waiter_pid = keys.add("waiter_pid");

		/**
		 * Calling a static method also initializes Pg first, so send sees every key above even if
		 * no constant was read before.
		 */
		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Holds twelve keys: the holder and waiter sides each have index, mode, pid, state, table and
	 * type.
	 */
	public static class Mysql {
		private static final KeyList keys = new KeyList();
		public static final int holder_index = keys.add("holder_index");
		public static final int holder_mode = keys.add("holder_mode");
		public static final int holder_pid = keys.add("holder_pid");
		public static final int holder_state = keys.add("holder_state");
		public static final int holder_table = keys.add("holder_table");
		public static final int holder_type = keys.add("holder_type");
		public static final int waiter_index = keys.add("waiter_index");
		public static final int waiter_mode = keys.add("waiter_mode");
		public static final int waiter_pid = keys.add("waiter_pid");
		public static final int waiter_state = keys.add("waiter_state");
		public static final int waiter_table = keys.add("waiter_table");
		public static final int waiter_type = keys.add("waiter_type");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Oracle {
		private static final KeyList keys = new KeyList();
		public static final int holder_mode = keys.add("holder_mode");
		public static final int holder_pid = keys.add("holder_pid");
		public static final int id1 = keys.add("id1");
		public static final int id2 = keys.add("id2");
		public static final int inst_no = keys.add("inst_no");
		public static final int lock_type = keys.add("lock_type");
		public static final int waiter_mode = keys.add("waiter_mode");
		public static final int waiter_pid = keys.add("waiter_pid");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Mssql {
		private static final KeyList keys = new KeyList();
		public static final int holder_pid = keys.add("holder_pid");
		public static final int waiter_pid = keys.add("waiter_pid");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Tibero {
		private static final KeyList keys = new KeyList();
		public static final int holder_mode = keys.add("holder_mode");
		public static final int holder_pid = keys.add("holder_pid");
		public static final int id1 = keys.add("id1");
		public static final int id2 = keys.add("id2");
		public static final int inst_no = keys.add("inst_no");
		public static final int lock_type = keys.add("lock_type");
		public static final int waiter_mode = keys.add("waiter_mode");
		public static final int waiter_pid = keys.add("waiter_pid");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Cubrid {
		private static final KeyList keys = new KeyList();
		public static final int holder_pid = keys.add("holder_pid");
		public static final int waiter_pid = keys.add("waiter_pid");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * These keys use id, desc and type plus tbs_id rather than pid and mode, so rows built with
	 * them carry no pid field.
	 */
	public static class Telvirel_2 {
		private static final KeyList keys = new KeyList();
		public static final int holder_desc = keys.add("holder_desc");
		public static final int holder_id = keys.add("holder_id");
		public static final int holder_type = keys.add("holder_type");
		public static final int tbs_id = keys.add("tbs_id");
		public static final int waiter_desc = keys.add("waiter_desc");
		public static final int waiter_id = keys.add("waiter_id");
		public static final int waiter_type = keys.add("waiter_type");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Rows of every nested key set land in this one map. Nothing stored here records which key set
	 * built a row, because add keeps only the name and the row.
	 */
	private final MapValue byDb = new MapValue();

	public void add(String dbname, IntMapValue row) {
		ListValue list = byDb.getList(dbname);
		(list == null ? byDb.newList(dbname) : list).add(row);
	}

	public int getPackType() {
		return PackEnum.DB_LOCK_INFO_PACK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		byDb.write(out);
	}

	/**
	 * Reads base fields and then byDb, the exact order write uses; any other order would misalign
	 * every field that follows.
	 */
	public Pack read(DataInputX in) {
		super.read(in);
		byDb.read(in);
		return this;
	}
}
