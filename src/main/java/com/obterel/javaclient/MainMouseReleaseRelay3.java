/*
 * Reacts to mouse releases alone, as other MouseAdapter methods stay empty; each release is
 * forwarded to MainWindow.moveView.
 */
package com.obterel.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MainMouseReleaseRelay3 extends MouseAdapter {
   final MainWindow window;

   MainMouseReleaseRelay3(MainWindow window) {
      this.window = window;
   }

   public void mouseReleased(MouseEvent event) {
      this.window.moveView(event);
   }
}
