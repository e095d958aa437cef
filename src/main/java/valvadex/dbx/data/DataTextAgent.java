/*
 * Background daemon thread that gathers text records from a queue into one TextPack and ships the
 * pack through DataPackSender.sent. A send happens when about 100 KB of text has built up, every 5
 * seconds while connected, or at each hour change or text_reset change. At those hour or setting
 * changes it also clears the dedup sets of the HashedData caches, so their names are announced
 * again. HashedData adds a record only for a nonzero hash it has not yet seen.
 */
package valvadex.dbx.data;

import valvadex.dbx.Configure;
import valvadex.dbx.SystemX;
import valvadex.dbx.conf.ConfThread;
import valvadex.dbx.net.TcpSession;
import valvadex.lang.pack.TextPack;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.RequestQueue;

/**
 * 
 * add로 추가된 텍스트를 텍스트팩에 담아 버퍼 적용 후 서버로 전송하는 스레드.
 *
 */
public class DataTextAgent extends Thread {
	private static DataTextAgent instance;

	/**
	 * Lazily creates, starts and registers the single daemon instance; synchronized so that
	 * concurrent first callers start only one thread.
	 */
	public synchronized static DataTextAgent getInstance() {
		if (instance == null) {
			instance = new DataTextAgent();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	private RequestQueue<TextPack.TextRec> queue = new RequestQueue<TextPack.TextRec>(100);

	public void add(byte type, int hash, String text) {
		queue.put(new TextPack.TextRec(type, hash, text));
	}

	TextPack bufferPack = new TextPack();
	int bufferedLength = 0;

	static final int BUFFERED_MAX = 100 * 1024;

	public void reset() {
		DB_COUNTER_NAME.sent.clear();
		DB_COUNTER_UNIT.sent.clear();
		DB_SQLSTAT_NAME.sent.clear();
	}

	public static void resetSql() {
		SQL.sent.clear();
	}

	/**
	 * Whole days since the epoch, for example 172800000 ms gives 2.
	 */
	private long getDate(long now) {
		return now / 86400000L;
	}

	/**
	 * Whole hours since the epoch, for example 7200000 ms gives 2.
	 */
	private long getHour(long now) {
		return now / (1000 * 60 * 60);
	}

	@Override
	public void run() {
		Configure conf = Configure.getInstance();
		int text_reset = conf.text_reset;
		long last_date = getDate(DateUtil.now());
		long last_hour = getHour(DateUtil.now());
		while (true) {
			TextPack.TextRec rec = queue.get(1000);
			try {
				if (rec != null) {
					synchronized (this) {
						bufferPack.records.add(rec);
						// The length is counted in characters, not bytes, so BUFFERED_MAX (102400)
						// bounds characters per pack.
						bufferedLength += rec.text.length();
						if (bufferedLength >= BUFFERED_MAX)
							send();
					}
				}
				long now = DateUtil.now();

				// 연결된 상태에서만 5초 주기로 버퍼를 전송한다
				if (TcpSession.last_connected_time > 0 && bufferedLength > 0) {
					if (now - last_sent >= 5000) {
						send();
					}
				} else {
					// While disconnected or empty, last_sent keeps moving to now, so the first
					// timed send waits a full 5000 ms after data becomes sendable.
					last_sent = now;
				}

				long nowHour = getHour(now);

				// The rest of the loop runs only when the hour has changed or conf.text_reset
				// differs from the last value seen.
				if (last_hour == nowHour && text_reset == conf.text_reset)
					continue;

				last_hour = nowHour;
				text_reset = conf.text_reset;
				if (bufferedLength > 0)
					send();
				// Clears the three DB name sets but not SQL, which only resetSql clears.
				reset();
			} catch (Throwable th) {
				// Errors are recorded as a system property and the loop keeps running.
				SystemX.setProperty("valvadex.error.text", "" + DateUtil.timestamp() + " " + th);
			}
		}
	}

	long last_sent = DateUtil.now();

	/**
	 * Replaces bufferPack with a new pack instead of clearing it, since the sent pack is handed
	 * off to DataPackSender.
	 */
	private synchronized void send() {
		if (bufferedLength > 0) {
			last_sent = DateUtil.now();
			DataPackSender.sent(bufferPack);
			bufferPack = new TextPack();
			bufferedLength = 0;
		}
	}

	public void flush() {
		if (bufferedLength > 0) {
			send();
		}
	}
	
	public static HashedData<String> DB_COUNTER_NAME = new HashedData<String>(
			(byte) 41, 2000);
	public static HashedData<String> DB_COUNTER_UNIT = new HashedData<String>(
			(byte) 42, 2000);
	public static HashedData<String> DB_SQLSTAT_NAME = new HashedData<String>(
			(byte) 45, 2000);
	public static HashedData<String> SQL = new HashedData<String>((byte) 2,
			2000);

	public static class HashedData<V> {
		private byte type;
		private final IntLinkedSet sent;

		public HashedData(byte type, int max) {
			this.type = type;
			this.sent = new IntLinkedSet().setMax(max);
		}

		public void add(int hash, V text) {
			// A hash of 0 is never queued, and a hash already in sent is skipped, so each name
			// goes out once until its set is cleared.
			if (hash != 0 && sent.contains(hash) == false) {
				sent.put(hash);
				DataTextAgent.getInstance().add(type, hash, text.toString());
			}
		}
	}

	public static IntKeyLinkedMap<String> keep_method_before_boot = new IntKeyLinkedMap<String>()
			.setMax(10000);

	public static int send(byte type, String text) {
		// No dedup here: every call queues the text and returns its hash.
		int hash = HashUtil.hash(text);
		DataTextAgent.getInstance().add(type, hash, text);
		return hash;
	}

}
