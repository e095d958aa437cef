/*
 * Collects per-table segment sizes once a day, during the hour set in conf.segments_hour. Each
 * collection first lists the tablespaces and sorts them into memory and disk lists in
 * TableSpaceMap. For each tablespace it then runs the matching size query, with the tablespace
 * name bound to its ? and segments_min_size formatted into its %d. Kept rows are appended to seven
 * parallel ListValues, at most segments_min_row per tablespace, and all of them go out together as
 * one TagCountPack. The gate fields, tablespace lists and query parameter list are static, so all
 * instances share them, and init resets the gates.
 */
package valvadex.dbx.counter.task.telvirel;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;

public class AltiSegments implements IDBTask {

    /**
     * Returns each tablespace's name and numeric type; the type decides whether the memory or the
     * disk query is used for it.
     */
    String sqlTableSpace = "select /* ValvaDex8S#1 */ name, type from v$tablespaces";

	/**
	 * Seven columns in the order the callback reads them: user, table, partition name or '-',
	 * tablespace, type label, used megabytes rounded to two places, and INDEX or TABLE. Sizes come
	 * from X$SEGMENT types 5 and 6, summed per table or partition OID. The ? takes the tablespace
	 * name and %d the minimum size, and rows are ordered by user, table and partition.
	 */
	String sqlSegmentDisk = "SELECT U.USER_NAME USER_NAME\n,TBL.TABLE_NAME TABLE_NAME\n,DECODE(TBL.IS_PARTITIONED, 'T', TBL.PARTITION_NAME, 'F', '-') PARTITIONED_TABLE\n,TBS.NAME TABLESPACE_NAME\n,DECODE(TBS.TYPE, 3, 'DISK_SYS_DATA', 4, 'DISK_USER_DATA', 5, 'DISK_SYS_TEMP', 6, 'DISK_USER_TEMP', 7, 'DISK_SYS_UNDO') TBS_TYPE\n,ROUND(SEG.TOTAL_USED_SIZE/1024/1024, 2) 'USED(M)'\n,DECODE(SEG.SEGMENT_TYPE, '5', 'INDEX', '6', 'TABLE') SEGMENT_TYPE\nFROM (SELECT TBL.USER_ID\n,DECODE(TBL.IS_PARTITIONED, 'F', TBL.TABLE_OID, 'T', PT.PARTITION_OID) TABLE_OID\n,TBL.TABLE_NAME\n,PT.PARTITION_NAME\n,DECODE(TBL.IS_PARTITIONED, 'F', TBL.TBS_ID, 'T', PT.TBS_ID) TBS_ID\n,TBL.IS_PARTITIONED\nFROM SYSTEM_.SYS_TABLES_ TBL LEFT OUTER JOIN SYSTEM_.SYS_TABLE_PARTITIONS_ PT ON TBL.TABLE_ID = PT.TABLE_ID\nWHERE TBL.TABLE_TYPE = 'T'\n) TBL\n,(SELECT S.TABLE_OID, SUM(S.TOTAL_EXTENT_COUNT) TOTAL_EXTENT_COUNT, SUM(S.TOTAL_USED_SIZE) TOTAL_USED_SIZE, S.SEGMENT_TYPE\nFROM X$SEGMENT S \nWHERE S.SEGMENT_TYPE IN (5, 6)\nGROUP BY S.TABLE_OID , S.SEGMENT_TYPE) SEG\n,SYSTEM_.SYS_USERS_ U\n,V$TABLESPACES TBS\n WHERE 1=1\n AND SEG.TABLE_OID = TBL.TABLE_OID\nAND U.USER_ID = TBL.USER_ID\nAND TBS.ID = TBL.TBS_ID\nAND TBS.NAME = ?\nAND ROUND(SEG.TOTAL_USED_SIZE/1024/1024, 2) >= %d\nORDER BY USER_NAME, TABLE_NAME, PARTITIONED_TABLE";

