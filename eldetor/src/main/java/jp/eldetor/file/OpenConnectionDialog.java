/*
 * Dialog that gathers a connection name, host and port and asks FileUnit to open a connection to
 * the file sharing server. On 接続 the port must parse as an int and name and host must not be
 * blank; otherwise a warning command is run and the dialog stays open. On success it runs a
 * jp.gt.file.openConnection command and disposes itself, while 閉じる only disposes.
 */
package jp.eldetor.file;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 接続名・ホスト・ポートを入力してファイル共有サーバへの接続を開きます。
 */
public class OpenConnectionDialog extends JDialog implements ActionListener {
	JButton ok;
	JButton exit;

	JTextField txtName;   // 接続名
	JTextField txtHost;   // ホスト
	JTextField txtPort;   // ポート

	public OpenConnectionDialog() {
		setTitle("サーバに接続する");
		getContentPane().setLayout(new FlowLayout());
		setBounds(0,0,400,200);

		JPanel DialogJPanel = new JPanel();
		// Five rows: the prompt, the three fields and the button row.
		DialogJPanel.setLayout(new GridLayout(5,1));
		DialogJPanel.add(new JLabel("接続先の情報を入れてください", JLabel.CENTER));
		txtName = addField(DialogJPanel, "接続名　", "");
		txtHost = addField(DialogJPanel, "ホスト　", "");
		// 既定はFileUnitのPORT（サーバの制御ポート）と同じ5555
		txtPort = addField(DialogJPanel, "ポート　", "5555");

		//ボタン
		JPanel ButtonJPanel = new JPanel();
		ok = new JButton("接続");
		ok.addActionListener(this);
		exit = new JButton("閉じる");
		exit.addActionListener(this);
		ButtonJPanel.add(ok);
		ButtonJPanel.add(exit);
		DialogJPanel.add(ButtonJPanel);

		getContentPane().add(DialogJPanel);
	}

	private JTextField addField(JPanel panel, String strLabel, String strText) {
		// The label sits west and the field in the centre, so the field takes the rest of the
		// row's width.
		JPanel row = new JPanel(new BorderLayout());
		JTextField txt = new JTextField(strText);
		row.add("Center", txt);
		row.add("West", new JLabel(strLabel));
		panel.add(row);
		return txt;
	}

	public void actionPerformed(ActionEvent evt) {
		if (ok == evt.getSource()) {
			String strName = txtName.getText();
			String strHost = txtHost.getText();
			int intPort;
			// dlgLinkOpenと同じく、ポートの確認が先
			try {
				// An empty or non-numeric port throws here and only the port warning is shown,
				// even when name and host are blank too.
				intPort = Integer.parseInt(txtPort.getText());
			} catch (NumberFormatException ex) {
				FileUnit.JpCommandRunning("jp.brisarex.navigate.setMassage('ポートは数値です','W');");
				return;
			}
			// trim makes whitespace-only input count as blank; the values themselves are passed on
			// untrimmed.
			if ("".equals(strName.trim()) || "".equals(strHost.trim())) {
				FileUnit.JpCommandRunning("jp.brisarex.navigate.setMassage('接続情報が未入力です','W');");
			} else {
				// 同じ接続名がすでにあればFileUnitが断る
				FileUnit.JpCommandRunning(new StringBuffer("jp.gt.file.openConnection('").append(strName).append("','").append(strHost).append("',").append(intPort).append(");").toString());
				setVisible(false);
				dispose();
			}
		} else if (exit == evt.getSource()) {
			setVisible(false);
			dispose();
		}
	}
}
