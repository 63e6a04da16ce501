/*
 * Movable Swing panel that holds a tool bar, a mode line and an info line (IP text and user
 * count). It can sit centred on the top or bottom edge of its parent, or float. Dragging moves it
 * inside the parent, and on release it snaps into the top or bottom area it overlaps. A repeating
 * two-second timer calls hidePanel, which shrinks a floating expanded panel to an icon and hides
 * any other panel; entering the panel stops the timer and restores it, and pinning keeps the timer
 * stopped. showPanel swaps in a caller's panel until showToolBar, and initialize must run once
 * before other use.
 */
package com.obterel.javaclient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.Timer;
import javax.swing.border.Border;

public class DockPanel extends JPanel implements MouseListener, MouseMotionListener {
    ImageIcon dockIcon;
    ImageIcon undockIcon;
    JButton pinButton = new JButton();
    /**
     * When true the auto-hide timer is kept stopped; PinActionListener toggles it.
     */
    boolean pinned = false;
    /**
     * Matters only while floating: when true, an unpinned floating panel runs the timer and
     * shrinks to the icon instead of hiding.
     */
    boolean expanded = false;
    /**
     * One of Top, Left, Bottom, Right or Floating; set from the config in initialize and changed
     * by dragging.
     */
    int dockState;
    boolean dragging = false;
    /**
     * Snap rectangles the size of the panel, centred on the parent's top and bottom edges; null
     * until updateDockBounds runs with a parent.
     */
    Rectangle topArea;
    Rectangle bottomArea;
    /**
     * Optional; it is given the panel's bounds after each drag step and after release.
     */
    OverlayPanel snapOverlay = null;
    /**
     * Pointer position inside the panel at press time, so dragging keeps that point under the
     * pointer.
     */
    int dragOffsetX = 0;
    int dragOffsetY = 0;
    Timer hideTimer;
    JToolBar toolBar = new JToolBar();
    JPanel toolBarPanel = new JPanel();
    JPanel modePanel = new JPanel();
    JPanel infoPanel = new JPanel();
    JLabel modeLabel = new JLabel("Mode");
    JLabel ipLabel = new JLabel("IP");
    JLabel extraLabel = new JLabel("IP2");
    JLabel userCountLabel = new JLabel("UserCount");
    JPanel contentPanel = new JPanel();
    JPanel collapsedPanel = new JPanel();
    Border lineBorder = BorderFactory.createLineBorder(Color.white, 1);
    /**
     * Size that setCollapsed restores; written by updateSize.
     */
    int expandedWidth;
    int expandedHeight;
    /**
     * True while only the icon panel is shown.
     */
    boolean collapsed;
    /**
     * Dock states; dockLocation handles the four edges and gives null for Floating.
     */
    static final int Top = 0;
    static final int Left = 1;
    static final int Bottom = 2;
    static final int Right = 3;
    static final int Floating = 4;
    MouseAdapter mouseHandler;
    LayoutManager layout;
    String modeText;
    String ip = "";
    String ipSuffix = "";
    final String alwaysOnTopTitle = "Always On Top";
    final String autoHideTitle = "Auto Hide";
    String alwaysOnTopLabel;
    String autoHideLabel;
    /**
     * True while showPanel's custom panel replaces the content; hidePanel and setCollapsed then do
     * nothing, and paint skips the fade.
     */
    boolean showingPanel;
    JPanel customPanel;
    /**
     * Set by toggleVisible; when false, mouse entry does not restore the panel and revealIfInside
     * does not show it.
     */
    boolean enabled;
    DockConfig dockConfig;
    Font font = new Font("Default", Font.PLAIN, 11);
    FontMetrics fontMetrics;
    /**
     * Width reserved for the IP text: its string width plus 44, set by refreshIpLabel; updateSize
     * widens the panel to fit it.
     */
    int textWidth;
    /**
     * Horizontal room in pixels that updateSize and refreshIpLabel keep beside the IP text.
     */
    int margin = 60;
    /**
     * Set by addNotify; until then updateHideTimer will not start the timer.
     */
    boolean started = false;
    private boolean fading = false;
    private float fadeAlpha = 0.50f;
    private boolean mouseOut = false;
    AlphaComposite composite = null;
    
