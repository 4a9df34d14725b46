/*
 * IRC client unit built on the martyr library. onBoot registers the console view and the IRC menu
 * by running commands that refer to objects stored in myUdb, and connect opens a JpSocket and
 * hands it to an IRCConnection. The connection's listener callbacks are posted to the Swing event
 * thread and dispatched by handle. Channel and private panes live in panes and are each registered
 * as a view; values for other units, such as STATE, nickname and PRIVMSG, are published through
 * setString commands. Outgoing lines go through send, and DCC file sends run on their own thread.
 */
package jp.eldetor.irc;

import f00f.net.irc.martyr.IRCConnection;
import f00f.net.irc.martyr.State;
import f00f.net.irc.martyr.clientstate.Member;
import f00f.net.irc.martyr.util.FullNick;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jp.brisarex.socket.JpServerSocket;
import jp.brisarex.socket.JpSocket;
import jp.eldetor.docking.UnitBaseCtrlEx;
import jp.eldetor.math.DiceScript;

/**
 * IRCクライアントユニット（jp.gt.irc）。
 * コンソールとチャンネルごとのペインをビューに、IRCメニューを操作メニューに置き、
 * 受け取った発言などを他のユニットへ公開する（nickname, STATE, HOST, ADDRESS, MYROOM, PRIVMSG, CharacterNames）。
 */
public class IRCUnit extends UnitBaseCtrlEx implements IRCConnection.Listener {
	public static final String VERSION = "1.0.0";
	/** ログの各行の先頭の時刻。ログ保存は先頭2文字を時として読む */
	public static final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
	/** キャラクター名の一覧の先頭（選ぶとキャラクター名を付けない） */
	public static final String NO_CHARACTER = "（なし）";
	private static final Color INFO_COLOR = Color.GRAY;
	private static final Color ERROR_COLOR = Color.RED;
	/**
	 * Colour for lines this client sends itself.
	 */
	private static final Color OWN_COLOR = new Color(0x336633);

	/**
	 * Null until the first connect, then replaced by each new connection.
	 */
	private IRCConnection irc;
	/**
	 * Created in onBoot; the many methods that log to it expect boot to have run.
	 */
	private IRCConnectionPane console;
	private IRCMenu menu;
	/**
	 * Created on first use and reused for later connects.
	 */
	private IRCStartDialog startDialog;
	/** IRC接続のこちら側のアドレス（DCC SENDで相手に知らせる） */
	private InetAddress localAddress;
	/** 小文字にしたチャンネル名（個人宛てはニックネーム）→ペイン */
	private final Map panes = new HashMap();

	public IRCUnit() {
		super("IRCUnit");
		myUdb.setString("version", VERSION);
		myUdb.setString("creator", "ななし");
		myUdb.setString("since", "2006 12/30");
		// DCC SENDで受け取ったファイルの置き場所
		myUdb.setString("SEND_DIR", "share");
		// CHARACTER_NAMES_MODEL is static and shared by every pane, so NO_CHARACTER is added once
		// and stays at index 0, which addCharacterName skips.
		if (IRCChannelPane.CHARACTER_NAMES_MODEL.getSize() == 0) {
			IRCChannelPane.CHARACTER_NAMES_MODEL.addElement(NO_CHARACTER);
		}
	}

	public void UnitInterfaceListener(String key) {
	}

	protected void onBoot() {
		console = new IRCConnectionPane();
		// Each object is stored in myUdb before the command that names it as jp.gt.irc::CONSOLE or
		// ::MENU.
		myUdb.set("CONSOLE", console);
		JpCommandRunning("jp.gt.addView('IRC_CONSOLE','IRCコンソール',(javax.swing.Icon)null,(javax.swing.JComponent)jp.gt.irc::CONSOLE,'GTMAIN','',0f);");
		menu = new IRCMenu();
		myUdb.set("MENU", menu);
		JpCommandRunning("jp.gt.addMenu((javax.swing.JMenuItem)jp.gt.irc::MENU);");
		// Starts as 未接続; stateChanged publishes later states.
		publish("STATE", "未接続");
	}

	protected void onCall() {
	}

	protected void onQuit() {
		// QUIT is sent before disconnecting; connect also calls this to drop an earlier
		// connection, and irc keeps the old object afterwards.
		if (irc != null) {
			irc.sendCommand("QUIT");
			irc.disconnect();
		}
	}

