package com.obterel.javaclient;

/** The power outlets the device reports: their count, status bits and names. */
public class OutletInfo {
    public int outletCount;
    public int[] outletStatus = new int[0];
    String[] names = new String[0];

    public String getOutletName(int index) {
        if (index < names.length && names[index] != null && names[index].length() > 0)
            return names[index];
        return "Outlet " + (index + 1);
    }
}
