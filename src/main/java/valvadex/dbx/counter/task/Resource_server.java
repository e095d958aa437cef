/*
 * This is a plain holder for a resource server's status and name strings.
 */
package valvadex.dbx.counter.task;

class Resource_server {
	public String status;
	public String name;
}
