/*
 * Each control is wired to one handler through its own relay object, so each event lands in one of
 * the show, choose, switch, send, apply, confirm or cancel methods. The settings live in
 * DockConfig, plus the skip mode in Messages. read and write move them as one int array in a fixed
 * index order, and saved holds that array as the snapshot Cancel restores. refresh copies the
 * settings into the controls and always runs on the event thread. putIntoEffect pushes the
 * settings to the current session if one exists.
 */
package com.obterel.javaclient;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

/**
 * The video settings window. A toggle or choice changes its setting (DockConfig, the skip mode in
 * Messages) at once; a slider shows its value while it moves and changes its setting when
 * released. A released slider sends the video settings to the device (start video); Apply and OK
 * put every setting into effect in the open session and keep them; Cancel and closing the window
 * restore the settings kept when the window opened or at the last Apply, and put those into effect.
 */
public class SettingsWindow extends JFrame {
    static final String[] ZOOMS = { "100", "75", "50", "25" };
    static final String[] CURSORS = { "Dual", "Crosshair", "Single" };
    /**
     * JSlider clamps set values to its range, so a stored quality of 100 shows as 95 and is
     * written back as 95 by storeSliders.
     */
    final JSlider quality = new JSlider(25, 95);
    final JSlider detection = new JSlider(0, 10);
    final JSlider customValue = new JSlider(0, 255);
    /**
     * The initial "255" text makes pack size these labels for three digits before refresh sets the
     * real values.
     */
    final JLabel qualityText = new JLabel("255");
    final JLabel detectionText = new JLabel("255");
    final JLabel customText = new JLabel("255");
    final JCheckBox customSwitch = new JCheckBox("Custom value");
    final JCheckBox videoOption = new JCheckBox("Video option");
    final JCheckBox defaultMode = new JCheckBox("Default mode");
    final JCheckBox scaled = new JCheckBox("Scaled view");
    final JCheckBox autoSkip = new JCheckBox("Auto skip");
    final ButtonGroup zoomGroup = new ButtonGroup();
    final JRadioButton[] zoom = new JRadioButton[ZOOMS.length];
    final JRadioButton[] cursor = new JRadioButton[CURSORS.length];
    final JSpinner syncMode = new JSpinner(new SpinnerListModel(ControlToolbar.syncModeNames));
    /**
     * Taken when the window is shown and at each Apply, in read's index order.
     */
    int[] saved;

