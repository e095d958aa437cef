/*
 * Plain holder for one metadata lock's object, type, status and id.
 */
package valvadex.dbx.counter.task.mysql;

class metaLocks {
	String object_type;
    String object_schema;
    String object_name;
    String lock_type;
    String lock_status;
    long id;
}
