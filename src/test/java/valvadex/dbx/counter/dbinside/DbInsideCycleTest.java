package valvadex.dbx.counter.dbinside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.dbx.counter.task.sps.SpsCycleTest;
import valvadex.dbx.net.OpenSession;
import valvadex.dbx.net.QueuedPacks;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.LogSinkPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.MapValue;
import valvadex.stub.Collector;

/**
 * The inside-server mode (agent_inside_dbserver_enabled) through CountCollector as AgentBoot.init
 * joins it against the local PostgreSQL: each cycle's counters carry this host's CPU and memory,
 * and the two database log files named by dblog_files and file have the lines written to them
 * while the agent runs sent as LogSinkPack, the lines they held before not.
 */
public class DbInsideCycleTest {
	Collector collector;

	@Test(timeout = 60000)
	public void hostFiguresAndNewLogLines() throws Exception {
		File logs = java.nio.file.Files.createTempDirectory("dblog").toFile();
		File a = new File(logs, "postgresql-a.log"), b = new File(logs, "postgresql-b.log");
		logs.deleteOnExit();
		a.deleteOnExit();
		b.deleteOnExit();
		append(a, "old line of a");
		File home = SpsCycleTest.behindTheCheck("inside-cycle", "dbms=postgresql", "db_ip=127.0.0.1", "db_port=5432",
				"db_user=postgres", "db_pwd=", "db=test", "_counter_interval_force=1000", "agent_inside_dbserver_enabled=true",
				"dblog_check_interval=200", "dblog_files=" + a, "file=" + b);
		collector = OpenSession.toCollector(home);
		OpenSession.startCountCollector();

		for (int i = 0; i < 100 && (lines(a.getName()).isEmpty() || lines(b.getName()).isEmpty()); i++) {
			append(a, "LOG: line " + i + " of a");
			append(b, "ERROR: line " + i + " of b");
			Thread.sleep(300);
		}
		assertTrue(lines(a.getName()).get(0).matches("LOG: line \\d+ of a"));
		assertTrue(lines(b.getName()).get(0).matches("ERROR: line \\d+ of b"));
		assertEquals(-1, lines(a.getName()).indexOf("old line of a"));

		// the second cycle's counters, CPU measured since the first
		QueuedPacks.await(collector.packs, DbRealCounterPack.class, 2, 20000);
		IntMapValue host = row(QueuedPacks.of(collector.packs, DbRealCounterPack.class).get(1));
		assertTrue(host.containsKey(DbRealCounterPack.cpu) && host.containsKey(DbRealCounterPack.user_cpu));
		float memory = host.getFloat(DbRealCounterPack.memory_usage);
		assertTrue(memory > 0 && memory < 100);
	}

	List<String> lines(String file) {
		List<String> out = new ArrayList<String>();
		synchronized (collector.packs) {
			for (Pack p : collector.packs)
				if (p instanceof LogSinkPack && file.equals(((LogSinkPack) p).tags.getText("file")))
					out.add(((LogSinkPack) p).content);
		}
		return out;
	}

	/** The counters of the pack, read back from what it writes, as the collector reads them. */
	static IntMapValue row(DbRealCounterPack p) {
		DataOutputX out = new DataOutputX();
		p.write(out);
		DataInputX in = new DataInputX(out.toByteArray());
		for (int i = 0; i < 5; i++)
			in.readDecimal();
		return (IntMapValue) ((MapValue) new MapValue().read(in)).get("");
	}

	static void append(File f, String line) throws Exception {
		FileWriter w = new FileWriter(f, true);
		w.write(line + "\n");
		w.close();
	}
}
