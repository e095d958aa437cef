/*
 * Holds a response's broker array, with one entry per broker.
 */
package valvadex.dbx.counter.task.cubrid;

class BrokersInfo {
	public BrokersInfos broker[];
}
