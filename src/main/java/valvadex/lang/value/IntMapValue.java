/*
 * Maps int keys to values in insertion order and serves as a row keyed by hashed column names. The
 * put overloads wrap plain Java values in the matching Value type and store null as
 * NullValue.value, so get returns null only for an absent key. write sends the entry count and
 * then each key and value in insertion order, and read appends that many entries to the current
 * table.
 */
package valvadex.lang.value;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class IntMapValue implements Value {
	public LinkedHashMap<Integer, Value> table = new LinkedHashMap<Integer, Value>();

	public IntMapValue put(int key, Value v) {
		table.put(key, v == null ? NullValue.value : v);
		return this;
	}

	public IntMapValue put(int key, String v) {
		return put(key, new TextValue(v));
	}

	public IntMapValue put(int key, long v) {
		return put(key, new DecimalValue(v));
	}

	public IntMapValue put(int key, float v) {
		return put(key, new FloatValue(v));
	}

	public IntMapValue put(int key, boolean v) {
		return put(key, new BooleanValue(v));
	}

	public ListValue newList(int key) {
		ListValue v = new ListValue();
		put(key, v);
		return v;
	}

	public void putAll(IntMapValue m) {
		table.putAll(m.table);
	}

	public Value get(int key) {
		return table.get(key);
	}

	public boolean containsKey(int key) {
		return table.containsKey(key);
	}

	/**
	 * Converts through MapValue.toLong, so a missing key or non-numeric text gives 0, and a number
	 * outside the int range wraps in the cast.
	 */
	public int getInt(int key) {
		return (int) MapValue.toLong(table.get(key));
	}

	public long getLong(int key) {
		return MapValue.toLong(table.get(key));
	}

	public float getFloat(int key) {
		return (float) MapValue.toDouble(table.get(key));
	}

	/**
	 * An absent key and a stored null both give null.
	 */
	public String getText(int key) {
		Value v = table.get(key);
		return v == null || v instanceof NullValue ? null : v.toString();
	}

	public int[] keyArray() {
		int[] k = new int[table.size()];
		int i = 0;
		for (Integer key : table.keySet())
			k[i++] = key;
		return k;
	}

	public int size() {
		return table.size();
	}

	public void clear() {
		table.clear();
	}

	public byte getValueType() {
		return INT_MAP;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(table.size());
		for (Map.Entry<Integer, Value> e : table.entrySet()) {
			out.writeInt(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	public Value read(DataInputX in) {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++) {
			int key = in.readInt();
			table.put(key, in.readValue());
		}
		return this;
	}

	public String toString() {
		return table.toString();
	}
}