    /**
     * Centres the panel along the chosen edge. Example: with a parent of 800x600 and a panel of
     * 162x58, Top gives (319, 0) and Bottom gives (319, 542). Floating or any other value gives
     * null.
     */
    static Point dockLocation(Dimension parent, Dimension toolBar, int location) {
        Point result = null;
        Dimension hostSize = parent;

        switch (location) {
            case Top:
                result = new Point((hostSize.width - toolBar.width) / 2, 0);
                break;
            case Left:
                result = new Point(0, (hostSize.height - toolBar.height) / 2);
                break;
            case Bottom:
                result = new Point((hostSize.width - toolBar.width) / 2, hostSize.height - toolBar.height);
                break;
            case Right:
                result = new Point(hostSize.width - toolBar.width, (hostSize.height - toolBar.height) / 2);
                break;
            default:
                break;
        }

        return result;
    }
    
    public DockPanel() {
        this.enabled = true;
    }
    
    /**
     * Styles the labels and builds two alternative contents. contentPanel stacks the tool bar,
     * mode line and info line in three equal rows, and collapsedPanel holds only the collapsed
     * icon at its natural size. Only contentPanel is added here; setCollapsed swaps between the
     * two.
     */
    void buildLayout() { 
        // updateSize and refreshIpLabel measure text with this, so buildLayout must run before
        // them.
        fontMetrics = new DockFontMetrics(this, font);
        textWidth = 0;
        modeLabel.setFont(font);
        ipLabel.setFont(font);
        userCountLabel.setFont(font);
        toolBar.setFloatable(false);
        toolBar.setBackground(Color.white);
        toolBar.setBorder(this.lineBorder);
        new ImageIcon(getClass().getResource("/res/tb_dock.gif"));
        toolBarPanel.add(toolBar);
        toolBarPanel.setLayout(new GridLayout(1, 1));
        modePanel.setBackground(Color.black);
        modePanel.setBorder(this.lineBorder);
        infoPanel.setBackground(Color.black);
        infoPanel.setBorder(this.lineBorder);
        modeLabel.setForeground(Color.yellow);
        ipLabel.setForeground(Color.yellow);
        extraLabel.setForeground(Color.yellow);
        ipLabel.setText("");
        extraLabel.setText("");
        // Clearing the mode label here is why initialize calls setMode only after buildLayout.
        modeLabel.setText("");

        // User Count
        ImageIcon allUserIcon = new ImageIcon(this.getClass().getResource("/res/alluser.PNG"));
        // The user count icon is set only when the profile reports support for this feature id.
        if (AppContext.getInstance().getProfile().isSupported(2011)) {
            userCountLabel.setIcon(allUserIcon);
        }
        userCountLabel.setText("");
        userCountLabel.setForeground(Color.yellow);
        userCountLabel.setForeground(Color.yellow);

        // The mode and info panels share one left-aligned flow layout with a 2 px horizontal gap
        // and no vertical gap.
        FlowLayout flow = new FlowLayout(FlowLayout.LEFT);
        flow.setHgap(2);
        flow.setVgap(0);
        modePanel.add(modeLabel);
        modePanel.setLayout(flow);
        infoPanel.setLayout(flow);
        infoPanel.add(ipLabel);
        infoPanel.add(extraLabel);
        infoPanel.add(userCountLabel);

        // Kept in a field so setCollapsed can put it back after switching to the null layout.
        layout = new GridLayout(1, 1);
        setLayout(layout);

        contentPanel.setLayout(new GridLayout(3, 1));
        contentPanel.add(toolBarPanel);
        contentPanel.add(modePanel);
        contentPanel.add(infoPanel);
        add(contentPanel);

        // With a null layout the icon label is placed by explicit bounds, and the panel takes the
        // icon's size, which setCollapsed copies to the dock panel.
        collapsedPanel.setLayout(null);
        ImageIcon collapsedIcon = new ImageIcon(getClass().getResource(AppContext.getInstance().getProfile().getCollapsedIconPath()));
        int iconWidth = collapsedIcon.getIconWidth();
        int iconHeight = collapsedIcon.getIconHeight();
        JLabel collapseLabel = new JLabel(collapsedIcon);
        collapsedPanel.add(collapseLabel);
        collapseLabel.setBounds(0, 0, iconWidth, iconHeight);
        collapsedPanel.setSize(iconWidth, iconHeight);
        this.setOpaque(false);
    }
    void initialize(DockConfig dockConfig) {
        this.showingPanel = false;
        this.dockConfig = dockConfig;
        mouseHandler = new DockMouseAdapter(this);
        dockIcon = new ImageIcon(getClass().getResource("/res/tb_dock.gif"));
        alwaysOnTopLabel = Messages.getInstance().translate(this.alwaysOnTopTitle);
        autoHideLabel = Messages.getInstance().translate(this.autoHideTitle);
        styleButton(pinButton, this.dockIcon, this.alwaysOnTopTitle, "Dock");
        undockIcon = new ImageIcon(getClass().getResource("/res/tb_undock.gif"));
        // Swing timers repeat, so hidePanel is called every two seconds while the timer runs.
        hideTimer = new Timer(2000, new AutoHideTimerListener(this));
        pinButton.addActionListener(new PinActionListener(this));
        dockState = dockConfig.getToolBarDockState();
        // Restores the saved position; setDockState moves a docked panel onto its edge once a
        // parent exists.
        setLocation(this.dockConfig.getToolBarX(), this.dockConfig.getToolBarY());
        buildLayout();
        addMouseMotionListener(this);
        addMouseListener(this);
        toolBar.addMouseListener(this);
        setMode("No Signal");
    }

