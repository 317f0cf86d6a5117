package solberel.launcher.utils;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.table.DefaultTableModel;

/**
 * Table model whose rows can be sorted by one column. The rows are reordered
 * in the model itself, so row indexes of the table are model indexes.
 */
public class SortableTableModel extends DefaultTableModel {

	/**
	 * Sorts the rows by the text of the values of the column; null values
	 * come first.
	 */
	public void sortByColumn(final int column, final boolean isAscent) {
		// Reorders the model's own row vector. The sort is stable, so equal rows keep their
		// relative order.
		Collections.sort(getDataVector(), new Comparator() {
			public int compare(Object o1, Object o2) {
				Object v1 = ((java.util.Vector) o1).elementAt(column);
				Object v2 = ((java.util.Vector) o2).elementAt(column);
				int res;
				if (v1 == null || v2 == null) {
					// null against a value gives -1, so nulls come first when ascending and last
					// when descending.
					res = (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
				} else {
					// Text order, not numeric: "10" sorts before "9".
					res = v1.toString().compareTo(v2.toString());
				}
				return isAscent ? res : -res;
			}
		});
		fireTableDataChanged();
	}
}
