/*
 * Holds one broker's name and state, and skips unknown JSON properties.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class BrokersInfos {
	public String state;
	public String name;
}
