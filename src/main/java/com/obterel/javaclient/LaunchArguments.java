package com.obterel.javaclient;

import java.util.Properties;

/**
 * Command line arguments as key=value pairs (a leading "-" is allowed). They override the keys of
 * the configuration file with the same names.
 */
public class LaunchArguments {
    final Properties values = new Properties();

    public void parse(String[] args) {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0)
                values.setProperty(arg.substring(0, eq).replaceFirst("^-+", ""), arg.substring(eq + 1));
        }
    }

    String get(String key) {
        return values.getProperty(key);
    }

    public int getLaunchMode() {
        return Integer.parseInt(AppContext.getInstance().getConfig().get("mode", "1"));
    }

    public void applyConfig(AppContext.Config config) {
        config.values.putAll(values);
    }
}
