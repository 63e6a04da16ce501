package com.obterel.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;

/** The video settings window. */
public class SettingsWindow extends JFrame {
    public SettingsWindow() {
        super("Video Settings");
    }

    /** Reloads the controls from the settings. */
    public void refresh() {
    }

    void onActionRelay1(ActionEvent e) {}
    void onActionRelay2(ActionEvent e) {}
    void onActionRelay3(ActionEvent e) {}
    void onActionRelay4(ActionEvent e) {}
    void onActionRelay5(ActionEvent e) {}
    void onActionRelay6(ActionEvent e) {}
    void onActionRelay7(ActionEvent e) {}
    void onActionRelay8(ActionEvent e) {}
    void onActionRelay9(ActionEvent e) {}
    static void access$2200(SettingsWindow w, ActionEvent e) {}
    static void access$200(SettingsWindow w, ActionEvent e) {}
    static void access$300(SettingsWindow w, ActionEvent e) {}
    static void access$400(SettingsWindow w, ActionEvent e) {}
    static void access$1500(SettingsWindow w, ChangeEvent e) {}
    static void access$1900(SettingsWindow w, ChangeEvent e) {}
    static void access$2000(SettingsWindow w, ChangeEvent e) {}
    static void access$2100(SettingsWindow w, ChangeEvent e) {}
    static void access$1600(SettingsWindow w, ItemEvent e) {}
    static void access$700(SettingsWindow w, ItemEvent e) {}
    static void access$500(SettingsWindow w, MouseEvent e) {}
    static void access$600(SettingsWindow w, MouseEvent e) {}
    static void access$800(SettingsWindow w, MouseEvent e) {}
    static void access$000(SettingsWindow w, WindowEvent e) {}
}
