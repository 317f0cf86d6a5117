package solberel.util.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A frame that can be marked busy: while busy it shows the wait cursor and its glass pane
 * swallows the mouse input. setBusy may be called from any thread.
 */
public class BusyJFrame extends JFrame {

    public BusyJFrame(String title) {
        super(title);
        // An empty listener makes the glass pane consume mouse events while it is visible. Without
        // one, the events pass to the components beneath.
        getGlassPane().addMouseListener(new MouseAdapter() {});
    }

    public void setBusy(final boolean busy) {
        Runnable r = new Runnable() {
                public void run() {
                    Component glass = getGlassPane();
                    glass.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
                    glass.setVisible(busy);
                }
            };
        // Swing components must be changed on the event thread. On that thread the change applies
        // at once; from any other thread it is queued.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
