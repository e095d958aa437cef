/*
 * Typed fields of one asinfo entry of GetBrokerStatusR; without annotations, unknown JSON
 * properties follow the mapper's own settings.
 */
package valvadex.dbx.counter.task.cubrid;

class GetBrokerStatusR_AsInfo {
	public int as_id;
	public String as_status;
	public float as_cpu;
	public int as_error_query;
	public int as_num_query;
	public int as_long_query;
	public int as_num_tran;
	public String as_cur;
	public String as_c;
	public int as_long_tran;
	public String as_lat;
	public String as_lct;
	public String as_ctime;
	public int as_pid;
	public String as_dbname;
	public String as_dbhost;
	public int as_psize;
	public String as_client_ip;
}
