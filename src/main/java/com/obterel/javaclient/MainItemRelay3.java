/*
 * Relays each ItemEvent, whichever state it reports, to MainWindow.showControlPanel, keeping a
 * fixed reference to the window.
 */
package com.obterel.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class MainItemRelay3 implements ItemListener {
   final MainWindow window;

   MainItemRelay3(MainWindow window) {
      this.window = window;
   }

   public void itemStateChanged(ItemEvent event) {
      this.window.showControlPanel(event);
   }
}
