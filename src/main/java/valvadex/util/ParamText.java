package valvadex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with named parameters, written ${name} unless other brackets are given.
 */
public class ParamText {
	private final ArrayList<String> parts = new ArrayList<String>();
	private final ArrayList<Boolean> isKey = new ArrayList<Boolean>();

	public ParamText(String text) {
		this(text, "${", "}");
	}

	public ParamText(String text, String start, String end) {
		int pos = 0;
		while (text != null && pos < text.length()) {
			int x = text.indexOf(start, pos);
			int y = x < 0 ? -1 : text.indexOf(end, x + start.length());
			if (y < 0) {
				add(text.substring(pos), false);
				break;
			}
			add(text.substring(pos, x), false);
			add(text.substring(x + start.length(), y), true);
			pos = y + end.length();
		}
	}

	private void add(String s, boolean key) {
		parts.add(s);
		isKey.add(key);
	}

	public List<String> getKeyList() {
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < parts.size(); i++)
			if (isKey.get(i))
				keys.add(parts.get(i));
		return keys;
	}

	/** The text with every parameter replaced by the one value. */
	public String getText(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++)
			sb.append(isKey.get(i) ? value : parts.get(i));
		return sb.toString();
	}

	/** The text with each parameter replaced by its value; one without a value stays empty. */
	public String getText(Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (isKey.get(i)) {
				String v = values.get(parts.get(i));
				sb.append(v == null ? "" : v);
			} else {
				sb.append(parts.get(i));
			}
		}
		return sb.toString();
	}
}
