/*
 * Carries one set of OS counter values for a pack, stored in a single IntMapValue keyed by counter
 * ids. Each id is the hash of the counter name, produced by the KeyList from the db pack package,
 * and send passes every registered id, name and unit to a handler in declaration order. Callers
 * fill the map with put, read entries with get, and write and read serialize the common pack
 * fields followed by the map, in that order.
 */
package valvadex.lang.pack.os;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H3;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.db.KeyList;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.Value;

/**
 * OS counters reported by the OS agent, keyed by the counter keys below.
 */
public class XosCounterPack extends AbstractPack {
	/**
	 * Declared before the counters because static initializers run top to bottom and each counter
	 * calls add on it.
	 */
	private static final KeyList keys = new KeyList();
	/**
	 * Percentage counters register the unit %; the memory, disk and network counters register
	 * none.
	 */
	public static final int cpu = keys.add("cpu", "%");
	public static final int cpu_user = keys.add("cpu_user", "%");
	public static final int cpu_sys = keys.add("cpu_sys", "%");
	public static final int cpu_iowait = keys.add("cpu_iowait", "%");
	public static final int cpu_idle = keys.add("cpu_idle", "%");
	public static final int mem = keys.add("mem");
	public static final int mem_total = keys.add("mem_total");
	public static final int mem_free = keys.add("mem_free");
	public static final int mem_used = keys.add("mem_used");
	public static final int mem_buffcache = keys.add("mem_buffcache");
	/**
	 * A second set of counters whose names end in _xos; their hashes differ from the plain names,
	 * so both sets can sit in one map.
	 */
	public static final int cpu_xos = keys.add("cpu_xos", "%");
	public static final int cpu_user_xos = keys.add("cpu_user_xos", "%");
	public static final int cpu_sys_xos = keys.add("cpu_sys_xos", "%");
	public static final int cpu_iowait_xos = keys.add("cpu_iowait_xos", "%");
	public static final int cpu_idle_xos = keys.add("cpu_idle_xos", "%");
	public static final int mem_xos = keys.add("mem_xos");
	public static final int mem_total_xos = keys.add("mem_total_xos");
	public static final int mem_free_xos = keys.add("mem_free_xos");
	public static final int mem_used_xos = keys.add("mem_used_xos");
	public static final int mem_buffcache_xos = keys.add("mem_buffcache_xos");
	/**
	 * Swap and available memory, along with the disk and network counters, exist only in the _xos
	 * set.
	 */
	public static final int mem_swaptotal_xos = keys.add("mem_swaptotal_xos");
	public static final int mem_swapfree_xos = keys.add("mem_swapfree_xos");
	public static final int mem_available_xos = keys.add("mem_available_xos");
	public static final int disk_reads_xos = keys.add("disk_reads_xos");
	public static final int disk_read_bytes_xos = keys.add("disk_read_bytes_xos");
	public static final int disk_writes_xos = keys.add("disk_writes_xos");
	public static final int disk_write_bytes_xos = keys.add("disk_write_bytes_xos");
	public static final int net_recv_bytes_xos = keys.add("net_recv_bytes_xos");
	public static final int net_recv_packets_xos = keys.add("net_recv_packets_xos");
	public static final int net_send_bytes_xos = keys.add("net_send_bytes_xos");
	public static final int net_send_packets_xos = keys.add("net_send_packets_xos");

	public static void send(H3<Integer, String, String> h) {
		keys.send(h);
	}

	/**
	 * All counters of this pack, keyed by the ids declared above.
	 */
	private IntMapValue data = new IntMapValue();

	public int getPackType() {
		return PackEnum.XOS_COUNTER_PACK;
	}

	/**
	 * The key is the id from one of the constants above; a put under an existing key goes to the
	 * same map entry.
	 */
	public void put(int key, long v) {
		data.put(key, v);
	}

	public void put(int key, float v) {
		data.put(key, v);
	}

	/**
	 * Returns whatever IntMapValue holds for the key.
	 */
	public Value get(int key) {
		return data.get(key);
	}

	/**
	 * The map follows the common pack fields; read expects that order.
	 */
	public void write(DataOutputX out) {
		super.write(out);
		data.write(out);
	}

	/**
	 * Reads the common fields, then the map, matching write.
	 */
	public Pack read(DataInputX in) {
		super.read(in);
		data.read(in);
		return this;
	}
}
