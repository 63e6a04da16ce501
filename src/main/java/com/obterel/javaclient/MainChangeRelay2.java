/*
 * Forwards every ChangeEvent it receives, without filtering, to MainWindow.showSliderValue on the
 * window given to its constructor.
 */
package com.obterel.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class MainChangeRelay2 implements ChangeListener {
   final MainWindow window;

   MainChangeRelay2(MainWindow window) {
      this.window = window;
   }

   public void stateChanged(ChangeEvent event) {
      this.window.showSliderValue(event);
   }
}
