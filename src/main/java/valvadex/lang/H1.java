package valvadex.lang;

/**
 * Handler of 1 value(s), called once per item by the scanners and readers that take it.
 */
public interface H1<A> {
	public void process(A a) throws Exception;
}
