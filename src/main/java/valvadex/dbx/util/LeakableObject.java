/*
 * Registers itself in a LeakTracer slot and builds its ErrorData. close clears that slot so no
 * report is queued for it.
 */
package valvadex.dbx.util;

import valvadex.lang.step.Step;

// 여기서는 언제 해제될지 모르는 대상을 관리한다.
public class LeakableObject {
	public LeakTracer parent;
	public int pidx;
	public ErrorData error;

	public LeakableObject(Error exception, int dbc, int service, long startTime, Step[] profile,boolean isStackTrace) {
		LeakTracer.add(this);
		error=new ErrorData(exception,dbc,service,profile,isStackTrace);
	}

	public void close() {
		parent.bucket[pidx] = null;
	}
}
