/*
 * Prints the first argument as stored by setCipherProperty, read back raw with getProperty; no
 * argument prints an error.
 */
package valvadex.setup;

import valvadex.util.PropertyX;

public class Encrypt {
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("no parameter error");
			return;
		}
		PropertyX prop = new PropertyX();
		prop.setCipherProperty("word", args[0]);
		System.out.println(prop.getProperty("word"));

	}
}
