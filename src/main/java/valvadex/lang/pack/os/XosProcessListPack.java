/*
 * Holds the process list as IntMapValue rows in one ListValue, written after the common pack
 * fields. The column keys come from one shared static KeyList and are registered in declaration
 * order when the class loads. send hands a handler to that list, while add, write and read work on
 * the rows in the same order as the other row packs.
 */
package valvadex.lang.pack.os;

import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H3;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.db.KeyList;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;

/**
 * The OS agent's process list, one row per process.
 */
public class XosProcessListPack extends AbstractPack {
	/**
	 * This must stay above the key constants: static initializers run top to bottom, so moving it
	 * below them would make each keys.add run on null.
	 */
	private static final KeyList keys = new KeyList();
	public static final int pid = keys.add("pid");
	public static final int uid = keys.add("uid");
	public static final int cputime = keys.add("cputime");
	public static final int cpuusage = keys.add("cpuusage");
	public static final int elapse = keys.add("elapse");
	public static final int vsize = keys.add("vsize");
	public static final int rss = keys.add("rss");
	public static final int pss = keys.add("pss");
	public static final int ioread = keys.add("ioread");
	public static final int iowrite = keys.add("iowrite");
	public static final int state = keys.add("state");
	public static final int cmd = keys.add("cmd");
	public static final int longcmd = keys.add("longcmd");

	/**
	 * Passes the handler straight to the shared key list; KeyList decides what the handler
	 * receives.
	 */
	public static void send(H3<Integer, String, String> h) {
		keys.send(h);
	}

	private ListValue rows = new ListValue();

	public int getPackType() {
		return PackEnum.XOS_PROCESS_LIST_PACK;
	}

	public void add(List<IntMapValue> list) {
		for (IntMapValue row : list)
			rows.add(row);
	}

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
