/*
 * Runs the connect screen and log-in paths against a Device started by TestSupport, touching Swing
 * only through onEdt. The tests cover the window chosen at start-up, and log in and log out with
 * the button texts and the log list's messages. They also cover cancelling a connect that never
 * gets an answer, the recent-host list and the port field. A relay socket captures the bytes on
 * the wire to show whether the password and commands are sent in clear. Single sign-on is checked
 * for its return codes and in a separate process. tearDown stops the device field, so tests that
 * stop the device themselves set it to null first.
 */
package com.obterel.javaclient;

import static com.obterel.javaclient.TestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import com.main.Main;

import standin.Device;

/** J1 start, J2 connect and log in, J4 encrypted link, J5 single sign-on. */
public class ConnectScreenTest {
    Device device;

    @After
    public void tearDown() throws Exception {
        closeWindows();
        if (device != null)
            device.stop();
    }

    /**
     * Reads the first JList found in the frame's content pane on the event thread, one entry per
     * line.
     */
    static String logOf(ServerConnectFrame frame) throws Exception {
        return onEdt(() -> {
            StringBuilder log = new StringBuilder();
            javax.swing.ListModel model = find(frame.getContentPane(), javax.swing.JList.class).getModel();
            for (int i = 0; i < model.getSize(); i++)
                log.append(model.getElementAt(i)).append('\n');
            return log.toString();
        });
    }

    /**
     * The host goes into the combo box editor and the port into its text field; answerLogin must
     * still be called before the login button is clicked.
     */
    static ServerConnectFrame openFrame(String host, int port) throws Exception {
        return onEdt(() -> {
            ServerConnectFrame frame = new ServerConnectFrame();
            frame.setupWindow();
            frame.setVisible(true);
            frame.addressBox.getEditor().setItem(host);
            frame.portField.setText(String.valueOf(port));
            return frame;
        });
    }