	/**
	 * Same seven-column shape for memory tables. Used megabytes is fixed plus variable used
	 * memory, segment type is an empty string, and SYSTEM_ tables are left out. Rows are ordered
	 * by user, table and partition, with tablespace descending.
	 */
	String sqlSegmentMem = "SELECT   a.user_name\n,b.table_name\n,DECODE(TBL.IS_PARTITIONED, 'T', TBL.PARTITION_NAME, 'F', '-') PARTITIONED_TABLE\n,NVL(tbs.name,'SYS_TBS_MEMORY')  AS 'TABLESPACE_NAME'\n,DECODE(TYPE, 0, 'MEM_SYS_DIC', 1, 'MEM_SYS_DATA', 2, 'MEM_USER_DATA', 8, 'VOL_USER_DATA') TBS_TYPE\n,round((c.fixed_used_mem + c.var_used_mem)/(1024*1024),2) 'USED(M)'\n,'' as segment_type\nFROM system_.sys_users_ a\n,system_.sys_tables_ b\n,v$memtbl_info c left outer join v$tablespaces tbs  on c.tablespace_id = tbs.id\n,(SELECT TBL.USER_ID\n,DECODE(TBL.IS_PARTITIONED, 'F', TBL.TABLE_OID, 'T', PT.PARTITION_OID) TABLE_OID\n,TBL.TABLE_NAME\n,PT.PARTITION_NAME\n,DECODE(TBL.IS_PARTITIONED, 'F', TBL.TBS_ID, 'T', PT.TBS_ID) TBS_ID\n,TBL.IS_PARTITIONED\n\tFROM SYSTEM_.SYS_TABLES_ TBL LEFT OUTER JOIN SYSTEM_.SYS_TABLE_PARTITIONS_ PT ON TBL.TABLE_ID = PT.TABLE_ID\n\tWHERE TBL.TABLE_TYPE = 'T'\n) TBL\n WHERE  b.table_type = 'T'\n and a.user_id = b.user_id\n and b.table_oid = c.table_oid\n and tbs.id = tbl.tbs_id\n and a.user_id = tbl.user_id\n and b.table_name = tbl.table_name\n and not a.user_name = 'SYSTEM_' \n and TBS.NAME = ?\n and round((c.fixed_used_mem + c.var_used_mem)/(1024*1024),2) >= %d\norder by 1,2,3, 4 desc";
	String sqlSegmentFinal = null;

	/**
	 * Holds the one bound parameter for the query being run; it is filled before each query and
	 * cleared after it.
	 */
	private static  LinkedList<DaoProxy.sqlParam> SegmentParam = new LinkedList<DaoProxy.sqlParam>();

	private static List<Map<Integer,ArrayList<String>>> TableSpaceList = new ArrayList<>();
	/**
	 * Key 0 lists memory tablespaces and key 1 disk tablespaces; both are rebuilt on every
	 * collection.
	 */
	private static Map<Integer,ArrayList<String>> TableSpaceMap = new HashMap<>();
	private static long last_check = 0;
	private static int first = 0;

