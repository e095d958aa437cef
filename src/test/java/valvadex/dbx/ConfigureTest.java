/*
 * Writes a conf with chosen raw values to a temporary home, reloads the Configure singleton, and
 * checks how the values are read. It covers how the host list is split and trimmed, how dbms
 * aliases are folded, which words count as on or off, defaults and minimums for ints, a long
 * beyond int range, and an encrypted property read back as plain text. It then edits conf.property
 * in memory and calls apply, which derives the fields again without reading the file.
 */
package valvadex.dbx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

import valvadex.util.PropertyX;

public class ConfigureTest {

	@Test
	public void rulesAsReadFromTheConfFile() throws Exception {
		File home = Files.createTempDirectory("valvadex").toFile();
		PropertyX p = new PropertyX();
		// Hosts separated by "/" or by "," with spaces give three entries.
		p.setProperty("valvadex.server.host", "127.0.0.1/127.0.0.2, 127.0.0.3");
		p.setProperty("dbms", "mariadb");
		p.setProperty("include_txnsession", "on");
		// sesstat keeps its default of true; getOnOff with a false default returns false, so "ON"
		// is not read as on.
		p.setProperty("sesstat", "ON");
		p.setProperty("v2", "0");
		p.setProperty("interval_sec", "yes");
		p.setProperty("plugin_reload_interval", "100");
		p.setProperty("small", "2");
		p.setProperty("bad", "5s");
		p.setProperty("table_bloat_bytes", "3221225472");
		// setCipherProperty stores the value encrypted; reload gives back "monitor", while the
		// plain db_pwd is read as it stands.
		p.setCipherProperty("db_user", "monitor");
		p.setProperty("db_pwd", "plain-pw");
		FileOutputStream out = new FileOutputStream(new File(home, "valvadex.conf"));
		p.store(out, null);
		out.close();

		SystemX.setProperty("valvadex.home", home.getPath());
		Configure conf = Configure.getInstance();
		assertTrue(conf.reload());

		assertArrayEquals(new String[] { "127.0.0.1", "127.0.0.2", "127.0.0.3" }, conf.valvadex_server_host);
		assertEquals("mysql", conf.dbms);
		assertTrue(conf.getOnOff("include_txnsession", false));
		assertFalse(conf.getOnOff("v2", true));
		assertTrue("ON is not a known word: the default stands", conf.sesstat);
		assertFalse(conf.getOnOff("sesstat", false));
		assertFalse(conf.interval_sec);
		assertTrue(conf.getBoolean("missing", true));
		// 100 is below the minimum for this setting and is raised to 3000.
		assertEquals(3000, conf.plugin_reload_interval);
		// getInt(key, default, min): 2 is below 10 and is raised to 10; "5s" does not parse, so
		// the default 5 is taken and then raised to 10.
		assertEquals(10, conf.getInt("small", 5, 10));
		assertEquals(10, conf.getInt("bad", 5, 10));
		assertEquals(5, conf.getInt("bad", 5));
		// 3221225472 is above Integer.MAX_VALUE (2147483647), so this field is a long.
		assertEquals(3221225472L, conf.table_bloat_bytes);
		assertEquals("monitor", conf.db_user);
		assertEquals("plain-pw", conf.db_pwd);

		for (String[] alias : new String[][] { { "postgres", "postgresql" }, { "edb", "postgresql" },
				{ "maria", "mysql" }, { "oracle", "oracle" } }) {
			conf.property.setProperty("dbms", alias[0]);
			conf.apply();
			assertEquals(alias[0], alias[1], conf.dbms);
		}
		// With no host setting, apply falls back to a list of two hosts.
		conf.property.remove("valvadex.server.host");
		conf.apply();
		assertEquals(2, conf.valvadex_server_host.length);
	}
}
