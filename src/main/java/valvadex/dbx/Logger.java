/*
 * Process-wide static logger that formats lines with LogFormat, appends them to logname.log under
 * logroot and, when sysoutTo is set, echoes them to standard output. The first static block
 * registers a ConfObserver that reopens the file when log_root or log_name change and refreshes
 * the date helper's time zone. The second static block starts a daemon thread that, while
 * log_rotation_enabled is set, renames the file when the day changes and deletes old files about
 * hourly. All assignments to the shared writer pw and to logfile happen under the Logger class
 * lock. getLogFiles and read let callers list recent log files and page backwards through one of
 * them.
 */
package valvadex.dbx;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.TimeZone;

import valvadex.Version;
import valvadex.dbx.conf.ConfLog;
import valvadex.dbx.util.LogFormat;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.value.MapValue;
import valvadex.util.AnsiPrint;
import valvadex.util.CompareUtil;
import valvadex.util.DateTimeHelper;
import valvadex.util.FileUtil;
import valvadex.util.IClose;
import valvadex.util.StringLongLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class Logger {
	/**
	 * Every println-style method passes this as the sysout flag, so when true each line is also
	 * printed to standard output.
	 */
	public static boolean sysoutTo;
	/**
	 * Process name put into each formatted line; openFile and setProcName default it to the
	 * process id.
	 */
	public static String oname;
	public static String exception = "*** EXCEPTION! *** ";

	/**
	 * Time of the last accepted line per id, used by checkOk for throttling and bounded by
	 * setMax(1000).
	 */
	private static StringLongLinkedMap lastLog = new StringLongLinkedMap().setMax(1000);
	private static String logtimezone = "";
	static{
		// The key suffix is the current milliseconds mod 1000, so the name runs from Logger-0 to
		// Logger-999.
		ConfObserver.add("Logger-"+System.currentTimeMillis()%1000,new Runnable() {
			public void run() {
				update(ConfLog.log_root, ConfLog.log_name);
				updateTimeZone();
			}
		});
		// Applies the current configuration at class load, so the file is open before any line is
		// written.
		update(ConfLog.log_root, ConfLog.log_name);
		updateTimeZone();
	}
		
	/**
	 * interval is in seconds; 0 or less turns throttling off (see checkOk).
	 */
	public static void println(String id, int interval, Object message) {
		if (checkOk(id, interval) == false)
			return;
		write(LogFormat.build(oname, id, toString(message)), sysoutTo);
	}

	public static void println(String id, int interval, Throwable t) {
		if (checkOk(id, interval) == false)
			return;
		write(LogFormat.build(oname, id, t.toString()), sysoutTo);
		write(ThreadUtil.getStackTrace(t), sysoutTo);
	}

	public static void println(String id, int interval, Throwable t, boolean stack) {
		if (checkOk(id, interval) == false)
			return;
		write(LogFormat.build(oname, id, t.toString()), sysoutTo);
		if (stack) {
			write(ThreadUtil.getStackTrace(t), sysoutTo);
		}
	}

	public static void println(String id, int interval, String message, Throwable t) {
		if (checkOk(id, interval) == false)
			return;
		write(LogFormat.build(oname, id, message), sysoutTo);
		write(ThreadUtil.getStackTrace(t), sysoutTo);
	}

	public static void println(String id, int interval, String message, Throwable t, boolean stack) {
		if (checkOk(id, interval) == false)
			return;
		// The exception message is appended straight after message, with no separator.
		write(LogFormat.build(oname, id, message + t.getMessage()), sysoutTo);
		if (stack)
			write(ThreadUtil.getStackTrace(t), sysoutTo);
	}

	private static String toString(Object message) {
		return message == null ? "null" : message.toString();
	}

	/**
	 * Renders the full stack trace, including causes, into a string without writing it to the log.
	 */
	public static String getCallStack(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			t.printStackTrace(pw);
			return sw.toString();
		} finally {
			pw.close();
		}
	}

	/**
	 * Drops ids on ConfLog's ignore list, then throttles per id: with sec 10, a line accepted at
	 * time t blocks that id until t+10 s. Only accepted calls update the stored time.
	 */
	public static boolean checkOk(String id, int sec) {
		if (ConfLog.isIgnoreLog(id))
			return false;
		if (sec > 0) {
			long last = lastLog.get(id);
			long now = System.currentTimeMillis();
			if (now < last + sec * 1000) {
				return false;
			}
			lastLog.put(id, now);
		}
		return true;
	}

	/**
	 * Holding the class lock keeps lines from different threads from interleaving. On any failure
	 * pw is closed and replaced by FileUtil.close's return value, and the message still reaches
	 * stdout when requested.
	 */
	private static synchronized void write(String msg, boolean sysout) {
		try {
			if (pw != null) {
				pw.println(msg);
				pw.flush();
			}
			if (sysout)
				System.out.println(msg);
		} catch (Throwable e) {
			pw = (PrintWriter) FileUtil.close(pw);
			if (sysout)
				System.out.println(msg);
		}
	}

	/**
	 * Appends msg as is, with no newline and no stdout echo.
	 */
	public static synchronized void write(String msg) {
		try {
			if (pw != null) {
				pw.print(msg);
				pw.flush();
			}
		} catch (Throwable e) {
			pw = (PrintWriter) FileUtil.close(pw);
		}
	}

	/**
	 * Does nothing when the trimmed root and name equal the current ones; otherwise closes the
	 * writer and opens the new file, reporting an open failure through errorOut.
	 */
	public static synchronized void update(String logroot, String logname) {
		logroot = StringUtil.trimEmpty(logroot);
		logname = StringUtil.trimEmpty(logname);

		if (logroot.equals(Logger.logroot) && logname.equals(Logger.logname))
			return;
		Logger.logroot = logroot;
		Logger.logname = logname;
		pw = (PrintWriter) FileUtil.close(pw);
		try{
			openFile();
		} catch(Throwable t){
			errorOut(t.getMessage());
		}
	}

	/**
	 * Writes a banner with the version, start time, pid and absolute log path. If the directory
	 * cannot be written, pw stays null and no banner is written.
	 */
	public static void start() {
		try{
			openFile();
			if (pw != null) {
				pw.println("");
				pw.println("ValvaDex Java v"+Version.getAgentFullVersion());
				pw.println("Start " + LogFormat.dateHelper.datetime(System.currentTimeMillis()) + " pid=" + SysJMX.getProcessPID());
				pw.println(logfile.getAbsolutePath());
				pw.println("");
				pw.flush();
			}
		} catch(Throwable t){
			errorOut(t.getMessage());
		}
	}

	public static void setProcName(String nm) {
		// A null or empty name falls back to the process id; longer names are cut to 50
		// characters.
		if (nm == null || nm.length() == 0) {
			oname = Integer.toString(SysJMX.getProcessPID());
		} else {
			oname = StringUtil.truncate(nm, 50);
		}
	}

	static PrintWriter pw;
	static File logfile;
	/**
	 * Static fields are initialised in text order, so these run after the first static block has
	 * already set them through update; they reassign the ConfLog values as they are.
	 */
	private static String logname = ConfLog.log_name;
	private static String logroot = ConfLog.log_root;
	
	/**
	 * Acts only when no writer exists and leaves an open one alone. It creates the directory if
	 * needed; if the directory is still not writable, it returns with pw null, and lines then go
	 * only to stdout when sysoutTo is set. The file is opened for appending.
	 */
	private static synchronized void openFile() throws IOException {
		if (pw == null) {
			if (oname == null) {
				oname = Integer.toString(SysJMX.getProcessPID());
			}

			File root = new File(logroot);
			if (!root.canWrite()) {
				root.mkdirs();
			}
			if (!root.canWrite())
				return;
			File file = new File(root, logname + ".log");
			pw = new PrintWriter(new FileWriter(file, true));
			logfile = file;
		}
	}

	/**
	 * One day in milliseconds; dividing and then multiplying by it truncates a timestamp to its
	 * UTC midnight, which decides when rotation happens.
	 */
	static long ROTATION_UNIT = 1000L * 60 * 60 * 24;
	static Thread logThread = new Thread() {
		long last = System.currentTimeMillis();
		long lastDateUnit = System.currentTimeMillis() / ROTATION_UNIT * ROTATION_UNIT;

		public void run() {
			// Passes every 10 seconds while this is still Logger.logThread; errors from process
			// are discarded so the loop keeps running.
			while (Logger.logThread == Thread.currentThread()) {
				try {
					if (ConfLog.log_rotation_enabled) {
						process();
					}
				} catch(Throwable e){
				}
				try {
					Thread.sleep(10000L);
				} catch (InterruptedException e) {
				}
			}
		}

		public synchronized void process() {
			long now = System.currentTimeMillis();
			// Runs the old-file cleanup at most once per hour.
			if (now > last + 1000L * 60 * 60) {
				last = now;
				Logger.check();
			}

			long nowDateUnit = System.currentTimeMillis() / ROTATION_UNIT * ROTATION_UNIT;
			synchronized (Logger.class) {
			// On a new UTC day the writer is closed. A file over 100 bytes is renamed to
			// logname-yyyymmdd.log for the previous day, adding .1, .2 and so on when that name is
			// taken. Smaller files keep their name and are appended to.
			if (logfile != null && logfile.exists() && lastDateUnit != nowDateUnit) {
				pw = (PrintWriter) FileUtil.close(pw);

				if (logfile.length() > 100) {
					try {
						File toFile = new File(logfile.getParent(), logname + "-" + LogFormat.dateHelper.yyyymmdd(System.currentTimeMillis() - ROTATION_UNIT)
								+ ".log");
						int n = 1;
						while (toFile.exists()) {
							toFile = new File(logfile.getParent(), logname + "-" + LogFormat.dateHelper.yyyymmdd(System.currentTimeMillis() - ROTATION_UNIT)
									+ ".log" + "." + n);
							n++;
						}
						logfile.renameTo(toFile);
					} catch (Throwable e) {
					}
				}
			}
			// Updated even when nothing was rotated, so each day change triggers at most one
			// rotation.
			lastDateUnit = nowDateUnit;

			try {
				// Runs on every pass, so whenever pw is null a new writer is opened here.
				openFile();
			} catch(Throwable t){
				errorOut(t.getMessage());
			}
			}
		}
	};
	static {
		logThread.setName("ValvaDex-Log");
		logThread.setDaemon(true);
		logThread.start();
	}

	/**
	 * Deletes logs dated in a 3-day window just before the keep period: with log_keep_days 7 and
	 * today's UTC midnight T, it removes the files for T-10, T-9 and T-8 days. It removes the
	 * plain name and numbered copies .1 to .99, stopping at the first missing number. Files older
	 * than the window are not touched.
	 */
	protected static void check() {
		if(!ConfLog.log_rotation_enabled)
			return;
		if(ConfLog.log_keep_days<=0)
			return;
		if (StringUtil.isEmpty(logname) || StringUtil.isEmpty(logroot))
			return;
		
		long day = 1000L*60*60*24;
		long keep_stime =  System.currentTimeMillis()/day*day -  ConfLog.log_keep_days*day;
		long check_stime =  keep_stime - 3*day;
		
		File root = new File(logroot);
		for(long time = check_stime; time < keep_stime; time += day){
			try {
				File file = new File(root, logname + "-" + LogFormat.dateHelper.yyyymmdd(time) + ".log");
				if(file.exists()){
					file.delete();
						red("delete log: " +file);
				}
				for (int i = 1; i < 100; i++) {
					file = newFile(root, time, i);
					if(file.exists()==false)
						break;
					file.delete();
					red("delete log: " +file);
				}
			} catch (Throwable t) {
					red("delete log: " + t);
			}
		}
	}

	private static File newFile(File root, long time, int i) {
		return new File(root, logname + "-" + LogFormat.dateHelper.yyyymmdd(time) + ".log" + "." + i);
	}

	/**
	 * This and the methods after it skip checkOk, so the ignore list and throttling do not apply
	 * to them.
	 */
	public static void println(String message) {
		write(LogFormat.build(oname, message), sysoutTo);
	}

	public static void println(String message, Throwable t) {
		write(LogFormat.build(oname, message), sysoutTo);
		write(ThreadUtil.getStackTrace(t), sysoutTo);
	}

	public static void println(String id, String message) {
		message = LogFormat.build(oname, id, message);
		write(message, sysoutTo);
	}

	public static void println(String id, String message, Throwable t) {
		message = LogFormat.build(oname, id, message);
		write(message, sysoutTo);
		write(ThreadUtil.getStackTrace(t), sysoutTo);
	}

	public static void printlnf(String id, String message) {
		message = LogFormat.build(oname, id, message);
		write(message, sysoutTo);
	}

	public static void print(String id, String message) {
		message = LogFormat.build(oname, id, message);
		write(message, sysoutTo);
	}

	public static void info(String id, String message) {
		message = LogFormat.build(oname, id, message);
		write(message, sysoutTo);
	}

	static long last_open_error = 0;

	/**
	 * Prints at most one message per minute, so repeated open failures do not flood the console.
	 */
	private static void errorOut(String message) {
		long now = System.currentTimeMillis();
		if(now-last_open_error<60000L) // 1 min
			return;
		
		last_open_error = now;
		System.out.println(message);
	}

	/**
	 * Writes timestamped lines to its own file, which is truncated when opened; if opening fails,
	 * every println is ignored.
	 */
	public static class FileLog implements IClose {
		private PrintWriter out;

		public FileLog(String filename) {
			try {
				out = new PrintWriter(new FileWriter(filename));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void println(String message) {
			if (out == null)
				return;
			out.println(LogFormat.dateHelper.datetime(System.currentTimeMillis()) + " " + message);
			out.flush();
		}

		public void close() {
			FileUtil.close(out);
		}
	}

	/**
	 * Lists the current log and rotated logs with their sizes, skipping those dated more than a
	 * month back and stopping at 100 entries. The date is the text between "logname-" and the
	 * first '.', so name-yyyymmdd.log.2 yields yyyymmdd; text of any other length is skipped.
	 */
	public static MapValue getLogFiles() {
		long agoOneMonthTime = LogFormat.dateHelper.getMonth(System.currentTimeMillis(), -1);
		MapValue out = new MapValue();

		String valvadex_prefix = logname;
		File dir = new File(logroot);
		File curFile = new File(dir, logname + ".log");
		if (curFile.exists()) {
			out.put(curFile.getName(), curFile.length());
		}

		File[] files = dir.listFiles();
		if (files == null)
			return out;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()==true)
				continue;
			String name = files[i].getName();
			if (name.startsWith(valvadex_prefix + "-") == false)
				continue;

			int x = name.indexOf('.');
			if (x < 0)
				continue;

			String date = name.substring(valvadex_prefix.length() + 1, x);
			if (date.length() != 8)
				continue;
			if (LogFormat.dateHelper.yyyymmdd(date) < agoOneMonthTime)
				continue;
			try {
				out.put(files[i].getName(), files[i].length());
			} catch (Exception e) {
			}
			if (out.size() >= 100)
				break;
		}
		return out;
	}

	public static class LogData {
		public long before;
		public long next;
		public String text;

		public LogData(long pre, long next, String text) {
			this.before = pre;
			this.next = next;
			this.text = text;
		}
	}

	/**
	 * Reads up to length bytes ending at endpos, or at the end of the file when endpos is
	 * negative. before is the start offset, to pass as endpos for the preceding chunk; next is the
	 * endpos for the following chunk, or -1 when that would pass the end. For a 5000-byte file and
	 * length 1000, endpos -1 reads 4000..5000 with next -1, and endpos 2000 reads 1000..2000 with
	 * next 3000.
	 */
	public static LogData read(String file, long endpos, long length) {
		if (file == null || length==0)
			return null;
		String valvadex_prefix = logname;
		if (file.startsWith(valvadex_prefix) == false)
			return null;
		// only plain file names inside the log directory
		if (file.indexOf('/') >= 0 || file.indexOf('\\') >= 0)
			return null;

		File dir = new File(logroot);
		File log = new File(dir, file);

		if (endpos < 0)
			endpos = log.length();
		long start = Math.max(0, endpos - length);
		if (log.canRead() && log.length() >= start) {
			long available = log.length() - start;
			long readable = Math.min(available, length);
			byte[] buff = new byte[(int) readable];
			RandomAccessFile r = null;
			try {
				r = new RandomAccessFile(log, "r");
				r.seek(start);
				r.read(buff);

				long next = r.getFilePointer();

				// at end of file
				if (next + length > r.length()) {
					next = -1;
				} else {
					next += length;
				}
				// The bytes are decoded with the platform default charset.
				return new LogData(start, next, new String(buff));
			} catch (Throwable e) {
				return null;
			} finally {
				FileUtil.close(r);
			}

		} else {
			return null;
		}
	}

	public static void printStackTrace(Throwable t) {
		// Logs the exception message in red, then its stack trace.
		write(LogFormat.build(oname, AnsiPrint.red(t.getMessage())), sysoutTo);
		write(ThreadUtil.getStackTrace(t),sysoutTo);
	}

	public static void sysout(String message) {
		write(LogFormat.build(oname,message), sysoutTo);
	}
	public static void info(String message) {
		write(LogFormat.build(oname,message), sysoutTo);
	}

	
	public static void red(String m) {
		write(LogFormat.build(oname,AnsiPrint.red(m)), sysoutTo);
	}

	public static void green(String m) {
		write(LogFormat.build(oname,AnsiPrint.green(m)), sysoutTo);
	}
	public static void cyan(String m) {
		write(LogFormat.build(oname,AnsiPrint.cyan(m)), sysoutTo);
	}


	public static void green(String id, String m) {
		m = LogFormat.build(oname, id, AnsiPrint.green(m));
		write(m, sysoutTo);
	}

	public static void yellow(String m) {
		write(LogFormat.build(oname, AnsiPrint.yellow(m)), sysoutTo);
	}

	public static void yellow(String id, String m) {
		m = LogFormat.build(oname, id, AnsiPrint.yellow(m));
		write(m, sysoutTo);
	}

	
	/**
	 * Rebuilds LogFormat's date helper only when log_timezone has changed. An empty value selects
	 * DateTimeHelper's default; otherwise the id goes through TimeZone.getTimeZone, which maps
	 * unknown ids to GMT. Failures are ignored.
	 */
	protected static void updateTimeZone(){
		try {
			if(CompareUtil.equals(logtimezone, ConfLog.log_timezone))
				return;
			logtimezone = ConfLog.log_timezone;
			if(StringUtil.isEmpty(logtimezone)||"GMT".equalsIgnoreCase(logname)){
				LogFormat.dateHelper= DateTimeHelper.getDateTimeHelper();
			}else{
				TimeZone timezone = TimeZone.getTimeZone(logtimezone);
				LogFormat.dateHelper = DateTimeHelper.getDateTimeHelper(timezone);
			}
		} catch(Throwable t){
		}
	}
}
