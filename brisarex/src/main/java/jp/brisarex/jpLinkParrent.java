package jp.brisarex;

/**
 * JPLinkの接続基本情報
 */
public abstract class jpLinkParrent {

	/**
	 * 接続名を返す
	 * @return 接続名
	 */
	abstract String getUnitName();


	/**
	 * 解放する
	 * @return 解放処理の結果
	 */
	abstract boolean Close();
	

	public abstract String JpCommandRunning( String strCommand );
}
