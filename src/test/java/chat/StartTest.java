/*
 * Checks that after Harness.home the current screen is the MenuScreen singleton.
 */
package chat;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashKeyBringsHomeMenu() throws Exception {
		Harness.start("stand-in");
		Harness.home();
		assertSame(MenuScreen.getInstance(), Harness.current());
	}
}
