/*
 * Carries text records after the common pack fields: write puts the record count, then for each
 * record its type name, long hash and text, and read takes them back in that order.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Like TextPack, with the text type given by name and a long hash.
 */
public class HvTextPack extends AbstractPack {
	public List<Record> records = new ArrayList<Record>();

	public int getPackType() {
		return PackEnum.HV_TEXT_PACK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (Record r : records) {
			out.writeText(r.type);
			out.writeDecimal(r.hash);
			out.writeText(r.text);
		}
	}

	public Pack read(DataInputX in) {
		super.read(in);
		// The decimal count is narrowed to int, and the records are appended to the existing list
		// rather than replacing it.
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++)
			records.add(new Record(in.readText(), in.readDecimal(), in.readText()));
		return this;
	}

	public static class Record {
		public String type;
		public long hash;
		public String text;

		public Record(String type, long hash, String text) {
			this.type = type;
			this.hash = hash;
			this.text = text;
		}
	}
}
