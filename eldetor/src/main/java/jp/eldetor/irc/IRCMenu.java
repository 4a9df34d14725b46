/*
 * Builds the "IRC" menu, whose items each carry a script snippet as their action command. One
 * shared actionPerformed hands that snippet to IRCUnit.JpCommandRunning, so choosing an item runs
 * its script call. Items are created lazily by their getters, so later calls return the same
 * instance and callers can enable or disable the one that sits in the menu. Only the connect item
 * starts enabled.
 */
package jp.eldetor.irc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * IRC接続用のメニューコンポーネント
 *
 */
public class IRCMenu
extends JMenu
implements ActionListener
{
    
    private JMenuItem connectItem = null;
    private JMenuItem joinItem = null;
    private JMenuItem partItem = null;
    private JMenuItem myroomItem = null;
    private JMenuItem nickItem = null;
    private JMenuItem listItem = null;
    
    
    /**
     * @see javax.swing.JMenu#JMenu()
     */
    public IRCMenu()
    {
        super();
        initialize();
    }
    
    /**
     * メニュー項目を構成します。
     */
    private void initialize()
    {
        // The order of the add calls is the on-screen order: connect, then a separator, then join,
        // part and the channel list, then a separator, then active channel and nickname.
        this.setText("IRC");
        this.add(getConnectItem());
        this.addSeparator();
        this.add(getJoinItem());
        this.add(getPartItem());
        this.add(getListItem());
        this.addSeparator();
        this.add(getMyroomItem());
        this.add(getNickItem());
        return;
    }
    
    /**
     * IRCサーバへの接続を行うメニューです

     * @return javax.swing.JMenuItem
     */
    public JMenuItem getConnectItem()
    {
        if(connectItem == null) {
            connectItem = new JMenuItem();
            connectItem.setText("接続する...");
            // The action command is the script text that actionPerformed runs, here a connect call
            // with no arguments.
            connectItem.setActionCommand("jp.gt.irc.connect();");
            connectItem.addActionListener(this);
        }
        return connectItem;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        // No item is checked here: whatever action command the source carries is run as script, so
        // any component that registers this menu as its listener must set a script as its command.
        IRCUnit.JpCommandRunning(e.getActionCommand());
        return;
    }
    
    /**
     * チャンネルへの入室を行うメニューです
     * @return javax.swing.JMenuItem
     */
    public JMenuItem getJoinItem()
    {
        if(joinItem == null) {
            joinItem = new JMenuItem();
            joinItem.setText("入室する...");
            // Join starts disabled and stays so until other code enables it through this getter.
            joinItem.setEnabled(false);  // default = false
            joinItem.setActionCommand("jp.gt.irc.join();");
            joinItem.addActionListener(this);
        }
        
        return joinItem;
    }
    
    /**
     * チャンネルからの退室を行うメニューです
     *
     * @return javax.swing.JMenuItem
     */
    public JMenuItem getPartItem()
    {
        if(partItem == null) {
            partItem = new JMenuItem();
            partItem.setText("退室する...");
            partItem.setEnabled(false);  // default = false
            partItem.setActionCommand("jp.gt.irc.part();");
            partItem.addActionListener(this);
        }
        
        return partItem;
    }
    
    /**
     * アクティブチャンネルの選択を行うメニューです
     *
     */
    JMenuItem getMyroomItem()
    {
        if(myroomItem == null) {
            myroomItem = new JMenuItem();
            myroomItem.setText("アクティブチャンネルを選択...");
            myroomItem.setEnabled(false);
            myroomItem.setActionCommand("jp.gt.irc.setActiveChannel();");
            myroomItem.addActionListener(this);
        }
        
        return myroomItem;
    }
    
    /**
     * このメニューはニックネーム変更の設定を行います
     */
    JMenuItem getNickItem()
    {
        
        if(nickItem == null) {
            nickItem = new JMenuItem();
            nickItem.setText("ニックネームを変更...");
            nickItem.setEnabled(false);
            nickItem.setActionCommand("jp.gt.irc.nick();");
            nickItem.addActionListener(this);
        }
        
        return nickItem;
    }
    
    /**
     * チャンネルリストを取得するメニューです
     *
     */
    JMenuItem getListItem()
    {
        
        if(listItem == null) {
            listItem = new JMenuItem();
            listItem.setText("チャンネルリストを取得");
            listItem.setEnabled(false);
            // The list call is given an empty string as its only argument.
            listItem.setActionCommand("jp.gt.irc.list('');");
            listItem.addActionListener(this);
            
        }
        
        return listItem;
    }
    
}
