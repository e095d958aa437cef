/*
 * Periodic task contract; the collector loops call process with each cycle's timestamp.
 */
package valvadex.dbx.counter;

public interface IDBTask {
	public void init();

	public void process(long time);
}
