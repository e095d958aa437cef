/*
 * Writes a telvirel conf behind the licence check, saves a paramkey and reloads ParamSecurity. A
 * RowsConnection answers the version and property queries and is pooled for altidb, then the
 * packet queue and AltiInfo are started. Request 202 must return MAX_CLIENT from the property
 * rows. Request 210 with session id 7 and the matching paramkey must answer OK and run the session
 * close statement exactly once.
 */
package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static valvadex.dbx.control.OraControlTest.ask;
import static valvadex.dbx.control.OraControlTest.r;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;

import org.junit.Test;

import valvadex.dbx.ParamSecurity;
import valvadex.dbx.counter.task.telvirel.AltiInfo;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.util.FileUtil;

/**
 * Telvirel's control requests through ControlHandler as Receiver hands them on, answered from rows
 * the test makes: its parameters and a kill.
 */
public class AltiControlTest {

	@Test(timeout = 60000)
	public void telvirelRequests() throws Exception {
		File home = OraRows.behindTheCheck("dbms=telvirel", "db=altidb", "db_ip=127.0.0.1", "db_port=1", "db_user=u",
				"db_pwd=pw", "db_max_conn=8", "net_send_queue1_size=4096");
		// The key file is written before ParamSecurity.reload, so the kill request's paramkey
		// matches it.
		FileUtil.save(new File(home, "paramkey.txt"), "K1LL3R".getBytes());
		ParamSecurity.reload();
		RowsConnection db = new RowsConnection();
		db.on("select product_version from v$version", table("v", r("7.1.0.1.2")));
		db.on("from v$property", table("name,value1", r("MAX_CLIENT", "1000"), r("QUERY_TIMEOUT", "600")));
		db.pool("altidb", 4);
		QueuedPacks.start(5000);
		AltiInfo.Init();
		long t = System.currentTimeMillis();

		assertEquals("1000", ask(202, t).getText("MAX_CLIENT"));
		assertEquals("OK", ask(210, t, "id", 7, "paramkey", "K1LL3R").getText("result"));
		assertEquals(1, db.ran("alter database mydb session close 7").size());
	}
}
