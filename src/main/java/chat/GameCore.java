package chat;

import java.util.Timer;
import java.util.Vector;

/**
 * Player state kept across screens (avatar, chat target, table), the message log, and the
 * actions of the forms that MainScreen hands on.
 */
public final class GameCore {

	/** Avatar frame, set by the settings and register forms and kept in the record store. */
	public static int avatarIndex = 0;
	/** Uid and name of the private chat target; a null id means the whole table. */
	public static String chatTargetId;
	public static String chatTargetName;
	/** Sender of the last private message, the target that 回复 takes. */
	static String replyId;
	static String replyName;
	public static int tableNumber;
	/** Runs RefreshTask once a second after login. */
	static Timer timer;
	private static final Vector log = new Vector();

	/** Adds a line to the log, which keeps the last 20. */
	public static final void addMessage(String text, String time) {
		log.addElement(time + text);
		if (log.size() > 20)
			log.removeElementAt(0);
	}

	/** The log as text, one line each. */
	public static final String getLog() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < log.size(); i++)
			b.append(log.elementAt(i)).append('\n');
		return b.toString();
	}

	/** Sends a chat line to the chat target, or to the table, then shows the game again. */
	public static final void submitText(String text, String time) {
		BaseCanvas.getConnection().send("6&text=" + text
				+ (chatTargetId == null ? "" : "&touid=" + chatTargetId + "&touname=" + chatTargetName));
		addMessage("我->" + (chatTargetId == null ? "同桌" : chatTargetName) + "：" + text, time);
		returnToGame(true);
	}

	public static final void returnToGame(boolean repaint) {
		GameMidlet.display.setCurrent(Navigator.getCurrent());
		if (repaint)
			Navigator.getCurrent().repaint();
	}

	/** Leaving confirmed: tells the server, stops the connection and the timer, goes home. */
	public static final void onConfirm() {
		BaseCanvas.getConnection().send("23");
		BaseCanvas.getConnection().cancel();
		BaseCanvas.connectionCache = null;
		if (timer != null)
			timer.cancel();
		timer = null;
		BaseCanvas.session = null;
		GameMidlet.resetState();
	}

	/** 回复 on a private message: its sender becomes the chat target. */
	public static final void onOtherConfirm() {
		chatTargetId = replyId;
		chatTargetName = replyName;
	}

	/** Once a second: the board's timer in a round, and a dismissed result asks for the next round. */
	public static final void tick() {
		if (ChatManager.table == null)
			return;
		if (ChatManager.clientState == 1)
			ChatManager.table.onSecond();
		if (ChatManager.clientState == -4) {
			BaseCanvas.getConnection().send("22");
			ChatManager.clientState = -2;
			ChatManager.refresh();
		}
	}
}
