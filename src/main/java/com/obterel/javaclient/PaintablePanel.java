/*
 * Panel that hands all its painting to a Painter along with a shared offset Point. setOffset
 * changes that Point in place, and getOffset returns the same object, so any change shows on the
 * next paint.
 */
package com.obterel.javaclient;

import java.awt.Graphics;
import java.awt.Point;

public class PaintablePanel extends javax.swing.JPanel
{
    Painter painter;
    Point offset;

    public PaintablePanel(Painter painter)
    {
        this.painter = painter;
        this.offset = new Point(0, 0);
    }

    public void setOffset(int x, int y)
    {
        offset.x = x;
        offset.y = y;
    }

    public Point getOffset()
    {
        return this.offset;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        this.painter.paint(g, this.offset);
    }
}
