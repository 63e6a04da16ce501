package com.obterel.javaclient;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/** A panel over a view that shows its back buffer. */
public abstract class BasePanel extends JPanel {
    final int viewNumber;

    public BasePanel(int viewNumber) {
        this.viewNumber = viewNumber;
        setLayout(null);
        setOpaque(false);
    }

    public abstract BufferedImage getBackBuffer();

    public abstract void onUpdate();

    @Override
    protected void paintComponent(Graphics g) {
        BufferedImage image = getBackBuffer();
        if (image != null)
            g.drawImage(image, 0, 0, null);
        onUpdate();
    }
}
