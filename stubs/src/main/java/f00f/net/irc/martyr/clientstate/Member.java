/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr.clientstate;

import f00f.net.irc.martyr.util.FullNick;

/**
 * チャンネルの参加者
 */
public class Member {
	private final FullNick nick;
	private final boolean ops;

	public Member(FullNick nick, boolean ops) {
		this.nick = nick;
		this.ops = ops;
	}

	public FullNick getNick() {
		return nick;
	}

	public boolean hasOps() {
		return ops;
	}
}
