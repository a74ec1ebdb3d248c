package chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.media.Manager;

/**
 * The game-server connection. In HTTP mode every message is one request, and an idle connection
 * polls with "0" about once a second; in socket mode (GameMidlet.socketMode) one socket carries
 * one message a line both ways. Every message ends with the session; game messages (25, 202, 203)
 * go to the table canvas, all others to ResponseHandler.
 */
public final class GameController implements Worker {

	private final Vector outbox = new Vector();
	/** The session this connection was made for. */
	private final String session = BaseCanvas.session;
	private String state = "";
	private long startTime;
	private boolean active;
	private boolean cancelled;
	private boolean paused;
	private StreamConnection socket;
	private OutputStream socketOut;

	/** Runs the connection on its own thread. */
	final void start() {
		active = true;
		startTime = System.currentTimeMillis();
		// The first message after a start tells the server to send the table again.
		outbox.insertElementAt("0&hello=1", 0);
		new Thread(this).start();
	}

	/** Queues a message; the session is added when it is sent. */
	public final void send(String message) {
		synchronized (outbox) {
			outbox.addElement(message);
			outbox.notifyAll();
		}
	}

	/** Starts a new connection with the same session, after a network error. */
	public final void reconnect() {
		cancel();
		BaseCanvas.connectionCache = null;
		BaseCanvas.getConnection();
	}

	public final void run() {
		try {
			if (GameMidlet.socketMode)
				runSocket();
			else
				runHttp();
		} catch (Exception e) {
			if (!cancelled) {
				setMessage("网络连接中断，请重连。" + e.getMessage());
				active = false;
				MainScreen.getInstance().showNetworkError(getState());
			}
		}
		cancel();
		active = false;
	}

	/**
	 * Takes the next message, waiting up to idle ms for one; when none comes, gives the poll "0",
	 * or null while paused or stopped. A negative idle waits without a poll (socket mode).
	 */
	private final String next(long idle) {
		synchronized (outbox) {
			try {
				while (outbox.isEmpty() && !cancelled && idle < 0)
					outbox.wait();
				if (outbox.isEmpty() && !cancelled && (idle > 0 || paused))
					outbox.wait(paused ? 5000 : idle);
			} catch (InterruptedException e) {
			}
			if (outbox.isEmpty())
				return cancelled || paused || idle < 0 ? null : "0";
			String message = (String) outbox.elementAt(0);
			outbox.removeElementAt(0);
			return message;
		}
	}

	private final void runHttp() throws IOException {
		long last = 0;
		String message;
		while (session != null && (!cancelled || !outbox.isEmpty())) {
			if ((message = next(Math.max(0, last + 1000 - System.currentTimeMillis()))) == null)
				continue;
			last = System.currentTimeMillis();
			setMessage("发送" + message);
			String qs = QueryString.encodeEntities(message + "&sid=" + session);
			HttpConnection c = QueryString.openDefaultConnection();
			try {
				if (GameMidlet.useAutoData)
					c.setRequestProperty("autodata", qs);
				else {
					c.setRequestProperty("Content-Length", String.valueOf(qs.length()));
					DataOutputStream os = c.openDataOutputStream();
					write(os, qs);
					os.close();
				}
				DataInputStream is = c.openDataInputStream();
				String response = QueryString.readResponse(is);
				is.close();
				dispatch(response);
			} finally {
				c.close();
			}
		}
	}

	private final void runSocket() throws IOException {
		socket = (StreamConnection) Connector.open("socket://" + Options.serverHost + Options.serverPort);
		InputStream in = socket.openInputStream();
		socketOut = socket.openOutputStream();
		new Thread() {
			public void run() {
				String message;
				try {
					while ((message = next(-1)) != null)
						write(message);
				} catch (IOException e) {
				}
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}.start();
		StringBuffer line = new StringBuffer();
		int ch;
		while ((ch = in.read()) != -1) {
			if (ch != '\n') {
				line.append((char) ch);
				continue;
			}
			dispatch(QueryString.decodeEntities(line.toString()));
			line.setLength(0);
		}
		throw new IOException("连接已关闭");
	}

	private final synchronized void write(String message) throws IOException {
		setMessage("发送" + message);
		write(socketOut, QueryString.encodeEntities(message + "&sid=" + session) + "\n");
		socketOut.flush();
	}

	/** Writes one byte a char, as LoginTask does; encodeEntities leaves no char above 255. */
	private static final void write(OutputStream os, String s) throws IOException {
		for (int i = 0; i < s.length(); i++)
			os.write(s.charAt(i));
	}

	/** Hands each line of a reply on by its message type. */
	private final void dispatch(String response) {
		int start = 0, end;
		while (start < response.length()) {
			if ((end = response.indexOf('\n', start)) == -1)
				end = response.length();
			String line = response.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0)
				continue;
			QueryString q = new QueryString(line);
			int type = q.getInt();
			if ((type == 25 || type == 202 || type == 203) && ChatManager.table != null)
				ChatManager.table.onMessage(q);
			else
				ResponseHandler.handle(q);
		}
	}

	/** Plays a short tone for a sound number when sound is on. */
	public static final void playSound(int sound) {
		if (BaseCanvas.soundOn)
			try {
				Manager.playTone(72 + sound * 4, 120, 80);
			} catch (Exception e) {
			}
	}

	/** Stops the connection once the messages already queued are sent. */
	public final void cancel() {
		cancelled = true;
		synchronized (outbox) {
			outbox.notifyAll();
		}
	}

	/** Stops the connection and forgets what was queued. */
	public final void reset() {
		outbox.removeAllElements();
		cancel();
		setMessage("");
	}

	public final void setMessage(String m) {
		state = m;
	}

	public final String getState() {
		return state;
	}

	public final long getStartTime() {
		return startTime;
	}

	public final boolean isActive() {
		return active && !cancelled;
	}

	public final long getElapsed() {
		return System.currentTimeMillis() - startTime;
	}

	/** Holds the idle polling; queued messages still go. */
	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
		synchronized (outbox) {
			outbox.notifyAll();
		}
	}
}
