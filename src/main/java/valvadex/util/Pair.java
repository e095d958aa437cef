/*
 * Holds two values fixed at construction; either may be null, since nothing checks them.
 */
package valvadex.util;

public class Pair<L, R> {
	private final L left;
	private final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	public L getLeft() {
		return left;
	}

	public R getRight() {
		return right;
	}
}