	/**
	 * 他のユニットへ値を公開する（リプライが送られる）
	 */
	private void publish(String key, String value) {
		// publish("STATE","未接続") runs jp.gt.irc.setString('STATE','未接続'); the value goes inside
		// the quotes as it is.
		JpCommandRunning("jp.gt.irc.setString('" + key + "','" + value + "');");
	}

	/**
	 * サーバへ1行送る。接続していなければコンソールに知らせる
	 */
	private void send(String line) {
		// With no connection, or one already down, the line is dropped and only logged.
		if (irc == null || irc.getState() == State.UNCONNECTED) {
			console.logPrint("IRCサーバに接続していません。", ERROR_COLOR);
			return;
		}
		irc.sendCommand(line);
	}

	private String me() {
		return irc == null ? "" : irc.getClientState().getNick();
	}

	private static boolean isChannel(String name) {
		// Names starting with #, &, + or ! are channels, so #room is one and a bare nick is not;
		// an empty name is false before charAt is read.
		return name.length() > 0 && "#&+!".indexOf(name.charAt(0)) >= 0;
	}

	//---------------- メニュー・ペインから呼ばれるコマンド ----------------

	/** 接続ダイアログを開く */
	public void connect() {
		if (startDialog == null) {
			startDialog = new IRCStartDialog();
		}
		// The dialog is stored under DIALOG before the positioning command names it, and shown
		// only after being placed.
		myUdb.set("DIALOG", startDialog);
		JpCommandRunning("jp.gt.setLocationRelativeToDockingFrame((java.awt.Window)jp.gt.irc::DIALOG);");
		startDialog.setVisible(true);
	}

	/** nicknameに設定されたニックネームでサーバに接続する */
	public void connect(String server, int port, String password) {
		onQuit();
		// The nickname value is passed for nick, user and real name alike.
		String nick = myUdb.getString("nickname");
		try {
			Socket socket = new JpSocket(server, port);
			irc = new IRCConnection();
			irc.addListener(this);
			new DccSetup(irc, myUdb);
			myUdb.set("ADDRESS", socket.getInetAddress());
			// Remembered for sendFile, which announces this address to the receiver.
			localAddress = socket.getLocalAddress();
			myUdb.setString("SERVER", server);
			console.logPrint(server + ":" + port + " に接続します。", INFO_COLOR);
			irc.connect(socket, server, password, nick, nick, nick);
			// The nick item is enabled at once; the other items wait for registration in
			// stateChanged.
			menu.getNickItem().setEnabled(true);
		} catch (IOException e) {
			console.logPrint("サーバに接続できません：" + e, ERROR_COLOR);
		}
	}

	public void join() {
		String input = JOptionPane.showInputDialog(console, "入室するチャンネル（キーがあれば空白の後に）", "#");
		if (input != null && input.trim().length() > 0) {
			// Splits on runs of spaces into at most two parts: "#room secret" gives
			// join("#room","secret"), and "#room" alone gives an empty key.
			String[] ch = input.trim().split(" +", 2);
			join(ch[0], ch.length > 1 ? ch[1] : "");
		}
	}

	/** チャンネルに入る。ニックネームなら1対1のペインを開く */
	public void join(String channel, String key) {
		if (isChannel(channel)) {
			send("JOIN " + channel + (key.length() > 0 ? " " + key : ""));
		} else {
			// A name that is not a channel only opens a private pane; nothing is sent.
			pane(channel);
		}
	}

	public void part() {
		String ch = choosePane("退室するチャンネル");
		if (ch != null) {
			part(ch, "part");
		}
	}

	public void part(String channel, String message) {
		if (isChannel(channel)) {
			// The message follows a colon so it may contain spaces.
			send("PART " + channel + " :" + message);
		} else {
			// A private pane has nothing to tell the server, so only the pane is removed.
			removePane(channel);
		}
	}

	public void list(String mask) {
		send(mask.length() > 0 ? "LIST " + mask : "LIST");
	}

	/** 他のユニットが使うチャンネル（MYROOM）を選ぶ */
	public void setActiveChannel() {
		String ch = choosePane("アクティブにするチャンネル");
		if (ch != null) {
			// invite later offers MYROOM as its default channel.
			publish("MYROOM", ch);
		}
	}

	public void nick() {
		String nick = JOptionPane.showInputDialog(console, "新しいニックネーム", me());
		if (nick != null && nick.trim().length() > 0) {
			send("NICK " + nick.trim());
		}
	}

	public void whois(String nick) {
		send("WHOIS " + nick);
	}

