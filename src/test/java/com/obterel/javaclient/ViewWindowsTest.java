/*
 * Drives the video settings window and the main window's menu against a device on a free loopback
 * port. The tests check three things: settings changes reach the device as new start-video frames
 * and are read back after AppContext is initialized again; Cancel and closing the window undo
 * changes while Apply and OK keep them; and menu items send commands that the device logs. Each
 * test gets its own context from TestSupport.freshContext. Swing calls go through onEdt, while
 * device.waitFor blocks the test thread on the device's log.
 */
package com.obterel.javaclient;

import static com.obterel.javaclient.TestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JSlider;

import org.junit.After;
import org.junit.Test;

import standin.Device;

/** The video settings window (J14) and the remote view window's own controls (J15). */
public class ViewWindowsTest {
    Device device;
    ClientSession session;

    @After
    public void tearDown() throws Exception {
        // Only tests that call openSession have a session and a device, so the settings-only test
        // leaves both null and each step is guarded; the session is closed on the Swing thread
        // before the device stops.
        if (session != null)
            onEdt(() -> { session.close(); return null; });
        if (device != null)
            device.stop();
        TestSupport.closeWindows();
    }

    void openSession() throws Exception {
        // freshContext points user.home at a new temporary folder, so settings saved here stay out
        // of other tests and the real home.
        TestSupport.freshContext();
        // Port 0 lets the system pick a free port, and getPort reads back the one actually bound.
        device = TestSupport.startDevice();
        DeviceLink link = new DeviceLink();
        // open gives 0 for a successful login, and admin/secret is one of the two accounts
        // startDevice creates.
        assertEquals(0, link.open("127.0.0.1", device.getPort(), false, "admin", "secret"));
        session = new ClientSession(link, "127.0.0.1", false);
        session.open();
        // The device logs a line starting "start video" when it receives a start-video frame, so
        // this waits until the session has asked for the stream.
        assertNotNull(device.waitFor("start video", 10000));
    }

    /** The button or menu item with this text under root, menus included. */
    static AbstractButton button(Container root, String text) {
        // A JMenu keeps its items in its popup menu, not among its components, so
        // getMenuComponents is needed to reach entries such as "Video Settings" from the menu bar.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                return (AbstractButton) c;
            // Depth first: a match inside an earlier child wins over any later sibling.
            if (c instanceof Container && button((Container) c, text) != null)
                return button((Container) c, text);
        }
        return null;
    }

    static void release(JSlider slider) {
        // A release at (5, 5), one click, left button, sent after setValue so the slider's
        // listeners see the end of a drag.
        slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false,
                MouseEvent.BUTTON1));
    }

    @Test
    public void videoSettingsReachTheDeviceAndSurviveRestart() throws Exception {
        openSession();
        SettingsWindow w = onEdt(() -> {
            button(session.getMainWindow().getJMenuBar(), "Video Settings").doClick();
            return AppContext.getInstance().getSettingsView();
        });
        assertTrue(w.isVisible());
        onEdt(() -> {
            w.quality.setValue(40);
            release(w.quality);
            return null;
        });
        // Text field, configuration and device all follow the slider as soon as it is released,
        // without Apply.
        assertEquals("40", w.qualityText.getText());
        assertEquals(40, AppContext.getInstance().getDockConfig().getVideoQuality());
        // waitFor matches by prefix, so the mode field that the device appends after zoom is
        // ignored.
        assertNotNull(device.waitFor("start video quality=40 zoom=100", 10000));
        onEdt(() -> {
            // zoom[2] turns into zoom=50 in the next start-video frame and the box into option=1;
            // detection 5 and custom 0 are values no one changed.
            w.zoom[2].doClick();
            w.videoOption.doClick();
            button(w, "Apply").doClick();
            return null;
        });
        assertNotNull(device.waitFor("start video quality=40 zoom=50 detection=5 custom=0 option=1", 10000));
        // Initializing again reloads from the temporary home, so the values asserted next must
        // have been saved, not only held in memory.
        AppContext.initialize();
        assertEquals(40, AppContext.getInstance().getDockConfig().getVideoQuality());
        assertEquals(50, AppContext.getInstance().getDockConfig().getZoomLevel());
    }

    @Test
    public void cancelAndClosingRestoreWhatApplyAndOkKeep() throws Exception {
        DockConfig config = TestSupport.freshContext().getDockConfig();
        // Skip mode 1 is set first so the test can watch autoSkip change it to 4 and Cancel put it
        // back.
        Messages.getInstance().setSkipMode(1);
        SettingsWindow w = onEdt(() -> {
            AppContext.getInstance().getSettingsView().setVisible(true);
            return AppContext.getInstance().getSettingsView();
        });
        onEdt(() -> {
            w.videoOption.doClick();
            w.cursor[1].doClick();
            w.autoSkip.doClick();
            return null;
        });
        // The box changes the configuration at once, before Cancel or OK, which is what Cancel
        // must then undo.
        assertTrue(config.isVideoOptionEnabled());
        assertEquals(4, Messages.getInstance().getSkipMode());
        onEdt(() -> { button(w, "Cancel").doClick(); return null; });
        // Cancel hides the window, unticks the box and restores video option off and cursor mode
        // 0.
        assertFalse(w.isVisible() || w.videoOption.isSelected() || config.isVideoOptionEnabled());
        assertEquals(0, config.getCursorMode());
        assertEquals(1, Messages.getInstance().getSkipMode());

        onEdt(() -> {
            w.setVisible(true);
            w.detection.setValue(8);
            return null;
        });
        // Moving the detection slider without a release leaves the configuration at 5 until OK
        // copies the 8 across.
        assertEquals(5, config.getDetectionLevel());
        onEdt(() -> { button(w, "OK").doClick(); return null; });
        assertEquals(8, config.getDetectionLevel());

        onEdt(() -> {
            w.setVisible(true);
            w.quality.setValue(30);
            release(w.quality);
            return null;
        });
        assertEquals(30, config.getVideoQuality());
        // WINDOW_CLOSING is dispatched as the close button would send it; quality goes back to 75
        // while the 8 kept by OK stays.
        onEdt(() -> { w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)); return null; });
        assertEquals(75, config.getVideoQuality());
        assertEquals(8, config.getDetectionLevel());
        assertFalse(w.isVisible());
    }

    @Test
    public void remoteViewMenuRunsCommandsAndShowsTheComment() throws Exception {
        openSession();
        MainWindow window = session.getMainWindow();
        // The label and the skip item are filled from the device's status report, which arrives
        // asynchronously, hence the polling.
        assertTrue(TestSupport.waitUntil(() -> "Rack 4, left".equals(window.commentLabel.getText()), 10000));
        assertTrue(TestSupport.waitUntil(() -> window.skipItem.isSelected(), 5000));
        onEdt(() -> {
            // Auto skip, ticked at this point, is turned off, which the device logs as
            // SendSkipMode 1; Next port makes it log port 2.
            button(window.getJMenuBar(), "Auto skip").doClick();
            button(window.getJMenuBar(), "Next port").doClick();
            button(window.getJMenuBar(), "Scaled view").doClick();
            return null;
        });
        assertNotNull(device.waitFor("command SendSkipMode 1", 10000));
        assertNotNull(device.waitFor("port 2", 10000));
        // The pause lets the change settle before checking that the menu item and the settings
        // window's box both show auto skip off.
        Thread.sleep(500);
        assertFalse(window.skipItem.isSelected() || AppContext.getInstance().getSettingsView().autoSkip.isSelected());
        assertTrue(AppContext.getInstance().getDockConfig().isScaled());
    }
}
