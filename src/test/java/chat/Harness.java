package chat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Starts the stand-in server (stubs/) in a child process and this program in MicroEmulator's
 * headless host in the test's JVM, with a JAD that points login, game server and proxy at the
 * stand-in. One program a JVM: surefire forks one JVM per test class.
 */
public final class Harness {

	public static int port;
	private static Process server;

	public interface Condition {
		boolean met() throws Exception;
	}

	/** Starts both; description is the JAD's MIDlet-Description (mode flags). */
	public static void start(String description) throws Exception {
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/StandInServer.java", "0", "2").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
		File jad = File.createTempFile("gamehall", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			w.write("MIDlet-1: GameHall, , chat.GameMidlet\nMIDlet-Name: GameHall\nMIDlet-Vendor: test\n"
					+ "MIDlet-Version: 1.0\nMIDlet-Description: " + description + "\n"
					+ "LoginHost: 127.0.0.1\nLoginPort: :" + port + "\nServerHost: 127.0.0.1\nServerPort: :" + port
					+ "\nProxy: 127.0.0.1:" + port + "\n");
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad.getPath(), "chat.GameMidlet" });
		waitFor(() -> GameMidlet.display != null && GameMidlet.display.getCurrent() instanceof SplashCanvas);
	}

	/** Passes the splash to the home menu. */
	public static void home() throws Exception {
		((SplashCanvas) GameMidlet.display.getCurrent()).keyPressed('5');
		waitFor(() -> GameMidlet.display.getCurrent() == MenuScreen.getInstance());
	}

	/** Submits the register form. */
	public static void register(String name, String pwd) throws Exception {
		MainScreen.getInstance().showRegister();
		fill("用户注册", name, pwd);
		command(Command.OK);
	}

	/** Registers a new player through the register form, then logs in. */
	public static void enter(String name) throws Exception {
		register(name, "pw");
		waitFor(() -> shown().startsWith("注册成功"));
		login(GameMidlet.userId, "pw");
	}

	/** Logs in through the login form and waits for the table. */
	public static void login(String uid, String pwd) throws Exception {
		MainScreen.getInstance().showLogin();
		fill("登录", uid, pwd);
		command(Command.OK);
		waitFor(() -> ChatManager.table != null && GameMidlet.display.getCurrent() == ChatManager.table);
	}

	/** Opens the game menu with the table's 菜单 command, or uses the menu page shown. */
	public static void menu() throws Exception {
		ChatManager.table.commandAction(null, ChatManager.table);
		waitFor(() -> current() == MenuScreen.getInstance());
	}

	/** Chooses the item at index of the menu page shown: DOWN index times, then FIRE. */
	public static void choose(int index) throws Exception {
		MenuScreen menu = MenuScreen.getInstance();
		waitFor(() -> current() == menu);
		for (int i = 0; i < index; i++)
			menu.keyPressed(menu.getKeyCode(Canvas.DOWN));
		menu.keyPressed(menu.getKeyCode(Canvas.FIRE));
	}

	/** The stand-in drops every connection and refuses new ones for a while. */
	public static void down(int seconds) throws Exception {
		OutputStream in = server.getOutputStream();
		in.write(("down " + seconds + "\n").getBytes());
		in.flush();
	}

	public static void waitFor(Condition c) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !c.met(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	public static Displayable current() {
		return GameMidlet.display.getCurrent();
	}

	/** Waits for the form of that title to be shown. */
	public static Form form(String title) throws Exception {
		waitFor(() -> current() instanceof Form && title.equals(current().getTitle()));
		return (Form) current();
	}

	/** Fills the text fields of the form of that title in order. */
	public static void fill(String title, String... texts) throws Exception {
		Form form = form(title);
		for (int i = 0, n = 0; i < form.size() && n < texts.length; i++) {
			Item item = form.get(i);
			if (item instanceof TextField)
				((TextField) item).setString(texts[n++]);
		}
	}

	/** Gives a command of that type to the form shown, as its soft key would. */
	public static void command(int type) {
		MainScreen.getInstance().commandAction(new Command("", type, 1), current());
	}

	/** The title and text of the alert or form shown. */
	public static String shown() {
		Displayable d = current();
		if (d instanceof javax.microedition.lcdui.Alert)
			return d.getTitle() + ":" + ((javax.microedition.lcdui.Alert) d).getString();
		Form form = (Form) d;
		StringBuffer b = new StringBuffer(form.getTitle()).append(':');
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof javax.microedition.lcdui.StringItem)
				b.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText());
		return b.toString();
	}
}
