/*
 * Collects a host, port, connection name and password and opens a link with them through
 * jplink.setGateOpen. The constructor builds one labelled row per field, prefills the port with
 * 10412 and the password with "anonymous", and registers the dialog on every field and button. In
 * actionPerformed the Run button and Enter in the host field run the same checks: the port must
 * parse as an int and all four fields must be non-blank. Success opens the link and disposes the
 * dialog; a failed check posts a warning through NaviGate.JpCommandRunning and leaves it open.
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
* 【説　　　明】リンク情報を入力して接続を開きます。
*/
class dlgLinkOpen extends JDialog implements ActionListener{
	JButton ok;
	JButton exit;
	JButton cancel;
	
	JTextField txtServ;   // インターネットアドレス
	JTextField txtPort;   // ポート
	JTextField txtName;   // 接続名
	JTextField txtPass;   // パス
	
	boolean blnActiuon = true;
	
    public dlgLinkOpen( java.awt.Frame myFrame) {
    	super(myFrame);
    	getContentPane().setLayout(new FlowLayout());
    	setBounds(0,0,400,250);
        
    	Vector vecLink = new Vector();
    	
    	JPanel DialogJPanel = new JPanel();
    	// The six rows hold exactly the message, the four input rows and the button row, each with
    	// equal height.
    	DialogJPanel.setLayout(new GridLayout(6,1));
    	{
    		JLabel  mesg1 = new JLabel("　　　リンク情報を入れてください　　　　",JLabel.CENTER); 
    		DialogJPanel.add(mesg1);
    	}
    	{
	    	//アドレスを入力
	    	JPanel CenterJPanel1 = new JPanel();
	    	CenterJPanel1.setLayout(new BorderLayout());
	    	txtServ = new JTextField();
	    	txtServ.setEditable(true);
	    	txtServ.addActionListener(this);
	
	
	    	JLabel  lblWest1 = new JLabel("Jp端末　　");
			JLabel  lblEast1 = new JLabel("　");
			
	    	CenterJPanel1.add("Center",txtServ);
	    	CenterJPanel1.add("West",lblWest1);
	    	CenterJPanel1.add("East",lblEast1);
	    	
	    	DialogJPanel.add(CenterJPanel1);
    	}
    	{
	    	//ポートを入力
	    	JPanel CenterJPanel2 = new JPanel();
	    	CenterJPanel2.setLayout(new BorderLayout());
	    	txtPort = new JTextField();
	    	txtPort.setEditable(true);
	    	// Enter in the port, name or password field reaches actionPerformed but matches no
	    	// branch, so only the host field submits on Enter.
	    	txtPort.addActionListener(this);
	    	txtPort.setText("10412");	
	
	    	JLabel  lblWest2 = new JLabel("Jpポート　");
			JLabel  lblEast2 = new JLabel("　");
			
	    	CenterJPanel2.add("Center",txtPort);
	    	CenterJPanel2.add("West",lblWest2);
	    	CenterJPanel2.add("East",lblEast2);
	    	
	    	DialogJPanel.add(CenterJPanel2);
	    }
	    {
	    	//名前を入力
	    	JPanel CenterJPanel3 = new JPanel();
	    	CenterJPanel3.setLayout(new BorderLayout());
	    	txtName = new JTextField();
	    	txtName.setEditable(true);
	    	txtName.addActionListener(this);
	    	txtName.setText("");	
	
	    	JLabel  lblWest3 = new JLabel("接続名　　");
			JLabel  lblEast3 = new JLabel("　");
			
	    	CenterJPanel3.add("Center",txtName);
	    	CenterJPanel3.add("West",lblWest3);
	    	CenterJPanel3.add("East",lblEast3);
	    	
	    	DialogJPanel.add(CenterJPanel3);
    	}
        //パスワードを入力
	    {
	    	JPanel CenterJPanel4 = new JPanel();
	    	CenterJPanel4.setLayout(new BorderLayout());
	    	txtPass = new JTextField();
	    	txtPass.setEditable(true);
	    	txtPass.addActionListener(this);
	    	txtPass.setText("anonymous");	
	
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
    	if( ( (ok == evt.getSource()) |   (txtServ == evt.getSource()) ) ) {
			boolean chkJoin = true;
	
	    	String steServ = txtServ.getText();
	    	String stePort = txtPort.getText();
	    	String steName = txtName.getText();
	    	String stePass = txtPass.getText();
	    	int intPort = 10412;
	    	try{
	    		// The port is parsed before the blank checks, so an empty or padded port such as "
	    		// 10412" throws here and gives the numeric warning; the parse checks only the int
	    		// format, so values like 0 or 70000 pass.
	    		intPort = Integer.parseInt(stePort);	
	    	}catch(Exception ex){
	    		NaviGate.JpCommandRunning("jp.brisarex.navigate.setMassage('ポートは数値です','W');");
	    		// Returning keeps the dialog open with the fields as typed.
	    		return;
	    	}
			// Each field counts as blank after trim, so a password of only spaces fails; the
			// 'change' test is skipped when Enter in the host field is the source.
			if("".equals(steServ.trim()) || "".equals(stePort.trim()) || "".equals(steName.trim()) || "".equals(stePass.trim()) || (txtServ != evt.getSource() && strActionCommand.toLowerCase().indexOf("change")>=0) ){
				NaviGate.JpCommandRunning("jp.brisarex.navigate.setMassage('接続情報が未入力です','W');");
			}else{
				// The values are passed as typed as the arguments of jplink.setGateOpen, so quotes
				// in them stay part of the values.
				jplink.setGateOpen(steServ, intPort, steName, stePass);
				// The dialog closes only after setGateOpen returns, so an exception thrown there
				// leaves it on screen.
				setVisible(false);
				dispose();
			}
		}else if ( (exit == evt.getSource())) {
			setVisible(false);
			dispose();
        }
    }
}
