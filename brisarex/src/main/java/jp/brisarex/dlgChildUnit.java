/*
 * A dialog where the user picks a destination unit from a combo box and types a jar or folder
 * name. Pressing Enter in the field or the load button builds
 * "jp.brisarex.<command>('jp.<unit>','<text>');" and hands it to NaviGate. The target label and
 * command name come from the protected constructor, so subclasses reuse the same layout for other
 * commands. Empty input shows a warning and leaves the dialog open; a sent command or the close
 * button disposes it.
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
* 【説　　　明】指定したJarのUnitを選択したUnitの下層に読み込みます。
*/
class dlgChildUnit extends JDialog implements ActionListener{
	JComboBox cmbUnit;      // 取り込み先のUnit
	JTextField txtJar;      // Jarファイル（フォルダ）
	JButton ok;
	JButton exit;
	String strTarget;       // 入力対象の名称
	String strCommand;      // 送信するコマンド

    /**
     * By default it loads a jar file with the setSubUnit command.
     */
    public dlgChildUnit( java.awt.Frame myFrame ,Vector vecUnit) {
    	this(myFrame, vecUnit, "Jarファイル", "setSubUnit");
    }

    protected dlgChildUnit( java.awt.Frame myFrame ,Vector vecUnit, String strTmpTarget, String strTmpCommand) {
    	super(myFrame);
    	strTarget = strTmpTarget;
    	strCommand = strTmpCommand;
    	getContentPane().setLayout(new FlowLayout());
    	// Fixed size at the screen origin; the four-row grid holds the message, the combo box, the
    	// field row and the buttons.
    	setBounds(0,0,400,180);

    	JPanel DialogJPanel = new JPanel();
    	DialogJPanel.setLayout(new GridLayout(4,1));
    	{
    		JLabel  mesg1 = new JLabel("　　　取り込み先のUnitと" + strTarget + "名を入力してください　　　",JLabel.CENTER); 
    		DialogJPanel.add(mesg1);
    	}
    	{
	    	// The combo box shows the vector's elements as they are; the selected item is appended
	    	// after "jp." when the command is built.
	    	cmbUnit = new JComboBox(vecUnit);
	    	DialogJPanel.add(cmbUnit);
    	}
    	{
	    	JPanel CenterJPanel = new JPanel();
	    	CenterJPanel.setLayout(new BorderLayout());
	    	txtJar = new JTextField();
	    	txtJar.setEditable(true);
	    	// Registering the dialog on the field makes Enter behave like the load button.
	    	txtJar.addActionListener(this);
	    	CenterJPanel.add("Center",txtJar);
	    	CenterJPanel.add("West",new JLabel(strTarget));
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
    	// The non-short-circuit | on two booleans gives the same result as ||.
    	if( (ok == evt.getSource()) | (txtJar == evt.getSource()) ) {
	    	String steWord = txtJar.getText();
			// Whitespace-only text counts as empty, and the dialog stays open so the user can
			// correct it.
			if("".equals(steWord.trim()) || cmbUnit.getSelectedItem() == null){
				NaviGate.JpCommandRunning("jp.brisarex.navigate.setMassage('" + strTarget + "名が未入力です','W');");
			}else{
				// 例) Unit "brisarex" と "plugin/a.jar" から
				// jp.brisarex.setSubUnit('jp.brisarex','plugin/a.jar');
				NaviGate.JpCommandRunning(new StringBuffer("jp.brisarex.").append(strCommand).append("('jp.").append(cmbUnit.getSelectedItem()).append("','").append(steWord).append("');").toString());
				// The dialog closes right after sending, so each dialog sends its command once.
				setVisible(false);
				dispose();
			}
    	}else if ( (exit == evt.getSource())) {
			setVisible(false);
			dispose();
        }
    }
}
