/*
 * Passes each action event to the first listener in the given array only, and does nothing when
 * the array is empty.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

final class FirstListenerAction extends AbstractAction {
	final ActionListener[] listeners;

	FirstListenerAction(ActionListener[] actionListeners) {
		listeners = actionListeners;
	}

	public void actionPerformed(ActionEvent e) {
		if (listeners.length > 0) {
			listeners[0].actionPerformed( e );
		}
	}
}
