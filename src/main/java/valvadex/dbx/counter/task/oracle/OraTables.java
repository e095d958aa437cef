/*
 * Collects Oracle table sizes once a day at a configured hour and reports them. `process` is
 * polled with the current time and does real work at most every 30 minutes. On the first three
 * such passes it also registers counter names and units. When the local hour equals
 * `conf.tables_hour` and was not the hour seen on the previous pass, it builds one SQL statement
 * and streams each result row into two places: one `DbTablesPack` for the whole run and a separate
 * `TagCountPack` per table. State lives in static fields, so it is shared by every instance, and
 * `init` resets it.
 */
package valvadex.dbx.counter.task.oracle;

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

public class OraTables implements IDBTask {

	/**
	 * Multitenant form. It adds table segment bytes to the bytes of index segments whose index
	 * belongs to that table, then groups by container name, owner and table. The two %s slots take
	 * the owner filter, one for the table branch and one for the index branch.
	 */
	String sqlTablesPdb = "SELECT /* ValvaDex3T#1 */ c.name,owner,table_name,sum(bytes)/1024/1024 Mbytes\n"
			+ "FROM\n" + "(SELECT con_id,segment_name table_name,owner,bytes\n"
			+ "FROM cdb_segments s\n"
			+ "WHERE segment_type IN ('TABLE','TABLE PARTITION','TABLE SUBPARTITION')\n" + "%s"
			+ "UNION ALL\n" + "SELECT s.con_id,i.table_name,i.owner,s.bytes\n" 
			+ "FROM cdb_indexes i,cdb_segments s\n"
			+ "WHERE s.segment_name=i.index_name\n" + "AND s.owner=i.owner\n"
			+ "AND s.segment_type IN ('INDEX','INDEX PARTITION','INDEX SUBPARTITION')\n" 
			+ "%s" + ") A,\n"
			+ "v$containers c\n"
			+ "where a.con_id=c.con_id\n"
			+ "GROUP BY c.name,owner,table_name\n";
	
	/**
	 * Non-container form with the same column order. A blank literal fills the container-name
	 * column, so the row handler can read column 1 the same way for both queries.
	 */
	String sqlTables1 = "SELECT /* ValvaDex3T#2 */ '' name,owner,table_name,sum(bytes)/1024/1024 Mbytes\n"
			+ "FROM\n" + "(SELECT segment_name table_name,owner,bytes\n"
			+ "FROM dba_segments s\n"
			+ "WHERE segment_type IN ('TABLE','TABLE PARTITION','TABLE SUBPARTITION')\n" + "%s"
			+ "UNION ALL\n" + "SELECT i.table_name,i.owner,s.bytes\n" + "FROM dba_indexes i,dba_segments s\n"
			+ "WHERE s.segment_name=i.index_name\n" + "AND s.owner=i.owner\n"
			+ "AND s.segment_type IN ('INDEX','INDEX PARTITION','INDEX SUBPARTITION')\n" + "%s" + ") A\n"
			+ "GROUP BY owner,table_name\n";
	
	String sqlWhereNotSys = "and s.owner not in ('SYS','OUTLN','SYSTEM','AUDSYS','DBSNMP','GSMADMIN_INTERNAL','XDB','WMSYS','OJVMSYS','CTXSYS','ORDSYS','ORDDATA','MDSYS','LBACSYS','DVSYS','DBSFWUSER','APPQOSSYS','OLAPSYS')\n";
	/**
	 * Appended after GROUP BY. For example, `tables_min_size` 100 adds "HAVING
	 * SUM(bytes)/1024/1024>100", which keeps only tables above 100 MB.
	 */
	String sqlMinSize = "HAVING SUM(bytes)/1024/1024>%d";

	/**
	 * Static scheduling state, so every instance shares one schedule.
	 */
	private static long last_check = 0;
	private static int first = 0;
	private static int tables_hour = 5;
	/**
	 * 25 is not a possible HOUR_OF_DAY value, so the first matching hour after start or `init`
	 * always triggers a run.
	 */
	private static int last_hour = 25;

