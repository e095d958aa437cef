/*
 * Runs one daemon thread that receives binary metric packets from an external OS agent over UDP or
 * TCP, decodes them, and forwards the results as counter, tag-count and list packs. It also builds
 * request packets sent back to that agent. getPacketType maps each packet's 4-byte ASCII tag to a
 * number, and procData reads a little-endian size and count from bytes 4–7 and the body from byte
 * 8. CPU, memory, disk and network packets fill the shared osPack until an END packet sends it or
 * queues it by time for getRecentOsPack. Disk-usage and IO maps are rebuilt with doMount/doIop at
 * 1, and readers wait until the flag reaches 2.
 */
package valvadex.dbx.os;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import valvadex.Version;
import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.counter.task.mysql.MyInfo;
import valvadex.dbx.counter.task.postgres.PgInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H3;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.os.XosCounterPack;
import valvadex.lang.pack.os.XosDiskUsagePack;
import valvadex.lang.pack.os.XosMySlowQueryPack;
import valvadex.lang.pack.os.XosProcessListPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.ThreadUtil;

/**
 * A single receiving thread whose decoded state lives almost entirely in static fields, so the
 * static reader methods called from other threads see whatever the receive loop stored last.
 */
public class RecvOSInfo extends Thread {

	/**
	 * Set once by getInstance; any later call returns this object and ignores its own arguments.
	 */
	public static RecvOSInfo instance = null;

	/**
	 * Assigned only by runUDP; the UDP branches of every request method send through this same
	 * socket, so replies come back to the receive port.
	 */
	private static DatagramSocket dsock = null;
	/**
	 * Source address and port of the latest packet whose type is below 1100; the UDP requests to
	 * the OS agent go here, so they are null until the first such packet arrives.
	 */
	private static InetAddress xosAddress = null;
	private static int xosPort;
	/**
	 * Source of the latest packet with a type of 1100 or more; requestCubTables sends its UDP
	 * request here.
	 */
	private static InetAddress xcubAddress = null;
	private static int xcubPort;

	/**
	 * Not assigned in this class; in TCP mode the request methods write to these streams only when
	 * they are non-null.
	 */
	public static OutputStream xosOs = null;
	public static OutputStream xcubOs = null;
	/**
	 * Default receive port; the constructor always replaces it with the port passed to
	 * getInstance.
	 */
	private static int recvPort = 3002;
	/**
	 * The value "1" turns off the source-address check in runUDP; any other value must equal the
	 * sender's textual IP, or the packet is dropped.
	 */
	private static String xos_ip;
	/**
	 * Static, although the constructor writes it through this.oid; it is copied into the oid of
	 * the process, disk-usage and file packs.
	 */
	private static int oid;

	/**
	 * debugDetail is only read when debug is also set, and the constructor sets it only under the
	 * same condition.
	 */
	private static boolean debug = false;
	private static boolean debugDetail = false;
	/**
	 * Selects how the overall cpu value is derived in the CPU packet handler: idle-based when
	 * true, user+sys when false.
	 */
	private static boolean xos_cpu_iowait = true;
	/**
	 * Selects how the memory percentage is derived: from free memory when true, from used memory
	 * when false.
	 */
	private static boolean xos_mem_buffcache = true;
	/**
	 * When true, finished samples are queued in mapOsPack for getRecentOsPack instead of being
	 * sent directly.
	 */
	private static boolean toRealCounterPack = false;
	/**
	 * Set by the first INIT reply; once true, runUDP no longer sends its own INIT request.
	 */
	public static boolean initReplyed = false;
	/**
	 * Rows built by a process list packet and held until the next process command packet adds long
	 * commands, sends them and sets this back to null; null means no list is waiting.
	 */
	private static List<IntMapValue> rows_proc = null;
	private static List<IntMapValue> rows_dsku = null;
	/**
	 * Parsed once from the comma-separated fileview setting by getFileListLocal; requestGetFile
	 * reads it, so getFileListLocal must have run before requestGetFile is called.
	 */
	private static ListValue fileList = null;
	/**
	 * Column lists rebuilt for each process list packet; entry i of every list describes the same
	 * process as row i of rows_proc, and the process command packet sends all of them together.
	 */
	ListValue l_pid = new ListValue(); // int
	ListValue l_uid = new ListValue(); // int
	ListValue l_cputime = new ListValue(); // int
	ListValue l_cpuusage = new ListValue(); // int
	ListValue l_elapse = new ListValue(); // int
	ListValue l_vsize = new ListValue(); // int
	ListValue l_rss = new ListValue(); // int
	ListValue l_pss = new ListValue(); // int
	ListValue l_ioread = new ListValue(); // int
	ListValue l_iowrite = new ListValue(); // int
	ListValue l_state = new ListValue();
	ListValue l_cmd = new ListValue();
	ListValue l_longcmd = new ListValue();

	/**
	 * Holds at most one pending file request per reply type (101 for a list, 102 for contents); a
	 * new request replaces an older one with the same key, and procData removes it when the reply
	 * arrives.
	 */
	private static Map<Integer, ParamPack> mapRequest = new ConcurrentHashMap<Integer, ParamPack>();

	/**
	 * The sample being assembled from CPU, memory, disk and network packets; the END packet hands
	 * it on and replaces it with an empty pack.
	 */
	public static XosCounterPack osPack = new XosCounterPack();
	/**
	 * Completed samples keyed by their CPU-packet time, read in ascending key order by
	 * getRecentOsPack and removeOldOsPack.
	 */
	private static LongKeyLinkedMap<XosCounterPack> mapOsPack = new LongKeyLinkedMap<XosCounterPack>();

	/**
	 * The last sample taken from the queue, its time, and how many lookups in a row found nothing
	 * fresh; getRecentOsPack uses these to reuse a recent sample or give up.
	 */
	private static XosCounterPack osPackLast = null;
	private static long timeOsPackLast = 0;
	private static int osPackLastCnt = 0;

	/**
	 * Latest raw values for addToRealCounterPack; CPU figures are in hundredths of a percent, for
	 * example 1234 meaning 12.34%.
	 */
	private static int cpu, cpu_sys, cpu_user, cpu_idle, cpu_iowait;
	private static int mem, mem_total, mem_free, mem_used, mem_buffcache, mem_swaptotal, mem_swapfree, mem_available;
	/**
	 * disk_reads and net_recv_bytes start at -1 so addToRealCounterPack can tell that no disk or
	 * network packet has arrived yet.
	 */
	private static int disk_reads = -1, disk_read_bytes, disk_writes, disk_write_bytes;
	private static int net_recv_bytes = -1, net_recv_packets, net_send_bytes, net_send_packets;

	/**
	 * Raw status bytes from the latest slow-query-log and log setting replies, kept only for
	 * logging.
	 */
	private static int setSlowQueryLogOk = 0;
	private static int setLogOk = 0;
	/**
	 * One disk-usage entry: the mount point, the hash of that name used as its counter key, and
	 * the used percentage.
	 */
	public class Mount {
		String mount_point;
		int hash;
		int value;
	}

	/**
	 * Disk usage by mount point; procData creates it on the first disk-usage packet and clears it
	 * at most once an hour, so mounts that disappear drop out.
	 */
	private static Map<String, Mount> mapMount = null;
	/**
	 * 0 means no disk-usage data yet, 1 means procData is rebuilding mapMount, and 2 means it is
	 * complete; readers wait while the value is 1.
	 */
	public static int doMount = 0;
	/**
	 * A fair lock; procData holds it only to set a flag to 1, while the readers hold it across
	 * their whole wait-and-read sequence.
	 */
	private static Lock _mutex = new ReentrantLock(true);
	/**
	 * Time of the last disk-usage packet; readers skip disk usage older than 320000 ms relative to
	 * their pack time.
	 */
	private static long lastMountTime = 0;
	/**
	 * lastTimeMount and lastTimeIop record when each map was last cleared, which drives the hourly
	 * reset of mapMount and mapIop.
	 */
	private static long lastTimeMount = 0;
	private static long lastTimeIop = 0;

	/**
	 * One IO entry: the mount point with " io" appended, that name's hash, and the computed IO
	 * value.
	 */
	public class Iop {
		String mount_point;
		int hash;
		int value;
	}

	/**
	 * IO values by suffixed mount point, guarded by doIop in the same way mapMount is guarded by
	 * doMount.
	 */
	private static Map<String, Iop> mapIop = null;
	public static int doIop = 0;
	/**
	 * Time of the previous IO packet; it is both the start of the interval that scales type 9
	 * values and the freshness stamp that readers check against 10000 ms.
	 */
	private static long lastIopTime = 0;
	/**
	 * Incremented after each INIT reply has been parsed.
	 */
	public static int doInit = 0;
	/**
	 * Time of the latest CPU packet; addToRealCounterPack adds nothing when this is more than
	 * 10000 ms older than the pack.
	 */
	private static long lastTime;
	/**
	 * Limits stack-trace output from runUDP to once per 60 seconds.
	 */
	private static long last_log = 0;


	private static boolean isxcub = false;
	private static boolean istcp = false;

