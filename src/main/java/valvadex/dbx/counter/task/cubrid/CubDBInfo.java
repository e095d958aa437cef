/*
 * Gathers every JSON property of one entry into a string map through the any-setter, and the
 * any-getter exposes that same map for serialization.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreType;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreType
class CubDBInfo {
    public Map<String, String> dbinfos = new HashMap<String, String>();

    @JsonAnyGetter
    public Map<String, String> any() {
        return dbinfos;
    }

    @JsonAnySetter
    public void set(String name, String value) {
        dbinfos.put(name, value);
    }

}
