/*
 * Builds the remote view window of a ClientSession. build stacks the session's canvas, its render
 * panel, a new control toolbar and the snap overlay in a JLayeredPane. It also adds a menu bar
 * whose items, check items and sliders each get a listener built with this window. The handler
 * methods send commands on to the session, save view settings in the shared DockConfig and
 * Messages, and ask the product to restart video with a new quality or view offset. Closing the
 * window is left to session.close.
 */
package com.obterel.javaclient;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The remote view window: the target's screen, the control panel docked over it, the snap overlay
 * and the on-screen GUI layer.
 */
public class MainWindow extends JFrame {
    final ClientSession session;
    final JLayeredPane layers = new JLayeredPane();
    final OverlayPanel overlay = new OverlayPanel();
    String comment = "";
    final JCheckBoxMenuItem scaledItem = new JCheckBoxMenuItem("Scaled view");
    final JCheckBoxMenuItem skipItem = new JCheckBoxMenuItem("Auto skip");
    final JCheckBoxMenuItem panelItem = new JCheckBoxMenuItem("Control panel", true);
    /**
     * A saved quality outside 25..95 is clamped by the slider's model when it is set in
     * buildControls.
     */
    final JSlider quality = new JSlider(25, 95);
    final JSlider panX = new JSlider(0, 2048, 0);
    final JSlider panY = new JSlider(0, 2048, 0);
    final JLabel commentLabel = new JLabel();
    /**
     * Holds the slider position at the last move that was sent, so moveView sends only the
     * difference.
     */
    final Point viewOffset = new Point();

    public MainWindow(ClientSession session) {
        super("Remote View: ");
        this.session = session;
    }

