/*
 * One transaction entry read by Jackson, with unknown keys dropped; pid and wait_for_lock_holder
 * are ints and both times are floats, so those values must convert to numbers.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
class GetTransactionInfoR_transaction {
    public String tranindex;
    public int pid;
    /**
     * The JSON key carries a leading @, so it is mapped explicitly onto user.
     */
    @JsonProperty("@user")
    public String user;
    public String host;
    public String program;
    public float query_time;
    public float tran_time;
    public String SQL_ID;
    public int wait_for_lock_holder;
}
