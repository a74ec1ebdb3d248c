package chat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Base of every canvas of the program. Holds the screen size, the default font, the session and
 * the one game-server connection, and the sound and backlight settings.
 */
public abstract class BaseCanvas extends Canvas {

	/** Session id given by the login server; null when not logged in. */
	public static String session;
	/** The game-server connection; the settings form drops it so the next one uses the new mode. */
	public static GameController connectionCache;
	public static boolean soundOn = true;
	public static boolean backlightOn = false;

	public final int screenWidth = getWidth();
	public final int screenHeight = getHeight();
	public final Font defaultFont = Font.getDefaultFont();

	/** Returns the image at path, or null when it is absent. */
	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/** Makes and starts the connection the first time, and returns the same one after that. */
	public static final synchronized GameController getConnection() {
		if (connectionCache == null) {
			connectionCache = new GameController();
			connectionCache.start();
		}
		return connectionCache;
	}

	public static final void setSound(boolean on) {
		soundOn = on;
	}

	/** On keeps the backlight lit; off hands it back to the system. */
	public static final void setBacklight(boolean on) {
		backlightOn = on;
		if (GameMidlet.display != null)
			GameMidlet.display.flashBacklight(on ? Integer.MAX_VALUE : 0);
	}
}
