/*
 * Hosts a docking frame as a unit and publishes its shared pieces (frame, icons, task pane, two
 * read-only text panes, file chooser) under string keys in the unit detail bean, so that script
 * commands can refer to them by key. The first doAction call runs onBoot, which registers replies,
 * builds the information view and its tasks, enables the irc, file and upnp units and shows the
 * frame; later calls only bring the frame forward. Other units then add or remove views, tasks,
 * menu items and window bars through the public methods. When UnitInterfaceListener receives a
 * non-null JarUnitNameList value, the plugin menu is rebuilt from its comma-separated entries.
 */
package jp.eldetor.docking;

import com.l2fprod.common.swing.JTaskPane;
import com.l2fprod.common.swing.JTaskPaneGroup;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;

import jp.eldetor.math.Dice;
import jp.eldetor.math.FormatException;
import jp.brisarex.LogPrint;
import jp.brisarex.UnitDetailBean;
import jp.brisarex.Util;

import net.infonode.docking.DockingWindow;
import net.infonode.docking.View;
import net.infonode.docking.theme.ShapedGradientDockingTheme;
import net.infonode.util.Direction;

public class DockingUnit extends UnitBaseCtrlEx {
  public static final String VERSION = "0.9.7";
  public static final String JPSYSTEM_VERSION = "3.7.5";

  /**
   * Detail bean of this unit, used as a key-value store: values set here are read back later, for
   * example TASKPANE in addTask and the icon keys in onBoot's commands.
   */
  protected UnitDetailBean myUdb;
  /**
   * Parent for views, menus and dialogs; it is shown only at the end of onBoot.
   */
  JDockingFrame frm;
  private JMenu pluginMenu = new JMenu("プラグイン");
  /**
   * Created once and re-appended after every menu rebuild, so its file-import listener is attached
   * a single time.
   */
  private JMenuItem loadPluginMenuItem;
  
  /**
   * Starts in the working directory and is also published under FILECHOOSER.
   */
  private JFileChooser fileChooser;
  
  
	/**
	 * ちいさなバージョン情報ダイアログ
	 */
	private static final VersionDialog dialog = new VersionDialog();
	
  public DockingUnit() {
    super( "DockingUnitコンテナ" );
    myUdb = getUnitDetail();
    myUdb.setString( "version", VERSION  );
    // These two keys are the ones UnitInterfaceListener acts on.
    myUdb.addUnitListener( "JarUnitList" );
    myUdb.addUnitListener( "JarUnitNameList" );
    myUdb.setString( "creator", "さくら" );
    myUdb.setString( "since", "2005" );

    fileChooser = new JFileChooser( System.getProperty( "user.dir" ) );
    myUdb.set( "FILECHOOSER", fileChooser );
    
    
    //簡易ダイアログからフォーカスが外れたらダイアログを閉じる
	dialog.addFocusListener(
			new FocusListener(){
				public void focusGained(FocusEvent e) {}
				// The dialog is static, so each constructed DockingUnit adds one more listener
				// that hides it when focus leaves.
				public void focusLost(FocusEvent e) {
					dialog.setVisible( false );
				}
			}
		);
    
    
    try {
      frm = new JDockingFrame( "DockingUnit" , null, new ShapedGradientDockingTheme() );

      // After sizing and centring, the plugin menu is inserted at index getMenuCount()-1, just
      // before the last menu; with three menus it lands at index 2.
      frm.setSize( 800, 600 );
      frm.setLocationRelativeTo( null );
      
      //プラグインメニューの差込場所を決める
      frm.getJMenuBar().add( pluginMenu, frm.getJMenuBar().getMenuCount()-1 );
      
      myUdb.set( "MainFrame", frm );

    }
    catch ( Exception e ) {
      // A failure here is only printed and construction continues.
      e.printStackTrace();
    }
    
    // onBoot's addView and addTask commands refer to these icons by key.
    myUdb.set( "ICON_WARN", getResourceImageIcon( "icons/error.png" ) );
    myUdb.set( "ICON_INFO", getResourceImageIcon( "icons/information.png" ) );
    myUdb.set( "ICON_TEST", getResourceImageIcon( "icons/lightbulb.png" ) );
    
    myUdb.set( "TASKPANE", new TaskViewPane() );
    
    JTextPane readmePane = new JTextPane();
	  readmePane.setDragEnabled( true );
	  readmePane.setEditable( false );
    myUdb.set( "README", readmePane );
    
    try {
      // The resource is resolved relative to this class's package; an IOException is swallowed and
      // leaves the pane empty.
      InputStream readme = getClass().getResourceAsStream( "ReadMe.txt" );
      readmePane.read(
        readme, null
        );
      readme.close();
    }
    catch ( IOException e ) {  }


    JTextPane testOrderPane = new JTextPane();
    testOrderPane.setDragEnabled( true );
    testOrderPane.setEditable( false );
    myUdb.set( "TESTORDER", testOrderPane );
    
    try {
      InputStream testOrder = getClass().getResourceAsStream( "TestOrder.txt" );
      testOrderPane.read(
        testOrder, null
        );
      testOrder.close();
    }
    catch ( IOException e ) {  }
  }

