/*
 * Extends DefaultTableModel with sorting: sortByColumn sorts the rows of the data vector with a
 * ColumnComparator for the given column and direction, then fires a full data change so attached
 * tables redraw.
 */
package jp.eldetor.swing;

import java.awt.event.MouseListener;
import java.util.Collections;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class SortableTableModel extends DefaultTableModel {
	public SortableTableModel(String[] columnNames, int rowCount) {
		super(columnNames, rowCount);
	}

	public SortableTableModel(Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	/** ソートする．ascentがtrueなら昇順，falseなら降順にソートされる．*/
	@SuppressWarnings("unchecked")
	public void sortByColumn(int column, boolean isAscent) {
		// Rows are reordered in the model itself, so row indices change after each sort.
		Collections.sort(getDataVector(), new ColumnComparator(column, isAscent));
		this.fireTableDataChanged();
	}

	/** ソートボタンを生成する．*/
	public static TableCellRenderer createSortButton() {
		return new SortButtonRenderer();
	}

	/** マウスリスナを生成する．*/
	public static MouseListener createHeaderMouseListener() {
		return new HeaderMouseListener();
	}
}