    public SettingsWindow() {
        super("Video Settings");
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new SettingsWindowClosingRelay(this));
        // Relay i goes to button i, so these arrays follow the order of ZOOMS and CURSORS.
        ActionListener[] zoomRelays = { new SettingsActionRelay1(this), new SettingsActionRelay2(this),
                new SettingsActionRelay3(this), new SettingsActionRelay4(this) };
        ActionListener[] cursorRelays = { new SettingsActionRelay5(this), new SettingsActionRelay6(this),
                new SettingsActionRelay7(this) };
        ButtonGroup cursorGroup = new ButtonGroup();
        for (int i = 0; i < zoom.length; i++)
            zoom[i] = radio(zoomGroup, ZOOMS[i] + "%", ZOOMS[i], zoomRelays[i]);
        for (int i = 0; i < cursor.length; i++)
            cursor[i] = radio(cursorGroup, CURSORS[i], String.valueOf(i), cursorRelays[i]);
        quality.addChangeListener(new SettingsChangeRelay1(this));
        quality.addMouseListener(new SettingsMouseReleaseRelay1(this));
        detection.addChangeListener(new SettingsChangeRelay2(this));
        detection.addMouseListener(new SettingsMouseReleaseRelay2(this));
        customValue.addChangeListener(new SettingsChangeRelay3(this));
        customValue.addMouseListener(new SettingsMouseReleaseRelay3(this));
        syncMode.addChangeListener(new SettingsChangeRelay4(this));
        videoOption.addActionListener(new SettingsActionRelay8(this));
        defaultMode.addActionListener(new SettingsActionRelay9(this));
        customSwitch.addActionListener(new SettingsActionRelay10(this));
        scaled.addItemListener(new SettingsItemRelay1(this));
        autoSkip.addItemListener(new SettingsItemRelay2(this));
        JButton apply = new JButton("Apply");
        apply.addActionListener(new SettingsActionRelay11(this));
        JButton ok = new JButton("OK");
        ok.addActionListener(new SettingsActionRelay12(this));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new SettingsActionRelay13(this));
        JPanel rows = new JPanel(new GridLayout(0, 1));
        rows.add(row(new JLabel("Video quality"), quality, qualityText));
        rows.add(row(new JLabel("Detection level"), detection, detectionText));
        rows.add(row(customSwitch, customValue, customText));
        rows.add(row(videoOption, defaultMode, scaled, autoSkip));
        rows.add(row(new JLabel("Zoom"), zoom[0], zoom[1], zoom[2], zoom[3]));
        rows.add(row(new JLabel("Cursor"), cursor[0], cursor[1], cursor[2]));
        rows.add(row(new JLabel("Mouse sync mode"), syncMode));
        rows.add(row(apply, ok, cancel));
        setContentPane(rows);
        pack();
    }

    static JRadioButton radio(ButtonGroup group, String text, String command, ActionListener relay) {
        JRadioButton button = new JRadioButton(text);
        button.setActionCommand(command);
        button.addActionListener(relay);
        group.add(button);
        return button;
    }

    static JPanel row(Component... components) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component c : components)
            row.add(c);
        return row;
    }

    static DockConfig config() {
        return AppContext.getInstance().getDockConfig();
    }

    /** Showing the window loads the controls and keeps the settings for Cancel. */
    @Override
    public void setVisible(boolean visible) {
        // Only a change from hidden to shown takes a snapshot, so showing a window that is already
        // visible keeps the earlier one.
        if (visible && !isVisible()) {
            saved = read();
            refresh();
        }
        super.setVisible(visible);
    }

    /** The settings the window edits, in the order write() takes them. */
    int[] read() {
        // Index order: 0 quality, 1 detection level, 2 custom value, 3 custom on, 4 video option,
        // 5 default mode, 6 zoom, 7 scaled, 8 skip mode, 9 cursor mode, 10 sync mode.
        DockConfig c = config();
        return new int[] { c.getVideoQuality(), c.getDetectionLevel(), c.getCustomValue(),
                c.isCustomValueEnabled() ? 1 : 0, c.isVideoOptionEnabled() ? 1 : 0, c.isDefaultMode() ? 1 : 0,
                c.getZoomLevel(), c.isScaled() ? 1 : 0, Messages.getInstance().getSkipMode(), c.getCursorMode(),
                c.getSyncMode() };
    }

    void write(int[] v) {
        DockConfig c = config();
        c.setVideoQuality(v[0]);
        c.setDetectionLevel(v[1]);
        c.setCustomValue(v[2]);
        c.setCustomValueEnabled(v[3] != 0);
        c.setVideoOptionEnabled(v[4] != 0);
        c.setDefaultMode(v[5] != 0);
        c.setZoomLevel(v[6]);
        c.setScaled(v[7] != 0);
        Messages.getInstance().setSkipMode(v[8]);
        c.setCursorMode(v[9]);
        c.setSyncMode(v[10]);
    }

    /** Reloads the controls from the settings. */
    public void refresh() {
        // Called off the event thread, it queues itself there and returns at once.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::refresh);
            return;
        }
        int[] v = read();
        quality.setValue(v[0]);
        detection.setValue(v[1]);
        customValue.setValue(v[2]);
        showQuality(null);
        showDetectionLevel(null);
        showCustomValue(null);
        customSwitch.setSelected(v[3] != 0);
        customValue.setEnabled(v[3] != 0);
        videoOption.setSelected(v[4] != 0);
        defaultMode.setSelected(v[5] != 0);
        // The group is cleared first, so a zoom level that is none of 100, 75, 50 or 25 leaves no
        // zoom button selected.
        zoomGroup.clearSelection();
        for (JRadioButton button : zoom)
            if (button.getActionCommand().equals(String.valueOf(v[6])))
                button.setSelected(true);
        // A change here fires the scaled item relay, which writes the same value back to
        // DockConfig.
        scaled.setSelected(v[7] != 0);
        // The box is checked only for skip mode 4.
        autoSkip.setSelected(v[8] == 4);
        // The cursor mode must be 0, 1 or 2, since it indexes the button array.
        cursor[v[9]].setSelected(true);
        // The sync mode is one-based; a value outside 1 to the number of names leaves the spinner
        // unchanged.
        if (v[10] >= 1 && v[10] <= ControlToolbar.syncModeNames.length)
            syncMode.setValue(ControlToolbar.syncModeNames[v[10] - 1]);
    }

    void storeSliders() {
        // Slider change listeners only update the labels, so slider values reach DockConfig only
        // here.
        config().setVideoQuality(quality.getValue());
        config().setDetectionLevel(detection.getValue());
        config().setCustomValue(customValue.getValue());
    }

    /** Cursor, sync mode, skip mode, scaling and the video settings take effect in the open session. */
    void putIntoEffect() {
        ClientSession session = ClientManager.getCurrentSession();
        // With no open session the settings stay only in DockConfig.
        if (session == null)
            return;
        session.getToolbar().refresh();
        session.getMainWindow().updateSkipMode();
        session.getCanvas().repaint();
        // startVideo sends the stored video settings to the device.
        session.getProduct().startVideo(null);
    }

    void showQuality(ChangeEvent e) {
        qualityText.setText(String.valueOf(quality.getValue()));
    }

    void showDetectionLevel(ChangeEvent e) {
        detectionText.setText(String.valueOf(detection.getValue()));
    }

    void showCustomValue(ChangeEvent e) {
        customText.setText(String.valueOf(customValue.getValue()));
    }

    /** A released slider: its value is stored and sent to the device. */
    void sendSliderValues(MouseEvent e) {
        storeSliders();
        ClientSession session = ClientManager.getCurrentSession();
        if (session != null)
            session.getProduct().startVideo(null);
    }

    void chooseZoom(ActionEvent e) {
        config().setZoomLevel(Integer.parseInt(e.getActionCommand()));
    }

    void chooseCursorMode(ActionEvent e) {
        config().setCursorMode(Integer.parseInt(e.getActionCommand()));
    }

    void chooseSyncMode(ChangeEvent e) {
        // The spinner's list holds only these names, so the result is one-based: the first name
        // gives 1.
        config().setSyncMode(Arrays.asList(ControlToolbar.syncModeNames).indexOf(syncMode.getValue()) + 1);
    }

    void switchVideoOption(ActionEvent e) {
        config().setVideoOptionEnabled(videoOption.isSelected());
    }

    void switchDefaultMode(ActionEvent e) {
        config().setDefaultMode(defaultMode.isSelected());
    }

    void switchCustomValue(ActionEvent e) {
        config().setCustomValueEnabled(customSwitch.isSelected());
        // The slider stays disabled while the custom value is off.
        customValue.setEnabled(customSwitch.isSelected());
    }

    void switchScaledView(ItemEvent e) {
        config().setScaled(e.getStateChange() == ItemEvent.SELECTED);
    }

    void switchAutoSkip(ItemEvent e) {
        // Checked means skip mode 4, unchecked means 1.
        Messages.getInstance().setSkipMode(e.getStateChange() == ItemEvent.SELECTED ? 4 : 1);
    }

    void applySettings(ActionEvent e) {
        // Sliders moved by keyboard fire no mouse release, so their values are stored here before
        // the snapshot is taken.
        storeSliders();
        saved = read();
        putIntoEffect();
    }

    void confirmSettings(ActionEvent e) {
        // Hiding afterwards takes no snapshot, so saved stays the one just made by Apply.
        applySettings(e);
        setVisible(false);
    }

    void cancelSettings(ActionEvent e) {
        // The snapshot is written back first, so refresh shows the restored values and
        // putIntoEffect sends them.
        write(saved);
        refresh();
        putIntoEffect();
        setVisible(false);
    }

    void cancelOnClose(WindowEvent e) {
        // cancelSettings does not read its event, so null is passed.
        cancelSettings(null);
    }
}
