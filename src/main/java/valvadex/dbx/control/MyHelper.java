/*
 * Serves MySQL requests: server variables and status, session or query kills, EXPLAIN plans,
 * active sessions, and table, column and index metadata from information_schema. The kill
 * statement depends on MyInfo.dbLoc and uses the mysql.rds_kill procedures on RDS and Aurora. The
 * metadata methods take a parameter list built by the caller, which must hold the table name and
 * then the schema to match the two placeholders in each query. They return column lists in which
 * row n is the nth entry of every list.
 */
package valvadex.dbx.control;

import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.counter.task.mysql.MyActiveSessionList;
import valvadex.dbx.counter.task.mysql.MyDBStat;
import valvadex.dbx.counter.task.mysql.MyInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;

public class MyHelper {
	static String SQL_VARIABLES = "show /* ValvaDex6H1 */ global variables";
	static String SQL_STAT = "show /* ValvaDex6H#2 */ global status";
	static String SQL_KILL_SESSION = "kill /* ValvaDex6H#3 */ ";
	static String SQL_RDS_KILL = "call /* ValvaDex6H#4 */ mysql.rds_kill(";
	static String SQL_RDS_KILL_QUERY = "call /* ValvaDex6H#5 */ mysql.rds_kill_query(";
	static String SQL_TEST = "update sample_tbl set b='222-222' where a=2";
	/**
	 * Both placeholders are bound from the caller's list: table_name first, then table_schema.
	 */
	static String SQL_TABLE_INFO = "select /* ValvaDex6H#6 */ * from information_schema.tables where table_name=? and table_schema=?";
	static String SQL_COLUMN_INFO = "select /* ValvaDex6H#7 */ * from information_schema.columns where table_name=? and table_schema=?";
	/**
	 * Grouping folds a multi-column index into one row. GROUP_CONCAT ordered by seq_in_index gives
	 * column_name "a,b" and a cardinality such as "10,250" for an index on (a, b). Columns of one
	 * index that differ in nullable end up in separate rows, because nullable is a grouping key.
	 */
	static String SQL_INDEX_INFO = "select /* ValvaDex6H#8 */\r\n"
			+ "non_unique, index_name, GROUP_CONCAT(cardinality order by seq_in_index asc) as cardinality, GROUP_CONCAT(column_name order by seq_in_index asc) as column_name,\r\n"
			+ "nullable, index_type, index_comment\r\n" + "from information_schema.statistics\r\n"
			+ "where table_name = ? and index_schema = ?\r\n"
			+ "group by non_unique,index_name,nullable,index_type,index_comment";

	static String sql = "";
	

	/**
	 * Returns global variables and selected global status values in one map. Status names get a
	 * "(stat)" suffix so a status and a variable with the same name keep separate entries.
	 */
	public static MapValue variables() {
		final MapValue m = new MapValue();
		DaoProxy.read1(SQL_VARIABLES, new H2<String, ResultSet>() {
 			public void process(String dummydbname, ResultSet rs) throws Exception {
 				String name = rs.getString(1);
 				String value = rs.getString(2);
 				
 				m.put(name, value);
 			}
 		});
 		
 		DaoProxy.read1(SQL_STAT, new H2<String, ResultSet>() {
 			public void process(String dummydbname, ResultSet rs) throws Exception {
 				String name = rs.getString(1);
 				// A status row is kept only when its name's hash maps to flag 16 in
 				// MyDBStat.statCurrMap; all other status rows are dropped.
 				int statHash = HashUtil.hash(name);
 				int currFlag = MyDBStat.statCurrMap.getInt(statHash);
 				if(currFlag == 16) {
 					String value = rs.getString(2);
 				
 					m.put(name+"(stat)", value);
 				}
 			}
 		});
 		
 		return m;
	}
	
	/**
	 * On RDS and Aurora, killQuery chooses rds_kill_query over rds_kill; id 42 with killQuery
	 * gives "call ... mysql.rds_kill_query(42)". Elsewhere killQuery is ignored and a plain kill
	 * of the id runs. Returns DaoProxy.update's row count.
	 */
	public static int killSession(int id, boolean killQuery) {
		String sqlKill="";
		if(MyInfo.dbLoc == DbInfo.DB_AWSRDS || MyInfo.dbLoc == DbInfo.DB_AURORA) {
			if(!killQuery) {
				sqlKill = SQL_RDS_KILL + id + ")";
			} else {
				sqlKill = SQL_RDS_KILL_QUERY + id + ")";
			}
		} else {
			sqlKill = SQL_KILL_SESSION + id;
		}
		
	  	int rowcnt = DaoProxy.update(sqlKill);
	  	Logger.sysout("========================= after kill session. return : " + rowcnt);
	  	return rowcnt;
	}
	
	/**
	 * Prefixes the caller's statement with EXPLAIN and runs it under the given credentials;
	 * plan_json below asks for JSON output instead.
	 */
	public static MapValue plan(String db, String sql, String user, String password){
		return DaoProxy.getSqlResult(db, "explain /* ValvaDex6H#9 */ " + sql, 0, user, password);
	}
	public static MapValue plan_json(String db, String sql, String user, String password) {
		return DaoProxy.getSqlResult(db, "explain /* ValvaDex6H#10 */ format=json " + sql, 0, user, password);
	}
	
