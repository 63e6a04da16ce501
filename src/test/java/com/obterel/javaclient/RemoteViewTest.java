package com.obterel.javaclient;

import static com.obterel.javaclient.TestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import standin.Device;

/** J6 remote video and J7 remote status, through a session against the stand-in device. */
public class RemoteViewTest {
    Device device;
    ClientSession session;

    @After
    public void tearDown() throws Exception {
        if (session != null)
            onEdt(() -> { session.close(); return null; });
        closeWindows();
        if (device != null)
            device.stop();
    }

    ClientSession openSession(DeviceLink link) throws Exception {
        session = new ClientSession(link, "127.0.0.1", false);
        session.open();
        return session;
    }

    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    boolean showsWhatTheDeviceSent() {
        BufferedImage expected = device.getClientView();
        BufferedImage shown = session.getDisplay().getImage(0);
        return expected != null && shown.getWidth() == expected.getWidth()
                && Arrays.equals(pixels(expected), pixels(shown));
    }

    @Test
    public void remoteVideoFollowsTheDevice() throws Exception {
        // the legacy decoder first: feature 2019 switches every later handler to the stream one
        for (String features : new String[] { "features=", "features=2019" }) {
            freshContext(features);
            device = startDevice();
            DeviceLink link = new DeviceLink();
            assertEquals(0, link.open("127.0.0.1", device.getPort(), false, "admin", "secret"));
            openSession(link);
            assertTrue(waitUntil(this::showsWhatTheDeviceSent, 10000));
            int[] first = pixels(session.getDisplay().getImage(0));
            Thread.sleep(1200);
            assertTrue(waitUntil(() -> showsWhatTheDeviceSent()
                    && !Arrays.equals(first, pixels(session.getDisplay().getImage(0))), 10000));
            onEdt(() -> { session.close(); return null; });
            assertNotNull(device.waitFor("stop video", 5000));
            session = null;
            device.stop();
        }
        device = null;
    }

    @Test
    public void remoteStatusShows() throws Exception {
        freshContext();
        device = startDevice();
        DeviceLink link = new DeviceLink();
        assertEquals(0, link.open("127.0.0.1", device.getPort(), false, "admin", "secret"));
        openSession(link);
        MainWindow window = session.getMainWindow();
        assertTrue(waitUntil(() -> window.getTitle().equals("Remote View: [01-01] Server 1"), 10000));
        assertTrue(waitUntil(() -> "Rack 4, left".equals(window.comment), 5000));
        ControlToolbar toolbar = session.getToolbar();
        JButtonTooltip numLock = () -> toolbar.toolbarItems[21].button.getToolTipText();
        assertTrue(waitUntil(() -> "NumLock On".equals(numLock.get()) && "1".equals(toolbar.userCountLabel.getText()), 5000));
        assertEquals("640 x 480 @ 60Hz", toolbar.modeLabel.getText());
        onEdt(() -> { toolbar.toolbarItems[21].button.doClick(); return null; });
        assertTrue(waitUntil(() -> "NumLock Off".equals(numLock.get()), 5000));
        onEdt(() -> { toolbar.portItems[2].button.doClick(); return null; });
        assertTrue(waitUntil(() -> window.getTitle().equals("Remote View: [01-02] Server 2"), 5000));
    }

    interface JButtonTooltip {
        String get();
    }

    /** A session whose device is this test: messages written to it, packets recorded. */
    PipedOutputStream toClient;
    ByteArrayOutputStream fromClient = new ByteArrayOutputStream();

    ClientSession pipedSession() throws Exception {
        freshContext();
        DeviceLink link = new DeviceLink();
        toClient = new PipedOutputStream();
        link.in = new DataInputStream(new PipedInputStream(toClient, 65536));
        link.out = fromClient;
        return openSession(link);
    }

    static byte[] message(int kind, int length, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(length);
        out.write((kind << 4) | ((length >> 8) & 3));
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    static byte[] mode(int width, int height, int rate, byte[] entries) {
        byte[] m = new byte[16 + entries.length];
        m[0] = (byte) width;
        m[1] = (byte) (width >> 8);
        m[2] = (byte) height;
        m[3] = (byte) (height >> 8);
        m[8] = (byte) rate;
        m[9] = 1;
        System.arraycopy(entries, 0, m, 16, entries.length);
        return message(6, 6 + entries.length, m);
    }

    String sent() {
        synchronized (fromClient) {
            return new String(fromClient.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void modeStatusAndVideoPackets() throws Exception {
        ClientSession s = pipedSession();
        ControlToolbar toolbar = s.getToolbar();
        assertTrue(waitUntil(() -> sent().contains("V\u000e\u0000\u0002"), 5000));
        // an unsupported rate is ignored, a supported one sets the mode, rate 0 is no signal
        toClient.write(mode(800, 600, 61, new byte[0]));
        toClient.write(mode(800, 608, 60, new byte[] { 6, 0, 4, 0, 3, 2, 1, 0, 7, 0, 4, 0, 'n', 'a', 'm', 'e' }));
        assertTrue(waitUntil(() -> s.getDisplay().getImage(0).getHeight() == 608
                && toolbar.modeLabel.getText().equals("800 x 608 @ 60Hz"), 5000));
        assertEquals("Remote View: [01-02-03-04] name", s.getMainWindow().getTitle());
        // a title of 128 bytes or more
        String longName = "n".repeat(130);
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        entries.write(new byte[] { 6, 0, 4, 0, 3, 2, 1, 0, 7, 0, (byte) 130, 0 });
        entries.write(longName.getBytes(StandardCharsets.ISO_8859_1));
        toClient.write(mode(800, 608, 60, entries.toByteArray()));
        assertTrue(waitUntil(() -> s.getMainWindow().getTitle().equals("Remote View: [01-02-03-04] " + longName), 5000));
        assertTrue(waitUntil(() -> sent().contains("P"), 5000));
        toClient.write(mode(0, 0, 0, new byte[0]));
        assertTrue(waitUntil(() -> toolbar.modeLabel.getText().equals("No Signal"), 5000));

        // a frame that does not decode asks for a fresh one
        int starts = sent().split("V\u000e", -1).length;
        byte[] head = { 0x12, 0x34, 0x56, 0x78, 1, 2, 3, 4, 5, 6, (byte) 0x87, 'e', 'C', '!' };
        toClient.write(new byte[] { (byte) head.length, 0x44, 2 });
        toClient.write(head);
        toClient.write(new byte[] { 0, 0x44, 4 });
        toClient.flush();
        assertTrue(waitUntil(() -> sent().split("V\u000e", -1).length > starts, 5000));

        onEdt(() -> { s.close(); return null; });
        assertTrue(sent().contains("S\u0000"));
        session = null;
    }
}
