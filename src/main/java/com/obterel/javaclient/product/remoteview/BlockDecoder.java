package com.obterel.javaclient.product.remoteview;

/**
 * Kind 3 blocks of 16x16 pixels. Plain blocks are runs of (count - 1, R, G, B). Colour-locked
 * blocks (subtype 254) hold two colours, R G B of the foreground then the background, and a
 * bitmap of one bit a pixel, row by row, most significant bit first, 1 = foreground.
 */
public class BlockDecoder {
    private int[] target;
    private int originX, originY, stride;

    public void reset() {
        target = null;
    }

    public void setTarget(int x, int y, int stride, int[] target) {
        this.originX = x;
        this.originY = y;
        this.stride = stride;
        this.target = target;
    }

    private void put(int index, int color) {
        int row = index / 16, column = index % 16;
        target[(originY + row) * stride + originX + column] = color;
    }

    private static int rgb(byte[] data, int i) {
        return ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
    }

    public void decode(byte[] data, short length, short pixels, boolean locked, short base) {
        int index = 0;
        for (int i = 0; i + 3 < length && index < pixels; i += 4) {
            int run = (data[i] & 0xff) + 1;
            int color = rgb(data, i + 1);
            for (int k = 0; k < run && index < pixels; k++)
                put(index++, color);
        }
    }

    public void decodeLocked(byte[] data, short length, short pixels, boolean locked, short base) {
        if (length < 6 + pixels / 8)
            return;
        int foreground = rgb(data, 0), background = rgb(data, 3);
        for (int index = 0; index < pixels; index++) {
            boolean set = (data[6 + index / 8] & (0x80 >> (index % 8))) != 0;
            put(index, set ? foreground : background);
        }
    }
}
