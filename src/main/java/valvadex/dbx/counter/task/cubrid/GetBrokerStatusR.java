/*
 * The same reply shape as GetBrokerStatus, but its asinfo entries map onto the typed fields of
 * GetBrokerStatusR_AsInfo.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class GetBrokerStatusR {
	public String status;
	public String note;
	public String bname;
	public GetBrokerStatusR_AsInfo[] asinfo;
}
