/*
 * Reports one lock-wait counter for a PostgreSQL server. On each real-time collection it registers
 * the counter name and runs a query that pairs ungranted locks with granted locks held by other
 * backends. It stores the resulting count in the pack under the empty database name.
 */
package valvadex.dbx.counter.task.postgres;

import java.sql.ResultSet;

import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.HashUtil;

public class PgLockWaitCount implements IDBCounterTask {

	/**
	 * Joins each ungranted lock to granted locks on the same database and relation, or on the same
	 * transaction id, from a different pid. The count is of joined rows, not of distinct waiting
	 * sessions.
	 */
	static String sql = "SELECT /* ValvaDex2C#1 */ count(*) as lock_cnt FROM  pg_catalog.pg_locks as waiting\n" +
				"INNER JOIN pg_catalog.pg_locks as other ON (waiting.database=other.database\n" +
				"AND waiting.relation=other.relation)\n" +
				"OR waiting.transactionid=other.transactionid\n" +
				"LEFT JOIN pg_database aa on aa.oid=waiting.database or aa.oid=other.database\n" +
				"WHERE NOT waiting.granted\n" +
				"AND other.granted AND waiting.pid<>other.pid";

	
	/**
	 * The key is hashed from the same text that send passes as the display name, so the registered
	 * name always matches the key.
	 */
	int counterLockWaitCount = HashUtil.hash("lock wait count");
	@Override
	public void init() {
	}

	@Override
	public void process(TagCountPack p) {

	}

	@Override
	public void process(final DbRealCounterPack p) {
		
		// The name is registered on every collection, before the query runs.
		send(counterLockWaitCount, "lock wait count", null);
		DaoProxy.read1(sql,new H2<String,ResultSet>(){
			@Override
			public void process(String dummydbname,ResultSet rs) throws Exception {
				// The count goes under the empty database name, with no per-database split.
				p.put("",counterLockWaitCount,rs.getInt(1));
				Logger.sysout("lock count: "+rs.getInt(1));
			}
		});

		
	}
	/**
	 * Skips the unit table when unit is null, which is the case for the only caller here.
	 */
	private void send(int key, String name, String unit) {
			DataTextAgent.DB_COUNTER_NAME.add(key , name);
			if (unit != null)
				DataTextAgent.DB_COUNTER_UNIT.add(key , unit);
			
	}

	@Override
	public void process(final DbRealCounterPack p,TagCountPack[] tcList) {
	}
}
