/*
 * Test helpers that drive Swing windows the way a user would. waitFor polls a supplier every 100
 * ms for up to 20 s, and find walks component trees. The higher-level calls locate windows,
 * buttons, menu items and option panes and click them. Clicks go through invokeLater, so a modal
 * dialog opened by a click cannot block the test thread, while direct state changes use onEdt to
 * wait until they finish. Other helpers probe local ports, list jplink connection names, drag with
 * a Robot and build unit jars with chosen manifest attributes.
 */
package jp.brisarex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * テスト用：画面を利用者と同じように操作する
 */
public class Gui {

	/** 値が得られる（nullでもfalseでもない）まで待つ */
	public static <T> T waitFor(String what, Supplier<T> s) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T t = s.get();
			// A Boolean supplier therefore waits for true, while other types succeed on any
			// non-null value; interrupts are swallowed, so the full deadline still applies.
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			try { Thread.sleep(100); } catch (InterruptedException e) { }
		}
		throw new AssertionError("待ちきれません：" + what);
	}

	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component child : c.getComponents()) {
			// Pre-order search: each child is tested, then its subtree, before the next sibling,
			// so the first match in component order wins.
			if (type.isInstance(child) && p.test(type.cast(child))) return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, p);
				if (t != null) return t;
			}
		}
		// A menu's items live in its popup menu rather than among its children, so the popup is
		// searched when nothing else matched.
		if (c instanceof javax.swing.JMenu) {
			return find(((javax.swing.JMenu) c).getPopupMenu(), type, p);
		}
		return null;
	}

	/** 表示中のウィンドウのうちタイトルが一致するもの */
	public static Window window(String title) {
		return waitFor("ウィンドウ " + title, () -> {
			for (Window w : Window.getWindows()) {
				// Only dialogs and frames have a title here, so other windows never match.
				String t = w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof JFrame ? ((JFrame) w).getTitle() : null;
				if (w.isShowing() && title.equals(t)) return w;
			}
			return null;
		});
	}

	/** ウィンドウ内のラベルと文字欄の文字をつなげて返す */
	public static String text(Container c) {
		StringBuilder sb = new StringBuilder();
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel) sb.append(((JLabel) child).getText()).append('\n');
			if (child instanceof JTextComponent) sb.append(((JTextComponent) child).getText()).append('\n');
			// Every Swing component is a Container, so the recursion also descends into the labels
			// and text fields themselves.
			if (child instanceof Container) sb.append(text((Container) child));
		}
		return sb.toString();
	}

	public static AbstractButton button(Container c, String text) {
		return waitFor("ボタン " + text, () -> find(c, AbstractButton.class, b -> text.equals(b.getText())));
	}

	/** モーダルのダイアログが開いても止まらないよう、イベントスレッドで後から押す */
	public static void click(Container c, String text) {
		AbstractButton b = button(c, text);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** ダイアログの文字を確認してボタンで閉じる */
	public static String answer(String title, String buttonText) {
		Window w = window(title);
		String s = text(w);
		click(w, buttonText);
		// Returns the text captured before the click, so the caller can check the dialog's
		// message.
		waitFor("閉じる " + title, () -> !w.isShowing());
		return s;
	}

	/** 表示中のJOptionPaneの入力欄（選択肢があればその中から）に値を入れてOKを押す。値がnullなら最初のボタンを押すだけ */
	public static void input(Object value) {
		javax.swing.JOptionPane pane = waitFor("入力", () -> {
			for (Window w : Window.getWindows()) {
				// Takes the first showing window that contains an option pane.
				javax.swing.JOptionPane p = w.isShowing() ? find(w, javax.swing.JOptionPane.class, x -> true) : null;
				if (p != null) return p;
			}
			return null;
		});
		onEdt(() -> {
			javax.swing.JComboBox c = find(pane, javax.swing.JComboBox.class, x -> true);
			// With a combo box present, a null value is also passed to setSelectedItem; without
			// one, null leaves the text field untouched.
			if (c != null) c.setSelectedItem(value);
			else if (value != null) find(pane, javax.swing.JTextField.class, x -> true).setText(value.toString());
		});
		// Takes the first button not inside a combo box, which skips the combo's arrow button; in
		// a JOptionPane this is the first option button.
		AbstractButton ok = find(pane, javax.swing.JButton.class, b -> !(b.getParent() instanceof javax.swing.JComboBox));
		SwingUtilities.invokeLater(ok::doClick);
		waitFor("閉じる", () -> !pane.isShowing());
	}

	/** 右クリックのメニューを開いて項目を選ぶ */
	public static void popup(Component c, String item) {
		// Builds a press at (5,5) flagged as a popup trigger and dispatches it on the event
		// thread, so the component's mouse listener can open its menu.
		onEdt(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, true)));
		// showing=true limits the search to items in the opened popup, not items with the same
		// name in the menu bar.
		menu(item, true);
	}

	/** 表示中のウィンドウのメニュー項目を選ぶ。showingなら開いている（ポップアップの）項目だけ */
	public static void menu(String item, boolean showing) {
		javax.swing.JMenuItem mi = waitFor(item, () -> {
			for (Window w : Window.getWindows()) {
				// When showing is false, items in closed menus still match, because find descends
				// into each JMenu's popup.
				javax.swing.JMenuItem m = w.isShowing() ? find(w, javax.swing.JMenuItem.class, i -> item.equals(i.getText()) && (i.isShowing() || !showing)) : null;
				if (m != null) return m;
			}
			return null;
		});
		SwingUtilities.invokeLater(mi::doClick);
	}

	/** 127.0.0.1のportが接続を受け付けるか */
	public static boolean listening(int port) {
		// Any failure, such as a refused connection, counts as not listening; try-with-resources
		// closes a successful socket at once.
		try (java.net.Socket s = new jp.brisarex.socket.JpSocket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 127.0.0.1のportが接続を受け付けるまで待つ */
	public static void waitPort(int port) {
		waitFor("ポート" + port, () -> listening(port));
	}

	/** このプロセスのjplinkの接続名（,名前,名前,） */
	public static String links() {
		StringBuilder sb = new StringBuilder(",");
		// Wrapping every name in commas lets tests look for ",name," without matching a name that
		// is part of another.
		for (int i = 0; i < jplink.size(); i++) sb.append(jplink.get(i)).append(',');
		return sb.toString();
	}

	/** マウスで画面上の位置から位置へドラッグする */
	public static void drag(java.awt.Point a, java.awt.Point b) throws Exception {
		java.awt.Robot robot = new java.awt.Robot();
		robot.setAutoDelay(30);
		robot.mouseMove(a.x, a.y);
		robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		// Ten intermediate steps with integer division: from (0,0) to (100,50) the pointer passes
		// (10,5), (20,10) and so on up to (100,50).
		for (int i = 1; i <= 10; i++) robot.mouseMove(a.x + (b.x - a.x) * i / 10, a.y + (b.y - a.y) * i / 10);
		// The last move is one pixel below b, so the button is released at (b.x, b.y+1).
		robot.mouseMove(b.x, b.y + 1);
		robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
	}

	public static void onEdt(Runnable r) {
		try {
			// Blocks until r has run, and anything r throws resurfaces as a RuntimeException;
			// calling it on the event thread itself makes invokeAndWait throw an Error.
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** test-classesのクラスと属性からユニットのJarを作る */
	public static File unitJar(File jar, String[] attrs, Class... classes) throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// attrs holds name/value pairs, e.g. {"Jp-Unit-Name","g1"} sets Jp-Unit-Name: g1; an odd
		// length throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < attrs.length; i += 2) {
			mf.getMainAttributes().putValue(attrs[i], attrs[i + 1]);
		}
		// The jar needs a parent directory, as in new File(dir, "x.jar"); a bare name gives a null
		// parent here.
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
			for (Class c : classes) {
				String name = c.getName().replace('.', '/') + ".class";
				out.putNextEntry(new JarEntry(name));
				// Class bytes are read through each class's own loader by resource name, e.g.
				// jp.brisarex.SampleUnit becomes jp/brisarex/SampleUnit.class.
				try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
					in.transferTo(out);
				}
			}
		}
		return jar;
	}
}
