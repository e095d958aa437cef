package valvadex.dbx.control;

import java.io.File;
import java.io.FileWriter;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.net.QueuedPacks;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.Value;

/**
 * Behind the licence check: requests handed to ControlHandler as Receiver hands them on (the pack
 * read back from its bytes), and the replies read from what DataPackSender queued.
 */
class CommonAsk {
	static void behindTheCheck(File home, String... confLines) throws Exception {
		FileWriter w = new FileWriter(new File(home, "valvadex.conf"));
		w.write("valvadex.server.host=127.0.0.1\ncypher_level=0\n");
		for (String line : confLines)
			w.write(line + "\n");
		w.close();
		SystemX.setProperty("valvadex.home", home.getPath());
		Configure.getInstance().reload();
		SecurityMaster.getInstance().PCODE = 10;
		SecurityMaster.getInstance().OID = 11;
		QueuedPacks.start(10000);
	}

	static void delete(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++)
			delete(in[i]);
		f.delete();
	}

	/** A request: id, then key and value pairs (text, number or Value). */
	static ParamPack req(int id, Object... keyValues) {
		ParamPack p = new ParamPack();
		p.id = id;
		for (int i = 0; i < keyValues.length; i += 2) {
			String key = (String) keyValues[i];
			Object v = keyValues[i + 1];
			if (v instanceof Value)
				p.put(key, (Value) v);
			else if (v instanceof Number)
				p.put(key, ((Number) v).longValue());
			else
				p.put(key, (String) v);
		}
		return p;
	}

	/** Hands the requests on in turn; the first reply queued after them, null if none comes. */
	static ParamPack ask(ParamPack... requests) throws InterruptedException {
		QueuedPacks q = QueuedPacks.start(10000);
		int n = q.of(ParamPack.class).size();
		for (ParamPack p : requests)
			ControlHandler.getInstance().add(new DataInputX(DataOutputX.toBytes(p)).readPack());
		return q.await(ParamPack.class, n + 1, 10000) ? q.of(ParamPack.class).get(n) : null;
	}
}
