package valvadex.dbx.os;

/** The OS figures over TCP (xos_tcp). */
public class XosTcpPathTest extends XosPath {
	public XosTcpPathTest() {
		super(true);
	}
}