	/** アクティブチャンネル（MYROOM）を初期値に、招待するチャンネルを尋ねる */
	public void invite(String nick) {
		String ch = JOptionPane.showInputDialog(console, nick + "を招待するチャンネル", myUdb.getString("MYROOM"));
		if (ch != null && ch.trim().length() > 0) {
			send("INVITE " + nick + " " + ch.trim());
		}
	}

	public void mode(String channel, String nick, String mode) {
		// mode("#c","nick","+o") sends MODE #c +o nick.
		send("MODE " + channel + " " + mode + " " + nick);
	}

	public void kick(String channel, String nick) {
		send("KICK " + channel + " " + nick);
	}

	public void topic(String channel, String topic) {
		send("TOPIC " + channel + " :" + topic);
	}

	/** キャラクター名を各ペインの一覧に加える */
	public void addCharacterName(String name) {
		// A name already listed is not added again, but the list is still published.
		if (IRCChannelPane.CHARACTER_NAMES_MODEL.getIndexOf(name) < 0) {
			IRCChannelPane.CHARACTER_NAMES_MODEL.addElement(name);
		}
		StringBuffer names = new StringBuffer();
		// Starts at 1 to leave out NO_CHARACTER: a model holding （なし）, A, B publishes "A,B".
		for (int i = 1; i < IRCChannelPane.CHARACTER_NAMES_MODEL.getSize(); i++) {
			names.append(i > 1 ? "," : "").append(IRCChannelPane.CHARACTER_NAMES_MODEL.getElementAt(i));
		}
		publish("CharacterNames", names.toString());
	}

	public void addAutoSave(String channel) {
		setList("AUTOLOG", channel, true);
	}

	public void removeAutoSave(String channel) {
		setList("AUTOLOG", channel, false);
	}

	public void addAutoJoin(String channel) {
		setList("AUTOJOIN", channel, true);
	}

	public void removeAutoJoin(String channel) {
		setList("AUTOJOIN", channel, false);
	}

	/** 入力中であることをチャンネルに知らせる */
	public void setEditing(String channel, boolean editing) {
		// Wrapped in \001 like a CTCP message; the NOTICE branch of handle reads \001EDITING true
		// or false on the other side.
		send("NOTICE " + channel + " :\001EDITING " + editing + "\001");
	}

	/** ファイルをDCC SENDで送る。SEND_PORT（無ければ空いているポート）で相手の接続を待つ */
	public void sendFile(final String nick, String path) {
		final File file = new File(path);
		final String port = myUdb.getString("SEND_PORT");
		new Thread("DCC SEND " + file.getName()) {
			public void run() {
				try {
					// A missing SEND_PORT gives 0, letting the system choose a free port.
					ServerSocket server = new JpServerSocket(port == null ? 0 : Integer.parseInt(port));
					try {
						long ip = 0;
						byte[] address = localAddress.getAddress();
						for (int i = 0; i < address.length; i++) {
							// Packs the address bytes big-endian into one number: bytes 1,2,3,4
							// give 16909060; & 0xff keeps bytes above 127 from going negative, and
							// a long keeps results above 2^31 positive.
							ip = ip << 8 | (address[i] & 0xff);
						}
						// Spaces in the file name become underscores because the DCC fields are
						// separated by spaces.
						send("PRIVMSG " + nick + " :\001DCC SEND " + file.getName().replace(' ', '_') + " " + ip + " " + server.getLocalPort() + " " + file.length() + "\001");
						// If nobody connects within 120 seconds, accept throws a
						// SocketTimeoutException, an IOException, and the send is logged as
						// failed.
						server.setSoTimeout(120000);
						Socket s = server.accept();
						try {
							InputStream in = new FileInputStream(file);
							try {
								OutputStream out = s.getOutputStream();
								byte[] buf = new byte[1024];
								int dat;
								while ((dat = in.read(buf, 0, buf.length)) != -1) {
									out.write(buf, 0, dat);
								}
								out.flush();
								// 受け手は受け取った合計を4バイトずつ返す。合計がそろうか閉じられるまで読む
								DataInputStream ack = new DataInputStream(s.getInputStream());
								// If the receiver closes before its total reaches the file length,
								// readInt throws EOFException and the send is logged as failed.
								while (ack.readInt() < file.length()) {
								}
							} finally {
								in.close();
							}
						} finally {
							s.close();
						}
						console.logPrint(nick + "へ " + file.getName() + " を送りました。", INFO_COLOR);
					} finally {
						// The listening socket is closed whether or not a transfer took place.
						server.close();
					}
				} catch (IOException e) {
					console.logPrint(nick + "へ " + file.getName() + " を送れませんでした：" + e, ERROR_COLOR);
				}
			}
		}.start();
	}

