/*
 * A Swing text document that refuses any insertion that would take it past maxLength characters,
 * and, when kind is 2, any inserted text that is not made only of digits.
 */
package com.obterel.javaclient;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A text document of at most maxLength characters; kind 2 takes digits only. */
public class LimitedDocument extends PlainDocument {
    int maxLength;
    final int kind;

    public LimitedDocument(int maxLength, int kind) {
        this.maxLength = maxLength;
        this.kind = kind;
    }

    @Override
    public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
        // Text that would overflow is dropped whole rather than cut down to fit.
        if (text == null || getLength() + text.length() > maxLength)
            return;
        if (kind == 2 && !text.matches("[0-9]*"))
            return;
        super.insertString(offset, text, attributes);
    }
}
