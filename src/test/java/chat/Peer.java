package chat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A second player at the table, speaking the protocol to the stand-in over HTTP. */
public final class Peer {

	public String sid, uid;
	/** Every message the server sent this player, oldest first. */
	public final List<String> seen = new ArrayList<>();

	public Peer(String name) throws Exception {
		post("1&uname=" + name + "&pwd=pw&ism=1&imgidx=1");
		QueryString q = new QueryString(post("2&uid=" + name + "&pwd=pw&ism=1&imgidx=1&isAutoStart=1").get(0));
		sid = q.getParam("sid");
		uid = q.getParam("uid");
	}

	/** Sends a game message. */
	public void tell(String message) throws Exception {
		seen.addAll(post(message + "&sid=" + sid));
	}

	/** Sends a game message, then returns the first message seen that starts with prefix. */
	public String send(String message, String prefix) throws Exception {
		tell(message);
		return await(prefix);
	}

	public String await(String prefix) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			for (String m : seen)
				if (m.startsWith(prefix)) {
					seen.remove(m);
					return m;
				}
			seen.addAll(post("0&sid=" + sid));
		}
		throw new AssertionError("no " + prefix + " in " + seen);
	}

	private static List<String> post(String message) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Harness.port + "/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(QueryString.encodeEntities(message).getBytes("ISO-8859-1"));
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream is = c.getInputStream()) {
			is.transferTo(b);
		}
		List<String> lines = new ArrayList<>();
		for (String line : QueryString.decodeEntities(b.toString("ISO-8859-1")).split("\n"))
			if (line.length() > 0)
				lines.add(line);
		return lines;
	}
}
