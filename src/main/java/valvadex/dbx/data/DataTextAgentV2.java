/*
 * Collects hashed text records in a queue, batches them on a single daemon thread and hands each
 * batch to DataPackSender. Producers call add or the static send, or go through HashedData, which
 * forwards a nonzero hash only while it is not already in that set's remembered hashes. The run
 * loop moves queued records into bufferPack. It sends the pack once about 100 KB of text has built
 * up, or once data has waited 5 seconds after a connection has been made. On each hour change, or
 * when conf.text_reset changes, it sends any buffered data and clears the name sets so those texts
 * are sent again.
 */
package valvadex.dbx.data;

import valvadex.dbx.Configure;
import valvadex.dbx.SystemX;
import valvadex.dbx.conf.ConfThread;
import valvadex.dbx.net.TcpSession;
import valvadex.lang.pack.HvTextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LongLinkedSet;
import valvadex.util.RequestQueue;

public class DataTextAgentV2 extends Thread {
	private static DataTextAgentV2 instance;
	/**
	 * Creates and starts the thread on the first call; the method is synchronized so only one
	 * instance is ever started.
	 */
	public static synchronized DataTextAgentV2 getInstance() {
		if (instance == null) {
			instance = new DataTextAgentV2();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}
	//////////////////////////////////////////////////////////////////////

	private RequestQueue<HvTextPack.Record> queue = new RequestQueue<>(100);

	public void add(String type, long hash, String text) {
		queue.put(new HvTextPack.Record(type, hash, text));
	}

	HvTextPack bufferPack = new HvTextPack();
	int bufferedLength = 0;
	/**
	 * Measured in characters of text, not bytes: 100 * 1024 = 102,400.
	 */
	final static int BUFFERED_MAX = 100 * 1024;

	/**
	 * Clears only the three name sets; the SQL set is cleared separately by resetSql.
	 */
	public void reset() {
		DB_COUNTER_NAME.sent.clear();
		DB_COUNTER_UNIT.sent.clear();
		DB_SQLSTAT_NAME.sent.clear();
	}

	public static void resetSql() {
		SQL.sent.clear();
	}

	private long getDate(long now) {
		return (now / 86400000L);
	}
	/**
	 * Returns whole hours since the epoch, e.g. 7,200,000 ms gives 2; run compares these values to
	 * detect an hour boundary.
	 */
	private long getHour(long now) {
		return (now / 3600000L);
	}
	public void run() {
		Configure conf = Configure.getInstance();
		int text_reset = conf.text_reset;
		getDate(DateUtil.now());
		long last_hour = getHour(DateUtil.now());

		while (true) {
			// Waits up to 1000 ms, so the timed checks below still run when nothing arrives.
			HvTextPack.Record r = queue.get(1000);
			try {
				if (r != null) {
					synchronized (this) {
						bufferPack.records.add(r);
						bufferedLength = bufferedLength + r.text.length();
					}
					if (bufferedLength >= BUFFERED_MAX) {
						send();
					}
				}
				// Send
				long now = DateUtil.now();
				// While no connection has been made or nothing is buffered, last_sent is kept at
				// now, so the 5-second wait counts from when data can actually go out.
				if (TcpSession.last_connected_time > 0 && bufferedLength > 0) {
					if ((now - last_sent >= 5000)) {
						send();
					}
				} else {
					last_sent = now;
				}

				// Hour Change Reset
				long nowHour = getHour(now);
				if (last_hour != nowHour || text_reset != conf.text_reset) {
					last_hour = nowHour;
					text_reset = conf.text_reset;
					if (bufferedLength > 0)
						send();
					reset();
				}
			} catch (Throwable e) {
				SystemX.setProperty("valvadex.error.text", DateUtil.timestamp() + " " + e);
			}
		}

	}

	long last_sent = DateUtil.now();

	/**
	 * Synchronized like the buffering step in run, so a record cannot be added to a pack that has
	 * already been handed off; a fresh pack replaces the sent one.
	 */
	private synchronized void send() {
		if (bufferedLength > 0) {
			last_sent = DateUtil.now();
			DataPackSender.sent(bufferPack);
			bufferPack = new HvTextPack();
			bufferedLength = 0;
		}
	}

	public synchronized void flush() {
		if (bufferedLength > 0) {
			send();
		}
	}

	/////////////////////////////////////////////////////////////////////
	public static HashedData<String> DB_COUNTER_NAME = new HashedData<>("DB_COUNTER_NAME", 2000);

	public static HashedData<String> DB_COUNTER_UNIT = new HashedData<>("DB_COUNTER_UNIT", 2000);

	public static HashedData<String> DB_SQLSTAT_NAME = new HashedData<>("DB_ATTRIBUTE", 2000);

	public static HashedData<String> SQL = new HashedData<>("SQL", 2000);

	public static class HashedData<V> {
		private String type;

		public HashedData(String type, int n) {
			this.type = type;
			this.sent = new LongLinkedSet().setMax(n);
		}

		final private LongLinkedSet sent;

		/**
		 * Skips hash 0 and any hash already in sent; the set's size is bounded by setMax(n).
		 */
		public void add(long hash, V text) {
			if (hash != 0 && !sent.contains(hash)) {
				sent.put(hash);
				getInstance().add(type, hash, text.toString());
			}
		}
	}

	

	/////////////////////////////////////////////////////////////////
	// MAGENT method text
	public static IntKeyLinkedMap<String> keep_method_before_boot = new IntKeyLinkedMap<String>().setMax(10000);

	/**
	 * Hashes the text with HashUtil.hash64 and queues it without consulting any sent set, so
	 * repeated calls queue the text each time; the hash is returned to the caller.
	 */
	public static long send(String type, String text) {
		long hash = HashUtil.hash64(text);
		getInstance().add(type, hash, text);
		return hash;
	}
}