	private static int tableCount;
	
	private static boolean debugbeginend    = false;
	private static boolean debugdetail      = false;
	private static boolean debugtiming      = false;
	private static long timeElapse;
	private static int debugtimingperiod    = 0;

	public OraTables() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;

		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}
		
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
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

		// 1800000 ms is 30 minutes. Because of this gate, the configured hour is usually checked
		// twice.
		if (time - last_check > 1800000) {
			last_check = time;

			// Name and unit metadata for the table counters is sent only on the first three gated
			// passes.
			if (first < 3) {
				first++;
				DbTablesPack.send(new H3<Integer, String, String>() {
					@Override
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null) {
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
						}
					}
				});
			}

			Configure conf = Configure.getInstance();

			tables_hour = conf.tables_hour;

			int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

			// With `tables_hour` 5, passes at 05:10 and 05:40 both see hour 5. The first runs the
			// query. The second finds `last_hour` already 5 and skips it, so there is one
			// collection per day.
			if (hour_now == tables_hour && hour_now != last_hour) {
				DbTablesPack tblPack = new DbTablesPack();
				tblPack.time = time;
				String sql;
				// Both %s slots get the same owner filter, or both get nothing when system schemas
				// are included.
				if ( conf.tables_exclude_sys )
					sql = String.format(OraInfo.dbMulti ? sqlTablesPdb:sqlTables1, sqlWhereNotSys, sqlWhereNotSys);
				else
					sql = String.format(OraInfo.dbMulti ? sqlTablesPdb:sqlTables1, "", "");
				if ( conf.tables_min_size > 0 )
					sql += String.format(sqlMinSize, conf.tables_min_size);
				if (debugdetail) {
					Logger.sysout("ora tables sql: " + sql);
				}
				tableCount = 0;
				if (debugbeginend) {
					if (debugtiming) {
						// `debugtimingperiod` starts at 1 and is incremented on every check. Runs
						// 1 to 7 are timed, and when it reaches 8 all three debug flags are
						// switched off for good.
						if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
							debugbeginend = false;
							debugtiming = false;
							debugdetail = false;
						} else {
							timeElapse = System.currentTimeMillis();
							Logger.printlnf("WA912", "OraTables query begin");
						}
					} else Logger.printlnf("WA912", "OraTables query begin");
				}
				// Each row is added to the run-wide `tblPack` and also sent on its own as a tagged
				// count. `tableCount` only feeds the summary log and the detail log, which prints
				// the first nine rows.
				DaoProxy.read1(sql, new H2<String, ResultSet>() {

					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {
						IntMapValue row = new IntMapValue();

						String con_name = rs.getString(1);
						String owner = rs.getString(2);
						String table = rs.getString(3);
						int mb = rs.getInt(4);

						row.put(DbTablesPack.db, con_name);
						row.put(DbTablesPack.owner, owner);
						row.put(DbTablesPack.table, table);
						row.put(DbTablesPack.mb, mb);

						tblPack.add("", row);

						TagCountPack tc = new TagCountPack();
						tc.category = "db_oracle_tables";
						tc.time = time;
						tc.putTag("oname", DbInfo.oname);

						tc.put("con_name", con_name); 
						tc.put("owner", owner);
						tc.put("table", table);
						tc.put("mb", mb);
						
						DataPackSender.send(tc);
						tableCount++;
						if (debugdetail && tableCount < 10) {
							Logger.sysout(" ###### Tables: " + owner + "." + table + " , " + mb);
						}
					}

				});

				// Sent only after `read1` returns, so it carries every row of this run.
				DataPackSender.send(tblPack);
				
				if (debugtiming) {
					 timeElapse = System.currentTimeMillis() - timeElapse;
				}

				Logger.printlnf("WA559", "Ora Table info. count: " + tableCount + (debugtiming?"  elapse: "+timeElapse:""));
			}

			// Updated on every gated pass, not only when the query ran, so that `last_hour` always
			// records the hour of the latest check.
			last_hour = hour_now;
		}
	}

}
