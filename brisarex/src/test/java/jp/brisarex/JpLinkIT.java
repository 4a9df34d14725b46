/*
 * An integration test that starts the full application in this JVM, waits for its main window and
 * for port 10412, then launches a second process through Peer.Proc. It drives that process with
 * text commands such as menu, fill, choose, click and answer. Method-name order runs b11 to b15 in
 * sequence, and each test builds on the link state the previous one left. The last test starts
 * fresh processes holding a quit unit and looks for doQuit in their output after each way of
 * exiting.
 */
package jp.brisarex;

import static jp.brisarex.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * このプロセスが先に起動したP1（10412で待ち受ける側）、Peerが後から起動したP1として、ジョブB11〜B15を行う
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class JpLinkIT {
	static JFrame frame;
	static Peer.Proc second;

	@BeforeAll
	static void start() throws Exception {
		new Thread(() -> Simplex.main(new String[0])).start();
		// Startup shows a dialog titled Error, which is dismissed with OK before looking for the
		// main window.
		answer("Error", "OK");
		frame = (JFrame) window("なびGate");
		// The second process connects to this port, so the port has to be listening first.
		waitPort(10412);
		// The second process runs in directory "second" and also shows an Error dialog at startup.
		second = new Peer.Proc("jp.brisarex.Simplex", new File("second"));
		second.call("answer Error|OK");
	}

	@AfterAll
	static void stop() {
		second.kill();
	}

	/** 2番目のプロセスでJpLinkの作成ダイアログから接続する */
	static void openLink(String name, String pass) throws Exception {
		second.call("menu JpLinkの作成");
		// "fill |index|text" sets the dialog's text field with that index: 0 is the host, 1 the
		// port, 2 the name and 3 the password.
		second.call("fill |0|127.0.0.1");
		second.call("fill |2|" + name);
		second.call("fill |3|" + pass);
		second.call("click |実行");
	}

	static void menu(String item) {
		Gui.menu(item, false);
	}

	@Test
	void b11_linkIsOpenedFromTheDialog() throws Exception {
		second.call("menu JpLinkの作成");
		second.call("fill |1|abc");
		second.call("click |実行");
		// A non-numeric port is rejected first; once the port is fixed, the missing host and name
		// give a second warning.
		assertTrue(second.call("answer Warning|OK").contains("ポートは数値です"));
		second.call("fill |1|10412");
		second.call("click |実行");
		assertTrue(second.call("answer Warning|OK").contains("接続情報が未入力です"));
		second.call("fill |0|127.0.0.1");
		second.call("fill |2|second");
		second.call("click |実行");
		// The link appears as "second" both in this process's jplink list and in the peer's.
		waitFor("接続", () -> links().contains(",second,"));
		assertTrue(second.call("links").contains("second"));
	}

	@Test
	void b12_commandIsSentOverTheLink() throws Exception {
		second.call("menu Link先へコマンド送付");
		second.call("choose |second");
		// Without the jp. prefix, the command is rejected before it is sent.
		second.call("fill |0|brisarex.setString('fromPeer','x');");
		second.call("click |実行");
		assertTrue(second.call("answer Warning|OK").contains("コマンドにエラーがあります"));
		second.call("fill |0|jp.brisarex.setString('fromPeer','こんにちは');");
		second.call("click |実行");
		// The command arrives over the link and runs on this process's root unit.
		waitFor("受信", () -> "こんにちは".equals(common.getUnit("jp.brisarex").getUnitDetail().get("fromPeer")));
	}

	@Test
	void b13_linkIsClosed() throws Exception {
		second.call("menu JpLinkの開放");
		second.call("choose |second");
		second.call("click |実行");
		waitFor("開放", () -> !links().contains(",second,"));
		assertFalse(second.call("links").contains("second"));
	}

	@Test
	void b14_accountsDecideWhoMayLinkWithoutAnonymous() throws Exception {
		// Turning anonymous off means only accounts in the table may link from here on.
		JCheckBoxMenuItem anonymous = find(frame, JCheckBoxMenuItem.class, m -> m.getText().startsWith("JpLinkのAnonymous"));
		onEdt(anonymous::doClick);
		assertFalse(jplink.getAnonymous());
		menu("JpLinkのアカウントの設定");
		// The account dialog has an empty title.
		javax.swing.JDialog dlg = (javax.swing.JDialog) window("");
		onEdt(() -> {
			Peer.all(dlg, JTextField.class).get(0).setText("acct");
			// A password containing a quote and a comma; it must later link exactly as typed.
			Peer.all(dlg, JTextField.class).get(1).setText("sec',ret");
		});
		click(dlg, "設定追加");
		waitFor("閉じる", () -> !dlg.isShowing());
		// 引用符とカンマを含む名前も、そのまま削除される
		jplink.setNewAccessUnit("o',x", "secret");
		menu("JpLinkのアカウントの設定");
		javax.swing.JDialog del = (javax.swing.JDialog) window("");
		onEdt(() -> Peer.all(del, JTextField.class).get(0).setText("o',x"));
		click(del, "設定削除");
		waitFor("閉じる", () -> !del.isShowing());
		assertFalse(jplink.chkAccessUnit("o',x", "secret"));
		// 起動時にリンクした2番目のプロセスでの追加と削除は、このプロセスの表に届く
		account("設定追加", "gone");
		account("設定削除", "gone");

		// A wrong password and a removed account each leave JpLinkResult as "name:false" in the
		// second process.
		openLink("acct", "wrong");
		waitFor("拒否", () -> "acct:false".equals(call("get jp.brisarex.jplink::JpLinkResult")));
		openLink("gone", "secret");
		waitFor("拒否", () -> "gone:false".equals(call("get jp.brisarex.jplink::JpLinkResult")));
		// The correct password, quote and comma included, links successfully.
		openLink("acct", "sec',ret");
		waitFor("接続", () -> links().contains(",acct,"));
		// Anonymous access is switched back on for the tests that follow.
		onEdt(anonymous::doClick);
		assertTrue(jplink.getAnonymous());

		// 起動時のリンクを開放した後の追加は、2番目のプロセス自身の表に入る
		String start = second.call("links").replace("acct", "").replace(",", "");
		second.call("menu JpLinkの開放");
		second.call("choose |" + start);
		second.call("click |実行");
		// Only acct remains once the startup link is closed.
		waitFor("開放", () -> call("links").equals("acct"));
		account("設定追加", "later");
		// Adding an account with no startup link must not recurse, so the main window's text is
		// checked for StackOverflowError.
		assertFalse(second.call("text なびGate").contains("StackOverflowError"));
	}

	/** 2番目のプロセスでJpLinkのアカウントの設定ダイアログのボタンを押す */
	static void account(String button, String name) throws Exception {
		second.call("menu JpLinkのアカウントの設定");
		second.call("fill |0|" + name);
		second.call("fill |1|secret");
		second.call("answer |" + button);
	}

	static String call(String line) {
		try {
			return second.call(line);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	void b15_everyExitRunsDoQuitFirst() throws Exception {
		// The three exits are the menu item, closing the main window, and the forced-kill menu
		// item.
		String[][] exits = {{"menu 終了"}, {"close なびGate"}, {"menu 封殺（強制終了）"}};
		for (int i = 0; i < exits.length; i++) {
			File dir = new File("quit" + i);
			// Each round uses its own directory holding units/quit.jar, which is loaded by setting
			// JarSet to units.
			unitJar(new File(dir, "units/quit.jar"), new String[] {"Jp-Unit", "jp.brisarex.QuitUnit", "Jp-Unit-Name", "quitter"}, QuitUnit.class);
			Peer.Proc p = new Peer.Proc("jp.brisarex.Simplex", dir);
			p.call("answer Error|OK");
			p.call("run jp.brisarex.setString('JarSet','units');");
			assertEquals("quitter", p.call("get jp.quitter::MyJpPath"));
			p.call(exits[i][0]);
			p.waitExit();
			// The failure message includes the exit used and the full process output.
			assertTrue(p.output().contains("doQuit:quitter"), exits[i][0] + "\n" + p.output());
		}
	}
}
