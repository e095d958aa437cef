package valvadex.lang.conf;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.NullValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.StringKeyLinkedMap;

public class ConfigValueUtil {
	private static final Pattern SYS_PROP = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * A copy of the settings where each ${name} in a value is replaced by the system property name;
	 * a reference to an unset property is left as it is.
	 */
	public static Properties replaceSysProp(Properties p) {
		Properties out = new Properties();
		for (String key : p.stringPropertyNames()) {
			String v = p.getProperty(key);
			Matcher m = SYS_PROP.matcher(v);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String sys = System.getProperty(m.group(1));
				m.appendReplacement(sb, Matcher.quoteReplacement(sys == null ? m.group() : sys));
			}
			m.appendTail(sb);
			out.setProperty(key, sb.toString());
		}
		return out;
	}

	/**
	 * The public instance fields of conf by name, in declaration order.
	 */
	public static StringKeyLinkedMap<Object> getConfigDefault(Object conf) {
		StringKeyLinkedMap<Object> map = new StringKeyLinkedMap<Object>();
		Field[] fields = conf.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			if (Modifier.isStatic(fields[i].getModifiers()))
				continue;
			try {
				map.put(fields[i].getName(), fields[i].get(conf));
			} catch (Exception e) {
			}
		}
		return map;
	}

	/**
	 * Arrays become their items joined with commas, as the settings file writes them.
	 */
	public static Value toValue(Object o) {
		if (o == null)
			return NullValue.value;
		if (o instanceof Boolean)
			return new BooleanValue((Boolean) o);
		if (o instanceof Float)
			return new FloatValue((Float) o);
		if (o instanceof Double)
			return new DoubleValue((Double) o);
		if (o instanceof Number)
			return new DecimalValue(((Number) o).longValue());
		if (o.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < Array.getLength(o); i++) {
				if (i > 0)
					sb.append(',');
				sb.append(Array.get(o, i));
			}
			return new TextValue(sb.toString());
		}
		return new TextValue(o.toString());
	}
}
