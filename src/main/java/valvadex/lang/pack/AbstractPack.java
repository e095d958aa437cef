package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * The fields every pack carries: project code, agent id and time. Subclasses write theirs after
 * these, through super.write and super.read.
 */
public abstract class AbstractPack implements Pack {
	public long pcode;
	public int oid;
	public long time;

	public void write(DataOutputX out) {
		out.writeDecimal(pcode);
		out.writeDecimal(oid);
		out.writeDecimal(time);
	}

	public Pack read(DataInputX in) {
		pcode = in.readDecimal();
		oid = (int) in.readDecimal();
		time = in.readDecimal();
		return this;
	}
}
