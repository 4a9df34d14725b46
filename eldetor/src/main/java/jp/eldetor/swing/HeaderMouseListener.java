/*
 * Handles a click on a table header. It finds the clicked column, works out the new direction from
 * what the header renderer recorded, sorts the model and repaints the header so the arrow moves.
 */
package jp.eldetor.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * 見出しのクリックでその列をソートする．同じ列をもう一度クリックすると向きが変わる．
 */
public class HeaderMouseListener extends MouseAdapter {

	public void mouseClicked(MouseEvent e) {
		JTableHeader header = (JTableHeader) e.getSource();
		JTable table = header.getTable();
		int viewColumn = header.columnAtPoint(e.getPoint());
		// A click outside any column (index -1), or on a table whose model cannot sort, is
		// ignored.
		if (viewColumn < 0 || !(table.getModel() instanceof SortableTableModel)) {
			return;
		}
		// The model index is used both for sorting and for the renderer's record, so a column
		// keeps its sort after columns are reordered in the view.
		int column = table.convertColumnIndexToModel(viewColumn);
		TableCellRenderer r = table.getColumnModel().getColumn(viewColumn).getHeaderRenderer();
		if (r == null) {
			r = header.getDefaultRenderer();
		}
		boolean isAscent = true;
		if (r instanceof SortButtonRenderer) {
			SortButtonRenderer button = (SortButtonRenderer) r;
			// The sort turns descending only when this column was last sorted ascending; a click
			// on any other column sorts ascending.
			isAscent = !(button.getSortColumn() == column && button.isAscent());
			button.setSortColumn(column, isAscent);
		}
		((SortableTableModel) table.getModel()).sortByColumn(column, isAscent);
		header.repaint();
	}
}
