/*
 * Carries SQL statistics for one tag, stored as a map from a name to a map of rows keyed by an
 * integer. Each nested class is a separate set of column keys, each key the hash of its name in
 * that class's own KeyList, with send replaying id, name and unit to a handler. put turns a linked
 * map of rows into one IntMapValue under a name. write sends the common fields, the tag as a
 * short, then the map, and read has to consume them in the same order.
 */
package valvadex.lang.pack.db;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H3;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;

/**
 * SQL statistics of one dimension (tag), one row per SQL hash, grouped by name.
 */
public class DbSqlStatPack extends AbstractPack {
	/**
	 * Column keys for one kind of row; a class with stat keys adds them after the shared columns.
	 */
	public static class Pg {
		/**
		 * Declared first so the constants below can call add on it during static initialization.
		 */
		private static final KeyList keys = new KeyList();
		/**
		 * The SQL hash is itself a column key, hashed from its name like every other column.
		 */
		public static final int sqlHash = keys.add("sqlHash");
		public static final int sql_elapse = keys.add("sql_elapse");
		public static final int sql_elapse_max = keys.add("sql_elapse_max");
		public static final int sql_elapse_wait = keys.add("sql_elapse_wait");
		public static final int sql_execute_cnt = keys.add("sql_execute_cnt");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Mysql {
		private static final KeyList keys = new KeyList();
		public static final int sqlHash = keys.add("sqlHash");
		public static final int sql_elapse = keys.add("sql_elapse");
		public static final int sql_elapse_max = keys.add("sql_elapse_max");
		public static final int sql_execute_cnt = keys.add("sql_execute_cnt");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Adds sql_id and five stat columns to the common columns; send reports all eleven names.
	 */
	public static class Oracle {
		private static final KeyList keys = new KeyList();
		public static final int sqlHash = keys.add("sqlHash");
		public static final int sql_elapse = keys.add("sql_elapse");
		public static final int sql_elapse_max = keys.add("sql_elapse_max");
		public static final int sql_elapse_wait = keys.add("sql_elapse_wait");
		public static final int sql_execute_cnt = keys.add("sql_execute_cnt");
		public static final int sql_id = keys.add("sql_id");
		public static final int stat1 = keys.add("stat1");
		public static final int stat2 = keys.add("stat2");
		public static final int stat3 = keys.add("stat3");
		public static final int stat4 = keys.add("stat4");
		public static final int stat5 = keys.add("stat5");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Adds four stat columns to the common four; no sql_id key is registered here.
	 */
	public static class Mssql {
		private static final KeyList keys = new KeyList();
		public static final int sqlHash = keys.add("sqlHash");
		public static final int sql_elapse = keys.add("sql_elapse");
		public static final int sql_elapse_max = keys.add("sql_elapse_max");
		public static final int sql_execute_cnt = keys.add("sql_execute_cnt");
		public static final int stat1 = keys.add("stat1");
		public static final int stat2 = keys.add("stat2");
		public static final int stat3 = keys.add("stat3");
		public static final int stat4 = keys.add("stat4");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Tibero {
		private static final KeyList keys = new KeyList();
		public static final int sqlHash = keys.add("sqlHash");
		public static final int sql_elapse = keys.add("sql_elapse");
		public static final int sql_elapse_max = keys.add("sql_elapse_max");
		public static final int sql_elapse_wait = keys.add("sql_elapse_wait");
		public static final int sql_execute_cnt = keys.add("sql_execute_cnt");
		public static final int sql_id = keys.add("sql_id");
		public static final int stat1 = keys.add("stat1");
		public static final int stat2 = keys.add("stat2");
		public static final int stat3 = keys.add("stat3");
		public static final int stat4 = keys.add("stat4");
		public static final int stat5 = keys.add("stat5");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Cubrid {
		private static final KeyList keys = new KeyList();
		public static final int sqlHash = keys.add("sqlHash");
		public static final int sql_elapse = keys.add("sql_elapse");
		public static final int sql_elapse_max = keys.add("sql_elapse_max");
		public static final int sql_execute_cnt = keys.add("sql_execute_cnt");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Same columns as the Tibero set apart from sql_id, with its own KeyList and send.
	 */
	public static class Telvirel_2 {
		private static final KeyList keys = new KeyList();
		public static final int sqlHash = keys.add("sqlHash");
		public static final int sql_elapse = keys.add("sql_elapse");
		public static final int sql_elapse_max = keys.add("sql_elapse_max");
		public static final int sql_elapse_wait = keys.add("sql_elapse_wait");
		public static final int sql_execute_cnt = keys.add("sql_execute_cnt");
		public static final int stat1 = keys.add("stat1");
		public static final int stat2 = keys.add("stat2");
		public static final int stat3 = keys.add("stat3");
		public static final int stat4 = keys.add("stat4");
		public static final int stat5 = keys.add("stat5");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Written as a short, so only values from -32768 to 32767 survive the round trip.
	 */
	public short tag;
	/**
	 * Maps a name to an IntMapValue whose entries are the rows handed to put.
	 */
	private final MapValue byName = new MapValue();

	/**
	 * Builds a fresh map on each call, so rows from an earlier call for the same name are not
	 * merged in.
	 */
	public void put(String name, IntKeyLinkedMap<IntMapValue> rows) {
		IntMapValue m = new IntMapValue();
		// Copies entries in the order the linked map's keys are enumerated.
		IntEnumer en = rows.keys();
		while (en.hasMoreElements()) {
			int key = en.nextInt();
			m.put(key, rows.get(key));
		}
		byName.put(name, m);
	}

	public int getPackType() {
		return PackEnum.DB_SQL_STAT_PACK;
	}

	/**
	 * The tag goes between the common fields and the map; read must take it back in that slot.
	 */
	public void write(DataOutputX out) {
		super.write(out);
		out.writeShort(tag);
		byName.write(out);
	}

	/**
	 * Reads the fields back in the same order write put them on the stream.
	 */
	public Pack read(DataInputX in) {
		super.read(in);
		tag = in.readShort();
		byName.read(in);
		return this;
	}
}
