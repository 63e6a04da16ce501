package com.obterel.javaclient;

import java.awt.Point;

/** The video side of a remote view: decodes the device's messages and asks for video. */
public interface VideoOutput {
    int processMessage(byte[] info, byte[] buf);

    void startVideo(Point newOffset);

    void stopVideo();

    void pauseVideo();

    void sendResolution(boolean force);
}
