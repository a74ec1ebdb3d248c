/*
 * Acts on a parsed message according to its leading integer; the string overload trims the text
 * and turns null into an empty message. A type with no case does nothing. A successful login swaps
 * in a fresh game connection and restarts the one-second timer. A table message fills
 * ChatManager's per-seat arrays and creates the table canvas, which the round-start and result
 * cases then call without a null check.
 */
package chat;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Form;

import game.llk.LianLianKanCanvas;

/**
 * Handles the login server's replies and the game server's messages by message type: 1
 * register, 2 login, 21 table, 24 round start, 203 round result, 6 chat.
 */
public final class ResponseHandler {

	public static final void handle(String response) {
		handle(new QueryString(response == null ? "" : response.trim()));
	}

	public static final void handle(QueryString q) {
		MainScreen main = MainScreen.getInstance();
		String err = q.getParam("err");
		switch (q.getInt()) {
		case 1:
			if (err.length() > 0) {
				main.showMessage("注册失败", err, Navigator.getCurrent());
			} else {
				// The password typed into the register form becomes the program's password only
				// once the server accepts the registration.
				GameMidlet.password = LoginTask.password;
				main.showMessage("注册成功", "您的XO号是：" + GameMidlet.userId + "，请用它登录。", Navigator.getCurrent());
			}
			break;
		case 2:
			if (err.length() > 0) {
				// Setting -600 makes Navigator return the home menu instead of a table canvas left
				// over from an earlier table.
				ChatManager.clientState = -600;
				main.showMessage("登录失败", err, Navigator.getCurrent());
				break;
			}
			// The session must be set before getConnection, because GameController copies
			// BaseCanvas.session into its own field when it is constructed. Calling reset on the
			// old connection drops its queue, so nothing queued under the old session is sent.
			BaseCanvas.session = q.getParam("sid");
			GameMidlet.userId = q.getParam("uid");
			main.saveRecords();
			if (BaseCanvas.connectionCache != null)
				BaseCanvas.connectionCache.reset();
			BaseCanvas.connectionCache = null;
			BaseCanvas.getConnection();
			// Cancelling the old timer first means repeated logins leave only one RefreshTask
			// running.
			if (GameCore.timer != null)
				GameCore.timer.cancel();
			GameCore.timer = new Timer();
			GameCore.timer.schedule(new RefreshTask(), 1000, 1000);
			break;
		case 21:
			seat(q);
			break;
		case 24:
			ChatManager.table.readMap(q);
			// State 1 lets ChatManager.keyPressed pass keys to the game and lets GameCore.tick
			// call onSecond.
			ChatManager.clientState = 1;
			ChatManager.refresh();
			break;
		case 203:
			Vector list = QueryString.split(q.getParam("points"), ';');
			// The loop is bounded by both the list and the four seats, so extra entries are
			// ignored and seats without an entry keep their old points.
			for (int i = 0; i < list.size() && i < ChatManager.points.length; i++)
				ChatManager.points[i] = QueryString.parseInt((String) list.elementAt(i));
			ChatManager.table.refreshLabels();
			break;
		case 6:
			int pos = q.getIntParam("posID");
			String text = q.getParam("text");
			String name = q.getParam("name");
			// A message whose posID is out of range is still logged but shows under no avatar.
			if (pos >= 0 && pos < ChatManager.messages.length)
				ChatManager.messages[pos] = text;
			boolean personal = "1".equals(q.getParam("private"));
			GameCore.addMessage(name + (personal ? "->我：" : "：") + text, "");
			if (personal) {
				GameCore.replyId = q.getParam("uid");
				GameCore.replyName = name;
				main.showForm("私聊", "回复", "返回", name + "：" + text, 11);
			}
			ChatManager.refresh();
			break;
		}
	}

	/** Table message: seats, names, avatars and points, then the table canvas. */
	private static final void seat(QueryString q) {
		GameCore.tableNumber = q.getIntParam("tableNo");
		ChatManager.myTurn = q.getIntParam("myTurn");
		Options.playerCount = q.getIntParam("count");
		Vector uids = QueryString.split(q.getParam("uids"), ';');
		Vector names = QueryString.split(q.getParam("names"), ';');
		Vector imgs = QueryString.split(q.getParam("imgs"), ';');
		Vector points = QueryString.split(q.getParam("points"), ';');
		ChatManager.joined = 0;
		for (int i = 0; i < ChatManager.seatStates.length; i++) {
			// Example: count 2 with imgs "3;-1" gives seat 0 frame 3 and seated, seat 1 empty, and
			// seats 2 and 3 empty because of the count, so joined is 1. An imgs entry that is not
			// a number also counts as empty.
			boolean present = i < Options.playerCount && i < imgs.size();
			ChatManager.seatStates[i] = present ? QueryString.parseIntOr((String) imgs.elementAt(i), -1) : -1;
			ChatManager.seated[i] = ChatManager.seatStates[i] >= 0;
			if (!ChatManager.seated[i])
				continue;
			ChatManager.joined++;
			// uids, names and points are read at the same index as imgs, so for every seated seat
			// those lists need an entry at least that far along.
			ChatManager.uids[i] = (String) uids.elementAt(i);
			ChatManager.names[i] = (String) names.elementAt(i);
			ChatManager.points[i] = QueryString.parseInt((String) points.elementAt(i));
		}
		// The canvas is created once and kept across tables; later table messages only refresh its
		// labels.
		if (ChatManager.table == null) {
			ChatManager.table = new LianLianKanCanvas();
			ChatManager.table.initResources();
		}
		ChatManager.table.refreshLabels();
		// Every table message sets -2, so one that arrives during a round puts the table back on
		// the waiting panel.
		ChatManager.clientState = -2;
		// Shown in place of the waiting form of a login or a reconnect.
		if (MainScreen.screen == 1 && GameMidlet.display.getCurrent() instanceof Form)
			GameMidlet.display.setCurrent(ChatManager.table);
		ChatManager.refresh();
	}
}
