package valvadex.dbx.counter.task.agent;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;

/**
 * A temporary agent home behind the licence check: valvadex.conf and the other files the test
 * writes, valvadex.home pointing at it, Configure reloaded, SecurityMaster's fields set. It is
 * removed when the JVM ends.
 */
class AgentHome {
	static File create(String oname, String conf) throws Exception {
		final File home = Files.createTempDirectory(oname).toFile();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				delete(home);
			}
		});
		write(home, "valvadex.conf", "valvadex.server.host=127.0.0.1\ncypher_level=0\n" + conf);
		SystemX.setProperty("valvadex.home", home.getPath());
		SystemX.setProperty("valvadex.oname", oname);
		Configure.getInstance().reload();
		SecurityMaster secu = SecurityMaster.getInstance();
		secu.PCODE = 1501;
		secu.OID = 1510;
		secu.ONAME = oname;
		return home;
	}

	static File write(File home, String name, String text) throws Exception {
		File f = new File(home, name);
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	static void delete(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++)
			delete(in[i]);
		f.delete();
	}
}
