/*
 * Runs the file-sharing unit. It keeps its settings and Swing components in the unit variables
 * (myUdb) and drives the host application through script strings passed to JpCommandRunning. It
 * holds one FileServer plus a map of FileClient connections keyed by server name. Scripts reach
 * objects only by unit-variable name (jp.gt.file::NAME), so each method stores a component or menu
 * in myUdb before the command that refers to it. openServer, closeServer and the port setters
 * share the single server field. openConnection and closeConnection keep the clients map in step
 * with the docked views and the TREE_ variables.
 */
package jp.eldetor.file;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

import jp.eldetor.docking.UnitBaseCtrlEx;
import jp.brisarex.LogPrint;

/**
 * ファイル共有ユニット。
 */
public class FileUnit extends UnitBaseCtrlEx {
	private FileServer server;
	/**
	 * Maps server name to FileClient; openConnection refuses a name already present, and
	 * closeConnection removes it.
	 */
	private Map clients;
	public final static String VERSION = "0.5.0";
	/**
	 * Toggles between publishing and stopping; the listener added in initMenu swaps its label and
	 * action command on each click.
	 */
	private JMenuItem serverItem;

	public FileUnit() {
		super("FileUnit");
		myUdb.setString("version", VERSION);
		myUdb.setString("creator", "やまびこ");
		myUdb.setString("since", "2007 1/4");
		myUdb.set("ClientIcon",
				getResourceImageIcon("icons/folder_user.png"));
		myUdb.set("ServerIcon", getResourceImageIcon("icons/folder.png"));
		// Default control and data-transfer ports; the FileServer built below and the one rebuilt
		// in closeServer both read them back from here.
		myUdb.set("PORT", new Integer(5555));
		myUdb.set("DTPPORT", new Integer(5556));
		SharedFileViewTree fileview = new SharedFileViewTree();
		myUdb.set("FILES", fileview);
		myUdb.set("FILE_SCROLL", new JScrollPane(fileview));
		// The renderer's icons are static, so setting them here once serves every tree that uses
		// it.
		RemoteFileTreeCellRenderer.cached = getResourceImageIcon("icons/connect.png");
		RemoteFileTreeCellRenderer.noCache = getResourceImageIcon("icons/disconnect.png");
		RemoteFileTreeCellRenderer.buffering = getResourceImageIcon("icons/hourglass.png");
		
		// リスナー登録
		myUdb.addUnitListener("HOST");
		// Each name registered in this block makes a later set of that variable call
		// UnitInterfaceListener.
		myUdb.addUnitListener("PORT");
		myUdb.addUnitListener("DTPPORT");
		myUdb.addUnitListener("ADDRESS");
		myUdb.addUnitListener("IRCSTATE");
		myUdb.addUnitListener("FILECHOOSER");
		myUdb.addUnitListener("sendUnit");

		server = new FileServer(((Integer) myUdb.get("PORT")).intValue(),
				((Integer) myUdb.get("DTPPORT")).intValue());
		clients = new HashMap();
	}

	/**
	 * UnitListenerに登録したUnit変数の値がセットされたときに呼び出される
	 * @param name 登録変数名
	 */
	public void UnitInterfaceListener(String name) {
		// Logs every registered variable change; only HOST and sendUnit act, and both copy the IRC
		// unit's ADDRESS into this unit's ADDRESS.
		LogPrint.setLogPrint("FileUnit:処理付き変数",name + " = "  + myUdb.get(name), LogPrint.INFO);
		if("HOST".equals(name)){
			JpCommandRunning("jp.gt.file.set('ADDRESS',(java.lang.Object)jp.gt.irc::ADDRESS);");
		}else if("sendUnit".equals(name)){
			JpCommandRunning("jp.gt.file.set('ADDRESS',(java.lang.Object)jp.gt.irc::ADDRESS);");
		}
	}

