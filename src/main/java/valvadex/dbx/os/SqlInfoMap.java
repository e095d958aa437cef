/*
 * Stores SQL text by sql_id in a LongKeyLinkedMap sized with setMax(1000); both methods lock the
 * class, and each set builds a new SqlInfo.
 */
package valvadex.dbx.os;

import valvadex.util.LongKeyLinkedMap;

public class SqlInfoMap {
	
	public static class SqlInfo {
		public long sql_id;
		public String sql_text;
	}
	
	static LongKeyLinkedMap<SqlInfo> sqlMap = new LongKeyLinkedMap<SqlInfo>().setMax(1000);
	
	public synchronized static void set(long sql_id, String sql_text) {
		SqlInfo si = new SqlInfo();
		si.sql_id = sql_id;
		si.sql_text = sql_text;
		sqlMap.put(sql_id, si);
	}
	
	public synchronized static SqlInfo get(long sql_id) {
		return sqlMap.get(sql_id);
	}

}
