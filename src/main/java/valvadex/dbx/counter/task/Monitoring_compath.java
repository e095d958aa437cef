/*
 * This holds a status string and its Compath_server entries, and has no behavior.
 */
package valvadex.dbx.counter.task;

class Monitoring_compath {
	public String status;
	public Compath_server[] server;
}
