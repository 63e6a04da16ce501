/*
 * Relays each change event unchanged to SettingsWindow.showCustomValue, keeping a fixed reference
 * to the settings window it was built with.
 */
package com.obterel.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SettingsChangeRelay3 implements ChangeListener {
   final SettingsWindow window;

   SettingsChangeRelay3(SettingsWindow window) {
      this.window = window;
   }

   public void stateChanged(ChangeEvent event) {
      this.window.showCustomValue(event);
   }
}
