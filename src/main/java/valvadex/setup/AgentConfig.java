/*
 * Runs an interactive console setup that fills a valvadex.conf property file step by step. main
 * loads any existing file so its values become prompt defaults, then asks for the ValvaDex server
 * address, the project access key and the DBMS type. It then passes the same ConsoleReader and
 * PropertyX to MySqlSetup or PostgreSqlSetup, which use the read helpers here and set the shared
 * static connCheck once a test connection opens. Only after that flag is set does main write the
 * file and echo it, and typing q or quit at any prompt ends the process.
 */
package valvadex.setup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.HashSet;

import jline.console.ConsoleReader;

import valvadex.dbx.Configure;
import valvadex.lang.H1;
import valvadex.lang.License;
import valvadex.setup.logo.DBLogo;
import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.CipherAgent;
import valvadex.util.FileUtil;
import valvadex.util.PropertyX;
import valvadex.util.ShellArg;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

/**
 * Interactive console setup for valvadex.conf. It asks for the server address, the access key and
 * the DBMS type, then hands off to a per-DBMS setup. The file is written only after that setup
 * sets connCheck.
 */
public class AgentConfig {
	/**
	 * Base directory for the config file; main also passes it to the per-DBMS setup as its library
	 * directory, so downloaded drivers land under home/jdbc.
	 */
	static String home = ".";
	static String dbms = "";
	static String masterkey = null;
	/**
	 * Project code parsed from the accepted access key, kept so readAccessKey can print it again
	 * in its summary.
	 */
	static long pcodecheck;
	static int addressCount;
	/**
	 * Set to true by MySqlSetup or PostgreSqlSetup once a test connection opens; main saves the
	 * file only when it is true.
	 */
	static boolean connCheck = false;
	static CipherAgent cipherMaster = new CipherAgent(SysJMX.getHostName());
	static StringKeyLinkedMap<String> param = new StringKeyLinkedMap<String>();

	public static void main(String[] args) throws Exception {
		ShellArg sh = new ShellArg(args);

		// -home and -conf are both optional; without them the file is ./valvadex.conf.
		if (sh.hasKey("-home")) {
			home = sh.get("-home");
		}

		String confName = "valvadex.conf";
		if (sh.hasKey("-conf")) {
			confName = sh.get("-conf");
		}
		File confFile = new File(home, confName);

		PropertyX prop = Configure.newPropetryX();
		// Loading an existing file first lets every prompt offer the earlier value as its default.
		if (confFile.exists()) {
			prop.load(confFile);
		}

		System.out.println();
		ConsoleReader reader = new ConsoleReader();
		// The order matters: readAccessKey prints the server host and port, which
		// readValvaDexServerAddress must already have put into prop.
		readStep(1);
		readValvaDexServerAddress(reader, prop);
		readStep(2);
		readAccessKey(reader, prop);
		readStep(3);
		String dbms = readDBMS(reader, prop);

		// Only mysql and postgresql have a setup here; any other accepted type leaves connCheck
		// false, so the file is not saved.
		if ("mysql".equals(dbms)) {
			MySqlSetup s = new MySqlSetup(home);
			s.process(reader, prop);
		} else if ("postgresql".equals(dbms)) {
			PostgreSqlSetup s = new PostgreSqlSetup(home);
			s.process(reader, prop);
		}
		if (connCheck) {
			prop.save(confFile);
			System.out.println();
			System.out.println(AnsiPrint.yellow(confFile.getAbsolutePath() + " saved"));
			System.out.println();

			System.out.println("******************* valvadex.conf *****************************");

			FileUtil.scanLines(confFile, new H1<String>() {
				int i = 1;

				public void process(String line) throws Exception {
					line = StringUtil.trim(line);
					if (i++ % 2 == 0)
						System.out.println(AnsiPrint.yellow(line));
					else
						System.out.println(AnsiPrint.green(line));
				}

			});
			System.out.println("************************************************************");

		}
	}

	/**
	 * DBMS names readDBMS accepts when typed out in full; the check is case-sensitive, so MySQL is
	 * not accepted while mysql is.
	 */
	static HashSet<String> dbmsList = new HashSet<String>();
	static {
		dbmsList.add("mysql");
		dbmsList.add("postgresql");
		dbmsList.add("redis");
		dbmsList.add("tibero");
		dbmsList.add("mssql");
		dbmsList.add("oracle");
	}

	/**
	 * Any answer is normalized through CastUtil.cboolean and stored as the string true or false;
	 * the default is false when the key is unset.
	 */
	protected static void readAgentInsideDBserver(ConsoleReader reader, PropertyX prop) throws Exception {
		String answer = read(reader, prop.getProperty("agent_inside_dbserver_enabled", "false"), "Install the agent inside the database server");
		prop.setProperty("agent_inside_dbserver_enabled", String.valueOf(CastUtil.cboolean(answer)));
	}

