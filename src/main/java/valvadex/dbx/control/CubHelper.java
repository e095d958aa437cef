/*
 * Serves CUBRID requests for server parameters, SQL plans, active sessions, session kills and
 * table metadata. The metadata methods return column-wise MapValues: each field gets its own list,
 * and row n is the nth entry of every list. DaoProxy calls a row callback once per result row to
 * fill those lists. objectInfo drives tableInfo and columnInfo, and tableInfo's class query must
 * run before its index query because the static hasindex flag passes the result between them.
 * killSession talks to the server through HttpConnection, sending a killtransaction task with the
 * login token and the database password.
 */
package valvadex.dbx.control;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.cubrid.CubActiveSessionList;
import valvadex.dbx.counter.task.cubrid.CubParameters;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.dao.HttpConnection;
import valvadex.dbx.dao.HttpInfo;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.Pair;

public class CubHelper {
	/**
	 * The left join keeps classes that have no _db_class row, and hasindex then comes back as
	 * 'false'. The only placeholder is the class name; tableInfo may append an owner filter with a
	 * second placeholder.
	 */
	private static String SQL_CLASS_INFO = "SELECT db.class_name,db.owner_name,db.class_type,db.is_system_class,db.partitioned,"
			+ "db.is_reuse_oid_class,db.collation,db.comment, CASE WHEN _db.indexes IS NOT NULL THEN 'true' ELSE 'false' END AS hasindex \n"
			+ "FROM db_class db LEFT JOIN _db_class _db ON db.class_name = _db.class_name WHERE db.class_name = ?";
    /**
     * Because this is select *, columnInfo reads result columns by position, so its indices depend
     * on db_attribute's column order.
     */
    private static String SQL_COLUMN_INFO = "select * from db_attribute where class_name=?";
    /**
     * Returns one row per index key column, so an index on two columns gives two rows with the
     * same index_name that differ in key_attr_name and asc_desc.
     */
    private static String SQL_INDEX_INFO = "select i.index_name, i.is_unique, i.is_reverse, i.key_count, i.is_primary_key, i.is_foreign_key,"
    		+ "i.filter_expression, i.have_function, i.comment, k.key_attr_name, k.asc_desc from db_index i join db_index_key k on i.class_name=k.class_name and i.index_name=k.index_name where i.class_name=?";
    
    /**
     * Each killSession call refills these from Configure, falling back to db.user when the
     * configured password is empty.
     */
    private static String dbName, db_pwd;
    /**
     * The tableInfo row callback writes this flag and the code right after the class query reads
     * it. It holds the value from the last row read and is reset to false before tableInfo
     * returns.
     */
    private static boolean hasindex = false;
    /**
     * Return value of killSession: set to -1 as each kill starts, and to 0 when the kill reply
     * reports "success".
     */
    static int result;
    
    /**
     * Computed once when the class loads. It is true only when every bit of debugRequestReply is
     * set in the configured debug mask.
     */
    static boolean debug = (Configure.getInstance().debug & Configure.debugRequestReply) == Configure.debugRequestReply;
    
    public static MapValue parameters() {
		return CubParameters.parameters();
	}

	/**
	 * Opens a connection with the caller's credentials, returns the plan map from
	 * DaoProxy.planCubSql, then closes the connection. If the open fails, it returns three
	 * one-element lists: [Code] and [Error] from DaoProxy's last-error fields, and [SQL] with the
	 * statement cut to 100 characters plus " ..." (a 250-character statement shows only its first
	 * 100 characters).
	 */
	public static MapValue plan(String db, String sql, String user, String password){
		if (debug) {
			Logger.printlnf("WA956", "(rr)plan begin. ["+sql.length()+':'+((sql.length()>100?(sql.substring(0,100)+" ..."):sql))+']');
		}
		Connection conn = DaoProxy.open(db, user, password);
		MapValue result;
		if (conn == null) {
			result = new MapValue();
			
			ListValue lvCode = result.newList("[Code]");
			lvCode.add(DaoProxy.lastErrorCode);
			ListValue lvError = result.newList("[Error]");
			lvError.add(DaoProxy.lastError);
			ListValue lvSql = result.newList("[SQL]");
			lvSql.add(sql.length()>100?(sql.substring(0,100)+" ..."):sql);
		} else {
			result = DaoProxy.planCubSql(conn, sql, 100);
			// The connection is closed only on this branch, because the failure branch never got
			// one.
			DaoProxy.close(conn, true);
		}
		if (debug) {
			Logger.printlnf("(rr)WA956", "plan end.");
		}
		return result;		
	}

