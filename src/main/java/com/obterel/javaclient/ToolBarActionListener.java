/*
 * Passes every click on the video toolbar buttons to VideoToolBar.handleAction, which may rewrite
 * the pause command before relaying it.
 */
package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToolBarActionListener implements java.awt.event.ActionListener {
	final VideoToolBar owner;

	ToolBarActionListener(VideoToolBar videoToolBar) {
		owner = videoToolBar;
	}

	public void actionPerformed(ActionEvent evt) {
		owner.handleAction(evt);
	}
}
