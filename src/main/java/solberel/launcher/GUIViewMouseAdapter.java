/*
 * On each mouse press, stores the view's selected table row and, when a row is selected (not -1),
 * takes column 0 as the server name and passes it to setServer.
 */
package solberel.launcher;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GUIViewMouseAdapter extends MouseAdapter {
  private final GUIView view;

  GUIViewMouseAdapter(GUIView view) {
    this.view = view;
  }

  public void mousePressed(MouseEvent me){
    // Record the selected row
    view.selectedrow = view.serversTbl.getSelectedRow();

    if (view.selectedrow != -1) {
      view.lastServer = (String) view.tablemodel.getValueAt(view.selectedrow, 0);

      view.setServer(view.lastServer);
    }
  }
}
