/*
 * This task runs an external log-check shell script and passes it the configured log path. By
 * default it runs at most once per calendar day, or at a fixed interval if configuration sets one.
 * process first gates on time elapsed since the last check, and then, in daily mode, on the date.
 * execute runs the command through the platform shell, drains stderr on a second thread and
 * returns stdout. The constructor resolves a bare script name against the home directory and picks
 * the mode.
 */
package valvadex.dbx.counter.task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;

public class CheckLog implements IDBTask {
	private long last_check = 0;
	private long last_shot = 0;
	/**
	 * The constructor overwrites this default with the configured script name.
	 */
	private String checkLogShell = SystemX.getProperty("valvadex.home", ".") + File.separatorChar + "checklog.sh";
	/**
	 * This is two hours in ms, the default spacing between checks in daily mode.
	 */
	private int checklog_interval = 7200000;
	private boolean checkPerDay = true;
	
	public void init() {
		
	}

	public void process(long time) {
		if (time - last_check < checklog_interval)
			return;
		last_check = time;
		if (checkPerDay) {
			// Dates are compared as yymmdd strings in the default time zone. Because last_shot
			// starts at construction time, the script first runs on a later calendar day.
			String dateCheck = String.format("%1$ty%1$tm%1$td", time);
			String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
			Logger.sysout("CheckLog date check : " + dateCheck + " , " + dateLast);
			if (dateCheck.equals(dateLast))
				return;
			last_shot = time;
		}
		Logger.sysout("Do CheckLog." );
		File f = new File(checkLogShell);
		if (f.exists()) {
			Configure conf = Configure.getInstance();
			Logger.sysout(execute(checkLogShell + " " + conf.dbx_log_path));
		} else {
			Logger.sysout("check_log_shell file not found: " + checkLogShell);
		}
	}
	
	public String execute(String cmd){

		Process process = null;
		Runtime runtime = Runtime.getRuntime();
		StringBuffer successOutput = new StringBuffer();
		StringBuffer errorOutput = new StringBuffer();
		BufferedReader successBufferReader = null;
		BufferedReader errorBufferReader  = null;
		String msg = null;
		
		List<String> cmdList = new ArrayList<String>();
		// Windows runs the command through "cmd /c", and every other OS through "/bin/sh -c", so
		// the whole cmd string is handed to the shell as one argument.
		if(System.getProperty("os.name").indexOf("Windows") > -1){
			cmdList.add("cmd");
			cmdList.add("/c");
		}else{
			cmdList.add("/bin/sh");
			cmdList.add("-c");
		}

		cmdList.add(cmd);
		
		String[] array = cmdList.toArray(new String[cmdList.size()]);
		String lineSeparator = System.getProperty("line.separator");

		try {
			process = runtime.exec(array);
			
			// command error, drained on its own thread while stdout is read
			errorBufferReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			final BufferedReader errReader = errorBufferReader;
			final StringBuffer errOut = errorOutput;
			final String errSeparator = lineSeparator;
			// Reading stderr on its own thread keeps the child from blocking on a full stderr pipe
			// while this thread blocks on stdout.
			Thread errorThread = new Thread() {
				public void run() {
					try {
						String errMsg;
						while((errMsg = errReader.readLine()) != null){
							errOut.append(errMsg + errSeparator);
						}
					} catch (IOException e) {
						Logger.printStackTrace(e);
					}
				}
			};
			errorThread.start();
			
			// command output
			successBufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			int line = 0;
			while((msg = successBufferReader.readLine()) != null){
				// Lines are joined with the platform separator and no trailing separator. For
				// example, "a" and "b" give "a" + separator + "b".
				if (line == 0)
					successOutput.append(msg);
				else
					successOutput.append(lineSeparator + msg);
				line++;
			}
			
			// wait for the command error output to be fully read
			errorThread.join();
			
			process.waitFor();
			
			// A non-zero exit or any stderr text is only logged. Stdout is still returned.
			if(process.exitValue() != 0 || !errorOutput.toString().isEmpty()){
				Logger.sysout("Error: " + successOutput.toString() + " : " + errorOutput.toString() + " : "+ cmd);
			}
			
		} catch (IOException e) {
			Logger.printStackTrace(e);
		} catch (InterruptedException e) {
			Logger.printStackTrace(e);
		} finally {
			try {
				process.destroy();
				if(successBufferReader != null){
					successBufferReader.close();
				}
				if(errorBufferReader != null){
					errorBufferReader.close();
				}
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}
		
		return successOutput.toString();
	}


	public CheckLog() {
		Configure conf = Configure.getInstance();
		checkLogShell = conf.check_log_shell;
		// A name with no separator is taken to be relative to the home directory, and "." is used
		// when that property is unset.
		if (checkLogShell.indexOf(File.separatorChar) == -1)
			checkLogShell = SystemX.getProperty("valvadex.home", ".") + File.separatorChar + checkLogShell;
		last_shot = System.currentTimeMillis();
		last_check = last_shot;
		if (conf.check_log_interval != 0) {
			// Values from 24 to 1000000 are rejected and daily mode stays.
			if (conf.check_log_interval > 23 && conf.check_log_interval <= 1000000) {
				Logger.sysout("check_log_interval out of valid time: " + conf.check_log_interval + "  ignored (check a day)");
			} else { 
				// values above 1000000 carry seconds in the lower digits, otherwise hours
				if (conf.check_log_interval > 1000000)
					checklog_interval = conf.check_log_interval % 1000000 * 1000;
				else
					checklog_interval = conf.check_log_interval * 3600 * 1000;
				checkPerDay = false;
				Logger.sysout("check_log_interval = " + conf.check_log_interval);
			}
		}
	}
	

}
