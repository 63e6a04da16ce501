/*
 * Copies the name of the server selected in the table into the address box editor, so the next
 * connect uses it; both branches on the 0x8000 flag set the same text.
 */
package com.obterel.javaclient;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ServerListSelectionListener implements javax.swing.event.ListSelectionListener {
	final ServerConnectFrame owner;

	ServerListSelectionListener(ServerConnectFrame serverConnectFrame) {
		owner = serverConnectFrame;
	}

	public void valueChanged(ListSelectionEvent e) {
		// Skips events while the selection is still changing, so the box updates once per finished
		// selection.
		if (e.getValueIsAdjusting()) return;

		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		int minIndex = lsm.getMinSelectionIndex();

		if (minIndex >= 0) {
			ServerEntry server = (ServerEntry)owner.servers.get( minIndex );
			if (server != null) {
				// Local device?
				if ((server.flags & 0x8000) != 0)
					owner.addressBox.getEditor().setItem(server.name);
				else    // Network device
					owner.addressBox.getEditor().setItem(server.name);
			}
		}
	}
}
