/*
 * Boots the dbx agent process. main reads the command-line switches, and on Linux exits with 99
 * when a pid marker names a live agent. It then resolves the home directory and waits for
 * configuration; when DbInfo.dbRDS is set, it runs a local shttp server and waits until Secret
 * values arrive before applying the configuration. init connects to the collection server, starts
 * counter collection and, when configured, the OS-info receiver, then sends JVM, OS and disk facts
 * as the boot pack. It creates dbx-<pid>.valvadex and polls every 10 s, exiting with 0 when that
 * file disappears or with 77 after exitForUpdate sets forUpdate.
 */
package valvadex.dbx.boot;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import shttp.Server;
import shttp.process.jobs.Secret;

import valvadex.Version;
import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.CountCollector;
import valvadex.dbx.counter.task.AgentInfo;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.dbx.logo.Logo;
import valvadex.dbx.net.TcpRequestMgr;
import valvadex.dbx.net.TcpSession;
import valvadex.dbx.os.RecvOSInfo;
import valvadex.exec.ShutdownManager;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

/**
 * The bootstrap of the dbx agent.
 * 
 */
public class AgentBoot {
	/**
	 * Set by exitForUpdate and polled by init's wait loop; when true the process exits with 77.
	 */
	static boolean forUpdate = false;

