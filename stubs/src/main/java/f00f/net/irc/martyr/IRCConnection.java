/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import f00f.net.irc.martyr.clientstate.ClientState;
import f00f.net.irc.martyr.commands.CtcpMessage;
import f00f.net.irc.martyr.util.FullNick;

/**
 * IRCサーバとの接続。受け取った行を分解して聞き手に渡し、PINGに答え、001で登録済みにする。
 */
public class IRCConnection {

	/**
	 * 受け取ったメッセージと接続状態の変化を聞く
	 */
	public interface Listener {
		/**
		 * @param prefix 送信者（先頭の:の後ろ）、無ければnull
		 * @param command コマンドまたは3桁の数字
		 * @param params 引数（最後の:以降は1つ）
		 */
		void received(String prefix, String command, String[] params);

		void stateChanged(State state);
	}

	/**
	 * PRIVMSGで届いたCTCPを聞く
	 */
	public interface CtcpListener {
		void received(CtcpMessage message);
	}

	private Socket socket;
	private Writer out;
	private State state = State.UNCONNECTED;
	private final ClientState clientState = new ClientState();
	private final List listeners = new ArrayList();
	private final List ctcpListeners = new ArrayList();

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void addCtcpListener(CtcpListener listener) {
		ctcpListeners.add(listener);
	}

	public State getState() {
		return state;
	}

	public ClientState getClientState() {
		return clientState;
	}

	/**
	 * 接続済みのソケットで通信を始め、PASS（空でなければ）・NICK・USERで登録を求める
	 */
	public void connect(Socket socket, String server, String password, String nick, String user, String realName) throws IOException {
		this.socket = socket;
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		clientState.setServer(server);
		clientState.setNick(nick);
		setState(State.UNREGISTERED);
		if (password != null && password.length() > 0) {
			sendCommand("PASS " + password);
		}
		sendCommand("NICK " + nick);
		sendCommand("USER " + user + " 0 * :" + realName);
		Thread reader = new Thread("IRCConnection " + server) {
			public void run() {
				try {
					String line;
					while ((line = in.readLine()) != null) {
						handle(line);
					}
				} catch (IOException e) {
					Debug.println(IRCConnection.this, e.toString(), 10);
				}
				disconnect();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * 1行を送る（行末のCRLFはここで付ける）
	 */
	public synchronized void sendCommand(String command) {
		try {
			out.write(command + "\r\n");
			out.flush();
		} catch (IOException e) {
			disconnect();
		}
	}

	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		setState(State.UNCONNECTED);
	}

	private void setState(State newState) {
		if (state != newState) {
			state = newState;
			for (int i = 0; i < listeners.size(); i++) {
				((Listener) listeners.get(i)).stateChanged(newState);
			}
		}
	}

	/**
	 * 行を送信者・コマンド・引数に分ける
	 */
	public static String[] parse(String line) {
		List parts = new ArrayList();
		String prefix = null;
		if (line.startsWith(":")) {
			int space = line.indexOf(' ');
			prefix = line.substring(1, space < 0 ? line.length() : space);
			line = space < 0 ? "" : line.substring(space + 1);
		}
		parts.add(prefix);
		while (line.length() > 0) {
			if (line.startsWith(":")) {
				parts.add(line.substring(1));
				break;
			}
			int space = line.indexOf(' ');
			parts.add(space < 0 ? line : line.substring(0, space));
			line = space < 0 ? "" : line.substring(space + 1).replaceFirst("^ +", "");
		}
		return (String[]) parts.toArray(new String[parts.size()]);
	}

	void handle(String line) {
		Debug.println(this, line, 20);
		String[] parts = parse(line);
		if (parts.length < 2) {
			return;
		}
		String prefix = parts[0];
		String command = parts[1].toUpperCase();
		String[] params = new String[parts.length - 2];
		System.arraycopy(parts, 2, params, 0, params.length);
		if ("PING".equals(command)) {
			sendCommand("PONG :" + (params.length > 0 ? params[0] : ""));
		} else if ("001".equals(command)) {
			clientState.setNick(params[0]);
			if (prefix != null) {
				clientState.setServer(prefix);
			}
			setState(State.REGISTERED);
		} else if ("NICK".equals(command) && prefix != null && params.length > 0
				&& new FullNick(prefix).getNick().equalsIgnoreCase(clientState.getNick())) {
			clientState.setNick(params[0]);
		}
		if ("PRIVMSG".equals(command) && params.length > 1 && params[1].length() > 1
				&& params[1].charAt(0) == 1 && params[1].charAt(params[1].length() - 1) == 1) {
			CtcpMessage ctcp = new CtcpMessage(new FullNick(prefix), params[1].substring(1, params[1].length() - 1));
			for (int i = 0; i < ctcpListeners.size(); i++) {
				((CtcpListener) ctcpListeners.get(i)).received(ctcp);
			}
			return;
		}
		for (int i = 0; i < listeners.size(); i++) {
			((Listener) listeners.get(i)).received(prefix, command, params);
		}
	}
}
