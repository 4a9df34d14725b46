package jp.eldetor.docking;

import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

import jp.brisarex.LogPrint;

import net.infonode.docking.AbstractTabWindow;
import net.infonode.docking.DockingWindow;
import net.infonode.docking.DockingWindowAdapter;
import net.infonode.docking.RootWindow;
import net.infonode.docking.SplitWindow;
import net.infonode.docking.TabWindow;
import net.infonode.docking.View;
import net.infonode.docking.WindowBar;
import net.infonode.docking.properties.DockingWindowProperties;
import net.infonode.docking.properties.RootWindowProperties;
import net.infonode.docking.theme.DockingWindowsTheme;
import net.infonode.docking.util.DockingUtil;
import net.infonode.docking.util.StringViewMap;
import net.infonode.util.Direction;

/**
 * InfonodeDocking Frame <br>
 * ウィンドウ管理を行うためのFrame
 */
public class JDockingFrame extends JFrame {

	
// 変数一覧
	private static final long serialVersionUID = 366932901771242796L;
	
	/** ドッキングウィンドウのルート */
	RootWindow root;
	/** 子ウィンドウの管理マップ */
	StringViewMap viewMap;
	/** テーマ */
	DockingWindowsTheme theme;
	
	/**
	 * 新規フレーム
	 * @param title ウィンドウタイトル
	 * @param img アイコン画像
	 * @param theme Infonodeテーマ
	 */
	public JDockingFrame(String title,Image img,DockingWindowsTheme theme){
		// タイトル設定
		super(title);
		// アイコンの設定
		if(img != null) setIconImage(img);
		// テーマ設定
		this.theme = theme;
		// Recursive tabs are turned off on the theme's root properties here, while init() turns
		// them on again on the root's own properties, which take precedence. The theme must be
		// assigned before init(), which reads it.
		this.theme.getRootWindowProperties().setRecursiveTabsEnabled(false);
		// InfonodeDocking 初期化
		this.init();
		// デフォルト閉じる
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// アイコン画像取得
		// When the bundled gticon.gif can be read, it replaces any icon passed as img. An
		// IOException is ignored and leaves img in place.
		try {
			setIconImage(ImageIO.read(getClass().getResource("img/gticon.gif")));
		} catch (IOException e) {}
	}

	/** 
	 * InfonodeDocking 初期化
	 */
	private void init(){
		
		// メニューバー設定
		DefaultDockingFrameMenuBar mbar = new DefaultDockingFrameMenuBar();
		// createView only adds menu entries while the menu bar is a DefaultDockingFrameMenuBar.
		// Replacing it with another type stops those entries.
		this.setJMenuBar(mbar);
		
		// 子ウィンドウ管理マップ生成
		this.viewMap = new StringViewMap();
		
		// ルートウィンドウ生成
		this.root = DockingUtil.createRootWindow(viewMap, true);
		// The listener is attached before any window exists, so every SplitWindow created by later
		// splits gets minimize disabled.
		root.addListener(new ViewListener(this));
		// テーマの設定を継承
		root.getRootWindowProperties().addSuperObject(this.theme.getRootWindowProperties());
		
		// ルートウィンドウ設定
		RootWindowProperties rwp = root.getRootWindowProperties();
		// ネストタブ可に変更
		rwp.setRecursiveTabsEnabled(true);
		// エリア外ドロップでフロート化 有効
		DockingWindowProperties dwp = rwp.getDockingWindowProperties();
		dwp.setUndockOnDropEnabled(true);
		// タブのUndockボタン無効
		dwp.getTabProperties().getFocusedButtonProperties().getUndockButtonProperties().setVisible(false);
		dwp.getTabProperties().getHighlightedButtonProperties().getUndockButtonProperties().setVisible(false);
		dwp.getTabProperties().getNormalButtonProperties().getUndockButtonProperties().setVisible(false);
		// フォーカス中タブのMinimizeボタン有効
		dwp.getTabProperties().getFocusedButtonProperties().getMinimizeButtonProperties().setVisible(true);
		// 未フォーカスタブのMinimizeボタン無効
		dwp.getTabProperties().getHighlightedButtonProperties().getMinimizeButtonProperties().setVisible(false);
		dwp.getTabProperties().getNormalButtonProperties().getMinimizeButtonProperties().setVisible(false);
		
		// ルート直下を空にする
		root.setWindow(null);
		
		// 子ウィンドウは閉じられない
		dwp.setCloseEnabled(false);
		
		// ルートをフレームに追加
		this.getContentPane().add(root);
				
	}
	
