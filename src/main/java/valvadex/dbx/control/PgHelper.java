/*
 * Runs fixed PostgreSQL catalog and statistics queries and reshapes their rows into ListValue and
 * MapValue results. Two layouts are used: row lists whose first entry is a header row (version,
 * database list, parameters), and column maps where each key holds one list and every list gets
 * one entry per row. Queries go through DaoProxy in three ways: read with a database name, read1
 * with none, or open, readConn and close on a connection built from caller credentials. objectType
 * classifies a relation and then calls the table or index lookups, handing columnInfo the relid it
 * captured. The static fields relkind, object_type, relid and result carry values out of the
 * anonymous callbacks and are shared by every call.
 */
package valvadex.dbx.control;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.postgres.PgActiveSessionList;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class PgHelper {

	static String SQL_VERSION = "select /* ValvaDex2R#1 */ version()";
	/**
	 * Template databases are excluded, so only databases that accept connections are listed.
	 */
	static String SQL_DB_INSTANCE_INFO = "select /* ValvaDex2R#2 */ oid, datname, datcollate, datfrozenxid, datminmxid, dattablespace from pg_database where not datistemplate";
	/**
	 * current_setting(name) is selected next to setting so the effective session value can be
	 * compared with the raw catalog value.
	 */
	static String SQL_PARAMETER_INFO = "select /* ValvaDex2R#2 */ name, setting, unit, current_setting(name) as cur_setting from pg_settings";
	static String SQL_SETTINGS = "select /* ValvaDex2R#3 */ name, setting, unit from pg_settings";
	static String SQL_UPTIME = "select /* ValvaDex2P#1 */ pg_postmaster_start_time() as start_time, extract(epoch from current_timestamp-pg_postmaster_start_time()), current_timestamp-pg_postmaster_start_time() as uptime";
	/**
	 * The pid is inserted with %d, so only an integer can reach the statement text.
	 */
	static String SQL_KILL_SESSION = "select /* ValvaDex2R#4 */ pg_terminate_backend(%d)";
	static String SQL_CHECK = "select /* ValvaDex2R#4 */ 1";
	/**
	 * The two %s slots take schema then table name, in that order; callers pass them through
	 * escapeLiteral first. Catalog schemas are filtered out, so asking about a system relation
	 * returns no row.
	 */
	static String SQL_OBJECT_TYPE = "select /* ValvaDex2R#3 */ relkind,c.oid from pg_class c join pg_namespace n on c.relnamespace = n.oid where n.nspname='%s' and c.relname='%s' and n.nspname not in ('sys','pg_catalog','information_schema')";
	/**
	 * The relid is inserted twice: once to join pg_attribute on attrelid, once as the relation oid
	 * for col_description. The schema and table name fill the last two slots.
	 */
	static String SQL_COLUMN_INFO = "SELECT /* ValvaDex2R#2 */ ordinal_position,column_name,format_type(atttypid, atttypmod) as data_type, is_nullable,column_default,pg_catalog.col_description(%d,ordinal_position) as comment FROM information_schema.columns JOIN pg_attribute pa ON attrelid=%d AND attname=column_name WHERE table_schema='%s' and table_name='%s'";
	/**
	 * Unlike the other lookups, the first %s here is the table name and the second the schema, so
	 * tableInfo passes object before schema.
	 */
	static String SQL_TABLE_INFO = "select /* ValvaDex2R#2 */ seq_scan,idx_scan,n_live_tup,n_dead_tup,last_vacuum,last_autovacuum,last_analyze,last_autoanalyze,c.reloptions from pg_stat_user_tables t join pg_class c on t.relid=c.oid where t.relname='%s' and t.schemaname='%s'";
	/**
	 * column_name strips any WHERE, INCLUDE and WITH clause from the index definition, keeps the
	 * text inside the outer parentheses and removes spaces. For example "CREATE UNIQUE INDEX ix ON
	 * s.t USING btree (a, b) WHERE (a > 0)" becomes "a,b", and its condition column becomes "(a >
	 * 0)".
	 */
	static String SQL_TABLE_INDEX_INFO = "SELECT /* ValvaDex2R#2 */ t.relname as table_name,ix.relname as index_name, \n"
			+ "upper(am.amname) AS index_algorithm, \n"
			+ "indisunique as is_unique, \n"
			+ "replace(regexp_replace(regexp_replace(regexp_replace(pg_get_indexdef(indexrelid),' WHERE .+|INCLUDE .+', ''), ' WITH .+', ''), '.*\\((.*)\\)', '\\1'), ' ', '') AS column_name, CASE WHEN position(' WHERE 'in pg_get_indexdef(indexrelid))>0 THEN regexp_replace(pg_get_indexdef(indexrelid),'.+WHERE ','') WHEN position(' WITH 'in pg_get_indexdef(indexrelid))>0 THEN regexp_replace(pg_get_indexdef(indexrelid),'.+WITH ','') ELSE''END AS condition,\n"
			+ "pg_catalog.obj_description(i.indexrelid,'pg_class')as comment \n"
			+ "FROM pg_index i JOIN pg_class t ON t.oid = i.indrelid JOIN pg_class ix ON ix.oid = i.indexrelid JOIN pg_namespace n ON t.relnamespace = n.oid JOIN pg_am as am ON ix.relam = am.oid "
			+ "WHERE n.nspname = '%s' AND t.relname='%s'";
	/**
	 * Same projection as the table index query, but filtered on the index name (ix.relname) rather
	 * than the table name, so one named index is described.
	 */
	static String SQL_INDEX_INFO = "SELECT /* ValvaDex2R#2 */ t.relname as table_name,ix.relname as index_name, \n"
			+ "upper(am.amname) AS index_algorithm, \n"
			+ "indisunique as is_unique, \n"
			+ "replace(regexp_replace(regexp_replace(regexp_replace(pg_get_indexdef(indexrelid),' WHERE .+|INCLUDE .+', ''), ' WITH .+', ''), '.*\\((.*)\\)', '\\1'), ' ', '') AS column_name, CASE WHEN position(' WHERE 'in pg_get_indexdef(indexrelid))>0 THEN regexp_replace(pg_get_indexdef(indexrelid),'.+WHERE ','') WHEN position(' WITH 'in pg_get_indexdef(indexrelid))>0 THEN regexp_replace(pg_get_indexdef(indexrelid),'.+WITH ','') ELSE''END AS condition,\n"
			+ "pg_catalog.obj_description(i.indexrelid,'pg_class')as comment \n"
			+ "FROM pg_index i JOIN pg_class t ON t.oid = i.indrelid JOIN pg_class ix ON ix.oid = i.indexrelid JOIN pg_namespace n ON t.relnamespace = n.oid JOIN pg_am as am ON ix.relam = am.oid "
			+ "WHERE n.nspname = '%s' AND ix.relname='%s'";

	/**
	 * True only when every bit of Configure.debugRequestReply is also set in the configured debug
	 * mask; it is read once when the class loads.
	 */
	static boolean debug = (Configure.getInstance().debug & Configure.debugRequestReply) == Configure.debugRequestReply;
	/**
	 * object_type and relkind are reset by objectType before each lookup and read afterwards,
	 * because the callback cannot assign to locals of the enclosing method.
	 */
	static String object_type = "";
	static String relkind = "";
	static int relid = 0;
	/**
	 * Written by the killSession callback and returned by killSession.
	 */
	static int result;
	Configure conf = Configure.getInstance();

	// Doubles single quotes so the value is safe inside a quoted SQL literal
	private static String escapeLiteral(String s) {
		// Null passes through unchanged; a value such as O'Brien becomes O''Brien.
		return s == null ? null : s.replace("'", "''");
	}

	public static ListValue getVersion(String dbname) {
		// The first row holds the column header; each call of the callback appends one data row
		// after it.
		final ListValue p = new ListValue();
		ListValue row = new ListValue();
		row.add("version");
		p.add(row);

		DaoProxy.read(SQL_VERSION, dbname, new H1<ResultSet>() {
			@Override
			public void process(ResultSet rs) throws Exception {
				ListValue row = new ListValue();
				row.add(rs.getString("version"));
				p.add(row);
			}
		});
		return p;
	}

	/**
	 * Same header-then-rows layout as getVersion, with six catalog columns read as strings.
	 */
	public static ListValue getDBInstanceInfo(String dbname) {
		final ListValue p = new ListValue();
		ListValue row = new ListValue();
		row.add("oid");
		row.add("datname");
		row.add("datcollate");
		row.add("datfrozenxid");
		row.add("datminmxid");
		row.add("dattablespace");
		p.add(row);

		DaoProxy.read(SQL_DB_INSTANCE_INFO, dbname, new H1<ResultSet>() {
			@Override
			public void process(ResultSet rs) throws Exception {
				ListValue row = new ListValue();
				row.add(rs.getString("oid"));
				row.add(rs.getString("datname"));
				row.add(rs.getString("datcollate"));
				row.add(rs.getString("datfrozenxid"));
				row.add(rs.getString("datminmxid"));
				row.add(rs.getString("dattablespace"));
				p.add(row);
			}
		});
		return p;
	}

	/**
	 * Produces a header row of name, setting, unit, cur_setting, followed by one row per
	 * pg_settings entry.
	 */
	public static ListValue getParameterInfo(String dbname) {
		final ListValue p = new ListValue();

		ListValue row = new ListValue();
		row.add("name");
		row.add("setting");
		row.add("unit");
		row.add("cur_setting");
		p.add(row);

		DaoProxy.read(SQL_PARAMETER_INFO, dbname, new H1<ResultSet>() {
			@Override
			public void process(ResultSet rs) throws Exception {
				ListValue row = new ListValue();
				row.add(rs.getString("name"));
				row.add(rs.getString("setting"));
				row.add(rs.getString("unit"));
				row.add(rs.getString("cur_setting"));
				p.add(row);
			}
		});
		return p;
	}

	/**
	 * Version 1 returns a flat name-to-setting map; version 2 returns parallel name, value and
	 * unit lists; any other version returns null.
	 */
	public static MapValue parameter(int version) {
		if (version == 1) {
			final MapValue m = new MapValue();
			DaoProxy.read1(SQL_SETTINGS, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String name = rs.getString(1);
					String value = rs.getString(2);
					m.put(name, value);
				}
			});
			// The start time and uptime keys are added after the settings, so a setting with the
			// same name would be overwritten.
			DaoProxy.read1(SQL_UPTIME, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					m.put("start_time", rs.getString(1));
					// Column 2 is elapsed seconds and column 3 the interval text; an interval such
					// as "3 days 04:05:06.123456" is cut at the dot, so with 273906 seconds the
					// value is "273906 (3 days 04:05:06)".
					int i_uptime = rs.getInt(2);
					String s_uptime = rs.getString(3);
					int i = s_uptime.indexOf('.');
					if (i >= 0)
						s_uptime = s_uptime.substring(0, i);
					String uptime = i_uptime + " (" + s_uptime + ")";
					m.put("uptime", uptime);
				}
			});

			return m;
		} else if (version == 2) {
			final MapValue m = new MapValue();
			final ListValue nameLv = m.newList("name");
			final ListValue valueLv = m.newList("value");
			final ListValue unitLv = m.newList("unit");
			DaoProxy.read1(SQL_SETTINGS, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String name = rs.getString(1);
					String value = rs.getString(2);
					String unit = rs.getString(3);

					nameLv.add(name);
					valueLv.add(value);
					unitLv.add(unit);
				}
			});
			DaoProxy.read1(SQL_UPTIME, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String start_time = rs.getString(1);
					String uptime = rs.getString(2);
					// Only name and value get these two entries, so when this query returns a row
					// the unit list ends two entries shorter than the other two. Here uptime is
					// the epoch-seconds column as text.
					nameLv.add("start_time");
					nameLv.add("uptime");
					valueLv.add(start_time);
					valueLv.add(uptime);
				}
			});
			return m;
		}
		return null;

	}

	/**
	 * Returns 0 when the server reports the backend was signalled and -1 otherwise, including when
	 * no row comes back.
	 */
	public static int killSession(int pid) {
		final String sql = String.format(SQL_KILL_SESSION, pid);
		final int _pid = pid;
		// Reset before the query so a value from an earlier call is not returned.
		result = -1;
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String s = rs.getString(1);
				Logger.sysout("----- kill session result (pid: " + _pid + "): " + s);
				// "t" is the text form of a true boolean returned by pg_terminate_backend.
				if (s.equals("t"))
					result = 0;
			}
		});
		return result;
	}

	/**
	 * The caller's statement is prefixed with "explain" and run under the given credentials; the
	 * plan text comes back in the map built by getSqlResult.
	 */
	public static MapValue plan(String db, String sql, String user, String password) {
		return DaoProxy.getSqlResult(db, "explain " + sql, 0, user, password);
	}

	/**
	 * Same as plan, but asks for a verbose JSON plan.
	 */
	public static MapValue plan_json(String db, String sql, String user, String password) {
		return DaoProxy.getSqlResult(db, "explain (verbose,format json) " + sql, 0, user, password);
	}

	/**
	 * getActiveSession fills actPack with the active sessions; the result maps each database name
	 * to its list of session rows.
	 */
	public static MapValue sessionList(long ptime) {
		MapValue result = new MapValue();

		DbActiveSessionPack actPack = new DbActiveSessionPack();
		TagCountPack tc = new TagCountPack();
		TagCountPack tc_xview = new TagCountPack();
		PgActiveSessionList.getActiveSession(ptime, actPack, 0L, false, tc, tc_xview);

		String dbs[] = actPack.getDBNames();
		for (int i = 0; i < dbs.length; i++) {
			List rr = actPack.get(dbs[i]);
			ListValue rows = new ListValue(rr);
			result.put(dbs[i], rows);
		}
		return result;
	}

	/**
	 * Looks up the relation kind and oid first, then fetches details only for tables and indexes.
	 * Views and unknown or missing objects return a map holding only "Object Type".
	 */
	public static MapValue objectType(String db, String object, String schema, String user, String pwd) {
		MapValue m = new MapValue();
		String sql = "";
		sql = String.format(SQL_OBJECT_TYPE, escapeLiteral(schema), escapeLiteral(object));
		relkind = object_type = "";
		// This connection is closed before the follow-up lookups, each of which opens its own
		// connection with the same credentials.
		final Connection conn = DaoProxy.open(db, user, pwd);
		DaoProxy.readConn(conn, sql, new H1<ResultSet>() {
			@Override
			public void process(ResultSet rs) throws Exception {
				relkind = rs.getString(1);
				relid = rs.getInt(2);
			}
		});
		DaoProxy.close(conn, true);

		if (relkind.equals("r") || relkind.equals("t") || relkind.equals("f") || relkind.equals("p")) {
			object_type = "table";
		} else if (relkind.equals("i") || relkind.equals("I")) {
			object_type = "index";
		} else if (relkind.equals("v")) {
			object_type = "view";
		}
		if (debug)
			Logger.sysout("view plan object_type : " + object_type);
		m.put("Object Type", object_type);
		if (object_type.equals("table")) { // table
			m.put("Table Info", tableInfo(db, object, schema, user, pwd));
			// relid comes from the callback above and links information_schema columns to
			// pg_attribute and to column comments.
			m.put("Column List", columnInfo(db, object, schema, user, pwd, relid));
			m.put("Index List", tableIndexInfo(db, object, schema, user, pwd));
		} else if (object_type.equals("index")) { // index
			m.put("Index Info", indexInfo(db, object, schema, user, pwd));
		}
		return m;
	}

	/**
	 * Column-oriented result: each statistic is a key whose list gets one entry per matching row
	 * of pg_stat_user_tables.
	 */
	public static MapValue tableInfo(String db, String object, String schema, String user, String pwd) {
		final MapValue m = new MapValue();
		final ListValue seq_scanLv = m.newList("seq_scan");
		final ListValue idx_scanLv = m.newList("idx_scan");
		final ListValue n_live_tupLv = m.newList("n_live_tup");
		final ListValue n_dead_tupLv = m.newList("n_dead_tup");
		final ListValue last_vacuumLv = m.newList("last_vacuum");
		final ListValue last_autovacuumLv = m.newList("last_autovacuum");
		final ListValue last_analyzeLv = m.newList("last_analyze");
		final ListValue last_autoanalyzeLv = m.newList("last_autoanalyze");
		final ListValue reloptionsLv = m.newList("reloptions");
		String sql = "";
		// Argument order follows the template, table name first and schema second.
		sql = String.format(SQL_TABLE_INFO, escapeLiteral(object), escapeLiteral(schema));
		Connection conn = DaoProxy.open(db, user, pwd);
		DaoProxy.readConn(conn, sql, new H1<ResultSet>() {
			@Override
			public void process(ResultSet rs) throws Exception {
				// getLong yields 0 for a null counter, while the timestamp columns stay null when
				// a table was never vacuumed or analyzed.
				long seq_scan = rs.getLong("seq_scan");
				long idx_scan = rs.getLong("idx_scan");
				long n_live_tup = rs.getLong("n_live_tup");
				long n_dead_tup = rs.getLong("n_dead_tup");
				String last_vacuum = rs.getString("last_vacuum");
				String last_autovacuum = rs.getString("last_autovacuum");
				String last_analyze = rs.getString("last_analyze");
				String last_autoanalyze = rs.getString("last_autoanalyze");
				String reloptions = rs.getString("reloptions");

				seq_scanLv.add(seq_scan);
				idx_scanLv.add(idx_scan);
				n_live_tupLv.add(n_live_tup);
				n_dead_tupLv.add(n_dead_tup);
				last_vacuumLv.add(last_vacuum);
				last_autovacuumLv.add(last_autovacuum);
				last_analyzeLv.add(last_analyze);
				last_autoanalyzeLv.add(last_autoanalyze);
				reloptionsLv.add(reloptions);
				return;
			}
		});
		DaoProxy.close(conn, true);
		return m;
	}

	/**
	 * relid must be the oid of the same schema and table, otherwise the pg_attribute join matches
	 * no columns and the lists stay empty.
	 */
	public static MapValue columnInfo(String db, String object, String schema, String user, String pwd, int relid) {
		final MapValue m = new MapValue();
		// The ordinal position is stored under the key "No" rather than its column name.
		final ListValue ordinal_positionLv = m.newList("No");
		final ListValue column_nameLv = m.newList("column_name");
		final ListValue data_typeLv = m.newList("data_type");
		final ListValue is_nullableLv = m.newList("is_nullable");
		final ListValue column_defaultLv = m.newList("column_default");
		final ListValue commentLv = m.newList("comment");
		String sql = "";
		sql = String.format(SQL_COLUMN_INFO, relid, relid, escapeLiteral(schema), escapeLiteral(object));
		Connection conn = DaoProxy.open(db, user, pwd);
		DaoProxy.readConn(conn, sql, new H1<ResultSet>() {
			@Override
			public void process(ResultSet rs) throws Exception {
				int ordinal_position = rs.getInt("ordinal_position");
				String column_name = rs.getString("column_name");
				String data_type = rs.getString("data_type");
				String is_nullable = rs.getString("is_nullable");
				String column_default = rs.getString("column_default");
				String comment = rs.getString("comment");

				ordinal_positionLv.add(ordinal_position);
				column_nameLv.add(column_name);
				data_typeLv.add(data_type);
				is_nullableLv.add(is_nullable);
				column_defaultLv.add(column_default);
				commentLv.add(comment);
				return;
			}
		});
		DaoProxy.close(conn, true);
		return m;
	}

	/**
	 * Lists every index on the named table, one entry per index in each of the six lists; columns
	 * and condition come from the text rules on the query.
	 */
	public static MapValue tableIndexInfo(String db, String object, String schema, String user, String pwd) {
		final MapValue m = new MapValue();
		final ListValue index_nameLv = m.newList("index_name");
		// The map keys differ from the SQL aliases: column_name is stored under "columns" and
		// index_algorithm under "type".
		final ListValue column_nameLv = m.newList("columns");
		final ListValue index_algorithmLv = m.newList("type");
		final ListValue is_uniqueLv = m.newList("is_unique");
		final ListValue conditionLv = m.newList("condition");
		final ListValue commentLv = m.newList("comment");
		String sql = "";
		sql = String.format(SQL_TABLE_INDEX_INFO, escapeLiteral(schema), escapeLiteral(object));
		Connection conn = DaoProxy.open(db, user, pwd);
		DaoProxy.readConn(conn, sql, new H1<ResultSet>() {
			@Override
			public void process(ResultSet rs) throws Exception {
				String index_name = rs.getString("index_name");
				String index_algorithm = rs.getString("index_algorithm");
				// is_unique is read as text, so it holds the server's boolean text form rather
				// than a Java boolean.
				String is_unique = rs.getString("is_unique");
				String column_name = rs.getString("column_name");
				String condition = rs.getString("condition");
				String comment = rs.getString("comment");

				index_nameLv.add(index_name);
				index_algorithmLv.add(index_algorithm);
				is_uniqueLv.add(is_unique);
				column_nameLv.add(column_name);
				conditionLv.add(condition);
				commentLv.add(comment);
				return;
			}
		});
		DaoProxy.close(conn, true);
		return m;
	}

	/**
	 * Same as tableIndexInfo but matches the index by its own name and also records the owning
	 * table name.
	 */
	public static MapValue indexInfo(String db, String object, String schema, String user, String pwd) {
		final MapValue m = new MapValue();
		final ListValue table_nameLv = m.newList("table_name");
		final ListValue index_nameLv = m.newList("index_name");
		final ListValue column_nameLv = m.newList("columns");
		final ListValue index_algorithmLv = m.newList("type");
		final ListValue is_uniqueLv = m.newList("is_unique");
		final ListValue conditionLv = m.newList("condition");
		final ListValue commentLv = m.newList("comment");
		String sql = "";
		// Schema first, then index name, matching the order of the template.
		sql = String.format(SQL_INDEX_INFO, escapeLiteral(schema), escapeLiteral(object));
		Connection conn = DaoProxy.open(db, user, pwd);
		DaoProxy.readConn(conn, sql, new H1<ResultSet>() {
			@Override
			public void process(ResultSet rs) throws Exception {
				String table_name = rs.getString("table_name");
				String index_name = rs.getString("index_name");
				String index_algorithm = rs.getString("index_algorithm");
				String is_unique = rs.getString("is_unique");
				String column_name = rs.getString("column_name");
				String condition = rs.getString("condition");
				String comment = rs.getString("comment");

				table_nameLv.add(table_name);
				index_nameLv.add(index_name);
				index_algorithmLv.add(index_algorithm);
				is_uniqueLv.add(is_unique);
				column_nameLv.add(column_name);
				conditionLv.add(condition);
				commentLv.add(comment);
				return;
			}
		});
		DaoProxy.close(conn, true);
		return m;
	}
}
