/*
 * Shows a dialog where the user types a connection name and password, then adds or removes that
 * account. The constructor builds the form and registers the dialog as listener on both fields and
 * on the add, remove and close buttons, and actionPerformed tells the sources apart by identity.
 * Adding needs both fields non-blank and calls jplink.setNewAccessUnit. Removing needs only the
 * name and calls jplink.removeNewAccessUnit. Success or close hides and disposes the dialog, while
 * a blank field posts a warning script through NaviGate.JpCommandRunning and leaves it open.
 */
package jp.brisarex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** 
*  邦訳面 ジャバックス スクリプト関連
*
* 【説　　　明】接続アカウントの設定を追加・削除します。
*/
class dlgAccess extends JDialog implements ActionListener{
	JButton add;
	JButton del;
	JButton exit;
	JButton cancel;
	JTextField txtName;   // 接続名
	JTextField txtPass;   // パス
	
	boolean blnActiuon = true;
	
    public dlgAccess( java.awt.Frame myFrame) {
    	super(myFrame);
    	getContentPane().setLayout(new FlowLayout());
    	// Places the 400 by 200 window at the top-left corner of the screen rather than over the
    	// owner frame.
    	setBounds(0,0,400,200);
        
    	Vector vecLink = new Vector();
    	
    	JPanel DialogJPanel = new JPanel();
    	// Six grid rows hold only four children (message, name, password, buttons), so the bottom
    	// two cells stay empty and every row gets equal height.
    	DialogJPanel.setLayout(new GridLayout(6,1));
    	{
    		JLabel  mesg1 = new JLabel("　　接続アカウント、パスワードを入れてください　　　",JLabel.CENTER); 
    		DialogJPanel.add(mesg1);
    	}
    	{
   	    	//名前を入力
	    	JPanel CenterJPanel3 = new JPanel();
	    	CenterJPanel3.setLayout(new BorderLayout());
	    	txtName = new JTextField();
	    	txtName.setEditable(true);
	    	// Enter in either field fires actionPerformed with the field as source, but no branch
	    	// matches a text field, so the key does nothing here.
	    	txtName.addActionListener(this);
	    	txtName.setText("");	
	
	    	JLabel  lblWest3 = new JLabel("接続名　　");
			JLabel  lblEast3 = new JLabel("　");
			
	    	CenterJPanel3.add("Center",txtName);
	    	CenterJPanel3.add("West",lblWest3);
	    	CenterJPanel3.add("East",lblEast3);
	    	
	    	DialogJPanel.add(CenterJPanel3);
    	
        //パスワードを入力
	    	JPanel CenterJPanel4 = new JPanel();
	    	CenterJPanel4.setLayout(new BorderLayout());
	    	txtPass = new JTextField();
	    	txtPass.setEditable(true);
	    	txtPass.addActionListener(this);
	    	txtPass.setText("");	
	
	    	JLabel  lblWest4 = new JLabel("パスワード");
			JLabel  lblEast4 = new JLabel("　");
			
	    	CenterJPanel4.add("Center",txtPass);
	    	CenterJPanel4.add("West",lblWest4);
	    	CenterJPanel4.add("East",lblEast4);
	    	
	    	DialogJPanel.add(CenterJPanel4);
    	}
    	{
    		//ボタン
	    	JPanel ButtonJPanel = new JPanel();
	    	
	    	add = new JButton("設定追加");
	    	add.addActionListener(this);
	    	ButtonJPanel.add(add);
	    	
	    	del = new JButton("設定削除");
	    	del.addActionListener(this);
	    	ButtonJPanel.add(del);
	    	
	    	exit = new JButton("閉じる");
	    	exit.addActionListener(this);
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
    	if(add == evt.getSource()){
    		String steName = txtName.getText();
    		String stePass = txtPass.getText();
    		// Blank means empty after trim, so a name of only spaces counts as missing and the
    		// warning keeps the dialog open for another try.
    		if("".equals(steName.trim()) || "".equals(stePass.trim()) || strActionCommand.toLowerCase().indexOf("change")>=0 ){
    			NaviGate.JpCommandRunning("jp.brisarex.navigate.setMassage('接続情報が未入力です','W');");
    		}else{
    			// The fields are passed as typed, without trimming, as the arguments of
    			// jplink.setNewAccessUnit, so quotes in them stay part of the values.
    			jplink.setNewAccessUnit(steName, stePass);
    			// The dialog closes only after the account call returns, so an exception thrown
    			// there leaves it on screen.
    			setVisible(false);
    			
    			dispose();
    		}
    	}else if (del == evt.getSource()){
    		String steName = txtName.getText();
    		// Removal checks the name alone; the password field is ignored.
    		if("".equals(steName.trim()) || strActionCommand.toLowerCase().indexOf("change")>=0 ){
    			NaviGate.JpCommandRunning("jp.brisarex.navigate.setMassage('接続情報が未入力です','W');");
    		}else{
    			jplink.removeNewAccessUnit(steName);
    			setVisible(false);
    			dispose();
    		}
    	}else if ( (exit == evt.getSource())) {
			setVisible(false);
			dispose();
        }
    }
}