  /**
   * Every key is printed, JarUnitList is only logged, and only a non-null JarUnitNameList rebuilds
   * the plugin menu.
   */
  public void UnitInterfaceListener( String key ) {
    System.out.println( "【DockingUnit :: UnitInterfaceListener】" + key + "=" + myUdb.get( key ) );

    if ( "JarUnitList".equals( key ) ) {
      String value = myUdb.getString( key );
      System.out.println( key + " = " + value );
    }
    else if ( "JarUnitNameList".equals( key ) ) {
      if ( myUdb.getString( key ) != null ) {
        String value = myUdb.getString( key );
        System.out.println( key  + " = " + value );
        //JarUnitNameListの文字列をもとにプラグインメニューをつくる
        initPluginMenu( value );
      }
    }
  }

  public void doAction() {
    // While BOOT is not true the unit boots, and the flag is set only after onBoot returns, so
    // later calls go to onCall.
    if ( myUdb.getboolean( "BOOT" ) ) {
      onCall();
    }
    else {
      onBoot();
      myUdb.setboolean( "BOOT", true );
    }
  }

  protected void onBoot() {
    
    
    // MyJpPath is spliced into the reply commands so both values are sent back to this unit's
    // path.
    String path = getUnitDetail().getString( "MyJpPath" );
    
	  JpCommandRunning( "jp.brisarex.setReply('JarUnitList','jp."+path+"','JarUnitList');" );
    JpCommandRunning( "jp.brisarex.setReply('JarUnitNameList','jp."+path+"','JarUnitNameList');" );
	  JpCommandRunning( "jp.brisarex.setString('JarSet','plugin');" );
	  
    JpCommandRunning( "jp.brisarex.navigate.show();" );
    
    LogPrint.setLogPrint( "DockingUnitバージョン情報", "Docking-Container Unit Version " + VERSION, "I" );
    
    //GTMAINビューのひとまとめ情報をいれていく、メイン情報
    JpCommandRunning( "jp.gt.addView('GTMAIN','情報ビュー',(javax.swing.Icon)jp.gt::ICON_INFO,(javax.swing.JComponent)jp.gt::TASKPANE,'','',0f);" );
    // These tasks are added to the TASKPANE component that was just placed in the GTMAIN view.
    JpCommandRunning( "jp.gt.addTask('DockingUnit ご試用にあたっての注意',(javax.swing.Icon)jp.gt::ICON_WARN,(javax.swing.JComponent)jp.gt::README,false);" );
    JpCommandRunning( "jp.gt.addTask('動作テストのお願い',(javax.swing.Icon)jp.gt::ICON_TEST,(javax.swing.JComponent)jp.gt::TESTORDER,false);" );
    
    //基本ユニットを有効に。
    JpCommandRunning( "jp.brisarex.setUnit('irc','jp.eldetor.irc.IRCUnit','jp.gt');" );
    JpCommandRunning( "jp.brisarex.setUnit('file','jp.eldetor.file.FileUnit','jp.gt');" );
    JpCommandRunning( "jp.brisarex.setUnit('upnp','jp.eldetor.upnp.PortManager','jp.gt');" );
    
    // The upnp unit is started only when the local host address is site-local; if the host lookup
    // fails, the error is printed and upnp is skipped.
    try {
		InetAddress addr = InetAddress.getLocalHost();
		if ( addr.isSiteLocalAddress() ) {
	    	JpCommandRunning( "jp.gt.upnp;" );
		}
	}
	catch ( UnknownHostException e ) {
		e.printStackTrace();
	}
    
    JpCommandRunning( "jp.gt.irc;" );
    JpCommandRunning( "jp.gt.file;" );

    
    // The frame is shown last, after the views and units above are in place.
    frm.setVisible( true );
  }

  protected void onCall() {
    frm.requestFocus();
  }
  
  protected void onQuit() {
	  System.out.println( myUdb.getString( "UnitName" ) + "の終了処理。" );
  }

