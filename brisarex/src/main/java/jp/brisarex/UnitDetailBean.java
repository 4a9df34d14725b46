/*
 * Holds a unit's key/value details in a synchronized map, together with a name, a daemon flag and
 * a closed-mode flag. All typed setters and getters funnel into set and get. A listener-backed key
 * is marked by a companion "key.UnitInterfaceListener" entry and is recorded once, in order, in a
 * vector. setReply keeps per-key reply lists and key maps in the same map under derived names, and
 * then makes the key listener-backed.
 */
package jp.brisarex;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

/**
 * ユニットごとの情報（キーと値）を保持するBean<BR>
 * 公開メソッドはJpCommandからシステムコマンドとして呼び出される。
 */
public class UnitDetailBean {
	// 値はnullも格納できる
	private Map mapDetail = Collections.synchronizedMap(new HashMap());
	// 処理付き変数の登録順
	private Vector vecListener = new Vector();
	private String strUnitNM = null;
	private boolean blnDaemon = false;
	private boolean blnClosedMode = false;

	public void set(String strKey, Object objValue) {
		mapDetail.put(strKey, objValue);
	}

	public Object get(String strKey) {
		return mapDetail.get(strKey);
	}

	public void setString(String strKey, String strValue) {
		set(strKey, strValue);
	}

	/**
	 * 文字列以外の値は文字列に直して返す。未設定ならnull
	 */
	public String getString(String strKey) {
		Object objValue = get(strKey);
		return objValue == null ? null : objValue.toString();
	}

	/**
	 * 問い合わせ(getString等)のリプライを受け取る
	 */
	public void setValue(String strKey, String strValue) {
		set(strKey, strValue);
	}

	public void setboolean(String strKey, boolean blnValue) {
		set(strKey, Boolean.valueOf(blnValue));
	}

	public boolean getboolean(String strKey) {
		Object objValue = get(strKey);
		// Accepts a Boolean TRUE or the exact string "true"; a missing key, "TRUE" or any other
		// value gives false.
		return Boolean.TRUE.equals(objValue) || "true".equals(objValue);
	}

	/**
	 * 処理付き変数を追加する。値の設定時にユニットのUnitInterfaceListenerが呼ばれる。
	 */
	public void addUnitListener(String strKey) {
		// Adding the same key again only overwrites this marker; the contains check keeps each key
		// once in the ordered vector.
		setboolean(strKey + ".UnitInterfaceListener", true);
		if (!vecListener.contains(strKey)) {
			vecListener.add(strKey);
		}
	}

	public int getUnitListenerSize() {
		return vecListener.size();
	}

	public Object getUnitListener(int intIndex) {
		return vecListener.get(intIndex);
	}

	/**
	 * キーの値が設定されたとき、リプライ先(strTargetPath)のキー(strTargetKey)へ値を送る。
	 * リプライはリスナー付きの変数から送られるので、キーを処理付き変数にする。
	 */
	public void setReply(String strKey, String strTargetPath, String strTargetKey) {
		LinkedList lstReplyTo = (LinkedList) get(strKey + ".ReplyToLst");
		HashMap hashReplyKey = (HashMap) get(strKey + ".ReplyKeyHash");
		// The two structures are created and stored together, so if either one is missing, both
		// are replaced and earlier reply targets are dropped.
		if (lstReplyTo == null || hashReplyKey == null) {
			lstReplyTo = new LinkedList();
			hashReplyKey = new HashMap();
			set(strKey + ".ReplyToLst", lstReplyTo);
			set(strKey + ".ReplyKeyHash", hashReplyKey);
		}
		// Each target path is listed once, but a repeat call with a new target key overwrites that
		// path's entry in the key map.
		if (!lstReplyTo.contains(strTargetPath)) {
			lstReplyTo.add(strTargetPath);
		}
		// Example: key "K" with target "jp.brisarex" stores "K.Reply.jp.brisarex" mapped to the
		// target key; HashMap also accepts a null target key.
		hashReplyKey.put(strKey + ".Reply." + strTargetPath, strTargetKey);
		addUnitListener(strKey);
	}

	public void setUnitNM(String strName) {
		strUnitNM = strName;
	}

	public String getUnitNM() {
		return strUnitNM;
	}

	public void setDaemon(boolean blnTmpDaemon) {
		blnDaemon = blnTmpDaemon;
	}

	public boolean isDaemon() {
		return blnDaemon;
	}

	/**
	 * 自閉症モード。setClosedMode以外のコマンドを受け付けない。
	 */
	public void setClosedMode(boolean blnTmpClosedMode) {
		blnClosedMode = blnTmpClosedMode;
	}

	public boolean isClosedMode() {
		return blnClosedMode;
	}
}
