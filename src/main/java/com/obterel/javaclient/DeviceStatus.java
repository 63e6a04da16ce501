package com.obterel.javaclient;

/** What the device reports of itself: operator state, gray state, virtual media support and mount. */
public class DeviceStatus {
    public int operatorState;
    public int grayState;
    public int vmSupport;
    public int vmMounted;

    public DeviceStatus() {
    }

    public DeviceStatus(DeviceStatus other) {
        operatorState = other.operatorState;
        grayState = other.grayState;
        vmSupport = other.vmSupport;
        vmMounted = other.vmMounted;
    }
}