  /**
   * 他のユニットからビューを追加する
   */
  public void addView( String id, String title, Icon icon, JComponent comp, String tragetID, String direction, float size ) {
    // Synonyms map to a Direction, case-insensitively; any other string leaves dir null. For DOWN
    // and RIGHT the size is mirrored, so 0.3 becomes 0.7. All matches use the non-short-circuit |,
    // which gives the same result as || here.
    try {
      Direction dir = null;
      if ( "NORTH".equalsIgnoreCase( direction ) | "UP".equalsIgnoreCase( direction ) | "TOP".equalsIgnoreCase( direction ) ) {
        dir = Direction.UP;
      }
      else if ( "SOUTH".equalsIgnoreCase( direction ) | "BOTTOM".equalsIgnoreCase( direction ) | "DOWN".equalsIgnoreCase( direction ) ) {
        dir = Direction.DOWN;
        size = 1.0f - size;
      }
      else if ( "EAST".equalsIgnoreCase( direction ) | "RIGHT".equalsIgnoreCase( direction ) ) {
        dir = Direction.RIGHT;
        size = 1.0f - size;
      }
      else if ( "WEST".equalsIgnoreCase( direction ) | "LEFT".equalsIgnoreCase( direction ) ) {
        dir = Direction.LEFT;
      }
      
      // An unknown tragetID yields a null target, which is passed on to createView as is.
      DockingWindow targetFrame = frm.getViewMap().getView( tragetID );
      // Any exception from the lookup or from createView is printed and the view is not added.
      frm.createView( id, title, icon, comp, targetFrame, dir, size );
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
  }
  
  public void removeView( String id ) {
    try {
      // An open view is closed first, then dropped from the view map and from the menu bar's view
      // items; the cast requires the bar to be a DefaultDockingFrameMenuBar.
      View view = frm.getViewMap().getView( id );
      if ( view != null )view.close();
      
      frm.getViewMap().removeView( id );
      
      DefaultDockingFrameMenuBar mBar = (DefaultDockingFrameMenuBar)frm.getJMenuBar();
      mBar.removeViewItem( id );
    }
    catch ( Exception e ) {
      e.printStackTrace();
    }
  }
  
  /**
   * ビューのタイトルとかかえたり
   * @param viewID
   * @param title
   */
  public void setViewTitle( String viewID, String title ) {
    frm.setViewTitle( viewID, title );
  }
  
  /**
   * Directionはadd側とおなじ感じでつくっちゃおう。WindowBarの設定変更用です。
   * @param direction
   * @param state
   */
  public void setWindowBarEnabled( String direction, boolean state ) {
    // Same direction synonyms as addView but without mirroring any size; an unmatched string
    // passes a null direction.
    Direction dir = null;
    if ( "NORTH".equalsIgnoreCase( direction ) | "UP".equalsIgnoreCase( direction ) | "TOP".equalsIgnoreCase( direction ) ) {
    dir = Direction.UP;
      }
    else if ( "SOUTH".equalsIgnoreCase( direction ) | "BOTTOM".equalsIgnoreCase( direction ) | "DOWN".equalsIgnoreCase( direction ) ) {
      dir = Direction.DOWN;
      }
    else if ( "EAST".equalsIgnoreCase( direction ) | "RIGHT".equalsIgnoreCase( direction ) ) {
      dir = Direction.RIGHT;
    }
    else if ( "WEST".equalsIgnoreCase( direction ) | "LEFT".equalsIgnoreCase( direction ) ) {
      dir = Direction.LEFT;
    }

    frm.setWindowBarEnabled( dir, state );
  }

  public void addMenu( JMenuItem item ) {
    // A null item is logged as a warning and ignored, while removeMenu ignores null silently.
    if ( item == null ) {
      LogPrint.setLogPrint( "DockingUnitメニュー挿入", "nullが渡されました。", LogPrint.WARN );
      return;
    }
    DefaultDockingFrameMenuBar mBar = (DefaultDockingFrameMenuBar)frm.getJMenuBar();
    mBar.addOperationMenuItem( item );
  }
  
  public void removeMenu( JMenuItem item ) {
    if ( item == null ) return;
    DefaultDockingFrameMenuBar mBar = (DefaultDockingFrameMenuBar)frm.getJMenuBar();
    mBar.removeOperationMenuItem( item );
  }
  
	public void showVersion() {
	  // The single static dialog is refreshed with both version strings, packed and centred on the
	  // frame each time.
	  dialog.setVersion( VERSION, JPSYSTEM_VERSION );
	  dialog.pack();
	  dialog.setLocationRelativeTo( frm );
	  dialog.setVisible( true );
	}  
  

	//HashMapで機能ユニットが追加したタスクを保管
	private HashMap tasks = new HashMap();


	/**
	 * Tasks are keyed by title. For a duplicate title the user is asked: YES replaces the content,
	 * special flag and icon of the existing group, and NO changes nothing. A new group gets its
	 * component in the centre of a BorderLayout content pane. The component is made non-opaque
	 * first, on both paths.
	 */
	public void addTask( String title, Icon icon, JComponent comp, boolean special ) {
    JTaskPane taskpane = ((TaskViewPane)myUdb.get( "TASKPANE" )).getJTaskPane();
    comp.setOpaque( false );
    if ( tasks.containsKey( title ) ) {
     int conformd =  JOptionPane.showConfirmDialog( frm, "指定されたタスクはすでに存在します。タスクを上書きしますか？", "タスクの挿入", JOptionPane.YES_NO_OPTION );
     if ( conformd == JOptionPane.YES_OPTION ) {
      JTaskPaneGroup task = (JTaskPaneGroup)tasks.get( title );
      
      Container c = task.getContentPane();
      c.removeAll();
      c.add( comp );
      task.setSpecial( special );
      task.setIcon( icon );
     }
    }
    else {
      JTaskPaneGroup task = new JTaskPaneGroup();
      task.setTitle( title );
      task.setSpecial( special );
      task.setIcon( icon );
      task.setScrollOnExpand( true );
      JComponent c = (JComponent)task.getContentPane();
      c.setLayout( new BorderLayout() );
      System.out.println( c.getBorder() );
      c.add( comp, BorderLayout.CENTER );

      tasks.put( title, task );
      taskpane.add( task );
    }
    
    // Revalidation runs on every path, including a declined overwrite.
    taskpane.revalidate();
	}
	
	public void removeTask( String title ) {
    // An unknown title is ignored; otherwise the group leaves both the map and the pane.
    if ( tasks.containsKey( title ) ) {
      JTaskPane taskpane = ((TaskViewPane)myUdb.get( "TASKPANE" )).getJTaskPane();
      JTaskPaneGroup task = (JTaskPaneGroup)tasks.get( title );
      tasks.remove( title );

      taskpane.remove( task );
      taskpane.revalidate();
    }
	}

  private void initPluginMenu( String plugins ) {
    

    ActionListener al = 
      new ActionListener () {
        public void actionPerformed( ActionEvent e ) {
          // The item's action command is the unit name, so clicking runs "jp.<name>;".
          JpCommandRunning( "jp." + e.getActionCommand() + ";" );
        }
      };
    
      
    // An empty string still yields one entry, so the menu gets one item with an empty label.
    String unitNames[] = plugins.split( "," );
    
    pluginMenu.removeAll();
    
    if ( loadPluginMenuItem == null ) {
      loadPluginMenuItem = new JMenuItem( "プラグインをインポートする" );
      loadPluginMenuItem.addActionListener( new ActionListener(){
        public void actionPerformed( ActionEvent e ) {
          if ( fileChooser.showOpenDialog( frm ) == JFileChooser.APPROVE_OPTION ) {   
            File file = fileChooser.getSelectedFile();
            
            // The chosen file is copied under its own name into the plugin directory relative to
            // the working directory, then JarSet is set to plugin again, as onBoot does.
            File copyFile = new File( "plugin" + File.separator + file.getName() );
            
            Util.cp( file.toString(), //src
                copyFile.toString() //dest
                );  
            
            JpCommandRunning( "jp.brisarex.setString('JarSet','plugin');" );
            
          }
        }
      });
    }
    
    for ( int i = 0; i < unitNames.length; i++ ) {
      // Entries are "name:label" or just "name". "a:Alpha" gives label "Alpha" with command "a",
      // and "b" gives label and command "b"; the limit of 2 keeps any later colons inside the
      // label.
      String name[] = unitNames[ i ].split( ":", 2 );
      
      JMenuItem item = new JMenuItem( name[ name.length - 1 ] );
      item.setActionCommand( name[ 0 ] );
      item.addActionListener( al );
      
      pluginMenu.add( item );
    }
    
    // Import item always comes last, after a separator.
    pluginMenu.addSeparator();
    pluginMenu.add( loadPluginMenuItem );
  }

  
  /**
   * ウィンドウをドッキングフレームを基準に配置する
   * @param win
   */
  public void setLocationRelativeToDockingFrame( Window win ) {
    // A null window is ignored.
    if ( win != null ) {
      win.setLocationRelativeTo( frm );
    }
  }
  
  public void eval( String exp ) throws FormatException {
    
    // A fresh Dice evaluates and rolls the same expression and logs both results; a
    // FormatException from either call reaches the caller.
    Dice dice = new Dice();
    LogPrint.setLogPrint( "計算テスト", "eval=" + dice.eval( exp ), LogPrint.INFO );
    LogPrint.setLogPrint( "ダイステスト", "roll=" + dice.roll( exp ), LogPrint.INFO );
  }
  
  
}
