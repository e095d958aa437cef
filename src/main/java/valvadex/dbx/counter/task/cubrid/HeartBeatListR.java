/*
 * Jackson reply with status, note, currentnode and currentnodestate strings; any other JSON key is
 * ignored.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class HeartBeatListR {
    public String status;
    public String note;
    public String currentnode;
    public String currentnodestate;
}
