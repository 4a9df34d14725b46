/*
 * One shared button draws every header cell. setSortColumn records the sorted model column and its
 * direction, and each render adds an up or down arrow to that column's title.
 */
package jp.eldetor.swing;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * ソートした列の見出しに向きの矢印を付けて表示するボタン．
 */
public class SortButtonRenderer extends JButton implements TableCellRenderer {
	/**
	 * -1 matches no model column, so no arrow shows until the first sort.
	 */
	private int sortColumn = -1;
	private boolean isAscent = true;

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		String text = value == null ? "" : value.toString();
		// The view column is converted so the arrow stays on the sorted column after the columns
		// are moved.
		if (table != null && table.convertColumnIndexToModel(column) == sortColumn) {
			text = text + (isAscent ? " ▲" : " ▼");
		}
		setText(text);
		return this;
	}

	/** ソートした列と向きを記録する */
	public void setSortColumn(int column, boolean isAscent) {
		this.sortColumn = column;
		this.isAscent = isAscent;
	}

	public int getSortColumn() {
		return sortColumn;
	}

	public boolean isAscent() {
		return isAscent;
	}
}
