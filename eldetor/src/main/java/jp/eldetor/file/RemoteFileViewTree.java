/*
 * Shows remote files in a tree and turns user actions into script command strings that are passed
 * to FileUnit.JpCommandRunning. Until real nodes are supplied, the tree shows a placeholder root
 * with a text message. A popup menu sends close and refresh commands tagged with the tree's name,
 * and a left double click on a file whose isCatched() is false sends a GET command for its path.
 * One FileDnDHandler acts as the drag gesture, drag source, drag motion and drop target listener.
 * Drags start only from selected catched files, wrapped in a RemoteFileTransferable, and both the
 * cursor and drop acceptance depend on whether the pointer is over a directory node.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * リモートファイルを表示するJTreeです。
 */
public class RemoteFileViewTree extends JTree {
  /**
   * Created in the constructor and used later by the drag handler to start drags and to supply the
   * flavor map.
   */
  private DragSource ds;
  /**
   * Built once by initPopupMenu and shown by the mouse listener on any popup trigger.
   */
  private JPopupMenu popup;
  
  /**
   * コンストラクタ
   */
  public RemoteFileViewTree(String name) {
    // The root is a plain DefaultMutableTreeNode holding a waiting message, so lookups that cast
    // to RemoteFileTreeNode fail on it and return null until the model is replaced.
    super(new DefaultMutableTreeNode("ツリー情報を取得中です。"));
    // The name must be set before initPopupMenu, because the menu commands embed getName() when
    // they are built and do not follow a later rename.
    this.setName(name);
    
    // A single handler instance serves as gesture, source, motion and drop listener, so every drag
    // event on this tree reaches the same object.
    FileDnDHandler dnd = new FileDnDHandler();
    ds = new DragSource();
    ds.addDragSourceMotionListener(dnd);
    // Only the move action is requested for drags that begin on this tree.
    ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, dnd);
    // The DropTarget constructor attaches itself to this tree, so the object does not need to be
    // kept.
    new DropTarget(this, dnd);
    initPopupMenu();
  }
  
  private void initPopupMenu() {
    popup = new JPopupMenu();
    // Each command is a script call whose first argument is the escaped tree name; for a tree
    // named pc1, this item sends jp.gt.file.send('pc1','CLOSE');.
    popup.add(createMenuitem("共有を終了",
        "jp.gt.file.send('" + escapeScript(getName()) + "','CLOSE'" + ");"));
    popup.addSeparator();
    popup.add(createMenuitem("情報を更新",
        "jp.gt.file.send('" + escapeScript(getName()) + "','LIST'" + ");"));
    popup.addSeparator();
    this.addMouseListener(new RemoteFileMouseListener());
  }
  
  /**
   * Makes a string fit inside a quoted script literal by backslash-escaping backslashes, both
   * quote kinds, CR, LF and the two Unicode line and paragraph separators, so it's becomes it\'s.
   * Other characters pass through unchanged, and null returns null.
   */
  private static String escapeScript(String s) {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  private JMenuItem createMenuitem(String text, String cmd) {
    JMenuItem item = new JMenuItem(text);
    item.setActionCommand(cmd);
    // The command is read back from the event rather than captured, so the handler follows any
    // later setActionCommand on the item.
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        FileUnit.JpCommandRunning(e.getActionCommand());
      }
    });
    return item;
  }
  
  /**
   * Pointからファイルオブジェクトを取得
   */
  public RemoteFile getFile(Point pos) {
    try {
      // getPathForLocation gives null when no row lies under the point; the resulting
      // NullPointerException, like a ClassCastException on the placeholder root, is swallowed so
      // callers simply get null.
      TreePath path = getPathForLocation(pos.x, pos.y);
      return ((RemoteFileTreeNode) path.getLastPathComponent()).getFile();
    } catch(Exception e) {}
    return null;
  }

  /**
   * Pointからノードオブジェクトを取得
   */
  public RemoteFileTreeNode getNode(Point pos) {
    try {
      // Same lookup as getFile(Point), but returns the node itself rather than its file.
      TreePath path = getPathForLocation(pos.x, pos.y);
      return (RemoteFileTreeNode) path.getLastPathComponent();
    } catch(Exception e) {}
    return null;
  }

  /**
   * ノードを再帰的に検索する。
   */
  private RemoteFileTreeNode serchNode(RemoteFileTreeNode node, RemoteFile file) {
    // The walk is depth-first and preorder: a node is tested before its children, and the first
    // match by RemoteFile.equals wins.
    DefaultTreeModel model = (DefaultTreeModel) this.getModel();
    if (node.getFile().equals(file)) {
      return node;
    }

    // Children are read through the model, so the walk covers the same nodes the model holds.
    for(int i = 0; i < model.getChildCount(node); i++) {
      RemoteFileTreeNode child = (RemoteFileTreeNode) model.getChild(node, i);
      RemoteFileTreeNode find = serchNode(child, file);
      if (find != null) return find;
    }
    return null;
  }
  /**
   * ファイルオブジェクトのノードを探す。
   */
  public RemoteFileTreeNode getNode(RemoteFile file) {
    try {
      // Any exception from the walk, such as the cast failing while the placeholder root is in
      // place, ends in null.
      return serchNode((RemoteFileTreeNode) this.getModel().getRoot(), file);
    } catch(Exception e) {}
    return null;
  }

  /**
   * 選択されているRemoteFileの配列を返します。
   * @return RemoteFileの配列。
   */
  public RemoteFile[] getSelectedFiles() {
    TreeSelectionModel model = this.getSelectionModel();
    TreePath[] path = model.getSelectionPaths();
    // With nothing selected, getSelectionPaths gives null, which becomes an empty result array.
    if (path == null) path = new TreePath[0];
    RemoteFile[] files = new RemoteFile[path.length];
    for(int i = 0; i < files.length; i++) {
      files[i] = ((RemoteFileTreeNode) path[i].getLastPathComponent()).getFile();
    }
    return files;
  }
  
  private class RemoteFileTransferable implements Transferable {
    /**
     * fileList and nodeList are filled in parallel, so index i names the same entry in both; a
     * node entry is null when getNode finds no match.
     */
    private List fileList = new ArrayList();
    private List nodeList = new ArrayList();

    public RemoteFileTransferable(RemoteFile[] files) {
      for (int i = 0; i < files.length; i++) {
        fileList.add(files[i]);
        nodeList.add(getNode(files[i]));
      }
    }

    public DataFlavor[] getTransferDataFlavors() {
      DataFlavor flavor[] = { RemoteFile.DATA_FRAVOR };
      return flavor;
    }

    public boolean isDataFlavorSupported(DataFlavor df) {
      return RemoteFile.DATA_FRAVOR.equals(df);
    }

    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
      if (!isDataFlavorSupported(df)) {
        throw new UnsupportedFlavorException(df);
      }
      // The internal list itself is returned, holding the files in the order getSelectedFiles
      // produced them.
      return fileList;
    }

    public RemoteFileViewTree getTree() {
      return RemoteFileViewTree.this;
    }

    public void move(int i, RemoteFile parent) {
    }

    public File getFile(int i) {
      return (File) fileList.get(i);
    }

    public int size() {
      return fileList.size();
    }
  }

  private class RemoteFileMouseListener implements MouseListener {
    RemoteFileMouseListener() {
    }
    
    public void mouseClicked(MouseEvent e) {
      // The popup trigger is checked in the pressed, released and clicked events because platforms
      // differ in which of these reports it.
      if (e.isPopupTrigger()) {
        showPopup(e);
      } else if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
        RemoteFile file = getFile(e.getPoint());
        // Only a left double click on a regular file whose isCatched() is false sends GET; for
        // path /a and filename b.txt, the argument becomes GET /a/b.txt after escaping.
        if (file != null && !file.isCatched() && file.isFile()) {
          FileUnit.JpCommandRunning(
            "jp.gt.file.send('" + escapeScript(getName()) + "','GET "
              + escapeScript(file.path + "/" + file.filename) + "');");
        }
      }
    }
    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }
    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    
    public void showPopup(MouseEvent e) {
      // The menu opens at the click position, relative to the component that received the event.
      popup.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  

  /**
   * ドラッグされたとき発行されるリスナーです。
   */
  private class FileDnDHandler implements DragGestureListener, DragSourceListener, DragSourceMotionListener, DropTargetListener {
    FileDnDHandler() {}

    // ******************** DragGestureListener **************************
    
    public void dragGestureRecognized(DragGestureEvent e) {
      // Selected files whose isCatched() is false are left out of the drag, which is the opposite
      // filter from the double-click GET; if none remain, no drag starts.
      RemoteFile[] files = getSelectedFiles();
      ArrayList list = new ArrayList();
      for(int i = 0; i < files.length; i++) {
        if (files[i].isCatched()) {
          list.add(files[i]);
        }
      }
      files = (RemoteFile[]) list.toArray(new RemoteFile[list.size()]);
      if (files.length > 0) {
        // The transferable is built here, so its node lookups reflect the tree as it is when the
        // gesture happens.
        ds.startDrag(
          e, DragSource.DefaultMoveDrop,
          new RemoteFileTransferable(files), this, ds.getFlavorMap());
      }
    }
    
    // ******************** DragSourceListener **************************
    
    public void dragEnter(DragSourceDragEvent e) {
    }

    public void dragOver(DragSourceDragEvent e) {
    }

    public void dropActionChanged(DragSourceDragEvent e) {
      int action = e.getDropAction();
      // Logs the new drop action name to standard output; values without a case print nothing.
      switch (action) {
        case DnDConstants.ACTION_NONE: 
          System.out.println("ACTION_NONE");
        break;

        case DnDConstants.ACTION_COPY_OR_MOVE: 
          System.out.println("ACTION_COPY_OR_MOVE");
          break;

        case DnDConstants.ACTION_COPY:
          System.out.println("ACTION_COPY");
          break;

        case DnDConstants.ACTION_LINK:
          System.out.println("ACTION_LINK");
          break;
      }
    }

    public void dragExit(DragSourceEvent e) {
    }

    /*
     * ドロップされたらここに来る
     */
    public void dragDropEnd(DragSourceDropEvent dsde) {
      // Nothing happens unless the dragged data offers a Java file-list flavor.
      DataFlavor flavor = getFlavorJavaFileListType(dsde);
      if (flavor == null) return;
        
      try {
        RemoteFileTransferable ft = (RemoteFileTransferable) dsde.getDragSourceContext().getTransferable();
        // グローバルスクリーン座標をツリー内座標にする
        Point c = getLocationOnScreen();
        Point e = dsde.getLocation(); 
        // For example, a tree at screen (100,50) and a drop at (130,80) give (30,30) inside the
        // tree.
        Point pos = new Point(e.x - c.x, e.y - c.y);
        // f is null when the drop point is not over a node, and it is still passed to move for
        // every index.
        RemoteFile f = getFile(pos);
        for(int i = 0; i < ft.size(); i++) {
          ft.move(i, f);
        }
      } catch (Exception e) {
        // Failures, including getLocationOnScreen throwing when the tree is not showing, are
        // printed and otherwise ignored.
        e.printStackTrace();
      }
    }

    /**
     * Returns the first Java file-list flavor offered by the drag's transferable, or null; the
     * overload below does the same for a drop event.
     */
    private DataFlavor getFlavorJavaFileListType(DragSourceEvent dse) {
      DataFlavor[] df = dse.getDragSourceContext().getTransferable().getTransferDataFlavors();
      for(int i = 0; i < df.length; i++) {
        if (df[i].isFlavorJavaFileListType()) {
          return df[i];
        }
      }
      return null;
    }
    private DataFlavor getFlavorJavaFileListType(DropTargetDropEvent dte) {
      DataFlavor[] df = dte.getTransferable().getTransferDataFlavors();
      for(int i = 0; i < df.length; i++) {
        if (df[i].isFlavorJavaFileListType()) {
          return df[i];
        }
      }
      return null;
    }

    // ******************* DragSourceMotionListener **************************
    
    public void dragMouseMoved(DragSourceDragEvent e) {
      if (getFlavorJavaFileListType(e) == null) return;

      // The drag location is in screen coordinates, so the tree's screen origin is subtracted
      // before the node lookup.
      Point p = new Point(
        e.getLocation().x - getLocationOnScreen().x,
        e.getLocation().y - getLocationOnScreen().y);
      RemoteFile f = getFile(p);
      // Over a directory node the cursor shows a move drop, and over anything else inside the tree
      // it shows no-drop. Outside the tree, null hands the cursor back to the default drag
      // behaviour.
      if (contains(p)) {
        if (f != null && f.isDirectory()) {
          e.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
        } else {
          e.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
        }
      } else {
        e.getDragSourceContext().setCursor(null);
      }
    }
    
    // ******************* DropTargetListener **************************
    
    public void dragEnter(DropTargetDragEvent e) {
    }

    public void dragOver(DropTargetDragEvent e) {
      // Drop target events already report tree coordinates, so no conversion is needed here.
      Point p = e.getLocation();
      if (contains(p)) {
        RemoteFile f = getFile(p);
        // A drag is accepted with its current drop action only over directory nodes; empty space
        // and plain files are rejected.
        if (f != null && f.isDirectory()) {
          e.acceptDrag(e.getDropAction());
        } else {
          e.rejectDrag();
        }
      } else {
        e.rejectDrag();
      }
    }

    public void dropActionChanged(DropTargetDragEvent e) {
    }

    public void dragExit(DropTargetEvent e) {
    }

    public void drop(DropTargetDropEvent dtde) {
    }
  }
}
