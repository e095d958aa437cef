/*
 * Holds broker, task and token as public string fields.
 */
package valvadex.dbx.counter.task.cubrid;

class GetLogFileInfoS {
    public String broker;
    public String task;
    public String token;
}
