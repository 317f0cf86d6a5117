/*
 * Checks header-click sorting on a three-column SortableTableModel. Synthetic press and release
 * events are sent to a SortableHeaderListener at points inside the header rectangle of a column.
 * After each click the test reads back the model's rows and the renderer's arrow state: a first
 * click sorts ascending, a second click descending, and clicking another column clears the arrow
 * of the previous one.
 */
package solberel.launcher.utils;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

import org.junit.Test;

/**
 * Header clicks sort the model rows by the clicked column, ascending first, then
 * descending, and the renderer keeps the direction of the sorted column only.
 */
public class SortableHeaderListenerTest {

	@Test
	public void clicksSortBothWaysAndSwitchColumns() {
		SortableTableModel model = new SortableTableModel();
		// The ports are strings, so they sort by text and not by number.
		model.setColumnIdentifiers(new Object[] { "name", "port", "status" });
		model.addRow(new Object[] { "b", "8100", "x" });
		// This row's null status tests where null sorts.
		model.addRow(new Object[] { "c", "900", null });
		model.addRow(new Object[] { "a", "8000", "y" });
		JTable table = new JTable(model);
		JTableHeader header = table.getTableHeader();
		SortButtonRenderer renderer = new SortButtonRenderer();
		// The listener is given both the header, to map a click to a column, and the renderer,
		// whose arrow states it sets.
		SortableHeaderListener listener = new SortableHeaderListener(header, renderer);

		click(header, listener, 0);
		assertEquals("a,b,c", column(model, 0));
		assertEquals(SortButtonRenderer.UP, renderer.getState(0));
		click(header, listener, 0);
		assertEquals("c,b,a", column(model, 0));
		assertEquals(SortButtonRenderer.DOWN, renderer.getState(0));

		// the other column loses its arrow
		click(header, listener, 1);
		// Text order puts "900" after "8100", because the character 9 comes after 8.
		assertEquals("8000,8100,900", column(model, 1));
		// Only the most recently clicked column keeps a direction; column 0 returns to NONE.
		assertEquals(SortButtonRenderer.NONE, renderer.getState(0));

		// the last column sorts too; null comes first
		click(header, listener, 2);
		assertEquals("null,x,y", column(model, 2));
		click(header, listener, 2);
		// A second click on the same column reverses it, which puts null last.
		assertEquals("y,x,null", column(model, 2));
	}

	private static void click(JTableHeader header, SortableHeaderListener listener, int col) {
		// 20 pixels into the column's header rectangle and 5 down, so the point falls inside that
		// column.
		int x = header.getHeaderRect(col).x + 20;
		// A click is sent as a press and then a release at the same point, with a click count of
		// 1.
		listener.mousePressed(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, 0, 0, x, 5, 1, false));
		listener.mouseReleased(new MouseEvent(header, MouseEvent.MOUSE_RELEASED, 0, 0, x, 5, 1, false));
	}

	private static String column(SortableTableModel model, int col) {
		StringBuffer sb = new StringBuffer();
		for (int row = 0; row < model.getRowCount(); row++) {
			if (row > 0) sb.append(',');
			// StringBuffer.append writes a null cell as the text null, which the expected strings
			// rely on.
			sb.append(model.getValueAt(row, col));
		}
		return sb.toString();
	}
}
