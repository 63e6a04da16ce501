/*
 * Sends Login button clicks to handleConnect, which connects or disconnects depending on the
 * frame's connected state.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LoginListener implements java.awt.event.ActionListener {
	final ServerConnectFrame owner;

	LoginListener(ServerConnectFrame serverConnectFrame) {
		owner = serverConnectFrame;
	}

	public void actionPerformed(ActionEvent evt) {
		owner.handleConnect(evt);
	}
}
