package com.obterel.javaclient.product.remoteview;

import java.awt.Point;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.obterel.javaclient.AppContext;
import com.obterel.javaclient.ClientSession;
import com.obterel.javaclient.DeviceLink;
import com.obterel.javaclient.DeviceStatus;
import com.obterel.javaclient.MainWindow;
import com.obterel.javaclient.Renderer;
import com.obterel.javaclient.VideoOutput;
import com.obterel.javaclient.ViewState;

/**
 * One remote view of a device: owns the video handler and the thread that reads the device's
 * messages. Video kinds 1, 2, 3, 4, 6 and 7 go to the handler; kind 5 messages (a subtype, a
 * 16-bit length and data) go to the session.
 */
public class KNProductImp implements Runnable {
    public Renderer renderer;
    public DeviceStatus deviceStatus;
    public DeviceLink connection;
    public DeviceLink controlChannel;
    public MainWindow frame;
    public int viewId = 0;
    final ClientSession session;
    final ViewState viewState = new ViewState();
    public final VideoOutput video;
    final byte[] info = new byte[2];
    final byte[] buf = new byte[4096];
    Thread reader;
    volatile boolean running;
    volatile boolean videoEnabled = true;

    public KNProductImp(ClientSession session) {
        this.session = session;
        renderer = session.getDisplay();
        deviceStatus = session.getDeviceStatus();
        connection = controlChannel = session.getProtocol();
        frame = session.getMainWindow();
        video = new VideoStreamHandler(this);
    }

    public ViewState getViewState() {
        return viewState;
    }

    /** Reads count more bytes of the current message into buf at offset. */
    public void readPayload(byte[] buf, int offset, int count) {
        try {
            connection.readFully(buf, offset, count);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void readFully(byte[] buf, int count) {
        readPayload(buf, 0, count);
    }

    public void send(byte[] data, int offset, int length) {
        connection.write(data, offset, length);
    }

    public void startVideo(Point offset) {
        video.startVideo(offset);
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean isCommentTitleEnabled() {
        return Boolean.parseBoolean(AppContext.getInstance().getConfig().get("comment.title", "false"));
    }

    public void start() {
        running = true;
        reader = new Thread(this, "device reader");
        reader.setDaemon(true);
        reader.start();
        video.startVideo(null);
    }

    /** Sends stop video; the reader ends when the device confirms it or the link closes. */
    public void stop() {
        running = false;
        video.stopVideo();
    }

    public void run() {
        try {
            while (true) {
                readFully(info, 2);
                int kind = (info[1] & 0x70) >>> 4;
                if (kind == 5) {
                    readFully(buf, 3);
                    int subtype = buf[0] & 0xff;
                    int length = (buf[1] & 0xff) | ((buf[2] & 0xff) << 8);
                    byte[] data = new byte[length];
                    readFully(data, length);
                    if (subtype == 0 && !running)
                        break;  // the device confirmed stop video
                    session.handleDeviceMessage(subtype, data);
                    continue;
                }
                int length = (info[1] & 0x3) << 8 | (info[0] & 0xff);
                readFully(buf, length);
                if (video.processMessage(info, buf) == 1)
                    video.startVideo(null);  // the frame was lost: ask for a fresh one
            }
        } catch (RuntimeException e) {
            if (running)
                AppContext.getInstance().getLogger().info("Device link ended: " + e);
        }
        running = false;
        session.onReaderEnded();
    }
}
