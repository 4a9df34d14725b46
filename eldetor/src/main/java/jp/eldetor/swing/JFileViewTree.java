/*
 * Shows a directory tree as a Swing JTree in which every node holds a File. The tree is built
 * recursively from the file system when it is constructed, and a repeating daemon timer brings it
 * back in line by calling reload. Drag and drop moves files: a drag starts from the current
 * selection, the drop target accepts only over a directory node, and files are moved with
 * File.renameTo. After a move the affected parent nodes are re-listed through reloadNode, which
 * compares each node's children with the directory listing, removes vanished entries and inserts
 * new ones. Timer-driven model changes are handed to the event thread.
 */
package jp.eldetor.swing;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class JFileViewTree extends JTree {
	private DragSource ds;
	private Timer timer;
	private static final long serialVersionUID = 1561019356555339706L;
	public JFileViewTree() {
		// The default root is the current directory, whose own name is ".", so getName is
		// overridden to show the last segment of user.dir instead; for example, user.dir
		// "/work/proj" yields "proj".
		this(new File(".") {
			String userDir = System.getProperty("user.dir");
			public String getName() {
				return userDir.substring(userDir.lastIndexOf(File.separator) + File.separator.length());
			}
		});
	}
	public JFileViewTree(File file) {
		// The whole subtree is read from disk before the component exists; createNodes must be
		// static because it runs inside the super call.
		super(createNodes(new FileNode(file)));

		// One handler object is the gesture listener, drag source listener, motion listener and
		// drop target listener, so a drag inside this tree is handled on both the source and the
		// target side.
		FileDnDHandler dnd = new FileDnDHandler();
		ds = new DragSource();
		ds.addDragSourceMotionListener(dnd);
		// Only ACTION_MOVE is offered for drags started here.
		ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, dnd);
		new DropTarget(this, dnd);
		// Daemon timer, so it never keeps the JVM alive on its own. The first reload runs after
		// 3000 ms, then one every 3000 ms, handed from the timer's thread to the event thread.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// ツリーモデルの変更はイベントスレッドで行う
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						reload();
					}
				});
			}
		}, 3000, 3000);
	}
	/** 全ツリーを更新する．*/
	public void reload() {
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		// With recursive true, reloadNode never calls model.reload, so the view is updated only
		// through the per-node remove and insert events.
		reloadNode((FileNode)model.getRoot(), true);
	}
	/** 全ツリーの更新間隔をセットする．*/
	public void setReloadRate(long ms) {
		// The current timer is cancelled on every call, so a value of zero or less leaves the tree
		// with no periodic reload at all.
		timer.cancel();
		if (ms > 0) {
			// キャンセル済みのタイマーは再利用できないので作り直す
			timer = new Timer(true);
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					// ツリーモデルの変更はイベントスレッドで行う
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							reload();
						}
					});
				}
			}, ms, ms);
		}
	}
	/** 指定したノード以下のツリーを更新する．<br>
	 * 例） reloadNode(node, true)とノードを指定すると，そのノード以下の
	 * ツリーが更新される．
	 * @param node 更新したいノード
	 * @param recursive trueなら全ノードの更新，falseなら子ノードのみの更新．
	 * */
	public void reloadNode(FileNode node, boolean recursive) {
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		if (node.getAllowsChildren()) {
			//ファイルの配列とノードの配列を用意
			//ファイルに消失したノードを削除
			//ノードに追加されたファイルを追加
			File[] childFiles = node.getFile().listFiles();
			// 読めない，または消えたディレクトリは中身が無いものとする
			if (childFiles == null) {
				childFiles = new File[0];
			}
			// Children are copied into an array first because removeNodeFromParent shifts child
			// indices while the loop runs.
			FileNode[] childNodes = new FileNode[node.getChildCount()];
			for (int i = 0; i < childNodes.length; i++) {
				childNodes[i] = (FileNode)node.getChildAt(i);
			}
			for (int i = 0; i < childNodes.length; i++) {
				//ノードに追加もしくは削除されたファイルを探す ファイル配列から見つける
				if (recursive) {
					// Each existing child is refreshed before its own presence is checked, so a
					// child that is removed a moment later may already have been re-listed.
					reloadNode(childNodes[i], recursive);
				}
				int j = 0;
				// Linear search by File.equals, so matching one directory costs children times
				// entries comparisons.
				while (j < childFiles.length && !childNodes[i].getFile().equals(childFiles[j])) {
					j++;
				}
				if (j >= childFiles.length) {
					model.removeNodeFromParent(childNodes[i]);
				}
			}
			for (int i = 0; i < childFiles.length; i++) {
				//ノードに追加もしくは削除されたファイルを探す ノード配列から見つける
				int j = 0;
				while (j < childNodes.length && !childNodes[j].getFile().equals(childFiles[i])) {
					j++;
				}
				if (j >= childNodes.length) {
					FileNode child = new FileNode(childFiles[i]);
					// New entries always go in at index 0, so they appear at the top, in reverse
					// listing order and unsorted.
					model.insertNodeInto(child, node, 0);
				}
			}
		}
		// Only a non-recursive call tells listeners that the whole structure from the root has
		// changed.
		if (!recursive) {
			model.reload();
		}
	}
	/** ディレクトリをセットする */
	public void setDirectry(File dir) {
		// A non-directory argument is ignored and the current tree stays.
		if (dir.isDirectory()) {
			DefaultTreeModel model = (DefaultTreeModel)getModel();
			model.setRoot(createNodes(new FileNode(dir)));
			model.reload();
		}
	}
	/** ノードを再帰的に生成 */
	private static FileNode createNodes(FileNode tree) {
		File file = tree.getFile();
		// Plain files stay leaves, and a directory whose listFiles returns null gets no children.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// 読めないディレクトリは中身が無いものとする
			for (int i = 0; files != null && i < files.length; i++) {
				FileNode subtree = new FileNode(files[i]);
				subtree = createNodes(subtree);
				tree.add(subtree);
			}
			return tree;
		} else {
			return tree;
		}
	}
	/** ポイントの位置にあるファイルを取得 */
	public File getFile(Point pos) {
		// A point over no row gives a null path, so the call throws and null is returned; any
		// other exception, such as a failed cast, also gives null.
		try {
			TreePath path = this.getPathForLocation(pos.x, pos.y);
			return ((FileNode)path.getLastPathComponent()).getFile();
		} catch (Exception e) {
		}
		return null;
	}
	/** ポイントの位置にあるファイルノードを取得 */
	public FileNode getNode(Point pos) {
		try {
			TreePath path = this.getPathForLocation(pos.x, pos.y);
			return (FileNode)path.getLastPathComponent();
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Depth-first search from node for the first node whose File equals file, returning null if
	 * there is none; because File.equals is used, the same path written differently does not
	 * match.
	 */
	private FileNode serchNode(FileNode node, File file) {
		DefaultTreeModel model = (DefaultTreeModel)this.getModel();
		if (node.getFile().equals(file)) {
			return node;
		} else {
			for (int i = 0; i < model.getChildCount(node); i++) {
				FileNode child = (FileNode)model.getChild(node, i);
				FileNode find = serchNode(child, file);
				if (find != null) {
					return find;
				}
			}
		}
		return null;
	}
	
	/** ファイル位置にあるノードを取得 */
	public FileNode getNode(File file) {
		try {
			// The search always starts at the model root.
			return serchNode((FileNode)this.getModel().getRoot(), file);
		} catch (Exception e) {
		}
		return null;
	}
	/** 選択されているファイルの配列を返す */
	public File[] getSelectedFiles() {
		TreeSelectionModel model = this.getSelectionModel();
		TreePath[] path = model.getSelectionPaths();
		// 何も選択されていなければ空の配列を返す
		if (path == null) {
			return new File[0];
		}
		File[] files = new File[path.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = ((FileNode)path[i].getLastPathComponent()).getFile();
		}
		return files;
	}
	/**
	 * Carries the dragged files as a javaFileListFlavor list, together with the tree node found
	 * for each file at drag start, index by index, so the source side can move them later.
	 */
	private class FileTransferable implements Transferable {
		private List fileList = new ArrayList();
		private List nodeList = new ArrayList();
		public FileTransferable(File[] files) {
			for (int i = 0; i < files.length; i++) {
				fileList.add(files[i]);
				// The node is looked up once, here, and is null when the file is not in the tree.
				nodeList.add(getNode(files[i]));
			}
		}
		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavor = new DataFlavor[1];
			flavor[0] = DataFlavor.javaFileListFlavor;
			return flavor;
		}
		public boolean isDataFlavorSupported(DataFlavor df) {
			return DataFlavor.javaFileListFlavor.equals(df);
		}
		public Object getTransferData(DataFlavor df)
			throws UnsupportedFlavorException, IOException
		{
			if (!isDataFlavorSupported(df)) {
				throw(new UnsupportedFlavorException(df));
			}
			return fileList;
		}
		public JFileViewTree getTree() {
			return JFileViewTree.this;
		}
		/**
		 * Renames file i into parent and then refreshes the target node and the old parent node
		 * non-recursively; a null or non-directory target triggers only a full reload.
		 */
		public void move(int i, File parent) {
			FileNode node = (FileNode)nodeList.get(i);
			File f = getFile(i);
			if (parent == null || !parent.isDirectory()) {
				reload();
				return;
			}
			FileNode parentNode = getNode(parent);
			// Moving onto the directory that already holds the node does nothing, nor does moving the
			// root.
			if (node.getParent() != null && !node.getParent().equals(parentNode)) {
				File to = new File(parent, f.getName());
				FileNode oldParentNode = (FileNode)node.getParent();
				// The reloads that follow show whatever the file system holds afterwards.
				f.renameTo(to);
				// 移動先がツリーに無ければツリー全体を更新する
				if (parentNode == null) {
					reload();
				} else {
					reloadNode(parentNode, false);
				}
				// Refreshing the old parent makes the moved entry disappear from its former place.
				reloadNode(oldParentNode, false);
			}
		}
		public File getFile(int i) {
			return (File)fileList.get(i);
		}
		public int size() {
			return fileList.size();
		}
	}
	private class FileDnDHandler implements DragGestureListener, DragSourceListener, DragSourceMotionListener, DropTargetListener {
		FileDnDHandler() {
			super();
		}

		@Override
		public void dragGestureRecognized(DragGestureEvent e) {
			File[] files = getSelectedFiles();
			// The drag always carries the whole current selection, whichever row the gesture began
			// on, and this handler receives the source events.
			ds.startDrag(e, DragSource.DefaultMoveDrop, new FileTransferable(files), this, ds.getFlavorMap());
		}
		
		public void dragEnter(DragSourceDragEvent e) {
		}

		public void dragOver(DragSourceDragEvent e) {

		}

		/**
		 * Prints the name of the new action for NONE, COPY, COPY_OR_MOVE and LINK; ACTION_MOVE
		 * prints nothing.
		 */
		public void dropActionChanged(DragSourceDragEvent e) {
			int action = e.getDropAction();
			switch (action) {
			case DnDConstants.ACTION_NONE:
				System.out.println("ACTION_NONE");
				break;
			case DnDConstants.ACTION_COPY:
				System.out.println("ACTION_COPY");
				break;
			case DnDConstants.ACTION_COPY_OR_MOVE:
				System.out.println("ACTION_COPY_OR_MOVE");
				break;
			case DnDConstants.ACTION_LINK:
				System.out.println("ACTION_LINK");
				break;
			}
		}

		public void dragExit(DragSourceEvent e) {
		}

		/**
		 * On the source side, converts the drop point from screen coordinates to tree coordinates
		 * and calls move for each dragged file.
		 */
		public void dragDropEnd(DragSourceDropEvent dsde) {
			DataFlavor flavor = getFlavorJavaFileListType(dsde);
			if (flavor == null) {
				return;
			}
			try {
				FileTransferable ft = (FileTransferable)dsde.getDragSourceContext().getTransferable();
				// getLocationOnScreen throws when the tree is not showing, and the catch below
				// prints that.
				Point c = JFileViewTree.this.getLocationOnScreen();
				Point e = dsde.getLocation();
				// For example, a tree at screen (100, 200) and a drop at (150, 260) give the tree
				// point (50, 60).
				Point pos = new Point(e.x - c.x, e.y - c.y);
				File f = getFile(pos);
				for (int i = 0; i < ft.size(); i++) {
					ft.move(i, f);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * There are two overloads because source and target events reach the Transferable
		 * differently; each returns the first file-list flavor, or null.
		 */
		private DataFlavor getFlavorJavaFileListType(DragSourceEvent dse) {
			DataFlavor[] df = dse.getDragSourceContext().getTransferable().getTransferDataFlavors();
			for (int i = 0; i < df.length; i++) {
				if (df[i].isFlavorJavaFileListType()) {
					return df[i];
				}
			}
			return null;
		}
		private DataFlavor getFlavorJavaFileListType(DropTargetDropEvent dte) {
			DataFlavor[] df = dte.getTransferable().getTransferDataFlavors();
			for (int i = 0; i < df.length; i++) {
				if (df[i].isFlavorJavaFileListType()) {
					return df[i];
				}
			}
			return null;
		}
		public void dragMouseMoved(DragSourceDragEvent e) {
			if (getFlavorJavaFileListType(e) == null) return;
			// Same screen-to-tree conversion as in dragDropEnd, used to pick a cursor while the
			// pointer moves.
			Point p = new Point(e.getLocation().x - getLocationOnScreen().x, e.getLocation().y - getLocationOnScreen().y);
			File f = getFile(p);
			if (contains(p)) {
				if (f != null && f.isDirectory()) {
					e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
				} else {
					e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
				}
			} else {
				// A null cursor outside the tree hands the cursor back to the default drag
				// behaviour.
				e.getDragSourceContext().setCursor(null);
			}
		}

		@Override
		public void dragEnter(DropTargetDragEvent e) {
		}

		@Override
		public void dragOver(DropTargetDragEvent e) {
			// A drop target event gives its location already in the tree's own coordinates, so no
			// conversion is needed.
			Point p = e.getLocation();
			if (contains(p)) {
				File f = getFile(p);
				if (f != null && f.isDirectory()) {
					e.acceptDrag(e.getDropAction());
				} else {
					e.rejectDrag();
				}
			} else {
				e.rejectDrag();
			}
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent e) {
		}

		@Override
		public void dragExit(DropTargetEvent e) {
		}

		@Override
		public void drop(DropTargetDropEvent dtde) {
			boolean blnSuccess = false;
			try {
				Transferable trans = dtde.getTransferable();
				// The directory and its node both come from the row under the drop point.
				File parent = getFile(dtde.getLocation());
				FileNode node = getNode(dtde.getLocation());
				if (parent != null && parent.isDirectory()) {
					dtde.acceptDrop(dtde.getDropAction());
					DataFlavor flavor = getFlavorJavaFileListType(dtde);
					if (flavor != null) {
						blnSuccess = true;
						// For a drag that started in this tree, this is the FileTransferable's
						// list of files.
						List list = (List)trans.getTransferData(flavor);
						for (int j = 0; j < list.size(); j++) {
							File source = (File)list.get(j);
							if (parent != null && parent.isDirectory()) {
								File dest = new File(parent, source.getName());
								// Files from any source offering a file list are moved by rename
								// into the directory under the pointer; one that cannot be moved
								// makes the drop fail.
								if (!source.renameTo(dest)) {
									blnSuccess = false;
								}
							}
						}
					}
				}
				// Re-lists the drop directory's node so the moved files show up under it.
				reloadNode(node, false);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (UnsupportedFlavorException ufe) {
				ufe.printStackTrace();
			}
			finally {
				// Always reports completion, even after an exception, so the drag source is not
				// left waiting; success only when every file was moved.
				dtde.dropComplete(blnSuccess);
			}
		}
		
	}
	/**
	 * Tree node whose user object is a File; its label is the file name, and whether it may have
	 * children is decided by asking the file system on every call.
	 */
	static class FileNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 8717552416586301784L;
		public FileNode(File file) {
			super(file);
		}
		/** ファイル名を返す */
		public String toString() {
			return ((File)getUserObject()).getName();
		}
		/** ファイルを返す */
		public File getFile() {
			return (File)getUserObject();
		}
		/** リーフを返す．ディレクトリは子供がいればリーフじゃない */
		public boolean isLeaf() {
			File f = getFile();
			// Each call lists the directory from disk again.
			String[] list = f.list();
			// A directory with no entries, or one that cannot be read, is drawn as a leaf, with no
			// expand handle.
			return !f.isDirectory() || list == null || list.length <= 0;
		}
		public boolean getAllowsChildren() {
			// reloadNode reads this to decide whether a node is re-listed at all.
			return this.getFile().isDirectory();
		}
	}
}
