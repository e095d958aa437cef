package valvadex.dbx.control;

import static org.junit.Assert.assertEquals;
import static valvadex.dbx.control.OraControlTest.ask;
import static valvadex.dbx.control.OraControlTest.r;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

import valvadex.dbx.ParamSecurity;
import valvadex.dbx.counter.task.cubrid.CubInfo;
import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;

/**
 * CUBRID's control requests through ControlHandler as Receiver hands them on: object information
 * from rows the test makes; a kill, which goes to the manager's HTTPS API, with no manager there.
 */
public class CubControlTest {

	@Test(timeout = 60000)
	public void cubridRequests() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int closed = free.getLocalPort();
		free.close();
		File home = OraRows.behindTheCheck("dbms=cubrid", "db=demodb", "db_ip=127.0.0.1", "db_port=1", "db_user=dba",
				"db_pwd=pw", "cms_port=" + closed, "cms_user=admin", "cms_pwd=secret", "db_max_conn=8",
				"net_send_queue1_size=4096");
		FileUtil.save(new File(home, "paramkey.txt"), "K1LL3R".getBytes());
		ParamSecurity.reload();
		RowsConnection db = new RowsConnection();
		db.on("select database()", table("db", r("demodb@localhost")));
		db.on("FROM db_class db LEFT JOIN _db_class", table("class_name,owner_name,class_type,is_system_class,"
				+ "partitioned,is_reuse_oid_class,collation,comment,hasindex",
				r("orders", "DBA", "CLASS", "NO", "NO", "YES", "utf8_bin", null, true)));
		db.on("from db_index i join db_index_key k", table("index_name,is_unique,is_reverse,key_count,is_primary_key,"
				+ "is_foreign_key,filter_expression,have_function,comment,key_attr_name,asc_desc",
				r("pk_orders_id", "YES", "NO", 1, "YES", "NO", null, "NO", null, "id", "ASC")));
		db.on("select * from db_attribute", table("attr_name,class_name,attr_type,def_order,from_class_name,"
				+ "from_attr_name,data_type,prec,scale,charset,collation,domain_class_name,default_value,is_nullable,"
				+ "comment", r("id", "orders", "INSTANCE", 0, null, null, "INTEGER", 10, 0, "iso88591", "iso88591_bin",
				null, null, "NO", null)));
		db.pool("demodb", 4);
		QueuedPacks.start(5000);
		CubInfo.Init();
		long t = System.currentTimeMillis();

		// owner.table: the owner is bound after the class name; a table with indexes lists them
		MapValue object = ask(225, t, "object", "dba.orders");
		assertEquals("[utf8_bin]", ((MapValue) object.get("Table Info")).getList("collation").toString());
		assertEquals("[INTEGER]", ((MapValue) object.get("Column Info")).getList("data_type").toString());
		assertEquals("[pk_orders_id]", ((MapValue) object.get("Index List")).getList("index_name").toString());
		assertEquals("[orders, dba]", db.ran("from db_index i").get(0).params.toString());

		// the manager does not answer: the kill is reported failed, not done
		assertEquals("FAIL", ask(210, t, "tranindex", 3, "paramkey", "K1LL3R").getText("result"));
	}
}
