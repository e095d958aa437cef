/*
 * Collects Oracle tablespace usage and SGA figures on a schedule and sends them as packs. process
 * is called repeatedly with the current time. Every ten minutes it refreshes the collection
 * interval, sends counter names and units on the first three such checks of each day, and on the
 * first call picks the data-file and temp-file queries from the tablespace mode and whether the
 * database is multitenant. When an interval boundary is passed it reads data files, in one query
 * or file by file in split mode, then temp files. It emits a tag pack per row, one summed "ALL"
 * pack per tablespace and a DbTablespacePack, then reads v$sga. The schedule, summing map and
 * split-mode lists are static, so all instances share them.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbSgaPack;
import valvadex.lang.pack.db.DbTablespacePack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;

/**
 * Every scheduling and debug field is static, so creating a second instance does not restart the
 * schedule; only init resets part of it.
 */
public class OraTableSpace implements IDBTask {
	
	/**
	 * The outer join keeps files that have no free space rows; decode then reports their whole
	 * size as used.
	 */
	static String sqlDataFilePdb ="SELECT /* ValvaDex3S#1 */c.name con_name,df.tablespace_name tbs,df.file_name dat,\n" + 
			"round(df.bytes/1024/1024,0) \"SIZE\",\n" + 
			"decode(f.free_bytes,NULL,round(df.bytes/1024/1024,0),round((df.bytes-f.free_bytes)/1024/1024,0)) used\n" + 
			",autoextensible,increment_by\n" + 
			",round(df.maxbytes/1024/1024,0) MAXSIZE\n" + 
			"FROM CDB_DATA_FILES DF,\n" + 
			"(SELECT con_id,file_id,sum(bytes) free_bytes\n" + 
			"FROM CDB_free_space\n" + 
			"GROUP by con_id,file_id) F,\n" + 
			"v$containers c\n" + 
			"WHERE f.file_id(+)=df.file_id\n" +
			"and f.con_id(+)=df.con_id\n" +
			"and c.con_id=df.con_id";
	
	/**
	 * First half of split mode for multitenant databases: lists files with their sizes but no free
	 * space, which sqlDataFilePdb_split2 then fetches one file at a time.
	 */
	static String sqlDataFilePdb_split1 ="SELECT /* ValvaDex3S#1 */ df.file_id,c.name con_name,c.con_id,df.tablespace_name tbs,df.file_name dat,\n" + 
			"round(df.bytes/1024/1024,0) \"SIZE\", round(df.maxbytes/1024/1024,0) MAXSIZE\n" + 
			",autoextensible,increment_by\n" +  
			"FROM CDB_DATA_FILES DF,\n" + 
			"v$containers c\n" + 
			"WHERE c.con_id=df.con_id";
	/**
	 * Has no GROUP BY, so it returns one row even when a file has no free-space rows; sum is then
	 * NULL and getLong reads it as 0, making used equal to size.
	 */
	static String sqlDataFilePdb_split2 ="SELECT /* ValvaDex3S#1 */ sum(bytes) free_bytes\n" + 
			"FROM CDB_free_space\n" + 
			"where file_id=?";
	/**
	 * Free space is counted in blocks and turned into bytes with the tablespace block size, so the
	 * join to cdb_tablespaces must match both container and tablespace name.
	 */
	static String sqlDataFileLmtPdb ="SELECT /* ValvaDexAS#f */ c.name con_name,df.tablespace_name tbs,df.file_name dat,\r\n" + 
			"round(df.bytes/1024/1024,0) \"SIZE\",\r\n" + 
			"decode(f.free_blocks,NULL,round(df.bytes/1024/1024,0),round((df.bytes-f.free_blocks*ts.block_size)/1024/1024,0)) used,\r\n" + 
			"autoextensible,increment_by\r\n" + 
			",round(df.maxbytes/1024/1024,0) MAXSIZE\r\n" + 
			"FROM CDB_DATA_FILES DF,\r\n" + 
			"(SELECT con_id,file_id,sum(blocks) free_blocks\r\n" + 
			"FROM CDB_LMT_free_space\r\n" + 
			"GROUP by con_id,file_id) F,\r\n" + 
			"v$containers c,\r\n" + 
			"cdb_tablespaces ts\r\n" + 
			"WHERE f.file_id(+)=df.file_id\r\n" + 
			"and c.con_id=df.con_id\r\n" + 
			"and ts.con_id=df.con_id\r\n" + 
			"and ts.tablespace_name=df.tablespace_name";
	
