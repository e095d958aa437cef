package valvadex.util;

/**
 * The Java runtime and operating system this process runs on.
 */
public class SystemUtil {
	public static final String JAVA_VERSION = System.getProperty("java.version", "");
	public static final boolean IS_JAVA_1_4 = JAVA_VERSION.startsWith("1.4");
	public static final boolean IS_JAVA_1_5 = JAVA_VERSION.startsWith("1.5");
	public static final boolean IS_LINUX = System.getProperty("os.name", "").toLowerCase().startsWith("linux");
	/** Class file major version of the runtime, e.g. 52 for Java 8. */
	public static final int majorVersion = classVersion();

	private static int classVersion() {
		try {
			String v = System.getProperty("java.class.version", "0");
			int dot = v.indexOf('.');
			return Integer.parseInt(dot < 0 ? v : v.substring(0, dot));
		} catch (Exception e) {
			return 0;
		}
	}
}
