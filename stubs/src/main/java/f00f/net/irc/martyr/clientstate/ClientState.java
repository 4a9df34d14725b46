/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr.clientstate;

/**
 * 接続先のサーバと自分のニックネーム
 */
public class ClientState {
	private String server;
	private String nick;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}
}
