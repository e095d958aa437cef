package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * A unit of data sent to or received from the collector; its type (PackEnum) is written before it.
 */
public interface Pack {
	public int getPackType();

	public void write(DataOutputX out);

	public Pack read(DataInputX in);
}
