/*
 * Stand-in for the Martyr IRC library (f00f.net.irc.martyr), which no registry serves: only the
 * types and members this project calls, written from its callers. It speaks IRC over a socket the
 * project gives it.
 */
package f00f.net.irc.martyr;

/**
 * デバッグ出力。level以下の重要度の行だけを出す。
 */
public class Debug {
	public static int level = 0;

	public static void println(Object from, String message, int importance) {
		if (importance <= level) {
			System.out.println("[" + from.getClass().getName() + "] " + message);
		}
	}
}
