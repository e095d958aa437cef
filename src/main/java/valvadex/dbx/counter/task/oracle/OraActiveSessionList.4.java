package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbSqlStatPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.util.HashUtil;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

public class OraActiveSessionList implements IDBCounterTask {

	public static class SqlStat {
		int nElapse = 0;
		int nWait = 0;
		int nMax = 0;
		int nExec = 0;
		HashSet<String> sql_ids = new HashSet<String>();
		String sql_id = "";
		long stat1 = 0;
		long stat2 = 0;
		long stat3 = 0;
		long stat4 = 0;
		long stat5 = 0;

		SqlStat() {
		}
	}

	private static Map<SqlStatSSHKey, SqlStat> sshKeyMap = new HashMap<>();

	public static class SqlStats {
		private IntKeyLinkedMap<SqlStat> sqlStatMap = new IntKeyLinkedMap<SqlStat>(10001, 1.0f).setMax(1001);
	}

	private static StringKeyLinkedMap<SqlStats> sqlStatsMap = OraActiveSessionList.sqlStatsMap0;

	private static int ndebugsqlstatcnt = 0;
	private static int first = 0;

	/**
	 * Adds one sample to the entry for sqlHash under tag+keyName. The tag char is the first char
	 * of the key, which send matches on and strips again.
	 */
	private static void sqlStatSum(char tag, String keyName, int sqlHash, String sql_id, int nInterval, int runTime,
								   boolean bWait, boolean bExec, long delta1, long delta2, long delta3, long delta4, long delta5) {

		SqlStats sqlStats = sqlStatsMap.intern(tag + keyName);

		SqlStat sqlStat = sqlStats.sqlStatMap.get(sqlHash);
		if (sqlStat == null) {
			sqlStat = new SqlStat();
			sqlStats.sqlStatMap.put(sqlHash, sqlStat);
		}

		sqlStat.sql_ids.add(sql_id);
		// Elapsed, max and wait only move for a positive interval. An execution and the deltas
		// still count when the interval is zero.
		if (nInterval > 0) {
			sqlStat.nElapse += nInterval;
			if (sqlStat.nMax < runTime)
				sqlStat.nMax = runTime;
			if (bWait)
				sqlStat.nWait += nInterval;
		}

		if (bExec)
			sqlStat.nExec++;

		sqlStat.stat1 += delta1;
		sqlStat.stat2 += delta2;
		sqlStat.stat3 += delta3;
		sqlStat.stat4 += delta4;
		sqlStat.stat5 += delta5;
	}

	/**
	 * Same accumulation as sqlStatSum, but keyed by the SQL hash, the hashed session attributes
	 * and the plan hash, for the tag-count pack.
	 */
	private static void sqlStatSum_TC(long sql_hash_value, String db1, String schemaname1, String machine1,
									  String program1, String module1, String osuser1, float nInterval,
									  int runTime, // elapsed_max
									  boolean bWait, boolean bExec, long delta1, long delta2, long delta3, long delta4,
									  long delta5, String sql_id1, long plan_hash_value) {
		//hashtable + tag counter
		int db = HashUtil.hash(db1);
		int schemaname = HashUtil.hash(schemaname1);
		int machine = HashUtil.hash(machine1);
		int program = HashUtil.hash(program1);
		int module = HashUtil.hash(module1);
		int osuser = HashUtil.hash(osuser1);

		SqlStatSSHKey sshKey = new SqlStatSSHKey(sql_hash_value, db, schemaname, machine, program, module, osuser,
				plan_hash_value);
		SqlStat sqlStat = sshKeyMap.get(sshKey);

		if (sqlStat == null) {
			sqlStat = new SqlStat();
			sshKeyMap.put(sshKey, sqlStat);
		}
		// nInterval is a float added to int fields. Each compound assignment narrows back to int,
		// so fractions are dropped per call: 1.5 added twice from 0 gives 2, not 3.
		if (nInterval > 0.0f) {
			sqlStat.nElapse += nInterval;
			if (sqlStat.nMax < runTime)
				sqlStat.nMax = runTime;
			if (bWait)
				sqlStat.nWait += nInterval;
		}

		if (bExec)
			sqlStat.nExec++;
		sqlStat.stat1 += delta1;
		sqlStat.stat2 += delta2;
		sqlStat.stat3 += delta3;
		sqlStat.stat4 += delta4;
		sqlStat.stat5 += delta5;
		// Unlike sql_ids in sqlStatSum, only the latest sql_id is kept for this key.
		sqlStat.sql_id = sql_id1;

		{
			// Registers each hash with its text so the numeric values sent in send_TC can be
			// resolved back to names.
			DataTextAgent.DB_SQLSTAT_NAME.add(db, db1);
			DataTextAgent.DB_SQLSTAT_NAME.add(schemaname, schemaname1);
			DataTextAgent.DB_SQLSTAT_NAME.add(machine, machine1);
			DataTextAgent.DB_SQLSTAT_NAME.add(program, program1);
			DataTextAgent.DB_SQLSTAT_NAME.add(module, module1);
			DataTextAgent.DB_SQLSTAT_NAME.add(osuser, osuser1);

		}
	}

