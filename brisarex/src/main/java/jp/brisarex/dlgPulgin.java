/*
 * Asks for a relative folder name and stores it as the 'JarSet' setting by running a
 * jp.brisarex.setString script through NaviGate.JpCommandRunning. The load button and Enter in the
 * text field take the same branch of actionPerformed. A blank name posts a warning and keeps the
 * dialog open, and a stored name closes it.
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
* 【説　　　明】指定フォルダーを読み込みます。
*/
class dlgPulgin extends JDialog implements ActionListener{
	JTextField txtFolder;   // ルート
	JButton ok;
	JButton exit;
	JButton cancel;
	
	
	boolean blnActiuon = true;
	
    public dlgPulgin( java.awt.Frame myFrame ) {
    	super(myFrame);
    	getContentPane().setLayout(new FlowLayout());
    	setBounds(0,0,400,150);
        
    	Vector vecPlugin = new Vector();
    	
    	txtFolder = new JTextField();
    	txtFolder.setEditable(true);
    	// Registering on the field makes Enter submit just like the load button.
    	txtFolder.addActionListener(this);
	
	
    	JPanel DialogJPanel = new JPanel();
    	DialogJPanel.setLayout(new GridLayout(4,1));
    	{
    		// The U+3000 ideographic spaces pad the centred label, which widens the panel laid out
    		// by the FlowLayout.
    		JLabel  mesg1 = new JLabel("\u3000\u3000\u3000\u3000\u3000読み込みを行う相対フォルダ名を入力してください\u3000\u3000\u3000\u3000\u3000\u3000\u3000",JLabel.CENTER); 
    		DialogJPanel.add(mesg1);
    	}
    	{
	    	JPanel CenterJPanel = new JPanel();
	    	CenterJPanel.setLayout(new BorderLayout());
	    	CenterJPanel.add("Center",txtFolder);
	    	
			JLabel  lblWest = new JLabel("　　　　　");
			CenterJPanel.add("West",lblWest);
			
			JLabel  lblEast = new JLabel("　　　　　");
			CenterJPanel.add("East",lblEast);
			
			DialogJPanel.add(CenterJPanel);
		}
    	
    	{
	    	JPanel ButtonJPanel = new JPanel();
	    	
	    	ok = new JButton("読込");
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
    	if( ( (ok == evt.getSource()) |   (txtFolder == evt.getSource()) ) ) {
			boolean chkJoin = true;
	
	    	String steWord = txtFolder.getText();
			// A name of only spaces counts as blank; the 'change' test is skipped when Enter in
			// the field is the source.
			if("".equals(steWord.trim()) || (txtFolder != evt.getSource() && strActionCommand.toLowerCase().indexOf("change")>=0) ){
				NaviGate.JpCommandRunning("jp.brisarex.navigate.setMassage('フォルダ名が未入力です','W');");
			}else{
				// Logs the folder text to standard output before the script runs.
				System.out.println(new StringBuffer("steWord = ").append(steWord).toString());
				// The folder text is stored untrimmed under the key 'JarSet'. For example,
				// "plugins" gives jp.brisarex.setString('JarSet','plugins');
				NaviGate.JpCommandRunning(new StringBuffer("jp.brisarex.setString('JarSet','").append(steWord).append("');").toString());
				// The dialog closes only after the script call returns, so an exception thrown
				// there leaves it on screen.
				setVisible(false);
				dispose();
			}
    	}else if ( (exit == evt.getSource())) {
			setVisible(false);
			dispose();
        }
    }
}
