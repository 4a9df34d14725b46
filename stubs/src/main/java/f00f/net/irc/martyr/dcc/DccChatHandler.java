/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr.dcc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import f00f.net.irc.martyr.Debug;

/**
 * DCC CHATの接続。届いた行はreceiveChatLineに渡す。
 */
public class DccChatHandler extends Thread {
	private final Socket socket;

	public DccChatHandler(Socket socket) {
		this.socket = socket;
	}

	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				receiveChatLine(line);
			}
			socket.close();
		} catch (IOException e) {
			Debug.println(this, e.toString(), 10);
		}
	}

	protected void receiveChatLine(String line) {
		Debug.println(this, line, 5);
	}
}
