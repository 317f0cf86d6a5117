/*
 * Renders table header cells with the sort-button look it extends, except the last column, which
 * shows only its text, and gives every cell the system control background color.
 */
package solberel.launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.SystemColor;

import javax.swing.JTable;
import javax.swing.border.Border;

import solberel.launcher.utils.SortButtonRenderer;

public class TableHeaderRenderer 
	extends SortButtonRenderer {
	/*****  Fonts ****/
	private Font normalFont;
	private Font boldFont;

	
	protected static Border headerBorder;
	private static Color headerColor = SystemColor.control;
	

	public Component getTableCellRendererComponent(
        	JTable table,
        	Object value,
        	boolean isSelected,
        	boolean hasFocus,
        	int row,
        	int column) {
		Component c = null;
		// The view column index is compared against the model's column count: with 4 model
		// columns, view column 3 gets the plain label.
		if (column == table.getModel().getColumnCount() - 1) {
		// last column: plain label without sort button
			setText(value == null ? "" : value.toString());
			c = this;
		} else {
			c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
		// Set after the superclass call, so this color replaces any background it chose.
		c.setBackground(headerColor);
		return c;		
		
	}
	
}
