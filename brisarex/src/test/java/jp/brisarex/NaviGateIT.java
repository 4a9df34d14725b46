/*
 * Drives the Simplex program's main window end to end with JUnit, starting it once on a background
 * thread and acting only through Swing components found with the Gui helpers. Tests run in
 * method-name order and share one frame, one log and the working directory, so later tests depend
 * on earlier ones: b08 and b10 use the alpha unit loaded in b06, and b10 needs the Info level that
 * b04 switches back on. Commands are typed into the frame's text field and run with the 実行 button.
 * Results are read back from the log pane, the unit tree, the property table, dialogs or the unit
 * registry.
 */
package jp.brisarex;

import static jp.brisarex.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreePath;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * P1（なびGate単体）をSimplexから起動し、ジョブB1〜B10を画面から行う
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class NaviGateIT {
	/**
	 * Main window, looked up once by its title after startup; every helper searches inside it.
	 */
	static JFrame frame;
	/**
	 * Text of the Error dialog answered during startup, kept so b01 can check it.
	 */
	static String startMessage;
	/**
	 * Working directory of the test JVM; test jars and folders are written under it, and the tests
	 * expect relative paths typed into the program, such as units or made/deep, to land here.
	 */
	static File work = new File(System.getProperty("user.dir"));

	@BeforeAll
	static void start() throws Exception {
		// main runs on its own thread so this method can go on and answer the startup Error dialog
		// with OK; the frame is looked up only after that.
		new Thread(() -> Simplex.main(new String[0])).start();
		startMessage = answer("Error", "OK");
		frame = (JFrame) window("なびGate");
	}

	static String log() {
		// Takes the first JTextPane in the frame; the log keeps every earlier message, so callers
		// search it with contains rather than comparing it whole.
		JTextPane pane = find(frame, JTextPane.class, p -> true);
		return pane.getText();
	}

	static void script(String command) {
		JTextField field = find(frame, JTextField.class, f -> true);
		// The text is set on the event thread, then the 実行 button is clicked, which runs whatever
		// the first text field holds.
		onEdt(() -> field.setText(command));
		click(frame, "実行");
	}

	static void menu(String item) {
		Gui.menu(item, false);
	}

	static JTree tree() {
		return find(frame, JTree.class, t -> true);
	}

	/** ツリーに表示されているパス（jp.a.b） */
	static boolean inTree(String path) {
		// The check runs inside waitFor with the path as its label and returns true once a row
		// matches.
		return waitFor(path, () -> {
			// One-element array because the lambda run on the event thread cannot assign a local
			// variable.
			TreePath[] found = new TreePath[1];
			onEdt(() -> {
				JTree t = tree();
				// getRowCount is read again on every pass, so rows added beneath an expanded node
				// are themselves expanded and the whole tree is open before the search.
				for (int i = 0; i < t.getRowCount(); i++) t.expandRow(i);
				for (int i = 0; i < t.getRowCount(); i++) {
					TreePath p = t.getPathForRow(i);
					// TreePath prints as [jp, brisarex, navigate]; turning ", " into "." gives
					// [jp.brisarex.navigate], which is compared with the bracketed path.
					if (p.toString().replaceAll(", ", ".").equals("[" + path + "]")) found[0] = p;
				}
			});
			return found[0] != null;
		});
	}

	@Test
	void b01_startsAloneWithTreeAndLink() throws Exception {
		// The startup message must report that the manifest holds no unit information, then the
		// three built-in units must appear and jplink's port 10412 must accept connections.
		assertTrue(startMessage.contains("マニフェストにユニット情報がありません"), startMessage);
		assertTrue(inTree("jp.brisarex.navigate"));
		assertTrue(inTree("jp.brisarex.jplink"));
		assertTrue(inTree("jp.brisarex.logprint"));
		waitPort(10412);
	}

	@Test
	void b02_typedCommandRunsAndMistakesAreLogged() {
		script("jp.brisarex.viewVersion('jp.brisarex.navigate');");
		assertTrue(answer("詳細情報", "OK").contains("なびGate  ver　1.3.7"));
		// Dropping the leading jp. is a format error; the next two commands name a unit and a
		// method that do not exist, and each case is told apart by its own log message.
		script("brisarex.viewVersion('jp.brisarex.navigate');");
		waitFor("書式", () -> log().contains("コマンドの書式が正しくありません"));
		// ログには書いた側のクラスとメソッドが付く
		assertTrue(log().contains("[UnitBaseCtrl :: JpCommandRunning] コマンドの実行に失敗しました"), log());
		script("jp.nosuch.viewVersion('jp.brisarex.navigate');");
		waitFor("ユニット", () -> log().contains("対象のユニットが見つかりません"));
		script("jp.brisarex.noSuchMethod();");
		waitFor("メソッド", () -> log().contains("対象のメソッドが見つかりません"));
	}

	@Test
	void b03_nodeShowsPropertiesAndPathIsChecked() {
		String rows = properties("jplink");
		assertTrue(rows.contains("Unit名=JpLink"), rows);
		assertTrue(rows.contains("MyJpPath=brisarex.jplink"), rows);
		assertTrue(rows.contains("ParentJpPath=brisarex"), rows);
		assertTrue(rows.contains("処理付き変数=sendUnit"), rows);
		assertTrue(rows.contains("公開メソッド=jp.brisarex.jplink.setGateOpen(String,int,String,String);"), rows);
		// The @path::key form prints the value with its type, here the navigate unit's UnitName.
		script("@jp.brisarex.navigate::UnitName");
		waitFor("パス", () -> log().contains("情報パスの内容 = なびGate (java.lang.String)"));
		assertTrue(properties("logprint").contains("Unit名=logprint"));
	}

	/** ツリーでjp.brisarexの下のユニットを選び、プロパティ表の行を「名前=値」で返す */
	static String properties(String unit) {
		// Selects only the row printed exactly as [jp, brisarex, unit], so only direct children of
		// jp.brisarex can be chosen; properties("jplink") picks [jp, brisarex, jplink].
		onEdt(() -> {
			JTree t = tree();
			for (int i = 0; i < t.getRowCount(); i++) {
				if (t.getPathForRow(i).toString().equals("[jp, brisarex, " + unit + "]")) t.setSelectionRow(i);
			}
		});
		JTable table = find(frame, JTable.class, t -> true);
		// Returns null until the table holds both a 公開メソッド row and ThisUnitName for the chosen
		// unit, so rows left from the previously selected unit are never returned.
		return waitFor("表", () -> {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < table.getRowCount(); i++) sb.append(table.getValueAt(i, 0)).append('=').append(table.getValueAt(i, 1)).append('\n');
			return sb.indexOf("公開メソッド") >= 0 && sb.indexOf("ThisUnitName=" + unit) >= 0 ? sb.toString() : null;
		});
	}

	@Test
	void b04_logLevelsAreColouredAndHidden() throws Exception {
		script("jp.brisarex.logprint.setLogPrint('青い情報','I');");
		script("jp.brisarex.logprint.setLogPrint('赤い誤り','E');");
		waitFor("誤り", () -> log().contains("赤い誤り"));
		JTextPane pane = find(frame, JTextPane.class, p -> true);
		StyledDocument doc = pane.getStyledDocument();
		// 行頭の[I]・[E]が水準の色で表示される
		int info = log().lastIndexOf('\n', log().indexOf("] 青い情報")) + 1;
		int err = log().lastIndexOf('\n', log().indexOf("] 赤い誤り")) + 1;
		// info + 1 is the character after the opening bracket, the level letter of [I], whose
		// foreground must be blue; the [E] letter must be red.
		assertEquals(Color.BLUE, StyleConstants.getForeground(doc.getCharacterElement(info + 1).getAttributes()));
		assertEquals(Color.RED, StyleConstants.getForeground(doc.getCharacterElement(err + 1).getAttributes()));
		JCheckBoxMenuItem infoBox = find(frame, JCheckBoxMenuItem.class, m -> m.getText().startsWith("Info"));
		// Clicking the Info check item toggles it, so Info lines are hidden from here on.
		onEdt(infoBox::doClick);
		script("jp.brisarex.logprint.setLogPrint('隠れる情報','I');");
		script("jp.brisarex.logprint.setLogPrint('見える警告','W');");
		// The warning is sent after the hidden info message, so waiting for it gives the info line
		// time to appear if it were going to.
		waitFor("警告", () -> log().contains("見える警告"));
		assertFalse(log().contains("隠れる情報"));
		// Toggling again restores Info output for later tests; b10 waits for an I-level message.
		onEdt(infoBox::doClick);
	}

	@Test
	void b05_versionDialogFromMenu() {
		menu("ヴァージョン");
		// Same 詳細情報 dialog as in b02, here opened from the menu.
		String s = answer("詳細情報", "OK");
		assertTrue(s.contains("Creator ：山田　花子&たろう"), s);
	}

	@Test
	void b06_loadsEveryJarOfAFolder() throws Exception {
		// alpha.jar gives no unit name and shows up as jp.alpha; beta.jar adds Jp-Unit-Name and
		// shows up as jp.betaunit instead of its file name.
		unitJar(new File(work, "units/alpha.jar"), new String[] {"Jp-Unit", "jp.brisarex.SampleUnit"}, SampleUnit.class);
		unitJar(new File(work, "units/beta.jar"), new String[] {"Jp-Unit", "jp.brisarex.SampleUnit", "Jp-Unit-Name", "betaunit"}, SampleUnit.class);
		menu("フォルダ内のUnitをセットで読み込む");
		Window dlg = window("");
		// Pressing 読込 with an empty folder field must raise a warning before the real load.
		click(dlg, "読込");
		assertTrue(answer("Warning", "OK").contains("フォルダ名が未入力です"));
		onEdt(() -> find(dlg, JTextField.class, f -> true).setText("units"));
		click(dlg, "読込");
		assertTrue(inTree("jp.alpha"));
		assertTrue(inTree("jp.betaunit"));
	}

	@Test
	void b07_importsOneJarChosenInAFileChooser() throws Exception {
		File jar = unitJar(new File(work, "one/gamma.jar"), new String[] {"Jp-Unit", "jp.brisarex.SampleUnit"}, SampleUnit.class);
		menu("JarのUnitを取り込む");
		Window dlg = window("ファイル読み込み");
		JFileChooser chooser = find(dlg, JFileChooser.class, c -> true);
		javax.swing.filechooser.FileFilter filter = chooser.getFileFilter();
		// The chooser's filter must accept the .jar file and reject a name that merely contains
		// .jar before another extension.
		assertTrue(filter.accept(jar));
		assertFalse(filter.accept(new File(work, "brisarex.jar.txt")));
		onEdt(() -> {
			chooser.setSelectedFile(jar);
			// approveSelection acts like pressing the chooser's approve button with the file
			// selected.
			chooser.approveSelection();
		});
		assertTrue(inTree("jp.gamma"));
	}

	@Test
	void b08_importsAJarUnderAChosenUnit() throws Exception {
		File jar = unitJar(new File(work, "child/delta.jar"), new String[] {"Jp-Unit", "jp.brisarex.SampleUnit"}, SampleUnit.class);
		menu("JarのUnitを下層に取り込む");
		Window dlg = window("");
		// An empty jar field must give a warning first.
		click(dlg, "読込");
		assertTrue(answer("Warning", "OK").contains("Jarファイル名が未入力です"));
		onEdt(() -> {
			// alpha, loaded in b06, is chosen as the parent, so the new unit appears as
			// jp.alpha.delta.
			find(dlg, JComboBox.class, c -> true).setSelectedItem("alpha");
			find(dlg, JTextField.class, f -> true).setText(jar.getPath());
		});
		click(dlg, "読込");
		assertTrue(inTree("jp.alpha.delta"));
	}

	@Test
	void b09_importsAFolderUnderAChosenUnit() throws Exception {
		unitJar(new File(work, "kids/epsilon.jar"), new String[] {"Jp-Unit", "jp.brisarex.SampleUnit"}, SampleUnit.class);
		menu("フォルダ内部のUnitを下層に取り込む");
		Window dlg = window("");
		onEdt(() -> {
			// brisarex is chosen as the parent, so the epsilon jar in kids appears under
			// jp.brisarex.
			find(dlg, JComboBox.class, c -> true).setSelectedItem("brisarex");
			find(dlg, JTextField.class, f -> true).setText("kids");
		});
		click(dlg, "読込");
		assertTrue(inTree("jp.brisarex.epsilon"));
	}

	@Test
	void b10_unitCommandsWithoutAMenu() throws Exception {
		// Copies jp.brisarex's version into navigate's copied key with the path form; the next
		// call uses the four-string form to copy since into jp.alpha's since2.
		script("jp.brisarex.setCopyObject(jp.brisarex::version, jp.brisarex.navigate::copied);");
		waitFor("copy", () -> "3.7.5".equals(common.getUnit("jp.brisarex.navigate").getUnitDetail().get("copied")));
		script("jp.brisarex.setCopyObject('jp.brisarex','since','jp.alpha','since2');");
		waitFor("copy2", () -> "1998.9.12".equals(common.getUnit("jp.alpha").getUnitDetail().get("since2")));
		// Paths given to mkdir and cp are relative and are checked against work.
		script("jp.brisarex.mkdir('made/deep');");
		waitFor("mkdir", () -> new File(work, "made/deep").isDirectory());
		Files.writeString(new File(work, "made/a.txt").toPath(), "abc");
		script("jp.brisarex.cp('made/a.txt','made/deep/b.txt');");
		waitFor("cp", () -> new File(work, "made/deep/b.txt").isFile());
		script("jp.brisarex.logprint.setLogPrint('ひとこと','I');");
		waitFor("log", () -> log().contains("ひとこと"));
		// 保留しているUnitを下層に移す（setSubUnitの4引数形式）
		common.getUnit("jp.alpha").getUnitDetail().set("kept", new SampleUnit());
		// Moves the unit held under jp.alpha's kept key to jp.betaunit as zeta.
		script("jp.brisarex.setSubUnit('jp.betaunit','zeta','jp.alpha','kept');");
		assertTrue(inTree("jp.betaunit.zeta"));
		// Killing jp.alpha must also remove jp.alpha.delta, added beneath it in b08.
		script("jp.brisarex.setUnitKill('jp.alpha');");
		waitFor("kill", () -> common.getUnit("jp.alpha") == null);
		assertNull(common.getUnit("jp.alpha.delta"));
	}
}
