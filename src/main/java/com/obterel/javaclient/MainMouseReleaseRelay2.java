package com.obterel.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MainMouseReleaseRelay2 extends MouseAdapter {
   final MainWindow window;

   MainMouseReleaseRelay2(MainWindow window) {
      this.window = window;
   }

   public void mouseReleased(MouseEvent event) {
      MainWindow.access$1100(this.window, event);
   }
}
