/*
 * Splits a Jp path at its first "::" into a unit path and an optional data key. It resolves the
 * unit once, in the constructor, and getDataObject later reads the key's current value from that
 * unit's detail bean.
 */
package jp.brisarex;

import java.util.regex.Pattern;

/**
 * Jpパス（jp.unit.unit または jp.unit.unit::key）<BR>
 * ::の後ろはユニットの情報（UnitDetailBean）のキーを示す。
 */
public class JpPath {
	/**
	 * Matches "jp" plus one or more dot segments without dots, colons, commas, quotes, parentheses
	 * or whitespace, then an optional "::key"; the constructor does not use it.
	 */
	public static final Pattern PATH_SYNTAX = Pattern.compile("jp(\\.[^.:,'()\\s]+)+(::[^,'()\\s]+)?");

	private String strPath;
	private UnitBaseCtrl unit;
	private String strDataKey = null;

	/**
	 * @param strTmpPath Jpパス
	 * @throws ParsingException パスの指すユニットが見つからない場合
	 */
	public JpPath(String strTmpPath) throws ParsingException {
		strPath = strTmpPath;
		String strUnitPath = strTmpPath;
		// Only the first "::" splits the path: "jp.a.b::x::y" gives unit path "jp.a.b" and key
		// "x::y".
		if (strTmpPath.indexOf("::") >= 0) {
			strUnitPath = strTmpPath.substring(0, strTmpPath.indexOf("::"));
			strDataKey = strTmpPath.substring(strTmpPath.indexOf("::") + 2);
		}
		// Throwing here means every constructed JpPath holds a non-null unit, so getDataObject
		// needs no null check on it.
		unit = common.getUnit(strUnitPath);
		if (unit == null) {
			throw new ParsingException(strTmpPath, "パスの指すユニットが見つかりません。");
		}
	}

	public UnitBaseCtrl getUnit() {
		return unit;
	}

	/**
	 * 情報パス（::keyを含む）ならtrue
	 */
	public boolean isData() {
		return strDataKey != null;
	}

	public String getDataKey() {
		return strDataKey;
	}

	/**
	 * パスの指す情報。情報パスでないか値が無ければnull
	 */
	public Object getDataObject() {
		return isData() ? unit.getUnitDetail().get(strDataKey) : null;
	}

	public String toString() {
		return strPath;
	}
}
