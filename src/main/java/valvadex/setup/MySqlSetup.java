/*
 * MySQL branch of the console setup: it verifies the DB address, then loops asking for the
 * monitoring account until MySqlCon opens a connection with the downloaded driver. The version
 * prompt and driver download happen only on the first pass. After success it prints the connection
 * metadata, closes the connection and sets AgentConfig.connCheck so the caller saves the file.
 */
package valvadex.setup;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import jline.console.ConsoleReader;

import valvadex.setup.jdbc.MySqlCon;
import valvadex.util.AnsiPrint;
import valvadex.util.PropertyX;

public class MySqlSetup extends CommonSetup {
	String libpath; // download path
	Connection conn = null;
	/**
	 * Keeps retries of the account prompts from asking the version and downloading the driver
	 * again.
	 */
	boolean driverLoaded = false;
	File driver;

	public MySqlSetup(String libpath) {
		this.libpath = libpath;
	}

	static String dbms = "mysql";

	public void process(ConsoleReader reader, PropertyX prop) throws Exception {
		readDBAddress(reader, prop);

		AgentConfig.readStep(5);
		do {
			readUser(reader, prop);
			readPassword(reader, prop);
			if (driverLoaded == false) {
				AgentConfig.readStep(4);
				readDBMSVersion(reader, prop);
				driver = downloadDriver(reader, dbms, libpath, getPath(prop));
				driverLoaded = true;
			}
			// A null result means the connection failed, which sends the loop back to the user and
			// password prompts.
			conn = new MySqlCon(prop).open(driver);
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
			System.out.println("***************************************************************");

			conn.close();
			AgentConfig.connCheck = true;
		}
	}

	protected void readDBMSVersion(ConsoleReader reader, PropertyX prop) throws IOException {
		String ver = AgentConfig.read(reader, prop.getProperty("dbms_version"), "Monitoring " + dbms + " version");
		// Only the exact answer 8 sets the static MySqlCon.mysql8 flag; answers such as 8.0 or 5.7
		// leave it unchanged.
		if (ver.equals("8")) {
			MySqlCon.mysql8 = true;
		}
		prop.setProperty("dbms_version", ver);
	}

	/**
	 * Picks the connector jar from dbms_version: 5 or 6 get the 5.1.49 jar, while 7, 8 and any
	 * other value get the 8.0.26 jar.
	 */
	private static String getPath(PropertyX prop) {
		String path = "";
		int ver = prop.getInt("dbms_version");
		switch (ver) {
		case 5:
		case 6:
			path = "https://repo1.maven.org/maven2/mysql/mysql-connector-java/5.1.49/mysql-connector-java-5.1.49.jar";
			break;
		case 7:
		case 8:
			path = "https://repo1.maven.org/maven2/mysql/mysql-connector-java/8.0.26/mysql-connector-java-8.0.26.jar";
			break;
		default:
			path = "https://repo1.maven.org/maven2/mysql/mysql-connector-java/8.0.26/mysql-connector-java-8.0.26.jar";
		}
		return path;
	}

	/**
	 * Stores rds_driver=true only for a case-insensitive true; the default false, or any other
	 * answer, removes the key.
	 */
	protected void readRdsDriver(final ConsoleReader reader, final PropertyX prop) throws IOException {
		final String rdsDriver = AgentConfig.readOrNull(reader, prop.getProperty("rds_driver", "false"), "is AWS RDS");
		if ("true".equalsIgnoreCase(rdsDriver)) {
			prop.setProperty("rds_driver", "true");
		} else {
			prop.removeProperty("rds_driver");
		}
	}
}
