/*
 * Collects space figures per file and per filegroup for SQL Server databases on a fixed schedule,
 * sending TagCountPack records in category "db_mssql_filegroup". process runs sqlFileSize at most
 * once per interval, either over one connection per database or through sp_MSforeachdb_read1. It
 * sends one pack per file row and adds that row's size and used into the static
 * filegroup_mapSumSize, keyed by database and filegroup. After all databases are read, it sends
 * one "ALL" pack per key with the summed figures and then clears the map. The schedule state and
 * the map are static, so all instances share them.
 */
package valvadex.dbx.counter.task.mssql;

import java.sql.Connection;
import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.Pair;
import valvadex.util.StringKeyLinkedMap;

public class MsFileGroup implements IDBTask {
	
	/**
	 * Running totals for one database and filegroup: the first file row sets size, used and
	 * max_size, and later rows only add to size and used, so max_size keeps the first file's
	 * value.
	 */
	static class Data {
		String db;
		String filegroup;
		String type;
		String max_size;
		int size;
		int used;
	}
	
	/**
	 * Returns one row per file except those of type 1; a file with no matching data space gets
	 * filegroup name '' through ISNULL. Size and used are in MB (8 KB pages divided by 128), and
	 * max_size comes back as text, either 'UNLIMITED' or a megabyte number, which is why it is
	 * read with getString.
	 */
	static String sqlFileSize = 
			"SELECT /* ValvaDex5S#2 */ ISNULL(B.name,'') as filegroupname\r\n" + 
			",A.name as logicalname\r\n" + 
			",A.size / 128 AS SIZE\r\n" + 
			",ISNULL((FILEPROPERTY(A.name, 'SpaceUsed') / 128),0) AS USED\r\n" + 
			",A.type_desc\r\n" + 
			",A.physical_name\r\n" + 
			",CASE WHEN A.max_size = -1 THEN 'UNLIMITED' ELSE CONVERT(VARCHAR(20), (A.max_size / 128)) END\r\n" + 
			",A.growth\r\n" + 
			"FROM sys.database_files A\r\n" + 
			"LEFT OUTER JOIN sys.data_spaces B ON A.data_space_id = B.data_space_id\r\n" + 
			"where A.type != 1";


	private static long last_dbcheck = 0;

	private static long last_dbtime = 0;

	private static boolean doshot;

	/**
	 * One hour in milliseconds until the constructor replaces it from filegroup_interval; process
	 * never re-reads it.
	 */
	static private int interval = 3600 * 1000;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;

	private static int debugtimingperiod = 0;
	private static boolean debugInfo = false;

	/**
	 * Only the 30-second check time is reset, and last_dbtime keeps its value, so a run already
	 * scheduled stays due at the same time.
	 */
	@Override
	public void init() {
		last_dbcheck = 0;
	}
	
	// totals per "db.filegroup", sent as "ALL" rows after each pass
	static StringKeyLinkedMap<Data> filegroup_mapSumSize = new StringKeyLinkedMap<MsFileGroup.Data>();
	
