/*
 * Runs file-sharing jobs F1 to F6 across two workspaces. A second process started by Peer in fs-a
 * publishes that folder, and the workspace in this process connects to it through the connect
 * dialog and its remote tree. The jobs run in method-name order and build on each other: F1 leaves
 * sharing on, F3 opens the share view that F4 to F6 read, and F6 closes it and stops sharing.
 * start creates the shared files and clears the files earlier runs left behind.
 */
package jp.eldetor.file;

import static jp.brisarex.Gui.*;
import static jp.eldetor.docking.Workspace.*;
import static jp.eldetor.swing.JFileViewTreeTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import jp.brisarex.Peer;
import jp.eldetor.docking.Workspace;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * 公開する側のP2をPeerで自分の作業フォルダ（fs-a）から起動し、このプロセスのP2から接続してジョブF1〜F6を画面から行う
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class FileSharingIT {
	static final File share = new File("fs-a").getAbsoluteFile();
	/**
	 * Row text of the 70000-byte file in the remote tree, with the size and spaces the tree adds.
	 */
	static final String BIG = "big.bin 70000byte　　";
	static Peer.Proc sharer;

	@BeforeAll
	static void start() throws Exception {
		write(new File(share, "top.txt"), 10);
		write(new File(share, "sub/mid.txt"), 300);
		write(new File(share, "sub/deep/big.bin"), 70000);
		// later.txt must not exist until F6 writes it, and the F2 and F5 targets are cleared so
		// each move or copy is new.
		new File(share, "sub/later.txt").delete();
		new File("f2dir/f2new.txt").delete();
		new File("f2dir/f2to/f2new.txt").delete();
		new File("f2dir/f2to").mkdirs();
		new File("f5in/big.bin").delete();
		new File("f5in").mkdirs();
		Workspace.start();
		sharer = new Peer.Proc("jp.eldetor.docking.Main", share);
	}

	@AfterAll
	static void stop() {
		sharer.kill();
	}

	static void write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) b[i] = (byte) i;
		Files.write(f.toPath(), b);
	}

	static boolean same(File a, File b) {
		try {
			// mismatch returns -1 only for identical contents. A missing file throws and counts as
			// different, so a wait on same keeps going.
			return Files.mismatch(a.toPath(), b.toPath()) == -1;
		} catch (Exception e) {
			return false;
		}
	}

	/** 接続ダイアログの文字欄（接続名・ホスト・ポート） */
	static List<JTextField> fields() {
		List<JTextField> f = new ArrayList<>();
		// The predicate stores each text field it is shown and answers false, so find visits every
		// field and the list keeps visit order: name, host, port.
		find(window("サーバに接続する"), JTextField.class, t -> !f.add(t));
		return f;
	}

	/** 開いている接続ダイアログに接続名・ホスト・ポートを入れて接続を押す */
	static void connect(String... values) {
		List<JTextField> f = fields();
		onEdt(() -> {
			for (int i = 0; i < values.length; i++) f.get(i).setText(values[i]);
		});
		click(window("サーバに接続する"), "接続");
	}

	static RemoteFileViewTree remote() {
		// The share view's id is FILE_ plus the connection name; null is returned until the view
		// and its tree exist.
		return waitFor("リモートのツリー", () -> view("FILE_share") == null ? null : find(view("FILE_share"), RemoteFileViewTree.class, t -> true));
	}

	/** 全部開いたツリーの行を「親/子」の形で */
	static List<String> paths(JTree tree) {
		List<String> l = new ArrayList<>();
		onEdt(() -> {
			// getRowCount is read again on each pass, so rows added by expanding a folder are
			// expanded in turn.
			for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
			for (int i = 0; i < tree.getRowCount(); i++) {
				StringBuilder sb = new StringBuilder();
				for (Object o : tree.getPathForRow(i).getPath()) sb.append(sb.length() > 0 ? "/" : "").append(o);
				l.add(sb.toString());
			}
		});
		return l;
	}

	static void press(Point p, int button, int times) throws Exception {
		// Robot clicks on the real screen at the given point, so the window under it must be in
		// front; BUTTON3 is the right button.
		Robot robot = new Robot();
		robot.mouseMove(p.x, p.y);
		for (int i = 0; i < times; i++) {
			robot.mousePress(button);
			robot.mouseRelease(button);
		}
	}

	/** 行を右クリックしてポップアップの項目を選ぶ */
	static void popup(JTree tree, String row, String item) throws Exception {
		press(waitFor(row, () -> row(tree, row)), InputEvent.BUTTON3_DOWN_MASK, 1);
		menu(item, true);
	}

	@Test
	void f1_sharingStartsAndStopsFromTheMenu() throws Exception {
		sharer.call("menu ファイルを公開する");
		waitFor("公開", () -> listening(5555) && listening(5556));
		// Publishing also runs UPnP port mappings for both ports, as the sharer's output shows.
		assertTrue(sharer.output().contains("jp.gt.upnp.addPortMapping(5555,true,'FileUnitPI');"));
		assertTrue(sharer.output().contains("jp.gt.upnp.addPortMapping(5556,true,'FileUnitDTP');"));
		sharer.call("menu ファイル公開を中止する");
		waitFor("中止", () -> !listening(5555) && !listening(5556));
		// Sharing is turned on again for the later jobs.
		sharer.call("menu ファイルを公開する");
		waitFor("再公開", () -> listening(5555));
	}

	@Test
	void f2_sharedViewShowsTheFolderRefreshesAndMovesADrop() throws Exception {
		// 後から開いた公開側のP2の窓が同じ所に重なるので、マウスで操作する前にこちらを前に出す
		onEdt(frame::toFront);
		assertEquals("共有ファイル", view("FILES").getTitle());
		SharedFileViewTree files = find(view("FILES"), SharedFileViewTree.class, t -> true);
		assertEquals("target", files.getModel().getRoot().toString());
		// 3秒ごとの再読込みで加わったファイルをフォルダへドラッグする。再読込みはツリーをイベントスレッドで変える
		AtomicBoolean offEdt = new AtomicBoolean();
		files.getModel().addTreeModelListener(new TreeModelListener() {
			// Marks any node insertion that arrives off the event thread.
			public void treeNodesInserted(TreeModelEvent e) { if (!SwingUtilities.isEventDispatchThread()) offEdt.set(true); }
			public void treeNodesChanged(TreeModelEvent e) { }
			public void treeNodesRemoved(TreeModelEvent e) { }
			public void treeStructureChanged(TreeModelEvent e) { }
		});
		new File("f2dir/f2new.txt").createNewFile();
		drag(files, "f2new.txt", "f2to");
		waitFor("移動", () -> new File("f2dir/f2to/f2new.txt").isFile());
		// The flag would be set if a refresh had changed the tree outside the event thread.
		assertFalse(offEdt.get());
	}

	@Test
	void f3_connectionDialogRefusesWrongInputAndOpensTheRemoteView() {
		menu("操作", "ファイル共有", "サーバに接続する");
		Window none = window("サーバに接続する");
		assertEquals("5555", fields().get(2).getText());
		connect("share", "127.0.0.1", "abc");
		// A non-numeric port and, next, an empty connection name are each refused with a warning.
		assertTrue(answer("Warning", "OK").contains("ポートは数値です"));
		connect("", "127.0.0.1", "5555");
		assertTrue(answer("Warning", "OK").contains("接続情報が未入力です"));
		// 誰も公開していないポートへの接続は、ビューを閉じて名前を空ける
		connect("share", "127.0.0.1", "5999");
		waitFor("閉じる", () -> !none.isShowing() && view("FILE_share") == null);
		menu("操作", "ファイル共有", "サーバに接続する");
		Window dialog = window("サーバに接続する");
		connect("share", "127.0.0.1", "5555");
		waitFor("ビュー", () -> view("FILE_share") != null && !dialog.isShowing());
		assertEquals("share", view("FILE_share").getTitle());
		RemoteFileViewTree tree = remote();
		menu("操作", "ファイル共有", "サーバに接続する");
		// Only name and host are filled, so the port keeps 5555 and the same share is asked for
		// again; the open view and its tree must stay.
		connect("share", "127.0.0.1");
		waitFor("断る", () -> log().contains("すでに接続されています。"));
		assertSame(tree, remote());
	}

	@Test
	void f4_remoteTreeShowsNestedFoldersAndFileSizes() {
		// Six rows are the root plus the five expected entries; fewer means the listing is still
		// arriving.
		List<String> l = waitFor("一覧", () -> paths(remote()).size() >= 6 ? paths(remote()) : null);
		assertTrue(l.containsAll(List.of("fs-a/top.txt 10byte　　", "fs-a/sub", "fs-a/sub/mid.txt 300byte　　",
				"fs-a/sub/deep", "fs-a/sub/deep/" + BIG)), l.toString());
	}

	@Test
	void f5_doubleClickedFileIsCachedAndKeptByADrop() throws Exception {
		RemoteFileViewTree tree = remote();
		press(waitFor(BIG, () -> row(tree, BIG)), InputEvent.BUTTON1_DOWN_MASK, 2);
		Object node = waitFor("選択", () -> tree.getSelectionPath()).getLastPathComponent();
		assertEquals(BIG, node.toString());
		// 受信中は進み具合のバーになり、受け終わると行の絵がキャッシュ済みのものに変わる
		waitFor("キャッシュ", () -> tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, true, 0, false) instanceof JLabel l
				&& l.getIcon() == RemoteFileTreeCellRenderer.cached);
		SharedFileViewTree files = find(view("FILES"), SharedFileViewTree.class, t -> true);
		File kept = new File("f5in/big.bin");
		File original = new File(share, "sub/deep/big.bin");
		// The first drop creates the copy, which is then cut to one byte. The second drop needs an
		// overwrite answer and must restore the full content.
		for (int i = 0; i < 2; i++) {
			drag(waitFor(BIG, () -> row(tree, BIG)), waitFor("f5in", () -> row(files, "f5in")));
			// The Yes button's text is taken from the look and feel, so the answer matches it in
			// any locale.
			if (i == 1) assertTrue(answer("上書き確認", UIManager.getString("OptionPane.yesButtonText")).contains("すでに存在します"));
			waitFor("保存", () -> same(kept, original));
			if (i == 0) Files.write(kept.toPath(), new byte[1]);
		}
	}

	@Test
	void f6_popupRelistsAndEndsTheConnection() throws Exception {
		RemoteFileViewTree tree = remote();
		write(new File(share, "sub/later.txt"), 5);
		popup(tree, "fs-a", "情報を更新");
		// Relisting from the root row must pick up the file written after the first listing.
		waitFor("再一覧", () -> paths(tree).contains("fs-a/sub/later.txt 5byte　　"));
		popup(tree, "fs-a", "共有を終了");
		waitFor("終了", () -> view("FILE_share") == null);
		// Sharing is stopped last, so the sharer holds no port when the process is killed.
		sharer.call("menu ファイル公開を中止する");
		waitFor("中止", () -> !listening(5555));
	}
}
