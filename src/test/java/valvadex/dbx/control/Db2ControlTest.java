/*
 * Checks Db2's parameter request (202) and its session kill (210), with a RowsConnection answering
 * each statement by a fragment of its SQL. The kill must carry the key saved to paramkey.txt,
 * which ParamSecurity.reload reads. Its effect is checked by finding the FORCE APPLICATION command
 * among the statements run.
 */
package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static valvadex.dbx.control.OraControlTest.ask;
import static valvadex.dbx.control.OraControlTest.r;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;

import org.junit.Test;

import valvadex.dbx.ParamSecurity;
import valvadex.dbx.counter.task.db2.Db2Info;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.util.FileUtil;

/**
 * Db2's control requests through ControlHandler as Receiver hands them on, answered from rows
 * the test makes: its parameters and a kill.
 */
public class Db2ControlTest {

	@Test(timeout = 60000)
	public void db2Requests() throws Exception {
		File home = OraRows.behindTheCheck("dbms=db2", "db=db2db", "db_ip=127.0.0.1", "db_port=1", "db_user=u",
				"db_pwd=pw", "db_max_conn=8", "net_send_queue1_size=4096");
		FileUtil.save(new File(home, "paramkey.txt"), "K1LL3R".getBytes());
		ParamSecurity.reload();
		RowsConnection db = new RowsConnection();
		db.on("from SYSIBMADM.ENV_INST_INFO", table("i,s", r("db2inst1", "DB2 v11.5.9.0")));
		db.on("select name, value from SYSIBMADM.DBCFG", table("name,value", r("pagesize", "8192"),
				r("logfilsiz", "1024")));
		db.pool("db2db", 4);
		QueuedPacks.start(5000);
		Db2Info.Init();
		long t = System.currentTimeMillis();

		// Parameters come from the DBCFG name and value rows, keyed by name.
		assertEquals("1024", ask(202, t).getText("logfilsiz"));
		assertEquals("OK", ask(210, t, "application_handle", 301, "paramkey", "K1LL3R").getText("result"));
		// The application handle from the request ends up inside the ADMIN_CMD text.
		assertEquals(1, db.ran("ADMIN_CMD('FORCE APPLICATION (301)')").size());
	}
}