	public void process(final long time) {
		// A call does work only if more than 30 seconds have passed since the last check and the
		// due time has been reached.
		doshot = false;

		if ((time - last_dbcheck) > 30 * 1000) {
			last_dbcheck = time;
			if (time >= last_dbtime) {
				// The next run is due at the start of the next interval bucket.
				last_dbtime = (time / interval) * interval + interval;
				doshot = true;
			}
		}
		
		if (!doshot) {
			return;
		}

		if (debugbeginend) {
			if (debugtiming) {
				if (debugtimingperiod > 0) {
					if (debugtimingperiod++ > 7) {
						debugbeginend = false;
						debugtiming = false;
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA912", "Ms FileGroup begin");
					}
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA912", "Ms FileGroup begin");
				}
			} else {
				Logger.printlnf("WA912", "Ms FileGroup begin");
			}
		}

		// With engine_edition 5, each listed database except master is opened separately with this
		// instance's credentials; any other edition lets sp_MSforeachdb_read1 pass each database
		// name with its row.
		if(MsInfo.engine_edition == 5) {
			for(String db : MsInfo.db_nameArray) {
				if(db.equals("master"))
					continue;
				
				Connection conn = DaoProxy.open(db, user, password);
				
				DaoProxy.readConn(conn, sqlFileSize, new H1<ResultSet>() {
					@Override
					public void process(ResultSet rs) throws Exception {
						String dbname = db;
						String filegroupname = rs.getString(1);
						String logical_filename = rs.getString(2);
						int size = rs.getInt(3);
						int used = rs.getInt(4);
						String physical_filename = rs.getString(6);
						String max_size = rs.getString(7);
						int growth = rs.getInt(8);
						// The totals below take db and filegroup from the stored Data, not from
						// this key.
						String filegroup_key = dbname + "." + filegroupname;
						// Example: database sales with PRIMARY files of 100 MB (40 used) and 50 MB
						// (10 used) leaves one entry, sales.PRIMARY, with size 150 and used 50,
						// which the later ALL pack reports as usage 33.33.
						if(!filegroup_mapSumSize.containsKey(filegroup_key)) {
							Data data = new Data();
							data.db = dbname;
							data.filegroup = filegroupname;
							data.size = size;
							data.used = used;
							data.max_size = max_size;
							
							filegroup_mapSumSize.put(filegroup_key, data);
						}
						else {
							filegroup_mapSumSize.get(filegroup_key).size += size;
							filegroup_mapSumSize.get(filegroup_key).used += used;
						}
						
						TagCountPack tc = new TagCountPack();
						tc.time = time;
						tc.category = "db_mssql_filegroup";

						tc.putTag("oname", DbInfo.oname);
				    	
						tc.putTag("_no_5m_hour_", "");

						tc.putTag("db", db);
						tc.putTag("filegroup", filegroupname);
						tc.putTag("physical_filename", physical_filename);
						tc.putTag("filename", logical_filename);
						tc.put("size", size);
						tc.put("used", used);
						// Usage is used over size as a percentage, so 40 of 100 gives 40.0; a size
						// of 0 gives NaN or Infinity from the float division instead of an
						// exception.
						tc.put("usage", (float)used / (float)size * 100);
						tc.put("max_size", max_size);
						tc.put("growth", growth);

						DataPackSender.send(tc);
					}
				});
				DaoProxy.close(conn, true);
			}
		}
		else {
			DaoProxy.sp_MSforeachdb_read1(sqlFileSize, new H2<String, ResultSet>() {
				@Override
				public void process(String db, ResultSet rs) throws Exception {					
					String dbname = db;
					String filegroupname = rs.getString(1);
					String logical_filename = rs.getString(2);
					int size = rs.getInt(3);
					int used = rs.getInt(4);
					String physical_filename = rs.getString(6);
					String max_size = rs.getString(7);
					int growth = rs.getInt(8);
					String filegroup_key = dbname + "." + filegroupname;
					if(!filegroup_mapSumSize.containsKey(filegroup_key)) {
						Data data = new Data();
						data.db = dbname;
						data.filegroup = filegroupname;
						data.size = size;
						data.used = used;
						data.max_size = max_size;
						
						filegroup_mapSumSize.put(filegroup_key, data);
					}
					else {
						filegroup_mapSumSize.get(filegroup_key).size += size;
						filegroup_mapSumSize.get(filegroup_key).used += used;
					}					
					
					TagCountPack tc = new TagCountPack();
					tc.time = time;
					tc.category = "db_mssql_filegroup";

					tc.putTag("oname", DbInfo.oname);
			    	
					tc.putTag("_no_5m_hour_", "");

					tc.putTag("db", db);
					tc.putTag("filegroup", filegroupname);
					tc.putTag("physical_filename", physical_filename);
					tc.putTag("filename", logical_filename);
					tc.put("size", size);
					tc.put("used", used);
					tc.put("usage", (float)used / (float)size * 100);
					tc.put("max_size", max_size);
					tc.put("growth", growth);

					DataPackSender.send(tc);
								
				}
			});
		}
		
		// Runs only after every database has been read, so each ALL pack carries the full sum for
		// its filegroup; these packs set both file tags to ALL and carry no max_size or growth.
		for(String key : filegroup_mapSumSize.keyArray()) {
			String db = filegroup_mapSumSize.get(key).db;
			String filegroup = filegroup_mapSumSize.get(key).filegroup;
			
			TagCountPack tc_all = new TagCountPack();
			tc_all.time = time;
			tc_all.category = "db_mssql_filegroup";

			tc_all.putTag("oname", DbInfo.oname);
			    	
			tc_all.putTag("_no_5m_hour_", "");

			tc_all.putTag("db", db);
			tc_all.putTag("filegroup", filegroup);
			tc_all.putTag("physical_filename", "ALL");
			tc_all.putTag("filename", "ALL");
			tc_all.put("size", filegroup_mapSumSize.get(key).size);
			tc_all.put("used", filegroup_mapSumSize.get(key).used);
			tc_all.put("usage", (float)filegroup_mapSumSize.get(key).used / (float)filegroup_mapSumSize.get(key).size * 100);
			
			DataPackSender.send(tc_all);
		}
		// Clearing here makes each pass start from zero; without it, the next pass would add onto
		// this pass's totals.
		filegroup_mapSumSize.clear();

		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA913", "Ms FileGroup end." + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

	private String user = "";
	private String password = "";

	public MsFileGroup() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		if ((conf.debug & Configure.debugTimingLongTerm) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

		if ((conf.debug & Configure.debugInfo) != 0) {
			debugInfo = true;
		}
		// filegroup_interval is in minutes and is read only here; because interval is static, the
		// last constructed instance sets it for all. It must be positive, since process divides by
		// it.
		interval = conf.filegroup_interval * 60 * 1000;			
		user = conf.db_user;
		// An empty db_user means credentials come from DbUser by db_uid; when that returns null,
		// the message is logged and both credentials stay empty strings.
		if (user.equals("")) {
			Pair<String, String> p = DbUser.getUserPassword(conf.db_uid, null);
			if (p == null) {
				Logger.sysout("File not exist or Invalid file: db.user");
			} 
			else {
				user = p.getLeft();
				password = p.getRight();
			}
		}
		else {
			password = conf.db_pwd;
		}
	}
}
