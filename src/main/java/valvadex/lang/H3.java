package valvadex.lang;

/**
 * Handler of 3 value(s), called once per item by the scanners and readers that take it.
 */
public interface H3<A, B, C> {
	public void process(A a, B b, C c) throws Exception;
}