    /**
     * Turns the session pack into a map from database name to a ListValue of its active-session
     * rows. The two TagCountPacks are passed in but not returned.
     */
    public static MapValue sessionList(long ptime) {
		MapValue result = new MapValue();
		DbActiveSessionPack actPack = new DbActiveSessionPack();
		
		TagCountPack tc = new TagCountPack();
		TagCountPack tc_xview = new TagCountPack();
		MyActiveSessionList.getActiveSession(ptime, actPack, 0, false, tc, tc_xview);
		
		String[] dbs = actPack.getDBNames();
        for(int i=0;i<dbs.length;i++) {
        	List rr = actPack.get(dbs[i]);
            ListValue rows = new ListValue(rr);
            result.put(dbs[i], rows);
        }
		return result;		
    }
    
    /**
     * Reads columns by name and adds null values to the lists unchanged; table_rows reads as 0
     * when NULL.
     */
    public static MapValue tableInfo(LinkedList<DaoProxy.sqlParam> object_param_list) {
        MapValue m = new MapValue();

        final ListValue table_schemaLv = m.newList("table_schema");
        final ListValue table_rowsLv = m.newList("table_rows");
        final ListValue create_timeLv = m.newList("create_time");
        final ListValue update_timeLv = m.newList("update_time");
        final ListValue check_timeLv = m.newList("check_time");
        final ListValue table_commentLv = m.newList("table_comment");
        
        DaoProxy.read1Param(SQL_TABLE_INFO, object_param_list, new H2<String, ResultSet>() {

 			public void process(String dummydbname, ResultSet rs) throws Exception {
 				String table_schema = rs.getString("table_schema");
 				long table_rows = rs.getLong("table_rows");
 				String create_time = rs.getString("create_time");
 				String update_time = rs.getString("update_time");
 				String check_time = rs.getString("check_time");
 				String table_comment = rs.getString("table_comment");
 				
 				table_schemaLv.add(table_schema);
 				table_rowsLv.add(table_rows);
 				create_timeLv.add(create_time);
 				update_timeLv.add(update_time);
 				check_timeLv.add(check_time);
 				table_commentLv.add(table_comment);
 				
 			}
 			
 		});
        return m;
    }
    
    /**
     * Reads column details by name for the table, keeping nulls as they come.
     */
    public static MapValue columnInfo(LinkedList<DaoProxy.sqlParam> object_param_list) {
        MapValue m = new MapValue();

        // The "No" list holds ordinal_position, the column's position within the table.
        final ListValue ordinal_positionLv = m.newList("No");
        final ListValue column_nameLv = m.newList("column_name");
        final ListValue column_typeLv = m.newList("column_type");

        final ListValue is_nullableLv = m.newList("is_nullable");
        final ListValue column_defaultLv = m.newList("column_default");
        final ListValue column_commentLv = m.newList("column_comment");
        
        DaoProxy.read1Param(SQL_COLUMN_INFO, object_param_list, new H2<String, ResultSet>() {

 			public void process(String dummydbname, ResultSet rs) throws Exception {
 				String column_name = rs.getString("column_name");
 				int ordinal_position = rs.getInt("ordinal_position");
 				String column_default = rs.getString("column_default");
 				String is_nullable = rs.getString("is_nullable");
 				String column_type = rs.getString("column_type");
 				String column_comment = rs.getString("column_comment");
 				
 				column_nameLv.add(column_name);
 				ordinal_positionLv.add(ordinal_position);
 				column_defaultLv.add(column_default);
 				is_nullableLv.add(is_nullable);
 				column_typeLv.add(column_type);
 				column_commentLv.add(column_comment);
 			}
 		});
        return m;
    }
    
    /**
     * Adds one list entry per grouped index row from SQL_INDEX_INFO; non_unique is read as an int.
     */
    public static MapValue indexInfo(LinkedList<DaoProxy.sqlParam> object_param_list) {
        MapValue m = new MapValue();
        
        final ListValue index_nameLv = m.newList("index_name");
        final ListValue column_nameLv = m.newList("column_name");
        final ListValue index_typeLv = m.newList("index_type");
        final ListValue non_uniqueLv = m.newList("non_unique");
        
        final ListValue nullableLv = m.newList("nullable");
        final ListValue cardinalityLv = m.newList("cardinality");
        final ListValue index_commentLv = m.newList("index_comment");
        
        DaoProxy.read1Param(SQL_INDEX_INFO, object_param_list, new H2<String, ResultSet>() {

			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int non_unique = rs.getInt("non_unique");
				String index_name = rs.getString("index_name");
				String cardinality = rs.getString("cardinality");
				String column_name = rs.getString("column_name");
				String nullable = rs.getString("nullable");
				String index_type = rs.getString("index_type");
				String index_comment = rs.getString("index_comment");
				
				non_uniqueLv.add(non_unique);
				index_nameLv.add(index_name);
				cardinalityLv.add(cardinality);
				column_nameLv.add(column_name);
				nullableLv.add(nullable);
				index_typeLv.add(index_type);
				index_commentLv.add(index_comment);
			}
        	
		});
        return m;
    }
	
	/**
	 * Runs the fixed SQL_TEST update against sample_tbl and logs the number of affected rows.
	 */
	public static void testQuery() {
    	int rowcnt = DaoProxy.update(SQL_TEST);
    	Logger.sysout("----------------------- after update. rowcnt : " + rowcnt);
    }
	
}
