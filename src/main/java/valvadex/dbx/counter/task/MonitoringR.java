/*
 * This groups resource, compath and server entries as public arrays, and has no behavior.
 */
package valvadex.dbx.counter.task;

class MonitoringR {
	public Monitoring_resource[] resource;
	public Monitoring_compath[] compath;
	public Monitoring_server[] server;
}
