package com.obterel.javaclient;

/**
 * The sector bytes that the native media library reads for the device; at most 32 KB, so that
 * they fit in one command frame (16-bit length).
 */
public class VMDataStruct {
    public byte[] data = new byte[32768];
}
