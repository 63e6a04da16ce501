package com.obterel.javaclient;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Draws and measures the on-screen GUI's text. Font id bit 0 is bold and bit 1 is large (16
 * points instead of 12). With ctrl, an '&' marks the next character and is not drawn.
 */
public class TextRenderer {
    private final Font[] fonts = new Font[4];
    private final FontMetrics[] metrics = new FontMetrics[4];
    int areaWidth, areaHeight;

    TextRenderer() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        for (int i = 0; i < 4; i++) {
            fonts[i] = new Font(Font.SANS_SERIF, (i & 1) != 0 ? Font.BOLD : Font.PLAIN, (i & 2) != 0 ? 16 : 12);
            metrics[i] = g.getFontMetrics(fonts[i]);
        }
        g.dispose();
    }

    public void setArea(int width, int height) {
        areaWidth = width;
        areaHeight = height;
    }

    static String visibleText(String text, boolean ctrl) {
        return ctrl ? text.replace("&", "") : text;
    }

    public int getTextWidth(String text, int fontId, boolean ctrl) {
        return metrics[fontId & 3].stringWidth(visibleText(text, ctrl));
    }

    public int getTextHeight(int fontId) {
        return metrics[fontId & 3].getHeight();
    }

    /** Draws text with its top left corner at x, y and returns its width. */
    public int drawText(Graphics2D g, int fontId, int x, int y, String text, boolean ctrl) {
        g.setFont(fonts[fontId & 3]);
        g.drawString(visibleText(text, ctrl), x, y + metrics[fontId & 3].getAscent());
        return getTextWidth(text, fontId, ctrl);
    }

    public boolean isUnicode(String text) {
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) > 0xff)
                return true;
        return false;
    }
}
