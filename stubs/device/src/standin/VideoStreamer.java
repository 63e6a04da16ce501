package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * The stand-in device's screen for one client: a test screen showing the selected port and the
 * time, sent as a JPEG frame, then as 16x16 block updates through kinds 1, 3 and 4 in turn, with
 * the mode, status entries and LEDs. clientView is what the client should show.
 */
class VideoStreamer implements Runnable {
    static final int W = 640, H = 480;
    final DeviceConnection connection;
    final Device device;
    final BufferedImage screen = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
    final BufferedImage clientView = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
    final int[] lastSource = new int[W * H];
    Thread thread;
    volatile boolean streaming;
    volatile boolean fullFrame;
    volatile boolean announce = true;
    int quality = 75;
    int lastBlock = -2;
    int turn;
    long tick;

    VideoStreamer(DeviceConnection connection) {
        this.connection = connection;
        this.device = connection.device;
    }

    synchronized void start(int quality) {
        this.quality = Math.max(5, Math.min(100, quality));
        fullFrame = true;
        streaming = true;
        if (thread == null) {
            thread = new Thread(this, "device video");
            thread.setDaemon(true);
            thread.start();
        }
    }

    void stop() {
        streaming = false;
    }

    public void run() {
        try {
            while (!connection.socket.isClosed()) {
                if (streaming) {
                    if (announce) {
                        announce = false;
                        sendMode();
                        sendLeds();
                        sendDeviceStatus();
                        sendOutlets();
                        connection.sendOther(3, new byte[] { (byte) device.cableLength });
                    }
                    draw();
                    if (fullFrame) {
                        fullFrame = false;
                        sendFrame();
                    } else
                        sendChangedBlocks();
                    if (++tick % 7 == 0)
                        sendMode();
                }
                Thread.sleep(300);
            }
        } catch (IOException | InterruptedException e) {
            // connection closed
        }
    }

