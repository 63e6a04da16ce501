package com.obterel.javaclient;

/** The window that the program opens first, in either of its connect screen versions. */
public class ServerDialogBase extends javax.swing.JFrame {
    public ServerDialogBase() {
        super("Remote Console");
    }
}
