package solberel.launcher.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Header renderer drawn as a button: the pressed column looks pushed in and
 * the sorted column shows an arrow, up when ascending, down when descending.
 */
public class SortButtonRenderer extends JButton implements TableCellRenderer {
	/** State of a column that is not sorted. */
	public static final int NONE = -1;
	/** State of a column sorted ascending. */
	public static final int UP = ArrowIcon.UP;
	/** State of a column sorted descending. */
	public static final int DOWN = ArrowIcon.DOWN;

	/**
	 * -1 means no column looks pressed.
	 */
	private int pushedColumn = -1;
	// column (Integer) -> state (Integer); holds the sorted column only
	private Hashtable state = new Hashtable();
	private ArrowIcon upIcon = new ArrowIcon(ArrowIcon.UP, Color.gray);
	private ArrowIcon downIcon = new ArrowIcon(ArrowIcon.DOWN, Color.gray);

	public SortButtonRenderer() {
		setMargin(new Insets(0, 0, 0, 0));
		setHorizontalTextPosition(LEFT);
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// The overridden setText clears the icon and pressed state, so those are set after it.
		setText(value == null ? "" : value.toString());
		int s = getState(column);
		setIcon(s == UP ? upIcon : (s == DOWN ? downIcon : null));
		// A button model draws the pushed look only when both pressed and armed are set.
		getModel().setPressed(column == pushedColumn);
		getModel().setArmed(column == pushedColumn);
		return this;
	}

	/**
	 * Subclasses that draw a column by setting only its text get no arrow and
	 * no pressed look left over from the column drawn before.
	 */
	public void setText(String text) {
		super.setText(text);
		setIcon(null);
		getModel().setPressed(false);
		getModel().setArmed(false);
	}

	/** Gives the column the pressed look; -1 clears it. */
	public void setPressedColumn(int col) {
		pushedColumn = col;
	}

	/**
	 * Makes col the sorted column: ascending when it was not sorted or sorted
	 * descending, otherwise descending.
	 */
	public void setSelectedColumn(int col) {
		// Negative columns, such as a click outside every column, are ignored.
		if (col < 0) return;
		// UP becomes DOWN; NONE or DOWN becomes UP.
		int s = getState(col) == UP ? DOWN : UP;
		// Only one column stays sorted, so the previous column loses its arrow.
		state.clear();
		state.put(new Integer(col), new Integer(s));
	}

	/** Returns UP, DOWN or NONE. */
	public int getState(int col) {
		Integer s = (Integer) state.get(new Integer(col));
		return s == null ? NONE : s.intValue();
	}
}
