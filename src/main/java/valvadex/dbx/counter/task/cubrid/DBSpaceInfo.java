/*
 * Deserialization target for a database space reply: file, database and space sections, page
 * sizes, free space, and status with note; unknown JSON properties are skipped.
 */
package valvadex.dbx.counter.task.cubrid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class DBSpaceInfo {
	public CubFileInfo[] fileinfo;
	public CubDBInfo[] dbinfo;
	public CubSpaceInfo[] spaceinfo;
	public String dbname;
	public int pagesize;
	public int logpagesize;
	public int freespace;
	public String status;
	public String note;
}
