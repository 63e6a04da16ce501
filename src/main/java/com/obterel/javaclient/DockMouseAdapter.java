/*
 * Mouse listener that addToolButton attaches to buttons whose spec sets hasMouseListener, so the
 * dock panel learns when the pointer is over those buttons. Enter and exit events go to the
 * panel's own handlers, which drive auto-hide. A right-button click on a button goes to
 * onButtonClick.
 */
package com.obterel.javaclient;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

class DockMouseAdapter extends MouseAdapter {
    final DockPanel owner;
    
    DockMouseAdapter(DockPanel owner)
    {
        super();
        this.owner = owner;
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        int modifiers = e.getModifiers();
        // BUTTON3_MASK in the old-style modifiers marks the right mouse button.
        if (e.getSource() instanceof JButton && (modifiers & InputEvent.BUTTON3_MASK) > 0) {
            owner.onButtonClick((JButton) e.getSource());
        }
    }
    public void mouseEntered(java.awt.event.MouseEvent mouseEvent) {
        owner.mouseEntered(mouseEvent);
        super.mouseEntered(mouseEvent);
    }
    
    public void mouseExited(java.awt.event.MouseEvent mouseEvent) {
        owner.mouseExited(mouseEvent);
        super.mouseExited(mouseEvent);
        
    }
}
