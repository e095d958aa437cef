/*
 * Sends sap_ase control requests through OraControlTest.ask to a RowsConnection that answers
 * scripted queries. The home gets a known param key, ParamSecurity reloads it, a pool is
 * registered as sap_asedb, and SapASEInfo.Init runs before any request. Request 202 returns
 * parameters by name, and 210 kills SPID 51 when given the matching key.
 */
package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static valvadex.dbx.control.OraControlTest.ask;
import static valvadex.dbx.control.OraControlTest.r;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;

import org.junit.Test;

import valvadex.dbx.ParamSecurity;
import valvadex.dbx.counter.task.sap_ase.SapASEInfo;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.util.FileUtil;

/**
 * SAP ASE's control requests through ControlHandler as Receiver hands them on, answered from rows
 * the test makes: its parameters and a kill.
 */
public class SapControlTest {

	@Test(timeout = 60000)
	public void sapAseRequests() throws Exception {
		File home = OraRows.behindTheCheck("dbms=sap_ase", "db=sap_asedb", "db_ip=127.0.0.1", "db_port=1", "db_user=u",
				"db_pwd=pw", "db_max_conn=8", "net_send_queue1_size=4096");
		// Saved before reload, so the kill below is checked against this key.
		FileUtil.save(new File(home, "paramkey.txt"), "K1LL3R".getBytes());
		ParamSecurity.reload();
		RowsConnection db = new RowsConnection();
		db.on("@@version", table("v", r("Adaptive Server Enterprise/16.0.3/EBF 12345/P/x86_64/Linux")));
		// The query carrying the marker ValvaDex10C#1 is answered with the parameter list as
		// name,value rows.
		db.on("ValvaDex10C#1", table("name,value", r("number of user connections", 100), r("max memory", 262144)));
		db.pool("sap_asedb", 4);
		QueuedPacks.start(5000);
		SapASEInfo.Init();
		long t = System.currentTimeMillis();

		assertEquals("262144", ask(202, t).getText("max memory"));
		assertEquals("OK", ask(210, t, "SPID", 51, "paramkey", "K1LL3R").getText("result"));
		// The kill must reach the database exactly once, with its marker comment in the statement
		// text.
		assertEquals(1, db.ran("kill /* ValvaDex10C#2 */ 51").size());
	}
}
