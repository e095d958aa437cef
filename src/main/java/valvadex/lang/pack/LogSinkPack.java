package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * A log line (or block of lines) of a category, with tags and fields describing its source.
 */
public class LogSinkPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();
	public String content;
	public long line;

	public int getPackType() {
		return PackEnum.LOG_SINK_PACK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(category);
		tags.write(out);
		fields.write(out);
		out.writeText(content);
		out.writeDecimal(line);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		category = in.readText();
		tags.read(in);
		fields.read(in);
		content = in.readText();
		line = in.readDecimal();
		return this;
	}
}