	/**
	 * Sends every key whose first char equals tag2, named without that char. Each such key must
	 * already be in sqlStatsMap, or sqlStats is null here.
	 */
	protected void send(String keyNames[], short tag1, char tag2, long time1) {
		DbSqlStatPack p = new DbSqlStatPack();
		p.tag = tag1;
		for (int i = 0; i < keyNames.length; i++) {
			if (keyNames[i].charAt(0) == tag2) {
				SqlStats sqlStats = sqlStatsMap.get(keyNames[i]);
				p.put(keyNames[i].substring(1), toList(sqlStats.sqlStatMap));
			}
		}
		p.time = time1;
		DataPackSender.send(p);
	}

	/**
	 * Builds one row per key of sshKeyMap. The map is not cleared here, so totals keep growing
	 * from send to send.
	 */
	protected void send_TC(long time1) {
		ListValue sql_hash_list = new ListValue();
		ListValue sql_elapse_list = new ListValue();
		ListValue sql_elapse_wait_list = new ListValue();
		ListValue sql_elapse_max_list = new ListValue();
		ListValue sql_execute_cnt_list = new ListValue();
		ListValue db_list = new ListValue();
		ListValue schemaname_list = new ListValue();
		ListValue machine_list = new ListValue();
		ListValue program_list = new ListValue();
		ListValue module_list = new ListValue();
		ListValue osuser_list = new ListValue();
		ListValue session_logical_reads_list = new ListValue();
		ListValue physical_reads_list = new ListValue();
		ListValue parse_count_hard_list = new ListValue();
		ListValue parse_count_total_list = new ListValue();
		ListValue db_block_changes_list = new ListValue();
		ListValue sql_id_list =new ListValue();
		ListValue sql_hash_value_list = new ListValue();
		ListValue plan_hash_value_list = new ListValue();
		ListValue id_list = new ListValue();


		TagCountPack tc = new TagCountPack();
		tc.time = time1;
		tc.category = "db_oracle_sqlstat";
		tc.putTag("oname", DbInfo.oname);
		tc.putTag("!rectype", (long) 2);

		// Every list gets exactly one add per key in this loop, so index i in each list describes
		// the same key. Keep any new column in step.
		Iterator<SqlStatSSHKey> keys = sshKeyMap.keySet().iterator();
		while (keys.hasNext()) {
			SqlStatSSHKey sshKey = keys.next();
			// The row id is the key's hashCode, so two keys with equal hashCodes share an id.
			int id = sshKey.hashCode();

			id_list.add(id);
			sql_hash_list.add(sshKey.sqlHash);
			db_list.add(sshKey.db);
			schemaname_list.add(sshKey.schemaname);
			machine_list.add(sshKey.machine);
			program_list.add(sshKey.program);
			module_list.add(sshKey.module);
			osuser_list.add(sshKey.osuser);
			plan_hash_value_list.add(sshKey.plan_hash_value);
			// Both sql_hash and sql_hash_value carry sshKey.sqlHash.
			sql_hash_value_list.add(sshKey.sqlHash);

			SqlStat sqlstat = sshKeyMap.get(sshKey);

			sql_id_list.add(sqlstat.sql_id);
			sql_elapse_list.add(sqlstat.nElapse);
			sql_elapse_wait_list.add(sqlstat.nWait);
			sql_elapse_max_list.add(sqlstat.nMax);
			sql_execute_cnt_list.add(sqlstat.nExec);
			session_logical_reads_list.add(sqlstat.stat1);
			physical_reads_list.add(sqlstat.stat2);
			parse_count_hard_list.add(sqlstat.stat3);
			parse_count_total_list.add(sqlstat.stat4);
			db_block_changes_list.add(sqlstat.stat5);
			ndebugsqlstatcnt++;
		}

		tc.put("@id", id_list);
		tc.put("sql_hash", sql_hash_list);
		tc.put("elapsed_time", sql_elapse_list);
		tc.put("elapsed_max", sql_elapse_max_list);
		tc.put("elapsed_wait", sql_elapse_wait_list);
		tc.put("execute_count", sql_execute_cnt_list);
		tc.put("db", db_list);
		tc.put("schemaname", schemaname_list);
		tc.put("machine", machine_list);
		tc.put("program", program_list);
		tc.put("module", module_list);
		tc.put("osuser", osuser_list);
		tc.put("session logical reads", session_logical_reads_list);
		tc.put("physical reads", physical_reads_list);
		tc.put("parse count (hard)", parse_count_hard_list);
		tc.put("parse count (total)", parse_count_total_list);
		tc.put("db block changes", db_block_changes_list);
		tc.put("sql_id", sql_id_list);
		tc.put("plan_hash_value", plan_hash_value_list);
		tc.put("sql_hash_value", sql_hash_value_list);

		DataPackSender.send(tc);

	}

