/*
 * Runs TwoSeatRound's inherited round test with Harness in socket mode.
 */
package game.llk;

import org.junit.BeforeClass;

public class SocketRoundTest extends TwoSeatRound {

	@BeforeClass
	public static void start() throws Exception {
		start("stand-in socket");
	}
}
