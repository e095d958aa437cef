/*
 * This is a plain holder for a server's status and name strings.
 */
package valvadex.dbx.counter.task;

class Monitoring_server {
	public String status;
	public String name;
}
