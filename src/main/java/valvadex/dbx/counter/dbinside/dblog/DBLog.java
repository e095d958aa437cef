/*
 * Tails one database log file and forwards each new complete line as a LogSinkPack. A name
 * containing %Y-%m-%d is resolved to today's date by updateFile. The first readable process call
 * only records the current end, so existing content is skipped. Later calls read forward from
 * file_pos in buffer-sized chunks.
 */
package valvadex.dbx.counter.dbinside.dblog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

public class DBLog {
	private String filename;
	private boolean activated = false;
	private int pattern;

	private long hourUnit;
	private File file;

	/**
	 * A value of -1 means no position yet; the next readable process call jumps to the end of the
	 * file.
	 */
	private long file_pos = -1;
	private long last_check_time;

	public DBLog(String filename) {
		this.filename = filename;

		if (filename.indexOf("%Y-%m-%d") >= 0) {
			this.pattern = 1;
			updateFile();
		}

		if (file == null) {
			file = new File(this.filename);
			Logger.yellow("dblog update target: " + this.filename);
		}
	}

	public void updateFile() {
		if (pattern == 0) {
			return;
		}

		long nowHunit = System.currentTimeMillis() % 3600000;

		if (nowHunit == hourUnit) {
			return;
		}
		hourUnit = nowHunit;

		if (pattern == 1) {
			SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd");
			String ymd = sm.format(new Date());
			String realName = StringUtil.replace(this.filename,
					"%Y-%m-%d", ymd);
			String lastName;
			lastName = file == null ? "" : file.getName();
			file = new File(realName);
			// A changed name means a new file, so reset makes process start at its end instead of
			// reusing the old offset.
			if (!lastName.equals(realName)) {
				reset();
				Logger.yellow("dblog update target: " + realName);
			}
		}
	}

	public void process() throws IOException {
		if (!file.canRead()) {
			// CASE : Permission 부족
			file_pos = -1;
			return;
		}

		if (file_pos < 0) {
			file_pos = file.length();
			return;
		}

		long now = System.currentTimeMillis();
		if (now < last_check_time + conf.dblog_check_interval)
			return;

		last_check_time = System.currentTimeMillis();
		// A file shorter than file_pos was truncated or replaced, so reading restarts from its new
		// end.
		if (file_pos > file.length()) {
			file_pos = file.length();
			return;
		}

		// The length is read once, so lines appended during this call wait for the next one.
		long fileLength = file.length();
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "r");
			for (int readCnt = 0; readCnt < conf.dblog_read_count; readCnt++) {
				if (file_pos >= fileLength) {
					return;
				}
				raf.seek(file_pos);
				byte[] buffer = new byte[conf.dblog_buffer_size];
				int len = raf.read(buffer);
				if (len == 0) {
					return;
				}
				// Only whole lines are sent; the partial tail stays unread and is read again from
				// file_pos next time.
				int end = lineEnd(buffer, len);
				if (end == 0) {
					return;
				}
				file_pos += end;
				parseAndSend(buffer, end);
			}
		} finally {
			FileUtil.close(raf);
		}
	}

	private void parseAndSend(byte[] buffer, int len) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(buffer, 0, len);
		BufferedReader r = new BufferedReader(new InputStreamReader(bin));

		String line = r.readLine();
		while (line != null) {
			send(this, line);
			line = r.readLine();
		}
	}

	// Length up to the last complete line; a full buffer without a newline is taken whole.
	private static int lineEnd(byte[] buffer, int len) {
		// With an 8-byte buffer and data "ab\ncd" (len 5), the last newline is at index 2, so 3 is
		// returned and "cd" waits; a partial buffer with no newline returns 0.
		for (int i = len - 1; i >= 0; i--) {
			if (buffer[i] == '\n') {
				return i + 1;
			}
		}
		return len == buffer.length ? len : 0;
	}

	static Configure conf = Configure.getInstance();

	private void send(DBLog wlog, String line) {
		LogSinkPack p = new LogSinkPack();
		p.time = DateUtil.currentTime();
		p.category = "#DB";
		p.tags.put("file", wlog.file.getName());
		p.content = line;
		// line carries the file's current length in bytes, not a line number.
		p.line = wlog.file.length();
		DataPackSender.send(p);
	}

	public void activate() {
		if (activated == false) {
			// The start position is set only when the log is not already active, so repeated
			// activate calls keep file_pos.
			if (file.exists()) {
				file_pos = file.length();
			} else {
				file_pos = -1;
			}
		}
		activated = true;
	}

	public void stop() {
		activated = false;
	}

	public boolean isActive() {
		return activated;
	}

	@Override
	public String toString() {
		return "DBLog [activated=" + activated + ", file=" + file
				+ ", file_pos=" + file_pos + "]";
	}

	public void reset() {
		file_pos = -1;
	}

}
