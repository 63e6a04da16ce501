/*
 * Relays Remote View clicks to handleRemoteView; setConnected enables that button only while
 * connected and privilege 2 is granted.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RemoteViewListener implements java.awt.event.ActionListener {
	final ServerConnectFrame owner;

	RemoteViewListener(ServerConnectFrame serverConnectFrame) {
		owner = serverConnectFrame;
	}

	public void actionPerformed(ActionEvent evt) {
		owner.handleRemoteView(evt);
	}
}
