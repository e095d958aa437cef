/*
 * Collects rows of int-keyed values under database names and sends them after the common pack
 * fields. add files each row in the list stored under its database name. write and read pass the
 * whole name-to-list map through MapValue, so the layout of the rows on the wire is MapValue's.
 * The static constants register 34 names with a private key list.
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
 * Workload repository SQL statistics, one row per statement. Rows are kept in a list per database name.
 */
public class DbAWRSqlStatPack extends AbstractPack {
	/**
	 * Must stay above the constants. Static fields initialise top to bottom, so a constant
	 * declared first would call add on a still-null keys and fail class loading with
	 * ExceptionInInitializerError.
	 */
	private static final KeyList keys = new KeyList();
	/**
	 * Each constant holds what keys.add returns for its name. The adds run in declaration order,
	 * so inserting or moving a line changes the order in which the names reach keys.add.
	 */
	public static final int sql_id = keys.add("sql_id");
	public static final int sql_hash = keys.add("sql_hash");
	public static final int module = keys.add("module");
	public static final int action = keys.add("action");
	public static final int schema = keys.add("schema");
	public static final int fetchs = keys.add("fetchs");
	public static final int end_of_fetch = keys.add("end_of_fetch");
	public static final int sorts = keys.add("sorts");
	public static final int executions = keys.add("executions");
	public static final int px_servers_execs = keys.add("px_servers_execs");
	public static final int loads = keys.add("loads");
	public static final int invalidations = keys.add("invalidations");
	public static final int parse_calls = keys.add("parse_calls");
	public static final int disk_reads = keys.add("disk_reads");
	public static final int buffer_gets = keys.add("buffer_gets");
	public static final int row_processed = keys.add("row_processed");
	public static final int cpu_time = keys.add("cpu_time");
	public static final int elapsed_time = keys.add("elapsed_time");
	public static final int iowait = keys.add("iowait");
	public static final int clwait = keys.add("clwait");
	public static final int apwait = keys.add("apwait");
	public static final int ccwait = keys.add("ccwait");
	public static final int direct_writes = keys.add("direct_writes");
	public static final int plsexec_time = keys.add("plsexec_time");
	public static final int javexec_time = keys.add("javexec_time");
	public static final int io_offload_elig_bytes = keys.add("io_offload_elig_bytes");
	public static final int io_interconnect_bytes = keys.add("io_interconnect_bytes");
	public static final int physical_read_requests = keys.add("physical_read_requests");
	public static final int physical_read_bytes = keys.add("physical_read_bytes");
	public static final int physical_write_requests = keys.add("physical_write_requests");
	public static final int physical_write_bytes = keys.add("physical_write_bytes");
	public static final int optimized_physical_reads = keys.add("optimized_physical_reads");
	public static final int cell_uncompresed_bytes = keys.add("cell_uncompresed_bytes");
	public static final int io_offload_return_bytes = keys.add("io_offload_return_bytes");

	private final MapValue byDb = new MapValue();

	public void add(String dbname, IntMapValue row) {
		// The first row for a name creates its list through newList, and later rows go to the list
		// that getList returns.
		ListValue list = byDb.getList(dbname);
		(list == null ? byDb.newList(dbname) : list).add(row);
	}

	public int getPackType() {
		return PackEnum.DB_AWRSQL_STAT_PACK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// The map holds the rows themselves, so one call sends every row added so far.
		byDb.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		byDb.read(in);
		return this;
	}
}
