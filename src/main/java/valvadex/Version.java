package valvadex;

/**
 * The build version, from the jar manifest's Implementation-Version when there is one.
 */
public class Version {
	private static final String VERSION = read();

	private static String read() {
		Package p = Version.class.getPackage();
		String v = p == null ? null : p.getImplementationVersion();
		return v == null ? "1.0" : v;
	}

	public static String getAgentFullVersion() {
		return VERSION;
	}

	/**
	 * The version of the setup tool, built with the agent.
	 */
	public static String getServerFullVersion() {
		return VERSION;
	}
}
