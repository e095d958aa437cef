package valvadex.dbx.counter.task.postgres;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Calendar;
import java.util.LinkedList;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.Pair;

/**
 * Once a day, during hour pg_object_hour, sends for every database the bloated tables and btree
 * indexes (over the table_bloat_* / index_bloat_* limits), the tables nearest to or over their
 * autovacuum threshold (autovacuum_list_limit) and the old_analyze_list tables analyzed longest
 * ago. Each row is one TagCountPack whose fields are the query's columns.
 */
public class PgObject implements IDBTask {

	/**
	 * Bloat is relpages minus the pages the analyzed average row width needs: a 24-byte tuple
	 * header and a 4-byte line pointer per row, the data rounded up to 8, the fillfactor, and 24
	 * bytes of page header. Parameters: skip_schema, table_bloat_ratio, table_bloat_bytes.
	 */
	static final String sqlTableBloat = "SELECT /* ValvaDex2O#1 */ n.nspname AS schemaname, c.relname AS tablename, c.relpages::bigint * b.bs AS table_bytes,\n" +
			" (c.relpages - e.pages) * b.bs AS bloat_bytes, round(100.0 * (c.relpages - e.pages) / c.relpages, 1) AS bloat_ratio\n" +
			"FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace\n" +
			"JOIN (SELECT schemaname, tablename, sum((1 - null_frac) * avg_width) AS width FROM pg_stats GROUP BY 1, 2) s ON s.schemaname = n.nspname AND s.tablename = c.relname\n" +
			"CROSS JOIN (SELECT current_setting('block_size')::int AS bs) b\n" +
			"CROSS JOIN LATERAL (SELECT ceil(c.reltuples * (28 + ceil(s.width / 8) * 8) * 100 / coalesce((SELECT option_value::int FROM pg_options_to_table(c.reloptions) WHERE option_name = 'fillfactor'), 100) / (b.bs - 24))::bigint AS pages) e\n" +
			"WHERE c.relkind IN ('r', 'm') AND c.relpages > 0 AND c.reltuples >= 0 AND n.nspname <> ALL (string_to_array(?, ','))\n" +
			"AND 100.0 * (c.relpages - e.pages) / c.relpages >= ? AND (c.relpages - e.pages) * b.bs >= ?\n" +
			"ORDER BY bloat_bytes DESC";

	/**
	 * Btree indexes on plain columns that all have statistics: one metapage plus 8 bytes of index
	 * tuple header and a 4-byte line pointer per entry, the key rounded up to 8, fillfactor 90 by
	 * default, and 40 bytes of page header and btree special space. Parameters: skip_schema,
	 * index_bloat_ratio, index_bloat_bytes.
	 */
	static final String sqlIndexBloat = "SELECT /* ValvaDex2O#2 */ n.nspname AS schemaname, t.relname AS tablename, c.relname AS indexname, c.relpages::bigint * b.bs AS index_bytes,\n" +
			" (c.relpages - e.pages) * b.bs AS bloat_bytes, round(100.0 * (c.relpages - e.pages) / c.relpages, 1) AS bloat_ratio\n" +
			"FROM pg_index x JOIN pg_class c ON c.oid = x.indexrelid JOIN pg_class t ON t.oid = x.indrelid\n" +
			"JOIN pg_namespace n ON n.oid = c.relnamespace JOIN pg_am am ON am.oid = c.relam\n" +
			"CROSS JOIN (SELECT current_setting('block_size')::int AS bs) b\n" +
			"CROSS JOIN LATERAL (SELECT count(*) AS cols, sum((1 - s.null_frac) * s.avg_width) AS width FROM pg_attribute a\n" +
			" JOIN pg_stats s ON s.schemaname = n.nspname AND s.tablename = t.relname AND s.attname = a.attname\n" +
			" WHERE a.attrelid = t.oid AND a.attnum = ANY (x.indkey)) w\n" +
			"CROSS JOIN LATERAL (SELECT 1 + ceil(c.reltuples * (12 + ceil(w.width / 8) * 8) * 100 / coalesce((SELECT option_value::int FROM pg_options_to_table(c.reloptions) WHERE option_name = 'fillfactor'), 90) / (b.bs - 40))::bigint AS pages) e\n" +
			"WHERE am.amname = 'btree' AND x.indexprs IS NULL AND w.cols = x.indnatts AND c.relpages > 0 AND c.reltuples >= 0\n" +
			"AND n.nspname <> ALL (string_to_array(?, ','))\n" +
			"AND 100.0 * (c.relpages - e.pages) / c.relpages >= ? AND (c.relpages - e.pages) * b.bs >= ?\n" +
			"ORDER BY bloat_bytes DESC";

