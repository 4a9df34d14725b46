package jp.eldetor.irc;

import static jp.brisarex.Gui.*;
import static jp.eldetor.docking.Workspace.*;
import static jp.eldetor.irc.Irc.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Window;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;

import f00f.net.irc.martyr.clientstate.Member;

import jp.eldetor.docking.Workspace;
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
	static Irc.Client bob;

	@BeforeAll
	static void start() throws Exception {
		startServer();
		bob = new Irc.Client("bob");
		Workspace.start();
	}

	@AfterAll
	static void stop() {
		stopServer();
	}

	static String console() {
		return log((java.awt.Container) unit().getUnitDetail().get("CONSOLE"));
	}

	static JList members(IRCChannelPane pane) {
		return find(pane, JList.class, l -> true);
	}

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
		onEdt(() -> view("IRC_" + pane.getName()).makeVisible());
		popup(c, item);
	}

	/** 発言欄に書いて発言する */
	static void say(IRCChannelPane pane, String text) {
		onEdt(() -> find(pane, JTextField.class, f -> true).setText(text));
		click(pane, "発言");
	}

	@Test
	void i1_connectsFromTheStartDialogAndReportsANickInUse() {
		menu("操作", "IRC", "接続する...");
		Window dlg = window("RC接続");
		onEdt(() -> {
			find(dlg, JComboBox.class, c -> true).setSelectedItem("127.0.0.1");
			find(dlg, JTextField.class, f -> f.getClass() == JTextField.class).setText("bob");
		});
		click(dlg, "接続する");
		waitFor("433", () -> console().contains("ニックネーム bob は使用中です"));
		menu("操作", "IRC", "ニックネームを変更...");
		input("alice");
		waitFor("登録", () -> console().contains("Welcome to the Internet Relay Network alice"));
		assertTrue(console().contains("welcome"), console());
		JLabel state = find((java.awt.Container) unit().getUnitDetail().get("CONSOLE"), JLabel.class, l -> true);
		waitFor("状態", () -> "接続中：irc.test".equals(state.getText()));
		assertEquals("接続中", unit().getUnitDetail().get("STATE"));
		assertEquals("alice", unit().getUnitDetail().get("nickname"));
	}

	@Test
	void i2_channelsAreJoinedListedChosenAndLeft() {
		menu("操作", "IRC", "入室する...");
		input("#test");
		IRCChannelPane test = pane("#test");
		waitFor("ビュー", () -> view("IRC_#test") != null);
		bob.send("JOIN #test");
		waitFor("bob", () -> member(test, "bob"));
		menu("操作", "IRC", "入室する...");
		input("#other");
		waitFor("#other", () -> view("IRC_#other") != null && view("IRC_#other").getRootWindow() != null);
		menu("操作", "IRC", "チャンネルリストを取得");
		waitFor("一覧", () -> console().contains("#test 2"));
		menu("操作", "IRC", "アクティブチャンネルを選択...");
		input("#test");
		waitFor("MYROOM", () -> "#test".equals(unit().getUnitDetail().get("MYROOM")));
		menu("操作", "IRC", "退室する...");
		input("#other");
		waitFor("退室", () -> unit().getUnitDetail().get("PANE_#other") == null && view("IRC_#other") == null);
	}

	@Test
	void i3_linesAreSentAndShownWithTimeAndCharacter() {
		IRCChannelPane test = pane("#test");
		bob.send("PRIVMSG #test :やあ");
		waitFor("受信", () -> log(test).contains("<bob> やあ"));
		say(test, "こんにちは");
		bob.line("PRIVMSG #test :こんにちは$");
		assertTrue(log(test).matches("(?s).*\\d\\d:\\d\\d:\\d\\d <alice> こんにちは.*"), log(test));
		script("jp.gt.irc.addCharacterName('ローラ');");
		onEdt(() -> find(test, JComboBox.class, c -> true).setSelectedItem("ローラ"));
		say(test, "どうも");
		bob.line("PRIVMSG #test :ローラ：どうも$");
		onEdt(() -> find(test, JComboBox.class, c -> true).setSelectedIndex(0));
	}

	@Test
	void i4_diceAreStampedWhenSentAndRenderedAlikeInBlue() throws Exception {
		IRCChannelPane test = pane("#test");
		say(test, "攻撃 [2d6+3]");
		Matcher m = Pattern.compile("PRIVMSG #test :攻撃 (\\[2d6\\+3:-?\\d+\\])").matcher(bob.line("PRIVMSG #test :攻撃"));
		assertTrue(m.find());
		String shown = DiceScript.perseDiceRoll(m.group(1));
		assertTrue(shown.matches("2d6\\[\\d,\\d\\]\\+3=\\d+"), shown);
		waitFor("表示", () -> log(test).contains("攻撃 " + shown));
		bob.send("PRIVMSG #test :[1d20:42]");
		String other = DiceScript.perseDiceRoll("[1d20:42]");
		waitFor("相手のダイス", () -> log(test).contains("<bob> " + other));
		JTextPane pane = find(test, JTextPane.class, p -> true);
		int at = log(test).indexOf(other);
		assertEquals(Color.BLUE, StyleConstants.getForeground(pane.getStyledDocument().getCharacterElement(at).getAttributes()));
	}

	@Test
	void i5_memberPopupActsOnTheChosenMember() {
		IRCChannelPane test = pane("#test");
		JList list = members(test);
		assertTrue(member(test, "alice").hasOps());
		assertFalse(member(test, "bob").hasOps());
		onEdt(() -> list.setSelectedValue(member(test, "bob"), false));
		popupOn(test, list, "ユーザー情報を取得（whois）");
		waitFor("whois", () -> console().contains("bob ~bob 127.0.0.1"));
		popupOn(test, list, "オペレーター権限を付与(mode +o)");
		waitFor("+o", () -> member(test, "bob").hasOps());
		onEdt(() -> list.setSelectedValue(member(test, "bob"), false));
		popupOn(test, list, "オペレーター権限を剥奪 (mode -o)");
		waitFor("-o", () -> !member(test, "bob").hasOps());
		onEdt(() -> list.setSelectedValue(member(test, "bob"), false));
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
		waitFor("341", () -> console().contains("bob #secret"));
		popupOn(test, find(test, JLabel.class, l -> true), "トピックを変更...");
		input("新しい話題");
		bob.line("TOPIC #test :新しい話題");
		waitFor("トピック", () -> "新しい話題".equals(find(test, JLabel.class, l -> true).getText()));
		onEdt(() -> list.setSelectedValue(member(test, "bob"), false));
		popupOn(test, list, "チャンネルから追い出す（kick）");
		bob.line("KICK #test bob");
		waitFor("kick", () -> member(test, "bob") == null);
	}
}
