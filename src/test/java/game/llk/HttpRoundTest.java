/*
 * Runs TwoSeatRound's inherited round test with Harness in HTTP mode.
 */
package game.llk;

import org.junit.BeforeClass;

public class HttpRoundTest extends TwoSeatRound {

	@BeforeClass
	public static void start() throws Exception {
		start("stand-in cmwap");
	}
}
