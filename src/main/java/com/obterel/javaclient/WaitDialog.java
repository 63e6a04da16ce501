package com.obterel.javaclient;

import java.awt.event.ActionEvent;

/**
 * Undecorated, borderless progress dialog whose cancel button sets cancelled and disposes the
 * dialog. The window close box is ignored.
 */
public class WaitDialog extends javax.swing.JDialog {
    boolean cancelled;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel messageLabel;
    private javax.swing.JProgressBar progressBar;

    public WaitDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setUndecorated(true);
        buildUi();
        cancelled = false;
        setLocationRelativeTo(parent);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Shows the dialog from a new thread, so a modal dialog does not block the caller. This calls
     * setVisible off the Swing event thread.
     */
    public void showAsync() {
        new Thread(new ShowDialogTask(this)).start();
    }

    private void buildUi() {

        progressBar = new javax.swing.JProgressBar();
        cancelButton = new javax.swing.JButton();
        messageLabel = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        progressBar.setIndeterminate(true);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new CancelListener(this));

        messageLabel.setText("Please wait...");

        org.jdesktop.layout.GroupLayout groupLayout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(groupLayout);
        // The numbers passed to the layout calls are minimum, preferred and maximum sizes in
        // pixels.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(1).add(groupLayout.createSequentialGroup().addContainerGap().add(
                groupLayout.createParallelGroup(1).add(messageLabel, -2, 175, -2).add(progressBar, -1, 265, 32767).add(2, cancelButton, -2, 79, -2)).addContainerGap()));
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(1).add(2, groupLayout.createSequentialGroup().addContainerGap().add(messageLabel, -1, 23, 32767).addPreferredGap(1).add(progressBar, -2, -1, -2).addPreferredGap(1).add(cancelButton, -2, 23, -2).add(11, 11, 11)));

        pack();
    }

    final void onCancel(ActionEvent e) {
        cancelled = true;
        dispose();
    }
}
