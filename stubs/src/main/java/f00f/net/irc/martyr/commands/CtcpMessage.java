/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr.commands;

import f00f.net.irc.martyr.util.FullNick;

/**
 * PRIVMSGで届いたCTCP（\001で囲まれた部分）。getMessageは種類の語の後ろの部分
 */
public class CtcpMessage {
	private final FullNick source;
	private final String action;
	private final String message;

	public CtcpMessage(FullNick source, String ctcp) {
		this.source = source;
		int space = ctcp.indexOf(' ');
		action = space >= 0 ? ctcp.substring(0, space) : ctcp;
		message = space >= 0 ? ctcp.substring(space + 1) : "";
	}

	public FullNick getSource() {
		return source;
	}

	public String getAction() {
		return action;
	}

	public String getMessage() {
		return message;
	}
}
