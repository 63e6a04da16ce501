/*
 * Builds and maintains a dockable control toolbar: a row of tool buttons, port buttons and a
 * right-click menu that mirrors them, plus the cursor, mouse-sync, zoom, lock-LED, cable and
 * outlet-power state shown on them. Which buttons appear depends on protocol functions queried
 * through the session and on a saved per-slot flag array in DockConfig. updateToolbar() reads that
 * array and getButtonFlags() writes it back in the same order, with the port flags spliced in
 * after the item whose command equals popupKey. initialize() must run before the methods that
 * touch the cached buttons and icons. Buttons and menu items are wired to itemListener, and
 * onAction() handles each command locally before forwarding the event to actionListener, which
 * also receives SetLocalCursor and SendMouseSyncMode events carrying the value in the event's
 * modifiers.
 */
package com.obterel.javaclient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class ControlToolbar extends DockPanel {
	/**
	 * Array position matters: updateToolbar() and getButtonFlags() walk it in order and consume
	 * one saved flag per enabled, visible entry, so inserting or moving an entry shifts every
	 * later saved flag. Entry 0 has no button until initialize() gives it pinButton, the entry
	 * with an empty command gets no listener, and buildContextMenu() stops after the Exit entry.
	 */
	ToolButtonSpec[] toolbarItems = {
			// 0-1
			new ToolButtonSpec(0, true, true, null),
			new ToolButtonSpec(1, true, false, false,
					new JButton(), "/res/tb_macro.gif", "Macro", "Macro"),
			new ToolButtonSpec(2, true, true,
					true, new JButton(), "/res/tb_settings.gif",
					"Video Settings", "Settings"),
			// 3
			new ToolButtonSpec(3, true, false,
					false, new JButton(), "/res/tb_autosync.gif",
					"Video Auto-Sync", "AUTO_SYNC"),
			// 4
			new ToolButtonSpec(4, true, false,
					false, new JButton(), "/res/tb_window.gif", "Screen Mode",
					"scale"),
			// 5
			new ToolButtonSpec(5, true, false,
					false, new JButton(), "/res/tb_snapshot.gif", "Snapshot",
					"Snapshot"),
			// 6
			new ToolButtonSpec(6, true, false,
					true, new JButton(), "/res/tb_msgboard.gif",
					"Message Board", "MessageCenter"),
			// 7
			new ToolButtonSpec(7, true, false, true,
					new JButton(), "/res/tb_kb_cad.gif", "Ctrl+Alt+Del", "CADCmd"),
			// 8
			new ToolButtonSpec(8, true, false, false,
					new JButton(), "/res/tb_grayscale.gif", "Set To Grayscale",
					"Gray"),
			// 9
			new ToolButtonSpec(9, true, false, false,
					new JButton(), "/res/tb_vm.gif", "Virtual Media", "VMEDIA"),
			// 10
			new ToolButtonSpec(10, true, false, false,
					new JButton(), "/res/tb_zoom.gif", "Zoom", "Zoom"),
			new ToolButtonSpec(11, true, false,
					false, new JButton(), "/res/tb_softkey.gif",
					"On-screen Keyboard", "SoftkeyCmd"),
			new ToolButtonSpec(12, true, false,
					false, new JButton(), "/res/tb_ms_cursor.gif",
					"Mouse Pointer", "MSCursor"),
			new ToolButtonSpec(13, true, false,
					false, new JButton(), "/res/tb_ms_adj1.gif",
					"Mouse Sync Mode", "AdjMouse"),
			new ToolButtonSpec(14, true, false, false,
					new JButton(), "/res/tb_sound_mute.gif", "Speaker", "Sound"),
			new ToolButtonSpec(15, true, false,
					false, new JButton(), "/res/tb_macro_list.gif", "Macro List",
					"PlayMacro"),
			new ToolButtonSpec(16, true, false, false,
					new JButton(), "/res/power.gif", "PON", "PON"),
			new ToolButtonSpec(17, true, false, false,
					new JButton(), "/res/tb_brightness.gif", "Brightness/Contrast", "Brightness"),
			new ToolButtonSpec(18, true, false, false,
					new JButton(), "/res/tb_config.gif", "Customize Control Panel", "Configuration"),
			// 19
			new ToolButtonSpec(19, false, false, true,
					new JButton(), "/res/tb_exit.gif", "Exit", "Exit"),
			// 20
			new ToolButtonSpec(20, false, false, true,
					new JButton(), "/res/tb_empty.gif", null, ""),
			// 21
			new ToolButtonSpec(21, false, false, true,
					new JButton(), "/res/tb_led_num_off.gif", "Number Lock", "NumLock"),
			new ToolButtonSpec(22, false, false, true,
					new JButton(), "/res/tb_led_cap_off.gif", "Caps Lock", "CapsLock"),
			new ToolButtonSpec(23, false, false, true,
					new JButton(), "/res/tb_led_scrl_off.gif", "Scroll Lock", "ScrlLock"),
			// 24
			new ToolButtonSpec(24, true, false,
					true, new JButton(), "/res/help.PNG",
					"About", "About"),
	};

	/**
	 * Positions are fixed by updatePortButtons(), getPortFlags() and addPortItems(), which gate
	 * entries 0-3 on protocol function 18 and entries 4-7 on functions 19, 20, 21 and 22
	 * respectively; none are used unless function 100 is present.
	 */
	ToolButtonSpec[] portItems = { new ToolButtonSpec(30,
			true, false, false, new JButton(), "/res/t_back1.gif", "First Port",
			"TB_First"),
			new ToolButtonSpec(31, true, false, false,
					new JButton(), "/res/t_back.gif", "Previous Port",
					"TB_Previous"),
			new ToolButtonSpec(32, true, false, false,
					new JButton(), "/res/t_forward.gif", "Next Port", "TB_Next"),
			new ToolButtonSpec(33, true, false, false,
					new JButton(), "/res/t_forward1.gif", "Last Port", "TB_Last"),
			new ToolButtonSpec(34, true, false, false,
					new JButton(), "/res/t_scanport.gif", "Scan Ports", "TB_Scan"),
			new ToolButtonSpec(35, true, false, false,
					new JButton(), "/res/t_arraymode.gif", "Array Mode", "TB_Array"),
			new ToolButtonSpec(36, true, false, false,
					new JButton(), "/res/t_line0.gif", "Cat5 Cable Length", "TB_Cat5"),
			new ToolButtonSpec(37, true, false, false,
					new JButton(), "/res/t_osd.gif", "Open GUI", "TB_OSD"), };

	/**
	 * Index equals the cursor mode stored in DockConfig: onAction() maps cursorCommands[n] to mode
	 * n and updateMenuSelection() looks up cursorCommands[mode], so the stored mode must stay
	 * within 0-2.
	 */
	public static final String[] cursorCommands = { "cursor1", "cursor2",
			"cursor3" };

	/**
	 * Sync mode n from 1 to 5 is named syncModeNames[n - 1], so mode 3 is AutomaticMac2; modes 0
	 * and 10 have no name and therefore no menu entry.
	 */
	public static final String[] syncModeNames = { "AutomaticMS", "ManualMS",
			"AutomaticMac2", "AS3.0", "AIX" };

	/**
	 * Filled in initialize(); setCat5Length() indexes it directly by a cable length of 0-2.
	 */
	ImageIcon[] cableIcons;

	ImageIcon dualCursorIcon;

	ImageIcon crosshairIcon;

	ImageIcon singleCursorIcon;

	ImageIcon syncOffIcon;

	ImageIcon syncAutoIcon;

	ImageIcon syncManualIcon;

	ImageIcon syncMac2Icon;

	ImageIcon syncLinuxIcon;

	ImageIcon syncAixIcon;

	ImageIcon vmIcon;

	ImageIcon vmActiveIcon;

	ImageIcon speakerMuteIcon;

	ImageIcon speakerOnIcon;

	/**
	 * These button fields are set by initialize() from the matching toolbar or port entry and are
	 * null before it runs.
	 */
	private JButton cursorButton;

	private JButton syncModeButton;

	private JButton zoomButton;

	private JButton grayButton;

	private JButton vmButton;

	private JButton settingsButton;

	private JButton numLockButton;

	private JButton capsLockButton;

	private JButton scrlLockButton;

	private JButton macroListButton;

	private JButton speakerButton;

	private JButton cat5Button;

	private JButton brightnessButton;

	private JButton ponButton;

	/**
	 * Current mouse sync mode: 1 to 5 as in syncModeNames, 0 disables the button, and 10 shows the
	 * off icon with the button still enabled.
	 */
	private int syncMode = 1;

	/**
	 * -1 means nothing saved; applySyncMode(0) sets it to 2, and getPowerMode() falls back to it
	 * while syncMode is 0.
	 */
	private int savedSyncMode = -1;

	private DockConfig settings;

	private ClientSession session;

	VideoToolBar videoToolBar;

	/**
	 * Command of the toolbar entry after which the port buttons, port flags and port menu items
	 * are inserted; isItemVisible() switches it to PON when functions 1004 and 27 are both
	 * present.
	 */
	public String popupKey = "Brightness";

	ImageIcon numLockOnIcon;

	ImageIcon numLockOffIcon;

	ImageIcon capsLockOnIcon;

	ImageIcon capsLockOffIcon;

	ImageIcon scrlLockOnIcon;

	ImageIcon scrlLockOffIcon;

	ActionListener actionListener;

	/**
	 * Listener attached to every button and menu item built here; the relay is constructed around
	 * this panel.
	 */
	ActionListener itemListener;

	/**
	 * Shared right-click menu: buildContextMenu() empties and refills it, while setSoundIcon() and
	 * syncButtonItems() update its items in place.
	 */
	JPopupMenu popupMenu = new JPopupMenu();

	/**
	 * Latest outlet report; null until updateOutletInfo() runs, and createPowerMenu() returns null
	 * while it is.
	 */
	OutletInfo outletInfo = null;

	/**
	 * Only stores collaborators and creates the relay listener; no components are wired until
	 * initialize().
	 */
	public ControlToolbar(ClientSession session, ActionListener rconListener) {
		this.session = session;
		actionListener = rconListener;
		itemListener = new PanelActionRelay(this);
		this.settings = AppContext.getInstance().getDockConfig();
		videoToolBar = null;
		savedSyncMode = -1;
	}

	/**
	 * Saves the flags, position and dock state into the shared DockConfig so that a later
	 * updateToolbar() and refresh() can restore them, then drops the video toolbar and unregisters
	 * from the component registry.
	 */
	public void dropPanel() {
		settings.setButtonFlags(getButtonFlags());
		settings.setPanelX(getX());
		settings.setPanelY(getY());
		settings.setToolBarDockState(getDockState());

		videoToolBar = null;

		AppContext.getInstance().getComponentRegistry().unregister(this);

	}

	/**
	 * The inverse of updateToolbar(): one flag for each slot that updateToolbar() reads, 1 when
	 * that button is on the toolbar now. Slots it does not read keep their saved values.
	 */
	byte[] getButtonFlags() {
		byte[] buttons = settings.getButtonFlags();
		int flagIndex = 0;
		// Example: with three enabled, visible entries before the popupKey entry and that entry
		// visible too, they fill flags 0-3, and getPortFlags() starts writing at 4.
		for (int i = 0; i < toolbarItems.length; i++) {
			if (toolbarItems[i].enabled && isItemVisible(toolbarItems[i]))
				buttons[flagIndex++] = (byte) (toolbarItems[i].button.getParent() == toolBar ? 1 : 0);
			// The port flags follow the popupKey entry even when that entry itself is hidden,
			// which is the same place updateToolbar() reads them.
			if (toolbarItems[i].actionCommand != null
					&& toolbarItems[i].actionCommand.equalsIgnoreCase(popupKey)) {
				flagIndex = getPortFlags(buttons, flagIndex);
			}
		}
		return buttons;
	}

	/** The inverse of updatePortButtons(). */
	int getPortFlags(byte[] buttons, int offset) {
		// functions[k] is the protocol function that gates portItems[k], and a port entry whose
		// function is missing takes no slot. Example: with only functions 100, 18 and 19, five
		// flags are written and offset grows by five.
		int[] functions = { 18, 18, 18, 18, 19, 20, 21, 22 };
		if (session.getProtocol().hasFunction(100)) {
			for (int k = 0; k < portItems.length; k++)
				if (session.getProtocol().hasFunction(functions[k]))
					buttons[offset++] = (byte) (portItems[k].button.getParent() == toolBar ? 1 : 0);
		}
		return offset;
	}

	public ToolButtonSpec[] getToolbarItems() {
		return toolbarItems;
	}

	public ToolButtonSpec[] getPortItems() {
		return portItems;
	}

	public JButton getMacroListButton() {
		return macroListButton;
	}

	public void updateStatus(DeviceStatus status) {
		// With function 1004, every status update re-lays out the toolbar from the saved flags
		// before the per-status changes below are applied to the buttons.
		if (session.getProtocol().hasFunction(1004)) {
			refresh();
		}

		if (status.grayState != 0)
			grayButton.setEnabled(false);
		else
			grayButton.setEnabled(true);

		if (status.vmSupport == 0)
			vmButton.setEnabled(false);
		else
			vmButton.setEnabled(true);

		// vmMounted values other than 0 and 1 leave the current icon.
		if (status.vmMounted == 0)
			vmButton.setIcon(vmIcon);
		else if (status.vmMounted == 1) {
			vmButton.setIcon(vmActiveIcon);
		}

		// Keeps the shared popup's radio and check marks and its Gray item in step with the new
		// status.
		updateMenuSelection(popupMenu);

		// alwaysOnTopLabel and autoHideLabel are inherited fields, refreshed here from the current
		// message strings.
		alwaysOnTopLabel = Messages.getInstance().getString("Always On Top");
		autoHideLabel = Messages.getInstance().getString("Auto Hide");
	}

	public void initialize() {

		super.initialize(settings);

		// Entry 0 is built with no button and takes the panel's pinButton, which is read only
		// after super.initialize(settings).
		toolbarItems[0].button = pinButton;

		// Starts at 1 because entry 0 already has its button. Entries with a null or empty command
		// are still passed to addToolButton() but get no listener and no field.
		for (int i = 1; i < toolbarItems.length; i++) {
			addToolButton(toolbarItems[i]);

			if (toolbarItems[i].actionCommand == null
					|| toolbarItems[i].actionCommand.equals(""))
				continue;

			toolbarItems[i].button.addActionListener(itemListener);
			if (toolbarItems[i].actionCommand.equalsIgnoreCase("MsCursor")) {
				cursorButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("AdjMouse")) {
				syncModeButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("Zoom")) {
				zoomButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("Gray")) {
				grayButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("Settings")) {
				settingsButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("VMEDIA")) {
				vmButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("NumLock")) {
				numLockButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("CapsLock")) {
				capsLockButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("ScrlLock")) {
				scrlLockButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("PlayMacro")) {
				macroListButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("Sound")) {
				speakerButton = toolbarItems[i].button;
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("PON")) {
				ponButton = toolbarItems[i].button;
				// Stays disabled until updateOutletInfo() reports at least one outlet.
				ponButton.setEnabled(false);
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("Brightness")) {
				brightnessButton = toolbarItems[i].button;
			}
		}

		// Every port entry is added and wired here; whether it is shown is decided later by
		// updatePortButtons().
		for (int i = 0; i < portItems.length; i++) {
			addToolButton(portItems[i]);
			portItems[i].button.addActionListener(itemListener);

			if (portItems[i].actionCommand.equalsIgnoreCase("TB_Cat5"))
				cat5Button = portItems[i].button;
		}

		// The icons must be loaded before refresh() below, because refresh() sets the cursor and
		// sync icons from these fields through setLocalCursor() and setSyncMode(), and before
		// buildContextMenu(), which puts the sync icons on its items.
		cableIcons = new ImageIcon[3];
		cableIcons[0] = new ImageIcon(getClass().getResource("/res/t_line0.gif"));
		cableIcons[1] = new ImageIcon(getClass().getResource("/res/t_line1.gif"));
		cableIcons[2] = new ImageIcon(getClass().getResource("/res/t_line2.gif"));

		numLockOnIcon = new ImageIcon(getClass().getResource("/res/tb_led_num_on.gif"));
		numLockOffIcon = new ImageIcon(getClass().getResource("/res/tb_led_num_off.gif"));
		capsLockOnIcon = new ImageIcon(getClass().getResource("/res/tb_led_cap_on.gif"));
		capsLockOffIcon = new ImageIcon(getClass().getResource("/res/tb_led_cap_off.gif"));
		scrlLockOnIcon = new ImageIcon(getClass().getResource("/res/tb_led_scrl_on.gif"));
		scrlLockOffIcon = new ImageIcon(getClass().getResource("/res/tb_led_scrl_off.gif"));

		singleCursorIcon = new ImageIcon(getClass().getResource("/res/tb_ms_cursor.gif"));
		dualCursorIcon = new ImageIcon(getClass().getResource("/res/tb_ms_cursor1.gif"));
		crosshairIcon = new ImageIcon(getClass().getResource("/res/tb_ms_cursor2.gif"));

		syncOffIcon = new ImageIcon(getClass().getResource("/res/tb_ms_adj0.gif"));
		syncAutoIcon = new ImageIcon(getClass().getResource("/res/tb_ms_adj1.gif"));
		syncManualIcon = new ImageIcon(getClass().getResource("/res/tb_ms_adj2.gif"));
		syncMac2Icon = new ImageIcon(getClass().getResource("/res/tb_ms_adj3.gif"));
		syncLinuxIcon = new ImageIcon(getClass().getResource("/res/tb_ms_linux.gif"));
		syncAixIcon = new ImageIcon(getClass().getResource("/res/tb_aix.gif"));
		vmIcon = new ImageIcon(getClass().getResource("/res/tb_vm.gif"));
		vmActiveIcon = new ImageIcon(getClass().getResource("/res/tb_vm2.gif"));
		speakerMuteIcon = new ImageIcon(getClass().getResource("/res/tb_sound_mute.gif"));
		speakerOnIcon = new ImageIcon(getClass().getResource("/res/tb_sound_on.gif"));

		// Without function 1004, the saved layout, cursor and sync mode are applied now. With it,
		// only the fixed layout of showToolbar() is shown here, and updateStatus() calls refresh()
		// on each status.
		if (!session.getProtocol().hasFunction(1004))
			refresh();
		else
			showToolbar();

		buildContextMenu();

		AppContext.getInstance().getComponentRegistry().register(this);
		AppContext.getInstance().getComponentRegistry().applyStyle(this);
	}

	boolean isItemVisible(ToolButtonSpec item) {
		// Decides whether an entry may appear on the toolbar or in the menu. Without function
		// 1004, only the power-button check below can hide an entry.
		boolean extended = session.getProtocol().hasFunction(1004);
		boolean visible = true;

		// the power button needs device support
		if (item.button == ponButton) {
			if (!session.getDeviceInfo().getFunctions().isSupported(2020))
				return false;
		}

		if (extended && item.actionCommand != null) {
			// protocol function id that controls this item
			int func = -1;
			if (item.actionCommand.equalsIgnoreCase("Configuration")) {
				func = 1;
			}
			else if (item.actionCommand.equalsIgnoreCase("Zoom")) {
				func = 3;
			}
			else if (item.actionCommand.equalsIgnoreCase("Snapshot")) {
				func = 4;
			}
			else if (item.actionCommand.equalsIgnoreCase("AUTO_SYNC")) {
				func = 5;
			}
			else if (item.actionCommand.equalsIgnoreCase("Audio")) {
				func = 6;
			}
			else if (item.actionCommand.equalsIgnoreCase("VMEDIA")) {
				func = 7;
			}
			else if (item.actionCommand.equalsIgnoreCase("AdjMouse")) {
				func = 10;
			}
			else if (item.actionCommand.equalsIgnoreCase("SoftkeyCmd")) {
				func = 11;
			}
			else if (item.actionCommand.equalsIgnoreCase("Gray")) {
				func = 13;
			}
			else if (item.actionCommand.equalsIgnoreCase("MSCursor")) {
				func = 14;
			}
			else if (item.actionCommand.equalsIgnoreCase("PlayMacro")) {
				func = 16;
			}
			else if (item.actionCommand.equalsIgnoreCase("Sound")) {
				func = 6;
			}
			else if (item.actionCommand.equalsIgnoreCase("CADCmd")) {
				func = 200;
			}
			else if (item.actionCommand.equalsIgnoreCase("MessageCenter")) {
				func = 201;
			}
			else if (item.actionCommand.equalsIgnoreCase("Brightness")) {
				func = 25;
			}
			else if (item.actionCommand.equalsIgnoreCase("PON")) {
				func = 27;
			}

			// Side effect: under function 1004, the first call for an entry with a command
			// switches popupKey to PON when function 27 is present. This moves the port splice
			// point used by updateToolbar(), getButtonFlags() and buildContextMenu().
			if (session.getProtocol().hasFunction(27))
				popupKey = "PON";

			// Commands with no mapped function, such as Exit, stay visible.
			if (func != -1)
				visible = session.getProtocol().hasFunction(func);

			// About is decided by device function 2010 instead, overriding any protocol result.
			if (item.actionCommand.equalsIgnoreCase("About")) {
				visible = session.getDeviceInfo().getFunctions().isSupported(2010);
			}
	
		}
		return visible;
	}

	/**
	 * Fixed layout used when function 1004 is present at initialize(): entries that are not
	 * enabled always appear, and enabled ones appear only when toggleable. Saved flags, visibility
	 * and port buttons play no part.
	 */
	void showToolbar() {
		clearButtons();
		int portIndex = 0;
		for (int i = 0; i < toolbarItems.length; i++) {
			if (!toolbarItems[i].enabled) {
				addButton(toolbarItems[i].button);
			}
			else {
				if (toolbarItems[i].toggleable) {
					addButton(toolbarItems[i].button);
				}
				portIndex++;
			}
		}
	}

	/**
	 * Reads the port part of the saved flag array from offset, in the order getPortFlags() writes
	 * it, and returns the index after the last flag read. Each port entry consumes a flag only
	 * when its gating function is present. Example: offset 10 with functions 100, 18 and 19 reads
	 * flags 10-13 for entries 0-3 and flag 14 for entry 4, then returns 15.
	 */
	int updatePortButtons(byte[] buttons, int offset) {
		int j = offset;
		if (session.getProtocol().hasFunction(100)) {
			int currentPort;

			for (currentPort = 0; currentPort < 4; currentPort++) {
				if (buttons[j] != 0 && session.getProtocol().hasFunction(18))
					addButton(portItems[currentPort].button);
				if (session.getProtocol().hasFunction(18))
					j++;
			}

			currentPort = 4;
			if (buttons[j] != 0 && session.getProtocol().hasFunction(19))
				addButton(portItems[currentPort].button);
			if (session.getProtocol().hasFunction(19))
				j++;

			currentPort++;
			if (buttons[j] != 0 && session.getProtocol().hasFunction(20))
				addButton(portItems[currentPort].button);
			if (session.getProtocol().hasFunction(20))
				j++;
			currentPort++;

			if (buttons[j] != 0 && session.getProtocol().hasFunction(21))
				addButton(portItems[currentPort].button);
			if (session.getProtocol().hasFunction(21))
				j++;
			currentPort++;

			if (buttons[j] != 0 && session.getProtocol().hasFunction(22))
				addButton(portItems[currentPort].button);
			if (session.getProtocol().hasFunction(22))
				j++;
			currentPort++;

		}
		return j;
	}

	/**
	 * Entries that are not enabled are always shown. Each enabled entry that isItemVisible()
	 * accepts consumes one flag and is shown when that flag is nonzero, while a hidden entry
	 * consumes none, keeping the flags aligned with getButtonFlags().
	 */
	void updateToolbar() {
		clearButtons();

		byte[] buttons = settings.getButtonFlags();

		int flagIndex = 0;

		for (int i = 0; i < toolbarItems.length; i++) {
			if (!toolbarItems[i].enabled) {
				addButton(toolbarItems[i].button);
			}
			else {
				if (buttons[flagIndex] != 0 && isItemVisible(toolbarItems[i]))
					addButton(toolbarItems[i].button);
				if (isItemVisible(toolbarItems[i]))
					flagIndex++;
			}

			// Port buttons go right after the popupKey entry, and flagIndex resumes after their
			// flags. Example: if the popupKey entry used flag 12 and five port flags follow at
			// 13-17, the next entry reads flag 18.
			if (toolbarItems[i].actionCommand != null
					&& toolbarItems[i].actionCommand.equalsIgnoreCase(popupKey)) {
				flagIndex = updatePortButtons(buttons, flagIndex);
			}
		}
	}

	/**
	 * Applies the saved settings in order: cursor icon, dock position, orientation only when it
	 * differs, sync mode, then the button layout and size. Because setSyncMode() notifies
	 * actionListener, every refresh re-sends the saved mode as SendMouseSyncMode.
	 */
	public void refresh() {
		setLocalCursor(settings.getCursorMode());
		setDockPosition(settings.getPanelX(), settings.getPanelY());

		if (getOrientation() != settings.getOrientation())
			setOrientation(settings.getOrientation());

		setSyncMode(settings.getSyncMode());

		updateToolbar();

		updateSize();

		// Re-registers the panel and re-applies the registry style after the layout change.
		AppContext.getInstance().getComponentRegistry().unregister(this);

		AppContext.getInstance().getComponentRegistry().register(this);

		AppContext.getInstance().getComponentRegistry().applyStyle(this);
	}

	/**
	 * Each flag picks both the icon and the localized tooltip for its LED button; the three
	 * buttons are cached by initialize().
	 */
	public void updateLeds(boolean numLockActive, boolean capsLockActive,
			boolean scrlLockActive, boolean ledUpdate) {
		if (numLockActive) {
			numLockButton.setIcon(numLockOnIcon);
			numLockButton.setToolTipText(Messages.getInstance().getString("NumLock On"));
		}
		else {
			numLockButton.setIcon(numLockOffIcon);
			numLockButton.setToolTipText(Messages.getInstance().getString("NumLock Off"));
		}

		if (capsLockActive) {
			capsLockButton.setIcon(capsLockOnIcon);
			capsLockButton.setToolTipText(Messages.getInstance().getString("CapsLock On"));
		}
		else {
			capsLockButton.setIcon(capsLockOffIcon);
			capsLockButton.setToolTipText(Messages.getInstance().getString("CapsLock Off"));
		}

		if (scrlLockActive) {
			scrlLockButton.setIcon(scrlLockOnIcon);
			scrlLockButton.setToolTipText(Messages.getInstance().getString("ScrLock On"));
		}
		else {
			scrlLockButton.setIcon(scrlLockOffIcon);
			scrlLockButton.setToolTipText(Messages.getInstance().getString("ScrLock Off"));
		}
	}

	/**
	 * Styles the menu through the registry before each showing, since the menus are rebuilt on
	 * every use.
	 */
	public void showPopup(JPopupMenu menu, Component c, int x, int y) {
		AppContext.getInstance().getComponentRegistry().applyStyle(menu);
		menu.show(c, x, y);
	}

	@Override
	void onRightClick(MouseEvent e) {
		// The menu is rebuilt on every right-click so that visibility, outlets and the sync
		// options reflect the current state. syncButtonItems() then copies enabled state and icons
		// from the buttons, and updateMenuSelection() sets the marks.
		int x = e.getX();
		int y = e.getY();

		buildContextMenu();
		syncButtonItems();
		updateMenuSelection(popupMenu);

		showPopup(popupMenu, e.getComponent(), x, y);
	}

	@Override
	public void onButtonClick(JButton button) {
		// The Settings button sends an AUTO_SYNC action to actionListener; other buttons do
		// nothing here.
		if (button.getActionCommand().equalsIgnoreCase("Settings")) {
			ActionEvent ae = new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "AUTO_SYNC");
			actionListener.actionPerformed(ae);
		}
	}

	public void onAction(ActionEvent e) {
		JButton button = null;
		if (e.getSource() instanceof JButton)
			button = (JButton) e.getSource();

		// x and y come from the button's bounds within its parent and are used as popup
		// coordinates on this panel.
		if (e.getActionCommand().equalsIgnoreCase("MSCursor")) {
			int x = button.getX() + button.getWidth();
			int y = button.getY();

			JPopupMenu menu = createCursorMenu().getPopupMenu();
			updateMenuSelection(menu);
			showPopup(menu, this, x, y);
		}
		else if (e.getActionCommand().equalsIgnoreCase(cursorCommands[0])) {
			settings.setCursorMode(0);
			setLocalCursor(0);
		}
		else if (e.getActionCommand().equalsIgnoreCase(cursorCommands[1])) {
			settings.setCursorMode(1);
			setLocalCursor(1);
		}
		else if (e.getActionCommand().equalsIgnoreCase(cursorCommands[2])) {
			settings.setCursorMode(2);
			setLocalCursor(2);
		}
		else if (e.getActionCommand().equalsIgnoreCase("AdjMouse")) {
			setSyncMode(-1);
		}
		else if (e.getActionCommand().equalsIgnoreCase("AutomaticMS")) {
			setSyncMode(1);
		}
		else if (e.getActionCommand().equalsIgnoreCase("ManualMS")) {
			setSyncMode(2);
		}
		else if (e.getActionCommand().equalsIgnoreCase("AutomaticMac2")) {
			setSyncMode(3);
		}
		else if (e.getActionCommand().equalsIgnoreCase("AS3.0")) {
			setSyncMode(4);
		}
		else if (e.getActionCommand().equalsIgnoreCase("AIX")) {
			setSyncMode(5);
		}
		else if (e.getActionCommand().equalsIgnoreCase("PON")) {
			int x = button.getX() + button.getWidth();
			int y = button.getY();

			showPopup(createPowerMenu().getPopupMenu(), this, x, y);
		}
		else if (e.getActionCommand().indexOf("OPERATE_") >= 0) {
			String substr = "";
			int operation = -1;
			int outlet = 0;
			String opStr = "";
			if (e.getActionCommand().indexOf("OPERATE_ON") >= 0) {
				substr = e.getActionCommand().substring("OPERATE_ON".length());
				operation = 1;
				opStr = "ON";
			}
			else if (e.getActionCommand().indexOf("OPERATE_OF") >= 0) {
				substr = e.getActionCommand().substring("OPERATE_OF".length());
				operation = 0;
				opStr = "OFF";
			}
			else if (e.getActionCommand().indexOf("OPERATE_RT") >= 0) {
				substr = e.getActionCommand().substring("OPERATE_RT".length());
				operation = 2;
				opStr = "rebooted";
			}

			// operation stays -1 for an OPERATE_ command with none of the three prefixes, and
			// nothing is sent.
			if (operation >= 0) {
				// "A" addresses all outlets
				if (substr.equalsIgnoreCase("A"))
					outlet = 0xFF;
				else
					outlet = Integer.parseInt(substr);

				String message = "Outlet(s) will be turned " + opStr + ".\n"
						+ "Do you want to continue?";
				// Command 12 is sent only after the user confirms; it carries the latest
				// outletInfo together with the operation and the outlet.
				int answer = Dialogs.showConfirmDialog(session, message, "Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (answer == JOptionPane.YES_OPTION) {

					OutletCommand command = new OutletCommand();
					command.outletInfo = outletInfo;
					command.operation = operation;
					command.outlet = outlet;
					session.getProtocol().sendCommand(12, command);
				}
			}
		}
		else if (e.getActionCommand().equalsIgnoreCase("Zoom")) {
			int x = button.getX() + button.getWidth();
			int y = button.getY();

			// When isZoomLimited() is true, the menu holds only the 1:1 item.
			JPopupMenu menu = buildZoomMenu(session.isZoomLimited()).getPopupMenu();
			updateMenuSelection(menu);
			showPopup(menu, this, x, y);
		}

		// Every command is forwarded to actionListener afterward, both those handled above and
		// those with no branch here, such as Zoom100.
		if (actionListener != null)
			actionListener.actionPerformed(e);
	}

	/**
	 * Menu counterparts of the port buttons, gated the same way as getPortFlags(). Each item
	 * copies its button's icon and command, so a click sends the same command as the button.
	 */
	private void addPortItems(JPopupMenu menu) {
		if (session.getProtocol().hasFunction(100)) {
			int last = portItems.length;

			for (int j = 0; j < last; j++) {
				JMenuItem item = new JMenuItem(portItems[j].tooltip,
						portItems[j].button.getIcon());
				item.setActionCommand(portItems[j].button.getActionCommand());
				item.addActionListener(itemListener);

				if (j >= 0 && j < 4 && session.getProtocol().hasFunction(18))
					menu.add(item);
				else if (j == 4 && session.getProtocol().hasFunction(19))
					menu.add(item);
				else if (j == 5 && session.getProtocol().hasFunction(20))
					menu.add(item);
				else if (j == 6 && session.getProtocol().hasFunction(21))
					menu.add(item);
				else if (j == 7 && session.getProtocol().hasFunction(22))
					menu.add(item);
			}
		}
	}

	/**
	 * Empties and refills the shared popupMenu from toolbarItems, starting after entry 0. The
	 * cursor, sync, zoom and power entries become submenus. Every other entry becomes a plain item
	 * with its button's tooltip, icon and command, added only when isItemVisible() accepts it.
	 */
	void buildContextMenu() {
		int last = toolbarItems.length;
		popupMenu.removeAll();

		for (int i = 1; i < last; i++) {

			if (toolbarItems[i].actionCommand.equalsIgnoreCase("MSCursor")) {
				JMenu spopupMenu = createCursorMenu();
				spopupMenu.setText("Mouse Pointer");
				spopupMenu.setIcon(cursorButton.getIcon());
				spopupMenu.setActionCommand(cursorButton.getActionCommand());
				if (isItemVisible(toolbarItems[i]))
					popupMenu.add(spopupMenu);
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("AdjMouse")) {
				// Sync submenu: three modes always, AS3.0 with function 17 and AIX with function
				// 26; the ButtonGroup keeps only one of them selected.
				ButtonGroup sgroup = new ButtonGroup();
				JMenu spopupMenu = new JMenu(Messages.getInstance().getString("Mouse Sync Mode"));
				spopupMenu.setIcon(syncModeButton.getIcon());
				spopupMenu.setActionCommand(syncModeButton.getActionCommand());

				JMenuItem smenuItem = new JRadioButtonMenuItem(Messages.getInstance().getString("Automatic"),
						syncAutoIcon);
				smenuItem.setActionCommand(syncModeNames[0]);
				smenuItem.addActionListener(itemListener);
				spopupMenu.add(smenuItem);
				sgroup.add(smenuItem);

				smenuItem = new JRadioButtonMenuItem(Messages.getInstance().getString("Manual"),
						syncManualIcon);
				smenuItem.setActionCommand(syncModeNames[1]);
				smenuItem.addActionListener(itemListener);
				spopupMenu.add(smenuItem);
				sgroup.add(smenuItem);

				smenuItem = new JRadioButtonMenuItem(Messages.getInstance().getString("Automatic For MAC 2"),
						syncMac2Icon);
				smenuItem.setActionCommand(syncModeNames[2]);
				smenuItem.addActionListener(itemListener);

				spopupMenu.add(smenuItem);
				sgroup.add(smenuItem);

				if (session.getProtocol().hasFunction(17)) {
					smenuItem = new JRadioButtonMenuItem("Redhat AS3.0",
							syncLinuxIcon);
					smenuItem.setActionCommand(syncModeNames[3]);
					smenuItem.addActionListener(itemListener);
					spopupMenu.add(smenuItem);
					sgroup.add(smenuItem);
				}

				if (session.getProtocol().hasFunction(26)) {
					smenuItem = new JRadioButtonMenuItem("IBM AIX", syncAixIcon);
					smenuItem.setActionCommand(syncModeNames[4]);
					smenuItem.addActionListener(itemListener);
					spopupMenu.add(smenuItem);
					sgroup.add(smenuItem);
				}

				if (isItemVisible(toolbarItems[i]))
					popupMenu.add(spopupMenu);
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("Zoom")) {
				JMenu spopupMenu = buildZoomMenu(session.isZoomLimited());
				spopupMenu.setText("Zoom");
				spopupMenu.setIcon(toolbarItems[i].button.getIcon());
				if (isItemVisible(toolbarItems[i]))
					popupMenu.add(spopupMenu);
			}
			else if (toolbarItems[i].actionCommand.equalsIgnoreCase("PON")) {
				// The power submenu appears only while the button is enabled, which happens after
				// updateOutletInfo() reports outlets, and only if createPowerMenu() builds
				// something.
				if (toolbarItems[i].button.isEnabled()) {
					JMenu spopupMenu = createPowerMenu();
					if (spopupMenu != null) {
						spopupMenu.setText("PON");
						spopupMenu.setIcon(ponButton.getIcon());
						popupMenu.add(spopupMenu);
					}
				}
			}
			else {
				JMenuItem smenuItem = new JMenuItem(toolbarItems[i].tooltip,
						toolbarItems[i].button.getIcon());
				smenuItem.setActionCommand(toolbarItems[i].button
						.getActionCommand());
				smenuItem.addActionListener(itemListener);
				if (isItemVisible(toolbarItems[i]))
					popupMenu.add(smenuItem);

				// Entries after Exit are never put in the menu.
				if (toolbarItems[i].actionCommand.equalsIgnoreCase("Exit")) {
					break;
				}
			}

			// Port items follow the popupKey entry, as they do on the toolbar.
			if (toolbarItems[i].actionCommand.equalsIgnoreCase(popupKey)) {
				addPortItems(popupMenu);
			}

		}

		AppContext.getInstance().getComponentRegistry().applyStyle(popupMenu);
	}

	/**
	 * Builds a fresh radio submenu with no text; callers either set the text or take its popup
	 * menu. The Single option gets its listener but is left out when
	 * session.isSingleCursorHidden() is true.
	 */
	private JMenu createCursorMenu() {
		ButtonGroup group = new ButtonGroup();
		JMenu cursorMenu = new JMenu();

		JMenuItem menuItem = new JRadioButtonMenuItem(Messages.getInstance().getString("Dual"),
				dualCursorIcon);
		menuItem.setActionCommand(cursorCommands[0]);
		menuItem.addActionListener(itemListener);
		group.add(menuItem);
		cursorMenu.add(menuItem);

		menuItem = new JRadioButtonMenuItem(Messages.getInstance().getString("Crosshairs"), crosshairIcon);
		menuItem.setActionCommand(cursorCommands[1]);
		menuItem.addActionListener(itemListener);
		group.add(menuItem);
		cursorMenu.add(menuItem);

		menuItem = new JRadioButtonMenuItem(Messages.getInstance().getString("Single"), singleCursorIcon);
		menuItem.setActionCommand(cursorCommands[2]);
		menuItem.addActionListener(itemListener);
		if (!session.isSingleCursorHidden()) {
			group.add(menuItem);
			cursorMenu.add(menuItem);
		}

		AppContext.getInstance().getComponentRegistry().applyStyle(cursorMenu);

		return cursorMenu;
	}

	/**
	 * The four percent items send Zoom100 down to Zoom25 and the 1:1 check item sends Zoomfix.
	 * onAction() only forwards these commands, and updateMenuSelection() marks the items from
	 * DockConfig.
	 */
	JMenu buildZoomMenu(boolean disableCustom) {
		JMenu zMenu = new JMenu("Zoom");
		zMenu.setIcon(zoomButton.getIcon());

		if (!disableCustom) {
			JMenuItem zoomItem = new JMenuItem("100%");
			zoomItem.setActionCommand("Zoom100");
			zoomItem.addActionListener(itemListener);
			zMenu.add(zoomItem);

			zoomItem = new JMenuItem("75%");
			zoomItem.setActionCommand("Zoom75");
			zoomItem.addActionListener(itemListener);
			zMenu.add(zoomItem);

			zoomItem = new JMenuItem("50%");
			zoomItem.setActionCommand("Zoom50");
			zoomItem.addActionListener(itemListener);
			zMenu.add(zoomItem);

			zoomItem = new JMenuItem("25%");
			zoomItem.setActionCommand("Zoom25");
			zoomItem.addActionListener(itemListener);
			zMenu.add(zoomItem);
		}

		JMenuItem zoomItem = new JCheckBoxMenuItem("1:1");
		zoomItem.setActionCommand("Zoomfix");
		zoomItem.addActionListener(itemListener);
		zMenu.add(zoomItem);

		AppContext.getInstance().getComponentRegistry().applyStyle(zMenu);

		return zMenu;
	}

	/**
	 * Values outside 0-2 leave the icon unchanged but are still sent. The event has id 0 and
	 * carries the mode in its modifiers field.
	 */
	public void setLocalCursor(int value) {
		switch (value) {
			case 0:
				cursorButton.setIcon(dualCursorIcon);
				break;
			case 1:
				cursorButton.setIcon(crosshairIcon);
				break;
			case 2:
				cursorButton.setIcon(singleCursorIcon);
				break;
			default:
				break;
		}

		if (actionListener != null) {
			ActionEvent ae = new ActionEvent(this, 0, "SetLocalCursor", value);
			actionListener.actionPerformed(ae);
		}
	}

	/**
	 * A value of 0 or more sets the mode directly, and a negative value toggles it; modes 0 and 10
	 * are not toggled. Example: from 4 a toggle gives 2, and a second toggle gives 1, not 4.
	 * Either way, actionListener gets SendMouseSyncMode before applySyncMode() updates the button.
	 */
	private void setSyncMode(int value) {
		if (value < 0) { // toggle syncing

			switch (syncMode) {
				case 1:
				case 3:
				case 4:
				case 5:
					syncMode = 2;
					break;
				case 2:
					syncMode = 1;
					break;
			}
		}
		else
			syncMode = value;

		if (actionListener != null) {
			ActionEvent ae = new ActionEvent(this, 0, "SendMouseSyncMode",
					syncMode);
			actionListener.actionPerformed(ae);
		}

		applySyncMode(syncMode);
	}

	public int getSyncMode() {
		return syncMode;
	}

	public void setSavedSyncMode(int switchedMode) {
		savedSyncMode = switchedMode;
	}

	/**
	 * Stores the mode and updates the button without notifying actionListener, unlike
	 * setSyncMode(). Mode 0 disables the button and saves 2 for getPowerMode(). Unlisted values
	 * are stored but leave the icon and enabled state unchanged.
	 */
	public void applySyncMode(int value) {
		syncMode = value;
		switch (syncMode) {
			case 0:
				syncModeButton.setIcon(syncOffIcon);
				syncModeButton.setEnabled(false);
				savedSyncMode = 2;
				break;
			case 1:
				syncModeButton.setIcon(syncAutoIcon);
				syncModeButton.setEnabled(true);
				break;
			case 2:
				syncModeButton.setIcon(syncManualIcon);
				syncModeButton.setEnabled(true);
				break;
			case 3:
				syncModeButton.setIcon(syncMac2Icon);
				syncModeButton.setEnabled(true);
				break;
			case 4:
				syncModeButton.setIcon(syncLinuxIcon);
				syncModeButton.setEnabled(true);
				break;
			case 5:
				syncModeButton.setIcon(syncAixIcon);
				syncModeButton.setEnabled(true);
				break;
			case 10:
				syncModeButton.setIcon(syncOffIcon);
				syncModeButton.setEnabled(true);
				break;
		}
	}

	/**
	 * Copies the enabled state and icon from a button to the popup item with the same command, if
	 * there is one.
	 */
	private void syncMenuItem(JButton button) {
		JMenuItem menuItem = findMenuItem(popupMenu, button.getActionCommand());
		if (menuItem != null) {
			menuItem.setEnabled(button.isEnabled());
			menuItem.setIcon(button.getIcon());
		}
	}

	private void syncButtonItems() {
		syncMenuItem(cursorButton);
		syncMenuItem(syncModeButton);
		syncMenuItem(vmButton);
		syncMenuItem(settingsButton);
		syncMenuItem(cursorButton);
	}

	/**
	 * Works on any menu tree, whether the shared popup or a freshly built cursor or zoom menu, and
	 * marks only the items it finds there.
	 */
	private void updateMenuSelection(JComponent menu) {
		int currentCursor = settings.getCursorMode();

		JMenuItem menuItem = findMenuItem(menu, cursorCommands[currentCursor]);
		if (menuItem != null)
			menuItem.setSelected(true);

		// Only modes 1 to 5 have a radio item; for 0 or 10 the sync marks are left as they were.
		if (syncMode >= 1
				&& syncMode <= syncModeNames.length) {
			menuItem = findMenuItem(menu, syncModeNames[syncMode - 1]);
			if (menuItem != null)
				menuItem.setSelected(true);
		}

		// All zoom marks are cleared first, so only the saved level ends up checked, and only if
		// it is 25, 50, 75 or 100.
		JMenuItem menu100 = findMenuItem(menu, "Zoom100");
		if (menu100 != null) {
			menu100.setSelected(false);
		}

		JMenuItem menu75 = findMenuItem(menu, "Zoom75");
		if (menu75 != null) {
			menu75.setSelected(false);
		}

		JMenuItem menu50 = findMenuItem(menu, "Zoom50");
		if (menu50 != null) {
			menu50.setSelected(false);
		}

		JMenuItem menu25 = findMenuItem(menu, "Zoom25");
		if (menu25 != null) {
			menu25.setSelected(false);
		}

		JMenuItem menu11 = findMenuItem(menu, "Zoomfix");
		if (menu11 != null) {
			menu11.setSelected(false);
		}

		switch (settings.getZoomLevel()) {
			case 25:
				if (menu25 != null) {
					menu25.setSelected(true);
				}
				break;
			case 50:
				if (menu50 != null) {
					menu50.setSelected(true);
				}
				break;
			case 75:
				if (menu75 != null) {
					menu75.setSelected(true);
				}
				break;
			case 100:
				if (menu100 != null) {
					menu100.setSelected(true);
				}
				break;
		}

		// 1:1 is checked whenever the saved view is not scaled, independent of the level mark.
		if (!settings.isScaled() && menu11 != null)
			menu11.setSelected(true);

		// The Gray item is hidden while the device reports a nonzero grayState, the same condition
		// under which updateStatus() disables the Gray button.
		menuItem = findMenuItem(menu, "Gray");
		if (menuItem != null) {
			if (session.getDeviceStatus().grayState != 0) {
				menuItem.setVisible(false);
			}
			else {
				menuItem.setVisible(true);
			}
		}
	}

	/**
	 * Puts the same mute or on icon on the Sound popup item, if present, and on the speaker
	 * button.
	 */
	public void setSoundIcon(boolean mute) {
		ImageIcon icon;
		String tooltip = "Speaker";
		if (mute) {
			icon = speakerMuteIcon;
		}
		else {
			icon = speakerOnIcon;
		}

		JMenuItem menuItem = findMenuItem(popupMenu, "Sound");
		if (menuItem != null)
			menuItem.setIcon(icon);

		speakerButton.setToolTipText(tooltip);
		speakerButton.setIcon(icon);
	}

	/**
	 * Swaps the panel contents: the VideoToolBar is created on first use, built once and then
	 * shown. false switches back through the inherited showToolBar(), which is separate from this
	 * class's showToolbar().
	 */
	public void setPanelArrayActive(boolean active) {
		if (active) {
			if (videoToolBar == null)
				videoToolBar = new VideoToolBar(this, actionListener);

			if (!videoToolBar.isInitialized())
				videoToolBar.buildToolBar();

			showPanel(videoToolBar.getPanel());
		}
		else {
			showToolBar();
		}
	}

	public VideoToolBar getVideoToolBar() {
		return videoToolBar;
	}

	/**
	 * 0xff disables the button, and 0 to 2 pick cableIcons[length], so 1 shows t_line1.gif. Any
	 * other value re-enables the button and keeps its icon. Does nothing before initialize() has
	 * found the cable button.
	 */
	public void setCat5Length(int length) {
		if (cat5Button != null) {
			cat5Button.setEnabled(true);
			if (length == 0xff) {
				cat5Button.setEnabled(false);
			}
			else if ((length >= 0) && (length < 3))
				cat5Button.setIcon(cableIcons[length]);
		}
	}

	/**
	 * Returns 0 unless global function 2017 is supported and the saved cursor mode is 2. Otherwise
	 * it returns 1 when the effective sync mode is 2, and 2 for any other mode. The effective mode
	 * is syncMode, or savedSyncMode when syncMode is 0 and a mode was saved. Example: after
	 * applySyncMode(0) the saved mode is 2, so the result is 1.
	 */
	public int getPowerMode() {
		if (!AppContext.getInstance().getFunctions().isSupported(2017))
			return 0;

		if (AppContext.getInstance().getDockConfig().getCursorMode() != 2)
			return 0;

		int mode = syncMode;
		if (mode == 0 && savedSyncMode != -1) {
			mode = savedSyncMode;
		}

		if (mode != 2) {
			return 2;
		}
		return 1;
	}

	/**
	 * Stores the report for createPowerMenu() and the OPERATE_ commands, and enables the power
	 * button only when the report lists at least one outlet.
	 */
	void updateOutletInfo(OutletInfo info) {
		outletInfo = info;
		if (info.outletCount == 0) {
			ponButton.setEnabled(false);
		}
		else {
			ponButton.setEnabled(true);
		}
	}

	// adds the operations allowed for one outlet
	void addOutletItems(JMenu outletMenu, int outlet) {
		// Status bits are tested in this order and the first match wins: bit 0x01 clear gives an
		// inert notice, 0x20 an inert Pending item, 0x80 Off and Reboot items, and otherwise an On
		// item. Example: status 0xA1 shows Pending, while 0x81 offers OPERATE_OF and OPERATE_RT
		// with the outlet number appended.
		if (((outletInfo.outletStatus[outlet]) & 0x01) == 0) {
			outletMenu.add(new JMenuItem("Can not be operated from remote.", null));
		}
		else if (((outletInfo.outletStatus[outlet]) & 0x20) != 0) {
			outletMenu.add(new JMenuItem("Pending", null));
		}
		else if (((outletInfo.outletStatus[outlet]) & 0x80) != 0) {
			JMenuItem item1 = new JMenuItem("On=>Off", null);
			item1.setActionCommand("OPERATE_OF" + outlet);
			item1.addActionListener(itemListener);
			outletMenu.add(item1);
			item1 = new JMenuItem("On=>Reboot", null);
			item1.setActionCommand("OPERATE_RT" + outlet);
			item1.addActionListener(itemListener);
			outletMenu.add(item1);
		}
		else {
			JMenuItem item2 = new JMenuItem("Off=>On", null);
			item2.setActionCommand("OPERATE_ON" + outlet);
			item2.addActionListener(itemListener);
			outletMenu.add(item2);
		}
	}

	/**
	 * Adds one submenu per outlet, named by outletInfo.getOutletName(). Returns null when there is
	 * no report or the report lists no outlets.
	 */
	private JMenu createPowerMenu() {
		JMenu powerMenu = new JMenu();

		if (outletInfo == null)
			return null;

		int i;

		for (i = 0; i < outletInfo.outletCount; i++) {
			JMenu outletMenu = new JMenu(outletInfo.getOutletName(i));
			addOutletItems(outletMenu, i);
			powerMenu.add(outletMenu);
		}

		// Example: three outlets give three outlet submenus plus All, whose items send
		// OPERATE_ONA, OPERATE_OFA and OPERATE_RTA, which onAction() applies to outlet 0xFF.
		if (i > 1) // only for multi
		{
			JMenu allMenu = new JMenu("All");
			powerMenu.add(allMenu);
			JMenuItem item1 = new JMenuItem("On", null);
			item1.setActionCommand("OPERATE_ONA");
			item1.addActionListener(itemListener);
			allMenu.add(item1);
			JMenuItem item2 = new JMenuItem("Off", null);
			item2.setActionCommand("OPERATE_OFA");
			item2.addActionListener(itemListener);
			allMenu.add(item2);
			JMenuItem item3 = new JMenuItem("Reboot", null);
			item3.setActionCommand("OPERATE_RTA");
			item3.addActionListener(itemListener);
			allMenu.add(item3);
		}

		if (powerMenu.getMenuComponentCount() == 0)
			return null;

		return powerMenu;
	}

	/**
	 * Only ever disables; passing false leaves the button as it is, and updateStatus() re-enables
	 * it whenever vmSupport is nonzero.
	 */
	void setVmDisabled(boolean bDisabled) {
		if (bDisabled)
			vmButton.setEnabled(false);
	}

}
