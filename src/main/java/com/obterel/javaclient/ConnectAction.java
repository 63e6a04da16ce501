/*
 * Connect trigger for the server table and port field that calls handleConnect only while Login is
 * enabled and the host and port text are both non-empty.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ConnectAction extends AbstractAction {
	final ServerConnectFrame owner;

	ConnectAction(ServerConnectFrame serverConnectFrame) {
		owner = serverConnectFrame;
	}

	public void actionPerformed(ActionEvent evt) {
		String sHost = (String) owner.addressBox.getEditor().getItem();

		// Check conditions before connecting
		if (owner.loginButton.isEnabled()
				&& sHost != null
				&& sHost.length() > 0
				&& owner.portField.getText().length() > 0) {
			owner.handleConnect(evt);
		}
	}
}
