/*
 * Checks files the small tools write against the code that reads them, all under one temp home set
 * before any test runs. Encrypt's printed value goes into the conf and is read by Configure.
 * DbUser's private update writes db.user files that getUserPassword reads, and DbInfo.main writes
 * the core count that readCpuCores reads.
 */
package valvadex.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.util.Pair;
import valvadex.util.PropertyX;
import valvadex.util.ShellArg;

/**
 * What the small tools write and the agent reads back: Encrypt's cipher value, DbUser's db.user
 * file (behind the licence check: the security key is set here, no key text made) and DbInfo's
 * valvadex.cpc.
 */
public class ToolRoundTripTest {
	static File home;

	@BeforeClass
	public static void home() throws Exception {
		home = Files.createTempDirectory("valvadex").toFile();
		// Set once for the class, so that Configure, DbUser and DbInfo all find their files in the
		// temp home.
		SystemX.setProperty("valvadex.home", home.getPath());
	}

	@Test
	public void encryptOutputPastedInTheConfIsReadBackByConfigure() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The password holds a colon, an equals sign and a hash, all special in a properties
			// file, so it must come back whole through the cipher value.
			Encrypt.main(new String[] { "pw: x=1 #2" });
		} finally {
			System.setOut(out);
		}
		String line = printed.toString().trim();
		assertTrue(line.startsWith(PropertyX.CIPHER_PREFIX));
		Files.write(new File(home, "valvadex.conf").toPath(), ("dbms=postgresql\ndb_user=mon\ndb_pwd=" + line + "\n").getBytes("ISO-8859-1"));

		Configure conf = Configure.getInstance();
		conf.reload();
		assertEquals("pw: x=1 #2", conf.db_pwd);
		assertEquals("a plain db_user reads as it is", "mon", conf.db_user);
	}

	@Test
	public void dbUserWritesEachUidAndReadsItBack() throws Exception {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		SecurityMaster.getInstance().SECURE_KEY = key;
		// update is private; its String argument is the file name, and null gives the default
		// db.user that the check at the end reads.
		Method update = DbUser.class.getDeclaredMethod("update", ShellArg.class, String.class);
		update.setAccessible(true);
		update.invoke(null, new ShellArg(new String[] { "-update", "-uid", "1000", "-user", "mon", "-password", "pw-1000" }), null);
		update.invoke(null, new ShellArg(new String[] { "-update", "-uid", "1001", "-user", "ops", "-password", "pw-1001" }), "ops.user");

		Pair<String, String> u = DbUser.getUserPassword("1000", null);
		assertEquals("mon", u.getLeft());
		assertEquals("pw-1000", u.getRight());
		u = DbUser.getUserPassword("1001", "ops.user");
		assertEquals("ops", u.getLeft());
		assertEquals("pw-1001", u.getRight());
		// uid 1001 was written only to ops.user, so the default file gives null for it.
		assertNull("a file holds one uid", DbUser.getUserPassword("1001", null));
		String file = new String(Files.readAllBytes(new File(home, "db.user").toPath()), "ISO-8859-1");
		assertFalse(file.contains("mon") || file.contains("pw-1000"));
	}

	@Test
	public void cpuCoreFileIsReadBackAsTheCount() throws Exception {
		DbInfo.main(new String[] { "-whatapdaone", "-cpu", "6" });
		// The call without the first one's extra flag leaves the file at 6, as the assert shows;
		// clearing cpuCores next makes readCpuCores read the file and set the field again.
		DbInfo.main(new String[] { "-cpu", "8" });
		DbInfo.cpuCores = 0;
		assertEquals(6, DbInfo.readCpuCores());
		assertEquals(6, DbInfo.cpuCores);
	}
}
