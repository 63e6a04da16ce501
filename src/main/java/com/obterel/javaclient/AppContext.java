/*
 * Holds the program's single shared context, created by initialize() and reached through
 * getInstance(), which returns null until then. Config answers each key from the launch arguments
 * first and from client.properties second, so values are resolved at call time. SettingsStore
 * loads ~/.javaclient/settings.properties once and rewrites the whole file on every set. The
 * function set starts empty and is filled by the device link at login. The settings window is
 * built lazily on first request, and the registry styles components recursively with one font.
 */
package com.obterel.javaclient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Application-wide state: launch arguments, configuration (client.properties on the classpath),
 * saved settings (~/.javaclient/settings.properties), logger, id sets, dock settings, the
 * component registry and the settings view.
 */
public class AppContext {
    /**
     * Null until initialize() runs; isEncryptionEnabled and SettingsStore.set dereference it, so
     * they throw NullPointerException before then.
     */
    private static AppContext instance;

    /**
     * Config reads this on every get, so arguments parsed after start-up still override the file.
     */
    final LaunchArguments launchArguments = new LaunchArguments();
    final Config config = new Config();
    final SettingsStore settingsStore;
    final Logger logger = new Logger();
    /**
     * Starts with no ids; DeviceLink.open clears and refills its ids after a successful login.
     */
    final FunctionSet functions = new FunctionSet("");
    final DockConfig dockConfig;
    final ComponentRegistry componentRegistry = new ComponentRegistry();
    SettingsWindow settingsView;

    AppContext() {
        // Must be assigned before dockConfig, which is built from this store.
        settingsStore = new SettingsStore(new File(System.getProperty("user.home"), ".javaclient/settings.properties"));
        dockConfig = new DockConfig(settingsStore);
    }

    public static void initialize() {
        // A second call replaces the context and reloads both property files.
        instance = new AppContext();
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static boolean isEncryptionEnabled() {
        // Only "true", in any letter case, enables encryption; a missing key or any other text
        // gives false.
        return Boolean.parseBoolean(instance.config.get("encryption", "false"));
    }

    public LaunchArguments getLaunchArguments() {
        return launchArguments;
    }

    public Config getConfig() {
        return config;
    }

    public SettingsStore getSettingsStore() {
        return settingsStore;
    }

    public SettingsStore getSettings() {
        return settingsStore;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Read when asked, so that the launch arguments, parsed after start-up, win. */
    public FunctionSet getFeatures() {
        // Builds a new set on each call from the current "features" value.
        return new FunctionSet(config.get("features", ""));
    }

    /** The function ids the device reported at login. */
    public FunctionSet getFunctions() {
        return functions;
    }

    public Profile getProfile() {
        return new Profile(config.get("profile.functions", ""));
    }

    public DockConfig getDockConfig() {
        return dockConfig;
    }

    public ComponentRegistry getComponentRegistry() {
        return componentRegistry;
    }

    /**
     * Synchronized so that two threads asking at once cannot each build a window.
     */
    public synchronized SettingsWindow getSettingsView() {
        if (settingsView == null)
            settingsView = new SettingsWindow();
        return settingsView;
    }

    /** The configuration file, read through the launch arguments, which win. */
    public class Config {
        final Properties values = new Properties();

        Config() {
            // A missing resource leaves values empty so every default applies; load errors are
            // swallowed.
            try (InputStream in = AppContext.class.getResourceAsStream("/client.properties")) {
                if (in != null)
                    values.load(in);
            } catch (Exception e) {
            }
        }

        public String get(String key, String def) {
            // Only a null from the launch arguments falls through to the file and then to def.
            String value = launchArguments.get(key);
            if (value == null)
                value = values.getProperty(key, def);
            return value;
        }

        public LaunchParams getLaunchParams() {
            // Any of the four may be null when neither source has the key.
            return new LaunchParams(get("host", null), get("port", null), get("user", null), get("password", null));
        }

        public int getServerDialogVersion() {
            // Defaults to 2; a non-numeric value throws NumberFormatException.
            return Integer.parseInt(get("server.dialog.version", "2"));
        }
    }

    /** Values saved across runs. Every change is written at once. */
    public static class SettingsStore {
        final Properties values = new Properties();
        final File file;
        LaunchParams params;

        SettingsStore(File file) {
            this.file = file;
            // A missing or unreadable file leaves the store empty without any error.
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (Exception e) {
            }
        }

        /** The launch parameters give the port when none is saved. */
        public void apply(LaunchParams params) {
            // Read only by getPort, as a fallback when no port is saved.
            this.params = params;
        }

        String get(String key, String def) {
            return values.getProperty(key, def);
        }

        /**
         * Synchronized so concurrent saves cannot interleave writes to the file. Each call stores
         * every value, mkdirs creates the folder on the first save, and a failed write is only
         * logged, leaving the value changed in memory.
         */
        synchronized void set(String key, String value) {
            values.setProperty(key, value);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                values.store(out, null);
            } catch (Exception e) {
                instance.logger.error("Cannot save settings: " + e);
            }
        }

        /** Oldest first. */
        public Vector getRecentHosts() {
            Vector hosts = new Vector();
            // Entries are newline-separated and empty ones are skipped, so "a\n\nb" gives [a, b]
            // and an empty setting gives an empty Vector.
            for (String host : get("recent.hosts", "").split("\n"))
                if (host.length() > 0)
                    hosts.add(host);
            return hosts;
        }

        public void setRecentHosts(Vector hosts) {
            set("recent.hosts", String.join("\n", hosts));
        }

        public String getPort() {
            // A saved port beats the launch parameters; the result is null when neither has one.
            String port = get("port", null);
            if (port == null && params != null)
                port = params.port;
            return port;
        }

        public void setPort(String port) {
            set("port", port);
        }
    }

    public static class Logger {
        public void error(String message) {
            System.err.println("ERROR " + message);
        }

        public void info(String message) {
            System.err.println("INFO " + message);
        }
    }

    public class Profile extends FunctionSet {
        Profile(String list) {
            super(list);
        }

        public String getCollapsedIconPath() {
            // Falls back to the bundled collapsed-toolbar icon when the config names none.
            return config.get("profile.collapsed.icon", "/res/tb_collapsed.gif");
        }
    }

    /** Components that take the program's one style: its small plain font. */
    public static class ComponentRegistry {
        /**
         * Duplicates are allowed; unregister removes only the first match.
         */
        final List<Component> components = new ArrayList<Component>();
        final Font font = new Font("Dialog", Font.PLAIN, 11);

        public void register(Component c) {
            // Only records the component; the font is set only by applyStyle.
            components.add(c);
        }

        public void unregister(Component c) {
            components.remove(c);
        }

        public void applyStyle(Component c) {
            c.setFont(font);
            // A JMenu's popup is not among its container children, so it is styled separately
            // before the child walk.
            if (c instanceof javax.swing.JMenu)
                applyStyle(((javax.swing.JMenu) c).getPopupMenu());
            if (c instanceof Container)
                for (Component child : ((Container) c).getComponents())
                    applyStyle(child);
        }
    }
}
