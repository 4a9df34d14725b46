/*
 * Runs a Swing window with a tree of units, a two-column table of the selected unit's details and
 * public methods, a colored log pane, and a one-line script field. Selecting a tree node turns its
 * path into a dotted key, and setUnitView looks that key up through common.getUnit and fills the
 * table row by row through showProperty. Log text reaches the pane through the static setTxtArea,
 * which filters by five level check boxes and appends on the event thread. Dropping a single file
 * or choosing a jar stores its path with common.setJarFile and runs the tree-repaint script, and
 * the tree itself is rebuilt through setRootNode. Most widgets are static fields assigned only in
 * the constructor, so the static getters and setTxtArea depend on a frame having been built.
 */
package jp.brisarex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class NaviGateFrame
extends JFrame
implements TreeSelectionListener, WindowListener, ActionListener,
		   DropTargetListener
{

	private static JPanel content;
	private static JTextField txtJpScript;
	private static JButton  btnPrint;
	private static String strMyJpPath;
	private static JTextPane txtArea;
	/**
	 * The table object stays the same for the frame's life, but setUnitView gives it a fresh model
	 * each time so earlier rows disappear.
	 */
	private final JTable tblUnit = new JTable();

	private static JTree treeUnit;

	private static JMenuItem itmJarLoad;
	private static JMenuItem ChildRead;
	private static JMenuItem ChildFolder;

	/**
	 * Stays null until the constructor runs, and getAnonymousState and setAnonymousState read it
	 * directly, so they need a built frame.
	 */
	private static JCheckBoxMenuItem chkAnonymous = null;

	/**
	 * Created on first use by getJpRoot, which the static treeModel initializer calls at class
	 * load, so the model and this field share one node.
	 */
	private static DefaultMutableTreeNode root;

	/**
	 * Any drag is accepted as a copy here; the data flavor is checked only when the drop arrives.
	 */
	public void dragEnter(DropTargetDragEvent dtde) {
		dtde.acceptDrag(DnDConstants.ACTION_COPY);
	}
	public void dragOver	 (DropTargetDragEvent dtde) {
	}
	/**
	 * Takes only a file list holding exactly one file, and hands its path to common.setJarFile
	 * before running the tree-repaint script. Every path out of this method ends the drop with
	 * dropComplete, or rejects it, so the drag source is not left waiting.
	 */
	public void drop		 (DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				java.util.List myList;
				myList = (java.util.List) tr.getTransferData(DataFlavor.javaFileListFlavor);
				// An empty list or two or more files both count as a mismatch and end the drop
				// with false.
				if (myList.size() == 1 ) {
					java.io.File myFile = (java.io.File)myList.get(0);
					common.setJarFile(myFile.getPath());
					NaviGate.JpCommandRunning(JP_NAVI_TREE_SETUP);
					dtde.getDropTargetContext().dropComplete(true);
				} else {
					LogPrint.setLogPrint("エレメント不一致　", LogPrint.ERR);
					dtde.getDropTargetContext().dropComplete(false);
				}
			} else {
				LogPrint.setLogPrint("ドロップ動作をはねつける　" , LogPrint.ERR);
				dtde.rejectDrop();
			}
		} catch (java.io.IOException ioe) {
			LogPrint.setLogPrint("IOException　" , LogPrint.ERR);
			dtde.getDropTargetContext().dropComplete(false);
		} catch (java.awt.datatransfer.UnsupportedFlavorException ufe) {
			LogPrint.setLogPrint("UnsupportedFlavorException　" , LogPrint.ERR);
			dtde.getDropTargetContext().dropComplete(false);
		}
	}
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}
	public void dragExit		 (DropTargetEvent dte) {
	}

	/**
	 * Can be called from any thread, and does nothing until the constructor has created txtArea.
	 * The level code must be one of D, I, E, F or W with its menu box checked, or the text is
	 * dropped. For example "E" with Error checked appends "[E]" in red bold and then the message
	 * in bold default color.
	 */
	public static void setTxtArea(String strAppend , String strType) {

		boolean blnLog = false;

		// The constructor assigns txtArea only after all five check boxes exist, so once it is
		// non-null the state getters below have their items.
		if (txtArea != null) {

			// Because && binds tighter than ||, each letter is tested only against its own check
			// box.
			if ("D".equals(strType) && getCheckDebugState() ||
				"I".equals(strType) && getCheckInfoState()  ||
				"E".equals(strType) && getCheckErrorState() ||
			    "F".equals(strType) && getCheckFatalState() ||
		        "W".equals(strType) && getCheckWarnState()) {

				blnLog = true;
			}

			if (blnLog) {

				// The insertion is queued on the event thread because Swing documents must be
				// changed there. The box states are read again inside run, so if one is unchecked
				// in between, the line is still appended, only without its level color.
				SwingUtilities.invokeLater (
				   new Runnable () {
				      public void run() {

					    // sas styles the "[X]" prefix and sas2 styles the message body; only
					    // Debug, Error and Fatal change sas2.
					    SimpleAttributeSet sas  = new SimpleAttributeSet();
					    SimpleAttributeSet sas2 = new SimpleAttributeSet();

					    StyleConstants.setBold(sas, true);
					    StyleConstants.setFontFamily(sas , "Monospaced");

					    if ("D".equals(strType) && getCheckDebugState()) {
						    StyleConstants.setForeground(sas , Color.GRAY);
						    StyleConstants.setForeground(sas2 , Color.GRAY);
					    } else if ("I".equals(strType) && getCheckInfoState()) {
						    StyleConstants.setForeground(sas , Color.BLUE);
					    } else if ("E".equals(strType) && getCheckErrorState()) {
						    StyleConstants.setForeground(sas , Color.RED);
						    StyleConstants.setBold(sas2 , true);
					    } else if ("F".equals(strType) && getCheckFatalState()) {
						    StyleConstants.setForeground(sas , Color.RED);
						    StyleConstants.setForeground(sas2 , Color.RED);
						    StyleConstants.setBold(sas2 , true);
					    } else if ("W".equals(strType) && getCheckWarnState()) {
						    StyleConstants.setForeground(sas , Color.MAGENTA);
					    }

					    try {
						    // Both strings go at the current end of the document, and the caret is
						    // then moved to the end so the pane scrolls to the newest line.
						    Document doc = txtArea.getDocument();
						    doc.insertString(doc.getLength() , "[" + strType + "]" , sas);
						    doc.insertString(doc.getLength() , strAppend + "\n" , sas2);
							txtArea.setCaretPosition(doc.getLength());
						} catch(BadLocationException e) {
						}
				      }
				    }
				);
			}
		}
	}

	/**
	 * The constructor creates this and the four boxes below it; until then each getter here throws
	 * NullPointerException.
	 */
	private static JCheckBoxMenuItem CheckDebug = null;
	public static boolean getCheckDebugState() {
		return CheckDebug.getState();
	}

	private static JCheckBoxMenuItem CheckInfo = null;
	public static boolean getCheckInfoState() {
		return CheckInfo.getState();
	}

	private static JCheckBoxMenuItem CheckError = null;
	public static boolean getCheckErrorState() {
		return CheckError.getState();
	}

	private static JCheckBoxMenuItem CheckFatal = null;
	public static boolean getCheckFatalState() {
		return CheckFatal.getState();
	}

	private static JCheckBoxMenuItem CheckWarn = null;
	public static boolean getCheckWarnState() {
		return CheckWarn.getState();
	}

	/**
	 * The lead path is null when the selection is cleared, and then the table keeps what it
	 * showed.
	 */
	public void valueChanged(TreeSelectionEvent e) {

		String strTreePath = null;

		TreePath path = e.getNewLeadSelectionPath();
		if (path == null) {
			return;
		}

		strTreePath = path.toString();
		strTreePath = strTreePath.replaceAll("," , ".");
		strTreePath = strTreePath.replaceAll(" " , "");

		// A string of two characters or fewer, such as "[]", would leave nothing once the brackets
		// are cut off. The root alone gives "[jp]", which becomes "jp".
		if (strTreePath.length() > 2) {

			// Worked example: the path "[jp, common, jplink]" becomes "[jp.brisarex.jplink]" after
			// the two replacements, and stripping the brackets gives "jp.brisarex.jplink". A node
			// name containing a space or comma is altered the same way.
			strTreePath = strTreePath.substring(1 , strTreePath.length() -1 );
			setUnitView(strTreePath);
		}
	}

	/**
	 * The last key passed to setUnitView, kept so setUnitViewUpdate can redraw the same unit; it
	 * starts empty.
	 */
	private String strViewTreePath = "";
	public void setUnitViewUpdate() {
		setUnitView(strViewTreePath);
	}

	/**
	 * The key is recorded even when no unit matches, and in that case the table keeps its old
	 * rows. Otherwise rows are added in a fixed order: name, version, creator and since when
	 * present, then path, unit name, the two path fields, connections, listeners, and finally the
	 * filtered public methods.
	 */
	public void setUnitView(String strTreePath) {

		this.strViewTreePath = strTreePath;

		UnitBaseCtrl Ubc = common.getUnit(strTreePath);
		if (Ubc != null) {

			DefaultTableModel model = new DefaultTableModel(rowData , 0);
			model.setColumnCount(2);
			tblUnit.setModel(model);

			java.lang.Class clsUnit = Ubc.getClass();
			// The cast below means every element of this Vector must be a String describing one
			// method.
			Vector UnitMethod = NaviGate.getMethod(clsUnit);
			UnitDetailBean Udb = Ubc.getUnitDetail();

			String strName = null;
			// Name, version, creator and since get rows only when non-null, but MyJpPath and
			// ParentJpPath below are always added, even if null.
			if (Udb.getString("UnitName") != null) {
				strName = Udb.getString("UnitName");
				showProperty("Unit名" , strName);
			}

			String strVersion = null;
			if (Udb.getString("version") != null) {
				strVersion = Udb.getString("version");
				showProperty("バージョン" , strVersion);
			}

			if (Udb.getString("creator") != null) {
				try {
					String strCreator = Udb.getString("creator");
					showProperty("Creator" , strCreator);
					
				}catch (RuntimeException e){
				}
			}

			if (Udb.getString("since") != null) {
				try {
					String strSince = Udb.getString("since");
					showProperty("Since" , strSince);
				}catch (RuntimeException e){
				}
			}
			showProperty("Unitパス" , strTreePath);
			showProperty("ThisUnitName" , Ubc.getUnitName());
			showProperty("MyJpPath" , Udb.getString("MyJpPath"));
			showProperty("ParentJpPath" , Udb.getString("ParentJpPath"));


			// Only the jplink unit lists its connections, one row for each entry that jplink.get
			// returns.
			if ("jp.brisarex.jplink".equals(strTreePath)) {
				for (int i = 0; i < jplink.size(); i++) {
					showProperty("コネクション" , jplink.get(i));
				}
			}

			for (int i = 0; i < Udb.getUnitListenerSize(); i++) {
				// Appending "" turns each listener into text, so a null listener shows as "null".
				showProperty("処理付き変数" , Udb.getUnitListener(i) + "");
			}


			for (int i = 0; i < UnitMethod.size(); i++) {
				String strMethod = (String)UnitMethod.get(i);
				// A method is kept only if its text contains "public" and names none of the base
				// types or doAction, so methods inherited from Object or the unit base class are
				// left out.
				if (strMethod.indexOf("public") >= 0 &&
					strMethod.indexOf("java.lang.Object.") < 0 &&
					strMethod.indexOf("UnitBaseCtrl") < 0 &&
					strMethod.indexOf("doAction") < 0 &&
					strMethod.indexOf("UnitInterfaceListener") < 0) {
					String strSet =
						strMethod.substring(strMethod.indexOf("public") , strMethod.length());
						
					// Worked example: "public void jp.brisarex.Foo.run(java.lang.String)" has its
					// last dot before "(" just ahead of "run", so strSet becomes
					// ".run(java.lang.String)". The return type and class name are dropped. With
					// no such dot, the text from "public" is kept whole.
					int intKakko = strSet.indexOf("(");
					int intPiRiod = strSet.lastIndexOf("." , intKakko);
					if (intPiRiod > 0) {
						strSet = strSet.substring(intPiRiod, strSet.length());
					}

					// replaceAll reads its first argument as a regex, so each "." there matches
					// any character; ".run(java.lang.String)" becomes ".run(String)" and the row
					// reads "jp.brisarex.jplink.run(String);".
					strSet = strSet.replaceAll("java.lang." , "");
					showProperty("公開メソッド" , strTreePath + strSet + ";");
				}
			}
		}
	}

	public static void setMyJpPath(String tmpMyJpPath) {
		strMyJpPath = tmpMyJpPath;
	}
	
	/**
	 * Each of these three dialogs is modal, so the call blocks until the user closes it, and the
	 * frame is then repainted.
	 */
	public void setShowInformationMsgDialog(String strMsg) {
		JOptionPane.showMessageDialog(this,
			  new JLabel(strMsg),
		      "Information",
		      JOptionPane.INFORMATION_MESSAGE);
		this.repaint();
	}
	
	public void setShowWarningMsgDialog(String strMsg) {
		JOptionPane.showMessageDialog(this,
			  new JLabel(strMsg),
			  "Warning",
			  JOptionPane.WARNING_MESSAGE);
		this.repaint();
	}
	
	public void setShowErrorMsgDialog(String strMsg) {
		JOptionPane.showMessageDialog(this,
			  new JLabel(strMsg),
		      "Error",
		      JOptionPane.ERROR_MESSAGE);
		this.repaint();
	}

	/**
	 * Makes the "jp" root node the first time it is asked for and returns that same node
	 * afterwards.
	 */
	public static DefaultMutableTreeNode getJpRoot() {
		if (root == null) {
			root = new DefaultMutableTreeNode("jp");
		}
		return root;
	}


	/**
	 * Clears the old children, adds each name as a top-level branch with its whole subtree, then
	 * reloads the model once so the JTree sees the new structure. Each element must be a String
	 * because of the cast.
	 */
	public static void setRootNode(Vector vecNode) {

		root.removeAllChildren();

		for (int i = 0; i < vecNode.size(); i++) {
			String strUnit = (String)vecNode.get(i);
			setRootNode(strUnit);
		}
		treeModel.reload(root);
	}

	public static void setRootNode(String strNode) {
		DefaultMutableTreeNode nodeSwing = new DefaultMutableTreeNode(strNode);
		// The "jp." prefix matches the root's own label, so a child "brisarex" is looked up under
		// "jp.brisarex".
		String strNodePath = "jp." + strNode;
		root.add(nodeSwing);
		setUnitTreeNode(strNodePath , nodeSwing);
	}

	/**
	 * Builds the tree depth first, so "brisarex" under "jp" leads to key "jp.brisarex" and then to
	 * "jp.brisarex.jplink". A key with no unit stays a leaf.
	 */
	public static void setUnitTreeNode(String strKey , DefaultMutableTreeNode objNode) {

		UnitBaseCtrl Ubc = common.getUnit(strKey);
		if (Ubc != null) {

			// The unit's child names come from JpDetailBean, and each one is recursed into with
			// the key extended by "." and that name.
			JpDetailBean JpUnit = JpDetailBean.getInstance(Ubc);
			for (int i = 0; i < JpUnit.size(); i++) {

				String strUnitName = JpUnit.getUnitName(i);
				DefaultMutableTreeNode nodeSwing = new DefaultMutableTreeNode(strUnitName);
				objNode.add(nodeSwing);
				String strJpPath = strKey + "." + strUnitName;
				setUnitTreeNode(strJpPath , nodeSwing);
			}
		}
	}

	/**
	 * Adds one row at the end by growing the row count first and then writing the name and value
	 * into its two cells.
	 */
	protected void showProperty(String propName, String propValue) {

		DefaultTableModel model = (DefaultTableModel)tblUnit.getModel();

		int row = model.getRowCount();

		model.setRowCount(row + 1);

		tblUnit.setValueAt(propName, row, 0);
		tblUnit.setValueAt(propValue, row, 1);
	}

	/**
	 * Initialized at class load, before any frame exists, so setRootNode can use root and
	 * treeModel even before the constructor runs.
	 */
	private static DefaultTreeModel treeModel = new DefaultTreeModel(getJpRoot());

	private static JMenuBar mb ;
	private static JMenuItem close;
	private static JMenuItem version;
	private static JMenuItem SystemClose;
	private static JMenuItem folderRead;
	private static JMenuItem linkCommand;
	private static JMenuItem linkOpen;
	private static JMenuItem linkRemove;
	private static JMenuItem linkSetting;

	/**
	 * Run after a new jar path is stored, both from a drop and from the jar menu item.
	 */
	private final static String JP_NAVI_TREE_SETUP = "jp.brisarex.navigate.setTreeRepaint();";

	/**
	 * Shared column headers, filled in the constructor and reused each time setUnitView makes a
	 * new model.
	 */
	private static Object[] rowData = new Object[2];

	/**
	 * Builds the menus, the tree and table pane on the left, the log pane on the right and the
	 * script row at the bottom. The frame registers itself as drop target on the tree, table, log
	 * pane, script field and frame, so a file dropped on any of them goes to drop. Debug logging
	 * starts off and the other four levels start on.
	 */
	public NaviGateFrame() {

		super("なびGate");

		setSize(640,480);
		setLocationRelativeTo(null);

		rowData [0] = "項目種別";
		rowData [1] = "情報";

		DefaultTableModel model
			= new DefaultTableModel(rowData, 0);
		tblUnit.setModel(model);

		content = new JPanel();
		content.setLayout(new BorderLayout());

		JPanel pnlNorth = new JPanel();
		pnlNorth.setLayout(new BorderLayout());

		mb = new JMenuBar();
		JMenu  JNgMenu = new JMenu("全般");
		close = new JMenuItem("終了");
		close.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));
		close.addActionListener(this);

		version = new JMenuItem("ヴァージョン");
		version.addActionListener(this);

		// These boxes must exist before txtArea is assigned further down, because setTxtArea reads
		// their state as soon as txtArea is non-null.
		CheckDebug = new JCheckBoxMenuItem("Debugをログ出力する");
		CheckDebug.setState(false);
		JNgMenu.add(CheckDebug);

		CheckInfo  = new JCheckBoxMenuItem("Infoをログ出力する");
		CheckInfo.setState(true);
		JNgMenu.add(CheckInfo);

		CheckWarn = new JCheckBoxMenuItem("Warnをログ出力する");
		CheckWarn.setState(true);
		JNgMenu.add(CheckWarn);

		CheckError = new JCheckBoxMenuItem("Errorをログ出力する");
		CheckError.setState(true);
		JNgMenu.add(CheckError);

		CheckFatal = new JCheckBoxMenuItem("Fatalをログ出力する");
		CheckFatal.setState(true);
		JNgMenu.add(CheckFatal);

		JNgMenu.addSeparator();
		JNgMenu.add(version);
		JNgMenu.addSeparator();

		JNgMenu.add(close);
		JNgMenu.addSeparator();

		JMenu SystemMenu = new JMenu("JpSystem");

		SystemClose = new JMenuItem("封殺（強制終了）");
		SystemClose.addActionListener(this);
		SystemMenu.add(SystemClose);

		JNgMenu.add(SystemMenu);
		mb.add(JNgMenu);

		JMenu JpCommodNgMenu = new JMenu("コマンド");

		folderRead = new JMenuItem("フォルダ内のUnitをセットで読み込む");
		folderRead.addActionListener(this);
		JpCommodNgMenu.add(folderRead);

		itmJarLoad = new JMenuItem("JarのUnitを取り込む");
		itmJarLoad.addActionListener(this);
		JpCommodNgMenu.add(itmJarLoad);

		ChildRead = new JMenuItem("JarのUnitを下層に取り込む");
		ChildRead.addActionListener(this);
		JpCommodNgMenu.add(ChildRead);

		ChildFolder = new JMenuItem("フォルダ内部のUnitを下層に取り込む");
		ChildFolder.addActionListener(this);
		JpCommodNgMenu.add(ChildFolder);

		JpCommodNgMenu.addSeparator();

		linkOpen = new JMenuItem("JpLinkの作成");
		linkOpen.addActionListener(this);
		JpCommodNgMenu.add(linkOpen);

		linkCommand = new JMenuItem("Link先へコマンド送付");
		linkCommand.addActionListener(this);
		JpCommodNgMenu.add(linkCommand);

		linkRemove = new JMenuItem("JpLinkの開放");
		linkRemove.addActionListener(this);
		JpCommodNgMenu.add(linkRemove);

		JpCommodNgMenu.addSeparator();

		linkSetting = new JMenuItem("JpLinkのアカウントの設定");
		linkSetting.addActionListener(this);
		JpCommodNgMenu.add(linkSetting);

		chkAnonymous =
			new JCheckBoxMenuItem("JpLinkのAnonymousでの接続を有効にする。");
		chkAnonymous.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A,ActionEvent.ALT_MASK));
		chkAnonymous.addActionListener(this);
		// The anonymous box starts from jplink's current setting rather than a fixed default.
		chkAnonymous.setSelected(jplink.getAnonymous());
		JpCommodNgMenu.add(chkAnonymous);

		mb.add(JpCommodNgMenu);

		pnlNorth.add(BorderLayout.NORTH, mb);

		JPanel pnlWest = new JPanel();
		pnlWest.setLayout(new BorderLayout());

		treeUnit = new JTree(treeModel);
		treeUnit.addTreeSelectionListener(this);
		treeUnit.setRootVisible(true);
		new DropTarget(treeUnit, this);

		JScrollPane scrPane = new JScrollPane();
		scrPane.getViewport().setView(treeUnit);
		scrPane.setPreferredSize(new Dimension(200 ,150));
		JLabel lblUnit = new JLabel("JpUnit");

		JPanel pnlWestSouth = new JPanel();
		pnlWestSouth.setLayout(new BorderLayout());

		pnlWestSouth.add(BorderLayout.CENTER , lblUnit);
		pnlWestSouth.add(BorderLayout.SOUTH , scrPane );

		pnlWest.add(BorderLayout.NORTH , pnlWestSouth );

		JPanel pnlWestTable = new JPanel();
		pnlWestTable.setLayout(new BorderLayout());
		pnlWestTable.setSize(10 , 10);

		JLabel lblMethod = new JLabel("メソッド");
		pnlWestTable.add(BorderLayout.NORTH , lblMethod);

		new DropTarget(tblUnit, this);
		
		JScrollPane paneTable = new JScrollPane(tblUnit);
		paneTable.setPreferredSize(new Dimension(300 , 200 ));
		pnlWestTable.add(BorderLayout.CENTER , paneTable );

		pnlWest.add(BorderLayout.CENTER , pnlWestTable);

		content.add(BorderLayout.NORTH , pnlNorth);

		txtArea = new JTextPane();
		new DropTarget(txtArea,this);

		JScrollPane scrollPane = new JScrollPane(txtArea);

		// The divider starts 200 pixels from the left, and the one-touch arrows let either side be
		// collapsed.
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT ,
									      pnlWest , scrollPane );
		split.setDividerLocation(200);
		split.setOneTouchExpandable(true);
		content.add(BorderLayout.CENTER , split);

		JPanel pnlSouth = new JPanel();
		pnlSouth.setLayout(new BorderLayout());

		txtJpScript = new JTextField();
		txtJpScript.addActionListener(this);
		new DropTarget(txtJpScript, this);
		
		JLabel lblJpScript = new JLabel("JpScript:");

		pnlSouth.add(BorderLayout.WEST, lblJpScript);
		pnlSouth.add(BorderLayout.CENTER, txtJpScript);

		btnPrint = new JButton("実行");
		btnPrint.addActionListener(this);
		pnlSouth.add(BorderLayout.EAST, btnPrint);

		content.add(BorderLayout.SOUTH , pnlSouth);

		getContentPane().add(BorderLayout.CENTER, content);

		addWindowListener(this);

		new DropTarget(this, this);
	}

	/**
	 * Reads the menu box directly; it needs a built frame because chkAnonymous is null before
	 * that.
	 */
	public static boolean getAnonymousState() {
		return chkAnonymous.getState();
	}

	public static void setAnonymousState(boolean blnAnonymous) {
		chkAnonymous.setState(blnAnonymous);
	}

	/**
	 * Works out which widget fired by comparing the event source with each stored widget. Pressing
	 * Enter in the script field and clicking the run button take the same path.
	 */
	public void actionPerformed(ActionEvent evt) {

		if (btnPrint == evt.getSource()  || txtJpScript == evt.getSource()) {

			String jpWord= txtJpScript.getText();

			// Only a leading "@" switches modes. "@jp.brisarex.jplink;" becomes
			// "jp.brisarex.navigate.checkJpPath(jp.brisarex.jplink);", with every ";" removed from the
			// rest.
			if (jpWord.indexOf("@") == 0) {

				// The text after "@" is cut out first.
				jpWord = jpWord.substring(1 , jpWord.length());
				jpWord = "jp.brisarex.navigate.checkJpPath(" + jpWord.replaceAll(";", "") + ");";
				setTxtArea("UnitData:" + jpWord , "I");
				NaviGate.JpCommandRunning(jpWord);

			} else {

				// Text without a leading "@" is logged at Info and then run exactly as typed.
				setTxtArea("JpScriptExec:" + jpWord , "I");
				NaviGate.JpCommandRunning(jpWord);
			}
		} else if (chkAnonymous == evt.getSource()) {
			// The action fires after the box has toggled, so the new state is sent, for example
			// "jp.brisarex.jplink.setAnonymous(true);".
			NaviGate.JpCommandRunning("jp.brisarex.jplink.setAnonymous(" + getAnonymousState() + ");");
		} else if (close == evt.getSource()) {
			// Quit hides the window and calls NaviGate.Close, the same steps as closing the
			// window.
			setVisible(false);
			NaviGate.Close();
		} else if (SystemClose == evt.getSource()) {
			NaviGate.JpCommandRunning("jp.brisarex.forceout();");
		} else if (folderRead == evt.getSource() ) {

			dlgPulgin dialog = new dlgPulgin(this);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);

		} else if (ChildRead == evt.getSource()) {

			// Both child-import dialogs are given the current unit list from JpDetailBean when
			// they are opened.
			JpDetailBean JpUnit = JpDetailBean.getInstance();
			Vector vecList = JpUnit.getVecJpList();

			dlgChildUnit dialog = new dlgChildUnit(this , vecList);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);


		} else if (ChildFolder == evt.getSource()) {

			JpDetailBean JpUnit = JpDetailBean.getInstance();
			Vector vecList = JpUnit.getVecJpList();

			dlgChildFolderUnit dialog = new dlgChildFolderUnit(this , vecList);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);

		} else if (itmJarLoad == evt.getSource()) {

			try {
				// The chooser opens in the working directory with the jar filter already selected.
				JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));

				chooser.setDialogTitle("ファイル読み込み");
				JarFilter filter = new JarFilter();
				chooser.addChoosableFileFilter(filter);
				chooser.setFileFilter(filter);

				int loadACcept = chooser.showOpenDialog(this);

				if ( loadACcept == JFileChooser.APPROVE_OPTION ) {

					LogPrint.setLogPrint("ファイル展開要求承諾", "D");
					// Appending "" turns the selected File into its path string.
					common.setJarFile(chooser.getSelectedFile() + "");
					NaviGate.JpCommandRunning(JP_NAVI_TREE_SETUP);

				} else if ( loadACcept == JFileChooser.CANCEL_OPTION ) {
					LogPrint.setLogPrint("ファイル展開取消承諾", "D");
				} else if ( loadACcept == JFileChooser.ERROR_OPTION ) {
					LogPrint.setLogPrint("ファイル展開拒否承諾", "D");
				} else {
					LogPrint.setLogPrint("想定外の返答が帰ってきました", "E");
					System.out.println(loadACcept);
				}

			} catch(Exception e) {

				LogPrint.setLogPrint("Unit展開時に致命的なエラーが発生しました。処理は中断しませんが、他のテキストツール等で速やかにデータを保存されることを勧告します", "E");
			}

		} else if (linkCommand == evt.getSource()) {

			// Each current link is copied into a new Vector for the dialog, and the same copy is
			// made for link removal below.
			java.util.Vector vecLink = new java.util.Vector();
			for (int i = 0; i < jplink.size(); i++) {
				vecLink.add(jplink.get(i));
			}
			
				dlgLinkCommond dialog = new dlgLinkCommond(this , vecLink);
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);

		} else if (linkRemove == evt.getSource()) {

			java.util.Vector vecLink = new java.util.Vector();
			for (int i = 0; i < jplink.size(); i++) {
				vecLink.add(jplink.get(i));
			}
			
				dlgLinkRemove dialog = new dlgLinkRemove(this , vecLink);
				dialog.setLocationRelativeTo(null);
				dialog.setVisible(true);

		} else if (linkSetting == evt.getSource()) {

			dlgAccess dialog = new dlgAccess(this);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);

		} else if (linkOpen == evt.getSource()) {

			dlgLinkOpen dialog = new dlgLinkOpen(this);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);

		} else if (version == evt.getSource()) {

			// This local shadows the static field of the same name. With MyJpPath "brisarex" the
			// script run is "jp.brisarex.viewVersion('jp.brisarex');".
			String strMyJpPath = "jp." + NaviGate.getString("MyJpPath");
			NaviGate.JpCommandRunning("jp.brisarex.viewVersion('" + strMyJpPath +"');");
		}
	}

	/**
	 * Hides the frame before NaviGate.Close, matching the Quit menu item.
	 */
	public void windowClosing(WindowEvent e) {
		setVisible(false);
		NaviGate.Close();
	}
	/**
	 * The remaining window events need no handling but must be implemented for WindowListener.
	 */
	public void windowOpened(WindowEvent e) { }
	public void windowIconified(WindowEvent e) { }
	public void windowDeiconified(WindowEvent e) { }
	public void windowClosed(WindowEvent e) { }
	public void windowActivated(WindowEvent e) { }
	public void windowDeactivated(WindowEvent e) { }
}
