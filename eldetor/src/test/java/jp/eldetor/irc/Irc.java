/*
 * Starts a local ngircd for the IRC tests and offers a raw IRC client to play the other party,
 * plus lookups into this process's IRC unit. startServer writes its own config into the ngircd
 * folder and logs there. A Client registers on connect and collects each line it receives for
 * tests to wait on.
 */
package jp.eldetor.irc;

import static jp.brisarex.Gui.waitFor;
import static jp.brisarex.Gui.waitPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;

import jp.brisarex.Gui;
import jp.brisarex.common;
import jp.brisarex.socket.JpSocket;

/**
 * テスト用：127.0.0.1と127.0.0.2の6668で待つngircd（Debianのngircdが6667を使っていてもよい）と、相手役の生のIRCクライアント。
 * P2は127.0.0.2につなぐので、サーバのアドレスとP2自身のアドレス（127.0.0.1）は違う
 */
public class Irc {
	static Process server;

	public static void startServer() throws Exception {
		File dir = new File("ngircd").getAbsoluteFile();
		dir.mkdirs();
		File conf = new File(dir, "ngircd.conf");
		Files.writeString(conf.toPath(), "[Global]\n\tName = irc.test\n\tInfo = test\n\tListen = 127.0.0.1,127.0.0.2\n\tPorts = 6668\n\tMotdPhrase = welcome\n"
				+ "[Limits]\n\tMaxConnectionsIP = 0\n[Options]\n\tPAM = no\n\tDNS = no\n\tIdent = no\n");
		// -n keeps ngircd in the foreground, so destroy in stopServer ends the server itself.
		server = new ProcessBuilder("ngircd", "-n", "-f", conf.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		waitPort(6668);
	}

	public static void stopServer() {
		server.destroy();
	}

	/** このプロセスのIRCユニット */
	public static IRCUnit unit() {
		return (IRCUnit) common.getUnit("jp.gt.irc");
	}

	public static IRCChannelPane pane(String name) {
		// The pane is read from the unit's detail map under PANE_ plus the name, waiting until it
		// has been made.
		return waitFor(name, () -> (IRCChannelPane) unit().getUnitDetail().get("PANE_" + name));
	}

	/** ペイン（コンソール）のログの文字 */
	public static String log(java.awt.Container pane) {
		return Gui.find(pane, JTextPane.class, p -> p.isShowing() || true).getText();
	}

	/** 相手役の生のIRCクライアント。PINGには答える */
	public static class Client {
		final Socket socket;
		final PrintWriter out;
		final List<String> lines = new ArrayList<>();

		public Client(String nick) throws Exception {
			socket = new JpSocket("127.0.0.1", 6668);
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			Thread t = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = in.readLine()) != null) {
						// A PING is answered with PONG and the same parameters, as IRC needs to
						// keep the connection; the PING line is still recorded.
						if (line.startsWith("PING")) send("PONG" + line.substring(4));
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (Exception e) {
				}
			});
			// As a daemon, the reader does not keep the JVM running after the tests.
			t.setDaemon(true);
			t.start();
			send("NICK " + nick);
			send("USER " + nick + " 0 * :" + nick);
			// Registration has finished once the 001 welcome reply arrives.
			line(" 001 ");
		}

		public void send(String line) {
			// IRC lines end in CRLF, and print does not trigger the writer's autoflush, so the
			// flush is explicit.
			out.print(line + "\r\n");
			out.flush();
		}

		/** 正規表現に合う受信行（見つかるまで待つ） */
		public String line(String regex) {
			java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex);
			return waitFor(regex, () -> {
				synchronized (lines) {
					for (String l : lines) {
						// Every line received so far is searched, oldest first, so an earlier
						// match is returned again; patterns must be specific enough to pick the
						// intended line.
						if (p.matcher(l).find()) return l;
					}
				}
				return null;
			});
		}

		public void close() throws Exception {
			socket.close();
		}
	}
}