	/**
	 * WindowBarの有効化ON / OFF
	 * @param dir 方向
	 * @param state 状態
	 */
	public void setWindowBarEnabled(Direction dir,boolean state){
		root.getWindowBar(dir).setEnabled(state);
	}
	
	/**
	 * 子ウィンドウ管理マップ取得
	 * @return 子ウィンドウ管理マップ 
	 */
	public StringViewMap getViewMap(){ return this.viewMap; }
	
	/**
	 * ルートウィンドウ取得
	 * @return ルートウィンドウ
	 */
	public RootWindow getRoot(){ return this.root; }
	
	/**
	 * 新規ビュー作成
	 * @param id ビューID
	 * @param title タイトル
	 * @param icon アイコン 
	 * @param comp コンポーネント
	 */
	public void createView(String id,String title,Icon icon,JComponent comp){
		// A null target and null dir mean tab mode on the root's top window.
		this.createView(id, title, icon, comp, (DockingWindow)null,(Direction)null, 0f);
	}
	
	/**
	 * 新規ビュー作成
	 * @param id ビューID
	 * @param title タイトル
	 * @param icon アイコン 
	 * @param comp コンポーネント
	 * @param target ターゲットウィンドウ
	 */
	public void createView(String id,String title,Icon icon,JComponent comp,DockingWindow target){
		this.createView(id, title, icon, comp, target, null, 0f);
	}

	/**
	 * 新規ビュー作成
	 * @param id ビューID
	 * @param title タイトル
	 * @param icon アイコン 
	 * @param comp コンポーネント
	 * @param targetid ターゲットウィンドウID
	 */
	public void createView(String id,String title,Icon icon,JComponent comp,String targetid){
		// An unknown targetid gives a null view, so the view is placed as if no target was given.
		this.createView(id, title, icon, comp, this.viewMap.getView(targetid), null, 0f);
	}
	
