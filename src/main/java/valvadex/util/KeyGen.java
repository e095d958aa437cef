package valvadex.util;

import java.util.Random;

/**
 * A shared source of random keys; setSeed makes it repeatable.
 */
public class KeyGen {
	private static Random random = new Random();

	public static synchronized void setSeed(long seed) {
		random = new Random(seed);
	}

	public static synchronized long next() {
		return random.nextLong();
	}
}
