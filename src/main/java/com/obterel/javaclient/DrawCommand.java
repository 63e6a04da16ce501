package com.obterel.javaclient;

/** One draw command of the device's on-screen GUI, as RenderPanel.executeCommand reads it. */
public class DrawCommand {
    public int command;
    public int target;
    public int param;
    public int left, top, right, bottom;
    public int destX, destY;
    public int imageId;
    public int transparent;
    public int red, green, blue;
    public int style;
    public int option;
    public int state;
    public int value;
    public int extra;
    public int ownerId;
    public byte[] data = new byte[0];
    public int size;
}
