/*
 * Carries one collection cycle's counter values, one IntMapValue row per database name, plus two
 * integers written ahead of the rows. The top-level constants are name hashes made directly with
 * HashUtil.hash. Each nested class registers its own names in a private KeyList, whose add uses
 * the same hash, so a constant's value depends only on its name string. Callers fill rows through
 * put, which creates a row on first use, and read values back through getLong or getInt. write and
 * read handle the two integers and then the map in one fixed order, so both sides must change
 * together.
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
import valvadex.lang.value.Value;
import valvadex.util.HashUtil;

/**
 * The real-time counters of one collection cycle: one row of counter values per database name,
 * "" holding the instance-wide values. Counter keys are name hashes.
 */
public class DbRealCounterPack extends AbstractPack {
	/**
	 * These are not added to any KeyList, so no send call reports their names; they are only ids.
	 */
	public static final int cpu = HashUtil.hash("cpu");
	public static final int user_cpu = HashUtil.hash("user_cpu");
	public static final int sys_cpu = HashUtil.hash("sys_cpu");
	public static final int busy_cpu = HashUtil.hash("busy_cpu");
	public static final int iowait_cpu = HashUtil.hash("iowait_cpu");
	public static final int cpu_cores = HashUtil.hash("cpu_cores");
	public static final int memory_usage = HashUtil.hash("memory_usage");
	public static final int max_connections = HashUtil.hash("max_connections");
	public static final int connect_error = HashUtil.hash("connect_error");
	public static final int fatal_count = HashUtil.hash("fatal_count");
	public static final int warning_count = HashUtil.hash("warning_count");

	/**
	 * Each nested class keeps its own KeyList, so its send reports only the names declared inside
	 * it.
	 */
	public static class Pg {
		/**
		 * Declared first so that it exists before the constants below call add on it.
		 */
		private static final KeyList keys = new KeyList();
		public static final int active_sessions = keys.add("active_sessions");
		public static final int active_txns = keys.add("active_txns");
		/**
		 * The second argument is the unit handed to send's handler; keys added without one pass
		 * null.
		 */
		public static final int blk_read_time = keys.add("blk_read_time", "ms");
		public static final int blk_write_time = keys.add("blk_write_time", "ms");
		public static final int blks_hit = keys.add("blks_hit");
		public static final int blks_hit_ratio = keys.add("blks_hit_ratio", "%");
		public static final int blks_read = keys.add("blks_read");
		public static final int buffers_checkpoint = keys.add("buffers_checkpoint");
		public static final int cache = keys.add("cache");
		public static final int check_point = keys.add("check_point");
		public static final int checkpoint_write_time = keys.add("checkpoint_write_time", "ms");
		public static final int checkpoints_timed = keys.add("checkpoints_timed");
		public static final int commit_count = keys.add("commit_count");
		public static final int confl_bufferpin = keys.add("confl_bufferpin");
		public static final int confl_deadlock = keys.add("confl_deadlock");
		public static final int confl_lock = keys.add("confl_lock");
		public static final int confl_snapshot = keys.add("confl_snapshot");
		public static final int confl_tablespace = keys.add("confl_tablespace");
		public static final int conflicts = keys.add("conflicts");
		public static final int deadlock_count = keys.add("deadlock_count");
		public static final int dml_count = keys.add("dml_count");
		public static final int idle_trx = keys.add("idle_trx");
		public static final int idle_trx_time = keys.add("idle_trx_time");
		public static final int idx_scan = keys.add("idx_scan");
		public static final int index_hit_ratio = keys.add("index_hit_ratio", "%");
		public static final int lock_wait_sessions = keys.add("lock_wait_sessions");
		public static final int log_stream_speed_in_kib_per_second = keys.add("log_stream_speed_in_kib_per_second");
		public static final int long_running_sessions = keys.add("long_running_sessions");
		public static final int max_runtime = keys.add("max_runtime");
		public static final int node_state = keys.add("node_state");
		public static final int numbackends = keys.add("numbackends");
		public static final int oldest_cur_xid = keys.add("oldest_cur_xid");
		public static final int pending_read_ios = keys.add("pending_read_ios");
		public static final int per_to_emergency_autovac = keys.add("per_to_emergency_autovac");
		public static final int per_to_wraparound = keys.add("per_to_wraparound");
		public static final int read_ios = keys.add("read_ios");
		public static final int replication_count = keys.add("replication_count");
		public static final int replication_delay = keys.add("replication_delay");
		public static final int replication_lag = keys.add("replication_lag");
		public static final int rollback_count = keys.add("rollback_count");
		public static final int seq_scan = keys.add("seq_scan");
		public static final int table_hit_ratio = keys.add("table_hit_ratio", "%");
		public static final int temp_bytes = keys.add("temp_bytes");
		public static final int temp_files = keys.add("temp_files");
		public static final int total_runtime = keys.add("total_runtime");
		public static final int total_sessions = keys.add("total_sessions");
		public static final int tps = keys.add("tps");
		public static final int tup_deleted = keys.add("tup_deleted");
		public static final int tup_fetched = keys.add("tup_fetched");
		public static final int tup_inserted = keys.add("tup_inserted");
		public static final int tup_returned = keys.add("tup_returned");
		public static final int tup_updated = keys.add("tup_updated");
		public static final int uptime = keys.add("uptime");
		public static final int vacuum_running_count = keys.add("vacuum_running_count");
		public static final int wait_sessions = keys.add("wait_sessions");
		public static final int wal_count = keys.add("wal_count");

