package com.obterel.javaclient;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.event.ChangeEvent;

/**
 * The remote view window: the target's screen, the control panel docked over it, the snap overlay
 * and the on-screen GUI layer.
 */
public class MainWindow extends JFrame {
    final ClientSession session;
    final JLayeredPane layers = new JLayeredPane();
    final OverlayPanel overlay = new OverlayPanel();
    String comment = "";

    public MainWindow(ClientSession session) {
        super("Remote View: ");
        this.session = session;
    }

    void build() {
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                session.close();
            }
        });
        setContentPane(layers);
        PaintablePanel view = session.getCanvas();
        layers.add(view, JLayeredPane.DEFAULT_LAYER);
        layers.add(session.renderPanel, JLayeredPane.PALETTE_LAYER);
        session.renderPanel.setVisible(false);
        ControlToolbar toolbar = new ControlToolbar(session, session);
        session.toolbar = toolbar;
        layers.add(toolbar, JLayeredPane.MODAL_LAYER);
        overlay.setVisible(false);
        layers.add(overlay, JLayeredPane.DRAG_LAYER);
        layers.setPreferredSize(new Dimension(640, 480));
        pack();
        view.setBounds(0, 0, 640, 480);
        toolbar.initialize();
        toolbar.setDockListener(overlay);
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
                view.setBounds(0, 0, layers.getWidth(), layers.getHeight());
                toolbar.updateSize();
                if (session.product != null)
                    session.product.video.sendResolution(false);
            }
        });
        setLocationByPlatform(true);
        setVisible(true);
    }

    /** Fits the window to a new video mode. */
    void setViewSize(Dimension size) {
        layers.setPreferredSize(size);
        pack();
    }

    void setOverlayVisible(boolean visible) {
        session.renderPanel.setVisible(visible);
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void updateSkipMode() {
    }

    // Relay handlers; the window's own controls are bound to them.
    void onActionRelay1(ActionEvent e) {}
    void onActionRelay2(ActionEvent e) {}
    void onActionRelay3(ActionEvent e) {}
    void onActionRelay4(ActionEvent e) {}
    void onActionRelay5(ActionEvent e) {}
    void onActionRelay7(ActionEvent e) {}
    void onActionRelay8(ActionEvent e) {}
    void onActionRelay11(ActionEvent e) {}
    static void access$600(MainWindow w, ActionEvent e) {}
    static void access$200(MainWindow w, ActionEvent e) {}
    static void access$500(MainWindow w, ActionEvent e) {}
    static void access$1700(MainWindow w, ChangeEvent e) {}
    static void access$100(MainWindow w, ChangeEvent e) {}
    static void access$2000(MainWindow w, ChangeEvent e) {}
    static void access$1000(MainWindow w, ItemEvent e) {}
    static void access$1200(MainWindow w, ItemEvent e) {}
    static void access$1600(MainWindow w, ItemEvent e) {}
    static void access$900(MainWindow w, MouseEvent e) {}
    static void access$1100(MainWindow w, MouseEvent e) {}
    static void access$800(MainWindow w, MouseEvent e) {}
}
