/*
 * Forwards every action event, without filtering, to SettingsWindow.chooseCursorMode on the
 * settings window given to the constructor.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SettingsActionRelay5 implements ActionListener {
   final SettingsWindow window;

   SettingsActionRelay5(SettingsWindow window) {
      this.window = window;
   }

   public void actionPerformed(ActionEvent event) {
      this.window.chooseCursorMode(event);
   }
}
