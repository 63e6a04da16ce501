package com.obterel.javaclient;

/** The sector bytes that the native media library reads for the device. */
public class VMDataStruct {
    public byte[] data = new byte[65536];
    public int length;
}
