/*
 * This is a plain holder for a name and a term string.
 */
package valvadex.dbx.counter.task;

class Compath_server {
	public String name;
	public String term;
}