	protected void onBoot() {
		// Asks the IRC unit to send its HOST, STATE and FILECHOOSER values back into this unit's
		// HOST, IRCSTATE and FILECHOOSER variables, which the constructor registered for
		// UnitInterfaceListener.
		JpCommandRunning("jp.gt.irc.setReply('HOST','jp.gt.file','HOST');");
		JpCommandRunning("jp.gt.irc.setReply('STATE','jp.gt.file','IRCSTATE');");
		JpCommandRunning("jp.gt.irc.setReply('FILECHOOSER','jp.gt.file','FILECHOOSER');");
		JpCommandRunning("jp.gt.irc.getString('STATE');");
		JpCommandRunning("jp.gt.file.set('FILECHOOSER',(java.lang.Object)jp.gt::FILECHOOSER);");

		// Docks the shared-files view to the right of ROOT with ratio 0.3, using the ServerIcon
		// and FILE_SCROLL variables filled by the constructor.
		JpCommandRunning("jp.gt.addView('FILES','共有ファイル',(javax.swing.Icon)jp.gt.file::ServerIcon,(javax.swing.JComponent)jp.gt.file::FILE_SCROLL,'ROOT','RIGHT',0.3f);");
		
		// The menu must be in the MENU variable before addMenu can refer to it by name.
		myUdb.set("MENU",initMenu());
		JpCommandRunning("jp.gt.addMenu((javax.swing.JMenuItem)jp.gt.file::MENU);");
	}

