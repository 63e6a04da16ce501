/*
 * Relays every action event to ControlToolbar.onAction, keeping a final reference to the toolbar
 * it was built with.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelActionRelay implements ActionListener {
   final ControlToolbar panel;

   PanelActionRelay(ControlToolbar panel) {
      this.panel = panel;
   }

   public void actionPerformed(ActionEvent event) {
      this.panel.onAction(event);
   }
}
