/*
 * Checks LianLianKanCanvas through its static fields (board, cursor, selection, scores, tray,
 * effects, state). Setup builds the canvas once with its resources, makes it ChatManager.table and
 * draws into a 176x220 offscreen image. Every test lays out its board through load, which turns
 * {col, row, value} triples into an 8x9 grid and feeds it to readMap, the same parsing a dealt
 * board gets. Effects are driven by run, which calls the draw method matching effectType until the
 * effect leaves the queue. Other players' messages go in through onMessage or
 * ResponseHandler.handle.
 */
package game.llk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import chat.ChatManager;
import chat.Harness;
import chat.Options;
import chat.QueryString;
import chat.ResponseHandler;

/** The board's rules, effects and the other players' messages, on boards the tests lay out. */
public class BoardTest {

	static LianLianKanCanvas canvas;
	static Graphics g;

	@BeforeClass
	public static void start() throws Exception {
		Harness.start("stand-in");
		canvas = new LianLianKanCanvas();
		canvas.initResources();
		ChatManager.table = canvas;
		g = Image.createImage(176, 220).getGraphics();
	}

	@Before
	public void round() {
		// Each test starts with two players, this client in seat 0 and an empty board, so nothing
		// carries over from an earlier test.
		Options.playerCount = 2;
		ChatManager.myTurn = 0;
		load(new int[0][]);
	}

	/** Lays out a board from {col, row, value} cells; all other cells are empty. */
	static void load(int[]... cells) {
		int[][] b = new int[8][9];
		for (int[] row : b)
			Arrays.fill(row, -1);
		// Triples are {col, row, value}, so {4, 3, 5} sets b[3][4] = 5.
		for (int[] c : cells)
			b[c[1]][c[0]] = c[2];
		canvas.readMap(new QueryString("24&map=" + map(b)));
	}

	static String map(int[][] b) {
		StringBuffer s = new StringBuffer();
		for (int r = 0; r < b.length; r++)
			for (int c = 0; c < b[r].length; c++)
				s.append(c > 0 ? ";" : r > 0 ? "," : "").append(b[r][c]);
		return s.toString();
	}

	static int tiles() {
		int n = 0;
		for (int[] row : LianLianKanCanvas.board)
			for (int v : row)
				n += v >= 0 ? 1 : 0;
		return n;
	}

	/** Draws an effect frame by frame until it takes itself off the queue; returns the frames. */
	static int run(LinkEffect e) {
		// An effect the canvas already queued, such as the trail after an auto-clear, is not added
		// a second time.
		if (!LianLianKanCanvas.effects.contains(e))
			LianLianKanCanvas.effects.addElement(e);
		int frames = 0;
		// The 100-frame cap ends an effect that never takes itself off the queue, so the assertion
		// below fails instead of hanging; frames ends as the number of draw calls.
		while (LianLianKanCanvas.effects.contains(e) && frames++ < 100) {
			// Types 0 to 4 each have their own draw method; any other type, such as 5 for a link
			// trail, is drawn as a move path.
			switch (e.effectType) {
			case 0: e.drawHintPath(g); break;
			case 1: e.shuffleBoard(g); break;
			case 2: e.autoClearPair(g); break;
			case 3: e.spawnPair(g); break;
			case 4: e.drawWait(g); break;
			default: e.drawMovePath(g);
			}
		}
		assertFalse("effect " + e.effectType + " still queued", LianLianKanCanvas.effects.contains(e));
		return frames;
	}

	static LinkEffect effect(int type) {
		LinkEffect e = new LinkEffect(canvas);
		e.effectType = type;
		return e;
	}

