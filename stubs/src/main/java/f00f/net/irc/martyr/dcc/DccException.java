/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr.dcc;

/**
 * DCCの要求を処理できない
 */
public class DccException extends Exception {
	public DccException(String message) {
		super(message);
	}
}
