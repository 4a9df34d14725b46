/*
 * Builds the menu bar of a docking frame and routes clicks on the items it creates through one
 * actionPerformed, which picks a handler by the action command's prefix. File commands save or
 * load the layout of the enclosing JDockingFrame, either to DEFAULT_FILE or to a file chosen in
 * one shared JFileChooser. View commands hide or redock a View found by id in the frame's view
 * map. Window-bar commands and all other commands are passed as script text to
 * UnitBaseCtrl.JpCommandRunning. The frame is looked up at event time as the parent of the bar's
 * root pane, so commands act only once the bar sits inside a JDockingFrame.
 */
package jp.eldetor.docking;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import jp.brisarex.UnitBaseCtrl;

import net.infonode.docking.View;

public class DefaultDockingFrameMenuBar extends JMenuBar implements ActionListener {
	
	private static final long serialVersionUID = 3435355014990401336L;

	/**
	 * A relative path, so it resolves against the working directory of the process each time the
	 * layout is read or written.
	 */
	public static final File DEFAULT_FILE = new File("DefaultLayout.dwp");

	/**
	 * Each prefix ends with a space that separates it from the rest of the command, and
	 * actionPerformed uses startsWith on these prefixes to choose the handler.
	 */
	public static final String MENU_PREFIX_FILE = "file ";

	public static final String MENU_PREFIX_EDIT = "edit ";

	public static final String MENU_PREFIX_VIEW = "view ";

	public static final String MENU_PREFIX_WINDOWBAR = "windowbar ";

	public static final String FILE_SAVE_DEFAULT = MENU_PREFIX_FILE + "save default";

	public static final String FILE_SAVE = MENU_PREFIX_FILE + "save";

	public static final String FILE_LOAD_DEFAULT = MENU_PREFIX_FILE + "load default";

	public static final String FILE_LOAD = MENU_PREFIX_FILE + "load";

	public static final String EDIT_LOAD = MENU_PREFIX_FILE + "load";

	/**
	 * Holds one check box per view, each with the command "view " + id, so that doViewMenuCommand
	 * can cut the id back out.
	 */
	private JMenu viewList;

	/** ウィンドウバーメニュー */
	private JMenu windowBarList;

	private JMenu fileMenu;

	private JMenu editMenu;

	private JMenu viewMenu;

	private JMenu helpMenu;

	private JMenu operationMenu;

	/**
	 * The same instance serves both the save and the load dialogs, so the directory last browsed
	 * carries over from one dialog to the other.
	 */
	JFileChooser chooser;

	/**
	 * Each init method adds its menu to the bar as it builds it, so the call order fixes the order
	 * left to right: file, edit, operation, view, help. initViewMenu must run before addViewItem
	 * or addWindowBarItem, because it creates the submenus that those methods fill.
	 */
	DefaultDockingFrameMenuBar() {
		this.initFileChooser();
		this.fileMenu = this.initFileMenu();
		this.editMenu = this.initEditMenu();
		this.operationMenu = this.initOperationMenu();
		this.viewMenu = this.initViewMenu();
		this.helpMenu = this.initHelpMenu();
	}

	/**
	 * ファイルメニューを返します。
	 * @return ファイルメニュー
	 */
	public JMenu getFileMenu() {
		return this.fileMenu;
	}

	/**
	 * 編集メニューを返します。
	 * @return 編集メニュー
	 */
	public JMenu getEditMenu() {
		return this.editMenu;
	}

	/**
	 * ビューメニューを返します。
	 * @return ビューメニュー
	 */
	public JMenu getViewMenu() {
		return this.viewMenu;
	}

	/**
	 * ヘルプメニューを返します。
	 * @return ヘルプメニュー
	 */
	public JMenu getHelpMenu() {
		return this.helpMenu;
	}

	/**
	 * 操作メニューを返します。
	 * @return 操作メニュー
	 */
	public JMenu getOperationMenu() {
		return this.operationMenu;
	}

	/**
	 * ファイルチューザーを初期化します。
	 */
	private void initFileChooser() {
		// Starts in the working directory, the same base against which DEFAULT_FILE is resolved.
		chooser = new JFileChooser(System.getProperty("user.dir"));
		chooser.addChoosableFileFilter(new FileFilter() {
			
			@Override
			public boolean accept(File f) {
				// The suffix test is case-sensitive, so a file named "a.DWP" does not pass this
				// filter.
				return f.getName().endsWith(".dwp");
			}

			
			@Override
			public String getDescription() {
				return "ドッキングウインドウ用レイアウト（.dwp）";
			}

		});
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	}

	/*********************************************
	 * File メニューを作成します。
	 * レイアウトを保存
	 * 別名で保存
	 * ----------------------
	 * レイアウトを読込み
	 * レイアウトを復帰
	 */
	private JMenu initFileMenu() {
		final JMenu menu = new JMenu("ファイル");

		/** 現在のレイアウトを保存 */
		this.addItem(menu, "レイアウトを保存", FILE_SAVE_DEFAULT);
		/** 別名で保存 */
		this.addItem(menu, "別名で保存...", FILE_SAVE);
		menu.addSeparator();
		/** レイアウトを読込み */
		this.addItem(menu, "レイアウトを読込み...", FILE_LOAD);
		/** デフォルトのレイアウトを復帰 */
		this.addItem(menu, "レイアウトを復帰", FILE_LOAD_DEFAULT);

		this.add(menu);
		return menu;
	}

