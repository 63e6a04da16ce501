package com.obterel.javaclient;

/** An outlet operation (0 off, 1 on, 2 reboot) for one outlet, or 0xFF for all. */
public class OutletCommand {
    public OutletInfo outletInfo;
    public int operation;
    public int outlet;
}
