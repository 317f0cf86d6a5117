/*
 * Paints a filled triangular arrow, up or down, inside a square of size pixels whose top-left
 * corner is the paint position. The shorter constructors pass into the four-argument one.
 * paintIcon picks a drawing method by direction, and each method sets the three shared points
 * before filling and outlining them. A direction other than UP or DOWN paints nothing.
 */
package solberel.launcher.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.Icon;

public class ArrowIcon implements Icon {	
    public static final int UP = 0;
    public static final int DOWN = 1;

    /**
     * Used by the constructor that takes no size.
     */
    private static final int DEFAULT_SIZE = 8;
    
    private Color border;
    private Color fill;
    private int size;
    private int direction;

    public ArrowIcon(int direction, Color color) {
		// A single color serves as both border and fill.
		this(direction, color, color, DEFAULT_SIZE);
    }

    public ArrowIcon(int direction, Color color, int size) {
		this(direction, color, color, size);
    }

    public ArrowIcon(int direction, Color border, Color fill, int size) {
		this.border = border;
		this.fill = fill;
		this.size = size;
		this.direction = direction;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
		switch (direction) {
	    case DOWN: 
	    	drawDownArrow(g, x, y);
	    	break;
	    case UP:    
	    	drawUpArrow(g, x, y);                    
	    	break;
	    default:
	    	break;
		}
    }

    public int getIconWidth() { 
    	return size; 
    }
    public int getIconHeight() { 
    	return size; 
    }

	/**
	 * Scratch vertices, overwritten by each draw method just before use.
	 */
	private Point p1 = new Point();
	private Point p2 = new Point();
	private Point p3 = new Point();
	
    private void drawDownArrow(Graphics g, int xo, int yo) {
        p1.x = xo;
        p1.y = yo;
        p2.x = xo + size;
        p2.y = yo;
        // Integer division puts the apex at the middle: size 8 at (0,0) gives (0,0), (8,0), (4,8);
        // size 7 gives an apex x of 3.
        p3.x = xo + size / 2;
        p3.y = yo + size;
        fillTriangle(g, border, fill, p1, p2, p3);
    }

    private void drawUpArrow(Graphics g, int xo, int yo) {
    	// Size 8 at (0,0) gives apex (4,0) and base corners (0,8) and (8,8).
    	p1.x = xo + size / 2;
    	p1.y = yo;
    	p2.x = xo;
    	p2.y = yo + size;
    	p3.x = xo + size;
    	p3.y = yo + size;
    	fillTriangle(g, border, fill, p1, p2, p3);            
    }

    private static void fillTriangle(Graphics g, 
    		Color borderColor, Color fillTrimColor,
    		Point p1, Point p2, Point p3) {
    	int xcoords[] =
    		{ p1.x, p2.x, p3.x };
    	int ycoords[] =
    		{ p1.y, p2.y, p3.y };
        
    	// The fill is drawn before the three edges, so the outline stays on top of the fill.
    	g.setColor(fillTrimColor);
    	g.fillPolygon(xcoords, ycoords, xcoords.length);
        
    	g.setColor(borderColor);
    	g.drawLine(p1.x, p1.y, p2.x, p2.y);
    	g.drawLine(p1.x, p1.y, p3.x, p3.y);
    	g.drawLine(p2.x, p2.y, p3.x, p3.y);		
    }
}
