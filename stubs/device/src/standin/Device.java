package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the KVM switch that the client logs in to. It is not the real device: it listens
 * on 127.0.0.1, checks logins against the accounts it is started with, draws a test screen of
 * its own and streams it, and acts on the commands it receives.
 *
 * Start: java -cp target/classes:target/test-classes standin.Device port=9000
 *        accounts=admin:secret:1+2,guest:guest:1 [functions=1,3,...]
 * (an account is user:password:privilege+privilege; privilege 2 allows the remote view)
 *
 * WIRE FORMAT (integers little-endian unless said otherwise)
 *
 * Connect and log in
 *   client: 'N' (plain) or 'E' (encrypted).
 *   'E': client sends its Diffie-Hellman value, device answers with its own, each as a 16-bit
 *        length and the big-endian bytes (group: RFC 3526 2048-bit MODP, generator 2). With the
 *        shared secret s (BigInteger.toByteArray), h = SHA-512(s); from here on both ways are
 *        AES-128/CTR with key h[0..16), client-to-device IV h[16..32), device-to-client IV
 *        h[32..48).
 *   client: user length (1), user (UTF-8), password length (1), password.
 *   device: 0 accepted, or 1 refused (then it closes); when accepted: privilege count (1),
 *        privileges (1 each), function count (2), function ids (2 each).
 *
 * Client to device, frames: length L (1), type (1), L bytes; when L is 0: type (1), length (2),
 * data. Types:
 *   96  start video 'V' (VideoStreamHandler.startVideo: height at 4, width at 8, quality at 12,
 *       zoom at 28); the device answers with a full frame.
 *   112 stop video 'S'; the device stops streaming and answers with message 5/0.
 *   1   control: 'P', shown size, 'Q', video size (3 bytes each: 12-bit width, 12-bit height).
 *   2   command: id (1), then its data. 1: a named command as text ("CADCmd", "TB_Next",
 *       "SendMouseSyncMode 2", ...); "TB_OSD" opens the on-screen GUI; "SendSkipMode 4" turns
 *       auto skip on, another number off, kept and reported in status entry 10. 2: edit box
 *       text: control id (1), text (GUI text, its UTF-16 code units low byte first). 3: sound (1):
 *       1 on (the device answers 5/5, then streams 5/4 in real time), 0 off. 12: outlet
 *       operation (0 off, 1 on, 2 reboot) (1), outlet (1, 0xFF all).
 *       4: virtual media: 1 mount: sector size (2), sector count (4); 0 unmount; 2 sectors read:
 *       sector (4), the bytes (fewer than asked when the read failed).
 *
 * Device to client, messages: info (2): info[0] = length bits 0-7, info[1] = bit 7 delta (the
 * block right after the previous one, no position), bits 6-4 kind, bit 2 V2, bits 1-0 length
 * bits 8-9. The length L counts the data; position and header bytes come on top.
 *   kind 1 tile: [x y] L bytes: the 16x16 tile as RGB555 (2 bytes a pixel, row by row).
 *   kind 2 clear screen: L = 0, then 8 bytes (rectangle).
 *   kind 3 block: [x y] subtype (1) then L-1 bytes. Subtype 254: foreground R G B, background
 *       R G B, 32 bytes bitmap (MSB first, 1 = foreground). Other subtypes: runs of
 *       (count - 1, R, G, B).
 *   kind 4 V2 frame part: (count << 4 | subtype) (1), count bytes, then L bytes. Subtype 2
 *       starts a frame, 3 continues it, 4 ends it (L = 0). The frame is 12 34 56 78, a JPEG of
 *       the screen, 87 'e' 'C' '!'.
 *   kind 4 block: [x y] (7 bits each) then L = 768 bytes: 16x16 R G B.
 *   kind 6 mode and status: width, height, offset x, offset y (2 each), rate (1; 0 = no signal),
 *       flag (1; 0 asks the client to resend start video), 6 bytes zero, then status entries
 *       of type (2), value (2): 1 operator state, 3 target index << 8 | user count, 4 target
 *       index, 5 status, 6 title flags (value 4, then 4 bytes), 7 title (value = length, then
 *       text), 8 comment (same), 10 skip mode (3 = auto), 14 target id. L counts from the 6
 *       zero bytes.
 *   kind 7 LEDs: L = 2: 0xED, bits (1 Num, 2 Caps, 4 Scroll).
 *   kind 5 other: subtype (1), length (2), data. 0 stop video done; 1 device status: gray,
 *       virtual media support, virtual media mounted (1 each); 2 outlets: count (1), status
 *       (1 each), names (length (1), text each); 3 cable length (1); 4 audio: two zero bytes,
 *       then 16-bit stereo big-endian PCM (at most 1200 bytes in all); 5 audio format: sample
 *       rate (4); 6 on-screen GUI draw
 *       command (RenderPanel.executeCommand): 20 fields of 4 bytes (signed) command, target,
 *       param, left, top, right, bottom, destX, destY, imageId, transparent, red, green, blue,
 *       style, option, state, value, extra, ownerId, then its data to the end. Command 25 (edit
 *       box): left, top, right in thousandths of the view, bottom - top + 1 the height in
 *       pixels, style the control id, option the maximum length, data the text; 7 virtual
 *       media sector request: 1 read or 2 write (1), sector (4), sector count (2), for a write
 *       the bytes (the client answers a read with command 4, 2).
 *   GUI text: ISO-8859-1, or when a character is above 0xFF: FE FF, then UTF-16 code units high
 *       byte first, a zero high byte sent as 2 and a unit with a zero low byte as F1, high byte.
 */
