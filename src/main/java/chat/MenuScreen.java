/*
 * A menu canvas whose page number picks the items: fixed home and game menus, the phrase list, or,
 * for any other page, a list built from the seated players. UP and DOWN wrap around the list. FIRE
 * acts by page and index: it opens a MainScreen form, moves to page 2, or sets the chat target. On
 * page 2 a seats array runs beside the items one place behind them, so that choose can map an
 * index back to a seat's uid and name. A single instance is shared, and show reloads the page each
 * time.
 */
package chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The menus drawn as a list: page 0 the home menu, 1 the game menu, 2 the players to chat with, 5
 * the common phrases. UP and DOWN move, FIRE chooses; 返回 on pages 1, 2 and 5 goes back to the
 * game.
 */
public final class MenuScreen extends BaseCanvas implements CommandListener {

	private static MenuScreen instance;
	private static final String[] PHRASES = { "你好！", "快点吧，我等得花儿都谢了！", "不好意思，刚才掉线了。", "再来一局！", "再见！" };

	private final Command back = new Command("返回", Command.BACK, 1);
	private int page;
	private int selected;
	private String[] items;
	/** On page 2, the seat of each item after 所有人. */
	private int[] seats;

	/** Loads the stored settings, then starts at the home menu. */
	private MenuScreen() {
		MainScreen.getInstance();
		load(0);
		setCommandListener(this);
	}

	public static final MenuScreen getInstance() {
		if (instance == null)
			instance = new MenuScreen();
		return instance;
	}

	public final void show(int page) {
		load(page);
		// Removing before adding keeps at most one 返回 on the canvas however often show is called,
		// and page 0 ends with none.
		removeCommand(back);
		if (page != 0)
			addCommand(back);
		GameMidlet.display.setCurrent(this);
		repaint();
	}

	private final void load(int page) {
		this.page = page;
		selected = 0;
		if (page == 0)
			items = new String[] { "登录", "注册", "设置", "退出" };
		else if (page == 1)
			items = new String[] { "聊天", "玩家", "消息", "离开" };
		else if (page == 5)
			items = PHRASES;
		else {
			// Example: joined 2 with seats 0 and 2 seated gives seats {0, 2} and items {所有人,
			// labels[0], labels[2]}.
			seats = new int[ChatManager.joined];
			items = new String[ChatManager.joined + 1];
			items[0] = "所有人";
			for (int i = 0, n = 0; i < ChatManager.seated.length && n < seats.length; i++)
				if (ChatManager.seated[i]) {
					// n is raised before items[n] is set because items[0] is 所有人, so each player's
					// item sits one index after its seats entry.
					seats[n++] = i;
					items[n] = ChatManager.labels[i];
				}
		}
	}

	protected final void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// Adding items.length keeps the left side non-negative, since Java's % keeps the sign;
		// with 4 items, UP from 0 gives (0+3)%4 = 3, the last item.
		if (action == UP)
			selected = (selected + items.length - 1) % items.length;
		else if (action == DOWN)
			selected = (selected + 1) % items.length;
		else if (action == FIRE)
			choose();
		repaint();
	}

	private final void choose() {
		MainScreen main = MainScreen.getInstance();
		if (page == 0) {
			if (selected == 0)
				main.showLogin();
			else if (selected == 1)
				main.showRegister();
			else if (selected == 2)
				main.showSettings();
			else
				GameMidlet.instance.exitApp();
		} else if (page == 1) {
			if (selected == 0)
				main.showChatInput();
			else if (selected == 1)
				show(2);
			else if (selected == 2)
				main.showMessageWithLog("消息", GameCore.getLog(), Navigator.getCurrent(), false);
			else
				main.showConfirm("确定离开游戏吗？", 3);
		} else if (page == 5) {
			MainScreen.pendingText = items[selected];
			main.showForm("常用语", "发送", "返回", items[selected], 13);
		} else {
			// Index 0 clears the target, so submitText sends to the whole table; otherwise
			// selected 2 reads seats[1], which is seat 2 in the example above.
			GameCore.chatTargetId = selected == 0 ? null : ChatManager.uids[seats[selected - 1]];
			GameCore.chatTargetName = selected == 0 ? null : ChatManager.names[seats[selected - 1]];
			main.showChatInput();
		}
	}

	/**
	 * 返回 is the only command this canvas adds, so any command returns to Navigator's current
	 * canvas.
	 */
	public final void commandAction(Command c, Displayable d) {
		GameCore.returnToGame(true);
	}

	public final void paint(Graphics g) {
		g.setColor(0x003366);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setFont(defaultFont);
		int h = defaultFont.getHeight() + 6;
		// The block of items is centred vertically: with a font height of 14, h is 20, and 4 items
		// on a 320-pixel screen start at y = (320-80)/2 = 120.
		int y = (screenHeight - h * items.length) / 2;
		for (int i = 0; i < items.length; i++, y += h) {
			if (i == selected) {
				g.setColor(0xffcc00);
				g.fillRect(10, y, screenWidth - 20, h);
			}
			g.setColor(i == selected ? 0x000000 : 0xffffff);
			g.drawString(items[i], screenWidth / 2, y + 3, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
