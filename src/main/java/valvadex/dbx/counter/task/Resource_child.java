/*
 * This is a plain holder for a child resource's tag string.
 */
package valvadex.dbx.counter.task;

class Resource_child {
	public String tag;
}
