/*
 * Forwards every ItemEvent, selected or deselected, to MainWindow.switchAutoSkip on the window
 * given to its constructor.
 */
package com.obterel.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MainItemRelay2 implements ItemListener {
   final MainWindow window;

   MainItemRelay2(MainWindow window) {
      this.window = window;
   }

   public void itemStateChanged(ItemEvent event) {
      this.window.switchAutoSkip(event);
   }
}
