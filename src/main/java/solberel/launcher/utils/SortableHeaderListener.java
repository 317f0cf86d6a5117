package solberel.launcher.utils;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

/**
 * Sort header column listener
 */
 public class SortableHeaderListener extends MouseAdapter {
 
	JTableHeader header;
	SortButtonRenderer renderer;
 
	public SortableHeaderListener(
		JTableHeader header, 
		SortButtonRenderer renderer) {
    	this.header = header;
    	this.renderer = renderer;
	}
 	
 	/**
 	 * Clicks within this many pixels of a column edge are left to header resizing instead of
 	 * sorting. The field is public and mutable.
 	 */
 	public static int NO_SORT_SIZE = 5;
 	
	public void mousePressed(MouseEvent e) {
    	int col = header.columnAtPoint(e.getPoint());
		Rectangle rect = header.getHeaderRect(col);
		
		Point mp = e.getPoint();
		
		// this check allows us to set mouse over for resize to work
		if (Math.abs(mp.x - rect.x) > NO_SORT_SIZE
			&& Math.abs(mp.x - rect.x - rect.width) > NO_SORT_SIZE) {
			
			// Columns may be reordered on screen, so the model index is used for sorting while the
			// renderer keeps the view index.
			int sortCol = header.getTable().convertColumnIndexToModel(col);	
			
    		renderer.setPressedColumn(col);
    		renderer.setSelectedColumn(col);
        	header.repaint();
          
			// Editing is stopped before sorting so the edited value is not written into a row that
			// has moved.
			if (header.getTable().isEditing())
	        	header.getTable().getCellEditor().stopCellEditing();
			
			boolean isAscent;
			// A renderer state of DOWN, just set by setSelectedColumn above, sorts descending; any
			// other state sorts ascending.
			if (SortButtonRenderer.DOWN == renderer.getState(col))
	    		isAscent = false;
			else 
	    		isAscent = true;
			
			((SortableTableModel) header.getTable().getModel()).
					sortByColumn(sortCol, isAscent);
			
		}
	}

	public void mouseReleased(MouseEvent e) {
		// Any release clears the pressed look, wherever the press was and wherever the mouse is.
		renderer.setPressedColumn(-1);                 // clear
		header.repaint();
	}
}
