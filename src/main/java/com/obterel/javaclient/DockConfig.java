/*
 * Typed access to the remote view's settings, which are kept as strings in a shared SettingsStore.
 * Each getter parses the stored value or falls back to its default, and each setter writes to the
 * store at once. Booleans are stored as 0 or 1, and the button flags as one digit per slot.
 */
package com.obterel.javaclient;

/**
 * The remote view's saved settings: control panel dock state, position, orientation and button
 * flags; cursor, sync mode, zoom and scaling; the video settings sent with start video.
 */
public class DockConfig {
    /**
     * No values are cached here, so every getter reads the store's current value.
     */
    final AppContext.SettingsStore store;

    DockConfig(AppContext.SettingsStore store) {
        this.store = store;
    }

    int getInt(String key, int def) {
        // The default goes through the same parse as a stored value, so a stored value that is not
        // a number throws NumberFormatException.
        return Integer.parseInt(store.get(key, String.valueOf(def)));
    }

    void setInt(String key, int value) {
        store.set(key, String.valueOf(value));
    }

    public int getToolBarDockState() { return getInt("dock.state", DockPanel.Top); }
    public void setToolBarDockState(int state) { setInt("dock.state", state); }
    /**
     * The toolbar position has no keys of its own and shares panel.x and panel.y.
     */
    public int getToolBarX() { return getPanelX(); }
    public int getToolBarY() { return getPanelY(); }
    public int getPanelX() { return getInt("panel.x", 0); }
    public void setPanelX(int x) { setInt("panel.x", x); }
    public int getPanelY() { return getInt("panel.y", 0); }
    public void setPanelY(int y) { setInt("panel.y", y); }
    public int getOrientation() { return getInt("orientation", javax.swing.SwingConstants.HORIZONTAL); }
    public int getCursorMode() { return getInt("cursor.mode", 0); }
    public void setCursorMode(int mode) { setInt("cursor.mode", mode); }
    public int getSyncMode() { return getInt("sync.mode", 1); }
    public void setSyncMode(int mode) { setInt("sync.mode", mode); }
    public int getZoomLevel() { return getInt("zoom", 100); }
    public void setZoomLevel(int zoom) { setInt("zoom", zoom); }
    /**
     * Any nonzero stored value reads as true.
     */
    public boolean isScaled() { return getInt("scaled", 0) != 0; }
    public void setScaled(boolean scaled) { setInt("scaled", scaled ? 1 : 0); }
    public int getVideoQuality() { return getInt("video.quality", 75); }
    public void setVideoQuality(int quality) { setInt("video.quality", quality); }
    public int getDetectionLevel() { return getInt("video.detection", 5); }
    public void setDetectionLevel(int level) { setInt("video.detection", level); }
    public boolean isCustomValueEnabled() { return getInt("video.custom.enabled", 0) != 0; }
    public void setCustomValueEnabled(boolean enabled) { setInt("video.custom.enabled", enabled ? 1 : 0); }
    public int getCustomValue() { return getInt("video.custom.value", 0); }
    public void setCustomValue(int value) { setInt("video.custom.value", value); }
    public boolean isVideoOptionEnabled() { return getInt("video.option", 0) != 0; }
    public void setVideoOptionEnabled(boolean enabled) { setInt("video.option", enabled ? 1 : 0); }
    public boolean isDefaultMode() { return getInt("video.default.mode", 1) != 0; }
    public void setDefaultMode(boolean on) { setInt("video.default.mode", on ? 1 : 0); }

    /** One byte per button slot, 1 = shown; all shown until saved. */
    public byte[] getButtonFlags() {
        // There are always 32 slots, whatever the length of the saved string.
        byte[] flags = new byte[32];
        String saved = store.get("buttons", "");
        for (int i = 0; i < flags.length; i++)
            flags[i] = (byte) (i < saved.length() ? saved.charAt(i) - '0' : 1);
        return flags;
    }

    public void setButtonFlags(byte[] flags) {
        StringBuilder saved = new StringBuilder();
        for (byte flag : flags)
            saved.append(flag != 0 ? '1' : '0');
        store.set("buttons", saved.toString());
    }
}
