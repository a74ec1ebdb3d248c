/*
 * An end-to-end test that leaving through the game menu logs the player out and returns to the
 * home menu. It also checks that a second player, joined through Peer, later receives a table
 * message in which the freed seat shows -1 among the avatars.
 */
package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class LeaveTest {

	@Test
	public void leavingFreesTheSeatAndGoesHome() throws Exception {
		Harness.start("stand-in cmwap");
		Harness.home();
		Harness.enter("lena");
		Peer bob = new Peer("bob");
		Harness.waitFor(() -> ChatManager.joined == 2);
		Harness.menu();
		Harness.choose(3); // 离开
		Harness.form("确认？");
		Harness.command(Command.OK);
		Harness.waitFor(() -> Harness.current() == MenuScreen.getInstance());
		assertNull(BaseCanvas.session);
		assertEquals(-600, ChatManager.clientState);
		String imgs;
		do
			imgs = new QueryString(bob.await("21&")).getParam("imgs");
		while (!imgs.contains("-1")); // the seat is empty for the other player
	}
}
