package valvadex.util;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;

/**
 * Where a class was loaded from.
 */
public class JarUtil {

	/**
	 * The folder of the jar holding the class, or the classes folder itself; null if unknown.
	 */
	public static String getJarLocation(Class<?> c) {
		File f = getSource(c);
		if (f == null)
			return null;
		return f.isDirectory() ? f.getAbsolutePath() : f.getAbsoluteFile().getParent();
	}

	/**
	 * The file name of the jar holding the class; null when it was not loaded from a jar.
	 */
	public static String getJarFileName(Class<?> c) {
		File f = getSource(c);
		if (f == null || f.isDirectory())
			return null;
		return f.getName();
	}

	private static File getSource(Class<?> c) {
		try {
			CodeSource cs = c.getProtectionDomain().getCodeSource();
			if (cs != null && cs.getLocation() != null) {
				return new File(cs.getLocation().toURI());
			}
			URL u = c.getResource("/" + c.getName().replace('.', '/') + ".class");
			if (u != null && "jar".equals(u.getProtocol())) {
				String path = u.getPath();
				return new File(new URL(path.substring(0, path.indexOf("!/"))).toURI());
			}
		} catch (Exception e) {
		}
		return null;
	}
}
