/*
 * Exercises the session toolbar against a device started for each test. It covers docking,
 * floating and collapsing, the right-click menu, commands that reach the device or change local
 * settings, the panel array video toolbar, saved button flags, item visibility, sync and power
 * modes, and outlet states. setUp opens a DeviceLink, wraps it in a ClientSession and waits for
 * the first status, and tearDown closes the session on the EDT before stopping the device. The
 * mouse, command and menu helpers call the toolbar's own listener and build methods on the EDT
 * instead of sending real input. Results that arrive from the device are awaited with waitUntil,
 * and local results are asserted at once.
 */
package com.obterel.javaclient;

import static com.obterel.javaclient.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Device;

/** J8 docking, J9 commands, J10 panel array toolbar, and the rules they rest on. */
public class ControlPanelTest {
    /**
     * Each test gets a new device, session and toolbar from setUp, so no state carries over
     * between tests.
     */
    Device device;
    ClientSession session;
    ControlToolbar toolbar;

    @Before
    public void setUp() throws Exception {
        // The snapshot directory is the system temp directory because commands() counts the
        // snapshot- files there before and after a Snapshot.
        freshContext("snapshot.dir=" + System.getProperty("java.io.tmpdir"));
        device = startDevice();
        DeviceLink link = new DeviceLink();
        // A session is built on the link only after open has returned 0 for these credentials.
        assertEquals(0, link.open("127.0.0.1", device.getPort(), false, "admin", "secret"));
        session = new ClientSession(link, "127.0.0.1", false);
        session.open();
        toolbar = session.getToolbar();
        // Outlet info and a mode label containing 640 mean the device's first status has been
        // applied, so the tests below read a filled toolbar rather than its empty starting state.
        assertTrue(waitUntil(() -> toolbar.outletInfo != null && toolbar.modeLabel.getText().contains("640"), 10000));
    }

    @After
    public void tearDown() throws Exception {
        // The session is closed on the EDT because closing disposes Swing windows; the device is
        // stopped last so the close can still reach it.
        onEdt(() -> { session.close(); return null; });
        closeWindows();
        device.stop();
    }

    /**
     * Builds a synthetic event whose source is the toolbar and hands it straight to the matching
     * listener method. The fourth constructor argument is the modifiers, so drags pass
     * BUTTON1_DOWN_MASK there and other events pass 0. Any id other than pressed, dragged or
     * released goes to mouseClicked.
     */
    void mouse(int id, int x, int y, int button) throws Exception {
        onEdt(() -> {
            MouseEvent e = new MouseEvent(toolbar, id, 0, button, x, y, 1, false);
            if (id == MouseEvent.MOUSE_PRESSED)
                toolbar.mousePressed(e);
            else if (id == MouseEvent.MOUSE_DRAGGED)
                toolbar.mouseDragged(e);
            else if (id == MouseEvent.MOUSE_RELEASED)
                toolbar.mouseReleased(e);
            else
                toolbar.mouseClicked(e);
            return null;
        });
    }

