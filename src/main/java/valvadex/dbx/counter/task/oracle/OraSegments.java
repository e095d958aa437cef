/*
 * Collects the largest Oracle segments once a day and sends them as one "db_oracle_segments" pack.
 * Every 30 minutes process checks the clock; in the configured hour it rebuilds the exclusion and
 * size filters from Configure and reads the tablespace list into two static lists. It then runs
 * one segment query per tablespace, appending rows to seven shared column lists. The pack is sent
 * and the lists cleared. All state is static, so instances share the schedule and the tablespace
 * lists.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.LinkedList;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;

public class OraSegments implements IDBTask {

	/**
	 * Skips container id 2; the trailing %s takes the and-form tablespace exclusion because this
	 * query already has a where.
	 */
	String sqlTableSpacePdb = "select name,con_id from v$tablespace where con_id<>2 %s";

	/**
	 * Filled in order with tablespace name, container id, owner exclusion and size floor; both
	 * optional fragments end in a newline so "order by" starts a fresh line.
	 */
	String sqlSegmentsPdb = "select c.name,owner,segment_name,partition_name,segment_type,tablespace_name,bytes/1024/1024 from cdb_segments s,v$containers c\n"
			+ "where s.con_id=c.con_id\n" + "and tablespace_name='%s'\n" + "and c.con_id=%d\n" + "%s" + "%s" + "order by bytes desc";


	/**
	 * Returns -1 as the container id so the single-database list has the same two columns the
	 * shared reader expects.
	 */
	String sqlTableSpace1 = "select name,-1 from v$tablespace %s";

	/**
	 * Returns an empty first column in place of the container name so rows line up with the
	 * multitenant query; the second %s is filled with an empty string on every call.
	 */
	String sqlSegments = "select '',owner,segment_name,partition_name,segment_type,tablespace_name,bytes/1024/1024 from dba_segments s\n"
			+ "where tablespace_name='%s'\n"
			+ "%s%s%s"
			+ "order by bytes desc";


	
	
	/**
	 * The fixed names stay in the format and %s only appends quoted extras, so the list is never
	 * empty; the and-form fits the multitenant query, the where-form the single one.
	 */
	private final String sqlWhereNotTblPdbFmt = "and name not in ('SYSTEM','SYSAUX','TEMP','UNDOTBS1'%s)";
	private final String sqlWhereNotTblFmt    = "where name not in ('SYSTEM','SYSAUX','TEMP','UNDOTBS1'%s)";
	String sqlWhereNotTblPdb = sqlWhereNotTblPdbFmt;
	String sqlWhereNotTbl    = sqlWhereNotTblFmt;

	/**
	 * With segments_sys "A,B" the split and join give "A','B", wrapped as ",'A','B'", which
	 * extends the list to ...'OLAPSYS','A','B').
	 */
	private final String sqlWhereNotSysFmt = "and s.owner not in ('SYS','OUTLN','SYSTEM','AUDSYS','DBSNMP','GSMADMIN_INTERNAL','XDB','WMSYS','OJVMSYS','CTXSYS','ORDSYS','ORDDATA','MDSYS','LBACSYS','DVSYS','DBSFWUSER','APPQOSSYS','OLAPSYS'%s)\n";
	String sqlWhereNotSys = sqlWhereNotSysFmt;

	/**
	 * Size floor in megabytes taken from conf.segments_min_size, e.g. 100 gives "and
	 * bytes/1024/1024>100".
	 */
	String sqlMinSize1 = "and bytes/1024/1024>%d\n";
	
	

	String sqltableSpaceList;

	/**
	 * Parallel lists: position i in one matches position i in the other. Filled by the tablespace
	 * query and cleared after each send so the next run starts empty.
	 */
	static LinkedList<String> tablespaceListName = new LinkedList<>();
	static LinkedList<Integer> tablespaceListcon_id = new LinkedList<>();

	private static long last_check = 0;
	
	private static int first = 0;

	private static int segments_hour = 5;

	/**
	 * Per-tablespace row cap, replaced by conf.segments_min_row on each run.
	 */
	private static int count = 50;

	private static String sql_size;

	/**
	 * 25 matches no hour of the day, so after init the first check inside the configured hour
	 * always collects.
	 */
	private static int last_hour = 25;

	private static int segments_min_row=10000;
	private static int segmentCount;
	
	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod=0;
	
	
	String sql;
	
	public OraSegments() {
		Configure conf = Configure.getInstance();
		if((conf.debug & Configure.debugBeginEnd)!=0)
			debugbeginend = true;

		if((conf.debug & Configure.debugDetail)!=0)
			debugdetail = true;
		
		if((conf.debug & Configure.debugTiming)!=0) {
			debugbeginend=true;
			debugtiming=true;
		}else if((conf.debug & Configure.debugTiming1Min)!=0) {
			debugbeginend=true;
			debugtiming=true;
			debugtimingperiod=1;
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

		// With segments_hour 5 and checks at 05:10 and 05:40, the first finds last_hour 4 and
		// collects; the second finds last_hour 5 and skips, so collection runs once per day.
		if (time - last_check > 1800000) { // 30 min loop

			last_check = time;

			Configure conf = Configure.getInstance();

			segments_hour = conf.segments_hour;

			int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

			if (hour_now == segments_hour) {

				if (hour_now != last_hour) {

					count = conf.segments_min_row;

					sql_size = String.format(sqlMinSize1,conf.segments_min_size);

					if(!conf.segments_sys.isEmpty()) {
						String[] segments = conf.segments_sys.split(",");
						String formattedSegments = String.join("','", segments);
						sqlWhereNotSys=String.format(sqlWhereNotSysFmt,",'"+formattedSegments+"'");
					}else {
						sqlWhereNotSys=String.format(sqlWhereNotSysFmt,"");
					}
					
					if(!conf.segments_tbl.isEmpty()) {
						String[] segments = conf.segments_tbl.split(",");
						String formattedSegments = String.join("','", segments);
						sqlWhereNotTblPdb = String.format(sqlWhereNotTblPdbFmt,",'"+formattedSegments+"'");
						sqlWhereNotTbl    = String.format(sqlWhereNotTblFmt,",'"+formattedSegments+"'");
					}else {
						sqlWhereNotTblPdb = String.format(sqlWhereNotTblPdbFmt,"");
						sqlWhereNotTbl    = String.format(sqlWhereNotTblFmt,"");
					}

					if (OraInfo.dbMulti) {
						if (conf.segments_exclude_tbl) 
							sqltableSpaceList = String.format(sqlTableSpacePdb,sqlWhereNotTblPdb);
						else 
							sqltableSpaceList = String.format(sqlTableSpacePdb,"");
					} else {
						if (conf.segments_exclude_tbl) 
							sqltableSpaceList = String.format(sqlTableSpace1,sqlWhereNotTbl);
						else 
							sqltableSpaceList = String.format(sqlTableSpace1,"");
					}


					if(debugbeginend) {
						if(debugtiming) {
							// Under the one-minute timing mode the counter starts at 1; seven runs
							// are timed, and on the eighth all debug flags are turned off.
							if(debugtimingperiod>0 && (debugtimingperiod++)>7) {
								debugbeginend=false;
								debugtiming=false;
								debugdetail=false;								
							}else {
								timeElapse = System.currentTimeMillis();
								Logger.printlnf("WA912","OraSegements query begin");
							}
						}else {
							Logger.printlnf("WA912","OraSegements query begin");
						}
					}
					if(debugdetail) Logger.sysout("ora segments sql: "+sqltableSpaceList);

					
					// Must finish before the loop below, which walks the lists this reader fills.
					DaoProxy.read1(sqltableSpaceList, new H2<String, ResultSet>() {
						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							String name = rs.getString(1);
							int con_id = rs.getInt(2);
							tablespaceListName.add(name);
							tablespaceListcon_id.add(con_id);

						}
					});



					
										
					// These column lists span all tablespaces, so the pack carries every row from
					// every tablespace in one set of columns.
					segmentCount=0;
					TagCountPack tc = new TagCountPack();
					tc.category = "db_oracle_segments";
					tc.time = time;
					tc.putTag("oname",DbInfo.oname);
					tc.putTag("_no_5m_hour_",0L);

					ListValue tc_con_name = new ListValue();
					ListValue tc_owner = new ListValue();
					ListValue tc_segment = new ListValue();
					ListValue tc_partition = new ListValue();
					ListValue tc_type = new ListValue();
					ListValue tc_tablespace = new ListValue();
					ListValue tc_mb = new ListValue();

					for (int i = 0; i < tablespaceListName.size(); i++) {

						if (OraInfo.dbMulti) {
							int tablespaceConIdInt = tablespaceListcon_id.get(i);
							if(conf.segments_exclude_sys) {
								sql = String.format(sqlSegmentsPdb, tablespaceListName.get(i),tablespaceConIdInt,sqlWhereNotSys,sql_size);							
							}else {
								sql = String.format(sqlSegmentsPdb, tablespaceListName.get(i),tablespaceConIdInt,"",sql_size);							
							}
							
						} else {
							String tablespaceConIdString = "";
							if(conf.segments_exclude_sys) {
								sql = String.format(sqlSegments, tablespaceListName.get(i),tablespaceConIdString,sqlWhereNotSys,sql_size);
							}else {
								sql = String.format(sqlSegments, tablespaceListName.get(i),tablespaceConIdString,"",sql_size);
							}

						}						

						if(debugdetail) Logger.sysout("ora segments sql: "+sql);
						
						// Reset per tablespace, so the cap applies to each one: with count 50 and
						// three tablespaces the pack can hold up to 150 rows.
						segmentCount=0;
						DaoProxy.read1(sql, new H2<String, ResultSet>() {
							@Override
							public void process(String dummydbname, ResultSet rs) throws Exception {
								
								// Rows past the cap are ignored, but the reader still walks the
								// rest of the result set.
								if(segmentCount>=count) 
									return;
								
								String con_name = rs.getString(1);
								String owner = rs.getString(2);
								String segment = rs.getString(3);
								String partition = rs.getString(4);
								String type = rs.getString(5);
								String tablespace = rs.getString(6);
								int mb = rs.getInt(7);

								tc_con_name.add(con_name);
								tc_owner.add(owner);
								tc_segment.add(segment);
								tc_partition.add(partition);
								tc_type.add(type);
								tc_tablespace.add(tablespace);
								tc_mb.add(mb);
								
								segmentCount++;

								// The row that reaches the cap is not logged, since segmentCount
								// already equals count after the increment.
								if (debugdetail) 
									if(segmentCount<count)
										Logger.sysout(" ###### Segments: " + owner + "." + segment + " , " + partition + " , " + type + " , " + tablespace + " , " + mb);

							}
						});

						// Puts the same list objects on every pass, so the last put already holds
						// all rows collected so far.
						tc.put("con_name", tc_con_name);
						tc.put("owner", tc_owner);
						tc.put("segment_name", tc_segment);
						tc.put("partition_name", tc_partition);
						tc.put("segment_type", tc_type);
						tc.put("tablespace_name", tc_tablespace);
						tc.put("mbytes", tc_mb);
						
						// Measured from the begin mark set above; it is 0 when timing is off.
						long elapse = debugtiming ? System.currentTimeMillis() - timeElapse : 0;
						
						Logger.printlnf("WA559", "Ora Segment info. count: "+segmentCount + (debugtiming? "  elapse: "+elapse : ""));

					}

					// Sends only a non-empty pack.
					if(tc.size()>0)
						DataPackSender.send(tc);
					
					tablespaceListName.clear();
					tablespaceListcon_id.clear();

				}
			}

			// Updated on every 30-minute check, not only after a collection, so the next day's
			// configured hour is again seen as new.
			last_hour = hour_now;
		}

	}

}
