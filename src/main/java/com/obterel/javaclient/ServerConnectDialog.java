/*
 * A plain form with host and port fields, a Connect/Disconnect button and a Remote View button,
 * built on ServerListFrame's connect, login and session code. setupDialog must run before the
 * window is shown. connectNow toggles between connecting through connectToServer and stopping the
 * session, and setConnected keeps the buttons in step. appendLog shows only the latest message, in
 * the status label.
 */
package com.obterel.javaclient;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Connect screen version 1: a plain form of host and port, with the same connect path as the
 * server list screen.
 */
public class ServerConnectDialog extends ServerListFrame {
    JTextField hostField = new JTextField(16);
    JTextField portField = new JTextField(6);
    JButton connectButton = new JButton("Connect");
    JButton remoteViewButton = new JButton("Remote View");
    /**
     * A single space gives the label a nonzero height, so pack reserves its row before any message
     * arrives.
     */
    JLabel statusLabel = new JLabel(" ");
    boolean connected;

    public void setupDialog() {
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        portField.setDocument(new LimitedDocument(5, 2));
        String port = client.getSettings().getPort();
        // Falls back to port 9000 when the settings hold no port or an empty one.
        portField.setText(port == null || port.length() == 0 ? "9000" : port);
        JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
        fields.add(new JLabel("IP:"));
        fields.add(hostField);
        fields.add(new JLabel("Port:"));
        fields.add(portField);
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(connectButton);
        buttons.add(remoteViewButton);
        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(fields, BorderLayout.NORTH);
        content.add(buttons, BorderLayout.CENTER);
        content.add(statusLabel, BorderLayout.SOUTH);
        setContentPane(content);
        connectButton.addActionListener(e -> connectNow());
        remoteViewButton.addActionListener(e -> openRemoteView());
        // Enter in either field presses Connect, or Disconnect while connected.
        getRootPane().setDefaultButton(connectButton);
        // Sets the button text and disables Remote View before the first pack.
        setConnected(false);
        pack();
        setLocationRelativeTo(null);
    }

    @Override
    void appendLog(String message) {
        statusLabel.setText(message);
    }

    @Override
    public void setConnected(boolean bConnected) {
        connected = bConnected;
        connectButton.setText(connected ? "Disconnect" : "Connect");
        // Remote View needs both a live connection and privilege 2.
        remoteViewButton.setEnabled(connected && Privileges.isGranted(2));
        if (connected)
            appendLog("Server is ready.");
    }

    @Override
    void connectNow() {
        if (connected) {
            stopSession();
            setConnected(false);
            appendLog("Link closed by user.");
            return;
        }
        // connectToServer trims the port itself. The null user makes it ask for a user name and
        // password first.
        int ret = connectToServer(hostField.getText().trim(), portField.getText(),
                AppContext.isEncryptionEnabled(), null, null, null);
        // A refused login (-1) was already logged by connectToServer, and a cancel (-3) leaves the
        // label as it was.
        if (ret == 0)
            setConnected(true);
        else if (ret == -2)
            appendLog("Cannot connect to server!");
    }
}
