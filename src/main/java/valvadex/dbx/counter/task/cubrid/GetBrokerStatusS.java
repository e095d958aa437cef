/*
 * Request fields for a broker status call: session token, task name and broker name.
 */
package valvadex.dbx.counter.task.cubrid;

class GetBrokerStatusS {
	public String token;
	public String task;
	public String bname;
}
