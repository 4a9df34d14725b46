/*
 * Builds the Swing panel for one IRC channel: a topic label at the top, the message log beside the
 * member list in the middle, and an input row at the bottom with a character-name box, a typing
 * toggle, a text field and a send button. The constructor runs initialize once, and the lazy
 * getters it reaches create logPane, chatField, submitButton, jComboBox and userList, which the
 * public methods then use directly. Menu actions build script call strings, escape their arguments
 * with scriptString and hand them to IRCUnit.JpCommandRunning. Incoming text goes through
 * logPrint, which timestamps and colours it and, when auto-save is checked, rewrites the day's log
 * file through saveLog.
 */
package jp.eldetor.irc;

import f00f.net.irc.martyr.clientstate.Member;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import jp.eldetor.math.DiceScript;
import jp.brisarex.LogPrint;

public class IRCChannelPane extends JPanel {

	// チャットのPOST用文字
	private JPanel jPanel = null;
	/**
	 * Created by getJComboBox and backed by the shared CHARACTER_NAMES_MODEL; getSelectedString
	 * reads it.
	 */
	private JComboBox jComboBox = null;
	private JButton submitButton = null;
	private JTextField chatField = null;

	private JLabel statusLabel = null;	// チャンネルステータス

	// ログ及び参加者が入るコンテナ
	private JSplitPane splitPane = null;

	// ログ
	private JScrollPane chatScroll = null;
	// 参加者
	private JScrollPane userListScroll = null;

	/**
	 * Also the target of the ison and editing queries this pane passes through, so those methods
	 * need initialize to have run first.
	 */
	private IRCMemberList userList = null;

	private JTextPane logPane = null;
	private DefaultListModel defaultListModel;
	private JPopupMenu userPopUp;
	private JMenuItem whoisItem;
	private JMenuItem privateChatItem;
	private JMenuItem inviteItem;
	private JMenuItem addOpItem;
	private JMenuItem removeOpItem;
	private JMenuItem kickItem;

	private JPopupMenu channelPopup;
	private JMenuItem topicItem;
	private JMenuItem modeItem;
	private JMenuItem partItem;

	/**
	 * Names the per-day log file in saveLog, so each calendar day gets its own file under the
	 * channel's folder.
	 */
	public final static SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy_MM_dd");  //  @jve:decl-index=0:

	/**
	 * This is the default constructor
	 */
	public IRCChannelPane() {
		super();
		initialize();
	}

