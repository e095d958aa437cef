/*
 * Holds token, task, dblist and dbmodeall as public string fields.
 */
package valvadex.dbx.counter.task.cubrid;

class HeartBeatListS {
    public String token;
    public String task;
    public String dblist;
    public String dbmodeall;
}
