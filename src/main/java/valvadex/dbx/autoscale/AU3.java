/*
 * Callback that receives a millisecond value and three typed arguments; it may throw any
 * Exception.
 */
package valvadex.dbx.autoscale;

public interface AU3<A, B, C> {
	void process(long milliSecond, A a, B b,C c) throws Exception;
}
