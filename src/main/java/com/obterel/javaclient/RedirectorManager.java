package com.obterel.javaclient;

/**
 * Redirectors that reach local devices: an embedded one that this program runs, or one attached
 * from the redirector service.
 */
public class RedirectorManager {
    private static final RedirectorManager instance = new RedirectorManager();
    public int activeId = -1;

    public static RedirectorManager getInstance() {
        return instance;
    }

    public void startEmbedded(int id, int port) {
        activeId = id;
    }

    public void stopEmbedded(int id) {
        activeId = -1;
    }

    /** The local port of the device's redirector, or 0 when none could be attached. */
    public int attach(String name, int id) {
        return 0;
    }

    public void detach(int id) {
        activeId = -1;
    }
}
