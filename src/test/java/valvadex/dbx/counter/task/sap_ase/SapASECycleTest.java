/*
 * Runs the SAP ASE counter job end to end through CountCollector and checks the packs it queues.
 * OraRows.behindTheCheck writes the config and passes the licence check. The db.on rules match SQL
 * text fragments to canned tables, and db.pool registers the connection.
 * CountCollector.getInstance then starts the cycles while QueuedPacks collects their output. Where
 * a rule gives two tables, the test expects the first cycle to read the first and later cycles the
 * second, so cumulative counters in the second pack are differences between the two.
 */
package valvadex.dbx.counter.task.sap_ase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.HashUtil;

/**
 * The SAP ASE job through CountCollector as AgentBoot.init joins it, on rows the test makes: the
 * counters grow between two cycles, and spid 51 runs an UPDATE blocked by spid 52.
 */
public class SapASECycleTest {

	/**
	 * Builds one row from its arguments.
	 */
	static Object[] r(Object... v) {
		return v;
	}

	/**
	 * The session query's columns; each row below names only some of them by name, and the rest
	 * stay unset.
	 */
	static final String SESSION_COLUMNS = "SPID,KPID,FamilyID,BatchID,DBName,WaitEventID,BlockingSPID,EngineNumber,Login,"
			+ "Application,Command,ClientHost,ClientIP,ClientOSPID,PlansAltered,PlanID,runtime,StartTime,SQLText";

	@Test(timeout = 60000)
	public void countersAndSessionsOverTwoCycles() throws Exception {
		OraRows.behindTheCheck("ase", 2002, "dbms=sap_ase", "db=master", "db_ip=127.0.0.1", "db_port=1", "db_user=sa",
				"db_pwd=pw", "_counter_interval_force=1000", "db_max_conn=8", "net_send_queue1_size=4096", "sap_ase_opt=1");
		RowsConnection db = new RowsConnection();
		db.on("@@version", table("v", r("Adaptive Server Enterprise/16.0.3/EBF 12345/P/x86_64/Linux")));
		db.on("name from master..sysdatabases", table("name", r("master"), r("pubs")));
		db.on("@@max_connections", table("c", r(100)));
		// Connections goes from 12 to 14, and the second pack expects total_sessions 14: the value
		// is sent as read, not as a delta.
		db.on("from master..monState", table("Connections", r(12)), table("Connections", r(14)));
		// Expected deltas in the second pack: Reads 1100 - 1000 = 100, Writes 540 - 500 = 40,
		// IOTime 90 - 70 = 20.
		db.on("From master..monDeviceIO", table("r,w,t", r(1000, 500, 70)), table("r,w,t", r(1100, 540, 90)));
		// BytesReceived is expected to be 600, the change of the fourth column from 4000 to 4600.
		db.on("From master..monNetworkIO", table("a,b,c,d", r(10, 20, 3000, 4000)), table("a,b,c,d", r(15, 26, 3500, 4600)));
		// Maps wait event 150 to the text that the session pack shows as its WaitEvent.
		db.on("from master..monWaitEventInfo", table("WaitEventID,Description", r(0, "none"), r(150, "waiting for a lock")));
		// spid 51 is blocked by spid 52, which the lock pack must report as the holder.
		db.on("BlockingSPID from master..monProcess where BlockingSPID > 0", table("SPID,BlockingSPID", r(51, 52)));
		// The one session: an UPDATE running for 12, expected to count as both active and long
		// running.
		db.on("from master..monProcess A", table(SESSION_COLUMNS)
				.row("SPID", 51, "KPID", 9001, "BatchID", 3, "DBName", "pubs", "WaitEventID", 150, "BlockingSPID", 52,
						"Login", "app", "Application", "billing", "Command", "UPDATE", "ClientHost", "app01", "runtime", 12,
						"SQLText", "update titles set price = price * 2 where title_id = 'BU1032'"));
		db.pool("master", 6);
		QueuedPacks packs = QueuedPacks.start(5000);

		CountCollector.getInstance();

		assertTrue(packs.await("db_sap_ase_active_session", 2, 15000));
		assertTrue(packs.await("db_sap_ase_counter", 6, 15000));
		List<TagCountPack> counters = forDb(packs.tagged("db_sap_ase_counter"), "");
		assertTrue(counters.size() >= 2);
		TagCountPack first = counters.get(0), second = counters.get(1);
		// The first cycle has no earlier reading, so each delta starts at 0.
		assertEquals(0, first.getLong("Reads"));
		assertEquals(100, second.getLong("Reads"));
		assertEquals(40, second.getLong("Writes"));
		assertEquals(20, second.getLong("IOTime"));
		assertEquals(600, second.getLong("BytesReceived"));
		assertEquals(14, second.getLong("total_sessions"));
		assertEquals(1, second.getLong("active_sessions"));
		assertEquals(1, second.getLong("long_running_sessions"));
		// Per-database counter packs are sent as well, tagged with pubs.
		assertTrue(forDb(packs.tagged("db_sap_ase_counter"), "pubs").size() >= 2);

		// The second cycle's session pack; each column is a list with one entry per session.
		TagCountPack sessions = packs.tagged("db_sap_ase_active_session").get(1);
		assertEquals("[51]", sessions.get("SPID").toString());
		assertEquals("[waiting for a lock]", sessions.get("WaitEvent").toString());
		assertEquals("[UPDATE]", sessions.get("Command").toString());
		TagCountPack lock = packs.tagged("db_sap_ase_lockinfo").get(0);
		assertEquals("[52]", lock.get("holder_spid").toString());
		// the statement's text is sent by its hash with the literals taken out
		assertEquals("[" + HashUtil.hash64("update titles set price = price * ? where title_id = ?") + "]",
				sessions.get("query_hash").toString());
		// The literals 2 and 'BU1032' are kept in the order they appear in the statement, and the
		// string keeps its quotes.
		assertEquals("[2,'BU1032']", sessions.get("query_param").toString());
	}

	/**
	 * Keeps only the packs whose dbName tag equals db, in the order they were captured.
	 */
	static List<TagCountPack> forDb(List<TagCountPack> all, String db) {
		List<TagCountPack> out = new java.util.ArrayList<TagCountPack>();
		for (TagCountPack p : all)
			if (db.equals(p.getTagString("dbName")))
				out.add(p);
		return out;
	}
}
