package com.obterel.javaclient;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/** One drawing layer of the on-screen GUI; param 1 makes it mirrored (drawn right to left). */
public class Layer {
    BufferedImage image;
    Graphics2D graphics;
    Rectangle bounds;
    boolean mirrored;
    int drawMode;
    boolean drawModeActive;

    Layer(RenderPanel owner, int left, int top, int right, int bottom, int param) {
        bounds = new Rectangle(left, top, right - left, bottom - top);
        image = new BufferedImage(Math.max(bounds.width, 1024), Math.max(bounds.height, 1), BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
        mirrored = param == 1;
    }
}
