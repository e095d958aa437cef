/*
 * This holds the source, target, percent and mirror strings of a replication entry.
 */
package valvadex.dbx.counter.task;

class Resource_replication {
	public String source;
	public String target;
	public String percent;
	public String mirror;
}
