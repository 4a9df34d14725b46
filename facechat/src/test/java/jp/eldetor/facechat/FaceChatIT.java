/*
 * Starts the workspace with facechat.jar copied into plugin/, connects as alice to a local IRC
 * server, joins #test together with bob, and checks the face chat view through its panel. Tests
 * run in name order: c1 opens the tab, c2 registers alice's face and speaks, and c3 feeds bob's
 * lines into the two balloons.
 */
package jp.eldetor.facechat;

import static jp.brisarex.Gui.*;
import static jp.eldetor.docking.Workspace.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

import jp.eldetor.docking.Workspace;
import jp.eldetor.irc.IRCChannelPane;
import jp.eldetor.irc.Irc;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * plugin/facechat.jarを置いたフォルダでP2を起動し、プラグインとしてフェイスチャットを使う
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class FaceChatIT {
	static Irc.Client bob;

	@BeforeAll
	static void start() throws Exception {
		new File("plugin").mkdirs();
		// The jar comes from the folder named by the dist system property and replaces any copy
		// already in plugin/.
		Files.copy(new File(System.getProperty("dist"), "plugin/facechat.jar").toPath(), new File("plugin/facechat.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Irc.startServer();
		bob = new Irc.Client("bob");
		// bob joins #test before alice connects, so alice joins a channel that already exists.
		bob.send("JOIN #test");
		Workspace.start();
		script("jp.gt.irc.setString('nickname','alice');");
		script("jp.gt.irc.connect('127.0.0.1',6668,'');");
		waitFor("接続", () -> "接続中".equals(Irc.unit().getUnitDetail().get("STATE")));
		script("jp.gt.irc.join('#test','');");
		// Waits until bob sees alice's JOIN, so #test is joined before any test runs.
		bob.line("JOIN :?#test");
	}

	@AfterAll
	static void stop() {
		Irc.stopServer();
	}

	static FaceChatPanel panel() {
		// The plugin's main panel is stored under MAINPANEL in the jp.facechat unit's detail bean.
		return (FaceChatPanel) jp.brisarex.common.getUnit("jp.facechat").getUnitDetail().get("MAINPANEL");
	}

	/** 上（0）と下（1）の吹き出し */
	static VoiceBaloon baloon(int i) {
		// Component 0 is the upper balloon and component 3 the lower one; any index other than 0
		// gives the lower balloon.
		return (VoiceBaloon) panel().getComponent(i == 0 ? 0 : 3);
	}

	@Test
	void c1_pluginMenuOpensTheFaceChatTabBesideTheInfoView() {
		menu("プラグイン", "フェイスチャット");
		waitFor("タブ", () -> view("FaceChatMain") != null && view("FaceChatMain").getRootWindow() != null);
		assertEquals("フェイスチャット", view("FaceChatMain").getTitle());
		// Sharing a window parent with GTMAIN means the tab is docked beside the info view.
		assertSame(view("GTMAIN").getWindowParent(), view("FaceChatMain").getWindowParent());
	}

	@Test
	void c2_setFaceShowsTheImageAndAddsTheCharacterName() throws Exception {
		File png = new File("alice.png").getAbsoluteFile();
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		// 画像でないファイルは読込みエラーとして何も登録せず、例外を出さない
		File txt = new File("alice.txt").getAbsoluteFile();
		Files.writeString(txt.toPath(), "顔ではない");
		// The text file is given first and must be rejected without an exception, so the PNG is
		// the only image registered.
		script("jp.facechat.setFace('alice','" + txt + "');");
		script("jp.facechat.setFace('alice','" + png + "');");
		IRCChannelPane test = Irc.pane("#test");
		JComboBox names = find(test, JComboBox.class, c -> true);
		// alice must appear at index 1, since index 0 is the entry used for lines without a
		// character name.
		waitFor("キャラクター名", () -> "alice".equals(names.getModel().getElementAt(1)));
		assertFalse(log().contains("例外が発生しました"), log());
		// 自分の発言もキャラクター名を付けて吹き出しに出る
		onEdt(() -> {
			names.setSelectedItem("alice");
			find(test, JTextField.class, f -> true).setText("よろしく");
		});
		click(test, "発言");
		bob.line("PRIVMSG #test :alice：よろしく");
		waitFor("吹き出し", () -> "よろしく".equals(baloon(0).getText()));
		JLabel face = find(panel(), JLabel.class, l -> "alice".equals(l.getName()));
		// The face label shows the same icon object that is cached in FaceChat.images.
		assertSame(FaceChat.images.get("alice"), face.getIcon());
	}

	@Test
	void c3_linesShowInTurnAsSpeechOrThoughtAndLongTextScrolls() {
		// The full-width ＃ after the name marks a monologue: the balloon shows the text without it
		// and uses the thought border.
		bob.send("PRIVMSG #test :bob：＃ひとりごと");
		waitFor("下の吹き出し", () -> "ひとりごと".equals(baloon(1).getText()));
		assertTrue(baloon(1).border.isMonologe());
		assertEquals("bob", baloon(1).getVoiceOwner());
		bob.send("PRIVMSG #test :名前のない行");
		// IRCの1行に収まる長さで、小さくした吹き出しからあふれさせる
		onEdt(() -> {
			frame.setSize(360, 300);
			view("FaceChatMain").makeVisible();
		});
		// 40 repeats make 400 characters, which fits in one IRC line but overflows the shrunken
		// balloon.
		bob.send("PRIVMSG #test :alice：" + "long talk ".repeat(40));
		waitFor("上の吹き出し", () -> baloon(0).getText().startsWith("long talk"));
		assertFalse(baloon(0).border.isMonologe());
		JScrollBar bar = find(baloon(0), JScrollBar.class, b -> b.getOrientation() == JScrollBar.VERTICAL);
		assertTrue(bar.getUI() instanceof BaloonScrollBarUI);
		// Scrolling is needed once the bar's maximum exceeds its visible amount and the bar is on
		// screen.
		waitFor("スクロール", () -> bar.isShowing() && bar.getMaximum() > bar.getVisibleAmount());
	}
}
