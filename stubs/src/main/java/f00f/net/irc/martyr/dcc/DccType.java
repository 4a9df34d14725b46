/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr.dcc;

/**
 * DCCの種類（SEND・CHAT）
 */
public class DccType {
	public static final DccType SEND = new DccType("SEND");
	public static final DccType CHAT = new DccType("CHAT");

	private final String name;

	private DccType(String name) {
		this.name = name;
	}

	/**
	 * 名前（大文字小文字を区別しない）に当たる種類。どちらでもなければnull
	 */
	public static DccType getInstance(String name) {
		if (SEND.name.equalsIgnoreCase(name)) {
			return SEND;
		}
		return CHAT.name.equalsIgnoreCase(name) ? CHAT : null;
	}
}