	/**
	 * Synchronized so that only the first caller creates and starts the thread; later calls get
	 * the same instance, and their port, ip, opt and oid are ignored.
	 */
	public final static synchronized RecvOSInfo getInstance(int port, String ip,int opt, int oid) {
		if (instance == null) {
			instance = new RecvOSInfo(port,ip,opt, oid);
			instance.setName("ValvaDex-OSInfo");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * Decodes opt as bit flags: 0x1 debug, 0x20 detail (only together with 0x1), 0x2 idle-based
	 * cpu, 0x4 free-based memory, 0x8 queue samples, 0x10 xcub mode, 0x40 TCP. For example, opt
	 * 0x43 enables debug, idle-based cpu and TCP.
	 */
	private RecvOSInfo(int port, String ip, int opt, int oid) {
		recvPort = port;
		xos_ip = ip;
		this.oid = oid;

		debug = (opt & 0x1) != 0;
		if (debug) {
			debugDetail = (opt & 0x20) != 0;
		}

		xos_cpu_iowait = (opt & 0x2) != 0;
		xos_mem_buffcache = (opt & 0x4) != 0;
		toRealCounterPack = (opt & 0x8) != 0;
		isxcub = (opt & 0x10) != 0;
		istcp = (opt & 0x40) != 0;

	}
	// slow query string 'yyyy-MM-dd HH:mm:ss.SSS z' -> convert to long as epoch time
    public static long parseDateTime(String input) {
        // List of possible formats
        String[] dateFormats = {
			"yyyy-MM-dd HH:mm:ss z",      // Without milliseconds
			"yyyy-MM-dd HH:mm:ss.SSS z"   // With milliseconds
        };

        // Tries the pattern without milliseconds first; an input that has a fractional part fails
        // at the '.' and is then read by the second pattern. If neither pattern parses the input,
        // 0 is returned, and callers store that 0 as the timestamp.
        for (String format : dateFormats) {
            try {
				// A new formatter is built for each attempt because SimpleDateFormat keeps parse
				// state and is not thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				Date parsedDate = sdf.parse(input);
				return parsedDate.getTime();
            } catch (Exception e) {
                // Ignore and try next format
            }
        }
        return 0;
    }

	/**
	 * Copies the latest raw values into p under the empty key, but only when the last CPU packet
	 * is within 10000 ms of p.time. CPU hundredths are turned into percent (cpu_user 1234 becomes
	 * 12.34f), memory values are copied unchanged, and the disk and network groups are added only
	 * once such a packet has set them above -1.
	 */
	public static void addToRealCounterPack(DbRealCounterPack p) {
		if (p.time - lastTime > 10000) return;

		p.put("", XosCounterPack.cpu_user_xos, (float)(cpu_user/100.0));
		p.put("", XosCounterPack.cpu_sys_xos, (float)(cpu_sys/100.0));
		p.put("", XosCounterPack.cpu_iowait_xos, (float)(cpu_iowait/100.0));
		p.put("", XosCounterPack.cpu_idle_xos, (float)(cpu_idle/100.0));
		p.put("", XosCounterPack.cpu_xos, (float)(cpu/100.0));
		p.put("", XosCounterPack.mem_total_xos, mem_total);
		p.put("", XosCounterPack.mem_free_xos, mem_free);
		p.put("", XosCounterPack.mem_used_xos, mem_used);
		p.put("", XosCounterPack.mem_buffcache_xos, mem_buffcache);
		p.put("", XosCounterPack.mem_xos, mem);
		p.put("", XosCounterPack.mem_swaptotal_xos, mem_swaptotal);
		p.put("", XosCounterPack.mem_swapfree_xos, mem_swapfree);
		p.put("", XosCounterPack.mem_available_xos, mem_available);

		if (disk_reads > -1) {
			p.put("", XosCounterPack.disk_reads_xos, disk_reads);
			p.put("", XosCounterPack.disk_read_bytes_xos, disk_read_bytes);
			p.put("", XosCounterPack.disk_writes_xos, disk_writes);
			p.put("", XosCounterPack.disk_write_bytes_xos, disk_write_bytes);
		}
		if (net_recv_bytes > -1) {
			p.put("", XosCounterPack.net_recv_bytes_xos, net_recv_bytes);
			p.put("", XosCounterPack.net_recv_packets_xos, net_recv_packets);
			p.put("", XosCounterPack.net_send_bytes_xos, net_send_bytes);
			p.put("", XosCounterPack.net_send_packets_xos, net_send_packets);
		}
	}
	/**
	 * Drains every queued sample whose time is at most time + 1000 and returns the newest one
	 * drained. For queue keys 1000, 2000 and 5000 and time 2500, it removes 1000 and 2000, stops
	 * at 5000, and returns the 2000 sample. If nothing qualifies, it reuses the previous sample
	 * when that is at most 9000 ms old; otherwise it returns null.
	 */
	public static XosCounterPack getRecentOsPack(long time) {
		boolean bGet = false;
		while (true) {
			long timeFirst = mapOsPack.getFirstKey();
			// A first key of 0 is treated as an empty queue, and a first key beyond the one-second
			// tolerance is left in place for a later call.
			if (timeFirst == 0 || timeFirst > time + 1000) {
				if (!bGet) {
					// Only reached when this call drained nothing: a previous sample more than
					// 9000 ms old counts as a miss, and an older but still usable sample resets
					// the miss count.
					if (time - timeOsPackLast > 9000) {
						// The running count of misses logs "too old" for the first ten misses,
						// logs the not-running warning once on the eleventh, and is silent after
						// that until a reuse resets it.
						if (++osPackLastCnt > 10) {
							if (osPackLastCnt == 11)
								Logger.sysout("getRecentOsPack: XOS AGENT MAY NOT BE RUNNING.");
						}
						else {
							if (timeOsPackLast != 0)
								Logger.sysout("getRecentOsPack: prev value too old. curtime: " + time
									+ "  lastOsPackTime: " + timeOsPackLast);
						}
						return null;
					}
					Logger.sysout(
							"getRecentOsPack: use prev value. curtime: " + time + "  lastOsPackTime: " + timeOsPackLast);
					osPackLastCnt = 0;
				}
				return osPackLast;
			}
			// Each removal overwrites osPackLast, so after the loop it holds the latest sample
			// that fits the window.
			osPackLast = mapOsPack.removeFirst();
			timeOsPackLast = timeFirst;
			bGet = true;
			if (debug)
				Logger.sysout("getRecentOsPack: timeFirst: " + timeFirst + "  time1: " + time + "  osPackLast.time: "
						+ osPackLast.time);
		}
	}

	/**
	 * Copies the counters in op into tc under text names. xos_name_set 0 uses the parenthesised
	 * names, 1 the underscore names, 2 both, and any other value neither. It then appends disk
	 * usage and IO values keyed by mount name when they are fresh enough.
	 */
	public static void osPack2TagCountPack(XosCounterPack op, TagCountPack tc, int xos_name_set) {

		if (xos_name_set == 0) {
			xos_name_p(op, tc);
		} else if (xos_name_set == 1) {
			xos_name_u(op, tc);
		} else if (xos_name_set == 2) { // both
			xos_name_p(op, tc);
			xos_name_u(op, tc);
		}

		// Holding _mutex while sleeping does not stall procData: procData needs the lock only to
		// set a flag to 1, and it finishes the rebuild and sets 2 without taking the lock.
		_mutex.lock();
		while (doMount == 1) {
			try {
				Thread.sleep(50);
				Logger.sysout("osPack2RealCountePack doMount sleeping !!!");
			} catch (Exception e) {
				Logger.sysout("osPack2RealCounterPack doMount: sleep exception: " + e);
			}
		}
		if (doMount == 2 && mapMount != null) {
			// 320000 ms allows for disk-usage packets that arrive far less often than the 10000 ms
			// window used for IO values below.
			if ((tc.time - lastMountTime) < 320000) { // 값이 오래된 것은 추가하지 않음
				for (Mount mount : mapMount.values()) {
					tc.put(mount.mount_point, mount.value);
				}
			}
		}

		while (doIop == 1) {
			try {
				Thread.sleep(50);
				Logger.sysout("osPack2RealCountePack doIop sleeping !!!");
			} catch (Exception e) {
				Logger.sysout("osPack2RealCounterPack doIop: sleep exception: " + e);
			}
		}
		if (doIop == 2 && mapIop != null) {
			if ((tc.time - lastIopTime) < 10000) { // 값이 오래된 것은 추가하지 않음
				for (Iop iop : mapIop.values()) {
					tc.put(iop.mount_point, iop.value);
				}
			}
		}
		_mutex.unlock();
	}

	/**
	 * Uses names with an _xos suffix. The disk and network groups are copied only when op holds
	 * their first counter, because those packets may never have arrived for this sample.
	 */
	private static void xos_name_u(XosCounterPack op, TagCountPack tc) {
		tc.put("cpu_user_xos", op.get(XosCounterPack.cpu_user_xos));
		tc.put("cpu_sys_xos", op.get(XosCounterPack.cpu_sys_xos));
		tc.put("cpu_iowait_xos", op.get(XosCounterPack.cpu_iowait_xos));
		tc.put("cpu_idle_xos", op.get(XosCounterPack.cpu_idle_xos));
		tc.put("cpu_xos", op.get(XosCounterPack.cpu_xos));
		tc.put("mem_total_xos", op.get(XosCounterPack.mem_total_xos));
		tc.put("mem_free_xos", op.get(XosCounterPack.mem_free_xos));
		tc.put("mem_used_xos", op.get(XosCounterPack.mem_used_xos));
		tc.put("mem_buffcache_xos", op.get(XosCounterPack.mem_buffcache_xos));
		tc.put("mem_xos", op.get(XosCounterPack.mem_xos));
		tc.put("mem_swaptotal_xos", op.get(XosCounterPack.mem_swaptotal_xos));
		tc.put("mem_swapfree_xos", op.get(XosCounterPack.mem_swapfree_xos));
		tc.put("mem_available_xos", op.get(XosCounterPack.mem_available_xos));
		Value v = op.get(XosCounterPack.disk_reads_xos);
		if (v != null) {
			tc.put("disk_reads_xos", v);
			tc.put("disk_read_bytes_xos", op.get(XosCounterPack.disk_read_bytes_xos));
			tc.put("disk_writes_xos", op.get(XosCounterPack.disk_writes_xos));
			tc.put("disk_write_bytes_xos", op.get(XosCounterPack.disk_write_bytes_xos));
		}
		v = op.get(XosCounterPack.net_recv_bytes_xos);
		if (v != null) {
			tc.put("net_recv_bytes_xos", v);
			tc.put("net_recv_packets_xos", op.get(XosCounterPack.net_recv_packets_xos));
			tc.put("net_send_bytes_xos", op.get(XosCounterPack.net_send_bytes_xos));
			tc.put("net_send_packets_xos", op.get(XosCounterPack.net_send_packets_xos));
		}
	}

	/**
	 * Same counters as xos_name_u under the "(xos)" names; keep the two methods and the name lists
	 * in getIndexlist in step when adding a counter.
	 */
	private static void xos_name_p(XosCounterPack op, TagCountPack tc) {
		tc.put("cpu_user(xos)", op.get(XosCounterPack.cpu_user_xos));
		tc.put("cpu_sys(xos)", op.get(XosCounterPack.cpu_sys_xos));
		tc.put("cpu_iowait(xos)", op.get(XosCounterPack.cpu_iowait_xos));
		tc.put("cpu_idle(xos)", op.get(XosCounterPack.cpu_idle_xos));
		tc.put("cpu(xos)", op.get(XosCounterPack.cpu_xos));
		tc.put("mem_total(xos)", op.get(XosCounterPack.mem_total_xos));
		tc.put("mem_free(xos)", op.get(XosCounterPack.mem_free_xos));
		tc.put("mem_used(xos)", op.get(XosCounterPack.mem_used_xos));
		tc.put("mem_buffcache(xos)", op.get(XosCounterPack.mem_buffcache_xos));
		tc.put("mem(xos)", op.get(XosCounterPack.mem_xos));
		tc.put("mem_swaptotal(xos)", op.get(XosCounterPack.mem_swaptotal_xos));
		tc.put("mem_swapfree(xos)", op.get(XosCounterPack.mem_swapfree_xos));
		tc.put("mem_available(xos)", op.get(XosCounterPack.mem_available_xos));
		Value v = op.get(XosCounterPack.disk_reads_xos);
		if (v != null) {
			tc.put("disk_reads(xos)", v);
			tc.put("disk_read_bytes(xos)", op.get(XosCounterPack.disk_read_bytes_xos));
			tc.put("disk_writes(xos)", op.get(XosCounterPack.disk_writes_xos));
			tc.put("disk_write_bytes(xos)", op.get(XosCounterPack.disk_write_bytes_xos));
		}
		v = op.get(XosCounterPack.net_recv_bytes_xos);
		if (v != null) {
			tc.put("net_recv_bytes(xos)", v);
			tc.put("net_recv_packets(xos)", op.get(XosCounterPack.net_recv_packets_xos));
			tc.put("net_send_bytes(xos)", op.get(XosCounterPack.net_send_bytes_xos));
			tc.put("net_send_packets(xos)", op.get(XosCounterPack.net_send_packets_xos));
		}
	}

	/**
	 * Same as osPack2TagCountPack, but it writes into rp under the empty key using numeric counter
	 * ids, and mount and IO values use their name hash as the key. This hash matches what
	 * getIndexlist registers as the counter name.
	 */
	public static void osPack2RealCounterPack(XosCounterPack op, DbRealCounterPack rp) {
		rp.put("", XosCounterPack.cpu_user_xos, op.get(XosCounterPack.cpu_user_xos));
		rp.put("", XosCounterPack.cpu_sys_xos, op.get(XosCounterPack.cpu_sys_xos));
		rp.put("", XosCounterPack.cpu_iowait_xos, op.get(XosCounterPack.cpu_iowait_xos));
		rp.put("", XosCounterPack.cpu_idle_xos, op.get(XosCounterPack.cpu_idle_xos));
		rp.put("", XosCounterPack.cpu_xos, op.get(XosCounterPack.cpu_xos));
		rp.put("", XosCounterPack.mem_total_xos, op.get(XosCounterPack.mem_total_xos));
		rp.put("", XosCounterPack.mem_free_xos, op.get(XosCounterPack.mem_free_xos));
		rp.put("", XosCounterPack.mem_used_xos, op.get(XosCounterPack.mem_used_xos));
		rp.put("", XosCounterPack.mem_buffcache_xos, op.get(XosCounterPack.mem_buffcache_xos));
		rp.put("", XosCounterPack.mem_xos, op.get(XosCounterPack.mem_xos));
		rp.put("", XosCounterPack.mem_swaptotal_xos, op.get(XosCounterPack.mem_swaptotal_xos));
		rp.put("", XosCounterPack.mem_swapfree_xos, op.get(XosCounterPack.mem_swapfree_xos));
		rp.put("", XosCounterPack.mem_available_xos, op.get(XosCounterPack.mem_available_xos));
		Value v = op.get(XosCounterPack.disk_reads_xos);
		if (v != null) {
			rp.put("", XosCounterPack.disk_reads_xos, v);
			rp.put("", XosCounterPack.disk_read_bytes_xos, op.get(XosCounterPack.disk_read_bytes_xos));
			rp.put("", XosCounterPack.disk_writes_xos, op.get(XosCounterPack.disk_writes_xos));
			rp.put("", XosCounterPack.disk_write_bytes_xos, op.get(XosCounterPack.disk_write_bytes_xos));
		}
		v = op.get(XosCounterPack.net_recv_bytes_xos);
		if (v != null) {
			rp.put("", XosCounterPack.net_recv_bytes_xos, v);
			rp.put("", XosCounterPack.net_recv_packets_xos, op.get(XosCounterPack.net_recv_packets_xos));
			rp.put("", XosCounterPack.net_send_bytes_xos, op.get(XosCounterPack.net_send_bytes_xos));
			rp.put("", XosCounterPack.net_send_packets_xos, op.get(XosCounterPack.net_send_packets_xos));
		}

		// disk_usage & disk_iop
		_mutex.lock();
		while (doMount == 1) {
			try {
				Thread.sleep(50);
				Logger.sysout("osPack2RealCountePack doMount sleeping !!!");
			} catch (Exception e) {
				Logger.sysout("osPack2RealCounterPack doMount: sleep exception: " + e);
			}
		}
		if (doMount == 2 && mapMount != null) {
			if ((rp.time - lastMountTime) < 320000) { // 값이 오래된 것은 추가하지 않음
				for (Mount mount : mapMount.values()) {
					rp.put("", mount.hash, mount.value);
				}
			}
		}

		while (doIop == 1) {
			try {
				Thread.sleep(50);
				Logger.sysout("osPack2RealCountePack doIop sleeping !!!");
			} catch (Exception e) {
				Logger.sysout("osPack2RealCounterPack doIop: sleep exception: " + e);
			}
		}
		if (doIop == 2 && mapIop != null) {
			if ((rp.time - lastIopTime) < 10000) { // 값이 오래된 것은 추가하지 않음
				for (Iop iop : mapIop.values()) {
					rp.put("", iop.hash, iop.value);
				}
			}
		}
		_mutex.unlock();
	}

	/**
	 * Removes samples from the front while their key is below time; this works because the queue
	 * is read in ascending key order, so the first key that is not older ends the scan.
	 */
	public static void removeOldOsPack(long time) {
		while (!mapOsPack.isEmpty()) {
			long key = mapOsPack.getFirstKey();
			if (key < time) {
				mapOsPack.removeFirst();
				if (debug)
					Logger.sysout("remove old mapOsPack: " + key + "  mapOsPack cnt: " + mapOsPack.size());
			} else
				break;
		}
	}

	/**
	 * Builds a space-separated list of the queued sample times for the system log, for example
	 * "1000 2000 ".
	 */
	public static void osPackMapList() {
		String keys = "";
		long[] ls = mapOsPack.keyArray();
		for (int i = 0; i < ls.length; i++) {
			keys = keys + ls[i];
			keys = keys + " ";
		}
		Logger.sysout("osPackMap keys: " + keys);
	}

	/**
	 * Fills lv with the counter names that the tag-count path will produce, then registers each
	 * mount and IO name with its hash and the unit "%" in DataTextAgent. Unlike the readers above,
	 * it applies no freshness window, so every mount currently in the maps is listed.
	 */
	public static void getIndexlist(ListValue lv) {
		Configure conf = Configure.getInstance();
		int xos_name_set = 0;
		// Outside Redis and Mongo the parenthesised names are always used. For those two types,
		// both sets are used unless the configured value is something other than 2; a configured
		// 1, for example, gives only the underscore names.
		if (DbInfo.dbType == DbInfo.DB_REDIS || DbInfo.dbType == DbInfo.DB_MONGO) {
			xos_name_set = 2;
			if (conf.xos_name_set != 2)
				xos_name_set = conf.xos_name_set;
		}

		if (xos_name_set == 0) {
			lv_xos_name_p(lv);
		} else if (xos_name_set == 1) {
			lv_xos_name_u(lv);
		} else if (xos_name_set == 2) { // both
			lv_xos_name_p(lv);
			lv_xos_name_u(lv);
		}

		// disk_usage & disk_iop INDEX
		_mutex.lock();
		// Waits for an in-progress rebuild so that it never iterates a map that procData is
		// clearing or filling.
		while (doMount == 1) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Logger.sysout("getIndexlist doMount: sleep exception: " + e);
			}
		}
		if (doMount == 2 && mapMount != null) {
			for (Map.Entry<String, Mount> mount : mapMount.entrySet()) {
				String mount_point = mount.getKey();
				Mount mnt_value = mount.getValue();
				lv.add(mount_point);
				DataTextAgent.DB_COUNTER_NAME.add(mnt_value.hash, mount_point);
				DataTextAgent.DB_COUNTER_UNIT.add(mnt_value.hash, "%");
				if (debug)
					Logger.sysout("getIndexlist disk usage index: " + mount_point);
			}
		}

		while (doIop == 1) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				Logger.sysout("getIndexlist doIop: sleep exception: " + e);
			}
		}

		if (doIop == 2 && mapIop != null) {
			for (Map.Entry<String, Iop> iop : mapIop.entrySet()) {
				String mount_point = iop.getKey();
				Iop iop_value = iop.getValue();
				lv.add(mount_point);
				DataTextAgent.DB_COUNTER_NAME.add(iop_value.hash, mount_point);
				DataTextAgent.DB_COUNTER_UNIT.add(iop_value.hash, "%");
				if (debug)
					Logger.sysout("getIndexlist disk iop index: " + mount_point);
			}
		}
		_mutex.unlock();
	}

	/**
	 * Parenthesised counter names, in the order reported to the index list.
	 */
	private static void lv_xos_name_p(ListValue lv) {
		lv.add("cpu(xos)");
		lv.add("cpu_user(xos)");
		lv.add("cpu_sys(xos)");
		lv.add("cpu_iowait(xos)");
		lv.add("cpu_idle(xos)");
		lv.add("mem(xos)");
		lv.add("mem_total(xos)");
		lv.add("mem_free(xos)");
		lv.add("mem_used(xos)");
		lv.add("mem_buffcache(xos)");
		lv.add("mem_swaptotal(xos)");
		lv.add("mem_swapfree(xos)");
		lv.add("mem_available(xos)");
		lv.add("disk_reads(xos)");
		lv.add("disk_read_bytes(xos)");
		lv.add("disk_writes(xos)");
		lv.add("disk_write_bytes(xos)");
		lv.add("net_recv_bytes(xos)");
		lv.add("net_recv_packets(xos)");
		lv.add("net_send_bytes(xos)");
		lv.add("net_send_packets(xos)");
	}

	/**
	 * Underscore counter names matching lv_xos_name_p one for one.
	 */
	private static void lv_xos_name_u(ListValue lv) {
		lv.add("cpu_xos");
		lv.add("cpu_user_xos");
		lv.add("cpu_sys_xos");
		lv.add("cpu_iowait_xos");
		lv.add("cpu_idle_xos");
		lv.add("mem_xos");
		lv.add("mem_total_xos");
		lv.add("mem_free_xos");
		lv.add("mem_used_xos");
		lv.add("mem_buffcache_xos");
		lv.add("mem_swaptotal_xos");
		lv.add("mem_swapfree_xos");
		lv.add("mem_available_xos");
		lv.add("disk_reads_xos");
		lv.add("disk_read_bytes_xos");
		lv.add("disk_writes_xos");
		lv.add("disk_write_bytes_xos");
		lv.add("net_recv_bytes_xos");
		lv.add("net_recv_packets_xos");
		lv.add("net_send_bytes_xos");
		lv.add("net_send_packets_xos");
	}

	/**
	 * Answers a file-list request. With no known agent destination, it replies at once from the
	 * local list. Otherwise it sends an 8-byte FLLS packet and parks p until procData handles the
	 * 101 reply, which merges the local list with the agent's.
	 */
	public static void requestGetFileList(ParamPack p) {
		Logger.sysout(
				"---------------------------------- requestGetFileList -------------------");

		// && binds tighter than ||, so this reads as "TCP without a stream, or UDP without an
		// address".
		if (istcp && xosOs == null || !istcp && xosAddress == null) {
			MapValue m = new MapValue();
			getFileListLocal(m);
			p.put("result", m);
			DataPackSender.sendResponseHide(p.reponse());
		} else {
			// A header-only packet: the tag plus zero size and count bytes.
			byte[] buf = new byte[8];
			buf[0] = (byte) 'F';
			buf[1] = (byte) 'L';
			buf[2] = (byte) 'L';
			buf[3] = (byte) 'S';
			buf[4] = 0;
			buf[5] = 0;
			buf[6] = 0;
			buf[7] = 0;

			Logger.sysout("requestGetFileList");
			// Stored before sending, so a reply that arrives quickly still finds the pending
			// request.
			if (p != null)
				mapRequest.put(101, p);

			if (istcp) {
				try {
					if (xosOs != null)
						xosOs.write(buf);
				} catch (IOException e) {
					Logger.sysout(Logger.exception + "requestGetFileList send: " + e);
				}
			} else {
				DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, xosAddress, xosPort);
				try {
					dsock.send(sendPacket);
				} catch (IOException e) {
					Logger.sysout(Logger.exception + "requestGetFileList send: " + e);
				}
			}
		}
	}

	/**
	 * Appends the existing files from the fileview setting to m's filename and filesize lists. A
	 * name without a path separator is looked up under the valvadex.home property (default "."),
	 * so "a.log" becomes "./a.log" when the property is unset. Missing files are logged and
	 * skipped.
	 */
	public static void getFileListLocal(MapValue m) {
		// The setting is parsed only once per process; later changes to fileview are not picked
		// up.
		if (fileList == null) {
			Configure conf = Configure.getInstance();
			StringTokenizer tok;
			tok = new StringTokenizer(conf.fileview, ",", false);
			fileList = new ListValue();
			while (tok.hasMoreElements()) {
				String file = tok.nextToken();
				fileList.add(file);
			}
		}
		int fileCnt = fileList.size();
		if (fileCnt > 0) {
			ListValue listFilename = m.getList("filename");
			ListValue listFilesize = m.getList("filesize");
			// Existing lists are reused and appended to, which is how procData's 101 case puts the
			// local entries ahead of the remote ones.
			if (listFilename == null || listFilesize == null) {
				listFilename = m.newList("filename");
				listFilesize = m.newList("filesize");
			}
			for (int i = 0; i < fileCnt; i++) {
				String fileName = fileList.get(i).toString();
				String fullPath;
				if (fileName.indexOf(File.separatorChar) == -1) {
					fullPath = SystemX.getProperty("valvadex.home", ".") + File.separatorChar + fileName;
				} else {
					fullPath = fileName;
				}
				File mFile = new File(fullPath);
				if (mFile.exists()) {
					long fileSize = mFile.length();
					listFilename.add(fileName);
					listFilesize.add(fileSize);
					Logger.sysout("fileview (list): " + fileName + " : " + fileSize);
				} else {
					Logger.sysout("fileview (list): file not found: " + fullPath);
				}
			}
		}
	}

	/**
	 * Serves a file chunk. A name that appears in the local fileList is read here and answered at
	 * once. Any other name is forwarded to the agent as a GFIL request when a destination is
	 * known, and its reply comes back as type 102.
	 */
	public static void requestGetFile(ParamPack p, String filename, long begin, int size) {
		int fileCnt = fileList.size();
		boolean fileOk = false;
		if (fileCnt > 0) {
			for (int i = 0; i < fileCnt; i++) {
				if (filename.equals(fileList.get(i).toString())) {
					fileOk = true;
					break;
				}
			}
			if (fileOk) {
				MapValue m = new MapValue();
				getFileLocal(m, filename, begin, size);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
		}

		if (!fileOk && (istcp ? xosOs != null : xosAddress != null)) {
			// Layout: tag, header bytes 4–7, begin as 8 little-endian bytes at 8–15, size as 4
			// bytes at 16–19, and the NUL-terminated name from byte 20. The name's bytes must fit
			// in the 256 bytes left before the last position.
			byte[] buf = new byte[277];

			buf[0] = (byte) 'G';
			buf[1] = (byte) 'F';
			buf[2] = (byte) 'I';
			buf[3] = (byte) 'L';
			buf[4] = (byte) 12; // size
			buf[5] = (byte) 1;
			buf[6] = (byte) 1;
			buf[7] = (byte) 0;

			// Little-endian split; for example, begin 0x0102 gives byte 8 = 0x02, byte 9 = 0x01,
			// and zeros after that.
			buf[8] = (byte) (begin & 0xff);
			buf[9] = (byte) ((begin >> 8) & 0xff);
			buf[10] = (byte) ((begin >> 16) & 0xff);
			buf[11] = (byte) ((begin >> 24) & 0xff);
			buf[12] = (byte) ((begin >> 32) & 0xff);
			buf[13] = (byte) ((begin >> 40) & 0xff);
			buf[14] = (byte) ((begin >> 48) & 0xff);
			buf[15] = (byte) ((begin >> 56) & 0xff);

			buf[16] = (byte) (size & 0xff);
			buf[17] = (byte) ((size >> 8) & 0xff);
			buf[18] = (byte) ((size >> 16) & 0xff);
			buf[19] = (byte) ((size >> 24) & 0xff);

			// Filename 처리
			byte[] byteFilename = filename.getBytes();
			System.arraycopy(byteFilename, 0, buf, 20, byteFilename.length);
			buf[20 + byteFilename.length] = 0;

			Logger.sysout("requestGetFile: " + filename + "  begin: " + begin + "  size: " + size);
			if (p != null)
				mapRequest.put(102, p);

			if (istcp) {
				try {
					if (xosOs != null)
						xosOs.write(buf);
				} catch (IOException e) {
					Logger.sysout(Logger.exception + "requestGetFile send: " + e);
				}
			} else {
				// UDP sends one byte less than the buffer, 276 bytes; TCP writes all 277.
				DatagramPacket sendPacket = new DatagramPacket(buf, buf.length - 1, xosAddress, xosPort);
				try {
					dsock.send(sendPacket);
				} catch (IOException e) {
					Logger.sysout(Logger.exception + "requestGetFile send: " + e);
				}
			}
		}
	}

	/**
	 * Asks the xcub side for table sizes. It returns false only when no destination is known, and
	 * true even if the send itself fails. Byte 4–5 hold len = 4 + table bytes + 1, 6–7 hold ncnt,
	 * 8–11 hold tables_min_row, and the table text starts at byte 12.
	 */
	public static boolean requestCubTables(String tables, int ncnt, int tables_min_row) {
		if (istcp) {
			if (xcubOs == null) {
				Logger.sysout("requestCubTables. xcubOstream is null.");
				return false;
			}
		}
		else if (xcubAddress == null) {
			Logger.sysout("requestCubTables. xcubAddress is null.");
			return false;
		}


		byte[] tableArray = tables.getBytes();
		// For tables "a,b" (3 bytes), len is 8 and the buffer is 20 bytes; UDP sends the first 15,
		// that is, 12 plus the text, without the trailing zero bytes.
		int len = 4 + tableArray.length + 1;
		byte[] buf = new byte[12 + len];

		buf[0] = (byte) 'T';
		buf[1] = (byte) 'A';
		buf[2] = (byte) 'B';
		buf[3] = (byte) 'L';

		buf[4] = (byte) (len & 0xff);
		buf[5] = (byte) ((len & 0xff00) >> 8);

		buf[6] = (byte) (ncnt & 0xff);
		buf[7] = (byte) ((ncnt & 0xff00) >> 8);
		buf[8] = (byte) (tables_min_row & 0xff);
		buf[9] = (byte) ((tables_min_row & 0xff00) >> 8);
		buf[10] = (byte) ((tables_min_row & 0xff0000) >> 16);
		buf[11] = (byte) ((tables_min_row & 0xff000000) >> 24);
		System.arraycopy(tableArray, 0, buf, 12, tableArray.length);
		buf[11 + len] = 0;

		if (istcp) {
			try {
				if (xcubOs != null)
					xcubOs.write(buf);
			} catch (IOException e) {
				Logger.sysout(Logger.exception + "requestCubTables send: " + e);
			}
		} else {
			// Only this UDP branch logs a successful send.
			DatagramPacket sendPacket = new DatagramPacket(buf, 12 + tableArray.length, xcubAddress, xcubPort);
			try {
				dsock.send(sendPacket);
				Logger.sysout("requestCubTables. count: " + ncnt + "  length: " + len);
			} catch (IOException e) {
				Logger.sysout(Logger.exception + "requestCubTables send: " + e);
			}
		}
		return true;
	}

	/**
	 * Reads up to nsize bytes from offset lbegin into m as begin, size and contents. Short names
	 * are resolved under valvadex.home as in getFileListLocal. At end of file read returns -1,
	 * which is stored as the size and gives empty contents. Nothing is put in m when opening or
	 * reading fails.
	 */
	public static void getFileLocal(MapValue m, String fileName, long lbegin, int nsize) {
		RandomAccessFile rdma = null;
		byte[] b = new byte[nsize];
		boolean fileOk = false;
		int nread = 0;

		Logger.sysout("fileview. filename: " + fileName + " , begin: " + lbegin + " , size: " + nsize);

		if (fileName.indexOf(File.separatorChar) == -1) {
			fileName = SystemX.getProperty("valvadex.home", ".") + File.separatorChar + fileName;
		}

		try {
			rdma = new RandomAccessFile(fileName, "r");
			rdma.seek(lbegin);
			nread = rdma.read(b);

			// For the agent's own configuration file, the value after "aws_access_key=" or
			// "aws_secret_key=" is overwritten with '*' up to the line end. This masking happens
			// in the buffer before any string is built from it.
			if (fileName.contains("valvadex.conf")) {
				byte[] awsAccessKey = "aws_access_key".getBytes();
				byte[] awsSecretKey = "aws_secret_key".getBytes();

				for (int i = 0; i < b.length; i++) {
					if (b[i] == 'a') {  // Quick pre-check
						// Try to match aws_access_key
						if (i + 14 <= b.length) {  // Using 14 as the length of "aws_access_key"
							// Both key names are 14 bytes long, so one 14-byte window is compared
							// against each of them.
							byte[] copyBytes = new byte[14];
							System.arraycopy(b, i, copyBytes, 0, 14);

							if (Arrays.equals(copyBytes, awsAccessKey) ||
								Arrays.equals(copyBytes, awsSecretKey)) {

								// Find the '=' after the key
								int equalIndex = i + 14;
								if (equalIndex < b.length && b[equalIndex] == '=') {
									// Skip the equal sign
									int valueStart = equalIndex + 1;

									// Find the end of the line
									int valueEnd = valueStart;
									// The masked value ends at CR, LF or the end of the buffer, so
									// a value cut off by the chunk boundary is still masked up to
									// that boundary.
									while (valueEnd < b.length && b[valueEnd] != '\r' && b[valueEnd] != '\n') {
										valueEnd++;
									}

									// Replace the value with '*'
									for (int j = valueStart; j < valueEnd; j++) {
										b[j] = '*';
									}
								}
							}
						}
					}
				}
			}

			fileOk = true;

			Logger.sysout("fileview: file read: " + nread + " bytes.");
		} catch (FileNotFoundException e) {
			Logger.sysout("fileview: file not found: " + fileName);
		} catch (Exception e) {
			Logger.sysout("fileview: Exception: " + e);
			Logger.printStackTrace(e);
		} finally {
			try {
				if (rdma != null)
					rdma.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}

		// contents holds only the nread bytes actually read, while the log line shows at most the
		// first 100 characters.
		if (fileOk) {
			String fileContents;
			m.put("begin", lbegin);
			m.put("size", nread);
			if (nread > 0)
				fileContents = new String(b, 0, nread);
			else
				fileContents = "";
			m.put("contents", fileContents);
			Logger.sysout("fileview: begin: " + lbegin + "  size: " + nsize + "  contents: "
					+ (nread > 0 ? fileContents.substring(0, nread > 100 ? 100 : nread) : ""));
		}
	}

	/**
	 * Sends an INIT packet whose body is a comma-separated name=value list with the agent version
	 * and database type, plus inited=1 when answering the agent's own "init=1" request. Unlike the
	 * other requests, bytes 4–5 carry the total packet length, 8 + len.
	 */
	public static void initRequest(int inited) {
		String init = "opt1=1,opt2=2,opt3=3";
		init = init + ",version=" + Version.getAgentFullVersion();
		init = init + ",dbms=" + DbInfo.dbType;
		if (inited == 1) {
			init = init + ",inited=1";
		}

		// The buffer is sized by character count, which equals the getBytes length for ASCII text
		// such as this.
		int len = init.length(); // buf[8] ~ buf[len]
		byte[] buf = new byte[8 + len];

		buf[0] = (byte) 'I';
		buf[1] = (byte) 'N';
		buf[2] = (byte) 'I';
		buf[3] = (byte) 'T';

		buf[4] = (byte) ((8 + len) & 0xff);
		buf[5] = (byte) (((8 + len) & 0xff00) >> 8);
		buf[6] = (byte) 1; // Count
		buf[7] = (byte) 0;

		byte[] byteInit = init.getBytes();
		System.arraycopy(byteInit, 0, buf, 8, byteInit.length);

		if (istcp) {
			try {
				if (xosOs != null)
					xosOs.write(buf);
			} catch (Exception e) {
				Logger.sysout(Logger.exception + "initRequest send: " + e);
			}
		} else {
			DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, xosAddress, xosPort);

			try {
				dsock.send(sendPacket);
			} catch (IOException e) {
				Logger.sysout(Logger.exception + "initRequest send: " + e);
			}
		}

		if (debug)
			Logger.sysout("initRequest.");
	}

	/**
	 * Parses the name=value pairs of an INIT reply; every token must contain '=', and unknown
	 * names are ignored. slow_query_log "1" means logging is already on and nothing is sent.
	 * Otherwise, a slow log path known to the MySQL or PostgreSQL module is sent, or, with no
	 * known path and value "2", an empty path is sent. "init=1" triggers a second INIT carrying
	 * inited=1.
	 */
	static void initReceive(String init) {
		if (debug)
			Logger.sysout("INIT receive: " + init);

		StringTokenizer tok = new StringTokenizer(init, ",", false);
		while (tok.hasMoreElements()) {
			String token = tok.nextToken();

			int ind = token.indexOf('=');
			String name = token.substring(0, ind);
			String value = token.substring(ind + 1);

			if (debug)
				Logger.sysout("token: " + token + "  name: " + name + "  value: " + value);

			if ("slow_query_log".equals(name)) {
				if ("1".equals(value)) {
					Logger.sysout("xos.conf slow_query_log ON");
					continue;
				}

				String slowLogFile = "";
				if (DbInfo.dbType == DbInfo.DB_MYSQL)
					slowLogFile = MyInfo.slowLogFile;
				else if (DbInfo.dbType == DbInfo.DB_PG)
					slowLogFile = PgInfo.slowLogFile;

				if (!slowLogFile.equals("")) {
					if (DbInfo.dbType == DbInfo.DB_MYSQL)
						setSlowQueryLog(MyInfo.slowLogFile);
					else if (DbInfo.dbType == DbInfo.DB_PG)
						setSlowQueryLog(PgInfo.slowLogFile);
				} else {
					if ("2".equals(value)) {
						setSlowQueryLog("");
						Logger.sysout("slow_query_log OFF to xos.");
					}
				}
			} else if ("version".equals(name)) {
				DbInfo.xosVersion = value;
				Logger.sysout("xos version:" + DbInfo.xosVersion);
			} else if ("log".equals(name)) {
				boolean log = false;
				Configure conf = Configure.getInstance();
				// A log setting is pushed only when the local log setting is true, and it is sent
				// with an empty path.
				log = conf.getBoolean("log", false);
				if (log) {
					setLog("");
				}
			} else if ("init".equals(name)) {
				if ("1".equals(value))
					initRequest(1);
			} else if ("ip".equals(name)) {
				// The IP list is pipe-separated; the backslashes make split treat '|' literally
				// instead of as a regex alternation.
				DbInfo.db_ips = value.split("\\|");
			}

		}
		doInit += 1;
	}

	/**
	 * Builds a fixed 267-byte STSL packet: byte 8 holds the path length, the path starts at byte 9
	 * followed by a zero, and byte 266 holds the database type. Paths must be at most 256 bytes so
	 * the terminator lands before byte 266; the agent's reply comes back as type 201.
	 */
	public static void setSlowQueryLog(String slowQueryLog) {
		byte[] buf = new byte[267];

		buf[0] = (byte) 'S';
		buf[1] = (byte) 'T';
		buf[2] = (byte) 'S';
		buf[3] = (byte) 'L';

		buf[4] = (byte) 2; // size
		buf[5] = (byte) 1;
		buf[6] = (byte) 2;
		buf[7] = (byte) 0;

		byte[] byteSlowQueryLog = slowQueryLog.getBytes();
		// Only the low 8 bits of the length fit in this byte.
		buf[8] = (byte) byteSlowQueryLog.length;
		System.arraycopy(byteSlowQueryLog, 0, buf, 9, byteSlowQueryLog.length);
		buf[9 + byteSlowQueryLog.length] = 0;

		buf[266] = (byte) DbInfo.dbType;

		if (istcp) {
			try {
				if (xosOs != null)
					xosOs.write(buf);
			} catch (IOException e) {
				Logger.sysout(Logger.exception + "setSlowQueryLog send: " + e);
			}
		} else {
			DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, xosAddress, xosPort);

			try {
				dsock.send(sendPacket);
			} catch (IOException e) {
				Logger.sysout(Logger.exception + "setSlowQueryLog send: " + e);
			}
		}

		Logger.sysout("setSlowQueryLog: " + slowQueryLog);
	}

	/**
	 * Same 267-byte layout as setSlowQueryLog with the STLO tag; the reply comes back as type 202.
	 */
	public static void setLog(String Log) {
		byte[] buf = new byte[267];

		buf[0] = (byte) 'S';
		buf[1] = (byte) 'T';
		buf[2] = (byte) 'L';
		buf[3] = (byte) 'O';

		buf[4] = (byte) 2; // size
		buf[5] = (byte) 1;
		buf[6] = (byte) 2;
		buf[7] = (byte) 0;

		byte[] byteLog = Log.getBytes();
		buf[8] = (byte) byteLog.length;
		System.arraycopy(byteLog, 0, buf, 9, byteLog.length);
		buf[9 + byteLog.length] = 0;

		buf[266] = (byte) DbInfo.dbType;

		if (istcp) {
			try {
				if (xosOs != null)
					xosOs.write(buf);
			} catch (IOException e) {
				Logger.sysout(Logger.exception + "setLog send: " + e);
			}
		} else {
			DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, xosAddress, xosPort);
			try {
				dsock.send(sendPacket);
			} catch (IOException e) {
				Logger.sysout(Logger.exception + "setLog send: " + e);
			}
		}
		Logger.sysout("setLog: " + Log);
	}

	/**
	 * The UDP receive loop. Each datagram is checked against xos_ip, classified by getPacketType,
	 * used to record the sender as the agent or xcub destination, and decoded by procData from
	 * offset 0. Any exception ends the loop and closes the socket, and the thread then finishes.
	 */
	public void runUDP() {
		boolean initRequested = false;
		long lastTimeCounterName = 0;
		// One 64 KB buffer is reused for every datagram, so bytes past the current packet's length
		// can be left from an earlier one. Decoding therefore relies on the size and count fields,
		// not on the buffer length.
		byte[] header = new byte[65535];
		// Starting the IO interval now means the first DIOP packet is scaled by the time elapsed
		// since startup.
		lastIopTime = DateUtil.currentTime();
		try {
			dsock = new DatagramSocket(recvPort);
		} catch (Exception e) {
			Logger.sysout(Logger.exception + "RecvOSInfo: DatagramSocket exception. Port: " + recvPort + " : " + e);
		}
		if (dsock == null)
			return;

		try {
			while (true) {
				// 데이터 수신
				DatagramPacket receivePacket = new DatagramPacket(header, 65535);
				dsock.receive(receivePacket);

				// IP체크 로직
				if (xos_ip.compareTo("1") != 0) {
					String udpAddr = receivePacket.getAddress().getHostAddress();
					if (debug)
						Logger.printlnf("WA650", "UDP from : " + udpAddr);
					if (xos_ip.compareTo(udpAddr) != 0) {
						Logger.printlnf("WA610", "UDP from illegal address: " + udpAddr);
						continue;
					}
				}

				byte[] aa = receivePacket.getData();
				int packetType = getPacketType(aa, 0);
				if (packetType == 0)
					continue;

				long curTime = DateUtil.currentTime();

				// Types 1100 and up come from the xcub side and only update its destination;
				// everything else updates the OS agent destination and may trigger the periodic
				// registration below.
				if (packetType >= 1100) {
					xcubAddress = receivePacket.getAddress();
					xcubPort = receivePacket.getPort();
				} else {
					xosAddress = receivePacket.getAddress();
					xosPort = receivePacket.getPort();

					// lastTimeCounterName starts at 0, so registration happens on the first agent
					// packet and then again whenever at least 12 hours have passed.
					if ((curTime - lastTimeCounterName) >= 43200000) { // 12시간 마다 counter name, process list header
																		// 전송
						lastTimeCounterName = curTime;
						if (!isxcub) {
							// xos agent counter name
							Logger.sysout("xos counter index send");
							XosCounterPack.send(new H3<Integer, String, String>() {
								public void process(Integer key, String name, String unit) {
									DataTextAgent.DB_COUNTER_NAME.add(key, name);
									if (unit != null)
										DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
								}
							});

							Logger.sysout("xos process list index send");
							XosProcessListPack.send(new H3<Integer, String, String>() {
								public void process(Integer key, String name, String unit) {
									DataTextAgent.DB_COUNTER_NAME.add(key, name);
									if (unit != null)
										DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
								}
							});

							// INIT is sent at most once per run and only inside a registration
							// pass. If the packet that opens the pass is itself an INIT reply, the
							// next attempt waits for the following pass.
							if (!initRequested && !initReplyed && packetType != 900) {
								initRequested = true;
								initRequest(0);
							}
						}
					}
				}

				// Data 읽기
				procData(packetType, aa, 0, curTime);
			}
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + " RecvOSInfo: " + e);
			// The exception message is always logged, while the full stack trace is logged at most
			// once a minute.
			if (now - last_log > 60 * 1000) {
				last_log = now;
				Logger.printStackTrace(e);
			}
		} finally {
			if (dsock != null) {
				dsock.close();
			}
		}
	}

	/**
	 * Accepts TCP connections forever and starts a TcpThr for each socket, passing the debug bits
	 * in the same layout as opt and a sequence id starting at 0. An exception from the server
	 * socket ends the accept loop, and the thread then finishes.
	 */
	public void runTCP() {
		try {
			ServerSocket serverSocket = new ServerSocket(recvPort);
			int opt = (debug ? 1 : 0) | (debugDetail ? 0x20 : 0);
			int id = 0;
			while (true) {

				Socket socket = serverSocket.accept();
				// 연결 로그
				Logger.sysout("TCP " + id + ": connected from " + socket.getInetAddress().getHostAddress());

				TcpThr thr = new TcpThr(socket, opt, id);

				thr.start();

				id++;
			}
		} catch (Exception e) {
			Logger.sysout("runTCP: Exception: " + e);
		}
	}

	@Override
	public void run() {
		ThreadUtil.sleep(2000);
		if (debug)
			Logger.printlnf("WA660", "xos agent receiver ready. "+(istcp? " TCP" : " UDP")+" port: " + recvPort);

		if (istcp) {
			runTCP();
		} else {
			runUDP();
		}
	}

	/**
	 * Compares the 4 bytes at nprocessed with the known ASCII tags and returns their type code,
	 * with 0 for anything unrecognised. Unknown tags are logged even without debug. Codes of 1100
	 * and above identify xcub traffic, which runUDP relies on when it records the sender.
	 */
	public int getPacketType(byte[] bb, int nprocessed) {
		int packetType = 0;
		boolean debugFlag = debug;

		byte[] aa = new byte[4];
		for (int i = 0; i < 4; i++)
			aa[i] = bb[nprocessed + i];

		if (aa[0] == 'P' && aa[1] == 'R' && aa[2] == 'C' && aa[3] == '2') { // Processlist
			if (debugFlag)
				Logger.printlnf("WA662", "== Process list 2 packet");
			packetType = 5;
		} else if (aa[0] == 'P' && aa[1] == 'R' && aa[2] == 'O' && aa[3] == 'C') { // Processlist
			if (debugFlag)
				Logger.printlnf("WA662", "== Process list packet");
			packetType = 1;
		} else if (aa[0] == 'P' && aa[1] == 'C' && aa[2] == 'M' && aa[3] == 'D') { // long list
			if (debugFlag)
				Logger.printlnf("WA663", "== Process command packet");
			packetType = 2;
		} else if (aa[0] == 'C' && aa[1] == 'P' && aa[2] == 'U' && aa[3] == ' ') { // CPU %
			if (debugFlag)
				Logger.printlnf("WA664", "== CPU info packet");
			packetType = 3;
		} else if (aa[0] == 'M' && aa[1] == 'E' && aa[2] == 'M' && aa[3] == ' ') { // MEM
			if (debugFlag)
				Logger.printlnf("WA665", "== Memory Info packet");
			packetType = 4;
		} else if (aa[0] == 'M' && aa[1] == 'E' && aa[2] == 'M' && aa[3] == '2') { // MEM 2 parameters
			if (debugFlag)
				Logger.printlnf("WA665", "== Memory Info 2 packet");
			packetType = 6;
		} else if (aa[0] == 'D' && aa[1] == 'I' && aa[2] == 'S' && aa[3] == 'K') { // DISK
			if (debugFlag)
				Logger.printlnf("WA666", "== Disk IO packet");
			packetType = 7;
		} else if (aa[0] == 'N' && aa[1] == 'E' && aa[2] == 'T' && aa[3] == ' ') { // NET
			if (debugFlag)
				Logger.printlnf("WA666", "== Network IO packet");
			packetType = 8;
		} else if (aa[0] == 'D' && aa[1] == 'I' && aa[2] == 'O' && aa[3] == 'P') { // DIOP
			if (debugFlag)
				Logger.printlnf("WA666", "== Disk IOP packet");
			packetType = 9;
		} else if (aa[0] == 'D' && aa[1] == 'I' && aa[2] == 'O' && aa[3] == '%') { // DIO%
			if (debugFlag)
				Logger.printlnf("WA666", "== Window Disk IOP packet");
			packetType = 99;
		} else if (aa[0] == 'P' && aa[1] == 'R' && aa[2] == 'C' && aa[3] == 'K') { // process count check
			if (debugFlag)
				Logger.printlnf("WA670", "== Process count packet");
			packetType = 10;
		} else if (aa[0] == 'I' && aa[1] == 'P' && aa[2] == 'L' && aa[3] == 'S') { // DB ip list
			if (debugFlag)
				Logger.printlnf("WA671", "== DB ip list");
			packetType = 11;
		} else if (aa[0] == 'P' && aa[1] == 'T' && aa[2] == 'C' && aa[3] == 'K') { // ports check
			if (debugFlag)
				Logger.printlnf("WA672", "== DB port check");
			packetType = 12;
		} else if (aa[0] == 'E' && aa[1] == 'N' && aa[2] == 'D' && aa[3] == ' ') { // end of transfer
			if (debugFlag)
				Logger.printlnf("WA661", "== END packet");
			packetType = 999;
		} else if (aa[0] == 'C' && aa[1] == 'S' && aa[2] == 'Q' && aa[3] == 'L') { // CSQL cubrid sql
			if (debugFlag)
				Logger.printlnf("WA690", "== CSQL cubrid sql text");
			packetType = 1101;
		} else if (aa[0] == 'N' && aa[1] == 'C' && aa[2] == 'P' && aa[3] == 'U') { // cpu cores
			if (debugFlag)
				Logger.printlnf("WA667", "== Cpu count packet");
			packetType = 20;
		} else if (aa[0] == 'M' && aa[1] == 'Y' && aa[2] == 'S' && aa[3] == 'L') { // mysql slow log
			if (debugFlag)
				Logger.printlnf("WA669", "== Mysql slow query packet");
			packetType = 200;
		} else if (aa[0] == 'P' && aa[1] == 'G' && aa[2] == 'S' && aa[3] == 'L') { // pg slow log
			if (debugFlag)
				Logger.printlnf("WA669", "== Postgresql slow query packet");
			packetType = 210;
		} else if (aa[0] == 'F' && aa[1] == 'I' && aa[2] == 'L' && aa[3] == 'E') { // 로그 파일
			if (debugFlag)
				Logger.printlnf("WA668", "== FILE packet");
			packetType = 100;
		}  else if (aa[0] == 'D' && aa[1] == 'S' && aa[2] == 'K' && aa[3] == 'U') { // disk usage
			if (debugFlag)
				Logger.printlnf("WA670", "== Disk usage");
			packetType =21;
		} else if (aa[0] == 'F' && aa[1] == 'L' && aa[2] == 'L' && aa[3] == 'S') { // getfileviewlist
			if (debugFlag)
				Logger.printlnf("WA668", "== getfileviewlist packet");
			packetType = 101;
		} else if (aa[0] == 'G' && aa[1] == 'F' && aa[2] == 'I' && aa[3] == 'L') { // getfileview
			if (debugFlag)
				Logger.printlnf("WA668", "== getfileview packet");
			packetType = 102;
		} else if (aa[0] == 'S' && aa[1] == 'T' && aa[2] == 'S' && aa[3] == 'L') { // setslowquery reply
			if (debugFlag)
				Logger.printlnf("WA668", " == setslowquery ok packet");
			packetType = 201;
		} else if (aa[0] == 'I' && aa[1] == 'N' && aa[2] == 'I' && aa[3] == 'T') { // init reply
			if (debugFlag)
				Logger.printlnf("WA668", " == init reply");
			packetType = 900;
		} else if (aa[0] == 'C' && aa[1] == 'B' && aa[2] == 'T' && aa[3] == 'B') { // cubrid table size
			if (debugFlag)
				Logger.printlnf("WA668", " == xcub table size");
			packetType = 1103;
		} else if (aa[0] == 'C' && aa[1] == 'B' && aa[2] == 'P' && aa[3] == 'N') { // cubrid ping
			if (debugFlag)
				Logger.printlnf("WA668", " == xcub ping");
			packetType = 1102;
		} else if (aa[0] == 'C' && aa[1] == 'U' && aa[2] == 'B' && aa[3] == 'I') { // cubrid init reply
			if (debugFlag)
				Logger.printlnf("WA668", " == xcub init reply");
			packetType = 1100;
		} else if (aa[0] == 'L' && aa[1] == 'O' && aa[2] == 'G' && aa[3] == ' ') { // log
			if (debugFlag)
				Logger.printlnf("WA668", " == Log packet");
			packetType = 105;
		} else if (aa[0] == 'S' && aa[1] == 'T' && aa[2] == 'L' && aa[3] == 'O') { // setlog reply
			if (debugFlag)
				Logger.printlnf("WA668", " == setlog ok packet");
			packetType = 202;
		} else {
			Logger.printlnf("WA611",
					"== Unknown packet [" + (char) aa[0] + (char) aa[1] + (char) aa[2] + (char) aa[3] + "]");
			packetType = 0;
		}
		return packetType;
	}

	/**
	 * Decodes one packet whose tag starts at nprocessed and returns the index just past the last
	 * byte it consumed. Bytes 4–5 give nSize and 6–7 give nCount, both little-endian; for example,
	 * 0x10 0x01 gives 272. Most cases loop nCount times over fixed-width records, and the size is
	 * used only where a body has variable length.
	 */
	public int procData(int packetType, byte[] bb, int nprocessed, long curTime) {
		int readdr = 10000;
		int nSize = (bb[nprocessed + 4] & 0xff) | ((bb[nprocessed + 5] << 8) & 0xff00);
		int nCount = (bb[nprocessed + 6] & 0xff) | ((bb[nprocessed + 7] << 8) & 0xff00);
		if (debug)
			Logger.printlnf("WA661", "  Packet size: " + nSize + "  Data count: " + nCount);
		int ndx = (nprocessed + 8);
		switch (packetType) {
		// Each record is 41 bytes: six 4-byte integers (pid, cputime, cpuusage, elapse, vsize,
		// rss), one state byte and a 16-byte NUL-padded command name.
		case 1: // Process list
			l_pid = new ListValue();
			l_cputime = new ListValue();
			l_cpuusage = new ListValue();
			l_elapse = new ListValue();
			l_vsize = new ListValue();
			l_rss = new ListValue();
			l_state = new ListValue();
			l_cmd = new ListValue();
			rows_proc = new ArrayList<IntMapValue>();
			for (int ii = 0; ii < nCount; ii++) {

				// Little-endian 32-bit decode: masking each shifted byte removes sign extension,
				// so bytes 0x39 0x30 0x00 0x00 give 12345.
				int pid = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int cputime = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int cpuusage = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int elapse = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int vsize = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int rss = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				char state = (char) (bb[ndx]);
				ndx++;
				int cmndx = ndx;
				// Stops at the first zero byte or after 16 bytes, whichever comes first, while ndx
				// always advances by the full 16.
				while (cmndx <= ndx + 15 && bb[cmndx] != 0)
					cmndx++;
				String cmd = new String(Arrays.copyOfRange(bb, ndx, cmndx));
				ndx += 16;

				if (debugDetail) {
					// cpuusage is in hundredths, so 1234 prints as "12.34%".
					Logger.printlnf("WA662", "" + ii + ' ' + pid + ": (" + cmd + ") " + state + ' ' + cputime + ' '
							+ (cpuusage / 100) + '.' + String.format("%02d", cpuusage % 100) + "% " + elapse + ' '
							+ vsize + "K " + rss + 'K');
				}

				IntMapValue row = new IntMapValue();
				row.put(XosProcessListPack.pid, pid);
				row.put(XosProcessListPack.cputime, cputime);
				row.put(XosProcessListPack.cpuusage, cpuusage);
				row.put(XosProcessListPack.elapse, elapse);
				row.put(XosProcessListPack.vsize, vsize);
				row.put(XosProcessListPack.rss, rss);
				row.put(XosProcessListPack.state, state);
				row.put(XosProcessListPack.cmd, cmd);

				l_pid.add(pid);
				l_cputime.add(cputime);
				l_cpuusage.add(cpuusage);
				l_elapse.add(elapse);
				l_vsize.add(vsize);
				l_rss.add(rss);
				l_state.add(state);
				l_cmd.add(cmd);

				rows_proc.add(row);

				ProcessInfoMap.set(pid, cpuusage, rss, 0, 0, 0);
			}

			// revolve is called once, after every process in this list has been stored with set.
			ProcessInfoMap.revolve();
			if (debug)
				Logger.sysout("process list: " + nCount);
			break;
		// The extended process list: each 57-byte record adds uid after pid and pss, ioread and
		// iowrite after rss, and all column lists, including l_uid and l_pss, are rebuilt.
		case 5: // Process list
			rows_proc = new ArrayList<IntMapValue>();
			l_pid = new ListValue();
			l_uid = new ListValue();
			l_cputime = new ListValue();
			l_cpuusage = new ListValue();
			l_elapse = new ListValue();
			l_vsize = new ListValue();
			l_rss = new ListValue();
			l_pss = new ListValue();
			l_ioread = new ListValue();
			l_iowrite = new ListValue();
			l_state = new ListValue();
			l_cmd = new ListValue();
			l_longcmd = new ListValue();
			for (int ii = 0; ii < nCount; ii++) {
				int pid = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int uid = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int cputime = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int cpuusage = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int elapse = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int vsize = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int rss = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int pss = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int ioread = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int iowrite = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				char state = (char) (bb[ndx]);
				ndx++;
				int cmndx = ndx;
				while (cmndx <= ndx + 15 && bb[cmndx] != 0)
					cmndx++;
				String cmd = new String(Arrays.copyOfRange(bb, ndx, cmndx));
				ndx += 16;

				if (debugDetail) {
					Logger.printlnf("WA662", "" + ii + ' ' + pid + ": (" + cmd + ") " + state + ' ' + cputime + ' '
							+ (cpuusage / 100) + '.' + String.format("%02d", cpuusage % 100) + "% " + elapse + ' '
							+ vsize + "K " + rss + "K " + pss + 'K');
				}

				IntMapValue row = new IntMapValue();
				row.put(XosProcessListPack.pid, pid);
				row.put(XosProcessListPack.uid, uid);
				row.put(XosProcessListPack.cputime, cputime);
				row.put(XosProcessListPack.cpuusage, cpuusage);
				row.put(XosProcessListPack.elapse, elapse);
				row.put(XosProcessListPack.vsize, vsize);
				row.put(XosProcessListPack.rss, rss);
				row.put(XosProcessListPack.pss, pss);
				row.put(XosProcessListPack.ioread, ioread);
				row.put(XosProcessListPack.iowrite, iowrite);
				row.put(XosProcessListPack.state, state);
				row.put(XosProcessListPack.cmd, cmd);
				rows_proc.add(row);

				l_pid.add(pid);
				l_uid.add(uid);
				l_cputime.add(cputime);
				l_cpuusage.add(cpuusage);
				l_elapse.add(elapse);
				l_vsize.add(vsize);
				l_rss.add(rss);
				l_pss.add(pss);
				l_ioread.add(ioread);
				l_iowrite.add(iowrite);
				l_state.add(state);
				l_cmd.add(cmd);

				ProcessInfoMap.set(pid, cpuusage, rss, pss, ioread, iowrite);
			}

			ProcessInfoMap.revolve();
			if (debug)
				Logger.sysout("process list: " + nCount);
			break;
		// Attaches full command lines to the rows of the pending process list by position, then
		// sends the rows as an XosProcessListPack and as a column-per-field TagCountPack. Clearing
		// rows_proc afterwards means a second command packet without a new list is skipped.
		case 2: // Process command
			l_longcmd = new ListValue();
			if (rows_proc != null) {
				for (int ii = 0; ii < nCount; ii++) {
					// Each entry is a 2-byte length and that many bytes; trailing zero bytes are
					// trimmed from the text, while ndx advances by the full length.
					int len = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00);
					ndx += 2;
					int tolen = len;
					while (bb[ndx + tolen - 1] == 0 && tolen > 0)
						tolen--;

					String cmd = new String(bb, ndx, tolen);
					ndx += len;
					if (debugDetail)
						Logger.printlnf("WA663", "" + ii + ": " + cmd);
					try {
						// An entry index beyond the number of list rows throws here and is logged
						// only in debug mode, so extra entries are dropped.
						IntMapValue row = rows_proc.get(ii);
						row.put(XosProcessListPack.longcmd, cmd);
						l_longcmd.add(cmd);
					} catch (Exception e) {
						if (debug)
							Logger.printlnf("WA663", "Exception: " + ii);
					}
				}

				if (debug)
					Logger.sysout("process command: " + nCount);

				XosProcessListPack prcPack = new XosProcessListPack();

				prcPack.time = curTime;
				prcPack.add(rows_proc);

				DataPackSender.send(prcPack);

				TagCountPack tc_prc = new TagCountPack();
				tc_prc.category = "db_xos_process";
				tc_prc.putTag("oname", DbInfo.oname);
				tc_prc.oid = oid;
				tc_prc.time = curTime;
				tc_prc.putTag("_no_5m_hour_", "");

				tc_prc.put("pid", l_pid);
				tc_prc.put("uid", l_uid);
				tc_prc.put("cputime", l_cputime);
				tc_prc.put("cpuusage", l_cpuusage);
				tc_prc.put("elapse", l_elapse);
				tc_prc.put("vsize", l_vsize);

				tc_prc.put("rss", l_rss);
				tc_prc.put("pss", l_pss);
				tc_prc.put("ioread", l_ioread);
				tc_prc.put("iowrite", l_iowrite);
				tc_prc.put("state", l_state);
				tc_prc.put("cmd", l_cmd);
				tc_prc.put("longcmd", l_longcmd);

				DataPackSender.send(tc_prc);

				rows_proc = null;
			} else {
				Logger.printlnf("WA663", "Xos process command skip. process list not recved. process command cnt: "
						+ nCount);
			}
			break;
		// Values arrive in hundredths of a percent in the order user, sys, iowait, idle, followed
		// by the core count at index 4. Setting lastTime here is what makes addToRealCounterPack
		// treat the cached values as fresh.
		case 3:
			lastTime = curTime;
			osPack.time = lastTime;
			String debug_str = "";
			int user = 0;
			int sys = 0;
			int idle = 0;
			for (int ii = 0; ii < nCount; ii++) {
				int cpu = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;

				switch (ii) {
				case 0:
					user = cpu;
					osPack.put(XosCounterPack.cpu_user, (float)(cpu/100.0));
					osPack.put(XosCounterPack.cpu_user_xos, (float)(cpu/100.0));
					cpu_user = cpu;
					break;
				case 1:
					sys = cpu;
					osPack.put(XosCounterPack.cpu_sys, (float)(cpu/100.0));
					osPack.put(XosCounterPack.cpu_sys_xos, (float)(cpu/100.0));
					cpu_sys = cpu;
					break;
				case 2:
					osPack.put(XosCounterPack.cpu_iowait, (float)(cpu/100.0));
					osPack.put(XosCounterPack.cpu_iowait_xos, (float)(cpu/100.0));
					cpu_iowait = cpu;
					break;
				case 3:
					idle = cpu;
					osPack.put(XosCounterPack.cpu_idle, (float)(cpu/100.0));
					osPack.put(XosCounterPack.cpu_idle_xos, (float)(cpu/100.0));
					cpu_idle = cpu;
					break;
				case 4:
					DbInfo.cpuCoresXos = cpu;
					break;
				}

				if (debug)
					debug_str += "CPU(" + ii + "): " + (cpu / 100) + '.' + String.format("%02d", cpu % 100) + "%  ";
			}
			// With the flag on, busy time is everything except idle, so iowait counts as busy. For
			// user 1500, sys 500, iowait 500 and idle 7500, the cpu value is 25.0 with the flag
			// and 20.0 without it.
			if (xos_cpu_iowait) {
				osPack.put(XosCounterPack.cpu, (float)((10000 - idle) / 100.0));
				osPack.put(XosCounterPack.cpu_xos, (float)((10000 - idle) / 100.0));
				cpu = (10000 - idle);
			} else {
				osPack.put(XosCounterPack.cpu, (float)((user + sys) / 100.0));
				osPack.put(XosCounterPack.cpu_xos, (float)((user + sys) / 100.0));
				cpu = (user + sys);
			}

			if (debug)
				Logger.printlnf("WA664", debug_str);

			break;
		// Values arrive in the order total, free, used, buff/cache, swap total, swap free,
		// available; MEM  packets can carry fewer of them than MEM2.
		case 6:
		case 4:
			debug_str = "";
			// total starts at 1 so that a packet with no values does not divide by zero below.
			int total = 1;
			int free = 0;
			int used = 0;

			for (int ii = 0; ii < nCount; ii++) {
				int mem = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;

				switch (ii) {
				case 0:
					total = mem;
					osPack.put(XosCounterPack.mem_total, mem);
					osPack.put(XosCounterPack.mem_total_xos, mem);
					mem_total = mem;
					break;
				case 1:
					free = mem;
					osPack.put(XosCounterPack.mem_free, mem);
					osPack.put(XosCounterPack.mem_free_xos, mem);
					mem_free = mem;
					break;
				case 2:
					used = mem;
					osPack.put(XosCounterPack.mem_used, mem);
					osPack.put(XosCounterPack.mem_used_xos, mem);
					mem_used = mem;
					break;
				case 3:
					osPack.put(XosCounterPack.mem_buffcache, mem);
					osPack.put(XosCounterPack.mem_buffcache_xos, mem);
					mem_buffcache = mem;
					break;
				case 4:
					osPack.put(XosCounterPack.mem_swaptotal_xos, mem);
					mem_swaptotal = mem;
					break;
				case 5:
					osPack.put(XosCounterPack.mem_swapfree_xos, mem);
					mem_swapfree = mem;
					break;
				case 6:
					osPack.put(XosCounterPack.mem_available_xos, mem);
					mem_available = mem;
					break;
				}
				if (debug)
					debug_str += "Mem(" + ii + "): " + mem + "M  ";

			}

			// Integer percentage: for total 8000, free 2000 and used 5000, the free-based value is
			// 75 and the used-based value is 62.
			if (xos_mem_buffcache) {
				osPack.put(XosCounterPack.mem, (total - free) * 100 / total);
				osPack.put(XosCounterPack.mem_xos, (total - free) * 100 / total);
				mem = (total - free) * 100 / total;
			} else {
				osPack.put(XosCounterPack.mem, used * 100 / total);
				osPack.put(XosCounterPack.mem_xos, used * 100 / total);
				mem = used * 100 / total;
			}

			if (debug)
				Logger.printlnf("WA665", debug_str);

			// Only the older MEM  packet sends osPack right away, and only in direct mode; MEM2
			// leaves sending to the END packet.
			if (packetType == 4) {
				if (!toRealCounterPack)
					DataPackSender.send(osPack);
			}

			break;
		// Disk counters in the order reads, read bytes, writes, write bytes; values past index 3
		// are logged but not stored.
		case 7:
			debug_str = "";
			for (int ii = 0; ii < nCount; ii++) {
				int value = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;

				switch (ii) {
				case 0:
					osPack.put(XosCounterPack.disk_reads_xos, value);
					disk_reads = value;
					break;
				case 1:
					osPack.put(XosCounterPack.disk_read_bytes_xos, value);
					disk_read_bytes = value;
					break;
				case 2:
					osPack.put(XosCounterPack.disk_writes_xos, value);
					disk_writes = value;
					break;
				case 3:
					osPack.put(XosCounterPack.disk_write_bytes_xos, value);
					disk_write_bytes = value;
					break;
				}

				if (debug)
					debug_str += "Disk(" + ii + "): " + value + "  ";
			}

			if (debug)
				Logger.printlnf("WA666", debug_str);

			break;
		// Network counters in the order received bytes, received packets, sent bytes, sent
		// packets.
		case 8:
			debug_str = "";
			for (int ii = 0; ii < nCount; ii++) {
				int value = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;

				switch (ii) {
				case 0:
					osPack.put(XosCounterPack.net_recv_bytes_xos, value);
					net_recv_bytes = value;
					break;
				case 1:
					osPack.put(XosCounterPack.net_recv_packets_xos, value);
					net_recv_packets = value;
					break;
				case 2:
					osPack.put(XosCounterPack.net_send_bytes_xos, value);
					net_send_bytes = value;
					break;
				case 3:
					osPack.put(XosCounterPack.net_send_packets_xos, value);
					net_send_packets = value;
					break;
				}

				if (debug)
					debug_str += "Net(" + ii + "): " + value + "  ";
			}

			if (debug)
				Logger.printlnf("WA666", debug_str);

			break;
		// Rebuilds mapIop from records of a 128-byte NUL-padded mount name and a 4-byte time.
		// Setting doIop to 1 first makes the readers wait until it is set to 2 at the end.
		case 9:
		case 99:
			_mutex.lock();
			doIop = 1;
			_mutex.unlock();
			// lastTimeIop starts at 0, so the first IO packet creates the map, and after that it
			// is cleared at most once an hour.
			if ((curTime - lastTimeIop) >= 3600000) {
				lastTimeIop = curTime;
				if (mapIop == null) {
					mapIop = new HashMap<String, Iop>();
				} else {
					mapIop.clear();
				}
			}
			int timeDeltaIop = (int)(curTime - lastIopTime);
			for (int ii = 0; ii < nCount; ii++) {
				int tondx = ndx;
				while (tondx <= ndx + 127 && (bb[tondx] != 0))
					tondx++;
				String mount_point = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 128;
				int iotime = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				mount_point += " io";

				Iop iop = new Iop();
				iop.mount_point = mount_point;
				iop.hash = HashUtil.hash(mount_point);
				// Type 9 scales by the interval since the previous IO packet. With a 10000 ms
				// interval the divisor is 100, so iotime 2500 gives 25. Intervals of 100 ms or
				// less use the raw value, which also avoids a zero divisor. Type 99 divides the
				// raw value by 100.
				if (packetType == 9) {
					if (timeDeltaIop > 100) // 100 이하이면 계산하지 않는다.
						iop.value = iotime / (timeDeltaIop / 100);
					else
						iop.value = iotime;
				} else if (packetType == 99) {
					iop.value = iotime / 100;
				}
				mapIop.put(mount_point, iop);

				if (debug)
					Logger.sysout(mount_point + " : " + iop.value + " (" + iotime + "/" + timeDeltaIop + ")");
			}

			lastIopTime = curTime;
			doIop = 2;
			break;
		// The body's nSize bytes are one text value, and nCount identical packs are sent, each
		// reporting nCount as error_count.
		case 10: // process count check
			String process_check= new String(Arrays.copyOfRange(bb, ndx, ndx + nSize));
			ndx += nSize;

			for (int i = 0; i < nCount; i++) {
				TagCountPack tc_proc = new TagCountPack();
				tc_proc.category = "db_process_check";
				tc_proc.time = curTime;
				tc_proc.putTag("oname", DbInfo.oname);
				tc_proc.put("process_name", process_check);
				tc_proc.put("error_count", nCount);

				DataPackSender.send(tc_proc);
			}
			break;
		case 11: // DB ip list
			Configure conf = Configure.getInstance();
			// Sent only when xos_dbip is enabled; when it is disabled, the body is skipped without
			// being read.
			if (conf.xos_dbip) {
				String[] db_ip_list = new String(Arrays.copyOfRange(bb, ndx, ndx + nSize)).split("\\|"); // 기존 일반 split
																											// 사용하면 | 인식
																											// 안됨
				ndx += nSize;

				TagCountPack tc_dbips = new TagCountPack();
				ListValue l_db_list = new ListValue();
				tc_dbips.category = "db_ip_list";
				tc_dbips.time = curTime;
				tc_dbips.putTag("oname", DbInfo.oname);
				for (int i = 0; i < db_ip_list.length; i++) {
					l_db_list.add(db_ip_list[i]);
				}
				tc_dbips.put("db_iplist", l_db_list);

				DataPackSender.send(tc_dbips);

			}
			break;
		// Same handling as the process check, reported under port_list.
		case 12: // port check
			String port_check= new String(Arrays.copyOfRange(bb, ndx, ndx + nSize));
			ndx += nSize;

			for (int i = 0; i < nCount; i++) {
				TagCountPack tc_port = new TagCountPack();
				tc_port.category = "db_port_check";
				tc_port.time = curTime;
				tc_port.putTag("oname", DbInfo.oname);
				tc_port.put("port_list", port_check);
				tc_port.put("error_count", nCount);

				DataPackSender.send(tc_port);
			}
			break;

		// An 8-byte little-endian value decoded by DbInfo.decodeCpuCores. It fills DbInfo.cpuCores
		// only when that is still 0, so a core count already known from elsewhere takes priority.
		case 20: // cpu count

			long lCores = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| (((long)bb[ndx + 3] << 24) & 0xff000000L) | (((long)bb[ndx + 4] << 32) & 0xff00000000L)
					| (((long)bb[ndx + 5] << 40) & 0xff0000000000L) | (((long)bb[ndx + 6] << 48) & 0xff000000000000L)
					| (((long)bb[ndx + 7] << 56) & 0xff00000000000000L);
			ndx += 8;
			int cpuCores = DbInfo.decodeCpuCores(lCores);

			if (DbInfo.cpuCores == 0)
				DbInfo.cpuCores = cpuCores;
			if (debug)
				Logger.printlnf("WA667", "cpu cores (xos): " + cpuCores);
			break;

		// Rebuilds mapMount from 632-byte records: two 4-byte ids, NUL-padded strings of 16, 128,
		// 128, 64, 64, 16, 128 and 64 bytes, then size and free as 8-byte values. It sends the
		// records as a column TagCountPack and as an XosDiskUsagePack.
		case 21: // disk usage
			_mutex.lock();
			doMount = 1;
			_mutex.unlock();
			try {

			// lastTimeMount starts at 0, so the first disk-usage packet creates the map, and after
			// that it is cleared at most once an hour.
			if ((curTime - lastTimeMount) >= 3600000) {
				lastTimeMount = curTime;
				if (mapMount == null) {
					mapMount = new HashMap<String, Mount>();
				} else {
					mapMount.clear();
				}
			}

			ListValue l_free = new ListValue();
			ListValue l_fstype = new ListValue();
			ListValue l_major_minor = new ListValue();
			ListValue l_mount_id = new ListValue();
			ListValue l_mount_option = new ListValue();
			ListValue l_mount_point = new ListValue();
			ListValue l_mount_source = new ListValue();
			ListValue l_optional_fields = new ListValue();
			ListValue l_parent_id = new ListValue();
			ListValue l_root = new ListValue();
			ListValue l_size = new ListValue();
			ListValue l_super_options = new ListValue();

			ListValue l_mount_pointH = new ListValue();

			rows_dsku = new ArrayList<IntMapValue>();

			for (int ii = 0; ii < nCount; ii++) {
				int mountId = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int parentId = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;

				int tondx = ndx;
				while (tondx <= ndx + 15 && (bb[tondx] != 0))
					tondx++;
				String majorminor = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 16;
				tondx = ndx;
				while (tondx <= ndx + 127 && (bb[tondx] != 0))
					tondx++;
				String root = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 128;
				tondx = ndx;
				while (tondx <= ndx + 127 && (bb[tondx] != 0))
					tondx++;
				String mount_point = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 128;
				tondx = ndx;
				while (tondx <= ndx + 63 && (bb[tondx] != 0))
					tondx++;
				String mount_options = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 64;
				tondx = ndx;
				while (tondx <= ndx + 63 && (bb[tondx] != 0))
					tondx++;
				String optional_fields = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 64;
				tondx = ndx;
				while (tondx <= ndx + 15 && (bb[tondx] != 0))
					tondx++;
				String fstype = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 16;
				tondx = ndx;
				while (tondx <= ndx + 127 && (bb[tondx] != 0))
					tondx++;
				String mount_source = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 128;
				tondx = ndx;
				while (tondx <= ndx + 63 && (bb[tondx] != 0))
					tondx++;
				String super_options = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 64;
				long lsize = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| (((long)bb[ndx + 3] << 24) & 0xff000000L) 	| (((long)bb[ndx + 4] << 32) & 0xff00000000L)
						| (((long)bb[ndx + 5] << 40) & 0xff0000000000L) | (((long)bb[ndx + 6] << 48) & 0xff000000000000L)
						| (((long)bb[ndx + 7] << 56) & 0xff00000000000000L);
				ndx += 8;
				long lfree = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| (((long)bb[ndx + 3] << 24) & 0xff000000L) 	| (((long)bb[ndx + 4] << 32) & 0xff00000000L)
						| (((long)bb[ndx + 5] << 40) & 0xff0000000000L) | (((long)bb[ndx + 6] << 48) & 0xff000000000000L)
						| (((long)bb[ndx + 7] << 56) & 0xff00000000000000L);
				ndx += 8;

				IntMapValue row = new IntMapValue();

				row.put(XosDiskUsagePack.mountid, mountId);
				row.put(XosDiskUsagePack.parentid, parentId);
				row.put(XosDiskUsagePack.majorminor, majorminor);
				row.put(XosDiskUsagePack.root, root);
				row.put(XosDiskUsagePack.mount_point, mount_point);
				row.put(XosDiskUsagePack.mount_options, mount_options);
				row.put(XosDiskUsagePack.optional_fields, optional_fields);
				row.put(XosDiskUsagePack.fstype, fstype);
				row.put(XosDiskUsagePack.mount_source, mount_source);
				row.put(XosDiskUsagePack.super_options, super_options);
				row.put(XosDiskUsagePack.size, lsize);
				row.put(XosDiskUsagePack.free, lfree);

				l_free.add(lfree);
				l_fstype.add(fstype);
				l_major_minor.add(majorminor);
				l_mount_id.add(mountId);
				l_mount_option.add(mount_options);
				l_mount_point.add(mount_point);
				l_mount_source.add(mount_source);
				l_optional_fields.add(optional_fields);
				l_parent_id.add(parentId);
				l_root.add(root);
				l_size.add(lsize);
				l_super_options.add(super_options);

				if (debug) {
					if (lsize >= 1000000) {
						Logger.sysout("disk usage: " + mount_point + "(" + mount_source + ")  "
								+ (lsize - lfree) / 1024 / 1024 + " MB / " + lsize / 1024 / 1024 + " MB  "
								+ (lsize - lfree) / 1024 * 100 / (lsize / 1024) + " %");
					} else {
						Logger.sysout("disk usage: " + mount_point + "(" + mount_source + ")  0 MB / 0 MB");
					}
				}

				rows_dsku.add(row);

				Mount mount = new Mount();
				mount.mount_point = mount_point;
				mount.hash = HashUtil.hash(mount_point);
				// Percent used, computed in KiB: size 10240 and free 2560 give 7680/1024 = 7,
				// times 100 = 700, divided by 10 = 70. Sizes under 1024 give 0 and avoid a zero
				// divisor.
				mount.value = (lsize >= 1024) ? (int) ((lsize - lfree) / 1024 * 100 / (lsize / 1024)) : 0;
				mapMount.put(mount_point, mount);
				l_mount_pointH.add(mount.hash);
			}

			lastMountTime = curTime;

			TagCountPack tc_dsku = new TagCountPack();
			tc_dsku.category = "db_xos_disk_usage";
			tc_dsku.oid = oid;
			tc_dsku.time = curTime;
			tc_dsku.putTag("_no_5m_hour_", "");
			tc_dsku.putTag("oname", DbInfo.oname);
			tc_dsku.putTag("!rectype", 2L);

			tc_dsku.put("free", l_free);
			tc_dsku.put("fstype", l_fstype);
			tc_dsku.put("major_minor", l_major_minor);
			tc_dsku.put("mount_id", l_mount_id);
			tc_dsku.put("mount_option", l_mount_option);
			tc_dsku.put("mount_point", l_mount_point);
			tc_dsku.put("mount_source", l_mount_source);
			tc_dsku.put("optinal_fields", l_optional_fields);
			tc_dsku.put("parent_id", l_parent_id);
			tc_dsku.put("root", l_root);
			tc_dsku.put("size", l_size);
			tc_dsku.put("super_options", l_super_options);

			// The mount-point hashes act as row ids, the same keys osPack2RealCounterPack and
			// getIndexlist use for these mounts.
			tc_dsku.put("@id", l_mount_pointH);

			DataPackSender.send(tc_dsku);

			XosDiskUsagePack dskuPack = new XosDiskUsagePack();

			dskuPack.time = curTime;
			dskuPack.add(rows_dsku);

			DataPackSender.send(dskuPack);

			rows_dsku = null;
			doMount = 2;
			} finally {
				// If an exception leaves the flag at 1, it is reset to 0 so that readers stop
				// waiting; a normal finish has already set it to 2.
				if (doMount == 1)
					doMount = 0;
			}
			break;

		// Each entry is a 2-byte name length, the name, a 2-byte text length and the text, and
		// each becomes its own "file" TagCountPack.
		case 100: // 로그 파일
			if (nCount > 0) {
				String filename = null;
				for (int ii = 0; ii < nCount; ii++) {
					int fileNameLen = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00);
					ndx += 2;
					filename = new String(bb, ndx, fileNameLen);
					ndx += fileNameLen;

					// Extract log entry
					int logLen = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00);
					ndx += 2;
					String log = new String(bb, ndx, logLen);
					ndx += logLen;

					TagCountPack tc = new TagCountPack();
					tc.category = "file";
					tc.oid = oid;
					tc.time = curTime;
					tc.put("filename", filename);
					tc.put("log", log);
					DataPackSender.send(tc);
				}
				if (debug)
					Logger.printlnf("WA668", "FILE: " + filename);
			}
			break;

		// Answers the parked FLLS request: the local list goes in first, then each remote entry of
		// a 256-byte space-trimmed name and an 8-byte size. Without a pending request, the result
		// is discarded.
		case 101: // getfileviewlist
			ParamPack p = mapRequest.remove(101);
			MapValue m = new MapValue();
			ListValue listFilename = m.newList("filename");
			ListValue listFilesize = m.newList("filesize");
			getFileListLocal(m);
			if (nCount > 0) {
				for (int ii = 0; ii < nCount; ii++) {
					String filename = new String(bb, ndx, 256).trim();
					ndx += 256;

					long lsize = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
							| (((long)bb[ndx + 3] << 24) & 0xff000000L) | (((long)bb[ndx + 4] << 32) & 0xff00000000L)
							| (((long)bb[ndx + 5] << 40) & 0xff0000000000L) | (((long)bb[ndx + 6] << 48) & 0xff000000000000L)
							| (((long)bb[ndx + 7] << 56) & 0xff00000000000000L);
					ndx += 8;

					listFilename.add(filename);
					listFilesize.add(lsize);
					Logger.sysout("replyGetFileList: " + filename + "  size: " + lsize);
				}
			}
			if (p != null) {
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

		// Body: 8-byte begin, 4-byte size, then nSize - 12 bytes of contents, so nSize 112 carries
		// 100 bytes of text. The log shows 150 characters, or 1000 in debug mode.
		case 102: // getfileview
			p = mapRequest.remove(102);
			m = new MapValue();

			long begin = ((long) (bb[ndx] & 0xff)) | ((long) ((bb[ndx + 1] << 8) & 0xff00))
					| ((long) ((bb[ndx + 2] << 16) & 0xff0000)) | (((long) bb[ndx + 3] << 24) & 0xff000000L)
					| (((long) bb[ndx + 4] << 32) & 0xff00000000L) | (((long) bb[ndx + 5] << 40) & 0xff0000000000L)
					| (((long) bb[ndx + 6] << 48) & 0xff000000000000L) | (((long) bb[ndx + 7] << 56) & ~0xffffffffffffffL);
			ndx += 8;

			int size = (int) ((bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| (((long) bb[ndx + 3] << 24) & 0xff000000L));
			ndx += 4;

			String fileContents = new String(bb, ndx, nSize - 12);
			ndx += (nSize - 12);

			m.put("begin", begin);
			m.put("size", size);
			m.put("contents", fileContents);
			int nstrlen = fileContents.length();
			int nlimit = 150;
			if (debug)
				nlimit = 1000;

			Logger.sysout("replyGetFile: begin: " + begin + "  size: " + size + " (strlen: " + nstrlen + ") : "
					+ fileContents.substring(0, nstrlen > nlimit ? nlimit : nstrlen));

			if (p != null) {
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

		// Same framing as the file packet, but each entry becomes a LogSinkPack tagged "#DB" with
		// only the last path segment as the file, so "/x/y/a.log" becomes "a.log".
		case 105:
			if (nCount > 0) {
				String filename = null;
				for (int ii = 0; ii < nCount; ii++) {
					int fileNameLen = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00);
					ndx += 2;
					filename = new String(bb, ndx, fileNameLen);
					ndx += fileNameLen;

					// Extract log entry
					int logLen = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00);
					ndx += 2;
					String log = new String(bb, ndx, logLen);
					ndx += logLen;

					LogSinkPack lsp = new LogSinkPack();
					lsp.tags.put("oname", DbInfo.oname);
					lsp.time = curTime;
					String[] StrArray = filename.split("/");
					lsp.category = "#DB";
					lsp.fields.put("file", StrArray[StrArray.length - 1]);
					lsp.content = log;
					DataPackSender.send(lsp);

				}
				if (debug) {
					Logger.printlnf("WA668", "LOG: " + filename);
				}
			}
			break;

		// A MySQL slow-query record: NUL-padded start time (32), user (64), host (64), a 4-byte
		// id, schema (16), qc_hit (4), two floats, five integers, an optional 32-byte db when
		// nCount is 2, then a 2-byte SQL length and the text.
		case 200: // slow query
			int tondx = ndx;
			while (tondx <= ndx + 32 && (bb[tondx] != 0))
				tondx++;
			String start_time = new String(Arrays.copyOfRange(bb, ndx, tondx));
			ndx += 32;
			tondx = ndx;
			while (tondx <= ndx + 64 && (bb[tondx] != 0))
				tondx++;
			String userSlqr = new String(Arrays.copyOfRange(bb, ndx, tondx));
			ndx += 64;
			tondx = ndx;
			while (tondx <= ndx + 64 && (bb[tondx] != 0))
				tondx++;
			String hostSlqr = new String(Arrays.copyOfRange(bb, ndx, tondx));
			ndx += 64;
			int id = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| ((bb[ndx + 3] << 24) & 0xff000000);
			ndx += 4;

			tondx = ndx;
			while (tondx <= ndx + 16 && (bb[tondx] != 0))
				tondx++;
			String schema = new String(Arrays.copyOfRange(bb, ndx, tondx));
			ndx += 16;

			tondx = ndx;
			while (tondx <= ndx + 4 && (bb[tondx] != 0))
				tondx++;
			String qc_hit = new String(Arrays.copyOfRange(bb, ndx, tondx));
			ndx += 4;

			int query_time_int = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| ((bb[ndx + 3] << 24) & 0xff000000);
			// The four bytes are the IEEE bit pattern of a float, so they are reinterpreted as a
			// float instead of being converted as an integer.
			float query_time = Float.intBitsToFloat(query_time_int);
			ndx += 4;

			int lock_time_int = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| ((bb[ndx + 3] << 24) & 0xff000000);
			float lock_time = Float.intBitsToFloat(lock_time_int);
			ndx += 4;

			int rows_sent = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| ((bb[ndx + 3] << 24) & 0xff000000);
			ndx += 4;
			int rows_examined = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| ((bb[ndx + 3] << 24) & 0xff000000);
			ndx += 4;

			int rows_affected = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| ((bb[ndx + 3] << 24) & 0xff000000);
			ndx += 4;

			int bytes_sent = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| ((bb[ndx + 3] << 24) & 0xff000000);
			ndx += 4;

			int timestamp = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| ((bb[ndx + 3] << 24) & 0xff000000);
			ndx += 4;

			String db = "";
			if (nCount == 2) {
				tondx = ndx;
				while (tondx <= ndx + 32 && (bb[tondx] != 0))
					tondx++;
				db = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 32;
			}
			int sqllen = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00);
			ndx += 2;
			String sql = new String(bb, ndx, sqllen);
			ndx += sqllen;

			List<IntMapValue> rows_sl = new ArrayList<IntMapValue>();
			IntMapValue row = new IntMapValue();
			row.put(XosMySlowQueryPack.id, id);
			row.put(XosMySlowQueryPack.start_time, start_time);
			row.put(XosMySlowQueryPack.user, userSlqr);
			row.put(XosMySlowQueryPack.host, hostSlqr);
			row.put(XosMySlowQueryPack.schema, schema);
			row.put(XosMySlowQueryPack.qc_hit, qc_hit);
			row.put(XosMySlowQueryPack.query_time, query_time);
			row.put(XosMySlowQueryPack.lock_time, lock_time);
			row.put(XosMySlowQueryPack.rows_sent, rows_sent);
			row.put(XosMySlowQueryPack.rows_examined, rows_examined);
			row.put(XosMySlowQueryPack.rows_affected, rows_affected);
			row.put(XosMySlowQueryPack.bytes_sent, bytes_sent);
			row.put(XosMySlowQueryPack.timestamp, timestamp);
			row.put(XosMySlowQueryPack.sql, sql);

			if (debug) {
				if (debugDetail)
					Logger.sysout("Slowquery: id: " + id + ", start_time: " + start_time + ", user: " + userSlqr
							+ ", host: " + hostSlqr + ", query_time: " + query_time + ", lock_time: " + lock_time
							+ ", rows_sent: " + rows_sent + ", rows_examined: " + rows_examined + ", timestamp: "
							+ timestamp + ", sql: " + (sql.length() > 100 ? sql.substring(0, 99) + "..." : sql));
				else
					Logger.sysout("Slowquery: " + start_time + ", query_time: " + query_time + ", sql: "
							+ (sql.length() > 100 ? sql.substring(0, 99) + "..." : sql));
			}
			// The single row is sent both as an XosMySlowQueryPack and as a TagCountPack; db
			// becomes a tag only for the nCount 2 layout.
			rows_sl.add(row);

			// XOS MySQL Slow Query List Pack
			XosMySlowQueryPack mySlowQueryPack = new XosMySlowQueryPack();
			mySlowQueryPack.time = curTime;
			mySlowQueryPack.add(rows_sl);
			DataPackSender.send(mySlowQueryPack);

			TagCountPack tc = new TagCountPack();
			tc.putTag("oname", DbInfo.oname);
			tc.putTag("_no_5m_hour_", "");
			tc.category = "db_mysql_slowquery";
			tc.time = curTime;
			tc.put("id", id);
			tc.put("start_time", start_time);
			tc.put("user", userSlqr);
			tc.put("host", hostSlqr);
			tc.put("schema", schema);
			tc.put("qc_hit", qc_hit);
			tc.put("query_time", query_time);
			tc.put("lock_time", lock_time);
			tc.put("rows_sent", rows_sent);
			tc.put("rows_examined", rows_examined);
			tc.put("rows_affected", rows_affected);
			tc.put("bytes_sent", bytes_sent);
			tc.put("timestamp", timestamp);
			if (nCount == 2)
				tc.putTag("db", db);
			tc.put("sql", sql);

			DataPackSender.send(tc);
			break;

		case 201: // setslowquery reply
			// The reply's status byte is read as a signed value and kept only for logging.
			setSlowQueryLogOk = bb[ndx];
			Logger.sysout("setSlowQueryLog ret: " + setSlowQueryLogOk);
			ndx++;
			break;

		case 202: // setlog reply
			setLogOk = bb[ndx];
			Logger.sysout("setLog ret: " + setLogOk);
			ndx++;
			break;

		// A PostgreSQL slow-query record: a 32-byte time text, a coltype bitmask that selects the
		// optional 32-byte app, user, db and client fields (0x01–0x08) and a 4-byte pid (0x10),
		// then a float duration, a 32-byte type and a 2-byte SQL length with the text. With
		// coltype 0x06, only user and db are present.
		case 210:
			tondx = ndx;
			while (tondx <= ndx + 32 && (bb[tondx] != 0))
				tondx++;
			String time = new String(Arrays.copyOfRange(bb, ndx, tondx));
			ndx += 32;
			int coltype = bb[ndx];
			ndx += 1;

			String pg_midinfo_app = null;
			String pg_midinfo_user = null;
			String pg_midinfo_db = null;
			String pg_midinfo_client = null;
			int pg_midinfo_pid = 0;

			if ((coltype & 0x01) != 0) {
				tondx = ndx;
				while (tondx <= ndx + 32 && (bb[tondx] != 0))
					tondx++;
				pg_midinfo_app = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 32;
			}

			if ((coltype & 0x02) != 0) {
				tondx = ndx;
				while (tondx <= ndx + 32 && (bb[tondx] != 0))
					tondx++;
				pg_midinfo_user = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 32;
			}

			if ((coltype & 0x04) != 0) {
				tondx = ndx;
				while (tondx <= ndx + 32 && (bb[tondx] != 0))
					tondx++;
				pg_midinfo_db = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 32;
			}

			if ((coltype & 0x08) != 0) {
				tondx = ndx;
				while (tondx <= ndx + 32 && (bb[tondx] != 0))
					tondx++;
				pg_midinfo_client = new String(Arrays.copyOfRange(bb, ndx, tondx));
				ndx += 32;
			}

			if ((coltype & 0x10) != 0) {
				pg_midinfo_pid = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
			}

			int duration_int = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
					| ((bb[ndx + 3] << 24) & 0xff000000);
			float duration = Float.intBitsToFloat(duration_int);
			// The received value is divided by 1000, so 1500.0 becomes 1.5.
			duration /= 1000.0f;
			ndx += 4;

			tondx = ndx;
			while (tondx <= ndx + 32 && (bb[tondx] != 0))
				tondx++;
			String type = new String(Arrays.copyOfRange(bb, ndx, tondx));
			ndx += 32;

			int pgsqllen = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00);
			ndx += 2;
			String pgsql = new String(bb, ndx, pgsqllen);
			ndx += pgsqllen;

			if (debug) {
				Logger.sysout("Slowquery: time: " + time + ", coltype: " + coltype + ", duration: " + duration
						+ ", sql: " + (pgsql.length() > 100 ? pgsql.substring(0, 99) + "..." : pgsql));
			}

			TagCountPack tc_pg = new TagCountPack();
			tc_pg.putTag("oname", DbInfo.oname);
			tc_pg.putTag("_no_5m_hour_", "");
			tc_pg.category = "slowquery"; // force
			tc_pg.time = curTime;
	        String dateString = time;
			long epochTimestamp = 0;
			// The text time is kept as logtime, and logtimestamp is 0 when neither pattern in
			// parseDateTime matches.
			epochTimestamp = parseDateTime(time);

			tc_pg.put("logtime", time);
			tc_pg.put("logtimestamp", epochTimestamp);
			if (pg_midinfo_app != null)
				tc_pg.put("application_name", pg_midinfo_app);
			if (pg_midinfo_user != null)
				tc_pg.put("usename", pg_midinfo_user);
			if (pg_midinfo_db != null)
				tc_pg.put("datname", pg_midinfo_db);
			if (pg_midinfo_client != null)
				tc_pg.put("client", pg_midinfo_client);
			// A pid of 0 is treated as absent, the same as when bit 0x10 is not set.
			if (pg_midinfo_pid != 0)
				tc_pg.put("pid", pg_midinfo_pid);
			tc_pg.put("duration", duration);
			tc_pg.put("type", type);
			tc_pg.put("sql", pgsql);

			DataPackSender.send(tc_pg);

			// The same record is sent a second time under another category, reusing the first
			// pack's tag hash, tags and fields.
			TagCountPack tc_pg2 = new TagCountPack();
			tc_pg2.time = tc_pg.time;
            tc_pg2.category = "db_postgresql_slowquery";
			tc_pg2.putTag("_no_5m_hour_", "");
            tc_pg2.tagHash = tc_pg.tagHash;  // Copy tagHash
            tc_pg2.tags.putAll(tc_pg.tags);  // Copy tags
            tc_pg2.fields.putAll(tc_pg.fields);  // Copy fields
            DataPackSender.send(tc_pg2);
			break;

		case 900: // INIT REPLY
			// Marking the reply before parsing it stops runUDP from sending its own INIT, even if
			// initReceive sends one because of "init=1".
			initReplyed = true;
			String init = new String(Arrays.copyOfRange(bb, ndx, ndx + nSize));
			ndx += nSize;
			initReceive(init);
			break;

		// Hands the finished sample on. In queue mode, it is stored under its CPU-packet time
		// while fewer than 100 entries are waiting and dropped otherwise; in direct mode, it is
		// sent. A fresh pack then starts, so the next cycle's values do not mix with this one.
		case 999: // END packet
			if (toRealCounterPack) {
				if(mapOsPack.size() < 100)
					mapOsPack.put(osPack.time, osPack);
			} else {
				DataPackSender.send(osPack);
			}
			osPack = new XosCounterPack();
			if (debug)
				Logger.printlnf("WA661", "END packet");
			break;
		// Each entry is an 8-byte SQL id, a 2-byte length and the SQL text, stored in SqlInfoMap
		// under that id.
		case 1101: // CSQL
			for (int ii = 0; ii < nCount; ii++) {
				long sql_id = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| (((long)bb[ndx + 3] << 24) & 0xff000000L) | (((long)bb[ndx + 4] << 32) & 0xff00000000L)
						| (((long)bb[ndx + 5] << 40) & 0xff0000000000L) | (((long)bb[ndx + 6] << 48) & 0xff000000000000L)
						| (((long)bb[ndx + 7] << 56) & 0xff00000000000000L);
				ndx += 8;
				sqllen = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00);
				ndx += 2;
				sql = new String(bb, ndx, sqllen);
				ndx += sqllen;
				SqlInfoMap.set(sql_id, sql);
			}
			break;
		// Each entry is a 1-byte name length, the table name, then total pages and total objects.
		// data is pages times 16384, computed as a long, and a final row with an empty table name
		// carries the sums. For tables of 10 and 5 pages, the rows report 163840 and 81920 and the
		// total row reports 245760.
		case 1103: // CBTB
			long sum_total_pages = 0;
			long sum_total_objects = 0;

			for (int ii = 0; ii < nCount; ii++) {
				byte len = bb[ndx];
				ndx += 1;
				String class_name = new String(bb, ndx, len);
				ndx += len;
				int total_pages = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;
				int total_objects = (bb[ndx] & 0xff) | ((bb[ndx + 1] << 8) & 0xff00) | ((bb[ndx + 2] << 16) & 0xff0000)
						| ((bb[ndx + 3] << 24) & 0xff000000);
				ndx += 4;

				TagCountPack tc_cubtable = new TagCountPack();
				tc_cubtable.time = curTime;
				tc_cubtable.category = "db_tables";
				tc_cubtable.putTag("oname", DbInfo.oname);
				tc_cubtable.put("table", class_name);
				tc_cubtable.put("data", total_pages * 16384L);
				tc_cubtable.put("rows", total_objects);
				sum_total_pages += total_pages * 16384L;
				sum_total_objects += total_objects;
				DataPackSender.send(tc_cubtable);
			}

			TagCountPack tc_cubtable = new TagCountPack();
			tc_cubtable.time = curTime;
			tc_cubtable.category = "db_tables";
			tc_cubtable.putTag("oname", DbInfo.oname);
			tc_cubtable.put("table", "");
			tc_cubtable.put("data", sum_total_pages);
			tc_cubtable.put("rows", sum_total_objects);
			DataPackSender.send(tc_cubtable);
			Logger.sysout("Cubrid Table info recved. count: " + nCount + "  size: " + nSize);
			break;
		}
		// runUDP ignores this index, and each datagram is decoded from offset 0.
		return ndx;
	}
}
