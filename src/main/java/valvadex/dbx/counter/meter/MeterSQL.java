/*
 * Accumulates SQL call counts, elapsed time, errors and fetch totals into one shared Bucket under
 * the instance lock. getBucketReset hands the filled bucket to a reader and installs a fresh one,
 * so each interval starts from zero.
 */
package valvadex.dbx.counter.meter;

import valvadex.dbx.Configure;

public class MeterSQL {
	private static MeterSQL inst = new MeterSQL();
	public static MeterSQL getInstance() {
		return inst;
	}
	public static class Bucket {
		public int count;
		public long time;
		public int error;
		public long fetch_count;
		public long fetch_time;
	}
	
	Bucket bucket = new Bucket();
	Configure conf = Configure.getInstance();
	
	/**
	 * The dbc argument is not read, so all totals are global across connections.
	 */
	public synchronized void add(int dbc, int elapsed, boolean err) {
		bucket.count++;
		bucket.time += elapsed;
		if (err) {
			bucket.error++;
		}
	}
	
	public synchronized Bucket getBucketReset() {
		Bucket b = bucket;
		bucket = new Bucket();
		return b;
	}

	public synchronized void addFetch(int dbc, int count, long time) {
		bucket.fetch_count += count;
		bucket.fetch_time += time;
		
	}
}
