/*
 * Toggles the dock panel's pinned state when the pin button is pressed, and swaps the button's
 * icon and translated tooltip between the dock and undock forms.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PinActionListener implements ActionListener {
        final DockPanel owner;
        
        PinActionListener( DockPanel owner )
        {
            this.owner = owner;
        }

    @Override
        public void actionPerformed(ActionEvent e) {
            owner.pinned = !owner.pinned;
            if (owner.pinned) {
                owner.pinButton.setIcon(owner.undockIcon);
                owner.pinButton.setToolTipText(owner.autoHideLabel);
            } else {
                owner.pinButton.setIcon(owner.dockIcon);
                owner.pinButton.setToolTipText(owner.alwaysOnTopLabel);
            }
            // A floating panel that is not expanded keeps its timer as it is; otherwise pinning
            // stops the auto-hide timer and unpinning starts it.
            if (owner.dockState != DockPanel.Floating || owner.expanded) {
                owner.updateHideTimer(owner.pinned);
            }

        }
    };
