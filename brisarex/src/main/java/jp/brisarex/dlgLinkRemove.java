/*
 * Lets the user pick one open link from the given list and release it. The Run button sends a
 * jplink.removeConn script naming the selected link through NaviGate.JpCommandRunning and then
 * closes the dialog. With no selection it posts a warning instead and stays open for another
 * choice.
 */
package jp.brisarex;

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

/** 
*  邦訳面 ジャバックス スクリプト関連
*
* 【説　　　明】選択した接続を開放します。
*/
class dlgLinkRemove extends JDialog implements ActionListener{
	JButton ok;
	JButton exit;
	JButton cancel;
	JComboBox cmbLink;
	
	
	boolean blnActiuon = true;
	
    public dlgLinkRemove( java.awt.Frame myFrame ,Vector vecLink) {
    	super(myFrame);
    	getContentPane().setLayout(new FlowLayout());
    	setBounds(0,0,400,150);
        
    	Vector vecPlugin = new Vector();
    	
    	JPanel DialogJPanel = new JPanel();
    	// Four grid rows with three children leave the last cell empty.
    	DialogJPanel.setLayout(new GridLayout(4,1));
    	{
    		JLabel  mesg1 = new JLabel("　　　開放対象を選択してください　　　　",JLabel.CENTER); 
    		DialogJPanel.add(mesg1);
    	}
    	{
	    	// Items must be Strings because actionPerformed casts the selection; an empty vector
	    	// means no selection, so Run only posts the warning.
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
    	if(ok == evt.getSource()) {
			boolean chkJoin = true;
	
	    	String steLink = (String)cmbLink.getSelectedItem();
			if( "null".equals(steLink) || cmbLink.getSelectedItem() == null || strActionCommand.toLowerCase().indexOf("change")>=0 ){
				NaviGate.JpCommandRunning("jp.brisarex.navigate.setMassage('コマンドが未入力、もしくは接続がなされていません','W');");
			}else{
				// The link name goes between single quotes in the script; for link "A" the text is
				// jp.brisarex.jplink.removeConn('A');
				NaviGate.JpCommandRunning(new StringBuffer("jp.brisarex.jplink.removeConn('").append(steLink).append("');").toString());
				setVisible(false);
				dispose();
			}
		}else if ( (exit == evt.getSource())) {
			setVisible(false);
			dispose();
        }
    }
}