	private IntKeyLinkedMap<IntMapValue> toList(IntKeyLinkedMap<SqlStat> rec) {
		IntKeyLinkedMap<IntMapValue> out = new IntKeyLinkedMap<IntMapValue>();
		IntEnumer en = rec.keys();
		Configure conf = Configure.getInstance();
		while (en.hasMoreElements()) {
			int sqlHash = en.nextInt();
			SqlStat stat = rec.get(sqlHash);
			IntMapValue r = new IntMapValue();
			String sqlid = "";

			final char comma = ',';
			boolean first = true;
			// The sql_ids are joined only when use_oraid is set, otherwise the id stays empty. For
			// {"a","b"} this gives "a,b", in HashSet order.
			if (conf.use_oraid) {
				for (String sql_id : stat.sql_ids) {
					if (first) {
						sqlid = sql_id;
						first = false;
					} else
						sqlid += String.format("%c%s", comma, sql_id);
				}
			}
			r.put(DbSqlStatPack.Oracle.sql_id, sqlid);
			r.put(DbSqlStatPack.Oracle.sqlHash, sqlHash);
			r.put(DbSqlStatPack.Oracle.sql_elapse, stat.nElapse);
			r.put(DbSqlStatPack.Oracle.sql_elapse_wait, stat.nWait);
			r.put(DbSqlStatPack.Oracle.sql_elapse_max, stat.nMax);
			r.put(DbSqlStatPack.Oracle.sql_execute_cnt, stat.nExec);
			r.put(DbSqlStatPack.Oracle.stat1, stat.stat1);
			r.put(DbSqlStatPack.Oracle.stat2, stat.stat2);
			r.put(DbSqlStatPack.Oracle.stat3, stat.stat3);
			r.put(DbSqlStatPack.Oracle.stat4, stat.stat4);
			r.put(DbSqlStatPack.Oracle.stat5, stat.stat5);

			out.put(sqlHash, r);
		}

		return out;
	}




	static String prevSqlId = "";
	static String sqlFull = "";

	/**
	 * Logs the full text of each listed sql_id, joined from its pieces. prevSqlId and sqlFull are
	 * static and not reset on entry, so text left from an earlier call is carried over.
	 */
	public static void getFullSqlText() {
		String sqlFullText1 = "select sid,s.sql_id,program,type,q.piece,q.sql_text\n"
				+ "from v$session s\n" + "  left outer join v$sqltext_with_newlines q on s.sql_id=q.sql_id\n"
				+ "where type = 'USER'\n" + "order by sql_id, piece";

		String sqlFullText = "select sql_id, piece, sql_text from v$sqltext_with_newlines\n"
				+ "where sql_id in ('47ahg39wg9585', '54qb6k9mf4n99', '5d69fjcpvwhm5', '5d69fjcpvwhm5','9xn1nukt0jcw7')\n"
				+ "order by sql_id, piece";

		DaoProxy.read1(sqlFullText, new H2<String, ResultSet>() {

			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String sql_id = rs.getString("sql_id");
				// A null sql_id is treated as "", so such rows are grouped under an empty id.
				if (sql_id == null)
					sql_id = "";
				rs.getInt("piece");
				String sql_text = rs.getString("sql_text");
				if (sql_text == null)
					sql_text = "";

				// pieces of one statement arrive in order; print it when the sql_id changes
				if (!prevSqlId.equals(sql_id)) {
					if (!sqlFull.isEmpty()) {
						Logger.sysout(prevSqlId + " : " + sqlFull);
						sqlFull = "";
					}
					prevSqlId = sql_id;
				}

				sqlFull += sql_text;
			}
		});

		// The last statement has no following sql_id change, so it is printed here.
		if (!sqlFull.isEmpty()) {
			Logger.sysout(prevSqlId + " : " + sqlFull);
		}
	}
}
