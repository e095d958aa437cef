package valvadex.lang.pack;

import java.util.UUID;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * An event (alert) for the collector: level, status (1 raised, 2 resolved), title, message and
 * attributes. uuid ties a resolving event to the one it resolves.
 */
public class EventPack extends AbstractPack {
	public String uuid;
	public int level;
	public int status;
	public String title;
	public String message;
	public MapValue attr = new MapValue();

	public int getPackType() {
		return PackEnum.EVENT_PACK;
	}

	/** Gives the event a new uuid, unless it already has one. */
	public void setUuid() {
		if (uuid == null || uuid.length() == 0)
			uuid = UUID.randomUUID().toString();
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(uuid);
		out.writeDecimal(level);
		out.writeDecimal(status);
		out.writeText(title);
		out.writeText(message);
		attr.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		uuid = in.readText();
		level = (int) in.readDecimal();
		status = (int) in.readDecimal();
		title = in.readText();
		message = in.readText();
		attr.read(in);
		return this;
	}
}
