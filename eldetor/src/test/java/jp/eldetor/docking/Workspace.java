/*
 * Starts the docking workspace inside the test process and gives tests user-level actions on it:
 * walking menus, running scripts in the navi window's script field, reading its log and finding an
 * open file chooser. frame and navi are set by start and read by the other methods, so start must
 * run first.
 */
package jp.eldetor.docking;

import static jp.brisarex.Gui.*;

import java.awt.Window;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import net.infonode.docking.View;

/**
 * テスト用：このプロセスでP2を起動し、利用者と同じように操作する
 */
public class Workspace {
	public static JDockingFrame frame;
	public static JFrame navi;

	public static void start() {
		// Main runs on its own thread; the two windows are then looked up by title.
		new Thread(() -> Main.main(new String[0])).start();
		frame = (JDockingFrame) window("DockingUnit");
		navi = (JFrame) window("なびGate");
	}

	/** メニューをたどって項目を選ぶ */
	public static void menu(String... path) {
		JMenuItem mi = waitFor(path[path.length - 1], () -> {
			MenuElement m = frame.getJMenuBar();
			for (String p : path) {
				MenuElement next = null;
				// A JMenu holds its items in its popup menu, while the menu bar lists its menus
				// directly. A step that finds nothing returns null, telling waitFor the path is
				// not there yet.
				for (MenuElement e : (m instanceof JMenu ? ((JMenu) m).getPopupMenu() : m).getSubElements()) {
					if (e instanceof JMenuItem && p.equals(((JMenuItem) e).getText())) next = e;
				}
				if (next == null) return null;
				m = next;
			}
			return (JMenuItem) m;
		});
		// doClick is queued on the event thread and not waited for, so an item that opens a modal
		// dialog does not block the test.
		SwingUtilities.invokeLater(mi::doClick);
	}

	/** なびGateのログ */
	public static String log() {
		return find(navi, JTextPane.class, p -> true).getText();
	}

	/** なびGateのスクリプト欄から実行する */
	public static void script(String command) {
		onEdt(() -> find(navi, JTextField.class, f -> true).setText(command));
		click(navi, "実行");
	}

	/** 表示中のファイル選択 */
	public static JFileChooser chooser() {
		return waitFor("ファイル選択", () -> {
			for (Window w : Window.getWindows()) {
				JFileChooser c = w.isShowing() ? find(w, JFileChooser.class, x -> true) : null;
				if (c != null) return c;
			}
			return null;
		});
	}

	public static View view(String id) {
		return frame.getViewMap().getView(id);
	}
}