	@Test
	public void findPathLinksWithAtMostTwoCornersInsideTheBoard() {
		load(new int[] { 1, 1, 5 }, new int[] { 2, 1, 5 });
		// A cell never links with itself; two neighbours link with no corner, shown as all -1.
		assertNull(canvas.findPath(1, 1, 1, 1));
		assertArrayEquals(new int[] { -1, -1, -1, -1 }, canvas.findPath(1, 1, 2, 1));
		// the first clear row wins: a U through row 0
		load(new int[] { 1, 1, 5 }, new int[] { 4, 3, 5 });
		assertArrayEquals(new int[] { 1, 0, 4, 0 }, canvas.findPath(1, 1, 4, 3));
		// row 0 blocked above the start: one corner on the start's row
		load(new int[] { 1, 1, 5 }, new int[] { 4, 3, 5 }, new int[] { 1, 0, 6 });
		assertArrayEquals(new int[] { 4, 1, -1, -1 }, canvas.findPath(1, 1, 4, 3));
		// straight along a row once the rows above are cut off
		load(new int[] { 0, 5, 5 }, new int[] { 4, 5, 5 }, new int[] { 0, 4, 6 }, new int[] { 4, 4, 7 });
		assertArrayEquals(new int[] { -1, -1, -1, -1 }, canvas.findPath(0, 5, 4, 5));
		// a path would have to leave the board: none
		int[][] cells = new int[18][];
		cells[0] = new int[] { 0, 0, 5 };
		cells[1] = new int[] { 8, 0, 5 };
		for (int i = 0; i < 16; i++)
			cells[i + 2] = i < 7 ? new int[] { i + 1, 0, i < 5 ? i : i + 1 } : new int[] { i - 7, 1, i + 1 };
		load(cells);
		assertNull(canvas.findPath(0, 0, 8, 0));
		// nothing to link: a shuffle is queued at the 30th second
		for (int i = 1; i < 30; i++)
			canvas.onSecond();
		assertTrue(LianLianKanCanvas.effects.isEmpty());
		canvas.onSecond();
		assertEquals(1, ((LinkEffect) LianLianKanCanvas.effects.elementAt(0)).effectType);
	}

	@Test
	public void arrowsWrapAndSkipEmptyLines() {
		load(new int[] { 1, 1, 5 }, new int[] { 7, 6, 5 });
		LianLianKanCanvas.cursorCol = LianLianKanCanvas.cursorRow = 0;
		// Each row is {key, expected col, expected row} after that press, applied in order from
		// (0, 0).
		int[][] moves = { { Canvas.LEFT, 7, 0 }, { Canvas.RIGHT, 8, 0 }, { Canvas.RIGHT, 1, 0 }, { Canvas.UP, 1, 6 },
				{ Canvas.DOWN, 1, 7 }, { Canvas.DOWN, 1, 1 } };
		for (int[] m : moves) {
			canvas.keyAction(0, m[0]);
			assertEquals(m[1], LianLianKanCanvas.cursorCol);
			assertEquals(m[2], LianLianKanCanvas.cursorRow);
		}
	}

	@Test
	public void fireClearsLinkedPairsAndKeepsAMismatchSelected() {
		load(new int[] { 1, 1, 5 }, new int[] { 3, 1, 5 }, new int[] { 5, 5, 9 }, new int[] { 6, 5, 2 }, new int[] { 7, 5, 2 });
		// Selects the 5 at (1, 1), then the 9 at (5, 5), which does not match, then the 5 at (3,
		// 1).
		int[][] presses = { { 1, 1 }, { 5, 5 }, { 3, 1 } };
		for (int[] p : presses) {
			LianLianKanCanvas.cursorCol = p[0];
			LianLianKanCanvas.cursorRow = p[1];
			canvas.keyAction(0, Canvas.FIRE);
		}
		assertEquals(3, LianLianKanCanvas.selectedCol); // the mismatch left (3, 1) selected
		// The cursor stays on row 1, so this press lands on (1, 1) and links it with the selected
		// (3, 1).
		LianLianKanCanvas.cursorCol = 1;
		canvas.keyAction(0, Canvas.FIRE);
		assertEquals(-1, LianLianKanCanvas.board[1][1]);
		assertEquals(-1, LianLianKanCanvas.board[1][3]);
		assertEquals(40, LianLianKanCanvas.scores[0]);
		LinkEffect trail = (LinkEffect) LianLianKanCanvas.effects.lastElement();
		assertEquals(5, trail.effectType);
		assertEquals(3, trail.bend1Col); // the corner in line with the start, (3, 1)
		assertEquals(0, trail.bend1Row);
		// an item pair goes to the tray
		LianLianKanCanvas.cursorCol = 6;
		LianLianKanCanvas.cursorRow = 5;
		canvas.keyAction(0, Canvas.FIRE);
		LianLianKanCanvas.cursorCol = 7;
		canvas.keyAction(0, Canvas.FIRE);
		assertEquals(2, LianLianKanCanvas.tray[0][0]);
	}

