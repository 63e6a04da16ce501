package com.obterel.javaclient;

/** The on-screen GUI edit box's text, limited to the length the device allows. */
public class TextDocument extends LimitedDocument {
    public TextDocument(int maxLength) {
        super(maxLength, 0);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
