/*
 * Only windowClosing is overridden, so other window events are ignored; a close request is
 * forwarded to SettingsWindow.cancelOnClose.
 */
package com.obterel.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SettingsWindowClosingRelay extends WindowAdapter {
   final SettingsWindow window;

   SettingsWindowClosingRelay(SettingsWindow window) {
      this.window = window;
   }

   public void windowClosing(WindowEvent event) {
      this.window.cancelOnClose(event);
   }
}
