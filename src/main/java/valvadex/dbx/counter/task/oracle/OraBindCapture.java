/*
 * Reads captured bind variable values from v$sql_bind_capture for each statement queued in
 * OraActiveSessionList.bindCheckList and sends one tagged pack per bind row. Each queued long
 * packs a child number and a hash value, which become the two query parameters. The
 * container-aware query is used when OraInfo.dbMulti is set. The queue is emptied after all
 * entries are processed, and debug flags set in the constructor log a begin line and a row count.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.LinkedList;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.dao.DaoProxy.sqlParam;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;

public class OraBindCapture implements IDBTask {
	private static boolean debugbeginend=false;
	private static boolean debugtiming=false;
	private static long timeElapse;
	private static int debugtimingperiod=0;
	
	public void init() {

	}

	/**
	 * Rows handled in the current call; reset at the start of process and logged at the end.
	 */
	private int bind_count;
	/**
	 * Reused for each query: filled with exactly two parameters in placeholder order, then
	 * cleared.
	 */
	private static LinkedList<sqlParam> bindParam = new LinkedList<sqlParam>();
	private String sqlBindPdb = "select /* ValvaDexAB#3 */ sql_id,name,position,datatype_string,value_string," 
			+ "last_captured,con_id,hash_value,child_number" 
			+ " from v$sql_bind_capture where hash_value=? and child_number=?";
	/**
	 * Selects the literal 0 in place of con_id, so both queries return the same nine columns.
	 */
	private String sqlBind1 = "select /* ValvaDexAB#4 */ sql_id,name,position,datatype_string,value_string," 
			+ "last_captured,0,hash_value,child_number" 
			+ " from v$sql_bind_capture where hash_value=? and child_number=?";
	
	public OraBindCapture() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		// Long-term timing leaves debugtimingperiod at 0, so begin lines keep being logged; the
		// one-minute mode sets it to 1 to start a count.
		if ((conf.debug & Configure.debugTimingLongTerm) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
	}

	public void process(final long t) {
		if ( debugbeginend ) {
			if ( debugtiming ) {
				// In the one-minute mode, calls 1 to 7 log the begin line and the eighth turns all
				// debug output off, since the post-increment compares the value before adding one.
				if ( debugtimingperiod > 0 && debugtimingperiod++ > 7) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA912", "Ora SavingPlan begin");
				}
			} else {
				Logger.printlnf("WA912", "Ora SavingPlan begin");
			}
		}
		
		bind_count = 0;
		for (int i = 0; i < OraActiveSessionList.bindCheckList.size(); i++) {

			// upper 32 bits: child number, lower 32 bits: hash value
			int sql_child_number = (int)(OraActiveSessionList.bindCheckList.get(i) >> 32) ;
			// Example: the entry (3L << 32) + 1000 gives child 3 and hash 1000; the mask keeps the
			// hash unsigned inside a long.
			long sql_hash_value = OraActiveSessionList.bindCheckList.get(i) & 0xffffffffL;
			sqlParam sql_hash_value_param = new sqlParam();
			// Type 3 carries the long field and type 2 the int field, matching hash_value and then
			// child_number in the query.
			sql_hash_value_param.type = 3;
			sql_hash_value_param.l = sql_hash_value;
			bindParam.add(sql_hash_value_param);
			sqlParam sql_child_number_param = new sqlParam();
			sql_child_number_param.type = 2;
			sql_child_number_param.n = sql_child_number;
			bindParam.add(sql_child_number_param);

			String sql = "";
			if (OraInfo.dbMulti)
				sql = sqlBindPdb;
			else
				sql = sqlBind1;

			DaoProxy.read1Param(sql, bindParam, new H2<String, ResultSet>() {
				public void process(String dbname, ResultSet rs) throws Exception {
					
					String sql_id = rs.getString(1);
					String name = rs.getString(2);
					int position = rs.getInt(3);
					String datatype_string = rs.getString(4);
					String value_string = rs.getString(5);
					Timestamp last_captured = rs.getTimestamp(6);
					int con_id = rs.getInt(7);
					long sql_hash_value = rs.getLong(8);
					int child_number = rs.getInt(9);
					
					bind_count++;
					
					final TagCountPack tc = new TagCountPack();
					tc.time = t;
					tc.putTag("oname", DbInfo.oname);
					tc.putTag("_no_5m_hour_", 0L);

					tc.category = "db_oracle_bind_save";
					tc.putTag("child_number", child_number);
					tc.putTag("con_id", con_id);
					tc.putTag("sql_hash_value", sql_hash_value);

					tc.put("sql_id", sql_id);
					tc.put("name", name);
					tc.put("position", position);
					tc.put("datatype_string", datatype_string);
					tc.put("value_string", value_string);
					// A missing capture time is sent as 0.
					tc.put("last_captured", last_captured==null?0L:last_captured.getTime());
					
					DataPackSender.send(tc);
				}
			});
			// Clearing keeps the next entry's query at two parameters.
			bindParam.clear();

		}
		// The list is cleared only after every entry has been looked up, while holding the list's
		// own lock.
		synchronized (OraActiveSessionList.bindCheckList) {
			OraActiveSessionList.bindCheckList.clear();
		}
		if (debugbeginend) {
			Logger.printlnf("WA913", "Ora SavingPlan end. count : " + bind_count);
		}

	}

}
