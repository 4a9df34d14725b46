package jp.eldetor.docking;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VersionDialog extends JDialog {

	private static final long serialVersionUID = -97027527497901010L;
	private JPanel jContentPane = null;
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel2 = null;
	/**
	 * This is the default constructor
	 */
	public VersionDialog() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(281, 132);
		this.setContentPane(getJContentPane());
		this.setResizable(false);
		// Because the dialog is modal, setVisible(true) blocks the caller until the dialog is
		// closed.
		this.setModal(true);
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		this.setTitle("バージョン情報");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// The panel is built only on the first call and later calls return the same panel, so the
		// labels are created exactly once.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 1;
			gridBagConstraints11.insets = new Insets(3, 5, 5, 5);
			gridBagConstraints11.gridy = 4;
			jLabel2 = new JLabel();
			jLabel2.setText("Copyright (C) 2006 by sample. All rights reserved. ");
			jLabel2.setFont(new Font("Dialog", Font.ITALIC, 12));
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.insets = new Insets(5, 5, 0, 5);
			gridBagConstraints1.gridwidth = 2;
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.gridy = 3;
			jLabel1 = new JLabel();
			jLabel1.setText("Powerd by JpSystem ver 2.2.9");
			jLabel1.setFont(new Font("Dialog", Font.PLAIN, 12));
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.insets = new Insets(5, 5, 5, 5);
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.gridy = 0;
			jLabel = new JLabel();
			jLabel.setText("DockingUnit　ver 0.5.0a");
			jLabel.setIcon(new ImageIcon(getClass().getResource("/jp/eldetor/docking/img/gticon.gif")));
			jLabel.setFont(new Font("Dialog", Font.BOLD, 14));
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			jContentPane.add(jLabel, gridBagConstraints);
			jContentPane.add(jLabel1, gridBagConstraints1);
			jContentPane.add(jLabel2, gridBagConstraints11);
		}
		return jContentPane;
	}
	
	/**
	 * バージョンを設定する
	 * @param gtVer
	 * @param jpVer
	 */
	public void setVersion(String gtVer, String jpVer){
		// This replaces the whole label text; e.g. setVersion("0.6.0", "3.0") gives "DockingUnit
		// ver 0.6.0" and "Powerd by JpSystem ver 3.0". The full-width space in the initial text
		// becomes an ASCII one.
		jLabel.setText("DockingUnit ver " + gtVer);
		jLabel1.setText("Powerd by JpSystem ver " + jpVer);
	}

}  //  @jve:decl-index=0:visual-constraint="10,10"
