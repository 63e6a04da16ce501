package com.obterel.javaclient;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The program's strings in the user's language (the messages bundle; a string it lacks stays as
 * it is), the auto skip mode and the on-screen text renderer.
 */
public class Messages {
    private static final Messages instance = new Messages();
    private ResourceBundle bundle;
    private int skipMode = 1;
    private TextRenderer textRenderer;

    Messages() {
        try {
            bundle = ResourceBundle.getBundle("messages");
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    public static Messages getInstance() {
        return instance;
    }

    public String translate(String text) {
        if (text == null || bundle == null || !bundle.containsKey(text))
            return text;
        return bundle.getString(text);
    }

    public String getString(String text) {
        return translate(text);
    }

    public int getSkipMode() {
        return skipMode;
    }

    public void setSkipMode(int mode) {
        skipMode = mode;
    }

    public synchronized TextRenderer getTextRenderer() {
        if (textRenderer == null)
            textRenderer = new TextRenderer();
        return textRenderer;
    }
}
