package jp.eldetor.irc;

import static jp.brisarex.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.DefaultListModel;

import jp.brisarex.JpDetailBean;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.common;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * サーバから届く行の扱い（PING、433、001、NAMES、JOIN・PART・QUIT・NICK・KICK・MODE）。
 * 台本どおりに行を送る偽のサーバに jp.gt.irc をつなぐ。
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class IRCUnitTest {
	static PrintWriter out;
	static BufferedReader in;
	static UnitDetailBean udb;

	@BeforeAll
	static void connect() throws Exception {
		JpDetailBean.setInstance(common.setUnit("brisarex", "jp.brisarex.common"));
		common.setUnit("gt", "jp.brisarex.SampleUnit");
		UnitBaseCtrl.JpCommandRunning("jp.brisarex.setUnit('irc','jp.eldetor.irc.IRCUnit','jp.gt');");
		UnitBaseCtrl.JpCommandRunning("jp.gt.irc;");
		udb = Irc.unit().getUnitDetail();
		try (ServerSocket server = new ServerSocket(16667)) {
			UnitBaseCtrl.JpCommandRunning("jp.gt.irc.setString('nickname','me');");
			new Thread(() -> UnitBaseCtrl.JpCommandRunning("jp.gt.irc.connect('127.0.0.1',16667,'');")).start();
			Socket s = server.accept();
			out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
			in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		}
		assertEquals("NICK me", in.readLine());
		assertEquals("USER me 0 * :me", in.readLine());
	}

	static String console() {
		return Irc.log((java.awt.Container) udb.get("CONSOLE"));
	}

	static String members(String channel) {
		DefaultListModel model = (DefaultListModel) Irc.pane(channel).getUserList().getModel();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < model.getSize(); i++) sb.append(model.get(i)).append(' ');
		return sb.toString().trim();
	}

	@Test
	void a_registrationAnswersPingAndReportsANickInUse() throws Exception {
		out.print("PING :abc\r\n:s 433 * me :Nickname already in use\r\n");
		out.flush();
		assertEquals("PONG :abc", in.readLine());
		waitFor("433", () -> console().contains("ニックネーム me は使用中です"));
		assertEquals("接続処理中", udb.get("STATE"));
		out.print(":s 001 me2 :Welcome\r\n");
		out.flush();
		waitFor("001", () -> "me2".equals(udb.get("nickname")));
		assertEquals("接続中", udb.get("STATE"));
	}

	@Test
	void b_namesAndMembershipChangesUpdateTheMemberList() throws Exception {
		out.print(":me2!u@h JOIN :#c\r\n:s 353 me2 = #c :@me2 +v1 plain\r\n:s 366 me2 #c :End\r\n");
		out.flush();
		waitFor("NAMES", () -> members("#c").equals("@me2 v1 plain"));
		out.print(":x!u@h JOIN #c\r\n:plain!u@h PART #c :bye\r\n:v1!u@h NICK :v2\r\n");
		out.flush();
		waitFor("JOIN/PART/NICK", () -> members("#c").equals("@me2 v2 x"));
		out.print(":me2!u@h MODE #c +o-o+b v2 me2 *!*@bad\r\n:me2!u@h KICK #c x :out\r\n:v2!u@h QUIT :gone\r\n");
		out.flush();
		waitFor("MODE/KICK/QUIT", () -> members("#c").equals("me2"));
		out.print(":v2!u@h JOIN #c\r\n:op!u@h KICK #c me2 :bye\r\n");
		out.flush();
		waitFor("追い出し", () -> udb.get("PANE_#c") == null && console().contains("#c から op に追い出されました"));
	}
}
