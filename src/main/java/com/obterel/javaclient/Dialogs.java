/*
 * Static helpers shared by the client: they set the Swing look and feel, exit, show option
 * dialogs, sleep without throwing, pick a free local port, bind Enter and Escape to dialog
 * buttons, read and write little-endian 16- and 32-bit fields, and place native library files in a
 * per-user folder, either from the class path or from a zip archive. The class has no fields, so
 * each call stands alone.
 */
package com.obterel.javaclient;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.security.AccessController;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Static helpers: environment, exit, messages, sleeping, ports, little-endian fields, strings
 * and native library files.
 */
public class Dialogs {

    public static void initEnvironment() {
        try {
            // If the cross-platform look and feel cannot be set, the failure is ignored and
            // startup goes on with the default one.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
        }
    }

    public static void exitApplication(int code) {
        System.exit(code);
    }

    public static void showMessage(Component parent, String message, String title, int type) {
        JOptionPane.showMessageDialog(parent, message, title, type);
    }

    /** owner may be a component or a session, whose remote view window is then the parent. */
    public static int showConfirmDialog(Object owner, String message, String title, int options, int type) {
        // The owner must be a ClientSession, a Component or null; a session is replaced by its
        // main window, and any other type fails the cast.
        Component parent = owner instanceof ClientSession ? ((ClientSession) owner).getMainWindow()
                : (Component) owner;
        return JOptionPane.showConfirmDialog(parent, message, title, options, type);
    }

    public static void sleep(long millis) {
        try {
            // An interrupt ends the wait early and is not reported, so the caller cannot tell a
            // full sleep from a cut one.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** A free local port, or -1. */
    public static int allocatePort() {
        // Port 0 lets the system choose a free port. The socket closes on return, so the port is
        // only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Enter presses the first button; Escape runs the second one's action. */
    public static void setDefaultButtons(JRootPane root, JButton defaultButton, JButton escapeButton) {
        root.setDefaultButton(defaultButton);
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        if (escapeButton == null) {
            // When there is no escape button, any earlier Escape binding is removed from the
            // window's input map.
            root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(escape);
            return;
        }
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "escapeButton");
        // The button's listeners are read now, so listeners added to the button later are not run
        // by Escape.
        root.getActionMap().put("escapeButton", new FirstListenerAction(escapeButton.getActionListeners()));
    }

    public static String decodeString(byte[] data, int offset, int length) throws UnsupportedEncodingException {
        // A null result is turned into UnsupportedEncodingException, so callers get either text or
        // an exception, never null.
        String text = RenderPanel.decodeText(data, offset, length);
        if (text == null)
            throw new UnsupportedEncodingException();
        return text;
    }

    /** Copies at most length characters of text into dest as single bytes. */
    public static void copyString(String text, byte[] dest, int length) {
        // Each char keeps only its low 8 bits, and dest is neither padded nor terminated; for
        // example, "AB" with length 4 writes only dest[0] and dest[1].
        for (int i = 0; i < length && i < text.length(); i++)
            dest[i] = (byte) text.charAt(i);
    }

    public static void putShort(byte[] buffer, int offset, int value) {
        // The low byte comes first, and bits above 16 are dropped; putShort(b, 0, 0x1234) stores
        // 0x34 and then 0x12.
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }

    public static int getShort(byte[] buffer, int offset) {
        // Masking with 0xff keeps each byte unsigned, so the result lies in 0..65535; the bytes
        // 0x34, 0x12 read back as 0x1234.
        return (buffer[offset] & 0xff) | ((buffer[offset + 1] & 0xff) << 8);
    }

    public static void putInt(byte[] buffer, int offset, int value) {
        putShort(buffer, offset, value);
        putShort(buffer, offset + 2, value >> 16);
    }

    public static int getInt(byte[] buffer, int offset) {
        // Shifting the high half left by 16 can set the sign bit, so FF FF FF FF reads back as -1,
        // matching putInt(-1).
        return getShort(buffer, offset) | (getShort(buffer, offset + 2) << 16);
    }

    public static boolean is64BitJvm() {
        return System.getProperty("os.arch").contains("64");
    }

    /** The folder that native libraries are extracted to, ending with a separator. */
    public static String getLibraryDir() {
        File dir = new File(System.getProperty("user.home"), ".javaclient" + File.separator + "lib");
        // The result of mkdirs is not checked, so the returned path may name a folder that does
        // not exist.
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }

    public static boolean extractResource(String resourceName, String targetPath) {
        if (Dialogs.class.getResource(resourceName) == null)
            return false;
        // The copy is done by ResourceExtractor inside doPrivileged; success is judged only by a
        // non-empty file at targetPath afterwards.
        AccessController.doPrivileged(new ResourceExtractor(targetPath, resourceName));
        return new File(targetPath).length() > 0;
    }

    public static boolean extractFromArchive(String archivePath, String entryName, String targetPath) {
        try (ZipFile zip = new ZipFile(archivePath)) {
            ZipEntry entry = zip.getEntry(entryName);
            // If the archive has no entry by that name, the method returns false without creating
            // the target file.
            if (entry == null)
                return false;
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(targetPath)) {
                in.transferTo(out);
            }
            return true;
        } catch (Exception e) {
            // Any failure to open the archive, read the entry or write the target is reported only
            // as false.
            return false;
        }
    }
}
