/*
 * Supplies uniform random doubles in [0, 1) from one shared, replaceable generator.
 */
package boa.functions;

import java.util.Random;

public class BoaMathIntrinsics {
	public static Random random = new Random();

	public static double rand() {
		return random.nextDouble();
	}
}
