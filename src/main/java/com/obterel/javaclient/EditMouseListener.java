package com.obterel.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/** A click on the view, outside the edit box, commits the box's text. */
class EditMouseListener extends MouseAdapter {
    final RenderPanel panel;

    EditMouseListener(RenderPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (panel.isEditorVisible())
            panel.commitEdit();
    }
}
