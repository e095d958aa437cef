/*
 * Saves a cipher value and a plain one with PropertyX and loads them back, checking that the
 * cipher is tied to the host name given to the constructor.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;

public class PropertyXTest {

	@Test
	public void cipherValuesAndPlainValuesReadBack() throws Exception {
		File f = File.createTempFile("valvadex", ".conf");
		PropertyX p = new PropertyX("host-a");
		p.setCipherProperty("db_pwd", "s3cret=:x");
		p.setProperty("db_user", "plain");
		p.save(f);
		assertFalse(new String(Files.readAllBytes(f.toPath())).contains("s3cret"));

		PropertyX r = new PropertyX("host-a");
		FileInputStream in = new FileInputStream(f);
		r.load(in);
		in.close();
		assertEquals("s3cret=:x", r.getCipherValue("db_pwd"));
		assertEquals("plain", r.getCipherValue("db_user"));
		assertNull(r.getCipherValue("missing"));

		// The same stored text read under host-b gives null, so another host's key cannot open the
		// cipher.
		PropertyX other = new PropertyX("host-b");
		other.putAll(r);
		assertNull("another host's key does not open it", other.getCipherValue("db_pwd"));
	}
}
