package solberel.launcher;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Window closing: disposes the view and terminates the program
// with exit code 1.
class GUIViewWindowCloseAdapter extends WindowAdapter {
  private final GUIView view;

  GUIViewWindowCloseAdapter(GUIView view) {
    this.view = view;
  }

  /**
   * Closing the window always ends the JVM with status 1.
   */
  public void windowClosing(WindowEvent e) {
  	view.dispose();

  	System.exit(1);
  }
}
