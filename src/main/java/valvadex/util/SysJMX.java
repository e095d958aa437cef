package valvadex.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

/**
 * Facts about this process and machine, read once.
 */
public class SysJMX {
	private static int pid = -1;
	private static String hostName;

	/**
	 * The process id, taken from the runtime name ("pid@host"); 0 if it cannot be read.
	 */
	public static synchronized int getProcessPID() {
		if (pid < 0) {
			pid = 0;
			try {
				String name = ManagementFactory.getRuntimeMXBean().getName();
				int at = name.indexOf('@');
				pid = Integer.parseInt(at < 0 ? name : name.substring(0, at));
			} catch (Throwable t) {
			}
		}
		return pid;
	}

	public static synchronized String getHostName() {
		if (hostName == null) {
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (Throwable t) {
				String name = ManagementFactory.getRuntimeMXBean().getName();
				int at = name.indexOf('@');
				hostName = at < 0 ? "localhost" : name.substring(at + 1);
			}
		}
		return hostName;
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}
}
