package valvadex.lang.pack.db;

import valvadex.lang.H3;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.PackEnum;

/**
 * Key registration for running vacuums, whose rows go out as tag packs.
 */
public class DbVacuumRunningPack extends AbstractPack {
	private static final KeyList keys = new KeyList();

	public static void send(H3<Integer, String, String> h) {
		keys.send(h);
	}

	public int getPackType() {
		return PackEnum.DB_VACUUM_RUNNING_PACK;
	}
}
