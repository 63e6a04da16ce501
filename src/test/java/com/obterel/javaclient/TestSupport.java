package com.obterel.javaclient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import standin.Device;

/** Helpers of the tests: a fresh context in a temporary home, the stand-in device, Swing lookups. */
public class TestSupport {
    /** A new AppContext with its own home folder and these launch arguments. */
    public static AppContext freshContext(String... args) throws Exception {
        File home = Files.createTempDirectory("client-home").toFile();
        System.setProperty("user.home", home.getPath());
        AppContext.initialize();
        AppContext.getInstance().getLaunchArguments().parse(args);
        AppContext.getInstance().getSettingsStore().apply(AppContext.getInstance().getConfig().getLaunchParams());
        return AppContext.getInstance();
    }

    /** The stand-in device on a free port, with an operator and a viewer account. */
    public static Device startDevice() throws Exception {
        Device device = new Device(0, "admin:secret:1+2,guest:guest:1");
        device.start();
        return device;
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null)
            throw error[0];
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** Waits up to timeout ms for the condition. */
    public static boolean waitUntil(Callable<Boolean> condition, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            if (condition.call())
                return true;
            Thread.sleep(50);
        }
        return condition.call();
    }

    /** The first component of the type under root, depth first. */
    public static <T extends Component> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Answers the next login prompt with user and password, from a thread of its own. */
    public static void answerLogin(String user, String password) {
        new Thread(() -> {
            try {
                waitUntil(() -> loginDialog() != null, 10000);
                SwingUtilities.invokeAndWait(() -> {
                    javax.swing.JDialog dialog = loginDialog();
                    find(dialog, javax.swing.JPasswordField.class).setText(password);
                    ((javax.swing.JTextField) find(dialog, javax.swing.JPasswordField.class).getParent()
                            .getComponent(1)).setText(user);
                    javax.swing.JButton ok = find(dialog, javax.swing.JButton.class);
                    ok.doClick();
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    static javax.swing.JDialog loginDialog() {
        for (Window w : Window.getWindows())
            if (w instanceof javax.swing.JDialog && w.isShowing() && "Login".equals(((javax.swing.JDialog) w).getTitle()))
                return (javax.swing.JDialog) w;
        return null;
    }

    /** Closes every window left open. */
    public static void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }
}
