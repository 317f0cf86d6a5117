package solberel.connectorinstaller.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import solberel.util.RB;

/**
 * Helpers of the connector installer window. The message methods may be called from any
 * thread.
 */
public class CIGuiUtil
{
    /**
     * @param path classpath path of the image, e.g. "/resources/jr16_256.gif"
     */
    public static ImageIcon getIcon(String path)
    {
        // The path must name an existing classpath resource; getResource gives null otherwise.
        return new ImageIcon(CIGuiUtil.class.getResource(path));
    }

    public static void SetTitledBorder(JComponent c, String title)
    {
        c.setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * Sets the UI defaults of the window; the system look and feel needs none.
     */
    public static void setUIProperties()
    {
    }

    public static void centerWindow(Window w)
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the window, e.g. a 1024-wide screen and a 400-wide window give x = 312; the
        // window must be sized first, or its corner lands at the center.
        w.setLocation((screen.width - w.getWidth()) / 2, (screen.height - w.getHeight()) / 2);
    }

    public static void showWarningMessage(Component parent, String msg)
    {
        show(parent, msg, RB.getString(CIGuiUtil.class, "CIGui.WarningTitle"), JOptionPane.WARNING_MESSAGE);
    }

    public static void showWarningMessage(Component parent, Exception e)
    {
        // A NullPointerException with no message shows as "java.lang.NullPointerException".
        showWarningMessage(parent, e.getMessage() != null ? e.getMessage() : e.toString());
    }

    public static void showMessage(Component parent, String msg)
    {
        show(parent, msg, RB.getString(CIGuiUtil.class, "CIGui.MessageTitle"), JOptionPane.INFORMATION_MESSAGE);
    }

    private static void show(final Component parent, final String msg, final String title, final int type)
    {
        Runnable r = new Runnable() {
                public void run()
                {
                    JOptionPane.showMessageDialog(parent, msg, title, type);
                }
            };
        // On the event thread the dialog is shown directly, since invokeAndWait throws an Error
        // when called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        }
        else {
            try {
                // Blocks the calling thread until the modal dialog is closed.
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) { /* the message is lost */ }
        }
    }
}