    public int getOrientation() {
        return toolBar.getOrientation();
    }

    public void setOrientation(int orientation) {
        toolBar.setOrientation(orientation);
    }

    /** A floating panel goes back to the given place; a docked one stays at its edge. */
    public void setDockPosition(int x, int y) {
        if (dockState == Floating) {
            setLocation(x, y);
        }
    }

    public void setSnapOverlay(OverlayPanel snapOverlay) {
        this.snapOverlay = snapOverlay;
    }

    // Hook for right-clicks on tool buttons; does nothing here.
    public void onButtonClick(JButton button) {
    }

    public void addButton(JButton button) {
        toolBar.add(button);
    }

    public void clearButtons() {
        toolBar.removeAll();
    }

    /**
     * Has an effect only while floating. Turning it off restores the full content and stops the
     * timer so the panel stays open. Turning it on starts the timer for an unpinned panel so
     * hidePanel can shrink it to the icon.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (getDockState() == Floating) {
            if (!this.expanded) {
                setCollapsed(true);
                updateHideTimer(true);
            } else {
                updateHideTimer(pinned);
            }
        }
    }
    
    public boolean isExpanded()
    {
        return expanded;
    }

    /**
     * Width is the sum of the visible button widths, widened if needed to fit textWidth, margin
     * and the extra text. Height is fixed at 58 unless a custom panel is shown. Example: five 16
     * px buttons give 80; with textWidth 134 and no extra text, 134 + 60 > 80, so width becomes
     * 194, the IP label gets 134, and the final width is 196.
     */
    public void updateSize() {
        int width = 0;
        int height = 58;

        if (!this.showingPanel) {
            int N = toolBar.getComponentCount();
            for (int i = 0; i < N; ++i) {
                Component c = toolBar.getComponentAtIndex(i);
                if (c instanceof JButton) {
                    JButton button = (JButton) c;
                    if (button.isVisible()) {
                        width += c.getPreferredSize().width;
                    }
                }
            }

            Dimension rect = ipLabel.getPreferredSize();
            // Keeps the info line at least 15 px tall even when the label is empty.
            if (rect.getHeight() < 15.0D) {
                rect.height = 15;
            }

            int extraWidth = (int) this.fontMetrics.getStringBounds(extraLabel.getText(), null).getWidth();
            // With extra text, the extra label takes the width left after the margin and the IP
            // text, and the IP label gets exactly textWidth.
            if (extraWidth > 0) {
                if (textWidth + extraWidth + margin > width) {
                    width = textWidth + margin + extraWidth;
                    rect.width = extraWidth;
                } else {
                    rect.width = width - margin - textWidth;
                }
            } else {
                if (textWidth + extraWidth + margin > width) {
                    width = textWidth + margin + extraWidth;
                    rect.width = textWidth;
                } else {
                    rect.width = width - margin - extraWidth;
                }
            }

            if (extraWidth > 0) {
                extraLabel.setPreferredSize(rect);
                ipLabel.setPreferredSize(new Dimension(textWidth, rect.height));
            } else {
                // Without extra text the IP label is capped at textWidth + 50, and the extra label
                // shrinks to zero size.
                if (rect.width > textWidth + 50) {
                    rect.width = textWidth + 50;
                }
                ipLabel.setPreferredSize(rect);
                extraLabel.setPreferredSize(new Dimension(0, 0));
            }
        } else {
            width = customPanel.getPreferredSize().width;
            height = customPanel.getPreferredSize().height;

        }
        width += 2;
        setSize(width, height);
        // Snap areas depend on the new size, so they are recomputed before setDockState moves a
        // docked panel onto its edge.
        updateDockBounds();
        setDockState(this.getDockState());
        expandedWidth = width;
        // The height to restore stays 58 even after sizing for a custom panel.
        expandedHeight = 58;
        validate();
    }

