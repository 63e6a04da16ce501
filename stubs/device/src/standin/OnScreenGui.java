package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the KVM switch's own on-screen GUI, which the device draws on the client. It is
 * not the real device's menu: on "TB_OSD" it draws a small window into the client's layer 0
 * through the draw commands of kind 5 subtype 6 (a title, an icon it caches, a list with a scroll
 * bar, a button and an edit box), and it draws the text that comes back from the edit box below
 * the box and offers it in the box again.
 */
class OnScreenGui {
    static final int W = 300, H = 200, X = 170, Y = 120, EDIT_ID = 7, MAX_LENGTH = 40;
    final DeviceConnection connection;
    boolean open;

    OnScreenGui(DeviceConnection connection) {
        this.connection = connection;
    }

    void open() throws IOException {
        draw(1, 0, 0, 0, W, H, null);
        draw(20, 0, X, Y, 0, 0, null);
        colour(212, 208, 200);
        draw(8, 0, 0, 0, W, H, null);
        draw(14, 2, 0, 0, W, H, null);
        colour(10, 36, 106);
        draw(8, 1, 3, 3, W - 3, 22, null);
        colour(255, 255, 255);
        draw(9, 1, 8, 5, W - 30, 21, text("Stand-in device GUI"));
        draw(6, 0, 0, 0, 0, 0, icon(), 0, 0, 1);
        draw(10, 0, 0, 0, 0, 0, null, W - 22, 5, 1);
        draw(14, 1, 10, 28, W - 10, 112, null);
        colour(255, 255, 255);
        draw(8, 0, 12, 30, W - 28, 110, null);
        draw(18, 0, 12, 30, W - 28, 48, text("Port 1  Server A"), 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 2);
        draw(18, 0, 12, 48, W - 28, 66, text("Port 2  Server B"), 0, 0, 1, 0, 0, 0, 0, 2);
        draw(17, 0, W - 28, 30, W - 12, 110, null, 0, 0, 0, 0, 0, 0, 0, 1, 0, 18, 30);
        colour(0, 0, 0);
        draw(9, 0, 12, 123, 60, 139, text("Name:"));
        draw(14, 1, 60, 120, W - 12, 142, null);
        colour(255, 255, 255);
        draw(8, 0, 62, 122, W - 14, 140, null);
        draw(15, 1, W - 80, 168, W - 12, 192, text("OK"), 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1);
        draw(19, 1, 0, 0, 0, 0, null);
        open = true;
        editBox(new byte[0]);
    }

    /** The edit box's text (command 2) in the device's order: logged, drawn and offered again. */
    void onEditText(int id, byte[] text) throws IOException {
        if (text.length >= 2 && text[0] == (byte) 0xFE && text[1] == (byte) 0xFF)
            for (int i = 2; i + 1 < text.length; i += 2) {
                byte b = text[i];
                text[i] = text[i + 1];
                text[i + 1] = b;
            }
        connection.device.log("edit " + id + " " + decode(text.clone()));
        if (!open)
            return;
        colour(212, 208, 200);
        draw(8, 0, 12, 146, W - 12, 164, null);
        colour(0, 0, 128);
        draw(9, 1, 12, 147, 90, 163, text("Device got:"));
        draw(9, 0, 92, 147, W - 12, 163, text);
        editBox(text);
    }

    static String decode(byte[] text) {
        if (text.length < 2 || text[0] != (byte) 0xFE || text[1] != (byte) 0xFF)
            return new String(text, StandardCharsets.ISO_8859_1);
        for (int i = 2; i + 1 < text.length; i += 2)
            if (text[i] == 2)
                text[i] = 0;
            else if (text[i] == (byte) 0xF1) {
                text[i] = text[i + 1];
                text[i + 1] = 0;
            }
        return new String(text, StandardCharsets.UTF_16);
    }

    /** Command 25 over the white field, in thousandths of the screen (rounded up). */
    void editBox(byte[] text) throws IOException {
        int w = VideoStreamer.W, h = VideoStreamer.H, top = ((Y + 122) * 1000 + h - 1) / h;
        draw(25, 0, ((X + 62) * 1000 + w - 1) / w, top, ((X + W - 14) * 1000 + w - 1) / w, top + 17, text, 0, 0,
                0, 0, 0, 0, 0, EDIT_ID, MAX_LENGTH);
    }

    void colour(int red, int green, int blue) throws IOException {
        draw(4, 0, 0, 0, 0, 0, null, 0, 0, 0, 0, red, green, blue, 1);
    }

    static byte[] text(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A 16x16 monitor icon, palette pixels, index 0 the transparent key colour. */
    static byte[] icon() {
        ByteBuffer b = ByteBuffer.allocate(20 + 768 + 256);
        b.putInt(16).putInt(16).putInt(20 + 768).put((byte) 0).put((byte) 255).put((byte) 0).put((byte) 255).putInt(1);
        b.put(new byte[] { (byte) 255, 0, (byte) 255, 40, 40, 40, 60, 110, (byte) 220 }).position(20 + 768);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                b.put((byte) (y < 12 && x > 0 && x < 15 ? (y > 1 && y < 10 && x > 1 && x < 14 ? 2 : 1)
                        : y > 11 && x > 5 && x < 10 || y == 15 && x > 2 && x < 13 ? 1 : 0));
        return b.array();
    }

    /**
     * One draw command for layer 0: command, param, left, top, right, bottom, its data, then the
     * fields from destX on (the rest zero).
     */
    void draw(int command, int param, int left, int top, int right, int bottom, byte[] data, int... more)
            throws IOException {
        byte[] d = data == null ? new byte[0] : data;
        ByteBuffer b = ByteBuffer.allocate(80 + d.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(command).putInt(0).putInt(param).putInt(left).putInt(top).putInt(right).putInt(bottom);
        for (int i = 0; i < 13; i++)
            b.putInt(i < more.length ? more[i] : 0);
        b.put(d);
        connection.sendOther(6, b.array());
    }
}
