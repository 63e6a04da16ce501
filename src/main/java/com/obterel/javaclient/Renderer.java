/*
 * Holds one off-screen image of the target's screen per view id and paints the current view's
 * image into its PaintablePanel, either one to one at the panel's scroll offset or stretched to
 * the panel. setViewState replaces a view's image when the video mode changes, and paint reads it.
 * getImage and that replacement lock on this Renderer, so paint never reads the map while it is
 * being changed. Toolbar and window updates from postMessage, updateIndicators and setViewState
 * are handed to the Swing event thread, because they may be called from other threads.
 */
package com.obterel.javaclient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Keeps one image of the target's screen per view id, paints it through its PaintablePanel (one
 * to one, or scaled to the window), and carries the device's status to the control panel.
 */
public class Renderer implements Painter {
    final ClientSession session;
    final PaintablePanel panel;
    /**
     * Filled lazily by getImage and replaced by setViewState; every access holds this object's
     * lock.
     */
    final Map<Integer, BufferedImage> images = new HashMap<Integer, BufferedImage>();
    /**
     * paint draws the image of this view, whatever view id the repaint calls name.
     */
    int viewId = 0;
    /**
     * False until setViewState sees a mode with a positive width and height; while false, paint
     * leaves the panel black.
     */
    boolean hasSignal;

    public Renderer(ClientSession session) {
        this.session = session;
        panel = new PaintablePanel(this);
        panel.setBackground(Color.black);
    }

    public PaintablePanel getPanel() {
        return panel;
    }

    /**
     * A view with no image yet gets a 640 x 480 placeholder, which is stored so that later calls
     * draw into and paint the same image.
     */
    public synchronized BufferedImage getImage(int viewId) {
        BufferedImage image = images.get(viewId);
        if (image == null) {
            image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            images.put(viewId, image);
        }
        return image;
    }

    /**
     * viewId and now are not used. When scaled, an image region lands elsewhere on the panel, so
     * the whole panel is repainted. Otherwise image coordinates become panel coordinates by
     * subtracting the offset: x 100 with offset x 40 repaints from panel x 60.
     */
    public void repaint(int viewId, int x, int y, int width, int height, boolean now) {
        if (isScaled())
            panel.repaint();
        else
            panel.repaint(x - panel.getOffset().x, y - panel.getOffset().y, width, height);
    }

    public void clearScreen(int viewId) {
        BufferedImage image = getImage(viewId);
        Graphics g = image.getGraphics();
        g.setColor(Color.black);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        panel.repaint();
    }

    /** A new video mode: a new image of its size, the view resized, the mode shown. */
    public void setViewState(int viewId, ViewState state) {
        // A mode of 1024 x 768 at 60 Hz gives "1024 x 768 @ 60Hz". A zero width or height gives
        // "No Signal" and keeps the old image.
        hasSignal = state.width > 0 && state.height > 0;
        final String mode = hasSignal ? state.width + " x " + state.height + " @ " + state.refreshRate + "Hz"
                : "No Signal";
        if (hasSignal)
            synchronized (this) {
                images.put(viewId, new BufferedImage(state.width, state.height, BufferedImage.TYPE_INT_RGB));
            }
        final Dimension size = new Dimension(state.width, state.height);
        // The queued task reads the hasSignal field when it runs, not the value computed above.
        SwingUtilities.invokeLater(() -> {
            if (hasSignal)
                session.getMainWindow().setViewSize(size);
            ControlToolbar toolbar = session.getToolbar();
            if (toolbar != null)
                toolbar.setMode(mode);
            panel.repaint();
        });
    }

    /**
     * 1: operator state changed; 4: target index; 6: target index and user count; 9: device
     * status; 11: target id.
     */
    public void postMessage(int viewId, final int what, final MessageInfo info) {
        SwingUtilities.invokeLater(() -> {
            ControlToolbar toolbar = session.getToolbar();
            if (toolbar == null)
                return;
            // Codes not listed are ignored. Port numbers are shown one-based, so a value of 0
            // shows "Port 1".
            switch (what) {
            case 1:
                toolbar.setExtraInfo(info.status.operatorState == 0 ? "" : "View only");
                break;
            case 4:
            case 11:
                toolbar.setIpSuffix("Port " + (info.value + 1));
                break;
            case 6:
                toolbar.setIpSuffix("Port " + (info.value + 1));
                toolbar.setUserCount(String.valueOf(info.count));
                break;
            case 9:
                // A status of 0 puts the toolbar's own modeText back in place of a status number.
                toolbar.setModeText(info.value == 0 ? toolbar.modeText : "Status " + info.value);
                break;
            }
        });
    }

    public void updateIndicators(int viewId, final boolean capsLock, final boolean scrollLock, final boolean numLock,
            final boolean led4, final boolean led5) {
        // updateLeds takes num lock first, so the arguments are reordered here.
        SwingUtilities.invokeLater(() -> {
            ControlToolbar toolbar = session.getToolbar();
            if (toolbar != null)
                toolbar.updateLeds(numLock, capsLock, scrollLock, led4);
        });
    }

    boolean isScaled() {
        // Read on every call, so a change to the scaled setting takes effect at the next repaint
        // or paint.
        return AppContext.getInstance().getDockConfig().isScaled();
    }

    public int getScreenWidth() {
        return panel.getWidth();
    }

    public int getScreenHeight() {
        return panel.getHeight();
    }

    public void paint(Graphics g, Point offset) {
        BufferedImage image = getImage(viewId);
        g.setColor(Color.black);
        // The whole panel is cleared first, so the area outside an unscaled image and a view with
        // no signal show black.
        g.fillRect(0, 0, panel.getWidth(), panel.getHeight());
        if (!hasSignal)
            return;
        if (isScaled()) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Stretched to the panel size without keeping the aspect ratio: a 1024 x 768 image
            // drawn into an 800 x 400 panel is squeezed vertically.
            g.drawImage(image, 0, 0, panel.getWidth(), panel.getHeight(), null);
        } else
            g.drawImage(image, -offset.x, -offset.y, null);
    }
}