	/**
	 * Asks the server over HTTP to kill transaction tranindex. Returns 0 when the reply status is
	 * "success"; otherwise it returns -1, including when execute throws or returns null.
	 */
	public static int killSession(int tranindex) {
		result = -1;
		Configure conf = Configure.getInstance();
		dbName = conf.db;
		
		db_pwd = conf.db_pwd;
		// An empty configured password falls back to the db.user credentials for db_uid. If none
		// are found, the request is sent with the empty password.
		if(db_pwd.equals("")) {
			Pair<String, String> p = DbUser.getUserPassword(conf.db_uid, null);
			if (p == null) { 
				Logger.sysout("File not exist or Invalid file: db.user");
			} else {
				db_pwd = p.getRight();
			}
		} else {
			db_pwd = conf.db_pwd;
		}
		
		HttpConnection.setConnType(1);
		// The same timestamp goes to openConnection and to release, pairing the two calls.
		long time = System.currentTimeMillis();
		CMSRequest req = new CMSRequest();
		KillTransaction res = null;
		HttpInfo httpInfo = HttpConnection.openConnection(time);
		
		// retry starts at 0 and is never changed, so the loop body runs once and a failed reply is
		// not resent.
		int retry = 0;
		do {
			req.task = "killtransaction";
			// loginToken is read from HttpInfo's static state at the moment the request is built.
			req.token = HttpInfo.loginToken;
			req.dbname = dbName;
			req._DBPASSWD = db_pwd;
			req.type = "i";
			req.parameter = tranindex;
			try {	
				res = HttpConnection.execute(httpInfo, req, KillTransaction.class);
			} catch (Exception e) {
				res = null;
				Logger.sysout("killtransaction execute error: " + e);
			}
			if(res != null) {
				Logger.sysout("note : " + res.note);
				if("success".equals(res.status)) {
					Logger.sysout("----- kill session result (tranindex: "+tranindex+"): " + res.status);
					result=0;
					break;
				}
			}
		} while(retry > 0);
		
		HttpConnection.release(httpInfo, time);
		return result;
	}
	
    /**
     * Fills a DbActiveSessionPack through CubActiveSessionList, then turns it into a map from
     * database name to a ListValue of that database's session rows. ptime is passed through
     * unchanged.
     */
    public static valvadex.lang.value.MapValue sessionList(long ptime) {
		valvadex.lang.value.MapValue result = new valvadex.lang.value.MapValue();
		DbActiveSessionPack actPack = new DbActiveSessionPack();
		int cnt=0;
		if (debug) {
			Logger.printlnf("WA954", "(rr)active session list begin.");
		}
		// All three TagCountPack arguments are null; only the session pack is read afterwards.
		TagCountPack tc = null;
		CubActiveSessionList.getActiveSession(ptime, actPack, 0, false, tc, tc, tc);
		String[] dbs = actPack.getDBNames();
        for(int i=0;i<dbs.length;i++) {
        	List rr = actPack.get(dbs[i]);
            ListValue rows = new ListValue(rr);
            result.put(dbs[i], rows);
            // cnt only feeds the debug log line below.
            cnt+=rows.size();
        }
        if (debug) {
			Logger.printlnf("WA954", "(rr)active session list end. count: "+cnt);
		}
		return result;		
    }
    
    /**
     * Accepts "owner.table" or a bare table name. "dba.orders" becomes owner "dba" and table
     * "orders"; with no dot the owner stays empty and no owner filter is added. For "a.b.c" only
     * "a" and "b" are used.
     */
    public static MapValue objectInfo(String table_name) {
    	String owner_name = "";
    	if(table_name.contains(".")) {
    		String[] table = table_name.split("\\.");
    		owner_name = table[0];
    		table_name = table[1];
    	}
        MapValue m = new MapValue();
        // tableInfo receives m itself so it can add an "Index List" entry next to "Table Info"
        // when the class has indexes.
        m.put("Table Info", tableInfo(table_name, owner_name, m));
        m.put("Column Info",  columnInfo(table_name, owner_name));
        
        return m;
    }
    
