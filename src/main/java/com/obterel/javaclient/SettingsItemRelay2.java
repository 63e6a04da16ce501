/*
 * Forwards every ItemEvent, selected or deselected, to SettingsWindow.switchAutoSkip on the
 * settings window given to its constructor.
 */
package com.obterel.javaclient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SettingsItemRelay2 implements ItemListener {
   final SettingsWindow window;

   SettingsItemRelay2(SettingsWindow window) {
      this.window = window;
   }

   public void itemStateChanged(ItemEvent event) {
      this.window.switchAutoSkip(event);
   }
}
