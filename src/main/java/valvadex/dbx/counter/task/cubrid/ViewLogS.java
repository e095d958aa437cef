/*
 * Holds task, path, broker and token strings with start and end as longs.
 */
package valvadex.dbx.counter.task.cubrid;

class ViewLogS {
    public String task;
    public String path;
    public String broker;
    public String token;
    public long start;
    public long end;
}
