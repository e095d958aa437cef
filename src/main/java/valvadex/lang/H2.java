package valvadex.lang;

/**
 * Handler of 2 value(s), called once per item by the scanners and readers that take it.
 */
public interface H2<A, B> {
	public void process(A a, B b) throws Exception;
}
