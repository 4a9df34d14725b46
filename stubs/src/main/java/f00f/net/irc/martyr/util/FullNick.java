/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr.util;

/**
 * nick!user@host 形式の送信者名
 */
public class FullNick {
	private final String nick;
	private final String host;

	public FullNick(String fullNick) {
		int bang = fullNick.indexOf('!');
		int at = fullNick.indexOf('@');
		nick = bang >= 0 ? fullNick.substring(0, bang) : at >= 0 ? fullNick.substring(0, at) : fullNick;
		host = at >= 0 ? fullNick.substring(at + 1) : null;
	}

	public String getNick() {
		return nick;
	}

	public String getHost() {
		return host;
	}

	public String toString() {
		return nick;
	}
}