	/**
	 * Returns one row per tablespace rather than per file: sizes and maxsizes are summed over the
	 * files, and used is the metric's used_space blocks times the block size.
	 */
	static String sqlUsageMetricPdb = "SELECT /* ValvaDexAS#b */ c.name con_name,df.tablespace_name tbs,\r\n" + 
			"df.bytes/1024/1024 \"SIZE\",\r\n" + 
			"df.maxbytes/1024/1024 MAXSIZE,\r\n" + 
			"f.used_space * ts.block_size/1024/1024 used\r\n" + 
			"FROM \r\n" + 
			"(\r\n" + 
			"select con_id,tablespace_name,sum(bytes) bytes, sum(maxbytes) maxbytes from cdb_data_files\r\n" + 
			"group by con_id,tablespace_name\r\n" + 
			") DF,\r\n" + 
			"cdb_tablespace_usage_metrics F,\r\n" + 
			"v$containers c,\r\n" + 
			"cdb_tablespaces ts\r\n" + 
			"WHERE f.tablespace_name=df.tablespace_name\r\n" + 
			"and f.con_id=df.con_id\r\n" + 
			"and c.con_id=df.con_id\r\n" + 
			"and ts.con_id=df.con_id\r\n" + 
			"and ts.tablespace_name=df.tablespace_name";
	
	/**
	 * One row of the split-mode file list, kept until that file's free-space query has run.
	 */
	class Data_Files {
		int file_id;
		String con_name;
		int con_id;
		String tbs;
		String dat;
		int size;
		String autoextensible;
		int increment_by;
		int maxsize;
	}
	/**
	 * Filled by the first split query and cleared after the per-file loop, so each collection
	 * rebuilds it.
	 */
	static ArrayList<Data_Files> listDataFiles = new ArrayList<Data_Files>();
	/**
	 * Holds the single bind value for the current per-file query and is emptied after each call.
	 */
	static LinkedList<DaoProxy.sqlParam> sqlIdParam = new LinkedList<DaoProxy.sqlParam>();
	
	
	/**
	 * Running totals for one container and tablespace pair; size and used grow as each file of
	 * that pair is read.
	 */
	static class Data {
		String con_name, tbs, dat;
		int size, used;
		String autoextensible;
		int increment_by;
		int maxsize;
		
	}
	/**
	 * Keyed by "con_name,tbs". Cleared after each collection so totals never carry over.
	 */
	static StringKeyLinkedMap<Data> mapSumSize = new StringKeyLinkedMap<Data>();
	static StringKeyLinkedMap<Data> mapSumUsed = new StringKeyLinkedMap<Data>();

	static ArrayList<Data> listData = new ArrayList<Data>();
	
