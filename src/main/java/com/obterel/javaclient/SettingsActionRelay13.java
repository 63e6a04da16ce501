/*
 * Passes each action event unchanged to SettingsWindow.cancelSettings, holding the settings window
 * in a final field set once.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SettingsActionRelay13 implements ActionListener {
   final SettingsWindow window;

   SettingsActionRelay13(SettingsWindow window) {
      this.window = window;
   }

   public void actionPerformed(ActionEvent event) {
      this.window.cancelSettings(event);
   }
}
