/*
 * Describes one tool button: its slot, button, icon resource path, tooltip, action command and
 * flags. DockPanel.addToolButton reads these fields to style the button once, using added to skip
 * specs it has already handled.
 */
package com.obterel.javaclient;

import javax.swing.JButton;

public class ToolButtonSpec
{
    int slot;
    public JButton button;
    String tooltip;
    public String actionCommand;
    String iconPath;
    boolean hasMouseListener = false;
    public boolean enabled;
    public boolean toggleable;
    /**
     * Once true, addToolButton leaves the spec alone.
     */
    private boolean added;

    ToolButtonSpec(int slot, boolean active, boolean hasMouseListener, boolean toggleable, JButton button, String iconPath, String tooltip, String actionCommand) {

        this.slot = slot;
        this.enabled = active;
        this.button = button;
        this.tooltip = tooltip;
        this.actionCommand = actionCommand;
        this.iconPath = iconPath;
        this.hasMouseListener = hasMouseListener;
        this.toggleable = toggleable;
        this.added = false;
    }
    /**
     * Leaves the button, icon path, tooltip and command unset and starts out as added, so
     * addToolButton returns at once for such a spec.
     */
    ToolButtonSpec(int slot, boolean active, boolean toggleable, JButton button)
    {
        this.slot = slot;
        this.enabled = active;
        this.toggleable = toggleable;
        this.added = true;
    }
    boolean isAdded()
    {
        return added;
    }
    void setAdded(boolean value)
    {
        this.added = value;
    }
};
