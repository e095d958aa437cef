package valvadex.lang.pack;

/**
 * A pack with no body of its own: only the common fields.
 */
public class ActiveStackPack1 extends AbstractPack {
	public int getPackType() {
		return PackEnum.ACTIVE_STACK_PACK1;
	}
}
