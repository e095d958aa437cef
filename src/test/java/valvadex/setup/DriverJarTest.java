package valvadex.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import valvadex.setup.jdbc.MySqlCon;
import valvadex.util.PropertyX;

/**
 * The driver jar of the setup's STEP4: downloaded into <home>/jdbc (from a file: URL here), and the
 * MySQL test connection through the last jar in name order there, the home not being the current
 * folder, against the local MariaDB.
 */
public class DriverJarTest {

	@Test
	public void theDriverIsDownloadedIntoTheHomeAndTheLastJarThereIsLoaded() throws Exception {
		File home = Files.createTempDirectory("valvadex").toFile();
		File my = new File(Class.forName("com.mysql.cj.jdbc.Driver").getProtectionDomain().getCodeSource().getLocation().toURI());

		File driver = new CommonSetup().downloadDriver(null, "mysql", home.getPath(), my.toURI().toString());
		assertEquals(new File(home, "jdbc/" + my.getName()), driver);
		assertEquals(my.length(), driver.length());
		new File(home, "jdbc/a-older-driver.jar").createNewFile();

		PropertyX prop = new PropertyX();
		prop.setProperty("db_ip", "127.0.0.1");
		prop.setProperty("db_port", "3306");
		prop.setProperty("db", "postgres");
		prop.setProperty("db_user", "root");
		prop.setCipherProperty("db_pwd", "");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		Connection conn;
		try {
			conn = new MySqlCon(prop).open(driver);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains(my.getName() + " is loaded."));
		assertNotNull(conn);
		try {
			assertEquals("MySQL is set up with no database", "", prop.getProperty("db"));
			ResultSet rs = conn.createStatement().executeQuery("select database()");
			rs.next();
			assertEquals(null, rs.getString(1));
		} finally {
			conn.close();
		}
	}
}
