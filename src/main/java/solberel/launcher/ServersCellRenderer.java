/*
 * Draws each server-name table cell as a label, bold when the model reports that server as running
 * and in the label's starting font otherwise. One label instance is reconfigured and returned for
 * every cell, so each call resets font, text, colors, border and opacity before handing it back.
 */
package solberel.launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer used for the Servers table in the SolbeRel server.
 */

public class ServersCellRenderer extends JLabel implements TableCellRenderer {

    private Font normalFont;
    private Font boldFont;
    protected static Border noFocusBorder; 
    private GUIModel model;

    public ServersCellRenderer(GUIModel model) {
	super();
	setHorizontalAlignment(JLabel.LEFT);
	this.model = model;
	noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	setOpaque(true);
	setBorder(noFocusBorder);
	normalFont = getFont();
	// Both fonts are fixed once here, so each cell only switches between these two.
	boldFont = normalFont.deriveFont(Font.BOLD);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
	     boolean isSelected, boolean hasFocus, int row, int column) {
	try {
	    // The font is reset first because the label is reused; otherwise a running server's bold
	    // would carry into the next cell.
	    setFont(normalFont);
		String server = (String)value;
		setText(server);
	    if (model.isRunning(server))
	        setFont(boldFont);	    
	} catch (Exception e) {
	}

	if (isSelected) {
	    setBackground(table.getSelectionBackground());
	    setForeground(table.getSelectionForeground());
	}
	else {
	    setBackground(table.getBackground());
	    setForeground(table.getForeground());
	}
	
	setEnabled(table.isEnabled());
	setBorder(hasFocus ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
	Color back = getBackground();
	// An unselected cell in an opaque table matches the table background, so colorMatch is true
	// and the label turns non-opaque; a selected cell keeps its own opaque background.
	boolean colorMatch = (back != null && back.equals(table.getBackground())) && table.isOpaque();
	setOpaque(!colorMatch);
	return this; 
    }
}
