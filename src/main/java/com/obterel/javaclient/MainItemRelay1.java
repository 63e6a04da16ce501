/*
 * Passes each ItemEvent, selection or deselection alike, to MainWindow.switchScaledView, holding
 * the window in a final field.
 */
package com.obterel.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MainItemRelay1 implements ItemListener {
   final MainWindow window;

   MainItemRelay1(MainWindow window) {
      this.window = window;
   }

   public void itemStateChanged(ItemEvent event) {
      this.window.switchScaledView(event);
   }
}
