package valvadex.dbx.control;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import valvadex.dbx.ParamSecurity;
import valvadex.dbx.counter.task.postgres.PgServer;
import valvadex.dbx.net.OpenSession;
import valvadex.dbx.net.QueuedPacks;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;

/**
 * The agent behind the licence check for the control requests against the local PostgreSQL,
 * MariaDB and Redis: CountCollector runs its first cycle (the key file paramkey.txt is then made
 * and loaded), requests reach ControlHandler as Receiver hands them on, and replies are read from
 * what DataPackSender queued.
 */
class PgMyRedAgent {
	static File home;
	static String paramKey;

	static void start(String... confLines) throws Exception {
		home = PgServer.behindTheCheck(Files.createTempDirectory("valvadex-ctl").toFile(), "ctl", 4010, 4011,
				"valvadex.server.host=127.0.0.1\ncypher_level=0\nencrypt_level=1\ndb_ip=127.0.0.1\n"
						+ String.join("\n", confLines) + "\n");
		QueuedPacks.start(10000);
		OpenSession.startCountCollector();
		File key = new File(home, "paramkey.txt");
		for (long end = System.currentTimeMillis() + 60000; paramKey == null; ) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the agent's first cycle did not end");
			if (key.exists() && ParamSecurity.keyHash == HashUtil.hash(FileUtil.readAll(key)))
				paramKey = new String(FileUtil.readAll(key));
			Thread.sleep(50);
		}
	}

	/** Sends one request as the collector does and returns the result of its reply. */
	static MapValue request(int id, Object... keyValues) throws Exception {
		ParamPack p = CommonAsk.req(id, keyValues);
		p.time = System.nanoTime();
		ControlHandler.getInstance().add(new DataInputX(DataOutputX.toBytes(p)).readPack());
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			List<ParamPack> replies = QueuedPacks.start(0).of(ParamPack.class);
			for (ParamPack r : replies)
				if (r.id == id && r.time == p.time)
					return (MapValue) r.get("result");
		}
		throw new AssertionError("no reply to " + id);
	}

	static void delete(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++)
			delete(in[i]);
		f.delete();
	}
}