    @Test
    public void docking() throws Exception {
        // unpinned, the docked panel hides itself; the mouse near the top edge reveals it
        assertTrue(waitUntil(() -> !toolbar.isVisible(), 5000));
        // An x value 5 pixels inside topArea with y 2 stands for the pointer at the top edge of
        // the window.
        onEdt(() -> { toolbar.revealIfInside(toolbar.topArea.x + 5, 2); return null; });
        assertTrue(toolbar.isVisible());
        onEdt(() -> { toolbar.pinButton.doClick(); return null; });
        assertTrue(toolbar.pinned);
        // Unpinned, the panel hid on its own within the first wait; after 2.5 s pinned it is still
        // visible, so pinning holds it open.
        Thread.sleep(2500);
        assertTrue(toolbar.isVisible());

        // a drag floats it; near the bottom edge the overlay shows the snap area; release docks it
        mouse(MouseEvent.MOUSE_PRESSED, 5, 5, 0);
        // Event coordinates are relative to the toolbar, so a press at (5, 5) followed by a drag
        // 200 pixels down pulls it out of its dock and into the Floating state.
        mouse(MouseEvent.MOUSE_DRAGGED, 5, 200, InputEvent.BUTTON1_DOWN_MASK);
        assertEquals(DockPanel.Floating, toolbar.getDockState());
        MainWindow window = session.getMainWindow();
        // While the panel floats away from every edge, the snap overlay stays hidden.
        assertFalse(window.overlay.isVisible());
        Rectangle bottom = toolbar.bottomArea;
        // Subtracting the toolbar's own y turns bottomArea into toolbar coordinates. For example,
        // with the toolbar at y 200 and bottom.y at 700, the drag goes to y 505, which is 5 pixels
        // inside the bottom snap area.
        mouse(MouseEvent.MOUSE_DRAGGED, 5, bottom.y - toolbar.getY() + 5, InputEvent.BUTTON1_DOWN_MASK);
        assertTrue(window.overlay.isVisible());
        assertEquals(bottom, window.overlay.getBounds());
        // The release happens at (5, 5), yet the panel docks at the bottom, so the dock follows
        // the area the overlay showed during the drag.
        mouse(MouseEvent.MOUSE_RELEASED, 5, 5, 0);
        assertEquals(DockPanel.Bottom, toolbar.getDockState());
        // When docked, the panel sits at the top-left corner of the snap area.
        assertEquals(bottom.getLocation(), toolbar.getLocation());

        // dragged to float mid-window, a pinned panel stays open; unpinned, it collapses to its
        // icon once the mouse has left it; the mouse entering restores it
        mouse(MouseEvent.MOUSE_PRESSED, 5, 5, 0);
        // A drag 200 pixels up from the bottom dock leaves the panel floating in mid-window.
        mouse(MouseEvent.MOUSE_DRAGGED, 5, -200, InputEvent.BUTTON1_DOWN_MASK);
        mouse(MouseEvent.MOUSE_RELEASED, 5, 5, 0);
        assertEquals(DockPanel.Floating, toolbar.getDockState());
        // The exit event at (-1, -1) lies outside the panel; the same event is reused for both
        // exits below.
        MouseEvent exited = new MouseEvent(toolbar, MouseEvent.MOUSE_EXITED, 0, 0, -1, -1, 0, false);
        onEdt(() -> { toolbar.mouseExited(exited); return null; });
        // The panel is still pinned from the click above, so even after 2.5 s outside it, it has
        // not collapsed.
        Thread.sleep(2500);
        assertFalse(toolbar.collapsed);
        // This click toggles the pin off again, and the exit that follows starts the collapse.
        onEdt(() -> { toolbar.pinButton.doClick(); toolbar.mouseExited(exited); return null; });
        assertTrue(waitUntil(() -> toolbar.collapsed, 5000));
        // A collapsed panel stays visible as its icon rather than hiding the way the docked panel
        // does.
        assertTrue(toolbar.isVisible());
        onEdt(() -> { toolbar.mouseEntered(new MouseEvent(toolbar, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false)); return null; });
        assertFalse(toolbar.collapsed);

        // right-click: the menu mirrors the buttons
        onEdt(() -> { toolbar.onRightClick(new MouseEvent(toolbar, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON3_MASK, 5, 5, 1, true)); return null; });
        // cursor2 and TB_Next are the same strings that commands() sends to onAction, so the popup
        // is checked against entries that also exist as buttons.
        assertNotNull(toolbar.findMenuItem(toolbar.popupMenu, "Settings"));
        assertNotNull(toolbar.findMenuItem(toolbar.popupMenu, "cursor2"));
        assertNotNull(toolbar.findMenuItem(toolbar.popupMenu, "TB_Next"));
        onEdt(() -> { toolbar.popupMenu.setVisible(false); return null; });

        // extra info wider than the buttons leave: its label takes the text's own width
        String extra = "View only. ".repeat(20);
        // Twenty repetitions make 220 characters, which is far wider than the room the buttons
        // leave.
        onEdt(() -> { toolbar.setExtraInfo(extra); return null; });
        // The preferred width equals the text width measured with the toolbar's own fontMetrics,
        // truncated to an int.
        assertEquals((int) toolbar.fontMetrics.getStringBounds(extra, null).getWidth(),
                toolbar.extraLabel.getPreferredSize().width);
    }

    /**
     * Sends the command string as an ActionEvent to onAction on the EDT, the same path a button or
     * menu click takes.
     */
    void command(String command) throws Exception {
        onEdt(() -> { toolbar.onAction(new ActionEvent(toolbar, ActionEvent.ACTION_PERFORMED, command)); return null; });
    }

    /** Confirms the next question from a thread of its own. */
    static void confirm() {
        // Starts before the command is sent, so it can answer the question that appears while the
        // command is being handled. It polls for up to 5 s for a showing dialog and then clicks
        // that dialog's button on the EDT. Exceptions end the thread without reaching the test.
        new Thread(() -> {
            try {
                waitUntil(() -> confirmButton() != null, 5000);
                SwingUtilities.invokeAndWait(() -> confirmButton().doClick());
            } catch (Exception e) {
            }
        }).start();
    }

