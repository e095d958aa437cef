/*
 * Broker status reply for bname with loosely typed asinfo entries; unknown JSON properties are
 * skipped.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class GetBrokerStatus {
	public String status;
	public String note;
	public String bname;
	public GetBrokerStatusAsInfo[] asinfo;
}
