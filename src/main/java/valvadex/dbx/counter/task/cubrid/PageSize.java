/*
 * Jackson reply for one dbname; pagesize is a primitive int, so when absent it stays 0.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class PageSize {
    public String note;
    public String status;
    public int pagesize;
    public String dbname;
}
