/*
 * Builds a toolbar of video control buttons from buttonSpecs, registers each button with the
 * ControlToolbar, and puts the toolbar in a white panel that getPanel returns. Every click goes
 * through ToolBarActionListener to handleAction, which toggles the pause state and icon and turns
 * every second pause click into TVResume before handing the event to the listener given to the
 * constructor. updateState records the connection and Panel Array mode flags that isActive
 * reports, and enables the pause and skip buttons only while connected. buildToolBar runs its body
 * once, and that single run also resets paused.
 */
package com.obterel.javaclient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;

// Implements custom Panel Array toolbar
public class VideoToolBar {
	/**
	 * Array order is relied on: buildToolBar attaches buttons by position and drops indices 1 to 4
	 * as a group, and each actionCommand is what handleAction and the application listener
	 * receive.
	 */
	ToolButtonSpec buttonSpecs[] = {
		new ToolButtonSpec( 0, false, false, false, null, "/res/vb_pause.gif",
		                    "Pause", "TVPause" ),
		new ToolButtonSpec( 1, false, false, false, null, "/res/vb_forward.gif",
		                    "Skip ahead 1 port", "TVSkipNext" ),
		new ToolButtonSpec( 2, false, false, false, null, "/res/vb_backward.gif",
		                    "Skip back 1 port", "TVSkipPrev" ),
		new ToolButtonSpec( 3, false, false, false, null, "/res/vb_last.gif",
		                    "Skip ahead 4 ports", "TVSkipNextn" ),
		new ToolButtonSpec( 4, false, false, false, null, "/res/vb_first.gif",
		                    "Skip back 4 ports", "TVSkipPrevn" ),
		new ToolButtonSpec( 5, false, false, false, null, "/res/vb_increase.gif",
		                    "Show more ports", "TVIncrease" ),
		new ToolButtonSpec( 6, false, false, false, null, "/res/vb_decrease.gif",
		                    "Show fewer ports", "TVDecrease" ),
		new ToolButtonSpec( 7, false, false, false, null, "/res/vb_4_3.gif",
		                    "Keep 4:3 ratio", "TVKeep4_3" ),
		new ToolButtonSpec( 8, false, false, false, null, "/res/vb_exit.gif",
		                    "Exit Panel Array Mode", "TVExit" )
	};
	JPanel buttonPanel = new JPanel();
	ControlToolbar controller;
	JToolBar toolBar = new JToolBar();

	/**
	 * Set by the first buildToolBar call so that later calls return at once.
	 */
	boolean initialized = false;
	ActionListener externalListener;
	ActionListener internalListener;

	boolean connected;      // Are we connected?
	boolean panelArrayMode; // Are we in Panel Array mode?

	JButton pauseButton = new JButton();
	JButton skipAheadButton = new JButton();
	JButton skipBackButton = new JButton();
	JButton skipAhead4Button = new JButton();
	JButton skipBack4Button = new JButton();
	JButton increaseButton = new JButton();
	JButton decreaseButton = new JButton();
	JButton keep43Button = new JButton();
	JButton exitButton = new JButton();

	private boolean paused;
	ImageIcon pauseIcon;
	ImageIcon resumeIcon;