    /**
     * Returns the class rows as column lists and, when the class has indexes, writes an index map
     * into the caller's map under "Index List". The index query reuses the parameter list built
     * here, so both queries need the same placeholders in the same order: class name first, then
     * owner when given.
     */
    public static MapValue tableInfo(String table_name, String owner_name, MapValue map) {
        MapValue m = new MapValue();

        final ListValue class_nameLv = m.newList("class_name");
        final ListValue owner_nameLv = m.newList("owner_name");
        final ListValue class_typeLv = m.newList("class_type");
        final ListValue is_system_classLv = m.newList("is_system_class");
        final ListValue partitionedLv = m.newList("partitioned");
        final ListValue is_reuse_oid_classLv = m.newList("is_reuse_oid_class");
        final ListValue collationLv = m.newList("collation");
        final ListValue commentLv = m.newList("comment");
        final ListValue hasindexLv = m.newList("hasindex");
        
        LinkedList<DaoProxy.sqlParam> classnameParam = new LinkedList<DaoProxy.sqlParam>();
        
        DaoProxy.sqlParam p_class_name = new DaoProxy.sqlParam();
        p_class_name.type = 1;
        p_class_name.str = table_name;
        classnameParam.add(p_class_name);
        
        String sql = "";
        sql = SQL_CLASS_INFO;
        // With an owner, the extra placeholder and its parameter are added together and must stay
        // paired.
        if(!owner_name.isEmpty()) {
        	DaoProxy.sqlParam p_owner_name = new DaoProxy.sqlParam();
        	p_owner_name.type = 1;
        	p_owner_name.str = owner_name;
        	classnameParam.add(p_owner_name);
        	sql += " and db.owner_name = ?";
        }
        
        DaoProxy.read1Param(sql, classnameParam, new H2<String, ResultSet>() {

 			public void process(String dummydbname, ResultSet rs) throws Exception {
 				String class_name = rs.getString(1);
 				String owner_name = rs.getString(2);
 				String class_type = rs.getString(3);
 				String is_system_class = rs.getString(4);
 				String partitioned = rs.getString(5);
 				String is_reuse_oid_class = rs.getString(6);
 				String collation = rs.getString(7);
 				String comment = rs.getString(8);
 				// A null comment becomes "" so the comment list never gets a null entry.
 				if(comment==null) {
 					comment = "";
 				}
 				// Stored in the static field so the code after read1Param can decide whether to
 				// run the index query.
 				hasindex = rs.getBoolean(9);
 				
 				class_nameLv.add(class_name);
 				owner_nameLv.add(owner_name);
 				class_typeLv.add(class_type);
 				is_system_classLv.add(is_system_class);
 				partitionedLv.add(partitioned);
 				is_reuse_oid_classLv.add(is_reuse_oid_class);
 				collationLv.add(collation);
 				commentLv.add(comment);
 				hasindexLv.add(hasindex);
 			}
 		});
        
        // The index query runs only when the class query returned a row with hasindex true (the
        // last row, if there were several).
        if(hasindex) {
        	MapValue index_map = new MapValue();
        	map.put("Index List", index_map);
            final ListValue index_nameLv = index_map.newList("index_name");
            final ListValue is_uniqueLv = index_map.newList("is_unique");
            final ListValue is_reverseLv = index_map.newList("is_reverse");
            final ListValue key_countLv = index_map.newList("key_count");
            final ListValue is_primary_keyLv = index_map.newList("is_primary_key");
            final ListValue is_foreign_keyLv = index_map.newList("is_foreign_key");
            final ListValue filter_expressionLv = index_map.newList("filter_expression");
            final ListValue have_functionLv = index_map.newList("have_function");
            final ListValue index_commentLv = index_map.newList("comment");
            final ListValue key_attr_nameLv = index_map.newList("key_attr_name");
            final ListValue asc_descLv = index_map.newList("asc_desc");
            
            String sql_index = "";
            sql_index = SQL_INDEX_INFO;
            // This owner filter reuses the owner parameter already in classnameParam, so no new
            // parameter is needed.
            if(!owner_name.isEmpty()) {
            	sql_index += " and i.owner_name = ?";
            }
            DaoProxy.read1Param(sql_index, classnameParam, new H2<String, ResultSet>() {
            	
     			public void process(String dummydbname, ResultSet rs) throws Exception {
     				String index_name = rs.getString(1);
     				String is_unique = rs.getString(2);
     				String is_reverse = rs.getString(3);
     				// getInt returns 0 when key_count is SQL NULL.
     				int key_count = rs.getInt(4);
     				String is_primary_key = rs.getString(5);
     				String is_foreign_key = rs.getString(6);
     				String filter_expression = rs.getString(7);
     				// Null filter expressions and comments become "", as in the class rows.
     				if(filter_expression==null) {
     					filter_expression = "";
     				}
     				String have_function = rs.getString(8);
     				String comment = rs.getString(9);
     				if(comment==null) {
     					comment = "";
     				}
     				String key_attr_name = rs.getString(10);
     				String asc_desc = rs.getString(11);
     				
     				index_nameLv.add(index_name);
     				is_uniqueLv.add(is_unique);
     				is_reverseLv.add(is_reverse);
     				key_countLv.add(key_count);
     				is_primary_keyLv.add(is_primary_key);
     				is_foreign_keyLv.add(is_foreign_key);
     				filter_expressionLv.add(filter_expression);
     				have_functionLv.add(have_function);
     				index_commentLv.add(comment);
     				key_attr_nameLv.add(key_attr_name);
     				asc_descLv.add(asc_desc);
     			}
     		});
        	
        	
        }
        classnameParam.clear();
        // The reset means the next call starts with hasindex false, even when its class query
        // returns no rows.
        hasindex = false;
        return m;
    }
    