    void updateDockBounds() {
        // Without a parent, the earlier areas (or null) stay in place.
        if (this.getParent() == null) {
            return;
        }
        Dimension hostSize = this.getParent().getSize();
        Dimension selfSize = getSize();
        Point top = dockLocation(hostSize, selfSize, Top);
        Point bottom = dockLocation(hostSize, selfSize, Bottom);
        topArea = new Rectangle(top);
        bottomArea = new Rectangle(bottom);
        Dimension size = getSize();
        topArea.setSize(size);
        bottomArea.setSize(size);
    }

    // Keeps the panel inside its parent when the parent is large enough.
    private Point clampLocation(int x, int y) {
        Dimension hostSize = getParent().getSize();
        Dimension selfSize = getSize();
        // If the parent is smaller than the panel in either direction, the point is returned
        // unchanged. Otherwise, with a parent of 800x600 and a panel of 196x58, (700, -5) becomes
        // (604, 0).
        if (hostSize.width < selfSize.width || hostSize.height < selfSize.height) {
            return new Point(x, y);
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x + selfSize.getWidth() > hostSize.getWidth()) {
            x = (int) (hostSize.getWidth() - selfSize.getWidth());
        }
        if (y + selfSize.getHeight() > hostSize.getHeight()) {
            y = (int) (hostSize.getHeight() - selfSize.getHeight());
        }
        return new Point(x, y);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        e.consume();
        dragging = true;
        // dragging is true here, so this always stops the timer during a drag.
        updateHideTimer(dragging);
        getParent().getSize();
        getSize();
        Point position = getLocation();
        // Event coordinates are relative to the panel, which moves with the drag, so the new
        // location is the current one plus the pointer's offset from where it was pressed.
        position = clampLocation(position.x + e.getX() - dragOffsetX, position.y + e.getY() - dragOffsetY);
        int xPos = position.x;
        int yPos = position.y;
        // Any drag undocks the panel; mouseReleased may dock it again.
        setDockState(DockPanel.Floating);
        setLocation(xPos, yPos);
        if (snapOverlay != null) {
            snapOverlay.updateBounds(this);
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        e.consume();
    }

    /**
     * Empty hook for right-clicks on the panel itself.
     */
    void onRightClick(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) {
            onRightClick(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        if (!enabled) {
            return;
        }
        // Brings back the full content if the panel had shrunk to the icon.
        if (collapsed) {
            setCollapsed(true);
        }
        updateHideTimer(true);
        // Re-applies the stored mode key: it is translated again, and any text set by setModeText
        // is replaced.
        setMode(modeText);
        mouseOut = false;
        repaint();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // The tool bar also reports to this listener; its exit events are ignored, and only the
        // panel's own exit starts the timer.
        if (e.getComponent() == toolBar) {
            return;
        }
        // Restarts auto-hide for an unpinned panel, unless the panel floats and is not expanded.
        if (getDockState() != Floating || expanded) {
            updateHideTimer(pinned);
        }
        mouseOut = true;
        repaint();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Refreshes the snap areas against the current parent size before a possible drag.
        updateDockBounds();
        dragOffsetX = e.getX();
        dragOffsetY = e.getY();
    }

    /**
     * Shows or hides the panel by hand. When shown, the timer is stopped; when hidden, the timer
     * follows the same rule as in mouseExited.
     */
    public void toggleVisible()
    {
        enabled = !enabled;
        setVisible(enabled);
        if( enabled ) {
            updateHideTimer(true);
        } else {
            if (getDockState() != Floating || expanded) {
                updateHideTimer(pinned);
            }
        }
        
    }
    @Override
    public void mouseReleased(MouseEvent e) {
        // After a drag, the panel docks to the top area if it overlaps it, else to the bottom
        // area; top wins when it overlaps both. Otherwise it stays floating and, when not
        // expanded, the timer stays stopped.
        if (dragging) {
            Rectangle rect = new Rectangle(getX(), getY(), getWidth(), getHeight());
            if (topArea.intersects(rect)) {
                setDockState(DockPanel.Top);
                updateHideTimer(this.pinned);
            } else if (bottomArea.intersects(rect)) {
                setDockState(DockPanel.Bottom);
                updateHideTimer(this.pinned);
            } else if (!expanded) {
                updateHideTimer(true);
            }
        } else if (getDockState() == Floating) {
            if (expanded) {
                updateHideTimer(this.pinned);
            } else {
                updateHideTimer(true);
            }
        }
        dragging = false;
        if (snapOverlay != null) {
            snapOverlay.updateBounds(this);
        }
    }

    /**
     * Returns the area a drag would dock into on release, checked top first as in mouseReleased;
     * returns null when not dragging or when over neither area.
     */
    public Rectangle getSnapArea() {
        int xPos = getX();
        int yPos = getY();
        if( !dragging ) return null;
        Rectangle rect = new Rectangle(xPos, yPos, getWidth(), getHeight());
        if (rect.intersects(topArea)) {
            return topArea;
        } else if (rect.intersects(bottomArea)) {
            return bottomArea;
        } else {
            return null;
        }
    }

    /**
     * Styles the spec's button with its icon resource only once; specs already marked added are
     * skipped. This method does not put the button in the tool bar; addButton does that.
     */
    public void addToolButton(ToolButtonSpec spec) {
        if( spec.isAdded() ) {
            return;
        }
        ImageIcon icon = new ImageIcon(getClass().getResource(spec.iconPath));
        styleButton(spec.button, icon, spec.tooltip, spec.actionCommand);
        spec.setAdded(true);
        // The shared DockMouseAdapter forwards enter, exit and right-click events from the button
        // to this panel.
        if( spec.hasMouseListener ) {
            spec.button.addMouseListener(mouseHandler);
        }
    }

    /**
     * Gives the button a bare icon look: no border, margin, rollover or focus, and a 16x18
     * preferred size, which updateSize adds up for the panel width. A null tooltip disables the
     * button.
     */
    public void styleButton(JButton button, ImageIcon icon, String tooltip, String command) {
        int width = 24;
        int height = 24;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = img.createGraphics();
        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(icon.getImage(), 3, 3, icon.getIconWidth(), icon.getIconHeight(), null);
        graphics.setColor(Color.black);//border
        graphics.drawRect(0, 1, width - 1, height - 3);
        new ImageIcon(img);
        button.setBorder(null);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setRolloverEnabled(false);
        button.setFocusPainted(false);
        button.setFocusable(false);
        button.setPreferredSize(new Dimension(16, 18));
        button.setText(null);
        button.setIcon(icon);
        button.setToolTipText(tooltip);
        button.setIconTextGap(0);
        button.setActionCommand(command);
        if (tooltip == null) {
            button.setEnabled(false);
        }
    }

    /**
     * Shows a hidden, enabled, docked panel when the point falls in the outer third of its snap
     * area. Example: a bottomArea at y 542 with height 58 gives the strip from y 580 to 598. A
     * floating panel is never revealed here.
     */
    public void revealIfInside(int x, int y) {
        Rectangle rect = null;
        if (isVisible()) {
            return;
        }
        if (getDockState() == DockPanel.Top) {
            rect = new Rectangle(topArea);
            rect.height /= 3;
        } else if (getDockState() == DockPanel.Bottom) {
            rect = new Rectangle(bottomArea);
            rect.y += rect.height * 2 / 3;
            rect.height /= 3;
        }
        if (rect == null) {
            return;
        }
        if (rect.contains(x, y) && enabled) {
            setVisible(true);
            updateHideTimer(true);
        }
    }

    /**
     * Keeps the untranslated key in modeText so mouseEntered can apply it again.
     */
    public void setMode(String mode) {
        this.modeText = mode;
        this.modeLabel.setText(Messages.getInstance().translate(mode));
    }

    public void setIpSuffix(String suffix) {
        // The suffix is always stored, but the label is rebuilt only once an IP is known.
        this.ipSuffix = suffix;
        if (ip.equalsIgnoreCase("")) {
            return;
        }
        this.refreshIpLabel();
    }

    public void setIp(String ip) {
        // Empty input is ignored, so the previous IP stays.
        if (ip.equalsIgnoreCase("")) {
            return;
        }

        this.ip = ip;
        this.refreshIpLabel();
    }

    /**
     * The label reads ip or ip/suffix. Example: text 90 px wide gives textWidth 134; in a 160 px
     * panel, 134 + 60 > 160, so the label gets 134; otherwise it would get the panel width minus
     * 60.
     */
    public void refreshIpLabel() {
        String label = ip;
        if (ipSuffix != null && ipSuffix.length() > 0) {
            label += "/" + ipSuffix;
        }
        this.ipLabel.setText(label);
        textWidth = (int) fontMetrics.getStringBounds(label, null).getWidth() + 44;
        Dimension rect = ipLabel.getPreferredSize();
        if (textWidth + margin > getWidth()) {
            rect.width = textWidth;
        } else {
            rect.width = getWidth() - margin;
        }
        ipLabel.setPreferredSize(rect);
    }

    public void setUserCountVisible(boolean value) {
        this.userCountLabel.setVisible(value);
    }

    public void setUserCount(String value) {
        this.userCountLabel.setText(value);
    }

    /**
     * Sets the label directly, without translating and without updating modeText, so the next
     * mouseEntered replaces this text.
     */
    public void setModeText(String text) {
        modeLabel.setText(text);
    }

    /**
     * Extra text changes the width needed, so the panel is resized at once.
     */
    public void setExtraInfo(String text) {
        this.extraLabel.setText(text);
        updateSize();
    }

    /**
     * Depth-first search by action command, ignoring case, that goes into each submenu's popup;
     * returns the first match or null.
     */
    public JMenuItem findMenuItem(JComponent menu, String command) {
        JMenuItem item = null;
        int N = menu.getComponentCount();
        for (int i = 0; i < N; ++i) {
            Component c = menu.getComponent(i);
            item = (JMenuItem) c;
            if (command.equalsIgnoreCase(item.getActionCommand())) {
                return item;
            }
            if (c instanceof JMenu) {
                JMenuItem test = findMenuItem(((JMenu) c).getPopupMenu(), command);
                if (test != null) {
                    return test;
                }
            }
        }
        return null;
    }

    /**
     * Called by the auto-hide timer. While a custom panel is shown nothing happens; a floating
     * expanded panel shrinks to the icon; every other panel is hidden.
     */
    void hidePanel() {
        if( this.showingPanel ) {
            return;
        }
        if (getDockState() == DockPanel.Floating && expanded) {
            if (!collapsed) {
                setCollapsed(false);
            }
        } else {
            setVisible(false);
        }
    }

    /**
     * restore true puts back contentPanel, its grid layout and the size saved by updateSize; false
     * swaps in the icon panel with a null layout at the icon's size. Ignored while a custom panel
     * is shown.
     */
    private void setCollapsed(boolean restore) {
        if( this.showingPanel ) {
            return;
        }
        if (restore) {
            removeAll();
            add(contentPanel);
            setLayout(layout);
            setSize(expandedWidth, expandedHeight);
            this.collapsed = false;
        } else {
            removeAll();
            setLayout(null);
            add(collapsedPanel);
            setSize(collapsedPanel.getSize());
            this.collapsed = true;
        }
    }

    /**
     * stop true stops the timer; false starts it only after addNotify, and only if it is not
     * already running.
     */
    void updateHideTimer(boolean stop) {
        if (stop) {
            hideTimer.stop();
        } else {
            if (started && !hideTimer.isRunning()) {
                hideTimer.start();
            }
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        started = true;
    }

    int getDockState() {
        return dockState;
    }

    /**
     * Top and Bottom move the panel onto the matching snap area and restart the timer when
     * unpinned; Floating clamps the current position; Left and Right are only stored. For Top and
     * Bottom, topArea and bottomArea must already be set.
     */
    void setDockState(int dockState) {
        this.dockState = dockState;
        if (dockState == DockPanel.Top) {
            setLocation(topArea.getLocation());
            if (!this.pinned) {
                hideTimer.restart();
            }
        } else if (dockState == DockPanel.Bottom) {
            setLocation(bottomArea.getLocation());
            if (!pinned) {
                hideTimer.restart();
            }
        } else if (dockState == DockPanel.Floating) {
            setLocation(clampLocation(getX(), getY()));
        }
    }

    void setFade(boolean enable, float alpha) {
        this.fading = enable;
        this.fadeAlpha = alpha;
        // The composite is built once here so every paint can reuse it.
        composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeAlpha);
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        // Paints translucent only while fading is on, no custom panel is shown and the pointer is
        // outside the panel; mouseEntered and mouseExited repaint so the change shows.
        if (this.fading && !showingPanel && this.getMousePosition() == null) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setComposite(composite);
        }
        super.paint(g);
    }

    void showPanel(JPanel panel) {
        // Runs before showingPanel is set, because setCollapsed returns early once it is true; a
        // floating panel therefore gets its full content back and its timer stopped first.
        this.setExpanded(false);
        this.customPanel = panel;
        this.removeAll();
        this.add(panel);
        // Sized to the custom panel; updateSize also uses its preferred size while showingPanel is
        // true.
        this.setSize(panel.getPreferredSize());
        showingPanel = true;
        this.validate();
        setVisible(true);
    }
    
    void showToolBar()
    {
        // Cleared before updateSize so that it measures the tool bar rather than the custom panel.
        showingPanel = false;
        this.removeAll();
        this.add(contentPanel);
        updateSize();
    }
}
