package com.obterel.javaclient;

/** What the native media library needs to create a virtual drive from an image file. */
public class VMData {
    public String path;
    public int sectorSize = 512;
}
