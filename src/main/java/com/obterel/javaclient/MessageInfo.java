package com.obterel.javaclient;

/** The argument of Renderer.postMessage. */
public class MessageInfo {
    public int value;
    public int count;
    public DeviceStatus status;
}