	/**
	 * The channel name is stored as the component name; every channel command and the log folder
	 * path read it back through getName().
	 */
	public IRCChannelPane(String ch){
		super();
		initialize();
		setName(ch);
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize() {
		statusLabel = new JLabel();
		statusLabel.setText("No Topic");
		// Pressed, released and clicked all route to showPopup because the event that counts as a
		// popup trigger differs between platforms.
		statusLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseReleased(java.awt.event.MouseEvent e) {
				showPopup(e);
			}
			public void mousePressed(java.awt.event.MouseEvent e) {
				showPopup(e);
			}
			public void mouseClicked(java.awt.event.MouseEvent e) {
				showPopup(e);
			}
		});
		this.setLayout(new BorderLayout());
		this.setSize(600, 400);
		// Building the south panel first creates chatField, submitButton and jComboBox, which
		// setActionListener, getMessage and getSelectedString rely on.
		this.add(getJPanel(), BorderLayout.SOUTH);
		this.add(statusLabel, BorderLayout.NORTH);
		this.add(getSplitPane(), BorderLayout.CENTER);
	}

	/**
	 * This method initializes jPanel
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new BorderLayout());
			jPanel.add(getSubmitButton(), java.awt.BorderLayout.EAST);
			jPanel.add(getChatField(), java.awt.BorderLayout.CENTER);
			jPanel.add(getJPanel1(), java.awt.BorderLayout.WEST);
		}
		return jPanel;
	}

	/**
	 * Static, so every channel pane's combo box shows the same list and a name added once appears
	 * in all of them.
	 */
	public static final DefaultComboBoxModel CHARACTER_NAMES_MODEL = new DefaultComboBoxModel();

	/**
	 * This method initializes jComboBox
	 *
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getJComboBox() {
		if (jComboBox == null) {
			jComboBox = new JComboBox(CHARACTER_NAMES_MODEL);
			jComboBox.setPreferredSize(new Dimension(100, 20));
		}
		return jComboBox;
	}

	/**
	 * This method initializes submitButton
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getSubmitButton() {
		if (submitButton == null) {
			submitButton = new JButton();
			submitButton.setText("発言");
			submitButton.setPreferredSize(new java.awt.Dimension(60,20));
		}
		return submitButton;
	}

	int editingLength = 0;

	boolean editing = false;
	private JCheckBoxMenuItem autoSaveItem = null;
	private JCheckBoxMenuItem autoJoinItem = null;
	private JToggleButton writingButton = null;
	private JPanel jPanel1 = null;
	/**
	 * This method initializes chatField
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getChatField() {
		if (chatField == null) {
			chatField = new JTextField();
			chatField.setDragEnabled(true);
		}
		return chatField;
	}

	/**
	 * This method initializes splitPane
	 *
	 * @return javax.swing.JSplitPane
	 */
	private JSplitPane getSplitPane() {
		if (splitPane == null) {
			splitPane = new JSplitPane();
			// The log takes all extra width on resize (weight 1.0), so the member list keeps its
			// size when the window grows.
			splitPane.setDividerLocation(400);
			splitPane.setResizeWeight(1.0D);
			splitPane.setOneTouchExpandable(true);
			splitPane.setLeftComponent(getChatScroll());
			splitPane.setRightComponent(getUserListScroll());
		}
		return splitPane;
	}

	/**
	 * This method initializes chatScroll
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getChatScroll() {
		if (chatScroll == null) {
			chatScroll = new JScrollPane();
			chatScroll.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			chatScroll.setViewportView(getLogPane());
		}
		return chatScroll;
	}

	/**
	 * This method initializes userListScroll
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getUserListScroll() {
		if (userListScroll == null) {
			userListScroll = new JScrollPane();
			userListScroll.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			userListScroll.setViewportView(getUserList());
		}
		return userListScroll;
	}

	/**
	 * This method initializes userList
	 *
	 * @return javax.swing.JList
	 */
	protected JList getUserList() {
		if (userList == null) {
			userList = new IRCMemberList();
			userList.setSize(new Dimension(400, 356));
			userList.setModel(getDefaultListModel());
			// Each cell is drawn by MemberListCellRenderer, and the list is cast back to Member in
			// the menu actions.
			userList.setCellRenderer(new MemberListCellRenderer());
			userList.addMouseListener(new java.awt.event.MouseAdapter() {
				public void mouseReleased(java.awt.event.MouseEvent e) {
					showPopup(e);
				}
				public void mousePressed(java.awt.event.MouseEvent e) {
					showPopup(e);
				}
				public void mouseClicked(java.awt.event.MouseEvent e) {
					showPopup(e);
				}
			});
		}
		return userList;
	}

	/**
	 * This method initializes logPane
	 *
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getLogPane() {
		if (logPane == null) {
			logPane = new JTextPane();
			logPane.setEditable(true);
		}
		return logPane;
	}

	/**
	 * When color is null, the attribute set stays null and the text takes the pane's default
	 * style; the timestamp prefix always does.
	 */
	public void logPrint(String text, final Color color) {
		SimpleAttributeSet sas = null;
		// ダイス書式を解読
		if(DiceScript.STAMPED_SCRIPT_FORMAT.matcher(text).find()){
			SimpleAttributeSet dicesas = new SimpleAttributeSet();
			StyleConstants.setForeground(dicesas, Color.BLUE);
			if( color != null){
				sas = new SimpleAttributeSet();
				StyleConstants.setForeground(sas, color);
			}
			try {
				Document doc = logPane.getDocument();
				doc.insertString(doc.getLength(), IRCUnit.dateFormat.format(new Date()) ,null);
				String [] token = DiceScript.splitDiceFormat(text);
				doc.insertString(doc.getLength(), " " , sas);
				for(int i=0; i < token.length; i++){
					// A token that matches the stamp pattern as a whole is replaced by the text
					// perseDiceRoll returns and drawn in blue; everything else keeps the caller's
					// colour.
					if(DiceScript.STAMPED_SCRIPT_FORMAT.matcher(token[i]).matches()){
						doc.insertString(doc.getLength(), DiceScript.perseDiceRoll(token[i]), dicesas);
					}else{
						doc.insertString(doc.getLength(), token[i], sas);
					}
				}
				doc.insertString(doc.getLength(), "\n",sas);
				// Moving the caret to the end keeps the newest line scrolled into view.
				logPane.setCaretPosition(doc.getLength());
			}catch (Exception e){}
			// With auto-save on, the whole day's file is rewritten after every printed line.
			if(getAutoSaveItem().isSelected()){
				saveLog();
			}
		}else{
			if( color != null){
				sas = new SimpleAttributeSet();
				StyleConstants.setForeground(sas, color);
			}
			try {
				Document doc = logPane.getDocument();
				doc.insertString(doc.getLength(), IRCUnit.dateFormat.format(new Date()) ,null);
				// Plain lines are written as one insert: a space, the text and a newline, all in
				// the caller's colour.
				doc.insertString(doc.getLength(), (new StringBuffer(" ").append(text).append("\n")).toString() , sas);
				logPane.setCaretPosition(doc.getLength());
			}catch (Exception e){}
			if(getAutoSaveItem().isSelected()){
				saveLog();
			}
		}
	}
	public String getMessage(){
		return chatField.getText();
	}
	public void setMessage(String msg){
		chatField.setText(msg);
	}
	public String getSelectedString(){
		// Index 0 of the shared model counts as no name chosen and yields an empty string.
		if(jComboBox.getSelectedIndex() == 0){
			return "";
		}
		// With nothing selected, getSelectedItem returns null, which also gives an empty string.
		Object obj = jComboBox.getSelectedItem();
		if(obj != null)
			return obj.toString();
		else
			return "";
	}
	public void setTopic(final String topic){
		statusLabel.setText(topic);
	}
	/**
	 * Enter in the field and a click on the button reach the same listener; each call adds another
	 * listener rather than replacing one.
	 */
	public void setActionListener(final ActionListener listener){
		chatField.addActionListener(listener);
		submitButton.addActionListener(listener);
	}

	/**
	 * This method initializes defaultListModel
	 *
	 * @return javax.swing.DefaultListModel
	 */
	private DefaultListModel getDefaultListModel() {
		if (defaultListModel == null) {
			defaultListModel = new DefaultListModel();
		}
		return defaultListModel;
	}
	/**
	 * This method initializes userPopUp	
	 * 	
	 * @return javax.swing.JPopupMenu	
	 */
	private JPopupMenu getUserPopUp() {
		if (userPopUp == null) {
			userPopUp = new JPopupMenu();
			userPopUp.setSize(new Dimension(160,54));
			userPopUp.add(getWhoisItem());
			userPopUp.add(getPrivateChatItem());
			userPopUp.add(getInviteItem());
			userPopUp.addSeparator();
			userPopUp.add(getAddOpItem());
			userPopUp.addSeparator();
			userPopUp.add(getRemoveOpItem());
			userPopUp.add(getKickItem());
		}
		return userPopUp;
	}
	/**
	 * This method initializes whoisItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getWhoisItem() {
		if (whoisItem == null) {
			whoisItem = new JMenuItem();
			whoisItem.setText("ユーザー情報を取得（whois）");
			whoisItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					// The cast works only because showPopup opens this menu just when the member
					// list has a selection.
					Member mem = (Member)userList.getSelectedValue();
					final String nick = mem.getNick().getNick();
					// The nick is escaped before it goes inside the single-quoted script argument.
					IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.whois('")).append(scriptString(nick)).append("');").toString());
					logPrint("取得したユーザー情報は、IRCコンソールに出力されます。", new Color(551031));
				}
			});
		}
		return whoisItem;
	}
	final void showPopup(java.awt.event.MouseEvent e) {
		// The label check comes first; for events from the member list, the user menu appears only
		// when a member is selected.
		if ( e.isPopupTrigger() && e.getSource().equals(statusLabel) ) {
			getChannelPopup().show(statusLabel, e.getX(), e.getY());
		} else if ( e.isPopupTrigger() && userList.getSelectedValue() != null ) {
			getUserPopUp().show( userList, e.getX(), e.getY() );
		}
	}
	/**
	 * This method initializes privateChatItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getPrivateChatItem() {
		if (privateChatItem == null) {
			privateChatItem = new JMenuItem();
			privateChatItem.setText("1対1でトーク");
			privateChatItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					Member mem = (Member)userList.getSelectedValue();
					final String nick = mem.getNick().getNick();
					// A private talk is opened by joining with the nick as the target and an empty
					// second argument.
					IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.join('")).append(scriptString(nick)).append("','');").toString());
				}
			});
		}
		return privateChatItem;
	}
	/**
	 * This method initializes inviteItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getInviteItem() {
		if (inviteItem == null) {
			inviteItem = new JMenuItem();
			inviteItem.setText("チャンネルに招待（invite）");
			inviteItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					Member mem = (Member)userList.getSelectedValue();
					final String nick = mem.getNick().getNick();
					IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.invite('")).append(scriptString(nick)).append("');").toString());
				}
			});
		}
		return inviteItem;
	}
	/**
	 * This method initializes addOpItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getAddOpItem() {
		if (addOpItem == null) {
			addOpItem = new JMenuItem();
			addOpItem.setText("オペレーター権限を付与(mode +o)");
			addOpItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					Member mem = (Member)userList.getSelectedValue();
					final String nick = mem.getNick().getNick();
					// Channel name, nick and the literal '+o' are passed as three quoted arguments
					// to the mode call.
					IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.mode('"))
							.append(scriptString(getName()))
							.append("','")
							.append(scriptString(nick)).append("','+o');").toString());
				}
			});
		}
		return addOpItem;
	}
	/**
	 * This method initializes removeOpItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getRemoveOpItem() {
		if (removeOpItem == null) {
			removeOpItem = new JMenuItem();
			removeOpItem.setText("オペレーター権限を剥奪 (mode -o)");
			removeOpItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					Member mem = (Member)userList.getSelectedValue();
					final String nick = mem.getNick().getNick();
					// Same call shape as granting operator rights, but with '-o'.
					IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.mode('"))
							.append(scriptString(getName()))
							.append("','")
							.append(scriptString(nick)).append("','-o');").toString());
				}
			});
		}
		return removeOpItem;
	}
	/**
	 * This method initializes kickItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getKickItem() {
		if (kickItem == null) {
			kickItem = new JMenuItem();
			kickItem.setText("チャンネルから追い出す（kick）");
			kickItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					Member mem = (Member)userList.getSelectedValue();
					final String nick = mem.getNick().getNick();
					IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.kick('"))
							.append(scriptString(getName()))
							.append("','")
							.append(scriptString(nick)).append("');").toString());
				}
			});
		}
		return kickItem;
	}
	/**
	 * This method initializes channelPopup	
	 * 	
	 * @return javax.swing.JPopupMenu	
	 */
	private JPopupMenu getChannelPopup() {
		if (channelPopup == null) {
			channelPopup = new JPopupMenu();
			channelPopup.add(getPartItem());
			channelPopup.addSeparator();
			channelPopup.add(getTopicItem());
			channelPopup.add(getModeItem());
			channelPopup.addSeparator();
			channelPopup.add(getAutoSaveItem());
			channelPopup.add(getAutoJoinItem());
		}
		return channelPopup;
	}
	/**
	 * This method initializes topicItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getTopicItem() {
		if (topicItem == null) {
			topicItem = new JMenuItem();
			topicItem.setText("トピックを変更...");
			topicItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					// The current label text is offered as the starting value; cancelling returns
					// null, so nothing is sent.
					Object topic = JOptionPane.showInputDialog(getRootPane(), "新しいトピックを入力してください。","トピック変更", JOptionPane.QUESTION_MESSAGE, null, null, statusLabel.getText());
					if( topic != null){
						IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.topic('"))
								.append(scriptString(getName()))
								.append("','")
								.append(scriptString(topic.toString())).append("');").toString());
					}
				}
			});
		}
		return topicItem;
	}
	/**
	 * This method initializes modeItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getModeItem() {
		if (modeItem == null) {
			modeItem = new JMenuItem();
			modeItem.setText("チャンネルモードを変更...");
		}
		return modeItem;
	}
	/**
	 * This method initializes partItem	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getPartItem() {
		if (partItem == null) {
			partItem = new JMenuItem();
			partItem.setText("このチャンネルを抜ける");
			partItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					// The channel name and the fixed reason 'part' are sent as the two arguments.
					IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.part('"))
							.append(scriptString(getName()))
							.append("','part');").toString());
				}
			});
		}
		return partItem;
	}
	private static String scriptString(final String value){
		String v = String.valueOf(value);
		StringBuffer sb = new StringBuffer(v.length());
		for(int i = 0; i < v.length(); i++){
			char c = v.charAt(i);
			if(c == '\\' || c == '\'' || c == '"'){
				sb.append('\\').append(c);
			}else if(c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029'){
				// Setting bit 16 before toHexString forces five hex digits, so substring(1) always
				// leaves exactly four with leading zeros.
				sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}
	public boolean isMemberInChannel(final String nick){
		return userList.ison(nick);
	}
	public void setEditing(final String nick,final boolean flag){
		userList.setEditing(nick,flag);
	}
	public boolean isEditing(final String nick){
		return userList.isEditing(nick);
	}
	/**
	 * This method initializes autoSaveItem	
	 * 	
	 * @return javax.swing.JCheckBoxMenuItem	
	 */
	private JCheckBoxMenuItem getAutoSaveItem() {
		if (autoSaveItem == null) {
			autoSaveItem = new JCheckBoxMenuItem();
			autoSaveItem.setText("ログを自動保存");
			autoSaveItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					// The new checkbox state is logged with the channel name before the matching
					// add or remove call is sent.
					LogPrint.setLogPrint("IRCUnit自動ログ保存",new StringBuffer(String.valueOf(getName())).append("：").append(autoSaveItem.isSelected()).toString(), LogPrint.ERR);
					if(autoSaveItem.isSelected()){
						IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.addAutoSave('"))
								.append(scriptString(getName()))
								.append("')").toString());
					}else{
						IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.removeAutoSave('"))
								.append(scriptString(getName()))
								.append("')").toString());
					}
				}
			});
		}
		return autoSaveItem;
	}
	/**
	 * Rewrites today's log file, irclog/<channel>/yyyy_MM_dd.txt, so that it holds the old lines
	 * up to where the pane text of today begins, then that pane text. Because the overlap is replaced
	 * rather than appended, repeated saves after each line do not duplicate earlier lines.
	 */
	private void saveLog(){
		// The path is relative to the working directory: irclog, then the channel name, then the
		// day's date.
		File file = new File((new StringBuffer("irclog/")).append(getName()).append("/").append(DATEFORMAT.format(new Date())).append(".txt").toString());
		if(!file.exists()){
			try {
				// Missing parent folders are created first so createNewFile can succeed on the
				// first save of a channel.
				file.getParentFile().mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				LogPrint.setLogPrint("IRCUnitチャンネルログ保存", "保存用ログファイルが生成できません", LogPrint.ERR);
				return;
			}
		}

		BufferedWriter bw = null;
		BufferedReader br = null;
		BufferedReader log = null;
		try {
			// The pane text is read twice through one in-memory reader: once to find the start
			// line, then again after reset().
			log = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(logPane.getText().getBytes())));
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file),"Shift_JIS"));
			// 出力開始行を算出：時刻が前の行より戻った行（日付の変わり目）のうち最後のものから出力する
			log.mark(logPane.getText().length() + 1);
			int intStart = 0;
			String strBefore = "";
			String strlog = log.readLine();
			for(int i = 0; strlog != null; i++){
				// Only the first eight characters are compared as a timestamp; a shorter line
				// keeps the previous value and so never marks a start. For example, after
				// "23:59:50 a", the line "00:00:05 b" compares lower, so intStart becomes that
				// line's index.
				String strTime = strlog.length() < 8 ? strBefore : strlog.substring(0, 8);
				if(strTime.compareTo(strBefore) < 0){
					intStart = i;
				}
				strBefore = strTime;
				strlog = log.readLine();
			}
			log.reset();
			strlog = log.readLine();
			// After this loop, strlog holds the first pane line to write, or null if the pane is
			// empty.
			for(int i = 0; i < intStart; i++){
				strlog = log.readLine();	// 出力分読みとばし
			}
			// 変更点までの古い記録を取得
			String oldlog = br.readLine();
			StringBuffer buffer = new StringBuffer();
			// Old lines are kept until the first one equal to that start line; if none matches,
			// the whole old file is kept and the pane lines follow it.
			while(oldlog != null && !oldlog.equals(strlog)){
				buffer.append(oldlog).append("\n");
				oldlog = br.readLine();
			}
			// 変更点までの古い記録を出力
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"Shift_JIS"));
			bw.write(buffer.toString());

			while(strlog != null){
				bw.write(new StringBuffer(strlog).append("\n").toString());
				strlog = log.readLine();
			}
		} catch (FileNotFoundException e) {
			LogPrint.setLogPrint("IRCUnitチャンネルログ保存", "保存用ログファイルがありません", LogPrint.ERR);
		} catch (UnsupportedEncodingException e) {
			//can ignore.
		} catch (IOException e) {
			LogPrint.setLogPrint("IRCUnitチャンネルログ保存", "保存中に例外が発生しました", LogPrint.ERR);
		}finally{
			// Each close is separately guarded, so one failing, or a reader that was never opened,
			// does not stop the rest.
			try {bw.close();}catch(Exception e){}
			try {br.close();}catch(Exception e){}
			try {log.close();}catch(Exception e){}
		}
	}
	/**
	 * Sets the checkbox without firing its action listener, so no add or remove command is sent.
	 */
	public void setAutoSave(final boolean selected){
		getAutoSaveItem().setSelected(selected);
	}
	public boolean isAutoSave(){
		return getAutoSaveItem().isSelected();
	}
	public void setAutoJoin(final boolean selected){
		getAutoJoinItem().setSelected(selected);
	}
	public boolean isAutoJoin(){
		return getAutoJoinItem().isSelected();
	}
	/**
	 * This method initializes autoJoinItem	
	 * 	
	 * @return javax.swing.JCheckBoxMenuItem	
	 */
	private JCheckBoxMenuItem getAutoJoinItem() {
		if (autoJoinItem == null) {
			autoJoinItem = new JCheckBoxMenuItem();
			autoJoinItem.setText("自動入室に設定する");
			autoJoinItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed( java.awt.event.ActionEvent e ) {
					// The new state is logged first, then the matching add or remove auto-join
					// call is sent for this channel.
					LogPrint.setLogPrint("IRCUnit自動入室",new StringBuffer(String.valueOf(getName())).append("：").append(autoJoinItem.isSelected()).toString(), LogPrint.ERR);
					if(autoJoinItem.isSelected()){
						IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.addAutoJoin('"))
								.append(scriptString(getName()))
								.append("')").toString());
					}else{
						IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.removeAutoJoin('"))
								.append(scriptString(getName()))
								.append("')").toString());
					}
				}
			});
		}
		return autoJoinItem;
	}
	/**
	 * This method initializes writingButton	
	 * 	
	 * @return javax.swing.JToggleButton	
	 */
	JToggleButton getWritingButton() {
		if (writingButton == null) {
			writingButton = new JToggleButton();
			writingButton.setPreferredSize(new Dimension(20,20));
			writingButton.setMinimumSize(new Dimension(20,20));
			writingButton.setToolTipText("トグルすると他の参加者に入力中であることを通知します。");
			writingButton.setIcon(getBluePen());
			writingButton.setSelectedIcon(getRedPen());
			// The item listener fires on both selecting and deselecting, so every toggle sends the
			// current state.
			writingButton.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if(writingButton.isSelected()){
						// Turning the toggle on moves focus to the chat field so typing can start
						// right away.
						getChatField().requestFocus(true);
					}
					IRCUnit.JpCommandRunning( (new StringBuffer("jp.gt.irc.setEditing('"))
							.append(scriptString(getName()))
							.append("',")
							.append(writingButton.isSelected())
							.append(");").toString());
				}
			});
		}
		return writingButton;
	}
	/**
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setLayout(new BorderLayout());
			// The toggle sits to the right of the character-name box, in the west part of the
			// input row.
			jPanel1.add(getWritingButton(), java.awt.BorderLayout.EAST);
			jPanel1.add(getJComboBox(), java.awt.BorderLayout.CENTER);
		}
		return jPanel1;
	}
	/**
	 * Static, so the icons are loaded once and shared by every channel pane.
	 */
	private static ImageIcon bluePen = null;
	private static ImageIcon redPen = null;
	private ImageIcon getBluePen(){
		if(bluePen == null){
			bluePen = new ImageIcon();
			// The image is found on the classpath next to this class; the selected state swaps in
			// the red pen icon.
			bluePen.setImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/jp/eldetor/irc/pen_blue.gif")));
		}
		return bluePen;
	}
	private ImageIcon getRedPen(){
		if(redPen == null){
			redPen = new ImageIcon();
			redPen.setImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/jp/eldetor/irc/pen_red.gif")));
		}
		return redPen;
	}
} //  @jve:decl-index=0:visual-constraint="10,-16"