public class Device {
    final int port;
    final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
    int[] functions = { 1, 3, 4, 5, 6, 7, 10, 11, 13, 14, 16, 17, 18, 19, 20, 21, 22, 25, 26, 27, 100, 200, 201,
            1004, 2003, 2010, 2017, 2020 };
    ServerSocket server;
    final List<DeviceConnection> connections = new ArrayList<DeviceConnection>();
    final List<String> log = new ArrayList<String>();

    // What the device shows and reports, shared by its connections.
    int port_ = 0;
    int leds = 1;
    int skipMode = 3;  // status entry 10: 3 auto skip, 1 off
    int gray = 0;
    int vmSupport = 1;
    int vmMounted = 0;
    int cableLength = 1;
    int[] outletStatus = { 0x81, 0x01 };
    String comment = "Rack 4, left";

    public Device(int port, String accounts) {
        this.port = port;
        for (String account : accounts.split(",")) {
            String[] parts = account.split(":");
            this.accounts.put(parts[0], parts);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 9000;
        String accounts = "admin:secret:1+2";
        String functions = null;
        for (String arg : args) {
            if (arg.startsWith("port="))
                port = Integer.parseInt(arg.substring(5));
            else if (arg.startsWith("accounts="))
                accounts = arg.substring(9);
            else if (arg.startsWith("functions="))
                functions = arg.substring(10);
        }
        Device device = new Device(port, accounts);
        if (functions != null)
            device.setFunctions(functions);
        device.start();
        System.out.println("Stand-in device listening on 127.0.0.1:" + device.getPort());
    }

    public void setFunctions(String list) {
        String[] ids = list.split(",");
        functions = new int[ids.length];
        for (int i = 0; i < ids.length; i++)
            functions[i] = Integer.parseInt(ids[i].trim());
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    DeviceConnection connection = new DeviceConnection(this, socket);
                    Thread t = new Thread(connection, "device connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "device acceptor");
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        synchronized (connections) {
            for (DeviceConnection c : new ArrayList<DeviceConnection>(connections))
                c.close();
        }
    }

    /** What the device did, one line each, also printed. */
    synchronized void log(String line) {
        log.add(line);
        notifyAll();
        System.out.println("device: " + line);
    }

    public synchronized List<String> getLog() {
        return new ArrayList<String>(log);
    }

    /** Waits up to timeout ms for a log line that starts with prefix. */
    public synchronized String waitFor(String prefix, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        int seen = 0;
        while (true) {
            for (; seen < log.size(); seen++)
                if (log.get(seen).startsWith(prefix))
                    return log.get(seen);
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            wait(left);
        }
    }

    /** What the newest client should show now, or null before it logs in. */
    public java.awt.image.BufferedImage getClientView() {
        synchronized (connections) {
            if (connections.isEmpty())
                return null;
            VideoStreamer video = connections.get(connections.size() - 1).video;
            synchronized (video.clientView) {
                java.awt.image.BufferedImage copy = new java.awt.image.BufferedImage(VideoStreamer.W, VideoStreamer.H,
                        java.awt.image.BufferedImage.TYPE_INT_RGB);
                copy.setData(video.clientView.getRaster());
                return copy;
            }
        }
    }

    int userCount() {
        synchronized (connections) {
            return connections.size();
        }
    }
}
