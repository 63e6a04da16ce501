/*
 * Overrides only mouseReleased, so presses, clicks and moves do nothing here; each release goes to
 * MainWindow.applyQuality.
 */
package com.obterel.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MainMouseReleaseRelay1 extends MouseAdapter {
   final MainWindow window;

   MainMouseReleaseRelay1(MainWindow window) {
      this.window = window;
   }

   public void mouseReleased(MouseEvent event) {
      this.window.applyQuality(event);
   }
}