	/**
	 * Builds nothing yet; buildToolBar must run before getPanel holds any buttons or handleAction
	 * can see a click.
	 */
	public VideoToolBar(ControlToolbar c, ActionListener appListener) {
		controller = c;
		initialized = false;
		externalListener = appListener;     // Application command callback
		internalListener = new ToolBarActionListener(this);      // My own callback
	}
	void buildToolBar() {
		if (initialized) return;        // Already built the toolbar
		initialized = true;

		paused = false;
		pauseIcon = new ImageIcon(getClass().getResource("/res/vb_pause.gif"));
		resumeIcon = new ImageIcon(getClass().getResource("/res/vb_resume.gif"));

		Border border = BorderFactory.createLineBorder( Color.white, 1 );
		toolBar.setFloatable( false );
		toolBar.setBackground( Color.white );
		toolBar.setBorder( border );

		buttonPanel.setBackground( Color.red );

		buttonSpecs[0].button = pauseButton;
		buttonSpecs[1].button = skipAheadButton;
		buttonSpecs[2].button = skipBackButton;
		buttonSpecs[3].button = skipAhead4Button;
		buttonSpecs[4].button = skipBack4Button;
		buttonSpecs[5].button = increaseButton;
		buttonSpecs[6].button = decreaseButton;
		buttonSpecs[7].button = keep43Button;
		buttonSpecs[8].button = exitButton;

		for (int i = 0; i < buttonSpecs.length; i++) {
			// When feature 2022 is enabled, indices 1 to 4, the four skip buttons, are not
			// registered, shown or wired, though updateState still enables and disables them.
			if (i > 0 && i < 5 &&
			AppContext.getInstance().getFeatures().isEnabled( 2022 )) {
				// Skip buttons are left out
			}
			else {
				controller.addToolButton(buttonSpecs[i]);
				toolBar.add(buttonSpecs[i].button);
				buttonSpecs[i].button.addActionListener(internalListener);
				if (buttonSpecs[i].actionCommand.equalsIgnoreCase("TVExit"))
					exitButton = buttonSpecs[i].button;
			}
		}

		// The width counts all nine specs even when the skip buttons are left out: 9 * 16 + 8 =
		// 152.
		int width = buttonSpecs.length * 16 + 8;
		buttonPanel.setBackground( Color.white );
		buttonPanel.add(toolBar);
		buttonPanel.setPreferredSize(new Dimension(width, 40));
	}

	boolean isInitialized() {
		return initialized;
	}

	JPanel getPanel() {
		return buttonPanel;
	}
// Update all buttons state
	public void updateState(boolean bConnected,
	                        boolean bPanelArrayMode) {
		connected = bConnected;
		panelArrayMode = bPanelArrayMode;
		// Pause and the four skip buttons follow the connection only; increase, decrease, 4:3 and
		// exit keep their state. The exit tooltip reads "Exit Program" only when the toolbar is
		// neither connected nor in Panel Array mode.
		boolean enabled = true;

		if (!connected)
			enabled = false;
		if (!connected && !panelArrayMode)
			exitButton.setToolTipText( "Exit Program" );
		else
			exitButton.setToolTipText( "Exit Panel Array Mode" );

		pauseButton.setEnabled(enabled);
		skipAheadButton.setEnabled(enabled);
		skipBackButton.setEnabled(enabled);
		skipAhead4Button.setEnabled(enabled);
		skipBack4Button.setEnabled(enabled);
	}
// Do we need to show the tool bar?
	public boolean isActive() {
		if (connected || panelArrayMode) {
			return true;
		}
		return false;
	}
	/**
	 * Each TVPause click flips paused. The first click sends TVPause and shows the resume icon
	 * with tooltip "Resume"; the next sends TVResume and restores the pause icon. Other commands
	 * pass unchanged, and with no external listener the event is dropped.
	 */
	final void handleAction(ActionEvent evt) {
		if(evt.getActionCommand().equals("TVPause"))
			{
			// Change the pause icon to resume icon.
			paused = !paused;
			if(paused) {
				evt = new ActionEvent(evt.getSource(),
				                      evt.getID(),
				                      "TVPause");
				// Change the pause button icon to resume icon.
				pauseButton.setIcon(resumeIcon);
				pauseButton.setToolTipText("Resume");
			}
			else {
				// Convert the pause command to resume command
				evt = new ActionEvent(evt.getSource(),
				                      evt.getID(),
				                      "TVResume");
				// Change the resume button icon to pause icon.
				pauseButton.setIcon(pauseIcon);
				pauseButton.setToolTipText("Pause");
			}
		}

		if (externalListener != null) {
			externalListener.actionPerformed(evt);
		}
	}

}
