/*
 * Groups the file entries of one logfileinfo element of a getlogfileinfo reply.
 */
package valvadex.dbx.counter.task.cubrid;

class GetLogFIleInfoR_logFileInfo {
	public GetLogFIleInfoR_logFile[] logfile;
}
