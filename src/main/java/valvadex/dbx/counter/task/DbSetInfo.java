/*
 * sendDbSetInfo runs once per call. It copies the node state and the replication and cluster names
 * from per-database-type statics, and forces the state to 0 when connection errors pass the
 * configured count. It sends a db_set_info pack at each interval boundary or whenever the node
 * state changes. Sending starts only after a replication or cluster name becomes known.
 */
package valvadex.dbx.counter.task;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.cubrid.CubActiveSessionList;
import valvadex.dbx.counter.task.mongo.MongoDBStat;
import valvadex.dbx.counter.task.mysql.MyActiveSessionList;
import valvadex.dbx.counter.task.oracle.OraInfo;
import valvadex.dbx.counter.task.postgres.PgActiveSessionList;
import valvadex.dbx.counter.task.redis.RedDBStat;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.dbx.dao.RedisConnection;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;

public class DbSetInfo  {
	private long last_dbsetcheck = 0;
	private long last_dbsettime = 0;
	private boolean doshot;
	private int interval = 3600 * 1000;
	private boolean debugbeginend = false;
	private boolean debugtiming = false;
	private int debugtimingperiod = 0;
	private String replication_name = "";
	private String rac_name = "";
	private String cluster_name = "";
	private int node_state = -10;
	private int prev_node_state = -10;
	/**
	 * This field is static but is set by every constructor, so the last instance built sets the
	 * limit for all instances.
	 */
	private static int connection_fail_count;
	private boolean sendDbSetInfo = false;
	private int node_id = 1;

	public DbSetInfo() {
		Configure conf = Configure.getInstance();
		debugbeginend = ((conf.debug & Configure.debugBeginEnd) != 0);
		replication_name = conf.replication_name;
		cluster_name = conf.cluster_name;
		rac_name = conf.rac_name;
		// The value is configured in seconds, 3600 by default, and is stored in ms.
		interval = conf.getInt("db_set_interval", 3600) * 1000;
		connection_fail_count = conf.conn_fail_count;
	}

	public void sendDbSetInfo(long time) {

		/*
		 * Oracle RAC 이름을 replication_name으로 사용
		 */
		if (rac_name.isEmpty() && OraInfo.isRAC) {
			replication_name = OraInfo.rac_name;
		} // 위 조건문 종료

		if (DbInfo.dbType == DbInfo.DB_PG) { // postgresql case
			node_state = PgActiveSessionList.node_state;

		} else if (DbInfo.dbType == DbInfo.DB_MYSQL) { // mysql case
			node_state = MyActiveSessionList.node_state;

		} else if (DbInfo.dbType == DbInfo.DB_ORA && !replication_name.isEmpty()) { // oracle case
			// Oracle reports a fixed state only when a replication name exists from configuration
			// or RAC. The cluster name then mirrors that name.
			node_state = 3; // fix
			cluster_name = replication_name;
			
		} else if (DbInfo.dbType == DbInfo.DB_CUB) { // cubrid case
			node_state = CubActiveSessionList.node_state;

		} else if (DbInfo.dbType == DbInfo.DB_MONGO) { // mongodb case
			node_state = MongoDBStat.node_state;
			replication_name = MongoDBStat.replication_name;

		} else if (DbInfo.dbType == DbInfo.DB_REDIS && RedDBStat.db_set_info_init) { // redis case
			node_state = RedDBStat.node_state;
			replication_name = RedDBStat.replication_name;
			// A configured cluster name wins. Otherwise a non-zero hash is used as its decimal
			// string.
			if (null == cluster_name || cluster_name.isEmpty()) {
				if (0 != RedDBStat.cluster_name_hash) {
					cluster_name = Integer.toString(RedDBStat.cluster_name_hash);
				}
			}
		}

		if (!replication_name.equals("") || !cluster_name.equals("")) {
			// Once set, this flag is never cleared, so later empty names still send.
			sendDbSetInfo = true;
		}
		
		node_id = OraInfo.instanceNumber;
		// Either error count above the limit overrides the state with 0 (abnormal).
		if (ConnectionMaker.errCnt > connection_fail_count || RedisConnection.errCnt > connection_fail_count) {
			node_state = 0; // abnormal
		} // if(ConnectionMaker...

		doshot = false;
		// -10 means no state has been obtained yet. Database types with no branch above stay there
		// unless the error override applies, and nothing is sent.
		if (node_state != -10) {
			// Interval boundaries are checked at most once every 30 s.
			if (time - last_dbsetcheck > 30000) {
				last_dbsetcheck = time;
				if (time >= last_dbsettime) {
					// This moves the next send to the start of the next interval. For example,
					// with a 3600000 ms interval, time 7250000 gives 10800000.
					last_dbsettime = time / interval * interval + interval;
					doshot = true;
				}
			}


			if (sendDbSetInfo) {
				if (doshot) {
					if (debugbeginend)
						Logger.printlnf("WA916", "DB Set info begin");
					db_set_info(time);
				} else if ( prev_node_state != node_state ) {
					if (debugbeginend)
						Logger.printlnf("WA916", "DB Set info begin");
					db_set_info(time);
				}

				prev_node_state = node_state; // save current state
			} 	
		} // if (node_state != -10) {
	}
	private void db_set_info(long time) {
		TagCountPack tc_set = new TagCountPack();

	    /* DB Set Category 항목 */
		tc_set.time = time;
		tc_set.category = "db_set_info";

		
		/* 대분류 Category 태그들 */
		tc_set.putTag("_no_5m_hour_", "");
		tc_set.putTag("oname", DbInfo.oname);

		/* DB Set Category 태그들 */
		tc_set.putTag("replication_name", replication_name);
		tc_set.putTag("cluster_name", cluster_name);

		/* DB Set Counter 항목들 */
		tc_set.put("node_state", node_state);
		// node_id, taken from OraInfo.instanceNumber, is added for Oracle only.
		if (DbInfo.dbType == DbInfo.DB_ORA) {
			tc_set.put("node_id", node_id);
		}

		DataPackSender.send(tc_set);
	} // method
} // class