    /**
     * Reads the class's db_attribute rows, filtered by owner when one is given, into column lists.
     * Columns are taken by position and column 2 is skipped. Null from_class_name, from_attr_name,
     * domain_class_name, default_value and comment become "". def_order, prec and scale read as 0
     * when NULL, as JDBC getInt does.
     */
    public static MapValue columnInfo(String table_name, String owner_name) {
        MapValue m = new MapValue();

        final ListValue attr_nameLv = m.newList("attr_name");
        final ListValue attr_typeLv = m.newList("attr_type");
        final ListValue def_orderLv = m.newList("def_order");

        final ListValue from_class_nameLv = m.newList("from_class_name");
        final ListValue from_attr_nameLv = m.newList("from_attr_name");
        final ListValue data_typeLv = m.newList("data_type");
        final ListValue precLv = m.newList("prec");
        final ListValue scaleLv = m.newList("scale");
        final ListValue charsetLv = m.newList("charset");
        final ListValue collationLv = m.newList("collation");
        final ListValue domain_class_nameLv = m.newList("domain_class_name");
        final ListValue default_valueLv = m.newList("default_value");
        final ListValue is_nullableLv = m.newList("is_nullable");
        final ListValue commentLv = m.newList("comment");
        
        LinkedList<DaoProxy.sqlParam> classnameParam = new LinkedList<DaoProxy.sqlParam>();
        
        DaoProxy.sqlParam p_class_name = new DaoProxy.sqlParam();
        p_class_name.type = 1;
        p_class_name.str = table_name;
        classnameParam.add(p_class_name);
        
        String sql = "";
        sql = SQL_COLUMN_INFO;
        if(!owner_name.isEmpty()) {
        	DaoProxy.sqlParam p_owner_name = new DaoProxy.sqlParam();
        	p_owner_name.type = 1;
        	p_owner_name.str = owner_name;
        	classnameParam.add(p_owner_name);
        	sql += " and owner_name = ?";
        }
        
        DaoProxy.read1Param(sql, classnameParam, new H2<String, ResultSet>() {

 			public void process(String dummydbname, ResultSet rs) throws Exception {
 				String attr_name = rs.getString(1);
 				String attr_type = rs.getString(3);
 				int def_order = rs.getInt(4);
 				String from_class_name = rs.getString(5);
 				if(from_class_name == null) {
 					from_class_name = "";
 				}
 				String from_attr_name = rs.getString(6);
 				if(from_attr_name == null) {
 					from_attr_name = "";
 				}
 				String data_type = rs.getString(7);
 				int prec = rs.getInt(8);
 				int scale = rs.getInt(9);
 				String charset = rs.getString(10);
 				String collation = rs.getString(11);
 				String domain_class_name = rs.getString(12);
 				if(domain_class_name == null) {
 					domain_class_name = "";
 				}
 				String default_value = rs.getString(13);
 				if(default_value == null) {
 					default_value = "";
 				}
 				String is_nullable = rs.getString(14);
 				String comment = rs.getString(15);
 				if(comment==null) {
 					comment = "";
 				}
 				
 				attr_nameLv.add(attr_name);
 				attr_typeLv.add(attr_type);
 				def_orderLv.add(def_order);
 				
 				from_class_nameLv.add(from_class_name);
 				from_attr_nameLv.add(from_attr_name);
 				data_typeLv.add(data_type);
 				precLv.add(prec);
 				scaleLv.add(scale);
 				charsetLv.add(charset);
 				collationLv.add(collation);
 				domain_class_nameLv.add(domain_class_name);
 				default_valueLv.add(default_value);
 				is_nullableLv.add(is_nullable);
 				commentLv.add(comment);
 			}
 		});
        classnameParam.clear();
        
        return m;
    }
}
