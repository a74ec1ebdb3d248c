/*
 * Exercises table chat, common phrases, private chat and a mid-round reconnect, with this client
 * seated as "cara" and a Peer seated as "bob". Setup runs once in HTTP mode and waits until both
 * seats are joined and the client state is 1. The tests then share that table and that bob. Each
 * test drives the program's screens through Harness menus, forms and commands, then checks what
 * bob receives by awaiting message prefixes, or checks ChatManager and GameCore fields for what
 * bob sent.
 */
package game.llk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import chat.ChatManager;
import chat.GameCore;
import chat.Harness;
import chat.Peer;
import chat.QueryString;

/** Chat, common phrases, private chat and a reconnect mid-round, with a Peer at the table. */
public class TableTest {

	static Peer bob;
	static int bobSeat;

	@BeforeClass
	public static void start() throws Exception {
		Harness.start("stand-in cmwap");
		Harness.home();
		Harness.enter("cara");
		bob = new Peer("bob");
		Harness.waitFor(() -> ChatManager.clientState == 1 && ChatManager.joined == 2);
		// With two seats, bob holds whichever seat this client does not.
		bobSeat = 1 - ChatManager.myTurn;
	}

	static void say(String text) throws Exception {
		Harness.fill("聊天", text);
		Harness.command(Command.OK);
	}

	@Test
	public void tableChatBothWaysAndInTheLog() throws Exception {
		Harness.menu();
		Harness.choose(0); // 聊天
		say("hello all");
		// bob waits for a chat line that carries cara's seat.
		assertEquals("hello all", new QueryString(bob.await("6&posID=" + ChatManager.myTurn)).getParam("text"));
		bob.tell("6&text=hi cara");
		Harness.waitFor(() -> "hi cara".equals(ChatManager.messages[bobSeat]));
		Harness.menu();
		Harness.choose(2); // 消息
		Harness.form("消息");
		String log = Harness.shown();
		assertTrue(log, log.startsWith("消息:") && log.contains("我->同桌：hello all") && log.contains("bob：hi cara"));
	}

	@Test
	public void commonPhraseIsSent() throws Exception {
		Harness.menu();
		Harness.choose(0);
		Harness.form("聊天");
		Harness.command(Command.SCREEN); // 常用语
		Harness.choose(3);
		Harness.form("常用语");
		Harness.command(Command.OK);
		assertEquals("再来一局！", new QueryString(bob.await("6&")).getParam("text"));
	}

	@Test
	public void privateLineAndReplyThenEveryoneAgain() throws Exception {
		// Addressing cara's user id makes the line private, which opens a 私聊 form whose OK replies
		// to bob.
		bob.tell("6&text=psst&touid=" + chat.GameMidlet.userId + "&touname=cara");
		Harness.form("私聊");
		Harness.command(Command.OK); // 回复
		assertEquals(bob.uid, GameCore.chatTargetId);
		Harness.menu();
		Harness.choose(0);
		say("secret");
		String line = bob.await("6&");
		// A private line reaches bob with &private=1 at its end.
		assertTrue(line, line.contains("text=secret") && line.endsWith("&private=1"));

		Harness.menu();
		Harness.choose(1); // 玩家
		Harness.choose(0); // 所有人
		// Choosing 所有人 clears the target, so the next line goes out without the private flag.
		assertNull(GameCore.chatTargetId);
		say("public again");
		assertFalse(bob.await("6&").contains("private"));
	}

	@Test
	public void otherSeatLoggingInAgainLeavesTheRoundRunning() throws Exception {
		bob = new Peer("bob"); // a new session of the same account takes bob's seat
		// The hello asks for the seating and, with a round in play, for the 25 resume that send
		// waits for.
		bob.send("0&hello=1", "25&map=");
		bob.tell("6&text=back");
		Harness.waitFor(() -> "back".equals(ChatManager.messages[bobSeat]));
		assertEquals(1, ChatManager.clientState);
	}

	@Test
	public void reconnectRestoresBoardAndScores() throws Exception {
		LianLianKanCanvas canvas = (LianLianKanCanvas) ChatManager.table;
		int[] pair = TwoSeatRound.clearPair(canvas);
		// Waiting for cara's 203 at bob makes sure the move was passed on before the link drops.
		bob.await("203&posID=" + ChatManager.myTurn);
		int[][] board = BoardTest.copy();
		int[] scores = LianLianKanCanvas.scores.clone();

		Harness.down(2);
		Harness.form("网络错误");
		// Sleeping past the 2-second outage lets the reconnect find the server listening again.
		Thread.sleep(2500);
		// Zeroing the board means only a restored board can show the cleared cell as -1.
		LianLianKanCanvas.board = new int[8][9];
		Harness.command(Command.OK); // 重连
		Harness.waitFor(() -> Harness.current() == canvas && ChatManager.clientState == 1
				&& LianLianKanCanvas.board[pair[1]][pair[0]] == -1);
		for (int r = 0; r < 8; r++)
			assertArrayEquals(board[r], LianLianKanCanvas.board[r]);
		assertArrayEquals(scores, LianLianKanCanvas.scores);
		assertSame(canvas, Harness.current());
	}
}
