/*
 * Relays every action event to MainWindow.runMenuCommand, keeping a fixed reference to the window
 * it was built with.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MainActionRelay5 implements ActionListener {
   final MainWindow window;

   MainActionRelay5(MainWindow window) {
      this.window = window;
   }

   public void actionPerformed(ActionEvent event) {
      this.window.runMenuCommand(event);
   }
}