    void build() {
        // The frame does nothing on close by itself; the listener below hands closing over to
        // session.close.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                session.close();
            }
        });
        setContentPane(layers);
        buildControls();
        PaintablePanel view = session.getCanvas();
        // Layer order from bottom to top is view, render panel, toolbar, overlay, so each higher
        // layer paints over the ones below.
        layers.add(view, JLayeredPane.DEFAULT_LAYER);
        layers.add(session.renderPanel, JLayeredPane.PALETTE_LAYER);
        // The render panel stays hidden until setOverlayVisible(true).
        session.renderPanel.setVisible(false);
        ControlToolbar toolbar = new ControlToolbar(session, session);
        session.toolbar = toolbar;
        layers.add(toolbar, JLayeredPane.MODAL_LAYER);
        overlay.setVisible(false);
        layers.add(overlay, JLayeredPane.DRAG_LAYER);
        // A JLayeredPane has no layout manager, so after pack sizes the window to 640x480, the
        // view's bounds must be set by hand.
        layers.setPreferredSize(new Dimension(640, 480));
        pack();
        view.setBounds(0, 0, 640, 480);
        toolbar.initialize();
        toolbar.setExpanded(true);
        toolbar.setSnapOverlay(overlay);
        toolbar.setIp(session.getName());
        view.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                toolbar.revealIfInside(e.getX(), e.getY());
            }
        });
        layers.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Each resize stretches the view over the whole pane and resizes the toolbar. Once
                // a product exists, the resolution is sent again; before that, only the local
                // layout changes.
                view.setBounds(0, 0, layers.getWidth(), layers.getHeight());
                toolbar.updateSize();
                if (session.product != null)
                    session.product.video.sendResolution(false);
            }
        });
        // The window is shown only after all parts are added and sized.
        setLocationByPlatform(true);
        setVisible(true);
    }

    /** Fits the window to a new video mode. */
    void setViewSize(Dimension size) {
        layers.setPreferredSize(size);
        // pack resizes the window, and the componentResized listener then fits the view to the new
        // size.
        pack();
    }

    void setOverlayVisible(boolean visible) {
        session.renderPanel.setVisible(visible);
    }

    public void setComment(String comment) {
        this.comment = comment;
        // The field changes at once, but the label changes on the event thread, so setComment can
        // be called from any thread.
        SwingUtilities.invokeLater(() -> commentLabel.setText(comment));
    }

    public void updateSkipMode() {
        SwingUtilities.invokeLater(() -> skipItem.setSelected(Messages.getInstance().getSkipMode() == 4));
    }

    /**
     * The window's own controls, in its menu bar: menus of commands for the session and check
     * items for scaled view, auto skip and the control panel; sliders for the video quality and
     * the view's position on the target's screen, each applied when released; the port comment.
     */
    void buildControls() {
        JMenuBar bar = new JMenuBar();
        // There are 11 relays for the 11 menu items below (File 3, View 4, Device 3, Help 1).
        ActionListener[] relays = { new MainActionRelay1(this), new MainActionRelay2(this), new MainActionRelay3(this),
                new MainActionRelay4(this), new MainActionRelay5(this), new MainActionRelay6(this),
                new MainActionRelay7(this), new MainActionRelay8(this), new MainActionRelay9(this),
                new MainActionRelay10(this), new MainActionRelay11(this) };
        // Each entry is "label/command"; the part after the slash becomes the item's action
        // command.
        String[][] menus = { { "File", "Snapshot/Snapshot", "Video Settings/Settings", "Exit/Exit" },
                { "View", "Zoom 100%/Zoom100", "Zoom 75%/Zoom75", "Zoom 50%/Zoom50", "Zoom 25%/Zoom25" },
                { "Device", "Ctrl+Alt+Del/CADCmd", "Previous port/TB_Previous", "Next port/TB_Next" },
                { "Help", "About/About" } };
        int k = 0;
        for (String[] entries : menus) {
            JMenu menu = bar.add(new JMenu(entries[0]));
            for (int i = 1; i < entries.length; i++) {
                JMenuItem item = menu.add(entries[i].split("/")[0]);
                item.setActionCommand(entries[i].split("/")[1]);
                // k runs across all menus, so the n-th item overall gets relays[n]; adding an item
                // needs a relay added at the same position.
                item.addActionListener(relays[k++]);
            }
        }
        // Index 1 is the View menu, where the check items go below a separator.
        JMenu view = bar.getMenu(1);
        view.addSeparator();
        // The saved states are set before the listeners are added, so restoring them does not fire
        // the handlers.
        scaledItem.setSelected(AppContext.getInstance().getDockConfig().isScaled());
        view.add(scaledItem).addItemListener(new MainItemRelay1(this));
        skipItem.setSelected(Messages.getInstance().getSkipMode() == 4);
        view.add(skipItem).addItemListener(new MainItemRelay2(this));
        view.add(panelItem).addItemListener(new MainItemRelay3(this));
        quality.setValue(AppContext.getInstance().getDockConfig().getVideoQuality());
        addSlider(bar, " Quality ", quality, new MainChangeRelay1(this), new MainMouseReleaseRelay1(this));
        addSlider(bar, " X ", panX, new MainChangeRelay2(this), new MainMouseReleaseRelay2(this));
        addSlider(bar, " Y ", panY, new MainChangeRelay3(this), new MainMouseReleaseRelay3(this));
        // The glue pushes the comment label to the right end of the menu bar.
        bar.add(Box.createHorizontalGlue());
        bar.add(commentLabel);
        setJMenuBar(bar);
    }

    static void addSlider(JMenuBar bar, String name, JSlider slider, ChangeListener change, MouseListener release) {
        slider.setToolTipText(String.valueOf(slider.getValue()));
        slider.setPreferredSize(new Dimension(80, 20));
        // Capping the maximum size at the preferred size keeps the menu bar from stretching the
        // slider.
        slider.setMaximumSize(slider.getPreferredSize());
        slider.addChangeListener(change);
        slider.addMouseListener(release);
        bar.add(new JLabel(name));
        bar.add(slider);
    }

    void runMenuCommand(ActionEvent e) {
        session.actionPerformed(e);
    }

    void switchScaledView(ItemEvent e) {
        AppContext.getInstance().getDockConfig().setScaled(e.getStateChange() == ItemEvent.SELECTED);
        // The setting is saved before the repaint, so the next painting of the canvas happens
        // after the change.
        session.getCanvas().repaint();
    }

    void switchAutoSkip(ItemEvent e) {
        // Selected maps to mode 4 and cleared to mode 1; the settings view is refreshed and the
        // device is sent "SendSkipMode 4" or "SendSkipMode 1".
        Messages.getInstance().setSkipMode(e.getStateChange() == ItemEvent.SELECTED ? 4 : 1);
        AppContext.getInstance().getSettingsView().refresh();
        session.getProtocol().sendCommand(1, "SendSkipMode " + Messages.getInstance().getSkipMode());
    }

    void showControlPanel(ItemEvent e) {
        // The panel is toggled only when its enabled state differs from the check item, so a
        // matching state is left alone.
        if (session.getToolbar().enabled != (e.getStateChange() == ItemEvent.SELECTED))
            session.getToolbar().toggleVisible();
    }

    /** A slider shows its value while it moves. */
    void showSliderValue(ChangeEvent e) {
        JSlider slider = (JSlider) e.getSource();
        slider.setToolTipText(String.valueOf(slider.getValue()));
    }

    void applyQuality(MouseEvent e) {
        AppContext.getInstance().getDockConfig().setVideoQuality(quality.getValue());
        // The quality is saved first; null passes no view move to startVideo.
        session.getProduct().startVideo(null);
    }

    /** Asks the device to move the view by the sliders' change since the last move. */
    void moveView(MouseEvent e) {
        Point to = new Point(panX.getValue(), panY.getValue());
        // Starting from (0,0), moving the sliders to (100,50) sends (100,50); then moving X to 60
        // sends (-40,0).
        session.getProduct().startVideo(new Point(to.x - viewOffset.x, to.y - viewOffset.y));
        // The offset is updated after sending, so the next move is measured from this position.
        viewOffset.setLocation(to);
    }
}
