/*
 * Passes each ItemEvent, selection or deselection alike, to SettingsWindow.switchScaledView,
 * holding the settings window in a final field.
 */
package com.obterel.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SettingsItemRelay1 implements ItemListener {
   final SettingsWindow window;

   SettingsItemRelay1(SettingsWindow window) {
      this.window = window;
   }

   public void itemStateChanged(ItemEvent event) {
      this.window.switchScaledView(event);
   }
}
