/*
 * Gathers every JSON field into the stats map through the any-setter, and the any-getter emits
 * those entries as top-level fields.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreType;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreType
class StatDump {
    @JsonAnyGetter
    public Map<String,String> any() {
        return stats;
    }

    @JsonAnySetter
    public void set(String name, String value) {
        stats.put(name, value);
    }

    /**
     * HashMap keeps no insertion order, so written fields may come out in any order; duplicate
     * names keep the last value.
     */
    public Map<String, String> stats = new HashMap<String, String>();
}
