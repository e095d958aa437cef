/*
 * Carries text records after the common pack fields: a count, then for each record its type
 * through writeByte, its hash through writeInt and its text. read must use the matching readByte,
 * readInt and readText in that same order.
 */
package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Texts (names, SQL, ...) sent once under their hash, so that other packs can refer to them by it.
 */
public class TextPack extends AbstractPack {
	public List<TextRec> records = new ArrayList<TextRec>();

	public int getPackType() {
		return PackEnum.TEXT_PACK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (TextRec r : records) {
			out.writeByte(r.type);
			out.writeInt(r.hash);
			out.writeText(r.text);
		}
	}

	public Pack read(DataInputX in) {
		super.read(in);
		// The decimal count is narrowed to int, and read appends to records rather than replacing
		// them.
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++)
			records.add(new TextRec(in.readByte(), in.readInt(), in.readText()));
		return this;
	}

	public static class TextRec {
		public byte type;
		public int hash;
		public String text;

		public TextRec(byte type, int hash, String text) {
			this.type = type;
			this.hash = hash;
			this.text = text;
		}
	}
}
