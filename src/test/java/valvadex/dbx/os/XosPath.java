/*
 * One test, run once per subclass, whose setup must go in this order: the conf in a temp home and
 * Configure reload, the SecurityMaster ids, the queue, the receiver, then the agent thread.
 * Configure, SecurityMaster and RecvOSInfo are process-wide. Counter, process and disk-usage packs
 * are awaited in the queue and checked against /proc/meminfo and this JVM's pid, and then so are
 * the replies to the two file requests.
 */
package valvadex.dbx.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.control.ControlHandler;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.os.XosCounterPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.stub.OsAgent;

/**
 * The OS figures' path: the OS-agent stand-in sends this machine's figures to RecvOSInfo, started
 * as AgentBoot.init starts it, which queues the packs for the collector; the file requests 219 and
 * 220 go through it to the stand-in. Run over UDP and over TCP by the two subclasses.
 */
abstract class XosPath {
	final boolean tcp;

	XosPath(boolean tcp) {
		this.tcp = tcp;
	}

	@Test
	public void figuresProcessesDiskUsageAndFilesReachTheCollector() throws Exception {
		// A free port from the system, used for UDP and TCP alike; the receiver binds it after
		// this socket is closed.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		File home = Files.createTempDirectory("valvadex").toFile();
		File log = new File(home, "db.log");
		// 18 bytes of known text, so that both the listed size and the slice read by request 220
		// can be checked.
		Files.write(log.toPath(), "0123456789 db log\n".getBytes());
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		w.write("valvadex.server.host=127.0.0.1\ndbms=postgresql\nxos=127.0.0.1\nxos_port=" + port + "\nxos_opt=0\nxos_tcp="
				+ (tcp ? "on" : "off") + "\n");
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		Configure conf = Configure.getInstance();
		assertTrue(conf.reload());
		SecurityMaster.getInstance().PCODE = 1;
		SecurityMaster.getInstance().OID = 12;
		SecurityMaster.getInstance().ONAME = "os-path";
		QueuedPacks q = QueuedPacks.start(5000);

		// the opt AgentBoot.init makes of these settings: xos_cpu_iowait on (2), xos_tcp (64)
		RecvOSInfo.getInstance(conf.xos_port, conf.xos, 2 | (conf.xos_tcp ? 64 : 0), 12);
		// Without -tcp, an empty argument is passed in its place.
		String[] args = { "-port", "" + port, "-from", "127.0.0.1", "-interval", "1", "-files", log.getPath(), tcp ? "-tcp" : "" };
		Thread agent = new Thread(new OsAgent(args));
		agent.setDaemon(true);
		agent.start();

		assertTrue(q.await(XosCounterPack.class, 2, 20000)); // the first may be cut by the receiver's start
		List<XosCounterPack> os = q.of(XosCounterPack.class);
		XosCounterPack last = os.get(os.size() - 1);
		long memTotal = 0;
		// MemTotal is in kB; stripping every non-digit and dividing by 1024 gives MB, so 16384000
		// kB gives 16000.
		for (String l : Files.readAllLines(Paths.get("/proc/meminfo")))
			if (l.startsWith("MemTotal:"))
				memTotal = Long.parseLong(l.replaceAll("\\D", "")) / 1024;
		assertEquals("" + memTotal, "" + last.get(XosCounterPack.mem_total_xos));
		float cpu = Float.parseFloat("" + last.get(XosCounterPack.cpu_xos));
		assertTrue(cpu >= 0 && cpu <= 100);
		assertNotNull(last.get(XosCounterPack.disk_write_bytes_xos));
		assertNotNull(last.get(XosCounterPack.net_recv_bytes_xos));

		assertTrue(q.await("db_xos_process", 2, 10000));
		List<TagCountPack> procs = q.tagged("db_xos_process");
		TagCountPack p = procs.get(procs.size() - 1);
		ListValue pids = (ListValue) p.get("pid"), cmds = (ListValue) p.get("longcmd");
		// On HotSpot JVMs the runtime name is pid@host, so the part before @ is this process's
		// pid.
		String me = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		int i = index(pids, me);
		assertTrue("this JVM among the busiest processes", i >= 0);
		assertTrue(cmds.getString(i).contains("java"));
		assertTrue(q.await("db_xos_disk_usage", 1, 10000));
		assertTrue(index((ListValue) q.tagged("db_xos_disk_usage").get(0).get("mount_point"), "/") >= 0);

		ParamPack list = new ParamPack();
		list.id = 219;
		ControlHandler.getInstance().add(list);
		// The reply to 219 is queued as a ParamPack whose result maps filename and filesize to
		// parallel lists.
		assertTrue(q.await(ParamPack.class, 1, 10000));
		MapValue files = (MapValue) q.of(ParamPack.class).get(0).get("result");
		int f = index(files.getList("filename"), log.getPath());
		assertTrue("the file listed by its name", f >= 0);
		assertEquals(log.length(), files.getList("filesize").getLong(f));

		ParamPack get = new ParamPack();
		get.id = 220;
		get.put("filename", log.getPath());
		get.put("begin", 2);
		get.put("size", 5);
		ControlHandler.getInstance().add(get);
		assertTrue(q.await(ParamPack.class, 2, 10000));
		// begin 2 and size 5 give bytes 2 to 6 of 0123456789, which is 23456; this is the second
		// ParamPack, after the reply to 219.
		assertEquals("23456", ((MapValue) q.of(ParamPack.class).get(1).get("result")).getText("contents"));
	}

	/**
	 * Returns the position of the first element equal to v as a string, or -1.
	 */
	static int index(ListValue l, String v) {
		for (int i = 0; i < l.size(); i++)
			if (v.equals(l.getString(i)))
				return i;
		return -1;
	}
}