	@Test
	public void eachEffectRunsToItsEnd() {
		// Three linkable pairs: 5s on row 1, 6s side by side on row 3, 7s stacked in column 5.
		int[][] pairs = { { 1, 1, 5 }, { 3, 1, 5 }, { 1, 3, 6 }, { 2, 3, 6 }, { 5, 5, 7 }, { 5, 6, 7 } };
		load(pairs);
		int[][] before = copy();
		assertTrue(run(effect(0)) > 9); // the flash, then the hint
		// The hint only draws and leaves the board unchanged.
		assertArrayEquals(before, copy());

		// A fixed seed makes the shuffle repeatable, so the check that it moved a tile gives the
		// same answer on every run.
		LianLianKanCanvas.random = new Random(1);
		run(effect(1));
		assertFalse("the shuffle moved no tile", Arrays.deepEquals(before, copy()));
		assertArrayEquals(sorted(before), sorted(copy()));

		// Auto-clear removes one pair, taking the board from 6 tiles to 4, and queues a type 5
		// trail that is then drawn for 8 frames.
		run(effect(2));
		assertEquals(4, tiles());
		assertEquals(5, ((LinkEffect) LianLianKanCanvas.effects.lastElement()).effectType);
		assertEquals(8, run((LinkEffect) LianLianKanCanvas.effects.lastElement()));

		run(effect(3));
		// Spawn puts one pair back, from 4 tiles to 6.
		assertEquals(6, tiles());

		LianLianKanCanvas.animDelay = 5;
		// With animDelay 5 the wait draws 14 frames and ends with animDelay back at 0.
		assertEquals(9 + 5, run(effect(4)));
		assertEquals(0, LianLianKanCanvas.animDelay);
	}

	static int[][] copy() {
		// Clones each of the 8 rows so the snapshot stays put when the canvas edits board.
		int[][] c = new int[8][];
		for (int r = 0; r < 8; r++)
			c[r] = LianLianKanCanvas.board[r].clone();
		return c;
	}

	/** The board's values with their cells' layout, in order: the same tiles on the same cells. */
	static int[] sorted(int[][] b) {
		int[] values = new int[72];
		for (int i = 0; i < 72; i++)
			values[i] = b[i / 9][i % 9] < 0 ? -1 : b[i / 9][i % 9] * 100;
		// Values are scaled by 100 and sorted, then 1000000 is added wherever the original cell
		// held a tile. For cells [5, -1, 6] the sort gives [-1, 500, 600], which becomes [999999,
		// 500, 1000600]. Two boards compare equal only with the same tiles and the same occupied
		// cells.
		int[] cells = values.clone();
		Arrays.sort(values);
		for (int i = 0; i < 72; i++)
			values[i] += cells[i] < 0 ? 0 : 1000000;
		return values;
	}

	@Test
	public void otherPlayersMessagesReachTheBoard() {
		// A 202 from another seat queues a wait effect of type 4.
		canvas.onMessage(new QueryString("202&posID=1&value=4"));
		assertEquals(4, ((LinkEffect) LianLianKanCanvas.effects.lastElement()).effectType);
		// A 203 with result 0 only records seat 1's score; the round stays in state 0.
		canvas.onMessage(new QueryString("203&posID=1&score=40&LianJi=2&result=0"));
		assertEquals(40, LianLianKanCanvas.scores[1]);
		assertEquals(0, LianLianKanCanvas.state);
		// result=1 for seat 0, this client's seat, ends the round as a win, and labels[0] ends
		// with the first points entry, 20.
		canvas.onMessage(new QueryString("203&posID=0&score=100&LianJi=3&result=1&points=20;5"));
		assertEquals(4, LianLianKanCanvas.state); // 你赢了
		assertTrue(ChatManager.labels[0].endsWith("20"));

		// A 25 resume carries two rows of three cells in map and mapArr, both scores, the client
		// state and the seat. It replaces board and scores and leaves the win state.
		canvas.onMessage(new QueryString("25&map=-1;5;5,7;-1;7&mapArr=1;1;1,1;1;1&score=30;60&CurClientState=1&myTurn=1"));
		assertEquals(5, LianLianKanCanvas.board[0][1]);
		assertEquals(-1, LianLianKanCanvas.board[1][1]);
		assertEquals(1, LianLianKanCanvas.visibleTiles[0][0]);
		assertArrayEquals(new int[] { 30, 60 }, LianLianKanCanvas.scores);
		assertEquals(1, ChatManager.clientState);
		assertEquals(1, ChatManager.myTurn);
		assertFalse(LianLianKanCanvas.state == 4);
	}

	@Test
	public void tableMessageKeepsAnEmptySeatsEmptyFields() {
		// The empty middle fields mark seat 1 as empty. joined counts 2, and seat 2 keeps its own
		// name and points instead of shifting into seat 1.
		ResponseHandler.handle("21&tableNo=1&myTurn=0&count=3&uids=101;;103&names=ann;;cat&imgs=0;-1;2&points=5;;7");
		assertEquals(2, ChatManager.joined);
		assertEquals("cat", ChatManager.names[2]);
		assertEquals(7, ChatManager.points[2]);
	}
}