	/**
	 * Sets debug flags from configuration bits. Long-term timing leaves debugtimingperiod at 0, so
	 * timing never switches itself off; one-minute timing starts it at 1, which limits timing to a
	 * few collections.
	 */
	public OraTableSpace() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) debugbeginend = true;
		if ((conf.debug & Configure.debugTiming) != 0)  {
			debugbeginend = true;
			debugtiming = true;
		}
		if ((conf.debug & Configure.debugTimingLongTerm) != 0)  {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0)  {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		split_sql = conf.tablespace_split;
	}

	/**
	 * Oracle treats '' as NULL, so con_name reads back as null and the summary key becomes
	 * "null,<tbs>".
	 */
	static String sqlDataFile1 = "SELECT /* ValvaDex3S#2 */ '' con_name,df.tablespace_name tbs,df.file_name dat,\n" + 
			"round(df.bytes/1024/1024,0) \"SIZE\",\n" + 
			"decode(f.free_bytes,NULL,round(df.bytes/1024/1024,0),round((df.bytes-f.free_bytes)/1024/1024,0)) used\n" + 
			",autoextensible,increment_by\n" + 
			",round(df.maxbytes/1024/1024,0) MAXSIZE\n" + 
			"FROM DBA_DATA_FILES DF,\n" + 
			"(SELECT file_id,sum(bytes) free_bytes\n" + 
			"FROM dba_free_space\n" + 
			"GROUP by file_id) F\n" + 
			"WHERE f.file_id(+)=df.file_id";
	/**
	 * The constant con_id 0 gives this query the same columns as the multitenant version, so one
	 * handler reads both by name.
	 */
	static String sqlDataFile1_split1 = "SELECT /* ValvaDex3S#2 */ file_id,'' con_name,0 con_id,df.tablespace_name tbs,df.file_name dat,\n" + 
			"round(df.bytes/1024/1024,0) \"SIZE\"\n" + 
			",autoextensible,increment_by\n" +  
			",round(df.maxbytes/1024/1024,0) MAXSIZE\n" +
			"FROM DBA_DATA_FILES DF";
	static String sqlDataFile1_split2 = "SELECT /* ValvaDex3S#2 */ sum(bytes) free_bytes\n" + 
			"FROM dba_free_space\n" + 
			"where file_id=?";
	
	String sqlDataFile = "";
	
	static String sqlDataFileLmt1 = "SELECT /* ValvaDexAS#g */ '' con_name,df.tablespace_name tbs,df.file_name dat,\r\n" + 
			"round(df.bytes/1024/1024,0) \"SIZE\",\r\n" + 
			"decode(f.free_blocks,NULL,round(df.bytes/1024/1024,0),round((df.bytes-f.free_blocks*ts.block_size)/1024/1024,0)) used,\r\n" + 
			"autoextensible,increment_by,\r\n" + 
			"round(df.maxbytes/1024/1024,0) MAXSIZE\r\n" + 
			"FROM DBA_DATA_FILES DF,\r\n" + 
			"(SELECT file_id,sum(blocks) free_blocks\r\n" + 
			"FROM dba_lmt_free_space\r\n" + 
			"GROUP by file_id) F,\r\n" + 
			"dba_tablespaces ts\r\n" + 
			"WHERE f.file_id(+)=df.file_id\r\n" + 
			"and ts.tablespace_name=df.tablespace_name";
	
	static String sqlUsageMetric1 = "SELECT /* ValvaDexAS#c */ '' con_name,df.tablespace_name tbs, \r\n" + 
			"df.bytes/1024/1024 \"SIZE\",\r\n" + 
			"round(df.maxbytes/1024/1024,0) MAXSIZE,\r\n" + 
			"f.used_space * ts.block_size/1024/1024 used\r\n" + 
			"FROM \r\n" + 
			"(\r\n" + 
			"select tablespace_name,sum(bytes) bytes, sum(maxbytes) maxbytes\r\n" + 
			"from dba_data_files\r\n" + 
			"group by tablespace_name\r\n" + 
			") DF,\r\n" + 
			"dba_tablespace_usage_metrics F,\r\n" + 
			"dba_tablespaces ts\r\n" + 
			"WHERE f.tablespace_name=df.tablespace_name\r\n" + 
			"and ts.tablespace_name=df.tablespace_name";
			
	/**
	 * Used space comes from sort segment blocks times the tempfile block size. The constants 'No',
	 * 0, 0 fill the autoextensible, increment_by and maxsize columns so the positional reads in
	 * the data-file handler still work.
	 */
	static String sqlTempFilePdb = "select /* ValvaDex3S#3 */ c.name con_name,ss.tablespace_name tbs,tf.name dat,tf.bytes/1048576 \"SIZE\",ss.used_blocks*tf.block_size/1048576 used\n" + 
			",'No',0,0 as maxsize\n" + 
			"from v$containers c, v$tempfile tf, v$sort_segment ss, v$tablespace t\n" + 
			"where c.con_id=tf.con_id\n" + 
			"and c.con_id=ss.con_id\n" + 
			"and t.con_id=tf.con_id and t.ts#=tf.ts#\n" + 
			"and ss.tablespace_name=t.name";
	/**
	 * The outer join keeps temp files with no extent pool row; their used sum is NULL and getInt
	 * reads it as 0.
	 */
	static String sqlTempFile1 = "select /* ValvaDex3S#3 */ '' con_name,d.tablespace_name tbs,d.file_name dat,sum(d.bytes)/1048576 \"SIZE\",sum(e.bytes_used)/1048576 used\n" + 
			",'No',0,0 as maxsize\n" + 
			"from dba_temp_files d, v$temp_extent_pool e\n" + 
			"where d.tablespace_name = e.tablespace_name(+)\n" + 
			"group by file_name, d.tablespace_name, e.tablespace_name";
	
	String sqlTempFile = "";
	
    static String sqlSga = "select /* ValvaDex3S#4 */ * from v$sga";
	
	/**
	 * Counts metadata sends since the day last changed; sending stops once it reaches 3.
	 */
	private static int first = 0;
	private static boolean firstLoad = true;
	/**
	 * Time of the last ten-minute check that refreshes the interval and daily state.
	 */
	private static long last_check = 0;
	private static long last_date = 0;
	/**
	 * Time of the last 30-second check; the collection test runs at most once per 30 seconds.
	 */
	private static long last_tblcheck = 0;
	/**
	 * Next interval boundary at or after which a collection runs.
	 */
	private static long last_tbltime = 0;
	/**
	 * Collection period in milliseconds; the default of one hour is replaced at the first
	 * ten-minute check.
	 */
	private static int interval = 3600000;
	private static boolean doshot = false;
	private static boolean split_sql = false;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	/**
	 * Counts rows read from the data-file and temp-file queries in one collection, for the
	 * end-of-run debug line.
	 */
	private static int tablespaceCount;
	private static String debugStr;
	
	/**
	 * Zeroing last_check and last_date makes the next process call run the ten-minute check and
	 * restart the daily metadata count, and firstLoad makes it choose the queries again.
	 */
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
		firstLoad = true;
	}

	@Override
	public void process(final long time) {	
		Configure conf = Configure.getInstance();
		if ( time-last_check > 600000) {
			last_check = time;
			interval = Configure.getInstance().tablespace_interval*60000;
			// Adding 900000 ms moves the day change 15 minutes earlier, so the metadata count
			// resets shortly before the day boundary.
			long today = (DateUtil.now()+900000)/DateUtil.MILLIS_PER_DAY;
			if ( last_date != today) {
				last_date = today;
				first = 0;
			}
			if (first < 3) {
				first++;
				DbTablespacePack.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if(unit!=null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
				DbSgaPack.send(new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if(unit!=null) DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
				
			}
			
			// Runs once per init. For a tablespace mode other than 1, 2 or 3 no query is chosen
			// and both strings stay empty.
			if ( firstLoad ) {
				firstLoad = false;
				if ( conf.tablespace == 1 ) {
					if ( OraInfo.dbMulti ) {
						sqlDataFile = sqlDataFilePdb;
						sqlTempFile = sqlTempFilePdb;
					} else {
						sqlDataFile = sqlDataFile1;
						sqlTempFile = sqlTempFile1;
					}
				}else if( conf.tablespace == 2 ) {
					if ( OraInfo.dbMulti ) {
						sqlDataFile = sqlDataFileLmtPdb;
						sqlTempFile = sqlTempFilePdb;
					} else {
						sqlDataFile = sqlDataFileLmt1;
						sqlTempFile = sqlTempFile1;
					}
				} else if ( conf.tablespace == 3) {
					if ( OraInfo.dbMulti ) {
						sqlDataFile = sqlUsageMetricPdb;
						sqlTempFile = sqlTempFilePdb;
					} else {
						sqlDataFile = sqlUsageMetric1;
						sqlTempFile = sqlTempFile1;
					}
				} 			
			}
		}
		
		// doshot is recomputed on every call, so a collection happens only on the call that
		// crosses a boundary.
		doshot = false;
		if (time-last_tblcheck > 30000) {
			last_tblcheck = time;
			if (time >= last_tbltime) {
				// Rounds down to the interval and adds one interval. Example: interval 3600000 and
				// time 5400000 give 3600000 + 3600000 = 7200000, so the next collection waits
				// until that time.
				last_tbltime = (time/interval*interval)+interval;
				doshot = true;
			}
		}
		
		
		// Built on every call but only sent when a collection runs.
		TagCountPack tc_sga = new TagCountPack();
		tc_sga.category = "db_oracle_sga";
		tc_sga.time=time;
		tc_sga.putTag("oname", DbInfo.oname);
		tc_sga.putTag("_no_5m_hour_", 0L);
		ListValue sga_name = new ListValue();
		ListValue sga_value = new ListValue();
		Data lastValue = new Data();
		
		if(doshot) {
			
			if (debugbeginend) {
				if (debugtiming) {
					// With one-minute timing the counter starts at 1. Values 1 to 7 are timed, and
					// the eighth collection turns debug output off before logging anything.
					if (debugtimingperiod > 0 && (debugtimingperiod++ > 7)) {
						debugbeginend = false;
						debugtiming = false;
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA912", "Ora Tablespace begin");
					}					
				} else {
					Logger.printlnf("WA912", "Ora Tablespace begin");
				}
			}
			
			DbTablespacePack tblspacePack = new DbTablespacePack();
			tblspacePack.time=time;
			
			tablespaceCount = 0;
			
			// This local start time hides the static timeElapse, so the elapsed time logged at the
			// end is counted from here.
			long timeElapse = System.currentTimeMillis();
			int i;

			String sqlSplit1;
			String sqlSplit2;
			// The split queries are chosen only by multitenancy, whatever the tablespace mode.
			if ( OraInfo.dbMulti ) {
				sqlSplit1 = sqlDataFilePdb_split1;
				sqlSplit2 = sqlDataFilePdb_split2;
			} else {
				sqlSplit1 = sqlDataFile1_split1;
				sqlSplit2 = sqlDataFile1_split2;
			}

			if (split_sql) {
				DaoProxy.read1(sqlSplit1, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						Data_Files datafiles = new Data_Files();
						
						datafiles.file_id=rs.getInt("file_id");
						datafiles.con_name=rs.getString("CON_NAME");
						datafiles.con_id=rs.getInt("con_id");
						datafiles.tbs=rs.getString("tbs");
						datafiles.dat=rs.getString("dat");
						datafiles.size=rs.getInt("size");				
						datafiles.autoextensible = rs.getString("AUTOEXTENSIBLE");
						datafiles.increment_by = rs.getInt("INCREMENT_BY");
						datafiles.maxsize = rs.getInt("MAXSIZE");
						listDataFiles.add(datafiles);

					}
				});
				
				// Runs one bound query per data file. The free bytes are subtracted from the
				// file's rounded size to give used megabytes.
				for(i=0; i<listDataFiles.size(); i++) {
					Data_Files datafiles = listDataFiles.get(i);
					DaoProxy.sqlParam param = new DaoProxy.sqlParam();
					param = new DaoProxy.sqlParam();
					param.type = 2;
					// file_id is bound to the ? in the split2 query.
					param.n = datafiles.file_id;
					sqlIdParam.add(param);
					
					DaoProxy.read1Param(sqlSplit2, sqlIdParam, new H2<String, ResultSet>() {
						public void process(String dummydbname, ResultSet rs) throws Exception {
							long free = rs.getLong("free_bytes");
											
							IntMapValue row = new IntMapValue();
							row.put(DbTablespacePack.con_name, datafiles.con_name);
							row.put(DbTablespacePack.tablespace, datafiles.tbs);
							row.put(DbTablespacePack.datfile, datafiles.dat);
							row.put(DbTablespacePack.size, datafiles.size);
							// Example: size 1000 MB and free 314572800 bytes give
							// 314572800/1024/1024 = 300 MB, so used is 700.
							row.put(DbTablespacePack.used, datafiles.size-(free/1024/1024));
							tblspacePack.add("", row);							
							
							TagCountPack tc = new TagCountPack();
							tc.category = "db_oracle_tablespace";
							tc.time=time;
							tc.putTag("oname", DbInfo.oname);
							tc.putTag("_no_5m_hour_", 0L);
							tc.putTag("con_name", datafiles.con_name);	
							tc.putTag("tablespace", datafiles.tbs);	
							tc.putTag("datfile", datafiles.dat);	
							tc.put("size", datafiles.size);							
							tc.put("used", datafiles.size-(free/1024/1024));
							tc.put("autoextensible", datafiles.autoextensible);
							tc.put("increment_by", datafiles.increment_by);
							tc.put("maxsize", datafiles.maxsize);
							
							DataPackSender.send(tc);
							
							Logger.sysout("con_name : " + datafiles.con_name + ", tbs : " + datafiles.tbs
									+", autoextensible : "+ datafiles.autoextensible + ", increment : " + datafiles.increment_by
									+", dat : " + datafiles.dat
			            			+", size : " + datafiles.size + ", maxsize : " + datafiles.maxsize + ", used : " + (datafiles.size-(free/1024/1024)));
	
							// 맵에 저장하여 Sum 처리
							String key = datafiles.con_name+","+datafiles.tbs;
							// The first file of a tablespace seeds the total, and its maxsize
							// stays as the tablespace value; later files only add size and used.
							if (!mapSumSize.containsKey(key)) {
								Data lastValue = new Data();
								lastValue.con_name = datafiles.con_name;
								lastValue.tbs = datafiles.tbs;
								lastValue.dat = datafiles.dat;		
								lastValue.size = datafiles.size;	
								lastValue.used = (int) (datafiles.size-(free/1024/1024));
								lastValue.autoextensible = datafiles.autoextensible;
								lastValue.increment_by = datafiles.increment_by;
								lastValue.maxsize = datafiles.maxsize;
								mapSumSize.put(key, lastValue);
							}
							else {
								mapSumSize.get(key).size = mapSumSize.get(key).size + datafiles.size;
								Data data = mapSumSize.get(key);
								data.used = (int) (data.used + (datafiles.size-(free/1024/1024)));
							}
							
							tablespaceCount++;
						}
					});
					
					// Emptied so the next file's query binds only its own file_id.
					sqlIdParam.clear();
					try {
						// Pauses 500 ms between per-file queries, so with N files this loop takes
						// at least N half-seconds.
						Thread.sleep(500);
					}catch(Exception e) {
						Logger.sysout("Ora tablespace sleep Exception !!" + e);
					}
				}
				listDataFiles.clear();
				
				// data files already read; only the temp file query remains
				i = 1;
			} else {
				// Index 0 selects the data-file query and index 1 the temp-file query.
				i = 0;
			}

			// Modes 1 and 2 return one row per file from both queries; an unknown mode runs
			// neither query.
			if ( (conf.tablespace == 1) || (conf.tablespace == 2) ) {
			for(; i<2; i++)
			DaoProxy.read1(i==0?sqlDataFile:sqlTempFile, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					TagCountPack tc = new TagCountPack();
					tc.category = "db_oracle_tablespace";
					tc.time=time;
					tc.putTag("oname", DbInfo.oname);					

					String con_name;
					row.put(DbTablespacePack.con_name, con_name=rs.getString("CON_NAME"));	
					String tbs=rs.getString("tbs");
					row.put(DbTablespacePack.tablespace, tbs);						
					String dat=rs.getString("dat");
					row.put(DbTablespacePack.datfile, dat);
					int size=rs.getInt("SIZE");
					row.put(DbTablespacePack.size, size);
				
					int used=rs.getInt("USED");
					row.put(DbTablespacePack.used, used);
					
					// Columns 6 and 7 are read by position because the temp queries leave them
					// unnamed; in the data queries they are autoextensible and increment_by.
					String auto=rs.getString(6);
					
					int increment=rs.getInt(7);
					
					int maxsize =  rs.getInt("MAXSIZE");
					String key = con_name+","+tbs;

					tc.putTag("con_name", con_name);
					tc.putTag("tablespace", tbs);
					tc.putTag("datfile", dat);
					tc.put("size", size);
					tc.put("used", used);
					tc.put("autoextensible", auto);
					tc.put("increment_by", increment);
					tc.put("maxsize", maxsize);
					
					if (!mapSumSize.containsKey(key)) {
						Data lastValue = new Data();
						lastValue.con_name = con_name;
						lastValue.tbs = tbs;
						lastValue.dat = dat;		
						lastValue.size = size;	
						lastValue.used = used;
						lastValue.autoextensible = auto;
						lastValue.increment_by = increment;
						lastValue.maxsize = maxsize;
						mapSumSize.put(key, lastValue);
					}
					else {
						// Example: files of 500 and 300 MB with 100 and 50 MB used give an ALL
						// total of 800 MB size and 150 MB used.
						mapSumSize.get(key).size +=size;
						mapSumSize.get(key).used +=used;
					}
					
					DataPackSender.send(tc);
					
					Logger.sysout("con_name : " + con_name + ", tbs : " + tbs
									+", autoextensible : "+ auto + ", increment : " + increment
									+", dat : " + dat
	            			+", size : " + size + ", maxsize : " + maxsize + ", used : " + used);
					
					tblspacePack.add("", row);
					
					tablespaceCount++;
				}	
			});
		} else if (conf.tablespace == 3) {
			// In mode 3 the data query yields one row per tablespace, so datfile, autoextensible
			// and increment_by are not read; temp rows are still per file and are summed by key.
			for(; i<2; i++)
			DaoProxy.read1(i==0?sqlDataFile:sqlTempFile, new H2<String, ResultSet>() {	
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					TagCountPack tc = new TagCountPack();
					tc.category = "db_oracle_tablespace";
					tc.time=time;
					tc.putTag("oname", DbInfo.oname);
					String con_name;
					row.put(DbTablespacePack.con_name, con_name=rs.getString("CON_NAME"));	
					String tbs=rs.getString("tbs");
					row.put(DbTablespacePack.tablespace, tbs);	
					int size=rs.getInt("SIZE");
					row.put(DbTablespacePack.size, size);
					int used=rs.getInt("USED");						
					row.put(DbTablespacePack.used, used);
					int maxsize = rs.getInt("MAXSIZE");					
					
					String key = con_name+","+tbs;
					tc.putTag("con_name", con_name);
					tc.putTag("tablespace", tbs);
					tc.put("size", size);
					tc.put("used", used);
					tc.put("maxsize", maxsize);
					
					if (!mapSumSize.containsKey(key)) {
						Data lastValue = new Data();
						lastValue.con_name = con_name;
						lastValue.tbs = tbs;
						lastValue.size = size;	
						lastValue.used = used;
						lastValue.maxsize = maxsize;
						mapSumSize.put(key, lastValue);
					}
					else {
						mapSumSize.get(key).size +=size;
						mapSumSize.get(key).used +=used;
					}

					DataPackSender.send(tc);
					
					Logger.sysout("con_name : " + con_name + ", tbs : " + tbs			            			
	            			+", size : " + size + ", maxsize : " + maxsize + ", used : " + used );
					
					tblspacePack.add("", row);	
					
					tablespaceCount++;
				}	
			});
		}
			
			
			// Sends one pack per container and tablespace with datfile "ALL", holding the summed
			// size and used and the first file's maxsize.
			for (String key : mapSumSize.keyArray()) {
			    TagCountPack tc = new TagCountPack();
				tc.category = "db_oracle_tablespace";
				tc.time=time;
				tc.putTag("oname", DbInfo.oname);
				tc.putTag("con_name", mapSumSize.get(key).con_name);
				tc.putTag("tablespace", mapSumSize.get(key).tbs);
				tc.putTag("datfile", "ALL");
				tc.put("size", mapSumSize.get(key).size);
				tc.put("used", mapSumSize.get(key).used);
				tc.put("maxsize", mapSumSize.get(key).maxsize);
				DataPackSender.send(tc);
			}

		
			DataPackSender.send(tblspacePack);
			// Cleared only after the summary packs are sent, so each collection's totals start
			// from zero.
			mapSumSize.clear();
			
			if (debugbeginend) {
				if (debugtiming) {
					timeElapse = System.currentTimeMillis()-timeElapse;
				}
				Logger.printlnf("WA913", "Ora Tablespace end. count: " + tablespaceCount + (debugtiming?"  elapse: " + timeElapse:""));
				Logger.printlnf("WA912", "Ora SGA begin");
			}			
				
			DbSgaPack sgaPack = new DbSgaPack();
			sgaPack.time=time;
			debugStr = "";
			// Each v$sga row goes into the SGA pack and, in the same order, into the parallel name
			// and value lists of tc_sga.
			DaoProxy.read1(sqlSga, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					IntMapValue row = new IntMapValue();
					String name = rs.getString("NAME");
					row.put(DbSgaPack.name, name);						
					long value1=rs.getLong("VALUE");
					row.put(DbSgaPack.value, value1);
					// Reset before the query so the log line holds only this collection's SGA
					// values.
					debugStr += name + ": " + value1 + ", ";
					sgaPack.add("", row);
					sga_name.add(name);
					sga_value.add(value1);
				}
			});
			DataPackSender.send(sgaPack);
			tc_sga.put("name", sga_name);
			tc_sga.put("value", sga_value);
			DataPackSender.send(tc_sga);
			
			Logger.sysout("SGA: " + debugStr);
			
			if (debugbeginend) {
				Logger.printlnf("WA913", "Ora SGA end. " + debugStr);
			}			
		}
		   
	}
	
	
	public static String key1;
}
