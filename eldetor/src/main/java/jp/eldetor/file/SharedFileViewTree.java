/*
 * Shows a directory on disk as a Swing tree and keeps the tree in step with the disk. The whole
 * subtree is listed at construction. A daemon timer then posts reload to the event thread, and
 * reloadNode compares each node's children with a fresh listing, removing vanished entries and
 * inserting new ones. One inner handler does both drag roles. Dragging the selection builds a
 * file-list transferable, and when the drag ends over a directory row the files are renamed into
 * it. Drops into the tree take a java file list, whose files are renamed into the target, or
 * remote files, whose cached copies are copied in after confirm dialogs when names clash. Nodes
 * wrap File objects and work out their leaf state from the disk on each query.
 */
package jp.eldetor.file;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SharedFileViewTree extends JTree {

	/**
	 * Shared by the gesture recognizer and by startDrag, which also takes its flavor map.
	 */
	private DragSource ds;

	/**
	 * Replaced, not reused, by setReloadRate, since a cancelled Timer cannot be rescheduled.
	 */
	private Timer timer;
	
	private static final long serialVersionUID = 1561019356555339706L;

	public SharedFileViewTree() {
		// new File(".").getName() would be "."; the override shows the last segment of user.dir
		// instead, e.g. "/work/proj" gives lastIndexOf("/") + 1 and so "proj".
		this(new File(".") {
			String userDir = System.getProperty("user.dir");

			public String getName() {
				return userDir.substring(userDir.lastIndexOf(File.separator)
						+ File.separator.length());
			}
		});
	}

	public SharedFileViewTree(File file) {
		// createNodes fills the entire subtree before the tree exists, so every descendant is
		// listed here once.
		super(createNodes(new FileNode(file)));

		// The single handler is gesture listener, motion listener, drop target listener and,
		// through startDrag, drag source listener.
		FileDnDHandler dnd = new FileDnDHandler();
		this.ds = new DragSource();
		ds.addDragSourceMotionListener(dnd);
		// Only the move action is recognized for starting a drag.
		ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, dnd);
		// Constructing the DropTarget with this component registers it on the tree; the reference
		// need not be kept.
		new DropTarget(this, dnd);
		
		// A daemon timer, so the periodic reload never keeps the JVM alive; this timer's thread hands
		// reload() to the event thread every 3000 ms after a 3000 ms delay.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				// ツリーモデルはイベントスレッドで変更する
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						reload();
					}
				});
			}
		} , 3000, 3000);
	}

	/**
	 * With recursive true, reloadNode never calls model.reload; views learn of changes only
	 * through the remove and insert events the model fires.
	 */
	public void reload() {
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		reloadNode((FileNode)model.getRoot(), true);
	}
	
	/**
	 * A value of zero or less stops periodic reloading and leaves an idle timer, so a later call
	 * can still set a rate.
	 */
	public void setReloadRate(long ms) {
		timer.cancel();
		// a cancelled timer cannot take new tasks
		timer = new Timer(true);
		if (ms > 0)
			timer.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run() {
					// ツリーモデルはイベントスレッドで変更する
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							reload();
						}
					});
				}
			} , ms, ms);
	}
	
	/**
	 * Children are copied into an array first because removeNodeFromParent shifts indices during
	 * the loop. Entries match by File.equals in linear scans, so a folder of n entries costs about
	 * n*n comparisons. Added nodes are inserted at index 0, so they show at the top, and their own
	 * children appear only on a later recursive pass, when the loop descends into them.
	 */
	public void reloadNode(FileNode node, boolean recursive) {
		DefaultTreeModel model = (DefaultTreeModel)getModel();
		if (node.getAllowsChildren())
		{
			File[] childFiles = node.getFile().listFiles();
			//読めないフォルダは空とする
			if (childFiles == null) childFiles = new File[0];
			FileNode[] childNodes = new FileNode[node.getChildCount()];
			for (int i = 0; i < childNodes.length; i++)
			{
				childNodes[i] = (FileNode)node.getChildAt(i);
			}
			// 消えたノードをチェック
			for(int i = 0; i < childNodes.length; i++)
			{
				// Descends before the presence check, so a child's subtree is refreshed even if
				// the child is then removed.
				if (recursive)
					reloadNode(childNodes[i], recursive);
				int j = 0;
				while (j < childFiles.length && !childNodes[i].getFile().equals(childFiles[j]))
					j++;
				if (j >= childFiles.length)
				{
					model.removeNodeFromParent(childNodes[i]);
				}
			}
			// 増えたノードをチェック
			for(int i = 0; i < childFiles.length; i++)
			{
				int j = 0;
				while (j < childNodes.length && !childNodes[j].getFile().equals(childFiles[i]))
					j++;
				if (j >= childNodes.length)
				{
					FileNode child = new FileNode(childFiles[i]);
					model.insertNodeInto(child, node, 0);
				}
			}
		}
		// A single-node refresh also fires a whole-structure change from the root.
		if (!recursive)
			model.reload();
	}
	
	public void setDirectry(File dir)
	{
		// A non-directory argument is ignored and the old tree stays.
		if (dir.isDirectory())
		{
			DefaultTreeModel model = (DefaultTreeModel) getModel();
			model.setRoot(createNodes(new FileNode(dir)));
			model.reload();
		}
	}

	/**
	 * Recursion stops at non-directories; children keep listFiles order, and an unreadable folder
	 * adds no children.
	 */
	private static FileNode createNodes(FileNode tree) {
		File file = tree.getFile();
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			//読めないフォルダは空とする
			if (files == null) files = new File[0];
			for (int i = 0; i < files.length; i++) {
				FileNode node = new FileNode(files[i]);
				createNodes(node);
				tree.add(node);
			}
			return tree;
		} else {
			return tree;
		}
	}

	/**
	 * The point is relative to the tree; getPathForLocation gives null off any row, and the
	 * resulting NullPointerException is caught and returned as null.
	 */
	public File getFile(Point pos) {
		try {
			TreePath path = getPathForLocation(pos.x, pos.y);
			return ((FileNode) path.getLastPathComponent()).getFile();
		} catch (Exception e) {
			return null;
		}
	}

	public FileNode getNode(Point pos) {
		try {
			TreePath path = this.getPathForLocation(pos.x, pos.y);
			return (FileNode) path.getLastPathComponent();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Depth-first search through the model from the given node; returns the first node whose File
	 * equals the target, or null.
	 */
	private FileNode serchNode(FileNode node, File file) {
        DefaultTreeModel model = (DefaultTreeModel)getModel();
		if (node.getFile().equals(file)) {
			return node;
		}
		for (int i = 0; i < model.getChildCount(node); i++) {
			FileNode childNode = (FileNode) model.getChild(node, i);
			FileNode n = serchNode(childNode, file);
			if (n != null)
				return n;
		}
		return null;
	}

	/**
	 * Any exception during the search, e.g. a node whose user object is not a File, is reported as
	 * null.
	 */
	public FileNode getNode(File file) {
		try {
			return serchNode((FileNode)getModel().getRoot(), file);
		} catch (Exception e) {
			return null;
		}
	}

	public File[] getSelectedFiles() {
		TreeSelectionModel model = this.getSelectionModel();
		TreePath[] path = model.getSelectionPaths();
		// With nothing selected the result is an empty array, not null.
		if (path == null) path = new TreePath[0];
		File[] files = new File[path.length];
		for (int i = 0; i < files.length; i++)
		{
			files[i] = ((FileNode)path[i].getLastPathComponent()).getFile();
		}
		return files;
	}

	/**
	 * Holds the dragged files and the nodes found for them at drag start in two lists with the
	 * same index; a node entry is null if its file is not in the tree.
	 */
	private class FileTransferable implements Transferable {
		private List fileList = new ArrayList();
		private List nodeList = new ArrayList();
		public FileTransferable(File[] files)
		{
			for (int i = 0; i < files.length; i++)
			{
				fileList.add(files[i]);
				nodeList.add(getNode(files[i]));
			}
		}

		/**
		 * Only the java file list flavor is offered, so the remote-file lookups never match this
		 * transferable.
		 */
		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavor = { DataFlavor.javaFileListFlavor };
			return flavor;

		}

		public boolean isDataFlavorSupported(DataFlavor df) {
			return DataFlavor.javaFileListFlavor.equals(df);
		}

		public Object getTransferData(DataFlavor df)
				throws UnsupportedFlavorException, IOException {
			if (!isDataFlavorSupported(df)) {
				throw new UnsupportedFlavorException(df);
			}
			return fileList;
		}

		public SharedFileViewTree getTree() {
			return SharedFileViewTree.this;
		}

		/**
		 * Moves entry i into parent. If parent is null or not a directory, nothing moves and the
		 * whole tree is reloaded. Example: dragging x.txt from /a onto /b renames it to /b/x.txt,
		 * then refreshes /b and /a. The old parent is read before the reloads, since reloading it
		 * removes the node and clears getParent.
		 */
		public void move(int i, File parent)
		{
		    FileNode node = (FileNode)nodeList.get(i);
		    File f = getFile(i);
			if (parent != null && parent.isDirectory())
			{
				FileNode parentNode = getNode(parent);
                // A move is only made when the target differs from the current parent. Afterwards
                // both the target and the old parent (oldParentNode) are refreshed.
                if (!node.getParent().equals(parentNode)) {
	                File to = new File(parent, f.getName());
	                FileNode oldParentNode = (FileNode) node.getParent();
					f.renameTo(to);
					reloadNode(parentNode, false);
					reloadNode(oldParentNode, false);
				}
            } else {
				reload();
            }
		}
		
		public File getFile(int i)
		{
			return (File)fileList.get(i);
		}
		
		public int size()
		{
			return fileList.size();
		}
	}

	private class FileDnDHandler implements DragGestureListener,
			DragSourceListener, DragSourceMotionListener, DropTargetListener {

		FileDnDHandler() {
		}

		/**
		 * The drag carries the current selection, which may differ from the row under the gesture.
		 */
		public void dragGestureRecognized(DragGestureEvent e) {
			File[] files = getSelectedFiles();
			ds.startDrag(e, DragSource.DefaultMoveDrop,
					new FileTransferable(files),
					this, ds.getFlavorMap());
		}

		public void dragEnter(DragSourceDragEvent e) {}

		public void dragOver(DragSourceDragEvent e) {}

		/**
		 * Logs the new action only; ACTION_MOVE has no case and prints nothing.
		 */
		public void dropActionChanged(DragSourceDragEvent e) {
			int action = e.getDropAction();
			switch (action) {
			case DnDConstants.ACTION_NONE:
				System.out.println("ACTION_NONE");
				break;
			case DnDConstants.ACTION_LINK:
				System.out.println("ACTION_LINK");
				break;
			case DnDConstants.ACTION_COPY:
				System.out.println("ACTION_COPY");
				break;
			case DnDConstants.ACTION_COPY_OR_MOVE:
				System.out.println("ACTION_COPY_OR_MOVE");
				break;

			}
		}

		public void dragExit(DragSourceEvent e) {
		}

		/**
		 * Called whenever a drag from this tree ends. The screen drop point is made tree-relative
		 * by subtracting the tree's screen origin, e.g. (500,300) minus (400,200) gives (100,100).
		 * Where no row is hit, f is null and each move falls back to a full reload.
		 */
		public void dragDropEnd(DragSourceDropEvent dsde) {
			DataFlavor flavor = getFlavorJavaFileListType(dsde);
			if (flavor == null) {
				return;
			}
			try {
				FileTransferable ft = (FileTransferable) dsde.getDragSourceContext().getTransferable();
				Point c = getLocationOnScreen();
				Point e = dsde.getLocation();
				Point pos = new Point(e.x - c.x, e.y - c.y);
				File f = getFile(pos);
				for (int i = 0; i < ft.size(); i++)
				{
					ft.move(i, f);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns the first offered flavor of java file list type, or null; the next overload does
		 * the same for a drop event.
		 */
		private DataFlavor getFlavorJavaFileListType(DragSourceEvent dse) {
			DataFlavor[] df = dse.getDragSourceContext().getTransferable()
					.getTransferDataFlavors();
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

		/**
		 * Finds RemoteFile.DATA_FRAVOR among the offered flavors by equality, for source and drop
		 * events.
		 */
		private DataFlavor getFlavorJavaRemoteFileType(DragSourceEvent dse) {
			DataFlavor[] df = dse.getDragSourceContext().getTransferable()
					.getTransferDataFlavors();
			for (int i = 0; i < df.length; i++) {
				if (df[i].equals(RemoteFile.DATA_FRAVOR)) {
					return df[i];
				}
			}
			return null;
		}

		private DataFlavor getFlavorJavaRemoteFileType(DropTargetDropEvent dte) {
			DataFlavor[] df = dte.getTransferable().getTransferDataFlavors();
			for (int i = 0; i < df.length; i++) {
				if (df[i].equals(RemoteFile.DATA_FRAVOR)) {
					return df[i];
				}
			}
			return null;
		}

		/**
		 * During a drag the event is asked directly, since the transferable's data may not yet be
		 * readable.
		 */
		private DataFlavor getFlavorJavaRemoteFileType(DropTargetDragEvent dte) {
			if (dte.isDataFlavorSupported(RemoteFile.DATA_FRAVOR)) {
				return RemoteFile.DATA_FRAVOR;
			} else {
				return null;
			}
		}

		/**
		 * Cursor shows no-drop over a file row or empty space, drop over a directory, and the
		 * default (null) outside the tree.
		 */
		public void dragMouseMoved(DragSourceDragEvent e) {
			if (getFlavorJavaFileListType(e) == null) {
				return;
			}
			Point p = new Point(e.getLocation().x - getLocationOnScreen().x, e
					.getLocation().y
					- getLocationOnScreen().y);
			File f = getFile(p);
			if (contains(p)) {
				if (f == null || !f.isDirectory()) {
					e.getDragSourceContext().setCursor(
							DragSource.DefaultMoveNoDrop);
				} else {
					e
							.getDragSourceContext()
							.setCursor(
									DragSource.DefaultMoveDrop);
				}
			} else {
				e.getDragSourceContext().setCursor(null);
			}

		}

		public void dragEnter(DropTargetDragEvent e) {
		}

		/**
		 * A directory row accepts any drop; a file row accepts only remote files, which drop may
		 * write over it.
		 */
		public void dragOver(DropTargetDragEvent e) {
			Point p = e.getLocation();
			if (contains(p)) {
				File f = getFile(p);
				if (f != null && f.isDirectory()) {
					e.acceptDrag(e.getDropAction());
				} else {
					if (f != null && getFlavorJavaRemoteFileType(e) != null) {
						e.acceptDrag(e.getDropAction());
					} else {
						e.rejectDrag();
					}
				}
			} else {
				e.rejectDrag();
			}
		}

		public void dropActionChanged(DropTargetDragEvent e) {
		}

		public void dragExit(DropTargetEvent e) {
		}

		@SuppressWarnings("unchecked")
		public void drop(DropTargetDropEvent dtde) {
			try {
				Transferable trans = dtde.getTransferable();
				File current = getFile(dtde.getLocation());
				FileNode node = getNode(dtde.getLocation());
				if (current != null && current.isDirectory()) {
					dtde.acceptDrop(dtde.getDropAction());
					DataFlavor flavor;
					if ((flavor = getFlavorJavaFileListType(dtde)) != null) {
						List list = (List) trans.getTransferData(flavor);
						for (int j = 0; j < list.size(); j++) {
							File source = (File) list.get(j);
							File dest = new File(current, source.getName());
							source.renameTo(dest);
						}
					}
					if ((flavor = getFlavorJavaRemoteFileType(dtde)) != null) {
						List list = (List) trans.getTransferData(flavor);
						for (int j = 0; j < list.size(); j++) {
							RemoteFile source = (RemoteFile) list.get(j);
							File dest = new File(current, source.filename);
							// Skips remote names that resolve outside the target folder, such as
							// "../x".
							if (!isInside(current, dest)) {
								continue;
							}
							// Name taken by a regular file: Yes overwrites, No asks for another
							// name, Cancel or closing skips this entry.
							if (dest.isFile()) {
								int type = JOptionPane
										.showConfirmDialog(
												SharedFileViewTree.this,
												new StringBuffer("ファイル")
														.append(source.filename)
														.append("はすでに存在します。上書きしますか?")
														.toString(),
												"上書き確認",
												JOptionPane.YES_NO_CANCEL_OPTION,
												JOptionPane.QUESTION_MESSAGE);
								if (type == JOptionPane.YES_OPTION) {
									copy(source.getCacheFile(), dest);
								} else if (type == JOptionPane.NO_OPTION) {
									String filename = JOptionPane
											.showInputDialog(
													SharedFileViewTree.this,
													"保存するファイル名を入力してください。",
													source.filename);
									if (filename != null
											&& filename.length() > 0) {
										dest = new File(current, filename);
										// The other name is used only if nothing exists there; no
										// overwrite prompt is offered again.
										if (!dest.exists()) {
											copy(source.getCacheFile(), dest);
										}
									}
								}
							} else if (dest.exists()) {
								String filename = JOptionPane
										.showInputDialog(
												SharedFileViewTree.this,
												"保存するファイル名を入力してください。",
												source.filename);
								if (filename != null && filename.length() > 0) {
									dest = new File(current, filename);
									if (!dest.exists()) {
										copy(source.getCacheFile(), dest);
									}
								}
							} else {
								copy(source.getCacheFile(), dest);
							}
						}
					}
				} else if (current != null && current.isFile()) {
					dtde.acceptDrop(dtde.getDropAction());
					DataFlavor flavor;
					if ((flavor = getFlavorJavaRemoteFileType(dtde)) != null) {
						List list = (List) trans.getTransferData(flavor);
						for (int j = 0; j < list.size(); j++) {
							RemoteFile source = (RemoteFile) list.get(j);
							// The target file keeps its own name whatever the source is called.
							File dest = current;
							int type = JOptionPane.showConfirmDialog(
									SharedFileViewTree.this,
									new StringBuffer("ファイル").append(
											dest.getName()).append("を上書きして").append(
											source.filename).append("と一致させますか？")
											.toString(),
									"上書き確認",
									JOptionPane.OK_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE);
							if (type == JOptionPane.OK_OPTION) {
								copy(source.getCacheFile(), dest);
							}
						}
					}
				}
				reloadNode(node, false);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (UnsupportedFlavorException ufe) {
				ufe.printStackTrace();
			} finally {
				dtde.dropComplete(true);
			}
		}

		/**
		 * Canonical paths resolve ".." and links before comparing. The trailing separator stops
		 * "/data/dir" from matching "/data/dirX/f". A file equal to dir itself gives false, since
		 * "/data/dir" lacks the trailing "/".
		 */
		private boolean isInside(File dir, File file) throws IOException {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}

		/**
		 * Copies one byte per read and write call with no buffering. The input is closed even if
		 * opening the output fails. Errors are printed and swallowed, so callers cannot tell
		 * whether the copy happened.
		 */
		private void copy(File source, File dest) {
			try {
				FileInputStream in = new FileInputStream(source);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(dest);
					int c;
					while ((c = in.read()) != -1)
						out.write(c);
				} finally {
					in.close();
					if (out != null) out.close();
				}
				System.out.println("コピー終了。");
			} catch (IOException e) {
				System.out.println("入出力例外が発生。");
				System.out.println(e);
			}
		}

	}

	/**
	 * The user object is always a File; the label is its name alone, not its path.
	 */
	static class FileNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 8717552416586301784L;

		public FileNode(File file) {
			super(file);
		}

		public String toString() {
			return ((File) getUserObject()).getName();
		}

		public File getFile() {
			return (File)getUserObject();
		}

		/**
		 * Queries the disk on every call; an empty or unreadable folder shows as a leaf.
		 */
		public boolean isLeaf() {
			File f = getFile();
			//読めないフォルダは空とする
			String[] names = f.list();
			return !f.isDirectory() || names == null || names.length <= 0;
		}

		/**
		 * Follows the disk, so a folder deleted since listing returns false and reloadNode does
		 * not check its children.
		 */
		public boolean getAllowsChildren() {
			return getFile().isDirectory();
		}

	}
}
