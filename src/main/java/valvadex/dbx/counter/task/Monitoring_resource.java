/*
 * This holds a resource's tag, children, parent, replication entries and server. Jackson skips
 * unknown JSON properties when it fills this class.
 */
package valvadex.dbx.counter.task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class Monitoring_resource {
	public String tag;
	public Resource_child[] child;
	public String parent;
	public Resource_replication[] replication;
	public Resource_server server;
}
