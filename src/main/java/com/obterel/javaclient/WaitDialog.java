/*
 * Undecorated dialog that shows a message, an indeterminate progress bar and a Cancel button while
 * work runs. isCancelled reports whether Cancel was pressed. The window's close box does nothing,
 * so Cancel is the only control the dialog offers for closing itself.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class WaitDialog extends javax.swing.JDialog {
    boolean cancelled;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel messageLabel;
    private javax.swing.JProgressBar progressBar;

    public WaitDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        setUndecorated(true);
        buildUi();
        // buildUi runs before setLocationRelativeTo because centring uses the size that pack has
        // computed.
        cancelled = false;
        setLocationRelativeTo(parent);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * setVisible on a modal dialog blocks until the dialog closes, so running it on its own thread
     * lets the caller carry on.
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

        GroupLayout groupLayout = new GroupLayout(getContentPane());
        getContentPane().setLayout(groupLayout);
        // Horizontally: the message at 175 px, the progress bar growing from 265 px, and Cancel at
        // 79 px aligned right, all inside the container gaps.
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(GroupLayout.LEADING).add(groupLayout.createSequentialGroup().addContainerGap().add(
                groupLayout.createParallelGroup(GroupLayout.LEADING).add(messageLabel, GroupLayout.PREFERRED_SIZE, 175, GroupLayout.PREFERRED_SIZE).add(progressBar, GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE).add(GroupLayout.TRAILING, cancelButton, GroupLayout.PREFERRED_SIZE, 79, GroupLayout.PREFERRED_SIZE)).addContainerGap()));
        // Vertically: the message, the progress bar and Cancel stacked with unrelated-size gaps
        // between them and an 11 px gap at the bottom.
        groupLayout.setVerticalGroup(
                groupLayout.createParallelGroup(GroupLayout.LEADING).add(GroupLayout.TRAILING, groupLayout.createSequentialGroup().addContainerGap().add(messageLabel, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE).addPreferredGap(LayoutStyle.UNRELATED).add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.UNRELATED).add(cancelButton, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE).add(11, 11, 11)));

        pack();
    }

    /**
     * Sets cancelled before dispose, so a caller that checks isCancelled after the dialog closes
     * sees true.
     */
    final void onCancel(ActionEvent e) {
        cancelled = true;
        dispose();
    }
}
