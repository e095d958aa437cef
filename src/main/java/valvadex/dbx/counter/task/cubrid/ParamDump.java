/*
 * Jackson reply holding a server array plus note, status and dbname, with unknown keys skipped.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class ParamDump {

    public ParamDumpServer[] server;
    public String note;
    public String status;
    public String dbname;
}