	/**
	 * 新規ビュー作成
	 * @param id ビューID
	 * @param title タイトル
	 * @param icon アイコン 
	 * @param comp コンポーネント
	 * @param dir 追加ボーダー 
	 * @param dsize サイズ
	 */
	public void createView(String id,String title,Icon icon,JComponent comp,Direction dir,float dsize){
		// dsize only matters with a dir. Values outside the open range 0 to 1 fall back to 0.5;
		// for example, 0 or 1.2 gives an even split.
		this.createView(id, title, icon, comp, (DockingWindow)null,dir,dsize);
	}
	/**
	 * 新規ビュー作成
	 * @param id ビューID
	 * @param title タイトル
	 * @param icon アイコン 
	 * @param comp コンポーネント
	 * @param targetid ターゲットウィンドウID
	 * @param dir 追加ボーダー 
	 * @param dsize サイズ
	 */
	public void createView(String id,String title,Icon icon,JComponent comp,String targetid,Direction dir, float dsize){
		this.createView(id, title, icon, comp, this.viewMap.getView(targetid),dir,dsize);
	}
	/**
	 * 新規ビュー作成
	 * @param id ビューID
	 * @param title タイトル
	 * @param icon アイコン 
	 * @param comp コンポーネント
	 * @param target ターゲット子ウィンドウ 
	 * @param dir 追加ボーダー 
	 * @param dsize サイズ
	 */
	public void createView(String id,String title,Icon icon,JComponent comp,DockingWindow target,Direction dir,float dsize){
		// View生成
		View view = new View(title, icon, comp);
		// ビューID
		if(id==null) id = title;
		// 既存のIDの場合は、そのIDのViewを削除する
		if(this.getViewMap().getView(id) != null){
			// ターゲットかぶりならターゲット解除
			if(this.getViewMap().getView(id).equals(target)) target = null;
			// 前のViewを閉じる
			this.getViewMap().getView(id).close();
		// 新規View
		}else{
			// Only a new id gets a menu entry. Reusing an id closes the old view and registers the
			// new one under the same key, so the menu keeps one item per id.
			if(this.getJMenuBar() instanceof DefaultDockingFrameMenuBar){
				DefaultDockingFrameMenuBar mbar = (DefaultDockingFrameMenuBar)this.getJMenuBar();
				mbar.addViewItem(id,title);
			}
		}
		// スプリット時のサイズ
		if(dir != null) if(dsize <=0f || dsize >=1f) dsize = 0.5f;
		// View登録
		this.viewMap.addView(id,view);
		// ターゲットがある場合
		if(target != null && !(target instanceof RootWindow)){
			// ターゲットがWindowBarだったら、無条件でタブに追加する
			if(target instanceof WindowBar){
				// dir and dsize are ignored; the view becomes a tab in that window bar.
				LogPrint.setLogPrint("ターゲットがウィンドウバーなのでdirectionは無視して追加する", "D");
				WindowBar wb = (WindowBar)target;
				wb.addTab(view);
			// ターゲットがビューの場合
			}else{
				LogPrint.setLogPrint("ターゲットがビューなので追加モード別に分岐。", "D");
				// スプリットモード
				if(dir != null){
					LogPrint.setLogPrint("追加モードはスプリットなので親がタブウインドウかどうかををチェックする。", "D");
					// 親がタブウインドウでない場合はターゲットをそのままスプリット
					DockingWindow tw = target.getWindowParent();
					// When the target sits in a tab group, the whole group is split, so the new
					// view lands beside the group, not inside it.
					if(!(tw instanceof AbstractTabWindow)){
						LogPrint.setLogPrint("親がタブウインドウでない場合はターゲットをそのままスプリットしてビューを追加。", "D");
						target.split(view, dir, dsize);
					// 親がタブウインドウ場合、TabWindowをスプリット
					}else{
						LogPrint.setLogPrint("親がタブウインドウの場合はタブウインドウをスプリットしてビューを追加。", "D");
						tw.split(view, dir, dsize);
					}
				// タブモード
				}else{
					LogPrint.setLogPrint("追加モードはタブなので親がタブウインドウかどうかををチェックする。", "D");
					DockingWindow tw = target.getWindowParent();
					// 親がTabWindowじゃない場合、タブ生成する
					if (!(tw instanceof AbstractTabWindow)){
						LogPrint.setLogPrint("親がタブウインドウでない場合はタブウインドウを生成する。", "D");
						TabWindow newtab = new TabWindow();
						LogPrint.setLogPrint("ターゲットをタブウインドウで置き換えてから、ターゲット、生成したビューの順で追加。", "D");
						// replaceChildWindow needs target to still be a child of tw, so it runs
						// before target is moved into newtab. The tab order is target first, then
						// view.
						tw.replaceChildWindow(target, newtab);
						newtab.addTab(target);
						newtab.addTab(view);
					// 親がTabWindowの場合、そのまま追加
					}else{
						LogPrint.setLogPrint("親がタブウインドウの場合はそのまま追加する。", "D");
						((AbstractTabWindow)tw).addTab(view);
					}
				}

			}
		// ターゲットがnullの場合
		}else{
			LogPrint.setLogPrint("ターゲットがnullなのでターゲットを検索する。まずはrootから。", "D");
			// root直下が存在しない場合
			if(root.getWindow() == null){
				LogPrint.setLogPrint("rootの直下がnullなのでまだウインドウはないと判断しルートに追加する。", "D");
				// タブ生成
				TabWindow tab = new TabWindow();
				// The first view is always wrapped in a TabWindow, so later tab-mode additions
				// find an AbstractTabWindow at the root.
				root.setWindow(tab);
				tab.addTab(view);
			// root直下が存在する場合
			}else{
				LogPrint.setLogPrint("rootの直下がnullではないのでそれをターゲットとして追加モード別に分岐。", "D");
				target = root.getWindow();
				// スプリットモード
				if(dir != null){
					LogPrint.setLogPrint("追加モードはスプリット。ターゲットをそのままスプリットする。", "D");
					// With no target, a split always divides the root's entire top window.
					target.split(view, dir, dsize);
				// タブモード
				}else{
					LogPrint.setLogPrint("追加モードはタブ。ターゲットがタブウインドウかどうかををチェックする。", "D");
					if (!(target instanceof AbstractTabWindow)){
						LogPrint.setLogPrint("ターゲットがタブウインドウでない場合はタブウインドウを生成する。", "D");
						// The new TabWindow holds the old top window first and the view second,
						// and then becomes the root's only child.
						TabWindow newtab = new TabWindow(new DockingWindow[] { target, view });
						LogPrint.setLogPrint("ターゲットをタブウインドウで置き換えてから、ターゲット、生成したビューの順で追加。", "D");
						root.setWindow(newtab);
					}else{
						LogPrint.setLogPrint("ターゲットがタブウインドウの場合はそのまま追加する。", "D");
						((AbstractTabWindow)target).addTab(view);
					}
				}
			}
		}
		// Every createView call prints the full window tree to standard output.
		System.out.println(" ");
		System.out.println("ツリーのチェック");
		this.checkWindowTree(root,0);
		System.out.println(" ");
	}

