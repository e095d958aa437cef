package valvadex.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import valvadex.lang.H1;

/**
 * File helpers; the reading and saving ones report failure by their result instead of throwing.
 */
public class FileUtil {

	/**
	 * Closes anything closeable, ignoring errors; always returns null so a field can be cleared in
	 * the same statement.
	 */
	public static Object close(Object o) {
		if (o instanceof AutoCloseable) {
			try {
				((AutoCloseable) o).close();
			} catch (Throwable t) {
			}
		}
		return null;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[8192];
		int n;
		while ((n = in.read(buff)) >= 0) {
			out.write(buff, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Returns null when the file cannot be read.
	 */
	public static byte[] readAll(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return readAll(in);
		} catch (Exception e) {
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Returns the number of bytes written, or -1 on failure.
	 */
	public static int save(File file, byte[] data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return data.length;
		} catch (Exception e) {
			return -1;
		} finally {
			close(out);
		}
	}

	public static int save(String file, byte[] data) {
		return save(new File(file), data);
	}

	/**
	 * Creates or truncates the file and sets its length to size (zero filled).
	 */
	public static void createNew(File file, long size) {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rw");
			raf.setLength(size);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			close(raf);
		}
	}

	/**
	 * Deletes the files of dir whose names start with prefix and end with suffix.
	 */
	public static void delete(String dir, String prefix, String suffix) {
		File[] files = new File(dir == null ? "." : dir).listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isFile() && name.startsWith(prefix) && name.endsWith(suffix)) {
				files[i].delete();
			}
		}
	}

	/**
	 * CRC-32 of the file's content, or 0 when it cannot be read.
	 */
	public static int getCrc(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			CRC32 crc = new CRC32();
			byte[] buff = new byte[8192];
			int n;
			while ((n = in.read(buff)) >= 0) {
				crc.update(buff, 0, n);
			}
			return (int) crc.getValue();
		} catch (Exception e) {
			return 0;
		} finally {
			close(in);
		}
	}

	/**
	 * Hands each line of the UTF-8 file to the handler, in order.
	 */
	public static void scanLines(File file, H1<String> handler) throws Exception {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				handler.process(line);
			}
		} finally {
			close(r);
		}
	}
}
