/*
 * Reply holder with status, note, a config name and its conflist entries; unknown JSON properties
 * are skipped.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class GetAddBrokerInfo {
	public String status;
	public String note;
	public String confname;
	public ConfList[] conflist;
}
