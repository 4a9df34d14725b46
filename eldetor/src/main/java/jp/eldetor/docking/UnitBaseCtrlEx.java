/*
 * Adapts UnitBaseCtrl to an older unit style. Subclasses implement onBoot, onCall and onQuit, and
 * doAction and doQuit drive them through a BOOT flag kept in the unit detail bean myUdb. The first
 * doAction boots the unit and later ones call it, while doQuit releases it and clears the flag.
 * Static helpers load images relative to jp.eldetor.docking.Main, and a static wrapper echoes each
 * command before handing it to UnitBaseCtrl.
 */
package jp.eldetor.docking;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import jp.brisarex.JpDetailBean;
import jp.brisarex.Terminable;
import jp.brisarex.UnitBaseCtrl;
import jp.brisarex.UnitDetailBean;

/**
 * 旧バージョンのJpSystemと互換用のための抽象基本クラス。
 * JpSystem2.2.9の頃のユニットで使用していたメソッドをそのまま使うことができる。
 */
public abstract class UnitBaseCtrlEx extends UnitBaseCtrl implements Terminable {
	public static final String BOOT = "BOOT";
	/**
	 * Field initializers run after the superclass constructor and before either constructor body,
	 * so myUdb is already set when the constructors write to it.
	 */
	public UnitDetailBean myUdb = getUnitDetail();
	
	/**
	 * コンストラクタ
	 */
	public UnitBaseCtrlEx(){
		myUdb.setDaemon(true);
	}
	
	/**
	 * コンストラクタ
	 * @param name ユニットの名前
	 */
	public UnitBaseCtrlEx(String name){
		myUdb.setString("UnitName",name);
		myUdb.setDaemon(false);
	}

	public static BufferedImage getResizedImage(BufferedImage img, int w, int h) {
		// Returns the same instance when the size already matches; otherwise it draws the image
		// scaled onto a new ARGB image, e.g. 32x32 down to 16x16.
		if (img.getWidth() == w && img.getHeight() == h) {
			return img;
		}
		BufferedImage destImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = destImg.getGraphics();
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return destImg;
	}
	
	/**
	 * Filled on first use by getResourceImage or getResourceImageIcon and then shared by both.
	 */
	static Class mainClass;
	public static BufferedImage getResourceImage(String imgName) {
		BufferedImage img = null;
		try {
			Class c = mainClass;
			if(c == null) {
				try {
					c = Class.forName("jp.eldetor.docking.Main");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				mainClass = c;
			}
			// An IOException while reading is swallowed, so the caller gets null rather than an
			// exception.
			img = ImageIO.read(c.getResource(imgName));
		} catch (IOException e) {
		}
		return img;
	}

	/**
	 * リソースから画像を読み込んでImageIconにして返す
	 * @param imgName
	 * @return
	 */
	public static ImageIcon getResourceImageIcon(String imgName) {
		ImageIcon icon = null;
		try {
			Class c = mainClass;
			if(c == null) {
				try {
					c = Class.forName("jp.eldetor.docking.Main");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				mainClass = c;
			}
			// Any exception while building the icon leaves null; a missing Main class still
			// escapes as NoClassDefFoundError, which is an Error and not caught here.
			icon = new ImageIcon(c.getResource(imgName));
		} catch (Exception e) {
		}

		return icon;
	}

	/**
	 * JpMonitorからTreeClickedを受け取るとLocalUnitのユニットリストに
	 * 登録したクラスオブジェクトに対しこのメソッドを呼び出す。
	 */
	public void doAction(){
		// On the first call, while BOOT reads false, the flag is set and only onBoot runs; onCall
		// runs from the second call on.
		if(myUdb.getboolean(BOOT)){
			onCall();
		}else{
			myUdb.setboolean(BOOT, true);
			onBoot();
		}
	}
	
	/**
	 * JpMonitorからHelperに登録したクラスオブジェクトに対しこのメソッドを呼び出す。
	 * boot済みで無くても呼び出されることを想定。
	 */
	public void doQuit(){
		if(myUdb.getboolean(BOOT)){
			onQuit();
		}
		// Cleared even when onQuit was skipped, so a later doAction runs onBoot again.
		myUdb.setboolean(BOOT, false);
	}
	
	/**
	 * C言語でいうswitch-caseのような食い違い型の直接呼び出し呼び出し。
	 * ただしMessage筐体を必要とせず、String引数のみ受け取る。（暫定処理）
	 * @param msg String型の処理命令
	 */
	public abstract void UnitInterfaceListener(String msg);

	/**
	 * ユニットが立ち上げ済みかどうかの判定を返す
	 */
	protected boolean isBooted(){
		return myUdb.getboolean(BOOT);
	}
	
	/**
	 * localunit単位で意味のあるユニットのクラスかどうかの判定を返す
	 */
	protected boolean isLocalUnit(){
		return JpDetailBean.getlocalunit().equals(path());
	}
	
	/**
	 * ユニットの名称を返す
	 */
	protected String name(){
		return getUnitDetail().getString("UnitName");
	}
	
	/**
	 * ユニットの呼び出し時・onCall()前に行われる処理を記述
	 */
	abstract protected void onBoot();
	/**
	 * ユニットの呼び出し時の処理を記述
	 */
	abstract protected void onCall();
	/**
	 * ユニットの解放時の処理を記述
	 */
	abstract protected void onQuit();

	/**
	 * ユニットの親ディレクトリ(Jpath方式)位置を返す
	 */
	protected String parentPath(){
		return getUnitDetail().getString("ParentJpPath");
	}
	
	/**
	 * ユニットの所在(Jpath方式)を返す
	 */
	protected String path(){
		return getUnitDetail().getString("MyJpPath");
	}
	
	/**
	 * ランタイム情報上のローカルユニットの位置(Jpath方式)を返す
	 */
	protected String localunit(){
		return JpDetailBean.getlocalunit();
	}
	
	/**
	 * Being static, this hides rather than overrides UnitBaseCtrl.JpCommandRunning, so only calls
	 * made through this class or a subclass echo the command to standard output.
	 */
	public static String JpCommandRunning(String code) {
		System.out.println(code);
		return UnitBaseCtrl.JpCommandRunning(code);
	}
	
}
