package valvadex.dbx.counter.task.agent;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import valvadex.dbx.counter.task.postgres.PgServer;

/**
 * A temporary agent home behind the licence check: valvadex.conf and the other files the test
 * writes, valvadex.home pointing at it, Configure reloaded, SecurityMaster's fields set. It is
 * removed when the JVM ends.
 */
class AgentHome {
	static File create(String oname, String conf) throws Exception {
		return PgServer.behindTheCheck(Files.createTempDirectory(oname).toFile(), oname, 1501, 1510,
				"valvadex.server.host=127.0.0.1\ncypher_level=0\n" + conf);
	}

	static File write(File home, String name, String text) throws Exception {
		File f = new File(home, name);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}
}
