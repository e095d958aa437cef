/*
 * Collects every JSON property as a string into fileinfos through Jackson's any-setter and writes
 * them back flat via the any-getter; @JsonIgnoreType makes Jackson skip properties of this type.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreType;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreType
class CubFileInfo {
	public Map <String, String> fileinfos = new HashMap<String, String>();
	
	@JsonAnyGetter
	public Map<String, String> any() {
		return fileinfos;
	}
	
	@JsonAnySetter
	public void set(final String name, final String value) {
		fileinfos.put(name, value);
	}
}
