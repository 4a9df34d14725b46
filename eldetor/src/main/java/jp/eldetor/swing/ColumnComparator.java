/*
 * Sorts table rows, each a Vector, by the value in one column; the direction flag negates every
 * result.
 */
package jp.eldetor.swing;

import java.util.Comparator;
import java.util.Vector;

/**
 * テーブルの行（Vector）を指定した列の値で比べる．nullの値は先に並ぶ．
 */
public class ColumnComparator implements Comparator {
	private int column;
	private boolean isAscent;

	/**
	 * @param column 比べる列
	 * @param isAscent trueなら昇順，falseなら降順
	 */
	public ColumnComparator(int column, boolean isAscent) {
		this.column = column;
		this.isAscent = isAscent;
	}

	@SuppressWarnings("unchecked")
	public int compare(Object o1, Object o2) {
		Object v1 = ((Vector) o1).get(column);
		Object v2 = ((Vector) o2).get(column);
		int result;
		if (v1 == null || v2 == null) {
			// Non-null counts as 1 and null as 0, so a null v1 gives 0 - 1 = -1 and sorts first
			// when ascending; two nulls tie.
			result = (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
		} else if (v1 instanceof Comparable && v1.getClass().equals(v2.getClass())) {
			result = ((Comparable) v1).compareTo(v2);
		} else {
			// Mixed or non-Comparable types fall back to text order, so Integer 10 against String
			// "9" compares "10" with "9" and comes first.
			result = v1.toString().compareTo(v2.toString());
		}
		return isAscent ? result : -result;
	}
}
