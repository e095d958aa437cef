/*
 * Turns raw SQL into ParsedSql records and registers the statement text with a text agent by hash.
 * When normalization is on, EscapeLiteralDbSQL rewrites the text and supplies the parameters, and
 * the result is cached under the raw string's hashCode. escapeLiteral uses int hashes with
 * DataTextAgent, and escapeLiteralV2 uses 64-bit hashes with DataTextAgentV2, each with its own
 * caches. resetText and resetTextV2 clear the matching caches together with that agent's SQL
 * store.
 */
package valvadex.dbx.trace;

import valvadex.dbx.Configure;
import valvadex.dbx.data.DataTextAgent;
import valvadex.dbx.data.DataTextAgentV2;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LongKeyLinkedMap;

public class TraceSQL {
	/**
	 * Keyed by the raw SQL's hashCode and used for statements whose rewritten text differs from
	 * the raw text, so a parameter string is kept.
	 */
	private static IntKeyLinkedMap<ParsedSql> checkedSql = new IntKeyLinkedMap<ParsedSql>(10001, (float) 1.0).setMax(1001);
	/**
	 * Keyed the same way, for statements whose rewrite gave back text with the same hashCode, so
	 * no parameters are stored.
	 */
	private static IntKeyLinkedMap<ParsedSql> nonLiteSql = new IntKeyLinkedMap<ParsedSql>(1007, (float) 1.0).setMax(10000);
	
	private static LongKeyLinkedMap<ParsedSql> checkedSqlV2 = new LongKeyLinkedMap<ParsedSql>(10001, (float) 1.0).setMax(1001);
	private static LongKeyLinkedMap<ParsedSql> nonLiteSqlV2 = new LongKeyLinkedMap<ParsedSql>(1007, (float) 1.0).setMax(10000);
	
	public static void resetText() {
		checkedSql.clear();
		nonLiteSql.clear();
        DataTextAgent.resetSql();
    }
	
	public static void resetTextV2() {
		checkedSqlV2.clear();
		nonLiteSqlV2.clear();
		DataTextAgentV2.resetSql();
	}

    static Configure conf = Configure.getInstance();

    public static ParsedSql escapeLiteral(String sql) {
        if (conf.trace_sql_normalize_enabled) {
			int sqlHash = sql.hashCode();

            // nonLiteSql is checked first and checkedSql second; a hit skips parsing and
            // re-registering the text.
            ParsedSql psql = nonLiteSql.get(sqlHash);
            if (psql != null) return psql;

            psql = checkedSql.get(sqlHash);
            if (psql != null) return psql;

            // new hashKey
            EscapeLiteralDbSQL els = new EscapeLiteralDbSQL(sql);
            els.process();

			String sql2 = els.getParsedSql();
			int hash = HashUtil.hash(sql2);
            DataTextAgent.SQL.add(hash, sql2);

			// Equal hashCodes mean the rewrite is treated as unchanged, so the entry keeps no
			// parameter and goes into nonLiteSql.
			if (sql2.hashCode() == sqlHash) {
                psql = new ParsedSql(els.sqlType, hash, null);
                nonLiteSql.put(sqlHash, psql);
            } else {
                psql = new ParsedSql(els.sqlType, hash, els.getParameter());
                checkedSql.put(sqlHash, psql);
            }
            return psql;
        } else {
			// With normalization off, the raw text is registered as it is, with type '*', and
			// nothing is cached, so each call makes a new ParsedSql.
			int hash = HashUtil.hash(sql);
            DataTextAgent.SQL.add(hash, sql);
            return new ParsedSql('*', hash, null);
        }
    }
	
	public static ParsedSql escapeLiteralV2(String sql) {
        if (conf.trace_sql_normalize_enabled) {
            // The int hashCode is widened to long, so the V2 caches use the same key values as V1
            // but are separate maps.
            long sqlHash = sql.hashCode();

            ParsedSql psql = nonLiteSqlV2.get(sqlHash);
            if (psql != null) return psql;

            psql = checkedSqlV2.get(sqlHash);
            if (psql != null) return psql;

            // new hashKey
            EscapeLiteralDbSQL els = new EscapeLiteralDbSQL(sql);
            els.process();

            String sql2 = els.getParsedSql();
            // The text is stored under a 64-bit HashUtil.hash64 value, while the cache key stays
            // the 32-bit hashCode.
            long hash = HashUtil.hash64(sql2);
            DataTextAgentV2.SQL.add(hash, sql2);

            if (sql2.hashCode() == sqlHash) {
                psql = new ParsedSql(els.sqlType, hash, null);
                nonLiteSqlV2.put(sqlHash, psql);
            } else {
                psql = new ParsedSql(els.sqlType, hash, els.getParameter());
                checkedSqlV2.put(sqlHash, psql);
            }
            return psql;
        } else {
            // As in escapeLiteral, no cache is used here and the raw text is added under its
            // 64-bit hash.
            long hash = HashUtil.hash64(sql);
            DataTextAgentV2.SQL.add(hash, sql);
            return new ParsedSql('*', hash, null);
        }
    }

}
