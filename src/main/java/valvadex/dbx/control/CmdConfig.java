/*
 * Edits and reads the agent's configuration text through Configure. update parses the current text
 * as properties and overlays the given map. It then saves the result as sorted key=value lines.
 * readConfig parses the same text into a MapValue.
 */
package valvadex.dbx.control;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.dbx.Configure;
import valvadex.lang.value.MapValue;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;

public class CmdConfig {
	public static void update(MapValue m) {
		
		String text=Configure.getInstance().loadText();

		Properties p = new Properties();
		try {
			if(text!=null){
				p.load(new StringReader(text));
			}
		} catch (Exception x) {
			// When the stored text cannot be parsed, nothing is saved, so the existing text stays
			// as it was.
			return;
		}
		
		StringEnumer en = m.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			String value = m.getText(key);
			// Keys from the request replace existing values with the same name; all other keys are
			// kept.
			p.put(key, value);
		}
		StringBuilder sb = new StringBuilder();
		 // The output is rebuilt only from key=value pairs in sorted order, so comments and the
		 // original line order of the stored text are lost.
		 String[] keys = SortUtil.sort_string(p.keys(), p.size());
		 for (int i = 0; i < keys.length; i++) {
		 sb.append(keys[i]).append("=").append(p.getProperty(keys[i])).append("\n");
		}		
		
		Configure.getInstance().saveText(sb.toString());
	}

	public static MapValue readConfig() {
		
		String text =Configure.getInstance().loadText();
		
		Properties p = new Properties();
		try {
			if(text!=null){
				p.load(new StringReader(text));
			}
		} catch (Exception x) {
		}
		
		MapValue m = new MapValue();
		// Parse errors above are ignored, so this returns whatever was loaded, possibly an empty
		// map.
		Enumeration<String> en = (Enumeration<String>) p.propertyNames();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			String value = p.getProperty(key);
			m.put(key, value);
		}
		return m;
	}

}