	/**
	 * Defaults only: segments_hour, count and size are reread from Configure on each collection.
	 */
	private static int segments_hour = 5;
	private static int count = 50;
	private static int size;
	/**
	 * 25 matches no hour of the day, so after init the first check in the configured hour always
	 * collects.
	 */
	private static int last_hour = 25;
	private static int segmentCount;

	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	
	/**
	 * The debug flags are static and are turned on here. debugTiming implies begin/end logging.
	 * debugTiming1Min is used only when debugTiming is off, and it also starts debugtimingperiod
	 * at 1, so timing stops after a few runs.
	 */
	public AltiSegments() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) debugbeginend = true;
		if ((conf.debug & Configure.debugDetail) != 0) debugdetail = true;
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
	}
	
	@Override
	public void init() {
		last_check = 0;
		first = 0;
		last_hour = 25;
	}

	@Override
	public void process(long time) {
		// checked every 30 minutes, collected once in the configured hour
		if ((time - last_check) > 1800000L ) {
			
			last_check = time;
			
			Configure conf = Configure.getInstance();
			
			segments_hour = conf.segments_hour;
			int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			
			// last_hour stops a second collection within the same hour. Trace with segments_hour
			// 5: 04:50 records 4 and returns, 05:20 collects and records 5, 05:50 sees 5 ==
			// last_hour and returns, 06:20 records 6, and the next day at 05:xx collects again.
			if ((hour_now != segments_hour) || (hour_now == last_hour)){
				last_hour = hour_now;
				return;
			}
		
			count = conf.segments_min_row;
			size = conf.segments_min_size;

			if (debugbeginend) { 
				if (debugtiming) {
					// With debugtimingperiod started at 1, the test is false for values 1 to 7 and
					// each of those runs is timed. On the eighth collection it reads 8 and turns
					// all debug output off. When it is 0 (plain debugTiming), every run is timed.
					if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
						debugbeginend = false;
						debugtiming = false;
						debugdetail = false;
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA912", "AltiSegements query begin");	
					}
				} else {
					Logger.printlnf("WA912", "AltiSegements query begin");
				}
			}

			// Fresh lists are needed because the map is cleared at the end of each collection;
			// without them get(0) and get(1) below would return null.
			TableSpaceMap.put(0, new ArrayList<String>(Arrays.asList()));
			TableSpaceMap.put(1, new ArrayList<String>(Arrays.asList()));

			DaoProxy.read1(sqlTableSpace, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String name = rs.getString(1);
					int type = rs.getInt(2);

					// Types 0, 1, 2 and 8 are the kinds the memory query decodes (MEM_SYS_DIC,
					// MEM_SYS_DATA, MEM_USER_DATA, VOL_USER_DATA). Every other type goes to the
					// disk query, which decodes types 3 to 7.
					int typeMem = (((type == 0) | (type == 1) | (type == 2) | (type == 8)) ? 1 : 0);

					if (typeMem != 0) {   // memory
						TableSpaceMap.get(0).add(name);
					}
					else { // disk
						TableSpaceMap.get(1).add(name);
					}
				}
			});

			TagCountPack tc = new TagCountPack();
			tc.category = "db_telvirel_segments";
			tc.time = time;
			tc.putTag("oname", DbInfo.oname);
			tc.putTag("_no_5m_hour_", "");
			
			// Parallel columns: index n in each list belongs to the same kept row, across all
			// tablespaces.
			final ListValue tc_user = new ListValue();
			final ListValue tc_table = new ListValue();
			final ListValue tc_partition = new ListValue();
			final ListValue tc_tablespace = new ListValue();
			final ListValue tc_tablespace_type = new ListValue();
			final ListValue tc_mb = new ListValue();
			final ListValue tc_segment_type = new ListValue();
			segmentCount = 0;

			for(int i = 0; i < TableSpaceMap.get(0).size(); i++) {

				String tbs_name = TableSpaceMap.get(0).get(i);

				System.out.println("tbs_name :"+tbs_name);
				// The minimum size is formatted into the SQL text, while the tablespace name goes
				// in as a bound parameter; with size 100 only tables of 100 MB or more come back.
				sqlSegmentFinal = String.format(sqlSegmentMem , size);

				DaoProxy.sqlParam tablespace_name = new DaoProxy.sqlParam();
				tablespace_name.type = 1;
				tablespace_name.str = tbs_name;
				// SegmentParam is shared and static, so it must hold exactly this one parameter
				// for the query's single ?. The clear after the query keeps the next tablespace
				// from passing two.
				SegmentParam.add(tablespace_name);

				// The row cap is per tablespace: with count 50, a tablespace returning 80 rows
				// contributes its first 50 in the query's name order, and the callback skips the
				// rest.
				segmentCount = 0;

				DaoProxy.read1Param(sqlSegmentFinal, SegmentParam, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {

						if (segmentCount >= count) {
							return;
						}else {
							String user = rs.getString(1);
							String table = rs.getString(2);
							String partition = rs.getString(3);
							String tablespace = rs.getString(4);
							String tablespace_type = rs.getString(5);
							int mb = rs.getInt(6);
							String segment_type = rs.getString(7);

							tc_user.add(user);
							tc_table.add(table);
							tc_partition.add(partition);
							tc_tablespace.add(tablespace);
							tc_tablespace_type.add(tablespace_type);
							tc_mb.add(mb);
							tc_segment_type.add(segment_type);
							segmentCount++;

							if (debugdetail && (segmentCount < count)) {
								Logger.sysout(" ###### Segments: " + user + " , " + table + " , " + partition + " , " + tablespace + " , " + tablespace_type + " , " + mb + " , " + segment_type);
							}
						}
					}
				});
				SegmentParam.clear();
			}

			// Disk tablespaces go through the same steps with the disk query, and their rows are
			// appended after the memory rows.
			for(int i = 0; i < TableSpaceMap.get(1).size(); i++) {

				String tbs_name = TableSpaceMap.get(1).get(i);

				sqlSegmentFinal = String.format(sqlSegmentDisk, size);

				DaoProxy.sqlParam tablespace_name = new DaoProxy.sqlParam();
				tablespace_name.type = 1;
				tablespace_name.str = tbs_name;
				SegmentParam.add(tablespace_name);

				segmentCount = 0;

				DaoProxy.read1Param(sqlSegmentFinal, SegmentParam, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {

						if (segmentCount >= count) {
							return;
						}else {
							String user = rs.getString(1);
							String table = rs.getString(2);
							String partition = rs.getString(3);
							String tablespace = rs.getString(4);
							String tablespace_type = rs.getString(5);
							int mb = rs.getInt(6);
							String segment_type = rs.getString(7);

							tc_user.add(user);
							tc_table.add(table);
							tc_partition.add(partition);
							tc_tablespace.add(tablespace);
							tc_tablespace_type.add(tablespace_type);
							tc_mb.add(mb);
							tc_segment_type.add(segment_type);
							segmentCount++;

							if (debugdetail && (segmentCount < count)) {
								Logger.sysout(" ###### Segments: " + user + " , " + table + " , " + partition + " , " + tablespace + " , " + tablespace_type + " , " + mb + " , " + segment_type);
							}
						}
					}
				});
				SegmentParam.clear();
			}

			if (debugtiming) timeElapse = System.currentTimeMillis() - timeElapse;
			// segmentCount is reset per tablespace, so this logs the rows kept for the last
			// tablespace queried.
			Logger.printlnf("WA559", "Alti Segment info. count: " + segmentCount + (debugtiming ? "  elapse: " + timeElapse : ""));

			// The seven lists are attached under fixed column keys; they have equal lengths
			// because each kept row adds to all of them.
			tc.put("user", tc_user);
			tc.put("table_name", tc_table);
			tc.put("partition_name", tc_partition);
			tc.put("tbs_name", tc_tablespace);
			tc.put("tbs_type", tc_tablespace_type);
			tc.put("mbytes", tc_mb);
			tc.put("segment_type", tc_segment_type);

			if ( tc.size() > 0 ) {
				DataPackSender.send(tc);
			}

			TableSpaceList.clear();
			TableSpaceMap.clear();

			// Recording the hour makes the remaining checks in this hour return early.
			last_hour = hour_now;
		}
	}
}
