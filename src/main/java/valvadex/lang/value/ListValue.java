/*
 * Ordered list of wire values; each add overload wraps its argument and stores null as
 * NullValue.value. write sends the size and then every element, and read appends elements to the
 * current list without clearing it.
 */
package valvadex.lang.value;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class ListValue implements Value {
	public ArrayList<Value> value = new ArrayList<Value>();

	public ListValue() {
	}

	/**
	 * Copies the elements as they are, so nulls in the input stay null instead of becoming
	 * NullValue.
	 */
	public ListValue(List<? extends Value> values) {
		value.addAll(values);
	}

	public ListValue add(Value v) {
		value.add(v == null ? NullValue.value : v);
		return this;
	}

	public ListValue add(String v) {
		return add(new TextValue(v));
	}

	/**
	 * A null array adds nothing, and a null element becomes a TextValue holding null, not
	 * NullValue.
	 */
	public ListValue add(String[] v) {
		for (int i = 0; v != null && i < v.length; i++)
			add(v[i]);
		return this;
	}

	public ListValue add(long v) {
		return add(new DecimalValue(v));
	}

	public ListValue add(float v) {
		return add(new FloatValue(v));
	}

	public ListValue add(double v) {
		return add(new DoubleValue(v));
	}

	public ListValue add(boolean v) {
		return add(new BooleanValue(v));
	}

	public Value get(int i) {
		return value.get(i);
	}

	public long getLong(int i) {
		return MapValue.toLong(value.get(i));
	}

	/**
	 * Only NullValue maps to null here; a TextValue holding null also yields null through its
	 * toString.
	 */
	public String getString(int i) {
		Value v = value.get(i);
		return v instanceof NullValue ? null : v.toString();
	}

	public int size() {
		return value.size();
	}

	public boolean isEmpty() {
		return value.isEmpty();
	}

	public String[] toStringArray() {
		String[] s = new String[value.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = getString(i);
		return s;
	}

	public byte getValueType() {
		return LIST;
	}

	public void write(DataOutputX out) {
		out.writeDecimal(value.size());
		for (Value v : value)
			out.writeValue(v);
	}

	public Value read(DataInputX in) {
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++)
			value.add(in.readValue());
		return this;
	}

	public String toString() {
		return value.toString();
	}
}
