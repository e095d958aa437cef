/*
 * Jackson-bound reply with note, status, logfile, bname and an array of
 * GetLogFIleInfoR_logFileInfo entries; unrecognised JSON keys are skipped.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class GetLogFileInfoR {
    public String note;
    public String status;
    public GetLogFIleInfoR_logFileInfo[] logfileinfo;

    public String logfile;
    public String bname;
}