	/*********************************************
	 * Help メニューを作成します。
	 * バージョン
	 * ----------------------
	 * なびGateを開く(開発者用)
	 */
	private JMenu initHelpMenu() {
		final JMenu menu = new JMenu("ヘルプ");
		/** バージョン */
		this.addItem(menu, "バージョン", "jp.gt.showVersion()");
		menu.addSeparator();
		/** なびゲートを開く（開発者用） */
		this.addItem(menu, "なびGateを開く(開発者用)", "jp.brisarex.navigate.show();");
		this.add(menu);
		return menu;
	}

	/*********************************************
	 * op メニューを作成します。
	 */
	private JMenu initOperationMenu() {
		final JMenu menu = new JMenu("操作");
		this.add(menu);
		return menu;
	}

	/*********************************************
	 * Edit メニューを作成します。
	 */
	private JMenu initEditMenu() {
		final JMenu menu = new JMenu("編集");
		this.add(menu);
		return menu;
	}

	/*********************************************
	 * View メニューを作成します。
	 * [表示/非表示]
	 * [ウインドウバー...]
	 *   ├上
	 *   ├右
	 *   ├下
	 *   └左
	 *****************************************/
	private JMenu initViewMenu() {
		final JMenu menu = new JMenu("ビュー");
		this.viewList = new JMenu("表示/非表示");
		menu.add(this.viewList);
		this.windowBarList = new JMenu("ウインドウバー...");
		// Each direction becomes the tail of the command, for example "windowbar UP", and
		// actionPerformed later passes it on as the first script argument. The boxes start
		// unchecked.
		this.addWindowBarItem("UP", "上");
		this.addWindowBarItem("RIGHT", "右");
		this.addWindowBarItem("DOWN", "下");
		this.addWindowBarItem("LEFT", "左");
		menu.add(this.windowBarList);
		this.add(menu);
		return menu;
	}

	/**
	 * 操作メニューを追加します。
	 */
	public void addOperationMenuItem(final JMenuItem item) {
		this.operationMenu.add(item);
		// Called after each change so the menu lays out its changed contents again.
		this.operationMenu.validate();
	}

	/**
	 * 操作メニューを削除します。
	 */
	public void removeOperationMenuItem(final JMenuItem item) {
		this.operationMenu.remove(item);
		this.operationMenu.validate();
	}

	/**
	 * 表示項目を追加します。
	 */
	public void addViewItem(final String id, final String title) {
		// Starts checked, matching a view that is shown. For id "log" the command is "view log",
		// from which doViewMenuCommand recovers "log".
		final JMenuItem item = new JCheckBoxMenuItem(title, true);
		item.setActionCommand(new StringBuffer(MENU_PREFIX_VIEW).append(id).toString());
		item.addActionListener(this);
		this.viewList.add(item);
	}

	/**
	 * ウィンドウバー項目を追加します。
	 */
	public void addWindowBarItem(final String direction, final String title) {
		final JMenuItem item = new JCheckBoxMenuItem(title, false);
		item.setActionCommand(new StringBuffer(MENU_PREFIX_WINDOWBAR).append(direction).toString());
		item.addActionListener(this);
		this.windowBarList.add(item);
	}

	/**
	 * 表示項目を削除します。
	 */
	public void removeViewItem(final String id) {
		System.out.println("ビューメニューのアイテムをチェック");
		for (int i = 0; i < this.viewList.getItemCount(); i++) {
			final JMenuItem item = this.viewList.getItem(i);
			System.out.println(item.getActionCommand());
			// The match is on the full rebuilt command, so the id must equal exactly the one given
			// to addViewItem.
			if ((item != null) && item.getActionCommand().equals(new StringBuffer(MENU_PREFIX_VIEW).append(id).toString())) {
				this.viewList.remove(item);
			}
		}
	}

	/**
	 * メニューアイテムを追加します。
	 * @param parent 親となるメニュー
	 * @param msg メッセージ
	 * @param cmd コマンド文字列
	 */
	private void addItem(final JMenu parent, final String msg, final String cmd) {
		final JMenuItem item = new JMenuItem(msg);
		item.setActionCommand(cmd);
		item.addActionListener(this);
		parent.add(item);
	}

	private JDockingFrame getFrame() {
		// Returns null whenever the root pane's parent is not a JDockingFrame.
		if (!(getRootPane().getParent() instanceof JDockingFrame)) { return null; }
		return (JDockingFrame) getRootPane().getParent();

	}

