package com.obterel.javaclient.product.remoteview;

/**
 * Kind 1 tiles: the tile's pixels row by row, two bytes each, little-endian RGB555 (bits 14-10
 * red, 9-5 green, 4-0 blue). decode fills the work buffer, finish widens the channels to 8 bits.
 */
public class TileProcessor {
    private int[] target;
    private int count;

    public void decode(int[] work, int type, int length, byte[] data, int x, int y) {
        target = work;
        count = Math.min(length / 2, work.length);
        for (int i = 0; i < count; i++)
            work[i] = (data[2 * i] & 0xff) | ((data[2 * i + 1] & 0x7f) << 8);
    }

    public void finish() {
        for (int i = 0; i < count; i++) {
            int p = target[i];
            int r = (p >> 10) & 31, g = (p >> 5) & 31, b = p & 31;
            target[i] = ((r << 3 | r >> 2) << 16) | ((g << 3 | g >> 2) << 8) | (b << 3 | b >> 2);
        }
        count = 0;
    }
}
