/*
 * Describes an agent and its database as one flat attribute map. Each public int constant is a key
 * obtained from a private KeyList, and callers put values into attr under those keys. write and
 * read carry the map after the base pack fields, and the static send passes the same key list to a
 * caller-supplied H3.
 */
package valvadex.lang.pack.db;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H3;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.IntMapValue;

/**
 * The agent's and the database's description, as attributes keyed by the constants below.
 */
public class DbAgentInfoPack extends AbstractPack {
	/**
	 * This must stay above the constants. Static initializers run in textual order, so moving it
	 * below them would make each keys.add call hit a null field and fail class initialization.
	 */
	private static final KeyList keys = new KeyList();
	public static final int dbIp = keys.add("dbIp");
	public static final int dbPort = keys.add("dbPort");
	public static final int dbms = keys.add("dbms");
	public static final int dbName = keys.add("dbName");
	public static final int dbIsMulti = keys.add("dbIsMulti");
	public static final int dbVersion = keys.add("dbVersion");
	public static final int xosVersion = keys.add("xosVersion");
	public static final int dbCpuCores = keys.add("dbCpuCores");
	public static final int startTime = keys.add("startTime");
	public static final int osAgent = keys.add("osAgent");
	public static final int dbLoc = keys.add("dbLoc");
	public static final int replicationName = keys.add("replicationName");
	public static final int counterInterval = keys.add("counterInterval");
	public static final int agentSlowSetting = keys.add("agentSlowSetting");
	public static final int tablesSetting = keys.add("tablesSetting");
	public static final int tableSpaceSetting = keys.add("tableSpaceSetting");
	public static final int serviceIp = keys.add("serviceIp");
	public static final int dbIpList = keys.add("dbIpList");
	public static final int agentIp = keys.add("agentIp");
	public static final int dbInstNo = keys.add("dbInstNo");
	public static final int isV2 = keys.add("isV2");
	public static final int dbSlowSetting = keys.add("dbSlowSetting");
	public static final int indexListHash = keys.add("indexListHash");
	public static final int statListHash = keys.add("statListHash");
	public static final int eventListHash = keys.add("eventListHash");
	public static final int osListHash = keys.add("osListHash");

	/**
	 * The field is final, so the map itself cannot be replaced, but callers fill it directly using
	 * the constants above as keys.
	 */
	public final IntMapValue attr = new IntMapValue();

	public static void send(H3<Integer, String, String> h) {
		keys.send(h);
	}

	public int getPackType() {
		return PackEnum.DB_AGENT_INFO_PACK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		attr.write(out);
	}

	/**
	 * Reads in the same order write uses, base fields then attr, so a stream produced by write
	 * comes back into matching fields. Returning this hands the caller the filled pack.
	 */
	public Pack read(DataInputX in) {
		super.read(in);
		attr.read(in);
		return this;
	}
}
