/*
 * Drives the IRC unit through its menus, dialogs and panes against a local IRC server, with bob
 * (and briefly carol) as raw clients whose received lines the assertions inspect. Tests run in
 * method-name order and build on each other: i1 connects as alice, i2 leaves #test joined for the
 * later tests, and i6 reconnects. The static helpers reach the console text, the member list and a
 * member by nick, so each step can wait on what the GUI shows instead of on timing.
 */
package jp.eldetor.irc;

import static jp.brisarex.Gui.*;
import static jp.eldetor.docking.Workspace.*;
import static jp.eldetor.irc.Irc.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;

import f00f.net.irc.martyr.clientstate.Member;

import jp.brisarex.socket.JpServerSocket;
import jp.brisarex.socket.JpSocket;
import jp.eldetor.docking.Workspace;
import jp.eldetor.file.SharedFileViewTree;
import jp.eldetor.swing.JFileViewTreeTest;
import jp.eldetor.math.DiceScript;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * P2のIRCクライアントでngircdにつなぎ、相手役のクライアント bob とジョブI1〜I5を行う
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class IrcIT {
	/**
	 * Shared raw client for the whole class; it already holds the nick bob, so alice's first
	 * connect attempt with that nick is refused.
	 */
	static Irc.Client bob;

	@BeforeAll
	static void start() throws Exception {
		// The server starts first so that bob and then the workspace have something to connect to.
		startServer();
		bob = new Irc.Client("bob");
		Workspace.start();
	}

	@AfterAll
	static void stop() {
		stopServer();
	}

	static String console() {
		// The console is the container stored under CONSOLE in the unit's detail bean; log turns
		// its text into one string for contains checks.
		return log((java.awt.Container) unit().getUnitDetail().get("CONSOLE"));
	}

	static JList members(IRCChannelPane pane) {
		// The predicate accepts any list, so this takes the first JList in the pane, which is the
		// member list.
		return find(pane, JList.class, l -> true);
	}

	/**
	 * Linear search of the list model that returns null when the nick is absent; the joins wait
	 * until it is non-null, and the PART, QUIT and KICK checks wait until it is null.
	 */
	static Member member(IRCChannelPane pane, String nick) {
		JList list = members(pane);
		for (int i = 0; i < list.getModel().getSize(); i++) {
			Member m = (Member) list.getModel().getElementAt(i);
			if (m.getNick().getNick().equals(nick)) return m;
		}
		return null;
	}

	/** ペインのタブを前に出して右クリックのメニューから選ぶ */
	static void popupOn(IRCChannelPane pane, java.awt.Component c, String item) {
		// The popup is used only after the pane's view IRC_<name> is brought to the front on the
		// event thread.
		onEdt(() -> view("IRC_" + pane.getName()).makeVisible());
		popup(c, item);
	}

	/** 発言欄に書いて発言する */
	static void say(IRCChannelPane pane, String text) {
		// The first text field in the pane is the input line; its text is set on the event thread,
		// then the 発言 button sends it.
		onEdt(() -> find(pane, JTextField.class, f -> true).setText(text));
		click(pane, "発言");
	}

	@Test
	void i1_connectsFromTheStartDialogAndReportsANickInUse() {
		menu("操作", "IRC", "接続する...");
		Window dlg = window("RC接続");
		onEdt(() -> {
			find(dlg, JComboBox.class, c -> true).setSelectedItem("127.0.0.2");
			find(dlg, JSpinner.class, s -> true).setValue(6668);
			// The exact class check skips JTextField subclasses, such as the spinner's formatted
			// editor field, so only the plain nick field is filled.
			find(dlg, JTextField.class, f -> f.getClass() == JTextField.class).setText("bob");
		});
		click(dlg, "接続する");
		// The server answers with 433 because bob is taken, and the console shows the nick-in-use
		// message before the nick is changed to alice.
		waitFor("433", () -> console().contains("ニックネーム bob は使用中です"));
		menu("操作", "IRC", "ニックネームを変更...");
		input("alice");
		waitFor("登録", () -> console().contains("Welcome to the Internet Relay Network alice"));
		// The general log must not contain the refusal for plain-socket connections; the log is
		// passed as the message so a failure shows it.
		assertFalse(log().contains("通常のソケットを利用したネットワーク接続は許可されません"), log());
		assertTrue(console().contains("welcome"), console());
		JLabel state = find((java.awt.Container) unit().getUnitDetail().get("CONSOLE"), JLabel.class, l -> true);
		// The status label reads 接続中：<server name> once registration completes.
		waitFor("状態", () -> "接続中：irc.test".equals(state.getText()));
		assertEquals("接続中", unit().getUnitDetail().get("STATE"));
		assertEquals("alice", unit().getUnitDetail().get("nickname"));
	}

	@Test
	void i2_channelsAreJoinedListedChosenAndLeft() throws Exception {
		menu("操作", "IRC", "入室する...");
		input("#test");
		IRCChannelPane test = pane("#test");
		waitFor("ビュー", () -> view("IRC_#test") != null);
		// alice created #test before bob joined, so she is the member holding ops that i5 checks.
		bob.send("JOIN #test");
		waitFor("bob", () -> member(test, "bob"));
		menu("操作", "IRC", "入室する...");
		input("#other");
		waitFor("#other", () -> view("IRC_#other") != null && view("IRC_#other").getRootWindow() != null);
		// 他の参加者の改名・退室・終了もペインと参加者一覧に届く
		Irc.Client carol = new Irc.Client("carol");
		// carol joins both channels so one nick change reaches both panes; after PART #test she is
		// only in #other, so her QUIT is checked there.
		carol.send("JOIN #test,#other");
		IRCChannelPane other = pane("#other");
		waitFor("carol", () -> member(other, "carol"));
		carol.send("NICK dave");
		waitFor("NICK", () -> member(test, "dave") != null && log(test).contains("carol は dave になりました"));
		carol.send("PART #test");
		waitFor("PART", () -> member(test, "dave") == null && log(test).contains("dave が退室しました"));
		carol.send("QUIT");
		waitFor("QUIT", () -> member(other, "dave") == null && log(other).contains("dave が終了しました"));
		menu("操作", "IRC", "チャンネルリストを取得");
		// The channel listing must show #test with two users, alice and bob, because carol has
		// already left.
		waitFor("一覧", () -> console().contains("#test 2"));
		menu("操作", "IRC", "アクティブチャンネルを選択...");
		input("#test");
		waitFor("MYROOM", () -> "#test".equals(unit().getUnitDetail().get("MYROOM")));
		menu("操作", "IRC", "退室する...");
		input("#other");
		// Leaving #other must remove both the PANE_#other entry and its docking view, while #test
		// stays joined for the later tests.
		waitFor("退室", () -> unit().getUnitDetail().get("PANE_#other") == null && view("IRC_#other") == null);
	}

	@Test
	void i3_linesAreSentAndShownWithTimeAndCharacter() {
		IRCChannelPane test = pane("#test");
		bob.send("PRIVMSG #test :やあ");
		waitFor("受信", () -> log(test).contains("<bob> やあ"));
		say(test, "こんにちは");
		bob.line("PRIVMSG #test :こんにちは$");
		// Own lines are echoed locally with an HH:MM:SS stamp before the nick.
		assertTrue(log(test).matches("(?s).*\\d\\d:\\d\\d:\\d\\d <alice> こんにちは.*"), log(test));
		// Adding a character name puts it in the pane's combo box; a chosen name is sent before
		// the text as ローラ：どうも.
		script("jp.gt.irc.addCharacterName('ローラ');");
		onEdt(() -> find(test, JComboBox.class, c -> true).setSelectedItem("ローラ"));
		say(test, "どうも");
		bob.line("PRIVMSG #test :ローラ：どうも$");
		// Index 0 is chosen again so that later lines go out without a character prefix.
		onEdt(() -> find(test, JComboBox.class, c -> true).setSelectedIndex(0));
	}

	@Test
	void i4_diceAreStampedWhenSentAndRenderedAlikeInBlue() throws Exception {
		IRCChannelPane test = pane("#test");
		say(test, "攻撃 [2d6+3]");
		// Sending stamps each dice term: [2d6+3] goes out as [2d6+3:<seed>], where the seed may be
		// negative. The captured bracket is rendered locally to get the expected display.
		Matcher m = Pattern.compile("PRIVMSG #test :攻撃 (\\[2d6\\+3:-?\\d+\\])").matcher(bob.line("PRIVMSG #test :攻撃"));
		assertTrue(m.find());
		String shown = DiceScript.perseDiceRoll(m.group(1));
		// The rendering has the form 2d6[a,b]+3=total; for example, rolls of 4 and 5 give
		// 2d6[4,5]+3=12.
		assertTrue(shown.matches("2d6\\[\\d,\\d\\]\\+3=\\d+"), shown);
		// The sender's own pane must show the same rendering, so the stamped seed and not a fresh
		// roll decides what everyone sees.
		waitFor("表示", () -> log(test).contains("攻撃 " + shown));
		bob.send("PRIVMSG #test :[1d20:42]");
		String other = DiceScript.perseDiceRoll("[1d20:42]");
		waitFor("相手のダイス", () -> log(test).contains("<bob> " + other));
		JTextPane pane = find(test, JTextPane.class, p -> true);
		int at = log(test).indexOf(other);
		// The character element at the rendering's offset in the styled document must carry a blue
		// foreground.
		assertEquals(Color.BLUE, StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(at).getAttributes()));
	}

	@Test
	void i5_memberPopupActsOnTheChosenMember() {
		IRCChannelPane test = pane("#test");
		JList list = members(test);
		assertTrue(member(test, "alice").hasOps());
		assertFalse(member(test, "bob").hasOps());
		// Each member action works on the selected entry, so bob's current Member object is
		// selected again before every popup.
		onEdt(() -> list.setSelectedValue(member(test, "bob"), false));
		popupOn(test, list, "ユーザー情報を取得（whois）");
		// The whois reply in the console shows bob's nick, the user name ~bob and the host
		// 127.0.0.1.
		waitFor("whois", () -> console().contains("bob ~bob 127.0.0.1"));
		popupOn(test, list, "オペレーター権限を付与(mode +o)");
		waitFor("+o", () -> member(test, "bob").hasOps());
		onEdt(() -> list.setSelectedValue(member(test, "bob"), false));
		popupOn(test, list, "オペレーター権限を剥奪 (mode -o)");
		waitFor("-o", () -> !member(test, "bob").hasOps());
		onEdt(() -> list.setSelectedValue(member(test, "bob"), false));
		// The one-to-one talk opens a pane named after the member, and its lines reach bob as a
		// PRIVMSG addressed to the nick.
		popupOn(test, list, "1対1でトーク");
		IRCChannelPane talk = pane("bob");
		say(talk, "ないしょ");
		bob.line("PRIVMSG bob :ないしょ$");
		// 招待は選んだ参加者を、尋ねられたチャンネルへ招く
		script("jp.gt.irc.join('#secret','');");
		pane("#secret");
		onEdt(() -> list.setSelectedValue(member(test, "bob"), false));
		popupOn(test, list, "チャンネルに招待（invite）");
		input("#secret");
		bob.line("INVITE bob :?#secret");
		// 341 is the server's reply confirming an invite, and the console shows bob and #secret.
		waitFor("341", () -> console().contains("bob #secret"));
		// The topic menu is on the pane's first label, the one that shows the topic.
		popupOn(test, find(test, JLabel.class, l -> true), "トピックを変更...");
		input("新しい話題");
		bob.line("TOPIC #test :新しい話題");
		waitFor("トピック", () -> "新しい話題".equals(find(test, JLabel.class, l -> true).getText()));
		onEdt(() -> list.setSelectedValue(member(test, "bob"), false));
		popupOn(test, list, "チャンネルから追い出す（kick）");
		bob.line("KICK #test bob");
		// From here on bob is out of #test; i6 and i8 have him join again.
		waitFor("kick", () -> member(test, "bob") == null);
	}

	@Test
	void i6_logsAreSavedAndChannelsJoinedAutomatically() throws Exception {
		IRCChannelPane test = pane("#test");
		JLabel status = find(test, JLabel.class, l -> l.getParent() == test);
		// The log path is irclog/<channel>/yyyy_MM_dd.txt for today; the file is deleted first so
		// the check sees only lines written after saving starts.
		File log = new File("irclog/#test/" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".txt");
		log.delete();
		// 前の日の行は、今より早い時刻のものも今日のログに入らない
		onEdt(() -> {
			try {
				// Both lines are inserted at the top, one with a time before now and one after, so
				// neither can pass as one of today's lines.
				find(test, JTextPane.class, p -> true).getDocument().insertString(0, "00:00:00 <bob> 昨日の行\n23:59:59 <bob> 昨日の行\n", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		popupOn(test, status, "ログを自動保存");
		popupOn(test, status, "自動入室に設定する");
		bob.send("JOIN #test");
		bob.send("PRIVMSG #test :記録される行");
		// The saved log is decoded as Shift_JIS.
		waitFor("ログ", () -> log.isFile() && new String(readAll(log), java.nio.charset.Charset.forName("Shift_JIS")).contains("<bob> 記録される行"));
		assertFalse(new String(readAll(log), java.nio.charset.Charset.forName("Shift_JIS")).contains("昨日の行"));
		menu("操作", "IRC", "退室する...");
		input("#test");
		waitFor("退室", () -> unit().getUnitDetail().get("PANE_#test") == null);
		// Reconnects by script to the same address and port that the dialog used in i1.
		script("jp.gt.irc.connect('127.0.0.2',6668,'');");
		// 退室で消えたペインが、再接続後の自動入室で作り直される
		IRCChannelPane again = pane("#test");
		assertTrue(again.isAutoJoin() && again.isAutoSave());
	}

	@Test
	void i7_typingShowsAPenBesideTheNickToOthers() {
		IRCChannelPane test = pane("#test");
		onEdt(() -> view("IRC_#test").makeVisible());
		JToggleButton pen = find(test, JToggleButton.class, b -> true);
		// Toggling the pen on and then off sends CTCP EDITING true and then false to the channel
		// as NOTICEs, and bob sees each one.
		onEdt(pen::doClick);
		bob.line("NOTICE #test :\001EDITING true\001");
		onEdt(pen::doClick);
		bob.line("NOTICE #test :\001EDITING false\001");
		// In the other direction, bob's EDITING notices set and then clear the pen beside bob in
		// alice's pane.
		bob.send("NOTICE #test :\001EDITING true\001");
		waitFor("入力中", () -> test.isEditing("bob"));
		bob.send("NOTICE #test :\001EDITING false\001");
		waitFor("入力終わり", () -> !test.isEditing("bob"));
	}

	static byte[] data(int size) {
		byte[] b = new byte[size];
		// Seeding Random with the size gives the same bytes for the same size each time it is
		// called.
		new Random(size).nextBytes(b);
		return b;
	}

	@Test
	void i8_filesAreOfferedByDroppingOnAMemberAndSavedUnderSendDir() throws Exception {
		IRCChannelPane test = pane("#test");
		waitFor("bob", () -> member(test, "bob"));
		File dir = new File("send").getAbsoluteFile();
		dir.mkdirs();
		byte[] sent = data(300000);
		Files.write(new File(dir, "data.bin").toPath(), sent);
		onEdt(() -> view("IRC_#test").makeVisible());
		// 作業フォルダに置いたファイルを、共有ファイルのビューから参加者の bob の上に落とす
		SharedFileViewTree tree = find(view("FILES"), SharedFileViewTree.class, t -> true);
		JList list = members(test);
		// bob's row point is computed on the event thread inside a wait. If bob is not found, the
		// bounds of all rows are used; the point is 10 pixels in from the left and at the row's
		// vertical middle.
		Point bobAt = waitFor("bob", () -> {
			Point[] p = new Point[1];
			onEdt(() -> {
				Rectangle r = list.getCellBounds(0, list.getModel().getSize() - 1);
				for (int i = 0; i < list.getModel().getSize(); i++) {
					if (list.getModel().getElementAt(i) == member(test, "bob")) r = list.getCellBounds(i, i);
				}
				Point s = list.getLocationOnScreen();
				p[0] = new Point(s.x + r.x + 10, s.y + r.y + r.height / 2);
			});
			return p[0];
		});
		// The tree row is located once data.bin has appeared, and then it is dragged onto bob's
		// cell.
		drag(waitFor("data.bin", () -> JFileViewTreeTest.row(tree, "data.bin")), bobAt);
		assertTrue(text(window("ファイル送信確認")).contains("bobへファイル("));
		input(null);
		// 申し出のアドレスは、サーバから見た alice のアドレス（IRC接続のこちら側のアドレス）
		Matcher offer = Pattern.compile("^:alice!\\S*@(\\S+) PRIVMSG bob :\001DCC SEND data.bin (\\d+) (\\d+) 300000").matcher(bob.line("PRIVMSG bob :\001DCC SEND"));
		assertTrue(offer.find());
		// The DCC address field is the IP's bytes read as an unsigned big-endian number, so it
		// must equal the numeric form of the host that the server reported for alice.
		assertEquals(new BigInteger(1, InetAddress.getByName(offer.group(1)).getAddress()).longValue(), Long.parseLong(offer.group(2)));
		byte[] got = new byte[sent.length];
		// Acts as the DCC receiver: it reads exactly 300000 bytes, then sends back the total as a
		// 4-byte int acknowledgement.
		try (Socket s = new JpSocket("127.0.0.1", Integer.parseInt(offer.group(3)))) {
			new DataInputStream(s.getInputStream()).readFully(got);
			new DataOutputStream(s.getOutputStream()).writeInt(got.length);
		}
		assertArrayEquals(sent, got);

		// bob からの申し出：受信すればSEND_DIRに保存し、受け取った合計を4バイトずつ返す。キャンセルすれば何もしない
		for (String name : new String[] {"got.bin", "no.bin"}) {
			// Port 0 lets the system choose a free port, which is then put into bob's offer.
			try (JpServerSocket server = new JpServerSocket(0)) {
				bob.send("PRIVMSG alice :\001DCC SEND " + name + " 2130706433 " + server.getLocalPort() + " 200000\001");
				Window dlg = window("ファイル受信");
				assertTrue(text(dlg).contains(name));
				if (name.equals("no.bin")) {
					click(dlg, "キャンセル");
					// After a cancel nothing may connect within 3 seconds, so the accept timing
					// out is the passing outcome.
					server.setSoTimeout(3000);
					assertThrows(java.net.SocketTimeoutException.class, server::accept);
					continue;
				}
				click(dlg, "受信");
				try (Socket s = server.accept()) {
					byte[] b = data(200000);
					s.getOutputStream().write(b);
					DataInputStream acks = new DataInputStream(s.getInputStream());
					int total = 0;
					while (total < b.length) total = acks.readInt();
					assertEquals(b.length, total);
					// The accepted file is written under share/.
					waitFor("保存", () -> Arrays.equals(b, readAll(new File("share/got.bin"))));
				}
				// 受信を終えたダイアログは自分で閉じる
				waitFor("閉じる", () -> !dlg.isShowing());
			}
		}
		assertFalse(new File("share/no.bin").exists());

		// 送り手が途中で閉じても（FIN）接続が切れても（RST）、受信は失敗と示してダイアログを残す
		for (boolean reset : new boolean[] {false, true}) {
			try (JpServerSocket server = new JpServerSocket(0)) {
				bob.send("PRIVMSG alice :\001DCC SEND cut.bin 2130706433 " + server.getLocalPort() + " 200000\001");
				Window dlg = window("ファイル受信");
				click(dlg, "受信");
				try (Socket s = server.accept()) {
					s.getOutputStream().write(data(1000));
					if (reset) {
						// Linger on with a zero timeout makes close send RST. The other branch
						// half-closes with FIN and then drains input until alice closes her side.
						s.setSoLinger(true, 0);
					} else {
						s.shutdownOutput();
						s.getInputStream().readAllBytes();
					}
				}
				waitFor("失敗", () -> text(dlg).contains("エラー"));
				assertTrue(dlg.isShowing());
				click(dlg, "キャンセル");
				waitFor("閉じる", () -> !dlg.isShowing());
			}
		}
	}

	static byte[] readAll(File f) {
		try {
			// Returns null instead of throwing so that polls can run before the file exists;
			// Arrays.equals with null gives false, so the wait keeps going.
			return Files.readAllBytes(f.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void i9_dccChatOfferIsAcceptedAndBrokenOffersAreIgnored() throws Exception {
		// Two malformed offers come first: a SEND with no address or port, and a CHAT with a
		// non-numeric port. Only the third, valid offer should lead to a connection, which must
		// arrive within 10 seconds or accept throws.
		try (JpServerSocket server = new JpServerSocket(0)) {
			server.setSoTimeout(10000);
			bob.send("PRIVMSG alice :\001DCC SEND broken\001");
			bob.send("PRIVMSG alice :\001DCC CHAT chat 2130706433 port\001");
			bob.send("PRIVMSG alice :\001DCC CHAT chat 2130706433 " + server.getLocalPort() + "\001");
			try (Socket s = server.accept()) {
				s.getOutputStream().write("こんにちは\r\n".getBytes("UTF-8"));
			}
		}
	}
}
