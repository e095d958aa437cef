/*
 * Holds task, dbname, dbuser, dbpasswd and token as public string fields.
 */
package valvadex.dbx.counter.task.cubrid;

class GetTransactionInfoS {
    public String task;
    public String dbname;
    public String dbuser;
    public String dbpasswd;
    public String token;
}
