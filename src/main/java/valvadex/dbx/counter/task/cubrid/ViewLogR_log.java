/*
 * Wraps one line string array; extra keys fail under Jackson's default settings.
 */
package valvadex.dbx.counter.task.cubrid;

class ViewLogR_log {
    public String[] line;
}
