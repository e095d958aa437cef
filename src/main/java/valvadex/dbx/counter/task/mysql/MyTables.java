/*
 * Collects table size statistics from information_schema once a day and sends them out. process
 * acts at most once per 30 minutes. On its first three passes it registers DbTablesPack counter
 * names and units. When the current hour of day equals the configured tables_hour and differs from
 * the hour of the previous pass, it runs a union query whose first row is a total and whose other
 * rows are per table. Each row goes into one DbTablesPack, sent after the query, and into its own
 * TagCountPack, sent at once. Pass state, settings and debug flags are static, so all instances
 * share them.
 */
package valvadex.dbx.counter.task.mysql;

import java.sql.ResultSet;
import java.util.Calendar;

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
import valvadex.lang.pack.db.DbTablesPack;
import valvadex.lang.value.IntMapValue;

public class MyTables implements IDBTask {
	
	/**
	 * The first branch of the union sums the tables into one row with an empty name. Both %s slots
	 * take the same row filter, so the total covers only the tables listed below it. Per-table
	 * names come out as schema.table.
	 */
	private static String sqlTables = "select /* ValvaDex6T#1 */ '', sum(table_rows),sum(data_length),sum(index_length)\r\n" + 
			"from information_schema.tables\r\n" + 
			"where table_schema <> 'information_schema' and table_schema <> 'performance_schema' %s\r\n" + 
			"union all\r\n" + 
			"select concat(table_schema, '.', table_name), table_rows, data_length, index_length from information_schema.tables\r\n" + 
			"where table_schema <> 'information_schema' and table_schema <> 'performance_schema' %s";
	
	/**
	 * Left-joins a tablespace view (first and third %s) on schema/table to add file_size, and the
	 * second and fourth %s take the row filter. Names come out as schema/table, and JDBC getLong
	 * gives 0 where the join finds no tablespace.
	 */
	private static String sqlTables_filesize = "select /* ValvaDex6T#1 */ '',sum(file_size), sum(table_rows),sum(data_length),sum(index_length)\r\n" + 
			"from information_schema.tables t\r\n" + 
			"left join %s s\r\n" + 
			"on concat(table_schema, '/', table_name) = s.name where table_schema <> 'information_schema' and table_schema <> 'performance_schema' %s\r\n" + 
			"union all\r\n" + 
			"select concat(table_schema, '/', table_name),file_size,table_rows,data_length,index_length\r\n" + 
			"from information_schema.tables t\r\n" + 
			"left join %s s\r\n" + 
			"on concat(table_schema, '/', table_name) = name where table_schema <> 'information_schema' and table_schema <> 'performance_schema' %s";
	
	/**
	 * Time of the last pass in ms; 0 lets the next call act at once.
	 */
	private static long last_check = 0;
	/**
	 * Counts passes that registered counter names; registration stops once it reaches 3.
	 */
	private static int first = 0;
	
	private static int tables_hour = 5;
	/**
	 * Hour seen on the previous pass; 25 matches no HOUR_OF_DAY value, so the first pass within
	 * tables_hour runs the query.
	 */
	private static int last_hour = 25;
	private static int tables_min_row = 10000; 
	private static int tableCount =0;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	/**
	 * Nonzero only in one-minute timing mode, where it counts timed runs until timing switches
	 * off.
	 */
	private static int debugtimingperiod = 0;
	private static boolean table_filesize = true;
	
	/**
	 * Written by the row handlers with the schema part of the current row's name, or empty for the
	 * total row.
	 */
	private String schemaname;
	