	/**
	 * Number shortcuts 1 and 2 are mapped to names before the membership check; for example 2
	 * becomes mysql, passes dbmsList, prints its logo and is stored under dbms. Any value still
	 * not in dbmsList re-prompts, offering the stored dbms as the default.
	 */
	private static String readDBMS(ConsoleReader reader, PropertyX prop) throws Exception {
		String dbms = read(reader, prop.getProperty("dbms"), "Monitoring DBMS Type? (" + AnsiPrint.green("choose number:1.postgresql 2.mysql") + ")");
		while (true) {
			switch (dbms) {
			case "1":
				dbms = "postgresql";
				break;
			case "2":
				dbms = "mysql";
				break;
				
			}
			if (dbmsList.contains(dbms)) {
				DBLogo.print(dbms);
				prop.setProperty("dbms", dbms);
				break;
			}
			dbms = read(reader, prop.getProperty("dbms"), "Monitoring DBMS Type? (" + AnsiPrint.green("choose number:1.postgresql 2.mysql 3.oracle") + ")");
		}
		return dbms;
	}

	/**
	 * Loops until License.getKey yields a nonzero pcode. A key that throws while parsing is
	 * cleared, so the next prompt has no default and a blank line is not accepted; a key that
	 * parses to pcode 0 is offered again as the default.
	 */
	private static void readAccessKey(ConsoleReader reader, PropertyX prop) throws Exception {
		String license = read(reader, prop.getProperty("license"), "ValvaDex Project Access Key");
		while (true) {
			long pcode = 0;
			try {
				pcode = License.getKey(license).pcode;
			} catch (Exception e) {
				System.out.println(AnsiPrint.red("Invalid project access key"));
				pcode = 0;
				license = "";
			}
			if (pcode != 0) {
				System.out.println(AnsiPrint.green("The project access key for pcode=" + pcode) + "\n");
				pcodecheck = pcode;
				break;
			}
			license = read(reader, license, "ValvaDex Project Access Key");
		}
		prop.setProperty("license", license);
		System.out.println("[Valvadex Server Information]");
		System.out.println(AnsiPrint.yellow("\nValvaDex Server Address is " + prop.getProperty("valvadex.server.host") + ":" + prop.getProperty("valvadex.server.port")));
		System.out.println(AnsiPrint.yellow("The project access key for pcode=" + pcodecheck + "\n"));
	}

	/**
	 * Re-prompts until a TCP connect to host:port succeeds, with the previous answers as defaults
	 * and 6600 as the first port default. Only a verified pair is written to prop, and the method
	 * returns true whenever it returns.
	 */
	private static boolean readValvaDexServerAddress(ConsoleReader reader, PropertyX prop) throws Exception {
		String host = read(reader, prop.getProperty("valvadex.server.host"), "ValvaDex Server Ip");
		String port = read(reader, prop.getProperty("valvadex.server.port", "6600"), "ValvaDex Server Port");

		while (!isAddrOk(host, CastUtil.cint(port))) {
			host = read(reader, host, "ValvaDex Server Ip");
			port = read(reader, port, "ValvaDex Server Port");
		}
		System.out.println(AnsiPrint.green("ValvaDex Server Address is " + host + ":" + port + "\n"));
		prop.setProperty("valvadex.server.host", host);
		prop.setProperty("valvadex.server.port", port);
		return true;
	}

	/**
	 * Asks the same question and writes the same agent_inside_dbserver_enabled key as
	 * readAgentInsideDBserver.
	 */
	protected static void readInsideDbServerAgent(final ConsoleReader reader, final PropertyX prop) throws Exception {
		final String answer = read(reader, prop.getProperty("agent_inside_dbserver_enabled", "false"),
				"Install the agent inside the database server");
		prop.setProperty("agent_inside_dbserver_enabled", String.valueOf(CastUtil.cboolean(answer)));
	}

