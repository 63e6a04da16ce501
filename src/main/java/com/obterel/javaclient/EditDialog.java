package com.obterel.javaclient;

import javax.swing.JDialog;

/** The window of the on-screen GUI's edit box, over the remote view. */
public class EditDialog extends JDialog {
    final RenderPanel panel;

    public EditDialog(RenderPanel panel, ClientSession session, boolean modal) {
        super(session.getMainWindow(), modal);
        this.panel = panel;
    }
}