    void draw() {
        Graphics2D g = screen.createGraphics();
        int port = device.port_;
        for (int y = 0; y < H; y += 40) {
            g.setColor(new Color((y * 255 / H), 80 + port * 20, 255 - (y * 255 / H)));
            g.fillRect(0, y, W, 40);
        }
        g.setColor(Color.white);
        g.fillRect(96, 160, 448, 160);
        g.setColor(Color.black);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 40));
        g.drawString("PORT " + (port + 1), 224, 224);
        g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 224, 288);
        int x = (int) (tick * 16 % (W - 32));
        g.setColor(Color.red);
        g.fillRect(x, 400, 32, 32);
        g.dispose();
        if (device.gray != 0)
            for (int y = 0; y < H; y++)
                for (int i = 0; i < W; i++) {
                    int p = screen.getRGB(i, y);
                    int l = (((p >> 16) & 0xff) * 30 + ((p >> 8) & 0xff) * 59 + (p & 0xff) * 11) / 100;
                    screen.setRGB(i, y, 0xff000000 | l << 16 | l << 8 | l);
                }
    }

    /** Kind 6: mode, then the status entries. */
    void sendMode() throws IOException {
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv.write(new byte[6]);
        entry(tlv, 1, 1);
        entry(tlv, 3, (device.port_ << 8) | device.userCount());
        entry(tlv, 4, device.port_);
        entry(tlv, 6, 4);
        int flags = (device.port_ << 16) | 0xffff;
        tlv.write(new byte[] { (byte) flags, (byte) (flags >> 8), (byte) (flags >> 16), (byte) (flags >> 24) });
        text(tlv, 7, "Server " + (device.port_ + 1));
        text(tlv, 8, device.comment);
        entry(tlv, 14, device.port_);
        entry(tlv, 10, device.skipMode);
        byte[] entries = tlv.toByteArray();
        byte[] message = new byte[12 + entries.length];
        header(message, 0, 6, false, false, entries.length);
        message[2] = (byte) W;
        message[3] = (byte) (W >> 8);
        message[4] = (byte) H;
        message[5] = (byte) (H >> 8);
        message[10] = 60;
        message[11] = 1;
        System.arraycopy(entries, 0, message, 12, entries.length);
        connection.send(message);
    }

    static void entry(ByteArrayOutputStream out, int type, int value) {
        out.write(type);
        out.write(type >> 8);
        out.write(value);
        out.write(value >> 8);
    }

    static void text(ByteArrayOutputStream out, int type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        entry(out, type, bytes.length);
        out.write(bytes);
    }

    static void header(byte[] message, int at, int kind, boolean delta, boolean v2, int length) {
        message[at] = (byte) length;
        message[at + 1] = (byte) ((delta ? 0x80 : 0) | (kind << 4) | (v2 ? 4 : 0) | ((length >> 8) & 3));
    }

    void sendLeds() throws IOException {
        byte[] message = { 2, 0x70, (byte) 0xED, (byte) device.leds };
        connection.send(message);
    }

    void sendDeviceStatus() throws IOException {
        connection.sendOther(1, new byte[] { (byte) device.gray, (byte) device.vmSupport, (byte) device.vmMounted });
    }

    void sendOutlets() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(device.outletStatus.length);
        for (int s : device.outletStatus)
            out.write(s);
        for (int i = 0; i < device.outletStatus.length; i++) {
            byte[] name = ("Outlet " + (char) ('A' + i)).getBytes(StandardCharsets.UTF_8);
            out.write(name.length);
            out.write(name);
        }
        connection.sendOther(2, out.toByteArray());
    }

    /** Kind 4 V2: the JPEG frame in parts of at most 1000 bytes. */
    void sendFrame() throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        jpeg.write(new byte[] { 0x12, 0x34, 0x56, 0x78 });
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(jpeg);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(screen, null, null), param);
        stream.close();
        writer.dispose();
        jpeg.write(new byte[] { (byte) 0x87, 'e', 'C', '!' });
        byte[] frame = jpeg.toByteArray();
        for (int at = 0; at < frame.length; at += 1000) {
            int length = Math.min(1000, frame.length - at);
            byte[] message = new byte[3 + length];
            header(message, 0, 4, false, true, length);
            message[2] = (byte) (at == 0 ? 2 : 3);
            System.arraycopy(frame, at, message, 3, length);
            connection.send(message);
        }
        connection.send(new byte[] { 0, 0x44, 4 });
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(frame, 4, frame.length - 8));
        synchronized (clientView) {
            clientView.getRaster().setDataElements(0, 0, W, H, decoded.getRGB(0, 0, W, H, null, 0, W));
        }
        screen.getRaster().getDataElements(0, 0, W, H, lastSource);
        lastBlock = -2;
    }

    /** The 16x16 blocks that changed since they were last sent, each through the next kind. */
    void sendChangedBlocks() throws IOException {
        int[] block = new int[256];
        int columns = W / 16;
        for (int index = 0; index < columns * (H / 16); index++) {
            int bx = index % columns, by = index / columns;
            screen.getRaster().getDataElements(bx * 16, by * 16, 16, 16, block);
            boolean changed = false;
            for (int i = 0; i < 256 && !changed; i++)
                changed = block[i] != lastSource[(by * 16 + i / 16) * W + bx * 16 + i % 16];
            if (!changed)
                continue;
            for (int i = 0; i < 256; i++)
                lastSource[(by * 16 + i / 16) * W + bx * 16 + i % 16] = block[i];
            int[] shown = sendBlock(index, bx, by, block);
            synchronized (clientView) {
                clientView.getRaster().setDataElements(bx * 16, by * 16, 16, 16, shown);
            }
        }
    }

    /** Sends one block and returns the pixels the client decodes from it. */
    int[] sendBlock(int index, int bx, int by, int[] block) throws IOException {
        boolean delta = index == lastBlock + 1 && bx != 0;
        lastBlock = index;
        int kind = turn++ % 4;
        byte[] data;
        int[] shown = block.clone();
        if (kind == 1 || kind == 2) {
            data = kind == 2 ? twoColours(block) : runs(block);
            if (data == null || data.length > 1000) {
                kind = 0;
                data = null;
            } else
                return send(3, delta, bx, by, data, shown);
        }
        if (kind == 0) {
            data = new byte[512];
            for (int i = 0; i < 256; i++) {
                int p = block[i];
                int r = (p >> 19) & 31, g = (p >> 11) & 31, b = (p >> 3) & 31;
                int v = (r << 10) | (g << 5) | b;
                data[2 * i] = (byte) v;
                data[2 * i + 1] = (byte) (v >> 8);
                shown[i] = ((r << 3 | r >> 2) << 16) | ((g << 3 | g >> 2) << 8) | (b << 3 | b >> 2);
            }
            return send(1, delta, bx, by, data, shown);
        }
        data = new byte[768];
        for (int i = 0; i < 256; i++) {
            data[3 * i] = (byte) (block[i] >> 16);
            data[3 * i + 1] = (byte) (block[i] >> 8);
            data[3 * i + 2] = (byte) block[i];
        }
        return send(4, delta, bx, by, data, shown);
    }

    int[] send(int kind, boolean delta, int bx, int by, byte[] data, int[] shown) throws IOException {
        int position = delta ? 0 : 2;
        byte[] message = new byte[2 + position + data.length];
        header(message, 0, kind, delta, false, data.length);
        if (!delta) {
            message[2] = (byte) bx;
            message[3] = (byte) by;
        }
        System.arraycopy(data, 0, message, 2 + position, data.length);
        connection.send(message);
        return shown;
    }

    /** Kind 3 subtype 0: runs of (count - 1, R, G, B). */
    static byte[] runs(int[] block) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        for (int i = 0; i < 256;) {
            int run = 1;
            while (i + run < 256 && run < 256 && block[i + run] == block[i])
                run++;
            out.write(run - 1);
            out.write(block[i] >> 16);
            out.write(block[i] >> 8);
            out.write(block[i]);
            i += run;
        }
        return out.toByteArray();
    }

    /** Kind 3 subtype 254 for a block of at most two colours, else null. */
    static byte[] twoColours(int[] block) {
        int fg = block[0], bg = block[0];
        for (int p : block)
            if (p != fg) {
                if (bg != fg && p != bg)
                    return null;
                bg = p;
            }
        byte[] data = new byte[39];
        data[0] = (byte) 254;
        int[] colours = { fg, bg };
        for (int c = 0; c < 2; c++) {
            data[1 + 3 * c] = (byte) (colours[c] >> 16);
            data[2 + 3 * c] = (byte) (colours[c] >> 8);
            data[3 + 3 * c] = (byte) colours[c];
        }
        for (int i = 0; i < 256; i++)
            if (block[i] == fg)
                data[7 + i / 8] |= 0x80 >> (i % 8);
        return data;
    }

    void onNamedCommand(String command) throws IOException {
        String[] ports = { "TB_First", "TB_Previous", "TB_Next", "TB_Last" };
        int port = device.port_;
        if (command.equals(ports[0]))
            port = 0;
        else if (command.equals(ports[1]))
            port = Math.max(0, port - 1);
        else if (command.equals(ports[2]) || command.equals("TB_Scan"))
            port = Math.min(7, port + 1);
        else if (command.equals(ports[3]))
            port = 7;
        else if (command.equals("NumLock"))
            toggleLed(1);
        else if (command.equals("CapsLock"))
            toggleLed(2);
        else if (command.equals("ScrlLock"))
            toggleLed(4);
        else if (command.equals("Gray")) {
            device.gray = 1;
            sendDeviceStatus();
            fullFrame = true;
        } else if (command.startsWith("SendSkipMode ")) {
            device.skipMode = command.endsWith(" 4") ? 3 : 1;
            sendMode();
        } else if (command.equals("TB_Cat5"))
            connection.sendOther(3, new byte[] { (byte) device.cableLength });
        if (port != device.port_) {
            device.port_ = port;
            device.log("port " + (port + 1));
            sendMode();
            fullFrame = true;
        }
    }

    void toggleLed(int bit) throws IOException {
        device.leds ^= bit;
        device.log("leds " + device.leds);
        sendLeds();
    }

    void onOutletCommand(int operation, int outlet) throws IOException {
        for (int i = 0; i < device.outletStatus.length; i++)
            if (outlet == 0xff || outlet == i) {
                if (operation == 0)
                    device.outletStatus[i] &= ~0x80;
                else
                    device.outletStatus[i] |= 0x80;
            }
        sendOutlets();
    }
}
