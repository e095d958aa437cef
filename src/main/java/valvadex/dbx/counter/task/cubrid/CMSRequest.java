/*
 * Request fields for HttpConnection.execute, filled in by each task.
 */
package valvadex.dbx.counter.task.cubrid;

class CMSRequest {
	public String task;
	public String token;
	public String dbname;
	public String bname;
	public String confname;

}
