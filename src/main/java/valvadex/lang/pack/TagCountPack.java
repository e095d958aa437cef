/*
 * Holds one measurement after the common pack fields: a category, a tag hash, the ints okind and
 * onode, a tag map and a field map. putTag and getTag work on the tag map, while put, get and add
 * work on the field map. write and read carry everything in declaration order.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * A measurement of a category: tags that identify what was measured, and the measured fields.
 */
public class TagCountPack extends AbstractPack {
	public String category;
	public long tagHash;
	public int okind;
	public int onode;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	public int getPackType() {
		return PackEnum.TAG_COUNT_PACK;
	}

	public void putTag(String key, String v) {
		tags.put(key, v);
	}

	public void putTag(String key, long v) {
		tags.put(key, v);
	}

	public void putTag(String key, Value v) {
		tags.put(key, v);
	}

	public Value getTag(String key) {
		return tags.get(key);
	}

	public String getTagString(String key) {
		return tags.getText(key);
	}

	public void put(String key, Value v) {
		fields.put(key, v);
	}

	public void put(String key, String v) {
		fields.put(key, v);
	}

	public void put(String key, long v) {
		fields.put(key, v);
	}

	public void put(String key, float v) {
		fields.put(key, v);
	}

	public void put(String key, double v) {
		fields.put(key, v);
	}

	public Value get(String key) {
		return fields.get(key);
	}

	public long getLong(String key) {
		return fields.getLong(key);
	}

	/** Adds to a numeric field, which starts from 0 when absent. */
	public void add(String key, long v) {
		// A field already stored as a float or double keeps double arithmetic, so 1.5 plus 2
		// stores 3.5. Anything else is summed as a long, so 5 plus 3 stores 8.
		Value old = fields.get(key);
		if (old instanceof FloatValue || old instanceof DoubleValue)
			fields.put(key, MapValue.toDouble(old) + v);
		else
			fields.put(key, MapValue.toLong(old) + v);
	}

	public void add(String key, float v) {
		// Always stores a float, whatever the old type was: a long 7 plus 0.5f becomes the float
		// 7.5, and a double loses precision when narrowed.
		fields.put(key, (float) (MapValue.toDouble(fields.get(key)) + v));
	}

	/**
	 * Counts fields only, so a pack with tags but no fields is empty.
	 */
	public boolean isEmpty() {
		return fields.size() == 0;
	}

	public int size() {
		return fields.size();
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(category);
		out.writeDecimal(tagHash);
		out.writeDecimal(okind);
		out.writeDecimal(onode);
		tags.write(out);
		fields.write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		category = in.readText();
		tagHash = in.readDecimal();
		okind = (int) in.readDecimal();
		onode = (int) in.readDecimal();
		tags.read(in);
		fields.read(in);
		return this;
	}
}