	/**
	 * Reachability test by one TCP connect with a 1000 ms timeout; any failure, including an
	 * unresolvable host, is printed with its message and reported as false.
	 */
	static boolean isAddrOk(String host, int port) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), 1000);
			socket.close();
			return true;
		} catch (Throwable t) {
			System.out.println(AnsiPrint.red("Invalid " + host + ":" + port + " " + t.getMessage()));
			System.out.println();
		}
		return false;
	}

	/**
	 * Shows the default in the prompt when there is one. Input is trimmed; a blank line returns
	 * the default, or keeps reading when the default is empty. q or quit exits the JVM with status
	 * 1, and end of input returns null.
	 */
	static String read(ConsoleReader reader, String def, String req) throws IOException {
		if (StringUtil.isNotEmpty(def)) {
			reader.setPrompt(req + "  (" + AnsiPrint.green("default " + def) + ")? ");
		} else {
			reader.setPrompt(req + "? ");
		}
		String line;
		while ((line = reader.readLine()) != null) {
			final String cmd = StringUtil.trimEmpty(line);
			if (cmd.length() > 0) {
				if (cmd.equals("q") || cmd.equals("quit")) {
					System.exit(1);
				}
				return cmd;
			} else {
				if (StringUtil.isNotEmpty(def)) {
					return def;
				}
			}
		}
		return null;
	}

	/**
	 * Works like read, but the prompt shows the default as asterisks of the same length, so a
	 * six-character stored password appears as six stars rather than in plain text.
	 */
	static String readHide(ConsoleReader reader, String def, String req) throws IOException {
		if (StringUtil.isNotEmpty(def)) {
			String pad = StringUtil.padding(def.length(), '*');
			reader.setPrompt(req + "  (" + AnsiPrint.green("default " + pad) + ")? ");
		} else {
			reader.setPrompt(req + "? ");
		}
		String line;
		while ((line = reader.readLine()) != null) {
			final String cmd = StringUtil.trimEmpty(line);
			if (cmd.length() > 0) {
				if (cmd.equals("q") || cmd.equals("quit")) {
					System.exit(1);
				}
				return cmd;
			} else {
				if (StringUtil.isNotEmpty(def)) {
					return def;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike read, a blank line returns the default at once even when it is null or empty, so
	 * callers can treat an empty answer as no value.
	 */
	static String readOrNull(ConsoleReader reader, String def, String req) throws IOException {
		if (StringUtil.isNotEmpty(def)) {
			reader.setPrompt(req + "  (" + AnsiPrint.green("default " + def) + ")? ");
		} else {
			reader.setPrompt(req + "? ");
		}
		String line;
		while ((line = reader.readLine()) != null) {
			final String cmd = StringUtil.trimEmpty(line);
			if (cmd.length() > 0) {
				if (cmd.equals("q") || cmd.equals("quit")) {
					System.exit(1);
				}
				return cmd;
			} else {
				return def;
			}
		}
		return null;
	}

	/**
	 * Saves the URL's last path segment as a file under lib/jdbc, creating that one directory
	 * level if needed. The whole body is buffered in memory in 4 KB reads, one dot printed per
	 * read, then written at once. Errors are printed, not thrown, and the File is returned either
	 * way, so after a failure it may not exist, or may be null if the failure came before the name
	 * was set.
	 */
	public static File download(File lib, String path) {
		File target = null;
		InputStream in = null;
		try {
			String driver = StringUtil.lastWord(path, "/");
			File dir = new File(lib + "/jdbc/");
			if (!dir.exists()) {
				dir.mkdir();
			}
			target = new File(dir, driver);

			in = URI.create(path).toURL().openStream();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[1024 * 4];
			int n = in.read(buff);
			while (n >= 0) {
				out.write(buff, 0, n);
				n = in.read(buff);
				System.out.print(".");
			}
			FileUtil.save(target, out.toByteArray());
			System.out.println();
			System.out.println(AnsiPrint.green(">>download ") + AnsiPrint.yellow(driver) + "  " + dir.getAbsolutePath() + " length=" + target.length());
		} catch (Exception e) {
			System.out.println(AnsiPrint.red(e));
		} finally {
			FileUtil.close(in);
		}
		System.out.println();
		return target;
	}

	/**
	 * Prints 40 dots with 50 ms between them, a pause of about two seconds.
	 */
	public static void consoleloading() {
		for (int i = 0; i < 40; i++) {
			System.out.print(".");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prints the banner for setup steps 1 to 5; other numbers print nothing, and the return value
	 * is always null.
	 */
	public static String readStep(int stepnum) throws Exception {

		switch (stepnum) {
		case 1:
			System.out.println("## STEP1 Register ValvaDex server information");
			System.out.println(AnsiPrint.yellow("Valvadex > Management > Agent Installation > Precaution. Check Valvadex Server ip and port"));
			break;

		case 2:
			System.out.println("## STEP2 Register WhatTap server access key");
			System.out.println(AnsiPrint.yellow("Valvadex > Management > Agent Installation > 3. Check project access key, then “Copy” and paste."));
			break;

		case 3:
			System.out.println("## STEP3 Register DB server information (dbms, ip, port)");
			System.out.println(AnsiPrint.yellow("Check your DB server information"));

			break;
		case 4:
			System.out.println("## STEP4 Download jdbc driver");
			System.out.println(AnsiPrint.yellow("Automatically downloads the JDBC driver."));

			break;
		case 5:
			System.out.println("## STEP5 Register a monitoring account");
			System.out.println(AnsiPrint.yellow("1)You must enter account information that already exists in the DB."));
			System.out.println(AnsiPrint.yellow("2)The password is encrypted and stored in <valvadex.conf> file"));
			break;

		}
		return null;
	}

}
