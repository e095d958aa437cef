/*
 * Checks how RecvOSInfo reads the OS agent's packets, which peer it listens to, and how a round of
 * figures reaches the counter packs. Packets are built by hand: a 4-byte tag, a little-endian
 * short body length and a short row count, then the body. Most tests hand packets straight to
 * procData with a chosen time, and the last one sends them over loopback UDP. All tests share the
 * one receiver made in start and read results back through static state (RecvOSInfo.osPack,
 * DbInfo, ProcessInfoMap), so a value one test leaves can still be seen by the next.
 */
package valvadex.dbx.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.task.AdditionalTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.os.XosCounterPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

/** RecvOSInfo's packet rules, its peer check and the merge of the OS figures into the counter packs. */
public class RecvOSInfoRulesTest {
	static RecvOSInfo recv;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 lets the system pick a free UDP port; the socket is closed so that the
		// receiver can bind that port itself.
		DatagramSocket free = new DatagramSocket(0);
		port = free.getLocalPort();
		free.close();
		File home = Files.createTempDirectory("valvadex").toFile();
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		w.write("valvadex.server.host=127.0.0.1\ndbms=postgresql\nxos=127.0.0.1\nxos_port=" + port + "\n");
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		// reload reads the conf under the valvadex.home set just above, so the property must be
		// set first; the class stops here if reload returns false.
		assertTrue(Configure.getInstance().reload());
		SecurityMaster.getInstance().PCODE = 1;
		SecurityMaster.getInstance().OID = 11;
		SecurityMaster.getInstance().ONAME = "os-rules";
		// as AgentBoot.init: xos_cpu_iowait on (2), xos_mem_buffcache off, xos_opt 1 (8): figures go to CountCollector
		recv = RecvOSInfo.getInstance(port, "127.0.0.1", 2 | 8, 11);
	}

	static ByteBuffer body(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * The header is 8 bytes, so the tag must be exactly 4 bytes, followed by the body length and
	 * row count as little-endian shorts. Only the body's written bytes, up to its position, are
	 * copied, so for ints("CPU ", five values) the body is 20 bytes and the packet 28.
	 */
	static byte[] packet(String tag, int count, ByteBuffer body) {
		ByteBuffer p = body(8 + body.position()).put(tag.getBytes()).putShort((short) body.position()).putShort((short) count);
		return p.put(body.array(), 0, body.position()).array();
	}

	static byte[] ints(String tag, int... v) {
		ByteBuffer b = body(4 * v.length);
		for (int i : v)
			b.putInt(i);
		return packet(tag, v.length, b);
	}

	/**
	 * Writes a fixed-width, zero-padded field. The padding is counted in chars, so it matches
	 * bytes only for ASCII text, and text longer than size throws.
	 */
	static void text(ByteBuffer b, String s, int size) {
		b.put(s.getBytes()).put(new byte[size - s.length()]);
	}

	/**
	 * Skips the socket: the packet type is read at offset 0, and the round is stamped with the
	 * given time, which the later merges are matched against.
	 */
	static void feed(byte[] p, long time) {
		recv.procData(recv.getPacketType(p, 0), p, 0, time);
	}

	@Test
	public void oneRoundOfCountersIsMergedIntoTheCounterPacksOfItsTime() {
		long now = DateUtil.currentTime();
		// Figures are in hundredths of a per cent (1234 reads back as 12.34); the fourth value,
		// 8100, is idle, and the fifth is the core count, 4.
		feed(ints("CPU ", 1234, 566, 100, 8100, 4), now);
		// 8000 is the total and the seventh value, 2500, is the available memory; the 62 below is
		// 5000 of 8000, 62.5 per cent, cut to an int.
		feed(ints("MEM2", 8000, 2000, 5000, 1000, 4096, 4000, 2500), now);
		feed(ints("DISK", 10, 20480, 5, 4096), now);
		feed(ints("NET ", 1000, 10, 2000, 20), now);
		// The END packet has no rows; it closes the round before the merges below.
		feed(ints("END ", new int[0]), now);
		assertEquals(4, DbInfo.cpuCoresXos);

		AdditionalTask task = new AdditionalTask();
		DbRealCounterPack pw = new DbRealCounterPack();
		pw.time = now;
		task.process(pw);
		assertEquals(62, pw.getInt("", XosCounterPack.mem_xos)); // used / total
		assertEquals(20480, pw.getInt("", XosCounterPack.disk_read_bytes_xos));
		assertEquals(2000, pw.getInt("", XosCounterPack.net_send_bytes_xos));

		TagCountPack tc = new TagCountPack();
		tc.time = now + 1000;
		// One second after the round, the figures are still merged. 19.0 is 100 less the 81.00
		// idle, with the 1.00 iowait counted as busy because opt has bit 2 set.
		task.process(tc);
		assertEquals("19.0", String.valueOf(tc.get("cpu(xos)"))); // 100 % less idle, iowait counted busy
		assertEquals("12.34", String.valueOf(tc.get("cpu_user(xos)")));
		assertEquals("8000", String.valueOf(tc.get("mem_total(xos)")));
		assertEquals("2500", String.valueOf(tc.get("mem_available(xos)")));
		assertEquals("20", String.valueOf(tc.get("net_send_packets(xos)")));

		tc = new TagCountPack();
		tc.time = now + 20000; // no round for 20 s: the old figures are not merged
		task.process(tc);
		assertNull(tc.get("cpu(xos)"));
	}

	@Test
	public void processRowsFeedTheProcessMapAndDiskUsageMergesAsPerCentUsed() {
		long now = DateUtil.currentTime();
		// 57 bytes: ten ints (pid 4242; cpu 1500 fourth; rss 2048 seventh; pss 1024 eighth;
		// iowrite 9 tenth), then a state byte and a 16-byte name.
		ByteBuffer b = body(57);
		b.putInt(4242).putInt(26).putInt(300).putInt(1500).putInt(60).putInt(90000).putInt(2048).putInt(1024)
				.putInt(7).putInt(9).put((byte) 'S');
		text(b, "postgres", 16);
		feed(packet("PRC2", 1, b), now);
		b = body(40);
		// A 2-byte length of 32, then the 32-byte zero-padded command line; only these 34 of the
		// 40 allocated bytes are sent.
		b.putShort((short) 32).put("postgres: checkpointer\0\0\0\0\0\0\0\0\0\0".getBytes());
		feed(packet("PCMD", 1, b), now);
		ProcessInfoMap.ProcessInfo pi = ProcessInfoMap.get(4242);
		assertEquals(1500, pi.cpu);
		assertEquals(2048, pi.rss);
		assertEquals(1024, pi.pss);
		assertEquals(9, pi.iowrite);

		// One 632-byte row: two ints, eight fixed-width text fields (608 bytes) with the mount
		// point third, then two longs. The values 100 MiB and 25 MiB merge as 75 per cent used.
		b = body(632);
		b.putInt(30).putInt(1);
		text(b, "8:1", 16);
		text(b, "/", 128);
		text(b, "/data", 128);
		text(b, "rw,relatime", 64);
		text(b, "", 64);
		text(b, "ext4", 16);
		text(b, "/dev/sda1", 128);
		text(b, "rw", 64);
		b.putLong(100L << 20).putLong(25L << 20);
		feed(packet("DSKU", 1, b), now);
		DbRealCounterPack pw = new DbRealCounterPack();
		pw.time = now;
		// Disk usage is merged even from an empty XosCounterPack, keyed by the hash of the mount
		// point.
		RecvOSInfo.osPack2RealCounterPack(new XosCounterPack(), pw);
		assertEquals(75, pw.getInt("", HashUtil.hash("/data")));
		ListValue index = new ListValue();
		RecvOSInfo.getIndexlist(index);
		assertTrue(index.value.toString().contains("/data"));
	}

	/**
	 * /proc reports 0 total and 0 free; the timeout bounds the test in case handling that row
	 * never returns, and /data2 must still merge as 50 per cent.
	 */
	@Test(timeout = 30000)
	public void aMountOfNoSizeLeavesTheOthersMerged() {
		long now = DateUtil.currentTime();
		ByteBuffer b = body(2 * 632);
		for (String mount : new String[] { "/proc", "/data2" }) {
			b.putInt(31).putInt(1);
			text(b, "0:5", 16);
			text(b, "/", 128);
			text(b, mount, 128);
			text(b, "rw", 64);
			text(b, "", 64);
			text(b, "ext4", 16);
			text(b, "/dev/sdb1", 128);
			text(b, "rw", 64);
			b.putLong(mount.equals("/proc") ? 0 : 100L << 20).putLong(mount.equals("/proc") ? 0 : 50L << 20);
		}
		feed(packet("DSKU", 2, b), now);
		DbRealCounterPack pw = new DbRealCounterPack();
		pw.time = now;
		RecvOSInfo.osPack2RealCounterPack(new XosCounterPack(), pw);
		assertEquals(50, pw.getInt("", HashUtil.hash("/data2")));
	}

	@Test
	public void onlyTheXosAddressIsHeardAndItsInitIsAnswered() throws Exception {
		DatagramSocket xos = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
		try {
			xos.setSoTimeout(10000);
			InetSocketAddress to = new InetSocketAddress("127.0.0.1", port);
			waitFor(xos, to, ints("MEM2", 3333, 1, 1, 1, 1, 1, 1), XosCounterPack.mem_total_xos, "3333");
			DatagramPacket init = new DatagramPacket(new byte[512], 512);
			xos.receive(init); // asked once the first packet is in
			assertTrue(new String(init.getData(), 0, init.getLength()).startsWith("INIT"));

			byte[] cpu = ints("CPU ", 1111, 1, 1, 1);
			other.send(new DatagramPacket(cpu, cpu.length, to));
			// The CPU packet from the other address is sent first; once the NET figures from xos
			// show up, a value of 11.11 in the pack would mean the other packet was accepted.
			waitFor(xos, to, ints("NET ", 77, 1, 1, 1), XosCounterPack.net_recv_bytes_xos, "77");
			assertNotEquals("11.11", String.valueOf(RecvOSInfo.osPack.get(XosCounterPack.cpu_user_xos)));

			// The answer to INIT: one row whose text holds version=9.9, which sets
			// DbInfo.xosVersion and initReplyed.
			byte[] reply = packet("INIT", 1, body(16).put("version=9.9".getBytes()));
			xos.send(new DatagramPacket(reply, reply.length, to));
			for (long end = System.currentTimeMillis() + 10000; !"9.9".equals(DbInfo.xosVersion)
					&& System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertEquals("9.9", DbInfo.xosVersion);
			assertTrue(RecvOSInfo.initReplyed);
		} finally {
			xos.close();
			other.close();
		}
	}

	/** Sends p until the current pack shows the value (the receiver binds its port 2 s after start). */
	static void waitFor(DatagramSocket from, InetSocketAddress to, byte[] p, int key, String value) throws Exception {
		// Resends every 200 ms for up to 10 s, since UDP packets sent before the receiver binds
		// are lost; the pack's value is compared as text.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			from.send(new DatagramPacket(p, p.length, to));
			Thread.sleep(200);
			if (value.equals(String.valueOf(RecvOSInfo.osPack.get(key))))
				return;
		}
		throw new AssertionError("no " + value + " in the OS pack");
	}
}
