/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr;

/**
 * 接続の状態
 */
public class State {
	public static final State UNCONNECTED = new State("unconnected");
	public static final State UNREGISTERED = new State("unregistered");
	public static final State REGISTERED = new State("registered");

	private final String name;

	private State(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