	/**
	 * The threshold is autovacuum's own (per-table reloptions first, then the server settings).
	 * Tables with dead tuples, highest share of the threshold first. Parameters: skip_schema,
	 * autovacuum_list_limit.
	 */
	static final String sqlAutovacuum = "SELECT /* ValvaDex2O#3 */ s.schemaname, s.relname AS tablename, s.n_live_tup AS live_tuple, s.n_dead_tup AS dead_tuple, v.threshold AS vacuum_threshold,\n" +
			" round(100.0 * s.n_dead_tup / nullif(v.threshold, 0), 1) AS threshold_ratio,\n" +
			" coalesce((extract(epoch FROM s.last_autovacuum) * 1000)::bigint, 0) AS last_autovacuum, s.autovacuum_count\n" +
			"FROM pg_stat_user_tables s JOIN pg_class c ON c.oid = s.relid\n" +
			"CROSS JOIN LATERAL (SELECT (coalesce(max(option_value) FILTER (WHERE option_name = 'autovacuum_vacuum_threshold'), current_setting('autovacuum_vacuum_threshold'))::float8\n" +
			" + coalesce(max(option_value) FILTER (WHERE option_name = 'autovacuum_vacuum_scale_factor'), current_setting('autovacuum_vacuum_scale_factor'))::float8 * greatest(c.reltuples, 0))::bigint AS threshold\n" +
			" FROM pg_options_to_table(c.reloptions)) v\n" +
			"WHERE s.n_dead_tup > 0 AND s.schemaname <> ALL (string_to_array(?, ','))\n" +
			"ORDER BY threshold_ratio DESC NULLS FIRST, dead_tuple DESC LIMIT ?";

	/**
	 * Never analyzed tables first (last_analyze 0). Parameters: skip_schema, old_analyze_list.
	 */
	static final String sqlOldAnalyze = "SELECT /* ValvaDex2O#4 */ schemaname, relname AS tablename, n_live_tup AS live_tuple, n_mod_since_analyze AS mod_since_analyze,\n" +
			" coalesce((extract(epoch FROM greatest(last_analyze, last_autoanalyze)) * 1000)::bigint, 0) AS last_analyze, analyze_count + autoanalyze_count AS analyze_count\n" +
			"FROM pg_stat_user_tables WHERE schemaname <> ALL (string_to_array(?, ','))\n" +
			"ORDER BY greatest(last_analyze, last_autoanalyze) NULLS FIRST, n_mod_since_analyze DESC LIMIT ?";

	private static long last_check = 0L;
	private static int last_hour = 25;

	private String user = "";
	private String password = "";

	public PgObject() {
		Configure conf = Configure.getInstance();
		// Differs from pg_object_hour, so the first check inside that hour collects.
		last_hour = conf.pg_object_hour + 1;

		user = conf.db_user;
		if (user.equals("")) {
			Pair<String, String> p = DbUser.getUserPassword(conf.db_uid, null);
			if (p != null) {
				user = p.getLeft();
				password = p.getRight();
			} else {
				Logger.sysout("File not exist or Invalid file: db.user");
			}
		} else {
			password = conf.db_pwd;
		}
	}

	public void init() {
		last_check = 0L;
		last_hour = 25;
	}

	@Override
	public void process(final long t) {
		// Checked every 30 minutes, so the target hour is never missed; last_hour keeps it to one
		// run per day.
		if (t - last_check <= 1800_000L)
			return;
		last_check = t;

		Configure conf = Configure.getInstance();
		int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (hour_now == conf.pg_object_hour && hour_now != last_hour && PgDBStat1.dats != null) {
			for (String dat : PgDBStat1.dats) {
				Connection conn = DaoProxy.open(dat, user, password);
				send(conn, dat, t, "db_postgresql_table_bloat", sqlTableBloat, params(conf.skip_schema, conf.table_bloat_ratio, conf.table_bloat_bytes));
				send(conn, dat, t, "db_postgresql_index_bloat", sqlIndexBloat, params(conf.skip_schema, conf.index_bloat_ratio, conf.index_bloat_bytes));
				send(conn, dat, t, "db_postgresql_autovacuum", sqlAutovacuum, params(conf.skip_schema, conf.autovacuum_list_limit));
				send(conn, dat, t, "db_postgresql_old_analyze", sqlOldAnalyze, params(conf.skip_schema, conf.old_analyze_list));
				DaoProxy.close(conn, true);
			}
		}
		last_hour = hour_now;
	}

	/**
	 * skip_schema as a text parameter, then each number as a bigint parameter.
	 */
	private static LinkedList<DaoProxy.sqlParam> params(String skipSchema, long... numbers) {
		LinkedList<DaoProxy.sqlParam> list = new LinkedList<DaoProxy.sqlParam>();
		DaoProxy.sqlParam p = new DaoProxy.sqlParam();
		p.type = 1;
		p.str = skipSchema;
		list.add(p);
		for (long n : numbers) {
			p = new DaoProxy.sqlParam();
			p.type = 3;
			p.l = n;
			list.add(p);
		}
		return list;
	}

	/**
	 * One pack per row: integer columns as long fields, other numbers as double, the rest as text;
	 * null columns are left out.
	 */
	private static void send(Connection conn, final String dat, final long t, final String category, String sql, LinkedList<DaoProxy.sqlParam> param) {
		DaoProxy.readConnParam(conn, sql, param, new H1<ResultSet>() {
			@Override
			public void process(ResultSet rs) throws Exception {
				TagCountPack tc = new TagCountPack();
				tc.time = t;
				tc.category = category;
				tc.putTag("_no_5m_hour_", "");
				tc.putTag("oname", DbInfo.oname);
				tc.putTag("datname", dat);

				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object o = rs.getObject(i);
					String name = md.getColumnLabel(i);
					if (o instanceof Long || o instanceof Integer || o instanceof Short)
						tc.put(name, ((Number) o).longValue());
					else if (o instanceof Number)
						tc.put(name, ((Number) o).doubleValue());
					else if (o != null)
						tc.put(name, o.toString());
				}
				DataPackSender.send(tc);
			}
		});
	}
}
