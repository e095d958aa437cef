package valvadex.dbx.net;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.IDBTask;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.db.DbSqlStatPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * Test-side reader of the packs that DataPackSender queues on TcpRequestMgr while no session is
 * open. Each of the two Sender threads is first given one decoy to hold (a Sender that has taken a
 * pack waits for a session, which the tests never open); every pack queued after that is kept here.
 */
public class QueuedPacks extends Thread {
	private static QueuedPacks instance;

	private final List<AbstractPack> packs = new ArrayList<AbstractPack>();
	private final List<AbstractPack> decoys = new ArrayList<AbstractPack>();

	public static synchronized QueuedPacks start(long timeoutMs) throws InterruptedException {
		if (instance == null) {
			TcpRequestMgr mgr = TcpRequestMgr.getInstance();
			QueuedPacks q = new QueuedPacks();
			for (int i = 0; i < 2; i++) {
				TagCountPack decoy = new TagCountPack();
				q.decoys.add(decoy);
				mgr.add(0, true, decoy);
			}
			long end = System.currentTimeMillis() + timeoutMs;
			while (!(holding(mgr.sender) && holding(mgr.sender2))) {
				if (System.currentTimeMillis() > end)
					throw new IllegalStateException("the Sender threads took no decoy");
				Thread.sleep(10);
			}
			q.setDaemon(true);
			q.start();
			instance = q;
		}
		return instance;
	}

	/** A Sender waiting in queue.get() is WAITING; one holding a pack sleeps until a session opens. */
	private static boolean holding(Thread sender) {
		return sender.getState() == Thread.State.TIMED_WAITING;
	}

	public void run() {
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		while (true) {
			AbstractPack p = mgr.queue.get().pack;
			synchronized (packs) {
				if (!decoys.remove(p))
					packs.add(p);
				packs.notifyAll();
			}
		}
	}

	/** The packs of this type read so far, in the order they were queued. */
	public <T extends AbstractPack> List<T> of(Class<T> type) {
		return of(packs, type);
	}

	/** The packs of this type in a list that other threads add to (this one's, the collector stand-in's), in order. */
	public static <T> List<T> of(List<?> from, Class<T> type) {
		List<T> out = new ArrayList<T>();
		synchronized (from) {
			for (Object p : from)
				if (type.isInstance(p))
					out.add(type.cast(p));
		}
		return out;
	}

	/** The tag packs of this category read so far. */
	public List<TagCountPack> tagged(String category) {
		return tagged(packs, category);
	}

	/**
	 * Turns cloud watch on in home's valvadex.conf and runs a new index task once; returns the names
	 * it sent under type "stat" by id, and fails on an id sent twice.
	 */
	public static Map<Long, String> cloudWatchStatIds(List<?> from, File home, Supplier<IDBTask> index) throws Exception {
		Files.write(new File(home, "valvadex.conf").toPath(), "cloud_watch=on\ncloud_watch_metrics=CPUUtilization,FreeableMemory\n"
				.getBytes(), StandardOpenOption.APPEND);
		Configure.getInstance().reload();
		new File(home, "Index2Last.dat").delete();
		long now = System.currentTimeMillis();
		index.get().process(now);
		Map<Long, String> stat = new HashMap<Long, String>();
		for (long end = now + 10000; !stat.containsValue("FreeableMemory") && System.currentTimeMillis() < end; Thread.sleep(200)) {
			stat.clear();
			for (TagCountPack t : tagged(from, "db_index"))
				if (t.time == now && "stat".equals(t.getTagString("type")))
					assertNull(stat.toString(), stat.put(t.getLong("id"), t.get("name").toString()));
		}
		return stat;
	}

	public static List<TagCountPack> tagged(List<?> from, String category) {
		List<TagCountPack> out = new ArrayList<TagCountPack>();
		for (TagCountPack p : of(from, TagCountPack.class))
			if (category.equals(p.category))
				out.add(p);
		return out;
	}

	/** Polls a list that other threads add to until it holds at least n packs of this type; false on timeout. */
	public static boolean await(List<?> from, Class<?> type, int n, long timeoutMs) throws InterruptedException {
		for (long end = System.currentTimeMillis() + timeoutMs; of(from, type).size() < n; Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	/** The same for tag packs of this category. */
	public static boolean await(List<?> from, String category, int n, long timeoutMs) throws InterruptedException {
		for (long end = System.currentTimeMillis() + timeoutMs; tagged(from, category).size() < n; Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				return false;
		return true;
	}

	/** Waits until at least n packs of this type have been read; false on timeout. */
	public boolean await(Class<? extends AbstractPack> type, int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (packs) {
			while (of(type).size() < n) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				packs.wait(left);
			}
		}
		return true;
	}

	/** Waits until at least n tag packs of this category have been read; false on timeout. */
	public boolean await(String category, int n, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (packs) {
			while (tagged(category).size() < n) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return false;
				packs.wait(left);
			}
		}
		return true;
	}

	/**
	 * The rows of one database name of a pack that writes its header and then its rows by database
	 * name (DbLockInfoPack, DbTablespacePack, DbTablesPack, DbSgaPack, ...), read back from what the
	 * pack writes, as the collector reads it.
	 */
	public static List<IntMapValue> rows(AbstractPack pack, String dbname) {
		DataOutputX out = new DataOutputX();
		pack.write(out);
		DataInputX in = new DataInputX(out.toByteArray());
		in.readDecimal();
		in.readDecimal();
		in.readDecimal();
		MapValue byDb = (MapValue) new MapValue().read(in);
		List<IntMapValue> rows = new ArrayList<IntMapValue>();
		ListValue list = byDb.getList(dbname);
		for (int i = 0; list != null && i < list.size(); i++)
			rows.add((IntMapValue) list.get(i));
		return rows;
	}

	/** The text of this hash in the TextPacks read so far; null if none has it. */
	public String text(int hash) {
		for (TextPack p : of(TextPack.class))
			for (TextPack.TextRec r : p.records)
				if (r.hash == hash)
					return r.text;
		return null;
	}

	/** The figures of one SQL (by hash) under this key of a DbSqlStatPack, read back as the collector reads them. */
	public static IntMapValue sqlStat(DbSqlStatPack p, String key, int sqlHash) {
		DataOutputX out = new DataOutputX();
		p.write(out);
		DataInputX in = new DataInputX(out.toByteArray());
		in.readDecimal();
		in.readDecimal();
		in.readDecimal();
		in.readShort();
		MapValue byName = (MapValue) new MapValue().read(in);
		return (IntMapValue) ((IntMapValue) byName.get(key)).get(sqlHash);
	}

	public void clear() {
		synchronized (packs) {
			packs.clear();
		}
	}
}
