/*
 * Runnable that shows the owning WaitDialog; showAsync runs it on a new thread.
 */
package com.obterel.javaclient;

class ShowDialogTask implements Runnable {

    final WaitDialog owner;

    ShowDialogTask(WaitDialog owner) {
        this.owner = owner;
    }

    public void run() {
        owner.setVisible(true);
    }
}
