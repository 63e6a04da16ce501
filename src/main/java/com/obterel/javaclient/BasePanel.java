package com.obterel.javaclient;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/** A panel over a view that shows its back buffer while it is valid (drawn into and shown). */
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
        if (isValid())
            g.drawImage(getBackBuffer(), 0, 0, null);
        onUpdate();
    }
}
