/*
 * Sends a Cancel button press to WaitDialog.onCancel, which records the cancellation and closes
 * the dialog.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelListener implements ActionListener {
    final WaitDialog owner;

    CancelListener(WaitDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.onCancel(e);
    }
}

;
