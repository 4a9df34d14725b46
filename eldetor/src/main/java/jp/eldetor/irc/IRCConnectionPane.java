/*
 * Panel for one IRC connection, with a status line on top showing the connection state and a
 * read-only, scrolling log below. logPrint appends timestamped lines, optionally coloured, and
 * setState rewrites the status line from the connection's current state.
 */
package jp.eldetor.irc;

import f00f.net.irc.martyr.IRCConnection;
import f00f.net.irc.martyr.State;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * ＩＲＣコネクションごとのインスタンス
 */
public class IRCConnectionPane
	extends JPanel
{

	private JLabel statusLabel = null;

	private JScrollPane consoleScroll = null;

	private JTextPane logPane = null;

	/**
	 * This is the default constructor
	 */
	public IRCConnectionPane() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 *
	 * @return void
	 */
	private void initialize() {
		statusLabel = new JLabel();
		statusLabel.setText("未接続");
		this.setLayout(new BorderLayout());
		this.setSize(600, 400);
		this.add(statusLabel, BorderLayout.NORTH);
		this.add(getConsoleScroll(), BorderLayout.CENTER);
	}
	
	private JScrollPane getConsoleScroll() {
		if(consoleScroll == null) {
			consoleScroll = new JScrollPane();
			consoleScroll.setHorizontalScrollBarPolicy(
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// With the horizontal scroll bar disabled, long log lines wrap to the pane width
			// instead of scrolling sideways.
			consoleScroll.setViewportView(getLogPane());
		}
		return consoleScroll;
	}

	/**
	 * Adds the formatted current time unstyled, then a space, the message and a newline in the
	 * given colour; a null colour means null attributes, so the default style applies.
	 */
	public void logPrint(final String message,Color color) {
		SimpleAttributeSet sas = null;
	    if (color != null) {
	      sas = new SimpleAttributeSet();
	      StyleConstants.setForeground(sas, color);
	    }
		try {
			Document doc = logPane.getDocument();
			doc.insertString(
				doc.getLength(),IRCUnit.dateFormat.format(new Date(System.currentTimeMillis())),null);
			doc.insertString(doc.getLength(),(" "+message+"\n"),sas);
			// Moving the caret to the end makes the scroll pane follow the newest line.
			logPane.setCaretPosition(doc.getLength());
		} catch (Exception err) {
		}
	}

	/**
	 * This method initializes logPane
	 *
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getLogPane() {
		if (logPane == null) {
			logPane = new JTextPane();
			logPane.setEditable(false);
		}
		return logPane;
	}
	
	/**
	 * 接続状態を変更
	 * @param irc
	 */
	public void setState(IRCConnection irc) {
		// REGISTERED shows "connected: server", UNREGISTERED shows "connecting: server", and any
		// state other than these three is appended to an "unknown state" label.
		State state = irc.getState();
		if(State.REGISTERED.equals(state)) {
			statusLabel.setText("接続中："+ irc.getClientState().getServer());
		} else if(State.UNREGISTERED.equals(state)) {
			statusLabel.setText("接続処理中："+ irc.getClientState().getServer());
		} else if(State.UNCONNECTED.equals(state)) {
			statusLabel.setText("未接続");
		} else {
			statusLabel.setText("不明な状態"+ state);
		}
	}
}
