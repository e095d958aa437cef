/*
 * Tests the agent's jar requests (18 lists, 19 uploads and finishes, 20 deletes) in a child JVM,
 * because the agent finds its home and its running jar from where AgentBoot was loaded. The outer
 * test builds a jar holding only AgentBoot.class, under the agent's name, in a temp folder. It
 * puts that jar ahead of the test class path and runs the nested InTheJar class with JUnitCore.
 * The child's exit code decides the result, and its merged output becomes the failure message.
 */
package valvadex.dbx.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static valvadex.dbx.control.CommonAsk.ask;
import static valvadex.dbx.control.CommonAsk.req;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.dbx.boot.AgentBoot;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BlobValue;
import valvadex.util.JarUtil;

/**
 * The agent's jars, which HomeUtil keeps beside the jar the agent runs from: listed, uploaded in
 * chunks and finished (the update marker for the restart), deleted. The requests run in a child
 * JVM whose AgentBoot comes from a jar named as the agent's in a temp folder, the home of an agent
 * started without -home.
 */
public class CommonJarUpdateTest {
	@Test(timeout = 60000)
	public void inTheAgentsJar() throws Exception {
		// The jar placed here is where AgentBoot loads from, so this folder becomes the agent home
		// in the child; the finally block removes it whether or not the child passes.
		File dir = Files.createTempDirectory("valvadex-jar").toFile();
		try {
			File jar = new File(dir, "valvadex.agent.dbx.jar");
			JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
			out.putNextEntry(new JarEntry("valvadex/dbx/boot/AgentBoot.class"));
			// Only AgentBoot.class goes into the jar, so that one class resolves from it and every
			// other class still comes from the regular class path.
			copy(AgentBoot.class.getResourceAsStream("AgentBoot.class"), out);
			out.close();
			// The jar comes first on the class path, so the JVM finds AgentBoot there before the
			// copy in the build output.
			Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					jar + File.pathSeparator + System.getProperty("java.class.path"), "org.junit.runner.JUnitCore",
					InTheJar.class.getName()).redirectErrorStream(true).start();
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// The output is drained before waitFor, since a full pipe could stall the child;
			// redirectErrorStream puts stderr into the same stream.
			copy(child.getInputStream(), log);
			// JUnitCore exits with 0 only when every test in InTheJar passed, and the captured log
			// is the assertion message, so a failure shows the child's report.
			assertEquals(log.toString(), 0, child.waitFor());
		} finally {
			CommonAsk.delete(dir);
		}
	}

	/**
	 * Copies until read reports end of stream and closes only the input; the caller closes the
	 * output.
	 */
	static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		in.close();
	}

	public static class InTheJar {
		static File home;

		@BeforeClass
		public static void startedWithoutHome() throws Exception {
			// JarUtil gives the folder of the jar that AgentBoot came from, which is the temp
			// folder made by the outer test.
			home = new File(JarUtil.getJarLocation(AgentBoot.class));
			CommonAsk.behindTheCheck(home);
			// An older agent jar, so the first list has exactly one entry; the running jar is
			// present as well but is not listed.
			new File(home, "valvadex.agent.dbx-1.0.jar").createNewFile();
		}

		/**
		 * Builds an upload request that carries bytes from to to-1 at pos = from; for example
		 * chunk(name, jar, 0, 4) sends the first four bytes at pos 0.
		 */
		static ParamPack chunk(String file, byte[] jar, int from, int to) {
			BlobValue data = new BlobValue();
			data.value = Arrays.copyOfRange(jar, from, to);
			return req(19, "file", file, "pos", from, "data", data);
		}

		/**
		 * Builds the finishing request, which has size and crc instead of data: the CRC32 of the
		 * whole content cut to an int, plus plus, so plus 1 gives a checksum that cannot match.
		 */
		static ParamPack finish(String file, byte[] jar, int plus) {
			CRC32 crc = new CRC32();
			crc.update(jar);
			return req(19, "file", file, "size", jar.length, "crc", (int) crc.getValue() + plus);
		}

		@Test
		public void listedUploadedAndDeleted() throws Exception {
			String name = "valvadex.agent.dbx-2.0.jar";
			byte[] jar = "the new agent".getBytes();
			// The marker may be left over from the other test, so it is removed first; the later
			// exists check then proves this upload made it.
			new File(home, "dbx-update.valvadex").delete();
			assertEquals("[valvadex.agent.dbx-1.0.jar]", String.valueOf(ask(req(18)).get("files")));
			assertEquals("true", String.valueOf(ask(chunk(name, jar, 0, 4)).get("ok")));
			assertEquals("true", String.valueOf(ask(chunk(name, jar, 4, jar.length)).get("ok")));
			assertEquals("true", String.valueOf(ask(finish(name, jar, 0)).get("ok")));
			// After a matching finish the upload is stored under its own name in home, holding
			// exactly the bytes sent.
			assertArrayEquals(jar, Files.readAllBytes(new File(home, name).toPath()));
			assertTrue(new File(home, "dbx-update.valvadex").exists());
			assertEquals("[valvadex.agent.dbx-1.0.jar, " + name + "]", String.valueOf(ask(req(18)).get("files")));
			assertEquals("true", String.valueOf(ask(req(20, "file", "valvadex.agent.dbx-1.0.jar")).get("ok")));
			assertFalse(new File(home, "valvadex.agent.dbx-1.0.jar").exists());
		}

		@Test
		public void chunksSumsAndTheUpdateMarker() throws Exception {
			String name = "valvadex.agent.dbx-3.0.jar";
			byte[] jar = "the third agent".getBytes();
			File marker = new File(home, "dbx-update.valvadex");
			marker.delete();
			// A name with a parent-folder step is refused as invalid data.
			assertEquals("invalid data", ask(chunk("../" + name, jar, 0, 5)).getText("error"));
			ask(chunk(name, jar, 0, 5));
			// a chunk past the end of what has arrived is dropped, so the size does not match
			ask(chunk(name, jar, 6, jar.length));
			// Only the first 5 bytes arrived, so the size given at finish does not match.
			assertEquals("invalid agent", ask(finish(name, jar, 0)).getText("error"));
			// Sending from pos 5, the end of what has arrived, appends the rest, so the upload now
			// holds the whole content.
			ask(chunk(name, jar, 5, jar.length));
			// The size now matches but the checksum is off by one, so the finish still fails.
			assertEquals("invalid agent", ask(finish(name, jar, 1)).getText("error"));
			assertEquals("can not delete the activated dbx agent", ask(req(20, "file", "valvadex.agent.dbx.jar")).getText("error"));
			// Until a finish succeeds, neither the jar under its final name nor the marker exists.
			assertFalse(marker.exists() || new File(home, name).exists());
			// The same chunks finish once the crc is right, so a failed finish keeps the partial
			// upload for another try.
			assertEquals("true", String.valueOf(ask(finish(name, jar, 0)).get("ok")));
			assertTrue(marker.exists());
			new File(home, name).delete();
		}
	}
}
