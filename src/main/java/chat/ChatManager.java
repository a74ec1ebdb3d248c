package chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the table canvas: the table's seats, the players' chat lines and the client state, and
 * the hooks the game implements. Keys in a round go to keyAction and painting to drawScreen;
 * the 菜单 command opens the game menu.
 */
public abstract class ChatManager extends BaseCanvas implements CommandListener {

	/** -600 no table, -2 waiting for a round, 1 playing, -4 result dismissed. */
	public static int clientState = -600;
	/** The local player's seat. */
	public static int myTurn = 0;
	/** Players seated at the table. */
	public static int joined = 0;
	/** Per seat: the avatar frame of the seat's player, -1 for an empty seat. */
	public static int[] seatStates = { -1, -1, -1, -1 };
	public static boolean[] seated = new boolean[4];
	public static String[] uids = new String[4];
	public static String[] names = { "", "", "", "" };
	public static int[] points = new int[4];
	public static String[] labels = new String[4];
	/** The last chat line of each seat, drawn under its avatar. */
	public static String[] messages = new String[4];
	/** Avatar strip of four frames. */
	public static Image avatar = loadImage("/u/images/avatar.png");
	public static int spriteWidth = avatar == null ? 0 : avatar.getWidth();
	public static int spriteHeight = avatar == null ? 0 : avatar.getHeight();
	public static int timeout;
	/** The table canvas, made once when the first table message arrives. */
	public static ChatManager table;

	protected ChatManager() {
		addCommand(new Command("菜单", Command.SCREEN, 1));
		setCommandListener(this);
	}

	public abstract void keyAction(int keyCode, int gameAction);

	public abstract void drawScreen(Graphics g);

	public abstract void initResources();

	public abstract void refreshLabels();

	protected abstract void readMap(QueryString q);

	public abstract void onMessage(QueryString q);

	public abstract void onSecond();

	/** Keys reach the game only while its board or result is shown, not on the waiting panel. */
	protected void keyPressed(int keyCode) {
		if (clientState == 1)
			keyAction(keyCode, getGameAction(keyCode));
	}

	public void paint(Graphics g) {
		drawScreen(g);
	}

	public void commandAction(Command c, Displayable d) {
		MenuScreen.getInstance().show(1);
	}

	/** Draws frame (col, row) of an image cut into cols by rows frames, top-left at x, y. */
	public static final void drawSprite(Graphics g, Image img, int x, int y, int cols, int rows, int col, int row) {
		int w = img.getWidth() / cols;
		int h = img.getHeight() / rows;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - col * w, y - row * h, Graphics.LEFT | Graphics.TOP);
		g.setClip(cx, cy, cw, ch);
	}

	/** A light box with a dark frame, for labels drawn over the board. */
	public static final void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xffffcc);
		g.fillRect(x, y, w, h);
		g.setColor(0x333399);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Repaints the table canvas. */
	public static final void refresh() {
		if (table != null)
			table.repaint();
	}
}
