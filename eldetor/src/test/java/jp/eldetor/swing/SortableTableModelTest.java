/*
 * Builds a table on SortableTableModel with the model's own header renderer and mouse listener,
 * clicks headers with synthetic events, and reads back column values and header text. An ascending
 * sort puts null first and numbers in numeric order (2 before 10); a second click on the same
 * column reverses it, and only the sorted column's header carries the arrow.
 */
package jp.eldetor.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

/**
 * L1：見出しのクリックでその列を並べ替え、同じ列の再クリックで向きが変わり、矢印が見出しに出る
 */
public class SortableTableModelTest {

	static void clickHeader(JTableHeader header, int column) {
		int x = header.getHeaderRect(column).x + 5;
		// A MOUSE_CLICKED event 5 pixels into the column's header rectangle with a click count of
		// 1; the header size must be set beforehand so the rectangle has real bounds.
		header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, x, 5, 1, false));
	}

	static String column(JTable table, int column) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < table.getRowCount(); i++) sb.append(table.getValueAt(i, column)).append(' ');
		// Cell values joined by spaces; a null cell shows up as the text null through
		// StringBuilder.append.
		return sb.toString().trim();
	}

	static String headerText(JTable table, int column) {
		SortButtonRenderer r = (SortButtonRenderer) table.getTableHeader().getDefaultRenderer();
		// The renderer's text is set only while a cell is being rendered, so the column is
		// rendered first (row -1, the header row) and the text is read afterwards.
		r.getTableCellRendererComponent(table, table.getColumnName(column), false, false, -1, column);
		return r.getText();
	}

	@Test
	void headerClickSortsTogglesAndShowsTheArrow() {
		SortableTableModel model = new SortableTableModel(new Object[][] {{"b", 2}, {"a", null}, {"c", 10}}, new Object[] {"名前", "数"});
		JTable table = new JTable(model);
		JTableHeader header = table.getTableHeader();
		header.setDefaultRenderer(SortableTableModel.createSortButton());
		header.addMouseListener(SortableTableModel.createHeaderMouseListener());
		table.setSize(200, 60);
		header.setSize(200, 20);

		clickHeader(header, 1);
		assertEquals("null 2 10", column(table, 1));
		assertEquals("数 ▲", headerText(table, 1));
		assertEquals("名前", headerText(table, 0));
		clickHeader(header, 1);
		assertEquals("10 2 null", column(table, 1));
		assertEquals("数 ▼", headerText(table, 1));
		// Clicking a different column starts that column in ascending order.
		clickHeader(header, 0);
		assertEquals("a b c", column(table, 0));
		assertEquals("名前 ▲", headerText(table, 0));
	}
}