	private JMenu initMenu() {
		JMenu m = new JMenu("ファイル共有");
		serverItem = createMenuitem("ファイルを公開する","jp.gt.file.openServer();");
		// This second listener only flips label and command; createMenuitem's listener runs the
		// command, read from the click's event. Swapping the command here therefore does not
		// change what the current click runs: the first click runs openServer() and leaves
		// closeServer() for the next one.
		serverItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if(!serverItem.getActionCommand().equals("jp.gt.file.openServer();")){
					serverItem.setText("ファイルを公開する");
					serverItem.setActionCommand("jp.gt.file.openServer();");
				}else{
					serverItem.setText("ファイル公開を中止する");
					serverItem.setActionCommand("jp.gt.file.closeServer();");
				}
			}});
		m.add(createMenuitem("サーバに接続する","jp.gt.file.openConnection();"));
		m.addSeparator();

		m.add(serverItem);
		return m;
	}

	private JMenuItem createMenuitem(String name, final String command) {
		JMenuItem mi = new JMenuItem(name);
		mi.setActionCommand(command);
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Uses the event's command rather than a captured string, so serverItem's swapped
				// command takes effect from the following click.
				JpCommandRunning(arg0.getActionCommand());
			}
		});
		return mi;
	}

	protected void onCall() {
	}

	public void closeConnection(String serverName) {
		// An unknown name yields a null client; the removal and view cleanup below still run.
		FileClient client = (FileClient) clients.get(serverName);
		clients.remove(serverName);
		// 接続を閉じ、受信を待つクライアントのスレッドも終わらせる
		if (client != null && client.socket != null) {
			try {
				client.socket.close();
			} catch (IOException e) {
			}
		}
		// Removes the docked view and clears both tree variables that openConnection created for
		// this name.
		JpCommandRunning("jp.gt.removeView('FILE_" + serverName + "');");
		myUdb.set("TREE_" + serverName, null);
		myUdb.set("TREE_SCROLL_" + serverName, null);	
	}

	public InetAddress getServerAddress() {
		return null;
	}

	public void openServer() {
		// Asks the UPnP unit to map both ports, labelled FileUnitPI and FileUnitDTP, before the
		// server starts.
		JpCommandRunning("jp.gt.upnp.addPortMapping("+ server.port + ",true,'FileUnitPI');");
		JpCommandRunning("jp.gt.upnp.addPortMapping("+ server.dtpPort + ",true,'FileUnitDTP');");		
		server.start();
	}

	public void closeServer(){
		server.close();
		// Replaces the closed server with a new one on the stored ports, so a later openServer
		// starts this fresh instance; the mappings removed below use these same ports.
		server = new FileServer(((Integer) myUdb.get("PORT")).intValue(),
				((Integer) myUdb.get("DTPPORT")).intValue());
		JpCommandRunning("jp.gt.upnp.deletePortMapping("+ server.port + ",true);");
		JpCommandRunning("jp.gt.upnp.deletePortMapping("+ server.dtpPort + ",true);");
	}
	
	public void setServerPort(int port){
		// Port changes are refused while the server runs; storing PORT as well keeps the value for
		// the server that closeServer rebuilds.
		if(!server.running){
			server.port = port;
			myUdb.set("PORT",new Integer(port));
			JpCommandRunning("jp.gt.file.getString('PORT')");
			LogPrint.setLogPrint("FileUnitポート設定","サーバが使用するポートを" + port + "に変更しました。",LogPrint.INFO);
		}else{
			LogPrint.setLogPrint("FileUnitポート設定","サーバ公開中のポート変更は許可されません。",LogPrint.WARN);
		}
	}
	
	public void setDTPPort(int port){
		if(!server.running){
			// Same rule as setServerPort, applied to the data-transfer port and the DTPPORT
			// variable.
			server.dtpPort = port;
			myUdb.set("DTPPORT",new Integer(port));
			JpCommandRunning("jp.gt.file.getString('DTPPORT')");
			LogPrint.setLogPrint("FileUnitDTPポート設定","データ転送に使用するポートを" + port + "に変更しました。",LogPrint.INFO);
		}else{
			LogPrint.setLogPrint("FileUnitDTPポート設定","サーバ公開中のポート変更は許可されません。",LogPrint.WARN);
		}
		
	}

	protected void onQuit() {
	}

	public void openConnection() {
		OpenConnectionDialog dialog = new OpenConnectionDialog();
		// Stored so the script below can reach the dialog as jp.gt.file::DIALOG and place it
		// relative to the docking frame.
		myUdb.set("DIALOG", dialog);
		JpCommandRunning("jp.gt.setLocationRelativeToDockingFrame((java.awt.Window)jp.gt.file::DIALOG);");
		dialog.show();
	}

	public void openConnection(String serverName,String serverAddress,int port) {
		// A duplicate server name only logs a warning and leaves the existing connection as it is.
		if (clients.get(serverName) != null) {
			LogPrint.setLogPrint("FileUnit","すでに接続されています。",LogPrint.WARN);
			return;
		}
		FileClient client = new FileClient(serverAddress,port,serverName);
		// Both tree variables must exist before addView refers to TREE_SCROLL_ plus the name.
		myUdb.set("TREE_" + serverName, client.getJTree());
		myUdb.set("TREE_SCROLL_" + serverName, new JScrollPane(client.getJTree()));

		// The first client docks below FILES at 0.5; later ones join an existing client's view in
		// CENTER at 0.4. Connecting srvA then srvB gives
		// addView('FILE_srvA',…,'FILES','BOTTOM',0.5f) and then
		// addView('FILE_srvB',…,'FILE_srvA','CENTER',0.4f).
		if (clients.isEmpty()) {
			JpCommandRunning("jp.gt.addView('FILE_"
					+ serverName
					+ "','"
					+ serverName
					+ "',(javax.swing.Icon)jp.gt.file::ClientIcon,"
					+ "(javax.swing.JComponent)jp.gt.file::TREE_SCROLL_"
					+ serverName + ",'FILES','BOTTOM',0.5f);");
		} else {
			// HashMap order is undefined, so with several clients any current one may serve as the
			// anchor view.
			Object preName = clients.keySet().toArray()[0];
			JpCommandRunning("jp.gt.addView('FILE_" + serverName + "','"
					+ serverName
					+ "',(javax.swing.Icon)jp.gt.file::ClientIcon,"
					+ "(javax.swing.JComponent)jp.gt.file::TREE_SCROLL_"
					+ serverName +",'FILE_"
					+ preName + "','CENTER',0.4f);");
		}
		clients.put(serverName, client);
		// 接続に失敗したクライアント自身のcloseConnectionがビューと登録を見つけられるよう、最後に始める
		client.start();
	}

	
	public void send(String serverName ,String message) {
		// Sends through the named client; an IOException is only printed.
		FileClient client = (FileClient) clients.get(serverName);
		try {
			client.send(message);
		} catch (IOException e) {
			e.printStackTrace();
		}	}
}
