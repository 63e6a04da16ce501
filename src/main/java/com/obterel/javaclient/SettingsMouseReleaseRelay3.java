/*
 * Reacts to mouse releases alone, as other MouseAdapter methods stay empty; each release is
 * forwarded to SettingsWindow.sendSliderValues.
 */
package com.obterel.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SettingsMouseReleaseRelay3 extends MouseAdapter {
   final SettingsWindow window;

   SettingsMouseReleaseRelay3(SettingsWindow window) {
      this.window = window;
   }

   public void mouseReleased(MouseEvent event) {
      this.window.sendSliderValues(event);
   }
}
