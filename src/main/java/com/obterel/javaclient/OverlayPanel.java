/*
 * Draws a transparent panel with a 2-pixel white outline; updateBounds places it over the dock
 * panel's snap area.
 */
package com.obterel.javaclient;

import java.awt.Color;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class OverlayPanel extends JPanel {
   public OverlayPanel() {
      this.setOpaque(false);
      this.setBorder(new LineBorder(Color.white, 2));
   }

   public void updateBounds(DockPanel dockPanel) {
      Rectangle area = dockPanel.getSnapArea();
      // A null area means there is no snap target, so the outline is hidden.
      if (area != null) {
         this.setBounds(area);
         this.setVisible(true);
      } else {
         this.setVisible(false);
      }

   }
}
