/*
 * Drives the docking workspace end to end through its own menus, script field and file choosers,
 * starting it once in this process and running jobs d1 to d6 in method-name order. All tests share
 * one running workspace and the files it writes, so later jobs build on the state earlier ones
 * leave, such as the saved layouts and the visible navi window. Helpers from Workspace and Gui
 * walk menus, wait for conditions and answer dialogs.
 */
package jp.eldetor.docking;

import static jp.brisarex.Gui.*;
import static jp.eldetor.docking.Workspace.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import jp.brisarex.SampleUnit;

import net.infonode.docking.WindowBar;
import net.infonode.util.Direction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * P2（ドッキングワークスペース）をMainから起動し、ジョブD1〜D6を画面から行う
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class DockingIT {
	@BeforeAll
	static void start() throws Exception {
		// The sample plugin jar is written before the workspace starts, with the Jp-Unit entry
		// naming SampleUnit; d4 later runs it from the plugin menu as "サンプル".
		unitJar(new File("plugin/sample.jar"), new String[] {"Jp-Unit", "jp.brisarex.SampleUnit"}, SampleUnit.class);
		// A missing file has length 0, so d2's wait passes only once a fresh save has written the
		// layout.
		new File("DefaultLayout.dwp").delete();
		Workspace.start();
	}

	@Test
	void d1_workspaceStartsWithItsMenusInfoViewAndNaviGate() {
		List<String> menus = new ArrayList<>();
		onEdt(() -> {
			// Menu texts are read on the event thread; their order also fixes index 2 as "操作" and
			// 4 as "プラグイン" for the lookups below.
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) menus.add(frame.getJMenuBar().getMenu(i).getText());
		});
		assertEquals(List.of("ファイル", "編集", "操作", "ビュー", "プラグイン", "ヘルプ"), menus);
		assertEquals("情報ビュー", view("GTMAIN").getTitle());
		String tasks = text(view("GTMAIN"));
		assertTrue(tasks.contains("DockingUnitは試用版です。"), tasks);
		assertTrue(tasks.contains("不具合に気づいたら"), tasks);
		assertTrue(navi.isShowing());
		// ファイル共有ユニットとIRCユニットのメニューとビュー
		assertNotNull(find(frame.getJMenuBar().getMenu(2), JMenu.class, m -> "ファイル共有".equals(m.getText())));
		assertEquals("共有ファイル", view("FILES").getTitle());
		assertNotNull(find(frame.getJMenuBar().getMenu(2), JMenu.class, m -> "IRC".equals(m.getText())));
		assertEquals("IRCコンソール", view("IRC_CONSOLE").getTitle());
	}

	@Test
	void d2_layoutsAreSavedAndRead() throws Exception {
		menu("ファイル", "レイアウトを保存");
		waitFor("保存", () -> new File("DefaultLayout.dwp").length() > 0);
		File named = new File("named.dwp");
		named.delete();
		for (int i = 0; i < 2; i++) {
			menu("ファイル", "別名で保存...");
			JFileChooser chooser = chooser();
			onEdt(() -> {
				chooser.setSelectedFile(named.getAbsoluteFile());
				chooser.approveSelection();
			});
			// The first pass creates named.dwp; the second saves to the same name and must raise
			// the overwrite confirmation, answered OK.
			if (i == 1) assertTrue(answer("上書き確認", "OK").contains("上書きして保存しますか？"));
			waitFor("別名", () -> named.length() > 0);
		}
		// 保存した配置に無いビューは読込み後に下のウインドウバーへ入る
		script("jp.gt.addView('EXTRA','追加',(javax.swing.Icon)jp.gt::ICON_INFO,(javax.swing.JComponent)jp.gt::README,'','',0f);");
		// The wait ends only once EXTRA has a root window, so it is placed before a layout that
		// lacks it is read.
		waitFor("追加", () -> view("EXTRA") != null && view("EXTRA").getRootWindow() != null);
		menu("ファイル", "レイアウトを読込み...");
		JFileChooser open = chooser();
		onEdt(() -> {
			open.setSelectedFile(named.getAbsoluteFile());
			open.approveSelection();
		});
		waitFor("読込み", () -> view("EXTRA").getWindowParent() instanceof WindowBar);
		// Adding EXTRA again takes it out of the window bar, which gives the restore step a change
		// to undo.
		script("jp.gt.addView('EXTRA','追加',(javax.swing.Icon)jp.gt::ICON_INFO,(javax.swing.JComponent)jp.gt::README,'','',0f);");
		waitFor("追加", () -> !(view("EXTRA").getWindowParent() instanceof WindowBar));
		menu("ファイル", "レイアウトを復帰");
		waitFor("復帰", () -> view("EXTRA").getWindowParent() instanceof WindowBar);
	}

	@Test
	void d3_viewsAndWindowBarsAreShownAndHidden() {
		menu("ビュー", "表示/非表示", "情報ビュー");
		// Hiding the info view undocks it into a window that is then made invisible; showing it
		// docks it again.
		waitFor("非表示", () -> view("GTMAIN").isUndocked() && !SwingUtilities.getWindowAncestor(view("GTMAIN")).isVisible());
		menu("ビュー", "表示/非表示", "情報ビュー");
		waitFor("表示", () -> !view("GTMAIN").isUndocked());
		menu("ビュー", "ウインドウバー...", "下");
		waitFor("下", () -> frame.getRoot().getWindowBar(Direction.DOWN).isEnabled());
		menu("ビュー", "ウインドウバー...", "下");
		waitFor("下", () -> !frame.getRoot().getWindowBar(Direction.DOWN).isEnabled());
	}

	@Test
	void d4_pluginsAreListedStartedAndImported() throws Exception {
		// The count before the click lets a rise in intAction stand for this run of the sample
		// unit, not an earlier one.
		int before = SampleUnit.intAction;
		menu("プラグイン", "サンプル");
		waitFor("起動", () -> SampleUnit.intAction > before);
		File other = unitJar(new File("other/another.jar"), new String[] {"Jp-Unit", "jp.brisarex.SampleUnit"}, SampleUnit.class);
		menu("プラグイン", "プラグインをインポートする");
		JFileChooser chooser = chooser();
		onEdt(() -> {
			chooser.setSelectedFile(other.getAbsoluteFile());
			chooser.approveSelection();
		});
		// Importing copies the chosen jar into the plugin folder under the same file name.
		waitFor("コピー", () -> new File("plugin/another.jar").isFile());
		// 項目の表示はユニット名（サンプル）、コマンドはjp.another;
		JMenu plugins = frame.getJMenuBar().getMenu(4);
		waitFor("一覧", () -> {
			for (int i = 0; i < plugins.getItemCount(); i++) {
				if (plugins.getItem(i) != null && "another".equals(plugins.getItem(i).getActionCommand())) return true;
			}
			return null;
		});
	}

	@Test
	void d5_versionDialogAndNaviGateFromHelp() {
		menu("ヘルプ", "バージョン");
		Window v = window("バージョン情報");
		assertTrue(text(v).contains("DockingUnit ver 0.9.7"), text(v));
		// どちらのバージョンも切れずに読める
		for (String s : new String[] {"DockingUnit ver", "Powerd by JpSystem ver"}) {
			JLabel l = find(v, JLabel.class, x -> x.getText().startsWith(s));
			// A label cut short would be laid out narrower than its preferred width.
			assertTrue(l.getWidth() >= l.getPreferredSize().width, s);
		}
		// The closing event is dispatched on the event thread, as the title bar's close button
		// would send it.
		SwingUtilities.invokeLater(() -> v.dispatchEvent(new WindowEvent(v, WindowEvent.WINDOW_CLOSING)));
		waitFor("閉じる", () -> !v.isShowing());
		// navi is hidden first so the Help item has to show it again.
		onEdt(() -> navi.setVisible(false));
		menu("ヘルプ", "なびGateを開く(開発者用)");
		waitFor("なびGate", () -> navi.isShowing());
	}

	@Test
	void d6_diceExpressionsAreEvaluatedAndErrorsLogged() {
		script("jp.gt.eval('2d6+3');");
		// A dice expression logs its total as a decimal ending in .0, then the roll.
		waitFor("eval", () -> log().matches("(?s).*eval=\\d+\\.0.*roll=\\d+.*"));
		script("jp.gt.eval('2*-3');");
		waitFor("誤り", () -> log().contains("処理不能:2*-3"));
	}
}
