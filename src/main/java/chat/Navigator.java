package chat;

/**
 * Knows the main canvas: the home menu until a table is joined, then the table canvas.
 */
public final class Navigator {

	public static BaseCanvas getCurrent() {
		if (ChatManager.table != null && ChatManager.clientState != -600)
			return ChatManager.table;
		return MenuScreen.getInstance();
	}

	/** Goes back to the home menu and shows it. */
	public static void reset() {
		MenuScreen.getInstance().show(0);
	}
}
