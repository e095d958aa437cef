package valvadex.lang.pack;

/**
 * A pack with no body of its own: only the common fields.
 */
public class StatGeneralPack extends AbstractPack {
	public int getPackType() {
		return PackEnum.STAT_GENERAL_PACK;
	}
}