	/**
	 * メニューリスナイベント
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// Prefixes are tested in order: file, edit, view, window bar, then everything else as
		// script text.
		final String cmd = e.getActionCommand();
		// 空の場合は処理しない
		if (cmd == null) { return; }
		// ファイルメニューコマンドの場合
		if (cmd.startsWith(MENU_PREFIX_FILE)) {
			this.doFileMenuCommand(cmd);
		// 編集メニューコマンドの場合
		} else if (cmd.startsWith(MENU_PREFIX_EDIT)) {
			this.doEditMenuCommand(cmd);
			// 表示/非表示メニューコマンドの場合
		} else if (cmd.startsWith(MENU_PREFIX_VIEW)) {
			this.doViewMenuCommand(cmd);
		} else if (cmd.startsWith(MENU_PREFIX_WINDOWBAR)) {
			// Only window-bar items carry this prefix, and all of them are JCheckBoxMenuItem, so
			// the cast holds for them. isSelected already holds the state after the click: a click
			// that checks "LEFT" runs jp.gt.setWindowBarEnabled('LEFT',true).
			final JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
			final boolean chk = item.isSelected();
			UnitBaseCtrl.JpCommandRunning(new StringBuffer("jp.gt.setWindowBarEnabled('")
					.append(cmd.substring(MENU_PREFIX_WINDOWBAR.length())).append("',")
					.append(chk)
					.append(")").toString());
		} else {
			// Runs the help items and any other item whose command has no known prefix.
			UnitBaseCtrl.JpCommandRunning(cmd);

		}
	}

	private void doEditMenuCommand(final String cmd) {

	}

	/**************************************************
	 * ビューの表示/非表示を切り替えます。
	 * 非表示にする場合は画面外へ切り離してダイアログを隠し、
	 * 隠れているダイアログは再びドッキングします。
	 **************************************************/
	private void doViewMenuCommand(final String cmd) {
		final JDockingFrame frm = (JDockingFrame) getRootPane().getParent();
		System.out.println(cmd);
		// The id is the command with "view " cut off. An id that is not in the view map does
		// nothing.
		if (frm.getViewMap().getView(cmd.substring(MENU_PREFIX_VIEW.length())) != null) {

			final View view = frm.getViewMap().getView(cmd.substring(MENU_PREFIX_VIEW.length()));
			// A view that is undocked and whose dialog is hidden is docked again. A view that is
			// undocked but visible is left as it is. A docked view is undocked to (-1000, 0), off
			// screen, and its dialog is then hidden.
			if (view.isUndocked()) {
				final JDialog dialog = (JDialog) view.getRootPane().getParent();
				if (!dialog.isVisible()) { view.dock(); }
			} else {
				view.undock(new Point(-1000, 0));
				final JDialog dialog = (JDialog) view.getRootPane().getParent();
				dialog.setVisible(false);
			}
		}
	}

	private void doFileMenuCommand(final String cmd) {
		// Each branch matches a whole command exactly, so a command that has the file prefix but
		// is not listed here does nothing.
		if (FILE_SAVE_DEFAULT.equals(cmd)) {
			// 現在のレイアウトを保存
			this.getFrame().write(DEFAULT_FILE);
		} else if (FILE_SAVE.equals(cmd)) {
			// 別名で保存
			final JDockingFrame frm = this.getFrame();
			// Any result other than cancel goes ahead, including the error result of the dialog.
			if (this.chooser.showSaveDialog(this.getParent()) != JFileChooser.CANCEL_OPTION) {
				final File file = this.chooser.getSelectedFile();
				// There are three cases. A file that is readable but not writable shows an error.
				// A file that is both readable and writable asks before overwriting. Any other
				// file, most often one that does not yet exist, is written at once.
				if (file.canRead() && !file.canWrite()) {
					JOptionPane.showMessageDialog(frm,
												  "選択されたファイルは書き込み出来ません。",
												  "書き込みエラー",
												  JOptionPane.ERROR_MESSAGE);
				} else if (file.canRead() && file.canWrite()) {
					final String[] message = {
												"指定されたファイルはすでに存在します。",
												"上書きして保存しますか？"
					};
					if (JOptionPane.showConfirmDialog(frm,
													  message,
													  "上書き確認",
													  JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
						frm.write(file);
					}
				} else {
					frm.write(file);
				}
			}
		} else if (FILE_LOAD_DEFAULT.equals(cmd)) {
			// 現在のレイアウトを復帰
			this.getFrame().read(DEFAULT_FILE);
		} else if (FILE_LOAD.equals(cmd)) {
			// レイアウトを読込み
			final JDockingFrame frm = this.getFrame();
			if (this.chooser.showOpenDialog(this.getParent()) != JFileChooser.CANCEL_OPTION) {
				final File file = this.chooser.getSelectedFile();
				// For an unreadable file, the default layout is restored first and then the error
				// message is shown.
				if (!file.canRead()) {
					frm.read(DEFAULT_FILE);
					JOptionPane.showMessageDialog(frm,
												  "選択されたファイルからは読み込み出来ません。",
												  "読み込みエラー",
												  JOptionPane.ERROR_MESSAGE);
				} else {
					frm.read(file);
				}
			}
		}
	}

}
