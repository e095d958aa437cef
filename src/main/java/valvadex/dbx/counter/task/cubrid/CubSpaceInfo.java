/*
 * Gathers every property of a JSON object into spaceinfos as name/value strings through Jackson's
 * any-setter and writes them back as top-level properties through the any-getter; @JsonIgnoreType
 * makes Jackson skip properties declared with this type.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreType;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreType
class CubSpaceInfo {
	public Map<String, String> spaceinfos = new HashMap<String, String>();

	@JsonAnyGetter
	public Map<String, String> any() {
		return this.spaceinfos;
	}

	@JsonAnySetter
	public void set(String name, String value) {
		spaceinfos.put(name, value);
	}
}
