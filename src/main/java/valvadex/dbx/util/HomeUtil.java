/*
 * Manages agent jar files in the directory of the running AgentBoot jar: it lists them, deletes
 * ones not in use, and takes in a new jar in chunks. save writes each chunk at its offset into
 * name plus ".tmp". done then checks the temp file's length and CRC and renames it to the final
 * name, so all save calls must come first. Only names starting "valvadex.agent.dbx-" and ending
 * ".jar" are accepted.
 */
package valvadex.dbx.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.TreeSet;

import valvadex.dbx.boot.AgentBoot;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;

public class HomeUtil {
	public static String[] getDbxAgentJarFiles() {
		TreeSet<String> out = new TreeSet<String>();
		File homeDir = new File(home);
		File[] files = homeDir.listFiles();
		for (File file : files) {
			if (file.getName().startsWith("valvadex.agent.dbx-") && file.getName().endsWith(".jar"))
				out.add(file.getName());
		}
		// The TreeSet hands back the names sorted and without duplicates.
		return out.toArray(new String[out.size()]);
	}

	private static String home = JarUtil.getJarLocation(AgentBoot.class);
	private static String currentName = JarUtil.getJarFileName(AgentBoot.class);

	public static boolean delete(String dbxAgent) {
		if (isCurrentDbxAgent(dbxAgent))
			throw new RuntimeException("can not delete the activated dbx agent");
		if (isDbxAgent(dbxAgent) == false)
			return false;
		return new File(home, dbxAgent).delete();
	}

	private static boolean isCurrentDbxAgent(String dbxAgent) {
		// An unknown current name counts as a match, which blocks every delete and done. The test
		// is a substring match against the running jar's name.
		return currentName == null ||  currentName.indexOf(dbxAgent) >= 0;
	}

	public static void save(String file, long pos, byte[] data) {
		if (isDbxAgent(file) == false)
			return;
		File f = new File(home, file + ".tmp");
		// Offset 0 starts a new transfer and drops any old temp file. An offset past the file's
		// current length is ignored, so chunks must arrive without gaps.
		if (pos == 0) {
			if (f.exists())
				f.delete();
		} else {
			if (f.length() < pos)
				return;
		}
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "rw");
			raf.seek(pos);
			raf.write(data);
		} catch (Exception e) {
			System.out.println("homeutil.save(): file: " + file + "  exception: " + e);
			return;
		} finally {
			FileUtil.close(raf);
		}
	}

	public static int done(String file, long size, int crc32) {
		if (isCurrentDbxAgent(file))
			return -1;
		if (isDbxAgent(file) == false)
			return -4;

		File f = new File(home, file + ".tmp");
		if (f.length() != size) {
			return -2;
		}
		int fcrc = FileUtil.getCrc(f);
		// A computed CRC of 0 fails even when the caller sent 0.
		if (fcrc == 0 || fcrc != crc32) {
			return -3;
		}
		if (f.renameTo(new File(home, file)) == false)
			throw new RuntimeException("can not rename dbx agent: " + file);
		return 0;
	}

	private static boolean isDbxAgent(String file) {
		return file.startsWith("valvadex.agent.dbx-") && file.endsWith(".jar");
	}
}
