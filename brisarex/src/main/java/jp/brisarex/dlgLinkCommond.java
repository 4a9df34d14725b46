/*
 * Lets the user pick one open link from a list and send it a script command typed in a text field.
 * The combo box is filled from the Vector passed to the constructor. Pressing Run and pressing
 * Enter in the command field take the same branch of actionPerformed. A command starting with
 * "jp." is rewritten to target the chosen link and passed to NaviGate.JpCommandRunning, after
 * which the dialog closes; other input posts a warning and leaves it open.
 */
package jp.brisarex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** 
*  邦訳面 ジャバックス スクリプト関連
*
* 【説　　　明】リンク先にコマンドを通します。
*/
class dlgLinkCommond extends JDialog implements ActionListener{
	JTextField txtFolder;   // コマンド
	JButton ok;
	JButton exit;
	JButton cancel;
	JComboBox cmbLink;
	
	
	boolean blnActiuon = true;
	
    public dlgLinkCommond( java.awt.Frame myFrame  ,Vector vecLink ) {
    	super(myFrame);
    	getContentPane().setLayout(new FlowLayout());
    	setBounds(0,0,600,200);
        
    	Vector vecPlugin = new Vector();
    	
    	txtFolder = new JTextField();
    	txtFolder.setEditable(true);
    	txtFolder.addActionListener(this);
	
	
    	JPanel DialogJPanel = new JPanel();
    	DialogJPanel.setLayout(new GridLayout(4,1));
    	
    	{
    		JLabel  mesg1 = new JLabel("　　　送信対象と送信コマンドを入れてください　　　　",JLabel.CENTER); 
    		DialogJPanel.add(mesg1);
    	}
    	{
	    	JPanel CenterJPanel = new JPanel();
	    	CenterJPanel.setLayout(new BorderLayout());
	    	CenterJPanel.add("Center",txtFolder);
	    	
			JLabel  lblWest = new JLabel("JpScript：");
			CenterJPanel.add("West",lblWest);
			
			JLabel  lblEast = new JLabel("　");
			CenterJPanel.add("East",lblEast);
			
			DialogJPanel.add(CenterJPanel);
		}
    	
    	{
    		// Every element must be a String because actionPerformed casts the selection; an empty
    		// vector gives no selection, so getSelectedItem returns null and each send ends in the
    		// warning.
    		cmbLink = new JComboBox(vecLink);
    		DialogJPanel.add(cmbLink);
    	}
    	{
	    	JPanel ButtonJPanel = new JPanel();
	    	
	    	ok = new JButton("実行");
	    	ok.addActionListener(this);
	    	
	    	exit = new JButton("閉じる");
	    	exit.addActionListener(this);
	    	ButtonJPanel.add(ok);
	    	ButtonJPanel.add(exit);
	    	
	    	DialogJPanel.add(ButtonJPanel);
    	}
    	
    	getContentPane().add(DialogJPanel);
    }
	
	//---------------------------------------------------------------
	//  アクション
	//---------------------------------------------------------------
    public void actionPerformed(ActionEvent evt) {
    	
    	String strActionCommand = evt.getActionCommand();
    	// The non-short-circuit | on two booleans gives the same result as ||, so both Run and
    	// Enter in the command field reach this branch.
    	if( ( (ok == evt.getSource()) |   (txtFolder == evt.getSource()) ) ) {
			boolean chkJoin = true;
	
	    	String steLink = (String)cmbLink.getSelectedItem();
	    	String steWord = txtFolder.getText();
			// "null".equals accepts a null steLink, so testing it before the null check cannot
			// throw; the 'change' test applies only when the source is not the text field.
			if("".equals(steWord.trim()) || "null".equals(steLink) || cmbLink.getSelectedItem() == null || (txtFolder != evt.getSource() && strActionCommand.toLowerCase().indexOf("change")>=0) ){
				NaviGate.JpCommandRunning("jp.brisarex.navigate.setMassage('コマンドが未入力、もしくは接続がなされていません','W');");
			}else{
				// The command must start exactly with "jp."; leading spaces fail this test. The
				// three-character prefix is replaced by the sendUnit path for the selected link.
				// For example, link "A" and "jp.foo();" give jp.brisarex.jplink.sendUnit.A.foo();
				if(steWord.indexOf("jp.")==0){
					steWord = steWord.substring(steWord.indexOf("jp.")+3,steWord.length());
					// Logs the command with its prefix already removed, before it is sent.
					System.out.println(new StringBuffer("steWord = ").append(steWord).toString());
					NaviGate.JpCommandRunning(new StringBuffer("jp.brisarex.jplink.sendUnit.").append(steLink).append(".").append(steWord).toString());
					setVisible(false);
					dispose();
					}else{
					// A command such as "foo();" or " jp.foo();" lands here and the dialog stays
					// open.
					NaviGate.JpCommandRunning("jp.brisarex.navigate.setMassage('コマンドにエラーがあります','W');");
					}
			}
    	}else if ( (exit == evt.getSource())) {
			setVisible(false);
			dispose();
        }
    }
}
