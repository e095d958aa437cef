package valvadex.lang.pack.db;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.PackEnum;

/**
 * Statement statistics pack; it carries only the common pack fields.
 */
public class DbStatementsPack extends AbstractPack {
	public int getPackType() {
		return PackEnum.DB_STATEMENTS_PACK;
	}
}
