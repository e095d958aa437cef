/*
 * PostgreSQL branch of the console setup: after the DB address is verified, the fixed JDBC driver
 * jar is downloaded once. The database name, account, password and SSL flag are then asked again
 * each time PostgreSqlCon fails to open a connection. On success it prints the connection
 * metadata, closes the connection and sets AgentConfig.connCheck so the caller saves the file.
 */
package valvadex.setup;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import jline.console.ConsoleReader;

import valvadex.setup.jdbc.PostgreSqlCon;
import valvadex.util.AnsiPrint;
import valvadex.util.PropertyX;
import valvadex.util.StringUtil;

public class PostgreSqlSetup extends CommonSetup {
	String libpath; // download path
	Connection conn = null;

	public PostgreSqlSetup(String libpath) {
		this.libpath = libpath;
	}

	static String dbms = "postresql";
	static String path = "https://repo1.maven.org/maven2/org/postgresql/postgresql/42.6.0/postgresql-42.6.0.jar";

	public void process(ConsoleReader reader, PropertyX prop) throws Exception {
		readDBAddress(reader, prop);

		AgentConfig.readStep(4);

		// The download comes before the account loop, so every retry reuses the same driver file.
		File driver = downloadDriver(reader, dbms, libpath, path);

		AgentConfig.readStep(5);
		do {
			// postgres is offered as the database name when db is not yet set.
			readDBName(reader, prop, "postgres");
			readUser(reader, prop);
			readPassword(reader, prop);
			readSSL(reader, prop);
			conn = new PostgreSqlCon(prop).open(driver);
		} while (conn == null);

		if (conn != null) {
			DatabaseMetaData md = conn.getMetaData();
			System.out.println("******************* DATABASE INFO *****************************");
			System.out.println(AnsiPrint.green(md.getURL()));
			System.out.println(AnsiPrint.yellow("DatabaseMajorVersion") + " = " + md.getDatabaseMajorVersion());
			System.out.println(AnsiPrint.yellow("DatabaseMinorVersion") + " = " + md.getDatabaseMinorVersion());
			System.out.println(AnsiPrint.yellow("DatabaseProductName") + " = " + md.getDatabaseProductName());
			System.out.println(AnsiPrint.yellow("DatabaseProductVersion") + " = " + md.getDatabaseProductVersion());
			System.out.println(
					AnsiPrint.yellow("DefaultTransactionIsolation") + " = " + md.getDefaultTransactionIsolation());
			System.out.println(AnsiPrint.yellow("DriverMajorVersion") + " = " + md.getDriverMajorVersion());
			System.out.println(AnsiPrint.yellow("DriverMinorVersion") + " = " + md.getDriverMinorVersion());
			System.out.println("**************************************************************");
			conn.close();
			AgentConfig.connCheck = true;
		}
	}

	/**
	 * Answers 1 or true in any case store redshift=1; the default 0 or anything else removes the
	 * key.
	 */
	protected void readRedshift(ConsoleReader reader, PropertyX prop) throws IOException {
		String redshift = AgentConfig.readOrNull(reader, prop.getProperty("redshift", "0"),
				"Is " + AnsiPrint.yellow("REDSHIFT") + "(0:false 1:true)");
		if ("1".equals(redshift) || "true".equalsIgnoreCase(redshift)) {
			prop.setProperty("redshift", "1");
		} else {
			prop.removeProperty("redshift");
		}
	}

	/**
	 * Same single-space default as readConnectionOption: a blank answer returns the space, which
	 * removes client_encoding.
	 */
	protected void readEncoding(final ConsoleReader reader, final PropertyX prop) throws IOException {
		final String val = AgentConfig.readOrNull(reader, prop.getProperty("client_encoding", " "), "PostgreSql Client Encoding");
		if (!" ".equals(val) && StringUtil.isNotEmpty(val)) {
			prop.setProperty("client_encoding", val);
		} else {
			prop.removeProperty("client_encoding");
		}
	}
}
