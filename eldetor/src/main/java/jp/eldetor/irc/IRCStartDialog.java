/*
 * Connection dialog that collects server, port, password and nickname and turns them into two
 * script calls for IRCUnit.JpCommandRunning. The constructor builds every component through lazy
 * getters and lays them out on a GridBagLayout with label and field rows 3 to 6 and the buttons on
 * row 7. Pressing connect hides the dialog, sends a setString call for the nickname, and then
 * sends a connect call with server, port and password, each string passed through escapeLiteral
 * first. setDefault can refill the fields at any time after construction, because the constructor
 * has already created them all.
 */
package jp.eldetor.irc;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * <pre>
 * IRC接続ダイアログ
 * </pre>
 *
 */
public class IRCStartDialog extends JDialog {
    
    private JPanel jContentPane = null;
    private JLabel jLabel = null;
    private JLabel jLabel1 = null;
    private JLabel jLabel2 = null;
    // サーバ名
    private JComboBox serverComboBox = null;
    // PORTNO
    private JSpinner portSpinner = null;
    // パスワード
    private JPasswordField passwordField = null;
    private JLabel jLabel3 = null;
    // ニックネーム
    private JTextField nickField = null;
    // 送信ボタン
    private JButton submitButton = null;
    // キャンセルボタン
    private JButton jButton = null;
    private SpinnerNumberModel spinnerNumberModel = null;
    
    
    /**
     * This is the default constructor
     */
    public IRCStartDialog() {
        super();
        initialize();
        // pack resizes the dialog to its preferred layout size, so the fixed size set in
        // initialize does not last once construction finishes.
        pack();
    }
    
    
    /**
     * This method initializes this
     *
     * @return void
     */
    private void initialize() {
        this.setSize(356, 215);
        this.setTitle("RC接続");
        this.setResizable(false);
        this.setContentPane(getJContentPane());
    }
    
    
    /**
     * This method initializes jContentPane
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if(jContentPane == null) {
            // Constraints are declared out of display order; what places each component is its
            // gridx and gridy, and fields with gridwidth 2 span columns 1 and 2 beside their label
            // in column 0.
            GridBagConstraints cancelButtonConstraints = new GridBagConstraints();
            cancelButtonConstraints.gridx = 1;
            cancelButtonConstraints.insets = new Insets(5, 5, 5, 5);
            cancelButtonConstraints.gridy = 7;
            GridBagConstraints submitButtonConstraints = new GridBagConstraints();
            submitButtonConstraints.gridx = 2;
            submitButtonConstraints.insets = new Insets(5, 5, 5, 5);
            submitButtonConstraints.gridy = 7;
            GridBagConstraints nickFieldConstraints = new GridBagConstraints();
            nickFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            nickFieldConstraints.gridy = 6;
            nickFieldConstraints.weightx = 1.0;
            nickFieldConstraints.insets = new Insets(5, 5, 5, 5);
            nickFieldConstraints.gridwidth = 2;
            nickFieldConstraints.gridx = 1;
            GridBagConstraints nickLabelConstraints = new GridBagConstraints();
            nickLabelConstraints.gridx = 0;
            nickLabelConstraints.anchor = GridBagConstraints.WEST;
            nickLabelConstraints.gridy = 6;
            jLabel3 = new JLabel();
            jLabel3.setText("ニックネーム");
            GridBagConstraints passwordFieldConstraints = new GridBagConstraints();
            passwordFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            passwordFieldConstraints.gridy = 5;
            passwordFieldConstraints.weightx = 1.0;
            passwordFieldConstraints.insets = new Insets(5, 5, 5, 5);
            passwordFieldConstraints.gridwidth = 2;
            passwordFieldConstraints.gridx = 1;
            // The port spinner spans only column 1 and has no weightx, so it stays narrower than
            // the other fields.
            GridBagConstraints portSpinnerConstraints = new GridBagConstraints();
            portSpinnerConstraints.gridx = 1;
            portSpinnerConstraints.fill = GridBagConstraints.HORIZONTAL;
            portSpinnerConstraints.insets = new Insets(5, 5, 5, 5);
            portSpinnerConstraints.gridy = 4;
            GridBagConstraints serverComboBoxConstraints = new GridBagConstraints();
            serverComboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
            serverComboBoxConstraints.gridy = 3;
            serverComboBoxConstraints.weightx = 1.0;
            serverComboBoxConstraints.insets = new Insets(5, 5, 5, 5);
            serverComboBoxConstraints.gridwidth = 2;
            serverComboBoxConstraints.gridx = 1;
            GridBagConstraints passwordLabelConstraints = new GridBagConstraints();
            passwordLabelConstraints.gridx = 0;
            passwordLabelConstraints.anchor = GridBagConstraints.WEST;
            passwordLabelConstraints.gridy = 5;
            jLabel2 = new JLabel();
            jLabel2.setText("パスワード");
            GridBagConstraints portLabelConstraints = new GridBagConstraints();
            portLabelConstraints.gridx = 0;
            portLabelConstraints.anchor = GridBagConstraints.WEST;
            portLabelConstraints.gridy = 4;
            jLabel1 = new JLabel();
            jLabel1.setText("ポート");
            GridBagConstraints serverLabelConstraints = new GridBagConstraints();
            serverLabelConstraints.gridx = 0;
            serverLabelConstraints.anchor = GridBagConstraints.WEST;
            serverLabelConstraints.gridy = 3;
            jLabel = new JLabel();
            jLabel.setText("サーバ");
            jContentPane = new JPanel();
            jContentPane.setLayout(new GridBagLayout());
            jContentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            jContentPane.add(jLabel, serverLabelConstraints);
            jContentPane.add(jLabel1, portLabelConstraints);
            jContentPane.add(jLabel2, passwordLabelConstraints);
            jContentPane.add(getServerComboBox(), serverComboBoxConstraints);
            jContentPane.add(getPortSpinner(), portSpinnerConstraints);
            jContentPane.add(getPasswordField(), passwordFieldConstraints);
            jContentPane.add(jLabel3, nickLabelConstraints);
            jContentPane.add(getTextField(), nickFieldConstraints);
            jContentPane.add(getSubmitButton(), submitButtonConstraints);
            jContentPane.add(getJButton(), cancelButtonConstraints);
        }
        return jContentPane;
    }
    
    /**
     * This method initializes serverComboBox
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getServerComboBox() {
        if(serverComboBox == null) {
            serverComboBox = new JComboBox();
            DefaultComboBoxModel model = (DefaultComboBoxModel)serverComboBox.getModel();
            model.addElement("irc.trpg.net");
            // The small preferred width matters little, since the horizontal fill and weightx of
            // 1.0 stretch the box across its cell.
            serverComboBox.setPreferredSize(new Dimension(31, 20));
            // The combo box is editable, so a server typed by the user, not only one from the
            // list, comes back from getSelectedItem.
            serverComboBox.setEditable(true);
        }
        return serverComboBox;
    }
    
    
    /**
     * This method initializes portSpinner
     *
     * @return javax.swing.JSpinner
     */
    private JSpinner getPortSpinner() {
        if(portSpinner == null) {
            portSpinner = new JSpinner();
            portSpinner.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
            // The spinner shares the model that the submit handler reads the port from.
            portSpinner.setModel(getSpinnerNumberModel());
        }
        return portSpinner;
    }
    
    
    /**
     * This method initializes passwordField
     *
     * @return javax.swing.JPasswordField
     */
    private JPasswordField getPasswordField() {
        if(passwordField == null) {
            passwordField = new JPasswordField();
        }
        return passwordField;
    }
    
    
    /**
     * This method initializes nickField
     *
     * @return javax.swing.JTextField
     */
    private JTextField getTextField() {
        if(nickField == null) {
            nickField = new JTextField();
        }
        return nickField;
    }
    
    
    /**
     * 送信アクションボタン
     *
     * @return javax.swing.JButton
     */
    private JButton getSubmitButton() {
        if(submitButton == null) {
            submitButton = new JButton();
            submitButton.setText("接続する");
            submitButton.setPreferredSize(new Dimension(100, 20));
            submitButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog is hidden before the commands run, and the same instance can be
                    // shown again with its field values kept.
                    IRCStartDialog.this.setVisible(false);
                    String server = IRCStartDialog.this.serverComboBox.getSelectedItem().toString();
                    // getPassword returns a char array; String.valueOf turns it into text so it
                    // can be embedded in the script call.
                    String password = String.valueOf(IRCStartDialog.this.passwordField.getPassword());
                    // The port is read as an int and placed in the script unquoted, so it needs no
                    // escaping.
                    int port = IRCStartDialog.this.spinnerNumberModel.getNumber().intValue();
                    
                    // The nickname goes in its own setString call, issued before connect, because
                    // connect is given only server, port and password. For example, a nick of
                    // O'Neil is sent as jp.gt.irc.setString('nickname','O\'Neil').
                    IRCUnit.JpCommandRunning("jp.gt.irc.setString('nickname','"
                    + escapeLiteral(IRCStartDialog.this.nickField.getText()) + "')");
                    
                    // With server a'b, port 6667 and an empty password, this sends
                    // jp.gt.irc.connect('a\'b',6667,'').
                    IRCUnit.JpCommandRunning("jp.gt.irc.connect('" + escapeLiteral(server) + "',"
                    + port + ",'" + escapeLiteral(password) + "')");
                }
            });
        }
        return submitButton;
    }
    
    
    /**
     * スクリプトの文字列リテラル内に埋め込めるよう文字をエスケープします。
     */
    private static String escapeLiteral(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if(c < 0x20 || c == 0x2028 || c == 0x2029) {
                String h = Integer.toHexString(c);
                sb.append("\\u");
                for(int k = h.length(); k < 4; k++) {
                    sb.append('0');
                }
                sb.append(h);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    private JButton getJButton() {
        if(jButton == null) {
            jButton = new JButton();
            jButton.setText("キャンセル");
            jButton.setPreferredSize(new Dimension(100, 20));
            jButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel only hides the dialog; no script call is made and the field values
                    // are kept.
                    IRCStartDialog.this.setVisible(false);
                }
            });
        }
        return jButton;
    }
    
    
    private SpinnerNumberModel getSpinnerNumberModel() {
        if(spinnerNumberModel == null) {
            spinnerNumberModel = new SpinnerNumberModel();
            // The spinner arrows stop at 6660 and 6669, and the initial value is 6667.
            spinnerNumberModel.setMaximum(new Integer(6669));
            spinnerNumberModel.setMinimum(new Integer(6660));
            spinnerNumberModel.setValue(new Integer(6667));
        }
        return spinnerNumberModel;
    }
    
    
    /**
     * 既定値（デフォルト設定）をセット
     */
    public void setDefault(String[] servers, String server, int port, String password, String nick) {
        // The server list is replaced by a new model built from the array, so the default entry
        // added in getServerComboBox is gone after this call.
        this.serverComboBox.setModel(new DefaultComboBoxModel(servers));
        // Because the combo box is editable, a server that is not in the array can still be set as
        // the selected item.
        this.serverComboBox.setSelectedItem(server);
        // The port goes through the spinner into the shared model, so the submit handler reads the
        // new value.
        this.portSpinner.setValue(new Integer(port));
        this.passwordField.setText(password);
        this.nickField.setText(nick);
    }
}
