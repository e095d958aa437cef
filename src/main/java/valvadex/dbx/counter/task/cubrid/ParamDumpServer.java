/*
 * Collects arbitrary name/value pairs into one map: Jackson's any-setter stores each incoming key,
 * and the any-getter writes that same map back out as flat fields.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreType;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreType
class ParamDumpServer {

    @JsonAnyGetter
    public Map<String,String> any() {
        return params;
    }

    /**
     * A repeated key overwrites the earlier value, since HashMap.put replaces it.
     */
    @JsonAnySetter
    public void set(String name, String value) {
        params.put(name, value);
    }

    public Map<String, String> params = new HashMap<String, String>();
}
