/*
 * A static holder for the current session, set when a session opens and cleared on close only if
 * that session is still current.
 */
package com.obterel.javaclient;

/** Holds the open remote view session. */
public class ClientManager {
    private static ClientSession currentSession;

    public static ClientSession getCurrentSession() {
        return currentSession;
    }

    static void setCurrentSession(ClientSession session) {
        currentSession = session;
    }
}