	/**
	 * ウィンドウツリーの出力
	 * @param target
	 * @param level
	 */
	public void checkWindowTree(DockingWindow target,int level){
		for(int i=0;i<level;i++){
			// Each level is indented by two full-width spaces.
			System.out.print("　　");
		}
		System.out.println(target + " (" + target.getClass().getName() + ")");
		for (int i = 0; i < target.getChildWindowCount(); i++) {
			// Only children that have children of their own are visited, so leaf views are never
			// printed; only containers appear.
			if( target.getChildWindow(i).getChildWindowCount() > 0) checkWindowTree(target.getChildWindow(i),level+1);
		}
	
	}
	
	/**
	 * ビュータイトルの更新
	 * @param id ビューID
	 * @param title 新しいタイトル
	 */
	public void setViewTitle(String id,String title){
		// id must already be registered through createView.
		viewMap.getView(id).getViewProperties().setTitle(title);
	}

	/**
	 * ドッキングレイアウト出力
	 * @param file ファイル名
	 */
	public void write(File file) {
		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		try {
			// ファイルを明示的に開く
			fos = new FileOutputStream(file);
			out = new ObjectOutputStream(fos);
			// 書き出し
			root.write(out);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing out also closes fos. When opening failed, the fields are still null, and the
			// catch of Exception absorbs the resulting exceptions. Write failures are only printed
			// and never reach the caller.
			try {out.close();} catch (Exception e) {e.printStackTrace();}
			try {fos.close();} catch (Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * ドッキングレイアウト読み込み
	 * 
	 * @param file ファイル名
	 */
	public void read(File file) {
		
		FileInputStream fis = null;
		ObjectInputStream in = null;
		try {
			// ファイルを明示的に開く
			fis = new FileInputStream(file);
			in = new ObjectInputStream(fis);
			// Views are resolved through viewMap, which createRootWindow took as the serializer,
			// so views must be created before the layout is read.
			root.read(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {in.close();} catch (Exception e) {e.printStackTrace();}
			try {fis.close();} catch (Exception e) {e.printStackTrace();}
		}

		// ロード後に登録されていないviewがある場合、ウィンドウバーに登録
		for (int i = 0; i < viewMap.getViewCount(); i++) {
			View view = viewMap.getViewAtIndex(i);
			// A view absent from the loaded layout is first added to the top tab window, then
			// moved to the bottom window bar, so it ends up minimized there.
			if (view.getRootWindow() == null) {
				DockingWindow target = root.getWindow();
				if (target instanceof TabWindow) {
					TabWindow ftab = (TabWindow) target;
					ftab.addTab(view);
				} else {
					// スプリットだったりして、rootの下位層にタブがない場合は、スプリットの上にタブをかぶせる
					TabWindow ftab = new TabWindow(target);
					root.setWindow(ftab);
					ftab.addTab(view);
				}
				root.getWindowBar(Direction.DOWN).addTab(view);
			}
		}
		
	}
	
	/**
	 * ビューリスナー
	 */
	static class ViewListener extends DockingWindowAdapter {
		
		final JDockingFrame frame;
		ViewListener(JDockingFrame frame){
			super();
			this.frame = frame;
		}
		@Override
		public void windowAdded(DockingWindow to, DockingWindow added) {
			// ウィンドウプロパティ
			DockingWindowProperties dwp = added.getWindowProperties();
			// Only SplitWindow gets minimize disabled. TabWindow and View keep their inherited
			// settings.
			if(added instanceof TabWindow){
				// タブは何もしない
			}else if(added instanceof SplitWindow){
				// スプリットはミニマイズ無効
				dwp.setMinimizeEnabled(false);
			}
		}

		@Override
		public void windowShown(DockingWindow window) {
		}

		@Override
		public void windowDocked(DockingWindow window) {
		}

		@Override
		public void windowUndocked(final DockingWindow window) {
			// アンドック化で生成されるJDialogを閉じたときはドックに戻す
			JDialog dialog = (JDialog)window.getRootPane().getParent() ;
			dialog.addWindowListener(new WindowAdapter(){
				public void windowClosing(WindowEvent e) { window.dock(); }
			});
				
		}
		
	}
	
}