		/**
		 * Passes each key's id, name and unit to the handler in declaration order; KeyList catches
		 * an exception thrown for one key and goes on to the next.
		 */
		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Mysql {
		private static final KeyList keys = new KeyList();
		public static final int active_sessions = keys.add("active_sessions");
		public static final int active_transactions = keys.add("active_transactions");
		public static final int deadlock_sessions = keys.add("deadlock_sessions");
		public static final int innodb_rows_writes = keys.add("innodb_rows_writes");
		public static final int lock_wait_sessions = keys.add("lock_wait_sessions");
		public static final int long_running_sessions = keys.add("long_running_sessions");
		public static final int node_state = keys.add("node_state");
		public static final int replication_broken = keys.add("replication_broken");
		public static final int replication_delay = keys.add("replication_delay");
		public static final int seconds_behind_master = keys.add("seconds_behind_master");
		public static final int slave_io_state = keys.add("slave_io_state");
		// MyDBStat reads it as the status row of that name
		public static final int threads_running = keys.add("Threads_running");
		public static final int total_runtime = keys.add("total_runtime");
		public static final int trx_rseg_history_len = keys.add("trx_rseg_history_len");
		public static final int waiting_for_table_flush_sessions = keys.add("waiting_for_table_flush_sessions");
		public static final int writes = keys.add("writes");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Oracle {
		private static final KeyList keys = new KeyList();
		public static final int active_sessions = keys.add("active_sessions");
		public static final int buffer_cache_hit_ratio = keys.add("buffer_cache_hit_ratio", "%");
		public static final int hard_parse_ratio = keys.add("hard_parse_ratio", "%");
		public static final int latch_hit_ratio = keys.add("latch_hit_ratio", "%");
		public static final int library_cache_get_hit_ratio = keys.add("library_cache_get_hit_ratio", "%");
		public static final int library_cache_hit_ratio = keys.add("library_cache_hit_ratio", "%");
		public static final int library_cache_pin_hit_ratio = keys.add("library_cache_pin_hit_ratio", "%");
		public static final int lock_wait_sessions = keys.add("lock_wait_sessions");
		public static final int long_running_sessions = keys.add("long_running_sessions");
		public static final int pq_sessions = keys.add("pq_sessions");
		public static final int shared_pool_free_mem_ratio = keys.add("shared_pool_free_mem_ratio", "%");
		public static final int soft_parse_ratio = keys.add("soft_parse_ratio", "%");
		public static final int total_elapse_time = keys.add("total_elapse_time");
		public static final int total_sessions = keys.add("total_sessions");
		public static final int txn_sessions = keys.add("txn_sessions");
		public static final int wait_sessions = keys.add("wait_sessions");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Mssql {
		private static final KeyList keys = new KeyList();
		public static final int active_sessions = keys.add("active_sessions");
		public static final int lock_wait_sessions = keys.add("lock_wait_sessions");
		public static final int long_running_sessions = keys.add("long_running_sessions");
		public static final int total_elapsed_time = keys.add("total_elapsed_time");
		public static final int total_sessions = keys.add("total_sessions");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Tibero {
		private static final KeyList keys = new KeyList();
		public static final int active_sessions = keys.add("active_sessions");
		public static final int lock_wait_sessions = keys.add("lock_wait_sessions");
		public static final int long_running_sessions = keys.add("long_running_sessions");
		public static final int pq_sessions = keys.add("pq_sessions");
		public static final int total_elapse_time = keys.add("total_elapse_time");
		public static final int total_sessions = keys.add("total_sessions");
		public static final int wait_sessions = keys.add("wait_sessions");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	public static class Cubrid {
		private static final KeyList keys = new KeyList();
		public static final int active_sessions = keys.add("active_sessions");
		public static final int broker_count = keys.add("broker_count");
		public static final int executions = keys.add("executions");
		public static final int lock_wait_sessions = keys.add("lock_wait_sessions");
		public static final int long_running_sessions = keys.add("long_running_sessions");
		public static final int node_state = keys.add("node_state");
		public static final int psize = keys.add("psize");
		public static final int qps = keys.add("qps");
		public static final int replication_delay = keys.add("replication_delay");
		public static final int total_query_time = keys.add("total_query_time");
		public static final int total_sessions = keys.add("total_sessions");
		public static final int tps = keys.add("tps");

		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Its keys are registered like the others, but the class declares no send, so the names are
	 * never passed to a handler from here.
	 */
	public static class Telvirel_2 {
		private static final KeyList keys = new KeyList();
		public static final int active_sessions = keys.add("active_sessions");
		public static final int lock_wait_sessions = keys.add("lock_wait_sessions");
		public static final int long_running_sessions = keys.add("long_running_sessions");
		public static final int pq_sessions = keys.add("pq_sessions");
		public static final int rep_gap_max = keys.add("rep_gap_max");
		public static final int total_elapse_time = keys.add("total_elapse_time");
		public static final int total_sessions = keys.add("total_sessions");
		public static final int wait_sessions = keys.add("wait_sessions");
	}

	/**
	 * Written and read as decimals just before the row map, with the value narrowed to int on
	 * read.
	 */
	public int okind;
	public int onode;
	/**
	 * Maps a database name to its IntMapValue row of counters keyed by the hashes above.
	 */
	private final MapValue byDb = new MapValue();

	/**
	 * Returns the row stored under the name, or stores a new empty row and returns that; a value
	 * under the name that is not an IntMapValue is replaced by the new row.
	 */
	private IntMapValue row(String dbname) {
		Value v = byDb.get(dbname);
		if (v instanceof IntMapValue)
			return (IntMapValue) v;
		IntMapValue r = new IntMapValue();
		byDb.put(dbname, r);
		return r;
	}

	/**
	 * Each put overload goes through row, so the first put for a database name creates its row.
	 */
	public void put(String dbname, int key, long value) {
		row(dbname).put(key, value);
	}

	/**
	 * Same get-or-create path as the long overload; only the stored value type differs.
	 */
	public void put(String dbname, int key, float value) {
		row(dbname).put(key, value);
	}

	public void put(String dbname, int key, String value) {
		row(dbname).put(key, value);
	}

	public void put(String dbname, int key, Value value) {
		row(dbname).put(key, value);
	}

	/**
	 * Returns 0 when the name has no row, without creating one, unlike the put methods.
	 */
	public long getLong(String dbname, int key) {
		Value v = byDb.get(dbname);
		return v instanceof IntMapValue ? ((IntMapValue) v).getLong(key) : 0;
	}

	/**
	 * The cast keeps only the low 32 bits, so a stored 4294967297 comes back as 1.
	 */
	public int getInt(String dbname, int key) {
		return (int) getLong(dbname, key);
	}

	/**
	 * Lists every database name that has a row, including the empty name when instance-wide values
	 * were put.
	 */
	public String[] getDBNames() {
		return byDb.keyArray();
	}

	public int getPackType() {
		return PackEnum.DB_REAL_COUNTER_PACK;
	}

	/**
	 * Order on the stream is common fields, the first decimal, the second decimal, then the map;
	 * read depends on it.
	 */
	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(okind);
		out.writeDecimal(onode);
		byDb.write(out);
	}

	/**
	 * Mirrors write step by step; reading in any other order would misalign every field after the
	 * common ones.
	 */
	public Pack read(DataInputX in) {
		super.read(in);
		okind = (int) in.readDecimal();
		onode = (int) in.readDecimal();
		byDb.read(in);
		return this;
	}
}
