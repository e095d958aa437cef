package valvadex.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import valvadex.setup.jdbc.MySqlCon;
import valvadex.util.PropertyX;

/**
 * The driver jar of the setup's STEP4: the one in <home>/jdbc named for the DBMS, else fetched into
 * it (from file: URLs here), and the MySQL test connection through it against the local MariaDB.
 */
public class DriverJarTest {

	static File jarOf(String driver) throws Exception {
		return new File(Class.forName(driver).getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	@Test
	public void aJarInTheHomeIsUsedElseFetchedIntoIt() throws Exception {
		File home = Files.createTempDirectory("valvadex").toFile();
		File pg = jarOf("org.postgresql.Driver");
		File my = jarOf("com.mysql.cj.jdbc.Driver");
		CommonSetup setup = new CommonSetup();

		File fetched = setup.downloadDriver(null, "postgresql", home.getPath(), pg.toURI().toString());
		assertEquals(new File(home, "jdbc/" + pg.getName()), fetched);
		assertEquals(pg.length(), fetched.length());

		Files.copy(my.toPath(), new File(home, "jdbc/" + my.getName()).toPath());
		new File(home, "jdbc/postgresql-1.0.jar").createNewFile();
		String gone = new File(home, "gone/x-9.jar").toURI().toString();
		assertEquals(fetched, setup.downloadDriver(null, "postgresql", home.getPath(), gone));
		File myJar = setup.downloadDriver(null, "mysql", home.getPath(), gone);
		assertEquals(new File(home, "jdbc/" + my.getName()), myJar);

		PropertyX prop = new PropertyX();
		prop.setProperty("db_ip", "127.0.0.1");
		prop.setProperty("db_port", "3306");
		prop.setProperty("db", "postgres");
		prop.setProperty("db_user", "root");
		prop.setCipherProperty("db_pwd", "");
		Connection conn = new MySqlCon(prop).open(myJar);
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
