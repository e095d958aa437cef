package valvadex.lang.value;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.StringEnumer;

public class MapValue implements Value {
	public LinkedHashMap<String, Value> table = new LinkedHashMap<String, Value>();

	/**
	 * Nulls are stored as NullValue.value, so get returns null only when the key is absent.
	 */
	public MapValue put(String key, Value v) {
		table.put(key, v == null ? NullValue.value : v);
		return this;
	}

	public MapValue put(String key, String v) {
		return put(key, new TextValue(v));
	}

	public MapValue put(String key, long v) {
		return put(key, new DecimalValue(v));
	}

	public MapValue put(String key, float v) {
		return put(key, new FloatValue(v));
	}

	public MapValue put(String key, double v) {
		return put(key, new DoubleValue(v));
	}

	public MapValue put(String key, boolean v) {
		return put(key, new BooleanValue(v));
	}

	public void putAll(MapValue m) {
		table.putAll(m.table);
	}

	public Value get(String key) {
		return table.get(key);
	}

	public boolean containsKey(String key) {
		return table.containsKey(key);
	}

	public int getInt(String key) {
		return (int) toLong(table.get(key));
	}

	public long getLong(String key) {
		return toLong(table.get(key));
	}

	public float getFloat(String key) {
		return (float) toDouble(table.get(key));
	}

	public double getDouble(String key) {
		return toDouble(table.get(key));
	}

	public String getText(String key) {
		Value v = table.get(key);
		return v == null || v instanceof NullValue ? null : v.toString();
	}

	/**
	 * Returns null when the key is absent or holds anything other than a list.
	 */
	public ListValue getList(String key) {
		Value v = table.get(key);
		return v instanceof ListValue ? (ListValue) v : null;
	}

	public ListValue newList(String key) {
		ListValue v = new ListValue();
		put(key, v);
		return v;
	}

	public String[] keyArray() {
		return table.keySet().toArray(new String[table.size()]);
	}

	/**
	 * The enumerator walks the live key set, so changing the map during the walk makes the
	 * iterator throw ConcurrentModificationException.
	 */
	public StringEnumer keys() {
		final Iterator<String> it = table.keySet().iterator();
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public String nextString() {
				return it.next();
			}
		};
	}

	public int size() {
		return table.size();
	}

	/** Reads a number out of any scalar value; 0 when absent or not numeric. */
	public static long toLong(Value v) {
		// Cases are checked in order. Decimal returns as is, floats and doubles truncate toward
		// zero, and booleans give 1 or 0. Text is trimmed and parsed, e.g. " 42 " gives 42 while
		// "4.2" fails to parse and gives 0. Null or any other type also gives 0.
		if (v instanceof DecimalValue)
			return ((DecimalValue) v).value;
		if (v instanceof FloatValue || v instanceof DoubleValue)
			return (long) toDouble(v);
		if (v instanceof BooleanValue)
			return ((BooleanValue) v).value ? 1 : 0;
		if (v instanceof TextValue) {
			try {
				return Long.parseLong(((TextValue) v).value.trim());
			} catch (Exception e) {
			}
		}
		return 0;
	}

	public static double toDouble(Value v) {
		if (v instanceof FloatValue)
			return ((FloatValue) v).value;
		if (v instanceof DoubleValue)
			return ((DoubleValue) v).value;
		// Text that is not a number, e.g. "abc", falls through to toLong, which also returns 0;
		// decimal and boolean values reach toLong directly.
		if (v instanceof TextValue) {
			try {
				return Double.parseDouble(((TextValue) v).value.trim());
			} catch (Exception e) {
			}
		}
		return toLong(v);
	}

	public byte getValueType() {
		return MAP;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(table.size());
		for (Map.Entry<String, Value> e : table.entrySet()) {
			out.writeText(e.getKey());
			out.writeValue(e.getValue());
		}
	}

	public Value read(DataInputX in) {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++) {
			String key = in.readText();
			table.put(key, in.readValue());
		}
		return this;
	}

	public String toString() {
		return table.toString();
	}
}