    /**
     * Scans every window for the first showing JDialog and returns the first JButton that find
     * gives for it. It returns null while no dialog is showing.
     */
    static JButton confirmButton() {
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof javax.swing.JDialog && w.isShowing())
                return find((java.awt.Container) w, JButton.class);
        return null;
    }

    @Test
    public void commands() throws Exception {
        // device commands
        for (String c : new String[] { "CADCmd", "TB_Next", "AUTO_SYNC", "MessageCenter" }) {
            // Each of these commands must reach the device and be logged there as command plus its
            // name within 5 s.
            command(c);
            assertNotNull(c, device.waitFor("command " + c, 5000));
        }
        command("Gray");
        // Gray is applied only after the device reports grayState 1, and in that state
        // toolbarItems[8] is disabled.
        assertTrue(waitUntil(() -> session.getDeviceStatus().grayState == 1 && !toolbar.toolbarItems[8].button.isEnabled(), 5000));
        command("TB_Cat5");
        // TB_Cat5 changes the icon of portItems[6] to cableIcons[1]; the comparison is by
        // identity.
        assertTrue(waitUntil(() -> toolbar.portItems[6].button.getIcon() == toolbar.cableIcons[1], 5000));
        command("AutomaticMac2");
        // AutomaticMac2 both sends SendMouseSyncMode 3 to the device and stores sync mode 3 in the
        // dock config.
        assertNotNull(device.waitFor("command SendMouseSyncMode 3", 5000));
        assertEquals(3, AppContext.getInstance().getDockConfig().getSyncMode());

        // local commands
        command("Zoom50");
        // Zoom50 restarts video at zoom 50, with quality 75.
        assertNotNull(device.waitFor("start video quality=75 zoom=50", 5000));
        command("cursor2");
        // cursor2 sets a crosshair cursor on the canvas and saves cursor mode 1.
        assertEquals(Cursor.CROSSHAIR_CURSOR, session.getCanvas().getCursor().getType());
        assertEquals(1, AppContext.getInstance().getDockConfig().getCursorMode());
        command("scale");
        assertTrue(AppContext.getInstance().getDockConfig().isScaled());
        // Zoomfix clears the scaling that scale turned on just before.
        command("Zoomfix");
        assertFalse(AppContext.getInstance().getDockConfig().isScaled());
        File dir = new File(System.getProperty("java.io.tmpdir"));
        // The snapshot files are counted before and after, so files already in the temp directory
        // do not affect the result.
        int before = dir.list((d, n) -> n.startsWith("snapshot-")).length;
        command("Snapshot");
        assertEquals(before + 1, dir.list((d, n) -> n.startsWith("snapshot-")).length);

        // outlets: confirm, command 12, the device's new state in the menu
        JMenuItem off = toolbar.findMenuItem(menu().getPopupMenu(), "OPERATE_OF0");
        // Before the command, the PON menu offers OPERATE_OF0.
        assertNotNull(off);
        // confirm runs first because this outlet command asks a question before it sends anything.
        confirm();
        command("OPERATE_OF0");
        // The device logs the outlet change as outlet 0 0.
        assertNotNull(device.waitFor("outlet 0 0", 5000));
        // After the device reports the outlet's new state, the rebuilt menu offers OPERATE_ON0 in
        // place of OPERATE_OF0.
        assertTrue(waitUntil(() -> toolbar.findMenuItem(menu().getPopupMenu(), "OPERATE_ON0") != null, 5000));

        command("Exit");
        // After Exit, the main window is disposed and no longer displayable.
        assertFalse(session.getMainWindow().isDisplayable());
    }

    /**
     * Rebuilds the context menu on the EDT so it reflects the current outlet info, then returns
     * the submenu whose text is PON, or null if there is none.
     */
    JMenu menu() throws Exception {
        return onEdt(() -> {
            toolbar.buildContextMenu();
            for (Component c : toolbar.popupMenu.getComponents())
                if (c instanceof JMenu && "PON".equals(((JMenu) c).getText()))
                    return (JMenu) c;
            return null;
        });
    }

    @Test
    public void panelArrayToolbar() throws Exception {
        // TB_Array switches the toolbar to showing the panel array and its VideoToolBar.
        command("TB_Array");
        VideoToolBar bar = toolbar.getVideoToolBar();
        assertTrue(toolbar.showingPanel);
        // Pausing swaps the tooltip to Resume and stops the device's video; the second click below
        // swaps it back to Pause.
        onEdt(() -> { bar.pauseButton.doClick(); return null; });
        assertEquals("Resume", bar.pauseButton.getToolTipText());
        assertNotNull(device.waitFor("stop video", 5000));
        onEdt(() -> { bar.pauseButton.doClick(); return null; });
        assertEquals("Pause", bar.pauseButton.getToolTipText());
        onEdt(() -> { bar.skipAheadButton.doClick(); return null; });
        // Skip ahead reaches the device as the TVSkipNext command.
        assertNotNull(device.waitFor("command TVSkipNext", 5000));
        onEdt(() -> { bar.exitButton.doClick(); return null; });
        // The exit button leaves the panel array view.
        assertFalse(toolbar.showingPanel);
    }

    @Test
    public void buttonFlagsAndVisibility() throws Exception {
        // the saved flags choose the buttons, and getButtonFlags gives them back
        byte[] flags = AppContext.getInstance().getDockConfig().getButtonFlags();
        // Setting flag 5 to 0 and refreshing takes toolbarItems[5]'s button out of the toolbar, so
        // its parent becomes null.
        flags[5] = 0;
        AppContext.getInstance().getDockConfig().setButtonFlags(flags);
        onEdt(() -> { toolbar.refresh(); return null; });
        assertEquals(null, toolbar.toolbarItems[5].button.getParent());
        // getButtonFlags rebuilds from the toolbar the same flags that were saved.
        assertArrayEquals(flags, toolbar.getButtonFlags());
        onEdt(() -> { toolbar.dropPanel(); return null; });
        // dropPanel writes the toolbar's flags back into the dock config unchanged.
        assertArrayEquals(flags, AppContext.getInstance().getDockConfig().getButtonFlags());

        // the device's functions decide what may show
        assertTrue(toolbar.isItemVisible(toolbar.toolbarItems[5]));
        // Visibility is worked out from the device's functions each time isItemVisible is called,
        // so removing these entries hides items 5 and 24 without a refresh.
        AppContext.getInstance().getFunctions().ids.remove(4);
        AppContext.getInstance().getFunctions().ids.remove(2010);
        assertFalse(toolbar.isItemVisible(toolbar.toolbarItems[5]));
        assertFalse(toolbar.isItemVisible(toolbar.toolbarItems[24]));

        // sync mode toggling and the power mode it gives
        onEdt(() -> {
            toolbar.applySyncMode(3);
            toolbar.onAction(new ActionEvent(toolbar, 0, "AdjMouse"));
            return null;
        });
        // Starting from sync mode 3, AdjMouse leaves the toolbar at sync mode 2.
        assertEquals(2, toolbar.getSyncMode());
        AppContext.getInstance().getDockConfig().setCursorMode(2);
        // With sync mode 2 and cursor mode 2, the power mode is 1; it stays 1 at sync 0, becomes 2
        // at sync 1, and drops to 0 once the cursor mode is 0.
        assertEquals(1, toolbar.getPowerMode());
        onEdt(() -> { toolbar.applySyncMode(0); return null; });
        assertEquals(1, toolbar.getPowerMode());
        onEdt(() -> { toolbar.applySyncMode(1); return null; });
        assertEquals(2, toolbar.getPowerMode());
        AppContext.getInstance().getDockConfig().setCursorMode(0);
        assertEquals(0, toolbar.getPowerMode());

        // outlet states: remote-off, pending, on, off
        OutletInfo info = new OutletInfo();
        // Four outlets are given, with one status value each for the four states named above.
        info.outletCount = 4;
        info.outletStatus = new int[] { 0x00, 0x21, 0x81, 0x01 };
        // updateOutletInfo runs on the EDT, and menu() rebuilds the popup from the new info.
        onEdt(() -> { toolbar.updateOutletInfo(info); return null; });
        JMenu power = menu();
        String[] first = new String[4];
        for (int i = 0; i < 4; i++)
            first[i] = ((JMenu) power.getMenuComponent(i)).getItem(0).getText();
        // The first entry of each outlet's submenu shows that outlet's state, or the switch it
        // offers, in the same order as the status values.
        assertArrayEquals(new String[] { "Can not be operated from remote.", "Pending", "On=>Off", "Off=>On" }, first);
        // After the four outlet submenus, the fifth entry is the All submenu.
        assertEquals("All", ((JMenu) power.getMenuComponent(4)).getText());
    }
}
