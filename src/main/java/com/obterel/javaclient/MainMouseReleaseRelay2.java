/*
 * Only mouseReleased is overridden, so other mouse events are ignored; each release is passed to
 * MainWindow.moveView.
 */
package com.obterel.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MainMouseReleaseRelay2 extends MouseAdapter {
   final MainWindow window;

   MainMouseReleaseRelay2(MainWindow window) {
      this.window = window;
   }

   public void mouseReleased(MouseEvent event) {
      this.window.moveView(event);
   }
}
