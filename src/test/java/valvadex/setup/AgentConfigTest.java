package valvadex.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;

import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.SystemX;
import valvadex.util.PropertyX;

/**
 * The setup from its DBMS step on (the access-key step before it is the user's own), answered line
 * by line against the local PostgreSQL, the driver downloaded into the home, which is not the current folder.
 */
public class AgentConfigTest {

	@Test
	public void dbmsStepAgainstPostgresSavesWhatConfigureReadsBack() throws Exception {
		File home = Files.createTempDirectory("valvadex").toFile();
		// the driver is downloaded as the setup does, from the jar the build has
		File jar = new File(Class.forName("org.postgresql.Driver").getProtectionDomain().getCodeSource().getLocation().toURI());
		PostgreSqlSetup.path = jar.toURI().toString();

		// an unknown DBMS and a closed port are asked again; Enter takes the default
		answer(home, "9\n1\n127.0.0.1\n1\n\n5432\ntest\npostgres\npg pw=1\n\n");
		// a rerun over the saved conf: Enter keeps every earlier answer
		answer(home, "\n\n\n\n\n\n\n");
		File confFile = new File(home, "valvadex.conf");
		assertArrayEquals(new String[] { jar.getName() }, new File(home, "jdbc").list());
		assertFalse(new String(Files.readAllBytes(confFile.toPath()), "ISO-8859-1").contains("pg pw"));

		SystemX.setProperty("valvadex.home", home.getPath());
		Configure conf = Configure.getInstance();
		conf.reload();
		assertEquals("postgresql", conf.dbms);
		assertEquals("127.0.0.1", conf.db_ip);
		assertEquals(5432, conf.db_port);
		assertEquals("test", conf.db);
		assertEquals("postgres", conf.db_user);
		assertEquals("pg pw=1", conf.db_pwd);
		assertFalse(conf.db_ssl);
	}

	/** As AgentConfig.main from STEP3 on: the conf's values are the defaults, saved once connected. */
	static void answer(File home, String answers) throws Exception {
		ConsoleReader reader = new ConsoleReader(new ByteArrayInputStream(answers.getBytes("UTF-8")),
				new ByteArrayOutputStream(), new UnsupportedTerminal());
		File confFile = new File(home, "valvadex.conf");
		PropertyX prop = Configure.newPropetryX();
		if (confFile.exists())
			prop.load(confFile);
		AgentConfig.connCheck = false;
		Method readDBMS = AgentConfig.class.getDeclaredMethod("readDBMS", ConsoleReader.class, PropertyX.class);
		readDBMS.setAccessible(true);
		assertEquals("postgresql", readDBMS.invoke(null, reader, prop));
		new PostgreSqlSetup(home.getPath()).process(reader, prop);
		assertTrue(AgentConfig.connCheck);
		prop.save(confFile);
	}
}