	/**
	 * checkPidFile reads valvadex.home before the jar-location default is applied, so without -home
	 * it scans the current directory. Exit status 99 means another agent is already running.
	 */
	public static void main(String[] args) {

		ShellArg sh = new ShellArg(args);
		if (sh.hasKey("-home"))
			SystemX.setProperty("valvadex.home", sh.get("-home"));
		if (sh.hasKey("-oname"))
			SystemX.setProperty("valvadex.oname", sh.get("-oname"));
		if(sh.hasKey("-d"))
			Logger.sysoutTo = true;
		if (SystemUtil.IS_LINUX) {
			int existsPidFile = checkPidFile();
			if (existsPidFile == 1) {
				System.exit(99);
			}
		}
		AgentBoot agentBoot = new AgentBoot();

		// Without -home, the directory holding the agent jar becomes the home.
		if (SystemX.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(AgentBoot.class);
			SystemX.setProperty("valvadex.home", home);
		}
		Configure conf = Configure.getInstance();
		conf.waitForInit();

		// shttp
		if(DbInfo.dbRDS){

			Server server = Server.getInstance(); // 로컬에서 web server 실행
			while (true) {
				try {
					// The wait ends once any one of the four Secret values is set; an interrupt is
					// printed and the loop keeps waiting.
					if (Secret.id.isEmpty() && Secret.port == 0 && Secret.ip.isEmpty() && Secret.pwd.isEmpty()) {
						Thread.sleep(1000);
					} else {
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			conf.apply();
		}
		try {
			SystemX.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
			SystemX.setProperty("valvadex.logo", "valvadex.logo");
			Logo.print();

			Logger.info("Admin: " + SysJMX.getUserName());
			Logger.info("PID: " + SysJMX.getProcessPID());

			Logger.info("Java Path: " + SystemX.getProperty("java.home"));
			Logger.info("Java Version: " + SystemUtil.JAVA_VERSION);

			// Class file version 50 corresponds to Java 6, so older runtimes stop here without
			// calling init.
			if (SystemUtil.majorVersion < 50) {
				Logger.info("The DBX needs JAVA 1.6 or later.");
				return;
			}

			// Without a license, main returns before init, so no connection or collection starts.
			if (StringUtil.isEmpty(conf.license)) {
				Logger.info("No license available");
				System.out.println("No license available");
				return;
			}

			SecurityMaster.getInstance().waitForInit();
			Logger.println("VALVADEX-804", "Valvadex DBX Agent Started" + "\n\t-Dwhatap.server.host="
					+ Arrays.toString(conf.valvadex_server_host) + "\n\t-Dwhatap.server.port="
					+ conf.valvadex_server_port);

		} catch (Throwable t) {
			// A failure in the startup logging is only logged; init still runs below.
			Logger.printStackTrace(t);
		}
		agentBoot.init();
	}

	private AgentBoot() {
	}

	public void init() {
		final String AGENT_HOME = SystemX.getProperty("valvadex.home");
		SystemX.setProperty("valvadex.enabled", "true");
		Configure conf = Configure.getInstance();
		autoAgentNameOrPattern();

		Configure.TCP_SESSION_ALLOWED = true;
		SecurityMaster secu = SecurityMaster.getInstance();
		// Init logo print
		Logo.print();
		// Shifting the PID into the high 32 bits makes agents started at the same moment on one
		// host still get different seeds.
		long seed = System.nanoTime() ^ (((long) SysJMX.getProcessPID()) << 32);
		KeyGen.setSeed(seed);

		TcpRequestMgr.getInstance();

		// 수집서버와의 Connection
		TcpSession tcp = TcpSession.getInstance();
		// Blocks until the collection server session is up, so everything below runs connected.
		tcp.waitForConnection();
		DataTextAgent.getInstance().add((byte) 13, secu.OID, secu.ONAME);

		ParamPack param = new ParamPack();
		AgentInfo.bootParam = param;

		Logger.println("WA106", "Counter collector start");
		CountCollector.getInstance();

		String xos_ip = conf.xos;
		int xos_port = 0;
		boolean isxcub = false;

		// An xos value of "0" switches to the xcub host and port; if xcub is also "0", the check
		// below skips the OS-info receiver.
		if (xos_ip.equals("0")) {
			xos_ip = conf.xcub;
			xos_port = conf.xcub_port;
			isxcub = true;
		} else {
			xos_port = conf.xos_port;
		}

		if (xos_ip.compareTo("0") != 0) {
			int port = xos_port;
			int opt = 0;

			// opt is a bit set: 1 debugXos, 32 debugDetail, 2 iowait, 4 buffcache, 8 for xos_opt
			// bit 0, 64 tcp and 16 for xcub; for example, xcub with iowait and tcp gives 2 + 64 +
			// 16 = 82.
			if ((conf.debug & Configure.debugXos) != 0)
				opt = 1;
			if ((conf.debug & Configure.debugDetail) != 0)
				opt += 32;
			if (conf.xos_cpu_iowait)
				opt += 2;
			if (conf.xos_mem_buffcache)
				opt += 4;
			if ((conf.xos_opt & 1) != 0)
				opt += 8;
			if (conf.xos_tcp)
				opt += 64;

			if (isxcub)
				opt |= 1 << 4;
			RecvOSInfo.getInstance(port, xos_ip, opt, secu.OID);
		}
		// args
		Properties sysPropX = SystemX.getProperties();
		Properties sysProp = System.getProperties();

		copy(sysProp, param, "java.version");
		copy(sysProp, param, "java.vendor");
		copy(sysProp, param, "java.home");

		copy(sysProp, param, "os.name");
		copy(sysProp, param, "os.arch");

		copy(sysProp, param, "file.encoding");
		copy(sysProp, param, "user.dir");
		copy(sysProp, param, "user.home");
		copy(sysProp, param, "user.country");
		copy(sysProp, param, "user.timezone");
		copy(sysProp, param, "user.language");

		copy(sysPropX, param, "valvadex.jvm.cmd");
		copy(sysPropX, param, "valvadex.error");

		RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();
		List<String> cmdArgs = rmx.getInputArguments();
		for (int i = 0; i < cmdArgs.size(); i++) {
			String x = cmdArgs.get(i);
			// The first four characters become the key and the rest the value, so "-Xmx512m" gives
			// "-Xmx" = "512m" and "-Xss1m" gives "-Xss" = "1m".
			if (x.startsWith("-Xm") || x.startsWith("-Xs")) {
				param.put(x.substring(0, 4), x.substring(4));
			} else if (x.equals("-Xint")) {
				param.put("-Xint", new BooleanValue(true));
			}
		}

		param.put("java.name", rmx.getName());
		param.put("java.start", rmx.getStartTime());

		copy(sysPropX, param, "valvadex.pid");
		copy(sysPropX, param, "valvadex.home");
		copy(sysPropX, param, "valvadex.ip");
		copy(sysPropX, param, "valvadex.port");
		copy(sysPropX, param, "valvadex.oid");
		copy(sysPropX, param, "valvadex.oname");
		copy(sysPropX, param, "valvadex.name");
		copy(sysPropX, param, "valvadex.type");
		
		param.put("valvadex.version", Version.getAgentFullVersion());
		com.sun.management.OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		param.put("valvadex.cpu.count",operatingSystemMXBean.getAvailableProcessors());
		// Integer division by 1024 twice turns bytes into whole megabytes; for example,
		// 1,610,612,736 bytes becomes "1536MB".
		param.put("valvadex.physical.memory",operatingSystemMXBean.getTotalPhysicalMemorySize()/1024/1024 +"MB");
		File fileSystem = new File("/");
		param.put("valvadex.disk.free", fileSystem.getFreeSpace()/1024/1024 +"MB");
		param.put("valvadex.disk.total", fileSystem.getTotalSpace()/1024/1024 +"MB");

		DataPackSender.sendBoot(param);

		Logger.println("WA107", param.toFormatString());

		System.out.println(new Date(System.currentTimeMillis()) + "  Valvadex DBX Agent Started  "
				+ SystemX.getProperty("valvadex.oname"));
		// Stale dbx-*.valvadex files are removed, then this process's own file is created. If the
		// home directory is unwritable, the current directory is tried. If that also fails, the
		// process exits with 1.
		FileUtil.delete(AGENT_HOME, "dbx-", ".valvadex");
		File exit = new File(AGENT_HOME, "dbx-" + SysJMX.getProcessPID() + ".valvadex");
		try {
			exit.createNewFile();
		} catch (Exception e) {
			exit = new File("dbx-" + SysJMX.getProcessPID() + ".valvadex");
			try {
				exit.createNewFile();
			} catch (Exception k) {
				Logger.printStackTrace(k);
				System.exit(1);
			}

		}
		// deleteOnExit removes the marker on a normal JVM exit, so a stale file usually means the
		// process was killed.
		exit.deleteOnExit();

		// keep running until the pid file is removed or an update is requested
		while (true) {
			if (exit.exists() == false || forUpdate) {
				break;
			}
			ThreadUtil.sleep(10000);
		}
		ShutdownManager.shutdown();
		// 77 tells whatever launched the agent that an update was requested; 0 is an ordinary
		// stop.
		if (forUpdate) {
			System.exit(77);
		} else {
			System.exit(0);
		}
	}

	/**
	 * Returns 1 when a dbx-*.valvadex file names a PID whose command line contains
	 * valvadex.agent.dbx. It returns 0 when none does, when the directory cannot be listed, or as
	 * soon as an update marker is found, so a restart after exitForUpdate is never blocked.
	 */
	public static int checkPidFile() {
		File[] files = new File(SystemX.getProperty("valvadex.home", ".")).listFiles();
		int ret = 0;
		if (files == null)
			return ret;
		for (File f : files) {
			if (f.isFile()) {
				String nm = f.getName();
				if (nm.startsWith("dbx-") && nm.endsWith(".valvadex")) {
					if (nm.contains("update")) return 0;
					// The PID is taken from the name after "dbx-"; a name that yields no number
					// makes parseInt throw out of this method.
					String pidStr = StringUtil.trimDigit(nm.substring(4));
					int pid = Integer.parseInt(pidStr);
					int pr_ret = 0;
					pr_ret = checkProcess(pid,"valvadex.agent.dbx");
					if (pr_ret == 1) {
						Logger.sysout("valvadex.agent.dbx already running! pid: " + pid);
						ret = 1;
						break;
					}
					else {
						Logger.sysout("pid file (" + nm + ") exist but not running. pid: " + pid);
						continue;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns 1 if /proc/<pid>/cmdline contains procname, 0 if not, and -1 if it cannot be read,
	 * for example because the process is gone. Arguments there are NUL-separated, so contains can
	 * match within the single line readLine usually returns.
	 */
	public static int checkProcess(int pid, String procname) {
		String filename = "/proc/" + pid + "/cmdline";
		int ret = 0;
		try {
			FileReader r = new FileReader(filename);
			BufferedReader br = new BufferedReader(r);
			String readLine;

			while ((readLine = br.readLine()) != null) {
				if (readLine.contains(procname)) {
					ret = 1;
					break;
				}
			}
			br.close();
			r.close();
		} catch (Exception e) {
			Logger.sysout("checkProcess exception: " + e);
			ret = -1;
		}

		return ret;
	}

	/**
	 * Leaves a dbx-update.valvadex marker so the next checkPidFile returns 0. init's loop then
	 * sees forUpdate within 10 s and exits with 77.
	 */
	public static void exitForUpdate() {
		final String AGENT_HOME = SystemX.getProperty("valvadex.home");
		File f = new File(AGENT_HOME, "dbx-" + "update" + ".valvadex");
		FileUtil.createNew(f, 0);
		forUpdate = true;
		Logger.println("WA109", "dbx agent update! stopping agent to restart.");
	}

	/**
	 * An -oname given on the command line wins; otherwise object_name, when set, becomes
	 * valvadex.name, and the PID property is always refreshed.
	 */
	private void autoAgentNameOrPattern() {
		String oname = SystemX.getProperty("valvadex.oname");
		if (StringUtil.isNotEmpty(oname)) {
			return;
		}
		if (StringUtil.isNotEmpty(Configure.getInstance().object_name)) {
			SystemX.setProperty("valvadex.name", Configure.getInstance().object_name);
		}
		SystemX.setProperty("valvadex.pid", Integer.toString(SysJMX.getProcessPID()));
	}

	/**
	 * Keys missing from the source properties leave no entry in the pack.
	 */
	private static void copy(Properties sysp, ParamPack map, String key) {
		if (sysp.containsKey(key))
			map.put(key, sysp.getProperty(key));
	}
}
