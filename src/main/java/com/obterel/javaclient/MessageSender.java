package com.obterel.javaclient;

/** Sends what the on-screen GUI's edit box produced back to the device. */
public interface MessageSender {
    void sendEditText(boolean commit, int controlId, byte[] text, int length);

    void convertUnicode(byte[] data, int offset, int length);
}