    @Test
    public void startOpensTheConfiguredConnectScreen() throws Exception {
        freshContext();
        // With no arguments a ServerConnectFrame is shown. With server.dialog.version=1 a
        // ServerConnectDialog is shown, and the features and profile.functions arguments turn on
        // feature 2022 and function 2011.
        Main.main(new String[0]);
        assertTrue(waitUntil(() -> onEdt(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof ServerConnectFrame && w.isShowing())
                    return true;
            return false;
        }), 5000));
        closeWindows();
        Main.main(new String[] { "server.dialog.version=1", "features=2022", "profile.functions=2011" });
        assertTrue(waitUntil(() -> onEdt(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof ServerConnectDialog && w.isShowing())
                    return true;
            return false;
        }), 5000));
        assertTrue(AppContext.getInstance().getFeatures().isEnabled(2022));
        assertTrue(AppContext.getInstance().getProfile().isSupported(2011));

        // Version 3 runs in a separate JVM with the same class path and home. Its error stream is
        // merged into the output so the message can be found in one stream, and it must exit with
        // code 0.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "com.main.Main",
                "server.dialog.version=3", "-Duser.home=" + System.getProperty("user.home")).redirectErrorStream(true)
                        .start();
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor());
        assertTrue(output, output.contains("Unsupported Server Dialog Version"));
    }

    @Test
    public void connectLogInAndDisconnect() throws Exception {
        freshContext();
        device = startDevice();
        ServerConnectFrame frame = openFrame("127.0.0.1", device.getPort());
        answerLogin("admin", "secret");
        onEdt(() -> { frame.loginButton.doClick(); return null; });
        assertTrue(logOf(frame).contains("Server is ready."));
        assertEquals("Disconnect", frame.loginButton.getText());
        // After log in, the frame's default button must be an enabled Remote View.
        JButton remoteView = onEdt(() -> (JButton) frame.getRootPane().getDefaultButton());
        assertEquals("Remote View", remoteView.getText());
        assertTrue(remoteView.isEnabled());
        onEdt(() -> { frame.loginButton.doClick(); return null; });
        assertTrue(logOf(frame).contains("Link closed by user."));
        assertEquals("Connect", frame.loginButton.getText());

        // a viewer without privilege 2 gets no remote view; a wrong password is refused
        answerLogin("guest", "guest");
        onEdt(() -> { frame.loginButton.doClick(); return null; });
        assertFalse(remoteView.isEnabled());
        // This click logs the guest out before the wrong password is tried.
        onEdt(() -> { frame.loginButton.doClick(); return null; });
        answerLogin("admin", "wrong");
        onEdt(() -> { frame.loginButton.doClick(); return null; });
        assertTrue(logOf(frame).contains("Login refused"));
        assertEquals("Connect", frame.loginButton.getText());

        // the host and port survive a restart
        freshContextKeepingHome();
        ServerConnectFrame again = openFrame("ignored", 1);
        assertEquals("127.0.0.1", onEdt(() -> again.addressBox.getItemAt(0)));
        assertEquals(String.valueOf(device.getPort()), AppContext.getInstance().getSettings().getPort());

        // a closed port cannot be reached
        int closed = device.getPort();
        device.stop();
        device = null;
        ServerConnectFrame third = openFrame("127.0.0.1", closed);
        answerLogin("admin", "secret");
        onEdt(() -> { third.loginButton.doClick(); return null; });
        assertTrue(logOf(third).contains("Cannot connect to server!"));
    }

    static void freshContextKeepingHome() {
        AppContext.initialize();
    }

    @Test
    public void cancelStopsTheAttempt() throws Exception {
        freshContext();
        // The server accepts and then sleeps for 60 s without a reply, so log in waits until the
        // second thread clicks the wait dialog's first button.
        try (ServerSocket silent = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    Socket s = silent.accept();
                    Thread.sleep(60000);
                    s.close();
                } catch (Exception e) {
                }
            }).start();
            ServerConnectFrame frame = openFrame("127.0.0.1", silent.getLocalPort());
            answerLogin("admin", "secret");
            new Thread(() -> {
                try {
                    waitUntil(() -> waitDialog() != null, 10000);
                    onEdt(() -> { find(waitDialog().getContentPane(), JButton.class).doClick(); return null; });
                } catch (Exception e) {
                }
            }).start();
            // onEdt returns only after the click handler ends, so the elapsed time covers the
            // whole attempt, which must end well before the 60 s sleep.
            long start = System.currentTimeMillis();
            onEdt(() -> { frame.loginButton.doClick(); return null; });
            assertTrue(System.currentTimeMillis() - start < 8000);
            assertEquals("Connect", frame.loginButton.getText());
            assertNull(frame.link);
        }
    }

    /**
     * This is called both off the event thread (inside waitUntil) and on it.
     */
    static WaitDialog waitDialog() {
        for (java.awt.Window w : java.awt.Window.getWindows())
            if (w instanceof WaitDialog && w.isShowing())
                return (WaitDialog) w;
        return null;
    }

    @Test
    public void recentHostsAndPortField() throws Exception {
        freshContext();
        ServerConnectFrame frame = openFrame("", 9000);
        // addRecentHost is private, so it is called through reflection.
        Method add = ServerConnectFrame.class.getDeclaredMethod("addRecentHost", String.class);
        add.setAccessible(true);
        onEdt(() -> {
            for (int i = 0; i < 20; i++)
                add.invoke(frame, "host" + i);
            add.invoke(frame, "HOST5");
            return null;
        });
        Vector hosts = frame.recentHosts;
        // Twenty hosts and then "HOST5" leave 17. "HOST5" replaces "host5" whatever the case and
        // moves to the end of the vector and the top of the combo box, while old entries such as
        // host2 are dropped.
        assertEquals(17, hosts.size());
        assertEquals("HOST5", hosts.lastElement());
        assertEquals("HOST5", frame.addressBox.getItemAt(0));
        assertFalse(hosts.contains("host5"));
        assertFalse(hosts.contains("host2"));

        JTextField port = frame.portField;
        onEdt(() -> {
            // Characters are typed one at a time; "a" and the final "6" are both refused, which
            // leaves 12345.
            port.setText("");
            for (String s : new String[] { "1", "2", "a", "3", "4", "5", "6" })
                port.replaceSelection(s);
            return null;
        });
        assertEquals("12345", port.getText());
    }

    /** Relays a connection and records what the client sends. */
    static int recordingRelay(int target, ByteArrayOutputStream recorded) throws Exception {
        // The relay accepts a single connection. It records what the client sends to the device,
        // while the reply direction is copied on another thread and not recorded.
        ServerSocket relay = new ServerSocket(0);
        new Thread(() -> {
            try (Socket client = relay.accept(); Socket device = new Socket("127.0.0.1", target)) {
                new Thread(() -> copy(device, client, null)).start();
                copy(client, device, recorded);
            } catch (Exception e) {
            }
        }).start();
        return relay.getLocalPort();
    }

    /**
     * Copying ends when read returns 0 or -1 or throws, for example when either socket closes.
     * Writes to recorded are synchronised because the test reads it from its own thread.
     */
    static void copy(Socket from, Socket to, ByteArrayOutputStream recorded) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                if (recorded != null)
                    synchronized (recorded) {
                        recorded.write(buf, 0, n);
                    }
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
        }
    }

    @Test
    public void encryptedLinkBothWays() throws Exception {
        // The loop runs once encrypted and once plain; the device's log line names the mode it
        // saw.
        for (boolean encrypted : new boolean[] { true, false }) {
            freshContext("encryption=" + encrypted);
            device = startDevice();
            ByteArrayOutputStream recorded = new ByteArrayOutputStream();
            DeviceLink link = new DeviceLink();
            assertEquals(0, link.open("127.0.0.1", recordingRelay(device.getPort(), recorded), encrypted, "admin", "secret"));
            assertNotNull(device.waitFor("login admin " + (encrypted ? "encrypted" : "plain"), 5000));
            link.sendCommand(1, "CADCmd");
            assertNotNull(device.waitFor("command CADCmd", 5000));
            assertTrue(link.hasFunction(2020));
            String sent;
            synchronized (recorded) {
                sent = new String(recorded.toByteArray(), StandardCharsets.ISO_8859_1);
            }
            // The password and the command both appear in the captured bytes exactly when the link
            // is plain.
            assertEquals(!encrypted, sent.contains("secret") && sent.contains("CADCmd"));
            link.close();
            device.stop();
            device = null;
        }
        // the secret's words spread over all int values: none stuck at the largest
        WideInt secret = new WideInt();
        int largest = 0;
        for (int n = 0; n < 100; n++) {
            secret.randomize();
            // Words 33 to 63 over 100 draws make 3100 values, and a single one equal to
            // Integer.MAX_VALUE fails the test.
            for (int i = 33; i < 64; i++)
                largest += secret.words[i] == Integer.MAX_VALUE ? 1 : 0;
        }
        assertEquals(0, largest);
    }

    @Test
    public void singleSignOnLaunch() throws Exception {
        device = startDevice();
        String port = "port=" + device.getPort();
        freshContext("mode=2", "host=127.0.0.1", port, "user=admin", "password=wrong");
        AppContext ctx = AppContext.getInstance();
        // A wrong password makes launch return -1, and an unreachable port (port 1, below) makes
        // it return -2.
        assertEquals(-1, new SsoLauncher(ctx.getConfig().getLaunchParams(), null).launch(ctx.getLaunchArguments()));
        freshContext("mode=2", "host=127.0.0.1", "port=1", "user=admin", "password=secret");
        ctx = AppContext.getInstance();
        assertEquals(-2, new SsoLauncher(ctx.getConfig().getLaunchParams(), null).launch(ctx.getLaunchArguments()));

        // the program opens the remote view and exits when the device drops the link
        Process p = new ProcessBuilder("java", "-Duser.home=" + System.getProperty("user.home"), "-cp",
                System.getProperty("java.class.path"), "com.main.Main", "mode=2", "host=127.0.0.1", port, "user=admin",
                "password=secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // "start video" shows the child process reached the remote view; after the device stops,
        // the process must exit within 10 s.
        assertNotNull(device.waitFor("start video", 10000));
        device.stop();
        device = null;
        assertTrue(p.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
    }
}
