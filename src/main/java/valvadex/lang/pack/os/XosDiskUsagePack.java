/*
 * Holds one disk usage row per mount as IntMapValue maps inside one ListValue, sent after the
 * common pack fields. The static constants are FNV-1a hashes of column names, so writer and reader
 * derive the same int key for each field. Callers fill rows with add and then write; read consumes
 * the base fields and then the list, in that order.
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
 * The mounted file systems and their size and free space, one row per mount.
 */
public class XosDiskUsagePack extends AbstractPack {
	/**
	 * Each key is computed once at class load, and the same text gives the same int on every host.
	 */
	public static final int mountid = HashUtil.hash("mountid");
	public static final int parentid = HashUtil.hash("parentid");
	public static final int majorminor = HashUtil.hash("majorminor");
	public static final int root = HashUtil.hash("root");
	public static final int mount_point = HashUtil.hash("mount_point");
	public static final int mount_options = HashUtil.hash("mount_options");
	public static final int optional_fields = HashUtil.hash("optional_fields");
	public static final int fstype = HashUtil.hash("fstype");
	public static final int mount_source = HashUtil.hash("mount_source");
	public static final int super_options = HashUtil.hash("super_options");
	public static final int size = HashUtil.hash("size");
	public static final int free = HashUtil.hash("free");

	/**
	 * Starts empty, and read appends to whatever rows are already held.
	 */
	private ListValue rows = new ListValue();

	public int getPackType() {
		return PackEnum.XOS_DISK_USAGE_PACK;
	}

	/**
	 * Rows are appended in list order; an empty list adds nothing, while a null list throws
	 * NullPointerException.
	 */
	public void add(List<IntMapValue> list) {
		for (IntMapValue row : list)
			rows.add(row);
	}

	/**
	 * The base fields go first so that read can take them back in the same order.
	 */
	public void write(DataOutputX out) {
		super.write(out);
		rows.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		rows.read(in);
		return this;
	}
}
