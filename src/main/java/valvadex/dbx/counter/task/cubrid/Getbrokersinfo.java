/*
 * Jackson target pairing a BrokersInfo array with status and note; unrecognised keys are skipped.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class Getbrokersinfo {
    public BrokersInfo[] brokersinfo;
    public String status;
    public String note;
}
