/*
 * Groups LeakableObjects into tracers of ten slots and starts a new tracer once one is full. When
 * a tracer is finalized, each slot that was never cleared has its ErrorData queued on AsyncRunner.
 */
package valvadex.dbx.util;

public class LeakTracer {
	private final static int MAX_BUCKET = 10;
	private int pos = 0;
	public LeakableObject[] bucket = new LeakableObject[MAX_BUCKET];

	protected void finalize() throws Throwable {
		for (int i = 0; i < MAX_BUCKET; i++) {
			if (bucket[i] != null) {
				AsyncRunner.getInstance().add(bucket[i].error);
			}
		}
	}

	private static LeakTracer trace = new LeakTracer();

	public synchronized static void add(LeakableObject obj) {
		trace.bucket[trace.pos] = obj;
		obj.parent = trace;
		obj.pidx = trace.pos;
		trace.pos++;
		if (trace.pos >= MAX_BUCKET) {
			trace = new LeakTracer();
		}
	}
}
