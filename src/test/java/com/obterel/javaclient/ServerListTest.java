/*
 * Drives the connect frame as the program opens it with given launch arguments, connecting to a
 * Device either directly or through a redirector. The redirector is either the embedded one or a
 * RedirectorService started by the test. A test selects the single server-list row or types an
 * address, presses Login, and waits for lines in the frame's log read through logOf. It also
 * checks the device's or service's log and the activeId and relays that RedirectorManager exposes.
 * Login and disconnect are one button, so every press is a click on loginButton. tearDown stops
 * the session and any device or service that a test started.
 */
package com.obterel.javaclient;

import static com.obterel.javaclient.ConnectScreenTest.logOf;
import static com.obterel.javaclient.TestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import standin.Device;
import standin.RedirectorService;

/** J3: the server list, local devices through the embedded or the attached redirector. */
public class ServerListTest {
    /**
     * A test sets only the fields it uses, and tearDown skips those left null.
     */
    Device device;
    RedirectorService service;
    ServerConnectFrame frame;

    @After
    public void tearDown() throws Exception {
        // frame is null when a test fails before open runs, so there is no session to stop.
        if (frame != null)
            onEdt(() -> {
                frame.stopSession();
                return null;
            });
        closeWindows();
        if (device != null)
            device.stop();
        if (service != null)
            service.stop();
    }

    /** The connect screen as the program opens it, with these launch arguments. */
    void open(String... args) throws Exception {
        // freshContext takes the launch arguments, and the frame is built, set up and shown on the
        // EDT.
        freshContext(args);
        frame = onEdt(() -> {
            ServerConnectFrame f = new ServerConnectFrame();
            f.setupWindow();
            f.setVisible(true);
            return f;
        });
    }

    /** Presses Login as the user does and answers the login prompt as admin. */
    void pressLogin() {
        // The answer to the login prompt is prepared before the click that raises the prompt.
        answerLogin("admin", "secret");
        pressDisconnect();
    }

    void pressDisconnect() {
        // invokeLater returns before the click runs, so callers wait on the log or the device
        // instead.
        SwingUtilities.invokeLater(() -> frame.loginButton.doClick());
    }

    boolean logged(String line) throws Exception {
        // Polls for up to 15 s until the frame's log contains the line anywhere.
        return waitUntil(() -> logOf(frame).contains(line), 15000);
    }

    JTable selectFirstRow() throws Exception {
        JTable table = find(frame.getContentPane(), JTable.class);
        // The row count is read on the EDT in each poll; exactly one row must appear before it is
        // selected.
        assertTrue(waitUntil(() -> onEdt(() -> table.getRowCount() == 1), 15000));
        onEdt(() -> {
            table.setRowSelectionInterval(0, 0);
            return null;
        });
        return table;
    }

    @Test
    public void networkRowFillsTheAddressAndConnects() throws Exception {
        device = startDevice();
        // An empty redirector.devices setting leaves only the servers entry, whose name localhost
        // goes into the address box and whose address fills the row.
        open("servers=localhost@127.0.0.1", "redirector.devices=", "port=" + device.getPort());
        JTable table = selectFirstRow();
        assertEquals("127.0.0.1", table.getValueAt(0, 1));
        assertEquals("Network", table.getValueAt(0, 2));
        assertEquals("localhost", onEdt(() -> frame.addressBox.getEditor().getItem()));
        pressLogin();
        // The device logs a plain login as admin.
        assertNotNull(device.waitFor("login admin plain", 15000));
        assertTrue(logged("Server is ready."));
    }

