package valvadex.dbx.counter.task.cubrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.dao.RowsConnection.table;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.task.oracle.OraRows;
import valvadex.dbx.dao.RowsConnection;
import valvadex.dbx.net.QueuedPacks;
import valvadex.dbx.os.RecvOSInfo;
import valvadex.lang.pack.TagCountPack;

/**
 * CUBRID's table sizes, at tables_hour: CubTables lists the user tables through JDBC (rows the test
 * makes) and hands them to the CUBRID OS agent (xcub) through RecvOSInfo; the test, in xcub's place
 * on UDP, answers with each table's pages and rows, which become db_tables packs.
 */
public class CubTablesTest {

	@Test(timeout = 60000)
	public void tablesGoToTheOsAgentAndTheirSizesComeBack() throws Exception {
		DatagramSocket xcub = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		DatagramSocket free = new DatagramSocket(0);
		int port = free.getLocalPort();
		free.close();
		File home = Files.createTempDirectory("valvadex-cub").toFile();
		OraRows.behindTheCheck(home, "cub", 2002, "dbms=cubrid", "db=demodb", "db_ip=127.0.0.1", "db_port=1", "db_user=dba",
				"db_pwd=", "tables_hour=" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY), "tables_min_row=100",
				"db_max_conn=4",
				"net_send_queue1_size=4096");
		new RowsConnection().on("from db_class", table("owner_name,class_name", r("PUBLIC", "athlete"), r("DBA", "game")))
				.pool("demodb", 2);
		QueuedPacks packs = QueuedPacks.start(5000);
		RecvOSInfo.getInstance(port, "127.0.0.1", 0x10, 2002); // xcub on, as AgentBoot.init sets it
		CubInfo.version = 110201;
		// xcub's ping makes its address known; the receiver starts after two seconds
		byte[] ping = { 'C', 'B', 'P', 'N', 0, 0, 0, 0 };
		for (int i = 0; i < 15; i++, Thread.sleep(200))
			xcub.send(new DatagramPacket(ping, ping.length, InetAddress.getByName("127.0.0.1"), port));

		new CubTables().process(System.currentTimeMillis());

		DatagramPacket request = new DatagramPacket(new byte[4096], 4096);
		xcub.setSoTimeout(5000);
		xcub.receive(request);
		byte[] b = request.getData();
		assertEquals("TABL", new String(b, 0, 4, "ASCII"));
		assertEquals("count", 2, b[6]);
		assertEquals("tables_min_row", 100, b[8]);
		assertEquals("PUBLIC.athlete,DBA.game,", new String(b, 12, request.getLength() - 12, "ASCII"));

		byte[] sizes = { 'C', 'B', 'T', 'B', 0, 0, 2, 0, 7, 'a', 't', 'h', 'l', 'e', 't', 'e', (byte) 0x40, 0x0d, 0x03, 0, 50, 0,
				0, 0, 4, 'g', 'a', 'm', 'e', 10, 0, 0, 0, (byte) 0xe8, 3, 0, 0 };
		xcub.send(new DatagramPacket(sizes, sizes.length, InetAddress.getByName("127.0.0.1"), port));
		assertTrue(packs.await("db_tables", 3, 10000));
		List<TagCountPack> tables = packs.tagged("db_tables");
		assertEquals("athlete", tables.get(0).get("table").toString());
		assertEquals("200000 pages of 16 KiB", 200000L * 16384, tables.get(0).getLong("data"));
		assertEquals(50, tables.get(0).getLong("rows"));
		assertEquals("the sum", 200010L * 16384, tables.get(2).getLong("data"));
		assertEquals(1050, tables.get(2).getLong("rows"));
		xcub.close();
	}

	static Object[] r(Object... values) {
		return values;
	}
}
