package valvadex.dbx.os;

/** The OS figures over UDP, from the address `xos` names. */
public class XosUdpPathTest extends XosPath {
	public XosUdpPathTest() {
		super(false);
	}
}
