/*
 * One file entry of a getlogfileinfo reply; path, type and size drive slow-log tracking.
 */
package valvadex.dbx.counter.task.cubrid;

class GetLogFIleInfoR_logFile {
	public String path;
	public String owner;
	public String lastupdate;
	public String type;
	public long size;
	
}
