/*
 * Timer callback: each time the auto-hide timer fires, it asks the owning dock panel to hide
 * itself or shrink to its icon.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AutoHideTimerListener implements ActionListener {
        final DockPanel owner;
        
        AutoHideTimerListener( DockPanel owner)
        {
            this.owner = owner;
        }

    @Override
        public void actionPerformed(ActionEvent e) {
            owner.hidePanel();
        }
    };
