package chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings, register and login through the program's forms, in proxy mode with autodata off. */
public class LoginTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start("stand-in cmwap .N");
		Harness.home();
	}

	private static void submit(String title, String... texts) throws Exception {
		Harness.fill(title, texts);
		Harness.command(Command.OK);
	}

	private static void expect(String text) throws Exception {
		Harness.waitFor(() -> Harness.shown().startsWith(text));
	}

	@Test
	public void formsRefuseMissingOrBadInput() throws Exception {
		// Each row holds a name, a password and the expected start of the shown text; the rows
		// cover an empty name, a name that is too short, an all-digit name and an empty password.
		String[][] register = { { "", "pw", "错误:请输入用户名!" }, { "ab", "pw", "错误:用户名要求至少三个字!" },
				{ "12345", "pw", "错误:用户名不能全是数字!" }, { "frank", "", "错误:请输入用户密码!" } };
		for (String[] r : register) {
			Harness.register(r[0], r[1]);
			expect(r[2]);
		}
		MainScreen.getInstance().showLogin();
		submit("登录", "", "pw");
		expect("错误:请输入XO号或用户名！");
		MainScreen.getInstance().showLogin();
		submit("登录", "frank", "");
		expect("错误:请输入密码!");
	}

	@Test
	public void registerGivesXoNumberOnce() throws Exception {
		Harness.register("dave", "pw");
		expect("注册成功");
		String uid = GameMidlet.userId;
		assertTrue(Harness.shown().contains(uid));
		MainScreen.getInstance().showLogin();
		// After registration the login form's first field is already filled with the new number.
		assertEquals(uid, ((javax.microedition.lcdui.TextField) Harness.form("登录").get(0)).getString());
		Harness.register("dave", "other");
		expect("注册失败");
	}

	@Test
	public void settingsAreStoredAndLoadedAgain() throws Exception {
		MainScreen.getInstance().showSettings();
		Form form = Harness.form("设置");
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true); // cmwap直连
		((ChoiceGroup) form.get(1)).setSelectedIndex(2, true); // 小奥姐姐
		((ChoiceGroup) form.get(3)).setSelectedIndex(1, true); // 声音 关
		Harness.command(Command.OK);
		expect("连接成功");
		RecordStore store = RecordStore.openRecordStore("s", false);
		// The settings are stored as text; after these choices, records 1 and 2 are expected to
		// hold "2" and "0".
		assertEquals("2", new String(store.getRecord(1)));
		assertEquals("0", new String(store.getRecord(2)));
		store.closeRecordStore();
		// as at a restart: a fresh MainScreen loads the store
		GameCore.avatarIndex = 0;
		BaseCanvas.soundOn = true;
		GameMidlet.useProxy = true;
		// The static initialized flag is cleared by reflection so that the new MainScreen reads
		// the store again. The fields were set to other values just before, so the asserts show
		// that the values came from the store.
		Field loaded = MainScreen.class.getDeclaredField("initialized");
		loaded.setAccessible(true);
		loaded.set(null, false);
		new MainScreen();
		assertEquals(2, GameCore.avatarIndex);
		assertEquals(false, BaseCanvas.soundOn);
		assertEquals(false, GameMidlet.useProxy);
	}

	@Test
	public void connectionTestTriesTheProxyOffWithTheSameAutodataFirst() throws Exception {
		String proxy = Options.proxy;
		// Nothing listens on port 1, so any connection through the proxy fails; the test passes
		// only if the connection test drops the proxy and keeps autodata off.
		Options.proxy = "127.0.0.1:1"; // the proxy is down; the server answers
		GameMidlet.useAutoData = false;
		MainScreen.getInstance().showSettings();
		((ChoiceGroup) Harness.form("设置").get(0)).setSelectedIndex(0, true); // cmwap代理
		Harness.command(Command.OK);
		expect("连接成功");
		// Options is static and shared with the other tests, so the real proxy is put back.
		Options.proxy = proxy;
		assertEquals(false, GameMidlet.useProxy);
		assertEquals(false, GameMidlet.useAutoData);
	}

	@Test
	public void loginRefusesWrongPasswordThenSeatsAndWaitsWithoutKeys() throws Exception {
		Harness.register("erin", "secret");
		expect("注册成功");
		String uid = GameMidlet.userId;
		MainScreen.getInstance().showLogin();
		submit("登录", uid, "wrong");
		expect("登录失败:密码错误");
		Harness.login("erin", "secret");
		// -2 means seated and waiting for a round.
		assertEquals(-2, ChatManager.clientState);
		assertEquals("erin", ChatManager.names[ChatManager.myTurn]);
		assertEquals(uid, GameMidlet.userId);
		// alone at the table, before any round: the board's keys do nothing and 菜单 still works
		ChatManager.table.keyPressed(ChatManager.table.getKeyCode(Canvas.FIRE));
		ChatManager.table.keyPressed(ChatManager.table.getKeyCode(Canvas.DOWN));
		Harness.menu();
	}
}
