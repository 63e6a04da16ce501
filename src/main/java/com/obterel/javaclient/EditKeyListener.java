package com.obterel.javaclient;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/** Enter in the edit box commits its text. */
class EditKeyListener extends KeyAdapter {
    final RenderPanel panel;

    EditKeyListener(RenderPanel panel) {
        this.panel = panel;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
            panel.commitEdit();
    }
}
