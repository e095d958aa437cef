/*
 * Jackson target for a reply holding a transactioninfo array plus task, status, note and dbname;
 * extra JSON keys are ignored.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class GetTransactionInfoR {
    public GetTransactionInfoR_transactioninfo[] transactioninfo;
    public String task;
    public String status;
    public String note;
    public String dbname;
}
