/*
 * Shows a folder in a JFileViewTree inside a frame. It checks that new files appear after an
 * explicit reload and after the periodic one, that the periodic reload changes the model on the
 * event thread, and that dragging a file onto a folder row moves it on disk. row and drag are
 * public so other code can locate and drag tree rows.
 */
package jp.eldetor.swing;

import static jp.brisarex.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import jp.brisarex.Gui;

import org.junit.jupiter.api.Test;

/**
 * L2：フォルダのツリーを表示し、再読込みで増えたファイルを加え、ドラッグでファイルを移す
 */
public class JFileViewTreeTest {

	/** 行の名前の左寄りの画面上の位置（行が見えるまでスクロールする） */
	public static Point row(JTree tree, String name) {
		// The first loop expands every row, and because getRowCount is read again on each pass,
		// newly shown children get expanded too. The result is the screen point of the last row
		// whose node text equals name, or null; x is at most 30 pixels into the row, so wide rows
		// are grabbed near the start of the name.
		Point[] p = new Point[1];
		onEdt(() -> {
			for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
			for (int i = 0; i < tree.getRowCount(); i++) {
				if (tree.getPathForRow(i).getLastPathComponent().toString().equals(name)) {
					tree.scrollRowToVisible(i);
					Rectangle r = tree.getRowBounds(i);
					Point s = tree.getLocationOnScreen();
					p[0] = new Point(s.x + r.x + Math.min(r.width / 2, 30), s.y + r.y + r.height / 2);
				}
			}
		});
		return p[0];
	}

	/** マウスで行から行へドラッグする */
	public static void drag(JTree tree, String from, String to) throws Exception {
		// Waiting for both rows first makes sure both exist before any drag.
		waitFor(from, () -> row(tree, from));
		Point b = waitFor(to, () -> row(tree, to));
		// 行き先へのスクロールで元の行がずれることがあるので、元を求め直す
		Gui.drag(row(tree, from), b);
	}

	@Test
	void showsTheFolderReloadsAndMovesByDrag() throws Exception {
		File dir = new File("lv").getAbsoluteFile();
		new File(dir, "sub").mkdirs();
		new File(dir, "a.txt").createNewFile();
		new File(dir, "sub/b.txt").createNewFile();
		// c.txt and d.txt are removed first so they only appear once the reloads find them.
		new File(dir, "c.txt").delete();
		new File(dir, "d.txt").delete();
		JFileViewTree tree = new JFileViewTree(dir);
		JFrame frame = new JFrame();
		onEdt(() -> {
			frame.add(new JScrollPane(tree));
			frame.setBounds(0, 0, 300, 300);
			frame.setVisible(true);
		});
		assertNotNull(waitFor("b.txt", () -> row(tree, "b.txt")));
		new File(dir, "c.txt").createNewFile();
		onEdt(tree::reload);
		assertNotNull(waitFor("c.txt", () -> row(tree, "c.txt")));
		// 3秒ごとの再読込みもモデルをイベントスレッドで変える
		List<Boolean> edt = new CopyOnWriteArrayList<>();
		tree.getModel().addTreeModelListener(new TreeModelListener() {
			public void treeNodesInserted(TreeModelEvent e) { edt.add(SwingUtilities.isEventDispatchThread()); }
			public void treeNodesChanged(TreeModelEvent e) { }
			public void treeNodesRemoved(TreeModelEvent e) { }
			public void treeStructureChanged(TreeModelEvent e) { }
		});
		new File(dir, "d.txt").createNewFile();
		assertNotNull(waitFor("d.txt", () -> row(tree, "d.txt")));
		// The periodic reload that found d.txt fired exactly one insertion event, and it fired it
		// on the event thread.
		assertEquals(List.of(true), edt);
		drag(tree, "a.txt", "sub");
		waitFor("移動", () -> new File(dir, "sub/a.txt").isFile());
		assertFalse(new File(dir, "a.txt").exists());
		frame.dispose();
	}
}
