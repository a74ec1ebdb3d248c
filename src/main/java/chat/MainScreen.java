/*
 * Builds the MIDlet's LCDUI forms for login, registration, chat input, settings, confirmations,
 * messages and network errors, and handles their commands through one listener. Each show method
 * stores a numeric code in the static screen field before making its form current, and
 * commandAction branches on that code to decide what OK, BACK or SCREEN do. A form therefore has
 * to be shown through these methods for its commands to be routed correctly. Settings and
 * credentials are kept in a record store named "s" as ten string slots, read once by loadRecords
 * at construction and rewritten by saveRecords in the same order.
 */
package chat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class MainScreen implements CommandListener {

	/**
	 * Assigned by the constructor, so the most recently constructed object is the one getInstance
	 * returns.
	 */
	public static MainScreen instance;

	/**
	 * Guards loadRecords so the record store is read at most once per class load, even if more
	 * instances are built.
	 */
	private static boolean initialized;
	
    private RecordStore recordStore;

	/**
	 * Code of the form on display, read by commandAction to pick a branch: 0 login, 1 waiting, 2
	 * chat, 4 network error, 9 settings, 10 register, 12 message; codes 3, 11 and 13 are handled
	 * there but are not set in this class.
	 */
	public static int screen = 0;
	/**
	 * Text handed to GameCore.submitText when OK is pressed on screen 13.
	 */
	public static String pendingText;
	/**
	 * Displayable that OK on message screen 12 makes current again; showNetworkError also records
	 * the screen it replaces here.
	 */
	public static Displayable returnScreen;


	static {
		instance = null;
		initialized = false;
		pendingText = "";
	}

	/**
	 * Registers itself as the shared instance, then loads stored values into the static fields of
	 * GameMidlet, GameCore, BaseCanvas and Options.
	 */
	public MainScreen() {
		instance = this;
		loadRecords();
	}

	/**
	 * Shows an info alert and returns to current once it is dismissed; message is the alert title
	 * and text its body.
	 */
	public static final void showAlert(String message, String text,
			Displayable current) {
		GameMidlet.display.setCurrent(new Alert(message, text, null, AlertType.INFO),
				current);
	}
	/**
	 * Waiting screen (code 1) with only a back command, which commandAction answers with
	 * GameMidlet.resetState.
	 */
	public final void showWaiting(String text) {
		screen = 1;
		Form form =new Form("正在");
		form.append(new StringItem(null, text));
		
		form.addCommand(new Command("返回", Command.BACK, 1));
		form.setCommandListener(this);
		GameMidlet.display.setCurrent(form);
	}

	
	/**
	 * Shown as screen 12, where OK goes back to current; a null title falls back to the default
	 * heading.
	 */
	public final void showMessageWithLog(String title,String text,Displayable current,boolean writeLog) {
		if(title==null) title="服务消息";
		returnScreen=current;
		// The logged line is prefixed with the title so the message list shows where the text came
		// from.
		if(writeLog)GameCore.addMessage(title+":"+text, "");
		showForm(title, "确定", null, text,12);
	}

	public final void showMessage(String title,String text,Displayable current) {
		
		showMessageWithLog( title, text,current, true) ;
	}
	/**
	 * OK on this dialog is handled by whatever commandAction does for code s, e.g. 3 calls
	 * GameCore.onConfirm and 11 calls GameCore.onOtherConfirm; cancel returns to the game.
	 */
	public final void showConfirm(String msg, int s) {
		showForm("确认？","确定","取消", msg, s);
	}

	/**
	 * Either command label may be null to leave that command out.
	 */
	public final void showForm(String title, String command1, String command2,
			String text, int screenCode) {
		screen = screenCode;
		Form form = new Form(title);
		form.append(new StringItem(null, text));
		if (command1 != null)
			form.addCommand(new Command(command1, Command.OK, 1));
		if (command2 != null)
			form.addCommand(new Command(command2, Command.BACK, 1));

		form.setCommandListener(this);
		GameMidlet.display.setCurrent(form);
	}


	
	public final void showNetworkError(String msg) {
		screen = 4;
		Form form = new Form("网络错误");
		if (!GameMidlet.display.getCurrent().equals(form))
			returnScreen = GameMidlet.display.getCurrent();
		form.append(new StringItem(null, msg));
		// On this screen (code 4) OK calls reconnect and BACK calls GameMidlet.resetState.
		form.addCommand(new Command("重连", Command.OK, 1));
		form.addCommand(new Command("返回", Command.BACK, 1));
		form.setCommandListener(this);
		GameMidlet.display.setCurrent(form);
	}

	 
	
	/**
	 * Settings form (code 9) whose four choice groups are appended in the order connection,
	 * avatar, backlight, sound; commandAction reads them back by item index 0 to 3, so reordering
	 * here must be matched there.
	 */
	public final void showSettings(){
		screen=9;
		Form form = new Form("设置");
		
		form.addCommand(new Command("确认", Command.OK, 1));
		form.addCommand(new Command("返回", Command.BACK, 1));
	
		String[] labels={"cmwap代理","cmwap直连","高速(cmnet)"};
		// Flags follow the order of labels: proxy, direct (neither flag), socket.
		boolean[] flags={GameMidlet.useProxy,!GameMidlet.socketMode&&!GameMidlet.useProxy,GameMidlet.socketMode};
		ChoiceGroup cg=new ChoiceGroup("连接方式",Choice.EXCLUSIVE,labels,null);
		cg.setSelectedFlags(flags);
		form.append(cg);
		
		labels=new String[]{"小奥MM","小奥GG","小奥姐姐","小奥弟弟"};
		 cg=new ChoiceGroup("请选择形象",Choice.EXCLUSIVE,labels,null);
		// A negative stored index leaves the group's default selection in place.
		if (GameCore.avatarIndex >= 0 && GameCore.avatarIndex<=labels.length) {
			cg.setSelectedIndex(GameCore.avatarIndex, true);
		}
		form.append(cg);
		
		
		labels=new String[]{"常开","系统自动"};
		// Exactly one of the two flags is true, matching the exclusive group.
		flags=new boolean[]{BaseCanvas.backlightOn,!BaseCanvas.backlightOn};
		cg=new ChoiceGroup("背光",Choice.EXCLUSIVE,labels,null);
		cg.setSelectedFlags(flags);
		form.append(cg);
		
		labels=new String[]{"开","关"};
		 cg=new ChoiceGroup("声音",Choice.EXCLUSIVE,labels,null);
		cg.setSelectedFlags(new boolean[]{BaseCanvas.soundOn,!BaseCanvas.soundOn});
		form.append(cg);
		
		form.setCommandListener(this);
		GameMidlet.display.setCurrent(form);
	}
	/**
	 * Branches on the static screen code rather than on current; a branch that does not return, as
	 * for codes 3 and 11 or an unknown code, ends with GameCore.returnToGame(true).
	 */
	public final void commandAction(Command command, Displayable current) {
		String text;
		final int commandType = command.getCommandType();
		// Message screen: only OK leaves it, and other commands keep the form shown.
		if (screen == 12) {
			if (commandType == Command.OK){				
				GameMidlet.display.setCurrent(returnScreen);
				}
			return;
		}
		
		if (screen == 13) {
			if (commandType == Command.OK)
				GameCore.submitText(pendingText, "");
			else
				GameCore.returnToGame(true);
			return;
		}
		
		if(screen==1||screen==4){
			if (commandType == Command.OK&&screen==4) {
				reconnect();
				return;
			} else if(commandType == Command.BACK){
				GameMidlet.resetState();
				return;
			}
		}
		if(screen==9){
			if (commandType == Command.OK) {
				Form form = (Form) current;
				// Items are matched by position to the order showSettings appended them; a null
				// item is skipped.
				for (int i = 0; i < form.size(); i++) {
					ChoiceGroup cg = (ChoiceGroup) form.get(i);
					if (cg == null)
						continue;
					if (i == 0) {
						GameMidlet.useProxy = cg.isSelected(0);
						GameMidlet.socketMode = cg.isSelected(2);
						if (GameMidlet.socketMode)
							GameMidlet.useProxy = false;
						BaseCanvas.connectionCache = null;
					} else if (i == 2) {
						BaseCanvas.setBacklight(cg.isSelected(0));
					} else if (i == 3) {
						BaseCanvas.setSound(cg.isSelected(0));
					}else if (i == 1) {
						GameCore.avatarIndex = cg.getSelectedIndex();
						// getSelectedIndex gives -1 when nothing is selected, and the avatar then
						// defaults to 0.
						if(GameCore.avatarIndex==-1)GameCore.avatarIndex=0;
						}
				}
				// Settings are saved before login restarts in mode 0 with empty credentials, so
				// the chosen connection mode is stored whatever the login result.
				saveRecords();
				showWaiting("小奥正在设置网络...");
				LoginTask.loginMode = 0;
				LoginTask.startLogin("", "");
			} else {
				GameMidlet.refreshDisplay();
			}
			return;
		}
		if(screen==10){
			if (commandType == Command.OK) {
				Form form = (Form) current;
				// Name and password are the first and second TextFields, and the avatar group is
				// item 2, as showRegister appends them.
				String userName = getFieldText(form,0);
				String password = getFieldText(form,1); 
				ChoiceGroup cg = (ChoiceGroup) form.get(2);
				if (cg != null)
					GameCore.avatarIndex = cg.getSelectedIndex();
				
				if(userName==null||userName.equals("")){
					showAlert("错误","请输入用户名!",form); 
					return;
				}else if(userName.trim().length()<3){
					showAlert("错误","用户名要求至少三个字!",form); 
					return;
				}else{
					// Rejects names that round-trip through Integer.parseInt unchanged, e.g.
					// "12345"; "0123" parses to 123, which differs, so it is accepted, and a
					// number too large for int throws and is accepted too.
					try{
						int i=Integer.parseInt(userName);
						if(String.valueOf(i).equals(userName)){
							showAlert("错误","用户名不能全是数字!",form); 
						return;
						}
					}catch(Exception e){
					}
				}
			
				if(password==null||password.equals("")){
					showAlert("错误","请输入用户密码!",form); 
					return;
				}
				
				register(userName,password);
			}else{
				GameMidlet.resetState();
			}
			return;
		}
		
		if (screen == 0) {
			if (commandType == Command.OK) {
				Form form = (Form) current;
				doLogin(form);
			} else {
				GameMidlet.resetState();
			}
			return;
		}
		

		else if (screen == 2) {
			// Non-blank text is sent as command 6, e.g. "6&text=hi&touid=7&touname=X" when a chat
			// target is set or "6&text=hi" otherwise; the log line names the recipient 同室 when
			// tableNumber is below -5 and 同桌 otherwise.
			text = getFieldText((Form) current, 0);
			if (commandType == Command.OK&&text!=null&&text.trim().length()>0) {

				BaseCanvas.getConnection().send("6&text=" + text
						+(GameCore.chatTargetId==null?"":("&touid="+ GameCore.chatTargetId +"&touname="+GameCore.chatTargetName) ));
				
				GameCore.addMessage("我->"+ (GameCore.chatTargetId==null?(GameCore.tableNumber<-5?"同室":"同桌") : GameCore.chatTargetName)+"："+ text, "");
			}
			// The phrase command (SCREEN) opens menu 5 whether or not text was sent; any other
			// command returns to the game.
			if (commandType == Command.SCREEN)
				MenuScreen.getInstance().show(5);
			else
				GameCore.returnToGame(true);
			return;
		} else if (screen == 3) {
			if (commandType == Command.OK) {
				GameCore.onConfirm();
				return;
			}

		} else if (screen == 11) {
			if (commandType == Command.OK)
				GameCore.onOtherConfirm();
		}

		GameCore.returnToGame(true);
	}
	/**
	 * Prints to the console and to the message list only while GameMidlet.debugMode is set.
	 */
	public static final void debug(Object msg){
		if(GameMidlet.debugMode){
			System.out.println(msg);
			GameCore.addMessage("DEBUG:"+msg,"");
		}
	}
	/**
	 * Copies the form's two fields into GameMidlet.userId and password, alerts over this same form
	 * if either is blank, and otherwise starts login mode 2 with the cached response cleared.
	 */
	private final void doLogin(Form form) {
		loadCredentials(form);

		if (GameMidlet.userId == null||GameMidlet.userId.trim().equals("")) {
			showAlert("错误", "请输入XO号或用户名！如没有请注册！", form);
		} else if (GameMidlet.password == null||GameMidlet.password.equals("")) {
			showAlert("错误", "请输入密码!", form);
		} else {

			showWaiting("小奥正在登录服务器...   欢迎访问chatsite.example");
			LoginTask.loginMode = 2;
			LoginTask.cachedResponse = null;
			LoginTask.startLogin("","");
		}
	}

	// Returns the text of the i-th TextField on the form, or "" if there is none.
	private final String getFieldText(Form form, int i) {
		int num = 0;
		for (int j = 0; j < form.size(); j++) {
			// Items are matched by class name, so non-text items do not advance the count; on the
			// register form index 1 is the password field and the choice group is skipped.
			if (form.get(j).getClass().getName().indexOf("TextField") > -1) {
				if (num == i) {
					return ((TextField) form.get(j)).getString();
				}
				num++;
			}
		}
		return "";

	}

	/**
	 * Creates the instance on first use; the constructor assigns instance itself.
	 */
	public final static MainScreen getInstance() {
		if (instance == null)
			new MainScreen();
		return instance;
	}

	private final void loadCredentials(Form form) {
		GameMidlet.userId = getFieldText(form, 0);
		GameMidlet.password = getFieldText(form, 1);

	}

	/**
	 * RecordStore ids start at 1, so i is a 1-based slot; any failure, such as a missing record,
	 * yields an empty string.
	 */
	private final String readRecord(int i) {

		try {

			byte[] buf = recordStore.getRecord(i);

			return QueryString.decodeBytes(buf);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	 
	public final void reconnect() {
		showWaiting("正在恢复网络连接...");
		BaseCanvas.getConnection().reconnect();

	}

	public final void loadRecords() {
		if (!initialized) {
			try {
				initialized = true;
				// Opened with create set, so a first run makes an empty store; fewer than ten
				// records loads nothing and the static defaults stay.
				recordStore = RecordStore.openRecordStore("s", true);
				int num = recordStore.getNumRecords();
				if (num >= 10) {
					int i = 0;
					// Slots 1 to 10 are read in the order saveRecords writes them; a flag is true
					// only when its slot holds exactly "1".
					GameCore.avatarIndex=QueryString.parseInt(readRecord(++i));//1
					GameMidlet.useProxy= "1".equals(readRecord(++i));//2
					GameMidlet.socketMode= "1".equals(readRecord(++i));//3
					GameMidlet.autoStart= "1".equals(readRecord(++i));//4
					BaseCanvas.setSound("1".equals(readRecord(++i)));//5
					BaseCanvas.setBacklight("1".equals(readRecord(++i)));//6
					GameMidlet.userId=readRecord(++i);//7
					GameMidlet.password=readRecord(++i);//8
					GameMidlet.useAutoData= "1".equals(readRecord(++i));//9
					// A non-numeric slot 10, such as "", throws here after the nine earlier values
					// have already been applied.
					Options.storedValue= Integer.parseInt(readRecord(++i));//10
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
				recordStore = null;
			}
		}
	}

	/** The connection test passed: the connection mode that worked is kept. */
	public final void onConnected() {
		saveRecords();
	}

	/**
	 * Shows the waiting screen, then starts login mode 1 with the entered name and password.
	 */
	public final void register(String name,String password) {
		showWaiting("小奥正在向服务器注册...");
		LoginTask.loginMode = 1;
		LoginTask.startLogin(name,password);

	}

	/**
	 * Deleting the store first means the reopened store is normally empty, so records are appended
	 * as ids 1 to 10; overwriting by id happens only if records survived the delete.
	 */
	public final void saveRecords() {
		try {
			RecordStore.deleteRecordStore("s");
		} catch (Exception e) {
		}
		try {
			recordStore = RecordStore.openRecordStore("s", true);
			boolean add = recordStore.getNumRecords() < 1;
			int i = 0;
			writeRecord(add, ++i, String.valueOf(GameCore.avatarIndex)); //1
			writeRecord(add, ++i, GameMidlet.useProxy ? "1":"0");//2
			writeRecord(add, ++i, GameMidlet.socketMode ? "1" : "0");//3
			writeRecord(add, ++i, GameMidlet.autoStart ? "1" : "0");//4
			writeRecord(add, ++i, BaseCanvas.soundOn ? "1" : "0");//5
			writeRecord(add, ++i, BaseCanvas.backlightOn ? "1" : "0");//6
			// A null id, or one longer than one character starting with '-', such as "-5", stores
			// empty slots 7 and 8 so the slot numbering stays fixed; "-" alone is kept.
			if(GameMidlet.userId==null||(GameMidlet.userId.length()>1&&GameMidlet.userId.charAt(0)=='-')){
				// ids starting with '-' are not kept
				writeRecord(add, ++i,"");
				writeRecord(add, ++i,"");
			}else{
				writeRecord(add, ++i,GameMidlet.userId);//7
				writeRecord(add, ++i,GameMidlet.password);//8
			}
			writeRecord(add, ++i,GameMidlet.useAutoData ? "1" : "0");//9
			writeRecord(add, ++i,String.valueOf(Options.storedValue));//10
			
			recordStore.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}
		recordStore = null;

	}

	/**
	 * Appends a new record when add is set, otherwise overwrites slot i; a failure is printed and
	 * the remaining slots are still written.
	 */
	private final void writeRecord(boolean add, int i, String text) {
		try {
			byte[] buf = QueryString.encodeToBytes(text);

			if (add) {
				recordStore.addRecord(buf, 0, buf.length);
			} else {
				recordStore.setRecord(i, buf, 0, buf.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Opens the chat form with an empty field of up to 100 characters.
	 */
	public final void showChatInput(){
		TextField textField = new TextField("输入内容",null, 100,TextField.ANY);
		showChat(textField);
	}
	/**
	 * Chat form (code 2) built around the caller's field, so any text already in it is kept;
	 * commandAction reads it as the first TextField.
	 */
	public final void showChat(TextField textField){
		screen = 2;
		Form form = new Form("聊天");
		form.append(textField);
		form.addCommand(new Command("返回", Command.BACK, 1));
		form.addCommand(new Command("常用语", Command.SCREEN, 1));
		form.addCommand(new Command("发送", Command.OK, 1));
		form.setCommandListener(this);

		GameMidlet.display.setCurrent(form);
	}

	/**
	 * Login form (code 0) prefilled with the stored id and password; loadCredentials relies on
	 * this field order.
	 */
	public final void showLogin() {
		screen = 0;
		Form form = new Form("登录");
		TextField userIDField = new TextField("XO号:", null, 20, TextField.ANY);
		TextField passwordField = new TextField("密码:", null, 20, TextField.PASSWORD);
		Command cancelCommand = new Command("返回", Command.BACK, 1);
		Command loginCommand = new Command("登录", Command.OK, 1);

		userIDField.setString(GameMidlet.userId);
		passwordField.setString(GameMidlet.password);
		form.append(userIDField);
		form.append(passwordField);

	
			
		form.addCommand(loginCommand);
			
			

		
		form.addCommand(cancelCommand);
		form.setCommandListener(this);

		GameMidlet.display.setCurrent(form);
	}
	/**
	 * Registration form (code 10); its item order of name, password and avatar group must match
	 * the indexes commandAction reads.
	 */
	public final void showRegister(){
		screen = 10;
		Form form = new Form("用户注册");
		TextField userIDField = new TextField("用户名:", null, 20, TextField.ANY);
		TextField passwordField = new TextField("密码:", null, 20, TextField.PASSWORD);
		String[] labels={"小奥MM","小奥GG","小奥姐姐","小奥弟弟"};
	
		form.append(userIDField);
		form.append(passwordField);
		ChoiceGroup cg=new ChoiceGroup("请选择形象",Choice.EXCLUSIVE,labels,null);
		if (GameCore.avatarIndex >= 0 && GameCore.avatarIndex<=labels.length) {
			cg.setSelectedIndex(GameCore.avatarIndex, true);
		}
		form.append(cg);
		Command cancelCommand = new Command("返回", Command.BACK, 1);
		form.addCommand(new Command("注册", Command.OK, 1));
		
		form.addCommand(cancelCommand);
		form.setCommandListener(this);

		GameMidlet.display.setCurrent(form);
	}
	 

}