    @Test
    public void embeddedRedirectorConnectsAndIsReleasedWhenTheDeviceIsGone() throws Exception {
        device = startDevice();
        open("servers=", "redirector.devices=7=USB Mass Storage 7@127.0.0.1:" + device.getPort());
        selectFirstRow();
        pressLogin();
        assertNotNull(device.waitFor("login admin plain", 15000));
        assertTrue(logged("Server is ready."));
        // Device id 7 from redirector.devices becomes the redirector's active id while connected.
        assertEquals(7, RedirectorManager.getInstance().activeId);
        pressDisconnect();
        assertTrue(logged("Link closed by user."));

        // With the device stopped, the connection fails, and the redirector releases the id and
        // all its relays.
        device.stop();
        pressLogin();
        assertTrue(logged("Cannot connect to server!"));
        assertEquals(-1, RedirectorManager.getInstance().activeId);
        assertTrue(RedirectorManager.getInstance().relays.isEmpty());

        // a network host connected after the local device is saved to the recent hosts
        device = startDevice();
        onEdt(() -> {
            frame.addressBox.getEditor().setItem("127.0.0.1");
            frame.portField.setText(String.valueOf(device.getPort()));
            return null;
        });
        pressLogin();
        // endsWith is used because the log already contains an earlier Server is ready. line from
        // the first login.
        assertTrue(waitUntil(() -> logOf(frame).endsWith("Server is ready.\n"), 15000));
        assertTrue(frame.recentHosts.contains("127.0.0.1"));
    }

    @Test
    public void droppedLinkClosesTheViewAndDisconnects() throws Exception {
        device = startDevice();
        int port = device.getPort();
        open("servers=", "redirector.devices=7=USB Mass Storage 7@127.0.0.1:" + port);
        selectFirstRow();
        pressLogin();
        assertTrue(logged("Server is ready."));
        // The frame's default button opens the view, which makes the device start video.
        onEdt(() -> { ((JButton) frame.getRootPane().getDefaultButton()).doClick(); return null; });
        assertNotNull(device.waitFor("start video", 15000));
        MainWindow view = ClientManager.getCurrentSession().getMainWindow();

        device.stop();
        // A dropped link is logged as a network disconnect, not as a user close, and it closes the
        // view, resets the button to Connect and releases the redirector.
        assertTrue(logged("Network disconnect."));
        assertTrue(waitUntil(() -> !view.isDisplayable(), 5000));
        assertEquals("Connect", frame.loginButton.getText());
        assertEquals(-1, RedirectorManager.getInstance().activeId);
        assertFalse(logOf(frame).contains("Link closed by user."));

        // The device is restarted on the same port, so the redirector entry given at launch
        // reaches it again.
        device = new Device(port, "admin:secret:1+2");
        device.start();
        pressLogin();
        assertTrue(waitUntil(() -> logOf(frame).endsWith("Server is ready.\n"), 15000));
        assertEquals("Disconnect", frame.loginButton.getText());
    }

    @Test
    public void attachedRedirectorForADeviceThatAppearsWhileConnecting() throws Exception {
        device = startDevice();
        // A free port is taken for the service, but nothing listens on it until after Login has
        // been pressed.
        int port = Dialogs.allocatePort();
        open("servers=", "redirector.embedded=false", "redirector.service=127.0.0.1:" + port);
        onEdt(() -> {
            frame.addressBox.getEditor().setItem("USB Mass Storage 2");
            return null;
        });
        // The service and its device come up only after Login is pressed: connecting waits for them.
        pressLogin();
        service = new RedirectorService(port, "2=USB Mass Storage 2@127.0.0.1:" + device.getPort());
        service.start();
        assertNotNull(device.waitFor("login admin plain", 15000));
        assertTrue(logged("Server is ready."));
        // The service log is copied before streaming, and the attach of device 2 must report a
        // result beginning with a digit from 1 to 9.
        assertTrue(new ArrayList<String>(service.log).stream().anyMatch(l -> l.matches("ATTACH 2 -> [1-9].*")));
        pressDisconnect();
        assertTrue(logged("Link closed by user."));

        device.stop();
        pressLogin();
        assertTrue(logged("Cannot connect to server!"));
        // After the failed connect, the service logs device 2's detach as OK, and the active id is
        // reset to -1.
        assertTrue(waitUntil(() -> service.log.contains("DETACH 2 -> OK"), 15000));
        assertEquals(-1, RedirectorManager.getInstance().activeId);
    }
}
