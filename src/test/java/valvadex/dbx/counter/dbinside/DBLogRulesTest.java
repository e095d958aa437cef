/*
 * Tests DBLog's read-position rules on files in a folder that SpsCycleTest.behindTheCheck prepares
 * with dblog_check_interval=0, so each process call checks the file. Each test appends lines,
 * calls process, then reads through sent() the LogSinkPack contents queued since the previous
 * call, which sent() clears.
 */
package valvadex.dbx.counter.dbinside;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.dbinside.dblog.DBLog;
import valvadex.dbx.counter.task.sps.SpsCycleTest;
import valvadex.dbx.net.QueuedPacks;
import valvadex.lang.pack.LogSinkPack;

/**
 * The read offsets and rotation of a database log file: lines are read from where the last read
 * ended (at first, the file's end), at most dblog_read_count buffers a check; a file that shrank is
 * read on from its new end, and a dated name is read from the size it had when first seen.
 */
public class DBLogRulesTest {
	static File dir;
	static QueuedPacks queued;

	@BeforeClass
	public static void behindTheCheck() throws Exception {
		dir = SpsCycleTest.behindTheCheck("dblog-rules", "dblog_check_interval=0");
		queued = QueuedPacks.start(10000);
	}

	@Test
	public void linesFromTheLastOffsetAtMostReadCountBuffersACheck() throws Exception {
		File f = new File(dir, "offsets.log");
		append(f, "old-001");
		DBLog log = new DBLog(f.getPath());
		// The first process after activate sends nothing, because reading starts at the file's end
		// and old-001 is already behind it.
		log.activate();
		log.process();
		append(f, "new-001", "new-002");
		log.process();
		assertEquals(asList("new-001", "new-002"), sent());
		log.process();
		assertEquals(asList(), sent());

		// With 8-byte buffers and 2 reads per check, each "new-00n\n" line fills one buffer, so
		// one check sends two lines and leaves new-005 for the next.
		Configure.getInstance().dblog_buffer_size = 8;
		Configure.getInstance().dblog_read_count = 2;
		try {
			append(f, "new-003", "new-004", "new-005");
			log.process();
			assertEquals(asList("new-003", "new-004"), sent());
			log.process();
			assertEquals(asList("new-005"), sent());
		} finally {
			// Reload restores the configured sizes for the other test, even when an assertion
			// fails.
			Configure.getInstance().reload();
		}
	}

	@Test
	public void shrunkFileFromItsNewEndDatedFileFromItsFirstSize() throws Exception {
		File f = new File(dir, "rotated.log");
		append(f, "before-rotation-1", "before-rotation-2");
		DBLog log = new DBLog(f.getPath());
		log.activate();
		// The rewritten file is shorter than the recorded offset, so reading resumes from its new
		// end and after-1 is skipped.
		f.delete();
		append(f, "after-1");
		log.process();
		append(f, "after-2");
		log.process();
		assertEquals(asList("after-2"), sent());

		// The %Y-%m-%d pattern resolves to today's file. The first process sees that file already
		// holding "first" and starts from that size, so only "second" is sent.
		DBLog dated = new DBLog(new File(dir, "pg-%Y-%m-%d.log").getPath());
		dated.activate();
		File today = new File(dir, "pg-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		append(today, "first");
		dated.process();
		append(today, "second");
		dated.process();
		// Waits for at least one pack before reading the file tag of the newest one.
		queued.await(LogSinkPack.class, 1, 2000);
		List<LogSinkPack> packs = queued.of(LogSinkPack.class);
		assertEquals(today.getName(), packs.get(packs.size() - 1).tags.getText("file"));
		assertEquals(asList("second"), sent());
	}

	static List<String> sent() throws InterruptedException {
		// The sleep gives queued sending time to finish; clear makes each call return only the
		// packs added since the last one.
		Thread.sleep(200);
		List<String> out = new ArrayList<String>();
		for (LogSinkPack p : queued.of(LogSinkPack.class))
			out.add(p.content);
		queued.clear();
		return out;
	}

	static void append(File f, String... lines) throws Exception {
		// Opens in append mode, so earlier lines stay and offsets keep growing.
		FileWriter w = new FileWriter(f, true);
		for (String line : lines)
			w.write(line + "\n");
		w.close();
	}
}