	private void setList(String key, String channel, boolean add) {
		// Removing first keeps each channel once: adding #a to [#a, #b] gives [#b, #a], and
		// removing a missing one changes nothing.
		List list = new ArrayList(Arrays.asList(channels(key)));
		list.remove(channel);
		if (add) {
			list.add(channel);
		}
		myUdb.set(key, list.toArray(new String[list.size()]));
	}

	private String[] channels(String key) {
		Object value = myUdb.get(key);
		// Anything that is not a String[], null included, reads as an empty list.
		return value instanceof String[] ? (String[]) value : new String[0];
	}

	//---------------- ペイン ----------------

	private String choosePane(String message) {
		// Offers the display names of open panes; the result is null when none are open or the
		// dialog is cancelled.
		Object[] names = panes.values().toArray();
		for (int i = 0; i < names.length; i++) {
			names[i] = ((IRCChannelPane) names[i]).getName();
		}
		if (names.length == 0) {
			console.logPrint("入室しているチャンネルがありません。", INFO_COLOR);
			return null;
		}
		return (String) JOptionPane.showInputDialog(console, message, "IRC", JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
	}

	/** チャンネル（またはニックネーム）のペイン。無ければ作ってビューに加える */
	IRCChannelPane pane(String name) {
		// Looked up lower-cased, so #Room and #room share one pane, while the view id and the
		// PANE_ key use the name as first given.
		IRCChannelPane pane = (IRCChannelPane) panes.get(name.toLowerCase());
		if (pane == null) {
			pane = new IRCChannelPane(name);
			pane.setActionListener(sendListener(pane));
			// Auto-save and auto-join flags come from the stored lists, matched with exact case.
			pane.setAutoSave(Arrays.asList(channels("AUTOLOG")).contains(name));
			pane.setAutoJoin(Arrays.asList(channels("AUTOJOIN")).contains(name));
			panes.put(name.toLowerCase(), pane);
			// Stored in myUdb before the addView command names it as jp.gt.irc::PANE_ plus the
			// name.
			myUdb.set("PANE_" + name, pane);
			JpCommandRunning("jp.gt.addView('IRC_" + name + "','" + name + "',(javax.swing.Icon)null,(javax.swing.JComponent)jp.gt.irc::PANE_" + name + ",'IRC_CONSOLE','',0f);");
		}
		return pane;
	}

	private void removePane(String name) {
		// The view and the PANE_ entry are cleared only when a pane was open under that name.
		if (panes.remove(name.toLowerCase()) != null) {
			JpCommandRunning("jp.gt.removeView('IRC_" + name + "');");
			myUdb.set("PANE_" + name, null);
		}
	}

	/** 発言欄の送信：キャラクター名を付け、ダイスにスタンプして送る */
	private ActionListener sendListener(final IRCChannelPane pane) {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String text = pane.getMessage();
				// An empty field sends nothing.
				if (text.length() == 0) {
					return;
				}
				// A non-empty selected character name goes before the text, joined with a
				// full-width colon.
				if (pane.getSelectedString().length() > 0) {
					text = pane.getSelectedString() + "：" + text;
				}
				text = DiceScript.timeStamp(text);
				send("PRIVMSG " + pane.getName() + " :" + text);
				// The line is also shown in this pane in OWN_COLOR and published as PRIVMSG with
				// the same sender, target, text layout that handle uses for incoming messages.
				pane.logPrint("<" + me() + "> " + text, OWN_COLOR);
				publish("PRIVMSG", me() + " " + pane.getName() + " " + text);
				pane.setMessage("");
			}
		};
	}

	private static DefaultListModel members(IRCChannelPane pane) {
		return (DefaultListModel) pane.getUserList().getModel();
	}

	private static int indexOf(IRCChannelPane pane, String nick) {
		DefaultListModel model = members(pane);
		for (int i = 0; i < model.getSize(); i++) {
			// Compared case-insensitively; -1 when the nick is not listed.
			if (((Member) model.get(i)).getNick().getNick().equalsIgnoreCase(nick)) {
				return i;
			}
		}
		return -1;
	}

	/** 参加者を加える（同じニックネームは置き換える） */
	private static void putMember(IRCChannelPane pane, FullNick nick, boolean ops) {
		// An existing entry is replaced in place, keeping its position in the list.
		int i = indexOf(pane, nick.getNick());
		if (i >= 0) {
			members(pane).set(i, new Member(nick, ops));
		} else {
			members(pane).addElement(new Member(nick, ops));
		}
	}

	private static boolean removeMember(IRCChannelPane pane, String nick) {
		int i = indexOf(pane, nick);
		if (i >= 0) {
			members(pane).remove(i);
		}
		// The result tells QUIT handling which panes had the nick.
		return i >= 0;
	}

	//---------------- 受信 ----------------

	public void stateChanged(final State state) {
		// Posted to the event thread because it changes menu items and the console.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				console.setState(irc);
				// REGISTERED maps to 接続中, UNREGISTERED to 接続処理中 and anything else to 未接続.
				publish("STATE", State.REGISTERED.equals(state) ? "接続中" : State.UNREGISTERED.equals(state) ? "接続処理中" : "未接続");
				// Join, part, list and MYROOM items work only once registered; the nick item only
				// needs a connection.
				menu.getJoinItem().setEnabled(State.REGISTERED.equals(state));
				menu.getPartItem().setEnabled(State.REGISTERED.equals(state));
				menu.getListItem().setEnabled(State.REGISTERED.equals(state));
				menu.getMyroomItem().setEnabled(State.REGISTERED.equals(state));
				menu.getNickItem().setEnabled(!State.UNCONNECTED.equals(state));
			}
		});
	}

	public void received(final String prefix, final String command, final String[] params) {
		// Posted to the event thread because handle changes panes, member lists and views.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				handle(prefix, command, params);
			}
		});
	}

	/**
	 * 受け取ったメッセージをペインとコンソールに反映する
	 */
	void handle(String prefix, String command, String[] params) {
		// A missing prefix becomes an empty FullNick.
		FullNick from = new FullNick(prefix == null ? "" : prefix);
		String nick = from.getNick();
		boolean mine = nick.equalsIgnoreCase(me());
		// The last parameter is the trailing text; with no parameters it is empty.
		String text = params.length > 0 ? params[params.length - 1] : "";
		// 001 is the server's welcome: nickname and HOST are published and every AUTOJOIN channel
		// is joined.
		if ("001".equals(command)) {
			console.logPrint(text, null);
			publish("nickname", me());
			publish("HOST", myUdb.getString("SERVER"));
			String[] autoJoin = channels("AUTOJOIN");
			for (int i = 0; i < autoJoin.length; i++) {
				send("JOIN " + autoJoin[i]);
			}
		} else if ("433".equals(command)) {
			// params[1] is the nickname the server refused.
			console.logPrint("ニックネーム " + params[1] + " は使用中です。ニックネームを変更してください。", ERROR_COLOR);
		} else if ("JOIN".equals(command)) {
			IRCChannelPane pane = pane(params[0]);
			// Our own join only opens the pane; other users are added as members without ops.
			if (mine) {
				pane.logPrint(params[0] + " に入室しました。", INFO_COLOR);
			} else {
				putMember(pane, from, false);
				pane.logPrint(nick + " が入室しました。", INFO_COLOR);
			}
		} else if ("PART".equals(command) && panes.containsKey(params[0].toLowerCase())) {
			if (mine) {
				removePane(params[0]);
				console.logPrint(params[0] + " から退室しました。", INFO_COLOR);
			} else {
				removeMember(pane(params[0]), nick);
				pane(params[0]).logPrint(nick + " が退室しました。", INFO_COLOR);
			}
		} else if ("QUIT".equals(command)) {
			Object[] p = panes.values().toArray();
			for (int i = 0; i < p.length; i++) {
				// Only panes that listed the nick log the quit.
				if (removeMember((IRCChannelPane) p[i], nick)) {
					((IRCChannelPane) p[i]).logPrint(nick + " が終了しました（" + text + "）。", INFO_COLOR);
				}
			}
		} else if ("NICK".equals(command)) {
			Object[] p = panes.values().toArray();
			for (int j = 0; j < p.length; j++) {
				int i = indexOf((IRCChannelPane) p[j], nick);
				if (i >= 0) {
					Member m = (Member) members((IRCChannelPane) p[j]).get(i);
					// text holds the new nick; the member's ops are kept.
					members((IRCChannelPane) p[j]).set(i, new Member(new FullNick(text), m.hasOps()));
					((IRCChannelPane) p[j]).logPrint(nick + " は " + text + " になりました。", INFO_COLOR);
				}
			}
			// nickname is published only when the new nick is this client's.
			if (text.equalsIgnoreCase(me())) {
				publish("nickname", text);
			}
		} else if ("KICK".equals(command) && panes.containsKey(params[0].toLowerCase())) {
			// params[1] is the kicked nick; when it is ours the pane is closed.
			if (params[1].equalsIgnoreCase(me())) {
				removePane(params[0]);
				console.logPrint(params[0] + " から " + nick + " に追い出されました（" + text + "）。", ERROR_COLOR);
			} else {
				removeMember(pane(params[0]), params[1]);
				pane(params[0]).logPrint(params[1] + " が " + nick + " に追い出されました。", INFO_COLOR);
			}
		} else if ("MODE".equals(command) && panes.containsKey(params[0].toLowerCase())) {
			mode(pane(params[0]), params);
			pane(params[0]).logPrint(nick + " がモードを変更しました：" + join(params, 1), INFO_COLOR);
		} else if ("TOPIC".equals(command) || "332".equals(command)) {
			// The channel is the next-to-last parameter: TOPIC carries channel and topic, 332
			// carries our nick, channel and topic.
			IRCChannelPane pane = pane(params[params.length - 2]);
			pane.setTopic(text);
			pane.logPrint("トピック：" + text, INFO_COLOR);
		} else if ("353".equals(command)) {
			// 353 carries our nick, a channel type, the channel and the names, so params[2] is the
			// channel.
			IRCChannelPane pane = pane(params[2]);
			String[] names = text.trim().split(" +");
			for (int i = 0; i < names.length; i++) {
				// Strips prefix marks, so @op becomes op with ops and +voice becomes voice
				// without; only @ grants ops.
				String name = names[i].replaceFirst("^[~&@%+]+", "");
				if (name.length() > 0) {
					putMember(pane, new FullNick(name), names[i].indexOf('@') >= 0);
				}
			}
		} else if ("PRIVMSG".equals(command)) {
			// Channel messages go to the channel's pane, private ones to a pane named after the
			// sender, created when needed.
			pane(isChannel(params[0]) ? params[0] : nick).logPrint("<" + nick + "> " + text, null);
			publish("PRIVMSG", nick + " " + params[0] + " " + text);
		} else if ("NOTICE".equals(command) && text.startsWith("\001EDITING ")) {
			// Only updates a pane that is already open.
			IRCChannelPane pane = (IRCChannelPane) panes.get((isChannel(params[0]) ? params[0] : nick).toLowerCase());
			if (pane != null) {
				pane.setEditing(nick, text.startsWith("\001EDITING true"));
			}
		} else if ("322".equals(command)) {
			// 322 is a LIST reply: params[1] is the channel and params[2] its user count.
			console.logPrint(new IRCListData(params[1], Integer.parseInt(params[2]), text).toString(), null);
		} else if ("INVITE".equals(command)) {
			console.logPrint(nick + " から " + text + " に招待されました。", INFO_COLOR);
		} else if (command.matches("[45]\\d\\d")) {
			console.logPrint(join(params, 1), ERROR_COLOR);
		} else {
			console.logPrint((prefix == null ? "" : nick + " ") + command + " " + join(params, 1), null);
		}
	}

	/** params[from]以降を空白でつなぐ */
	private static String join(String[] params, int from) {
		StringBuffer sb = new StringBuffer();
		// A from past the end gives an empty string.
		for (int i = from; i < params.length; i++) {
			sb.append(i > from ? " " : "").append(params[i]);
		}
		return sb.toString();
	}

	/** MODEのうちオペレーター権限（+o/-o）を参加者一覧に反映する */
	private static void mode(IRCChannelPane pane, String[] params) {
		boolean plus = true;
		int arg = 2;
		// o, v, h, b, e, I, k, a and q take the next parameter, and l takes one only when adding;
		// for params #c, +o-v, a, b, o uses a, - switches to removing, and v uses up b.
		for (int i = 0; i < params[1].length(); i++) {
			char c = params[1].charAt(i);
			if (c == '+' || c == '-') {
				plus = c == '+';
			} else if ("ovhbeIkaq".indexOf(c) >= 0 || (c == 'l' && plus)) {
				// Only o changes the list, and only for a nick already listed.
				if (c == 'o' && arg < params.length && indexOf(pane, params[arg]) >= 0) {
					putMember(pane, new FullNick(params[arg]), plus);
				}
				arg++;
			}
		}
	}
}
