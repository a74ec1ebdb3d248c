/*
 * Checks that HTTP polling keeps going through a slow proxy. A ServerSocket on a free port is set
 * as Options.proxy, and its thread counts each request, holds it 1.5 seconds, then answers with an
 * empty paragraph.
 */
package chat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** HTTP polling on a slow line. */
public class PollTest {

	static volatile int requests;

	@Test
	public void aReplySlowerThanASecondIsFollowedByAnotherPoll() throws Exception {
		Harness.start("stand-in cmwap");
		ServerSocket proxy = new ServerSocket(0);
		Options.proxy = "127.0.0.1:" + proxy.getLocalPort();
		new Thread(() -> {
			try {
				while (true)
					try (Socket c = proxy.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
						// Reads header lines up to the blank one; any request body is left unread.
						while (!in.readLine().isEmpty())
							;
						requests++;
						Thread.sleep(1500);
						c.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<p></p>".getBytes());
					}
			} catch (Exception e) {
			}
		}).start();
		BaseCanvas.session = "slow";
		BaseCanvas.getConnection();
		// Two requests mean the client polled again after a reply that took longer than a second.
		Harness.waitFor(() -> requests >= 2);
		BaseCanvas.getConnection().reset();
		proxy.close();
	}
}
