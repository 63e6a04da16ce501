package com.obterel.javaclient;

import java.awt.Graphics;
import java.awt.Point;

/** Paints a PaintablePanel, offset by the panel's scroll position. */
public interface Painter {
    void paint(Graphics g, Point offset);
}
