package com.obterel.javaclient;

/** The remote video mode: size and refresh rate; reportedRate is the rate the device last sent. */
public class ViewState {
    public int width;
    public int height;
    public int refreshRate;
    public int reportedRate;
}
