package game.llk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chat.ChatManager;
import chat.Harness;
import chat.Peer;
import chat.QueryString;

/**
 * A two-seat round over the stand-in: the program in one seat, a Peer in the other. Run in HTTP
 * mode by HttpRoundTest and in socket mode by SocketRoundTest.
 */
public abstract class TwoSeatRound {

	static void start(String description) throws Exception {
		Harness.start(description);
		Harness.home();
		Harness.enter("ann");
	}

	/** Presses an arrow until the cursor is on the cell; the cell's row and column hold tiles. */
	static void moveTo(LianLianKanCanvas canvas, int col, int row) {
		for (int i = 0; i < 20 && LianLianKanCanvas.cursorCol != col; i++)
			canvas.keyAction(0, Canvas.RIGHT);
		for (int i = 0; i < 20 && LianLianKanCanvas.cursorRow != row; i++)
			canvas.keyAction(0, Canvas.DOWN);
	}

	/** Selects both ends of a pair that can be linked, as a player would; returns its cells. */
	static int[] clearPair(LianLianKanCanvas canvas) {
		int[] pair = LinkEffect.findPathOf(new LinkEffect(canvas));
		moveTo(canvas, pair[0], pair[1]);
		canvas.keyAction(0, Canvas.FIRE);
		moveTo(canvas, pair[2], pair[3]);
		canvas.keyAction(0, Canvas.FIRE);
		return pair;
	}

	@Test
	public void roundPlaysToResultAndNextRound() throws Exception {
		LianLianKanCanvas canvas = (LianLianKanCanvas) ChatManager.table;
		Peer bob = new Peer("bob");
		Harness.waitFor(() -> ChatManager.clientState == 1 && ChatManager.joined == 2);
		int bobSeat = 1 - ChatManager.myTurn;

		int[] pair = clearPair(canvas);
		assertEquals(-1, LianLianKanCanvas.board[pair[1]][pair[0]]);
		assertEquals(-1, LianLianKanCanvas.board[pair[3]][pair[2]]);
		QueryString progress = new QueryString(bob.await("203&posID=" + ChatManager.myTurn));
		assertTrue(progress.getIntParam("score") > 0);

		bob.send("203&posID=" + bobSeat + "&score=100&LianJi=1", "203");
		Harness.waitFor(() -> LianLianKanCanvas.state == 3); // 你输了
		assertEquals(10, ChatManager.points[bobSeat]);
		assertTrue(ChatManager.labels[bobSeat].endsWith("10"));

		canvas.keyAction('5', 0);
		Harness.waitFor(() -> ChatManager.clientState == -2); // 22 sent by the second's tick
		bob.send("22", "24");
		Harness.waitFor(() -> ChatManager.clientState == 1 && LianLianKanCanvas.state == 0);
	}
}