	/**
	 * Copies settings into static fields, so each new instance overrides them for all instances.
	 * Setting last_hour to tables_hour + 1 keeps it unequal to tables_hour.
	 */
	public MyTables() {
		Configure conf = Configure.getInstance();
		tables_hour = conf.tables_hour;
		last_hour = tables_hour + 1;
		tables_min_row = conf.tables_min_row;
		if( (conf.debug&Configure.debugBeginEnd) != 0 ) {
			debugbeginend = true;
		}
		if( (conf.debug&(Configure.debugTiming|Configure.debugTimingLongTerm))!= 0 ) {
			debugbeginend = true;
			debugtiming = true;
		}else if( (conf.debug&Configure.debugTiming1Min)!= 0 ) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod=1;
		}
		table_filesize = conf.table_filesize;
	}
	
	@Override
	public void init() {
		last_check = 0;
		first =0;
		last_hour = 25;
	}

	@Override
	public void process(long time) {
		if (time - last_check > 30 * 60 * 1000) { // 30분
			last_check = time;
			if (first < 3) {
				first++;
				DbTablesPack.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});

			}
			
			// hour 설정이 바뀔 수 있으므로 다시 확인
			tables_hour = Configure.getInstance().tables_hour;
			// Example with tables_hour 5: a pass at 05:10 that follows one at 04:40 sees last_hour
			// 4 and queries. The next pass within hour 5 sees last_hour 5 and skips, so the query
			// runs once while the hour lasts.
			int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if (hour_now == tables_hour && hour_now != last_hour) {
				
				String sql;
				final DbTablesPack tblPack = new DbTablesPack();
				tblPack.time = time;
				
				// min row 설정이 바뀔 수 있으므로 다시 확인
				tables_min_row = Configure.getInstance().tables_min_row;
				String sqlFilesize;
				// Picks the tablespace view to join: innodb_tablespaces when MyInfo.version is at
				// least 80000 and myMaria is 1, otherwise innodb_sys_tablespaces. With
				// tables_min_row 10000 each filter slot gets "and table_rows > 10000"; at 0 or
				// below the slot stays empty.
				if(MyInfo.version >= 80000 && MyInfo.myMaria == 1)
					sqlFilesize =  String.format(sqlTables_filesize, "information_schema.innodb_tablespaces", tables_min_row>0?"and table_rows > "+tables_min_row:"", "information_schema.innodb_tablespaces", tables_min_row>0?"and table_rows > "+tables_min_row:"");
				else 
					sqlFilesize =  String.format(sqlTables_filesize, "information_schema.innodb_sys_tablespaces", tables_min_row>0?"and table_rows > "+tables_min_row:"", "information_schema.innodb_sys_tablespaces", tables_min_row>0?"and table_rows > "+tables_min_row:"");
				
				String sqlPlain = String.format(sqlTables, tables_min_row>0?"and table_rows > "+tables_min_row:"", tables_min_row>0?"and table_rows > "+tables_min_row:"");
				if (table_filesize){
					sql = sqlFilesize;
				}else {
					sql = sqlPlain;
				}
				
				// Reset per run; counts every row including the total row, for the end log and the
				// sample print limit.
				tableCount = 0;
				if (debugbeginend){
					if( debugtiming ) {
						// In one-minute mode the counter starts at 1 and rises on each run. Runs
						// that see 1 to 7 are timed, and the run that sees 8 turns timing and
						// begin/end logging off, so that run skips the end log as well.
						if( debugtimingperiod > 0 && debugtimingperiod++ > 7) {
							// the one-minute timing mode switches itself off after several runs
							debugbeginend = false;
							debugtiming = false;
						}else {
							timeElapse = System.currentTimeMillis();
							Logger.printlnf("WA912", "MySQL Table info query begin");
						}
					}else {
						Logger.printlnf("WA912", "MySQL Table info query begin");
					}
				}
				if(table_filesize) {
					Logger.sysout("table_filesize add");
					DaoProxy.read1(sql, new H2<String, ResultSet>() {
						public void process(String dummydbname, ResultSet rs) throws Exception {
							IntMapValue row = new IntMapValue();
							// Columns follow the select order: name, file_size, table_rows,
							// data_length, index_length.
							String table = rs.getString(1);
							long file_size = rs.getLong(2);
							long rows = rs.getLong(3);
							long data = rs.getLong(4);
							long index = rs.getLong(5);
							
							schemaname = "" ;
							row.put(DbTablesPack.table, table);
							row.put(DbTablesPack.file_size, file_size);
							row.put(DbTablesPack.rows, rows);
							row.put(DbTablesPack.data, data);
							row.put(DbTablesPack.index, index);
							
							// The pack row keeps the full schema/table name because it is added
							// before the split below.
							tblPack.add("", row);
							// The total row has an empty name, so it skips the split and is sent
							// with empty table and schema tags.
							if(table != null && !table.isEmpty()) {
								String arr[] = table.split("/");
								schemaname = arr[0];
								table = arr[1];
							}

							TagCountPack tc = new TagCountPack();
							tc.category = "db_mysql_tables";
							tc.putTag("_no_5m_hour_", "");
							tc.time=time;
							tc.putTag("oname", DbInfo.oname);
							tc.putTag("table", table);
							tc.putTag("schemaname", schemaname);
							tc.put("file_size", file_size);
							tc.put("rows", rows);
							tc.put("data", data);
							tc.put("index", index);	
							DataPackSender.send(tc);
							
							tableCount++;
							// Only the first nine rows, the total row among them, are printed.
							if (tableCount < 10)
								Logger.sysout(" ###### Tables: " + table + " , " + file_size + " , " + rows + " , " + data + " , " + index);
						}
					});
				}else {
					DaoProxy.read1(sql, new H2<String, ResultSet>() {
						public void process(String dummydbname, ResultSet rs) throws Exception {
							IntMapValue row = new IntMapValue();
							String table = rs.getString(1);
							long rows = rs.getLong(2);
							long data = rs.getLong(3);
							long index = rs.getLong(4);
							
							schemaname = "" ;
							row.put(DbTablesPack.table, table);
							row.put(DbTablesPack.rows, rows);
							row.put(DbTablesPack.data, data);
							row.put(DbTablesPack.index, index);
							
							tblPack.add("", row);
							if(table != null && !table.isEmpty()) {
								// The plain query joins schema and table with a dot, so the split
								// uses an escaped dot as its regex.
								String arr[] = table.split("\\.");
								schemaname = arr[0];
								table = arr[1];
							}
							
							TagCountPack tc = new TagCountPack();
							tc.category = "db_mysql_tables";
							tc.time=time;
							tc.putTag("oname", DbInfo.oname);
							tc.putTag("_no_5m_hour_", "");
							tc.putTag("table", table);
							tc.putTag("schemaname", schemaname);
							tc.put("rows", rows);
							tc.put("data", data);
							tc.put("index", index);	
							DataPackSender.send(tc);
							
							tableCount++;
							if (tableCount < 10)
								Logger.sysout(" ###### Tables: " + table + " , " + rows + " , " + data + " , " + index);
						}
					});					
				}
				// Sent once after read1 returns, holding every row the handler added.
				DataPackSender.send(tblPack);
				
				if (debugbeginend){
					if( debugtiming ) {
						timeElapse = System.currentTimeMillis() - timeElapse;
					}
					Logger.printlnf("WA559", "MySQL Table info. count: " + tableCount + (debugtiming ? ("  elapse: " + timeElapse) : ""));
				}
			}

			// Updated on every pass, even outside tables_hour, so leaving the hour and coming back
			// to it the next day starts a new run.
			last_hour = hour_now;
		}
	}

}
