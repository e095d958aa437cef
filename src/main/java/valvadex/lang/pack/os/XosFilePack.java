package valvadex.lang.pack.os;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.PackEnum;

/**
 * A pack with no body of its own: only the common fields.
 */
public class XosFilePack extends AbstractPack {
	public int getPackType() {
		return PackEnum.XOS_FILE_PACK;
	}
}
