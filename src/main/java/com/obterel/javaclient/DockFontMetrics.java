/*
 * FontMetrics subclass over the panel font; DockPanel measures label text widths with it.
 */
package com.obterel.javaclient;

import java.awt.Font;
import java.awt.FontMetrics;

class DockFontMetrics extends FontMetrics {
    final DockPanel owner;
    
    DockFontMetrics(DockPanel owner, Font font)
    {
        super(font);
        this.owner = owner;
    }

}
