/*
 * Holds a response's confdata array, one string per element.
 */
package valvadex.dbx.counter.task.cubrid;

class ConfList {
    public String[] confdata;
}
