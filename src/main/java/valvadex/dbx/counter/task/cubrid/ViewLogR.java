/*
 * Jackson reply for a log view: log groups, path, and start, end and total as longs, 0 when
 * missing.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class ViewLogR {
    public ViewLogR_log[] log;
    public String status;
    public String note;
    public String path;
    public long start;
    public long end;
    public long total;
}
