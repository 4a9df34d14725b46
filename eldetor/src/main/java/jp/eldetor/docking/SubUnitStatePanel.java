/*
 * Builds a panel with two buttons stacked in one GridBag column. Clicking a button passes a fixed
 * command string to UnitBaseCtrlEx.JpCommandRunning. Each button is built by a getter that
 * initialize calls while adding it to the layout.
 */
package jp.eldetor.docking;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * ユニットステータスビュー
 */
public class SubUnitStatePanel extends JPanel {

	private JButton ircButton = null;
	private JButton fileButton = null;

	/**
	 * コンストラクタ
	 */
	public SubUnitStatePanel() {
		super();
		initialize();
	}

	/**
	 * initialize
	 */
	private void initialize() {
		
		// Both constraint sets use weights of 1.0 and fill BOTH, so the two buttons share extra
		// space evenly and stretch to fill their cells; the two sets differ only in gridy.
		GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
		gridBagConstraints31.gridx = 0;
		gridBagConstraints31.fill = GridBagConstraints.BOTH;
		gridBagConstraints31.insets = new Insets(1, 1, 1, 1);
		gridBagConstraints31.weightx = 1.0D;
		gridBagConstraints31.weighty = 1.0D;
		// Rows start at 1, not 0. No component uses row 0, so it takes no height, and the IRC
		// button in row 1 still sits above the file button in row 2.
		gridBagConstraints31.gridy = 2;
		
		GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.fill = GridBagConstraints.BOTH;
		gridBagConstraints21.insets = new Insets(1, 1, 1, 1);
		gridBagConstraints21.weightx = 1.0D;
		gridBagConstraints21.weighty = 1.0D;
		gridBagConstraints21.gridy = 1;
		
		this.setLayout(new GridBagLayout());
		this.setSize(335, 161);
		
		this.add(getIrcButton(), gridBagConstraints21);
		this.add(getFileButton(), gridBagConstraints31);
		
	}
	

	/**
	 * This method initializes ircButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getIrcButton() {
		// Because of the null check, the button and its listener are created only once, and later
		// calls return the same instance.
		if (ircButton == null) {
			ircButton = new javax.swing.JButton();
			ircButton.setText("IRCクライアント");
			ircButton.setIcon(new ImageIcon(getClass().getResource("/jp/eldetor/docking/icons/comments.png")));
			ircButton.setOpaque(false);
			ircButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The command text is passed as written, including its trailing semicolon.
					UnitBaseCtrlEx.JpCommandRunning("jp.gt.irc;");
				}
			});
		}
		return ircButton;
	}
	

	/**
	 * This method initializes fileButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getFileButton() {
		if (fileButton == null) {
			fileButton = new javax.swing.JButton();
			fileButton.setText("ファイル共有");
			fileButton.setIcon(new ImageIcon(getClass().getResource("/jp/eldetor/docking/icons/page_white_stack.png")));
			fileButton.setOpaque(false);
			fileButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// This works like the IRC button and differs only in the command string.
					UnitBaseCtrlEx.JpCommandRunning("jp.gt.file;");
				}
			});
		}
		return fileButton;
	}
}
