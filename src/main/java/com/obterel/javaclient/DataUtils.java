package com.obterel.javaclient;

import java.awt.image.WritableRaster;
import java.nio.charset.StandardCharsets;

/** Pixel block access for the decoders and the little-endian fields of device messages. */
public class DataUtils {
    /** Reads a block of RGB pixels, one int 0xRRGGBB each, row by row. */
    public static void readPixels(WritableRaster raster, int x, int y, int width, int height, int[] pixels) {
        raster.getDataElements(x, y, width, height, pixels);
    }

    public static void writePixels(WritableRaster raster, int x, int y, int width, int height, int[] pixels) {
        raster.setDataElements(x, y, width, height, pixels);
    }

    /** Fills from length up to the next multiple of blockSize with fill, within the buffer. */
    public static void prepareFrame(byte[] buffer, int length, int blockSize, int fill) {
        int end = Math.min(buffer.length, (length + blockSize - 1) / blockSize * blockSize);
        for (int i = Math.max(length, 0); i < end; i++)
            buffer[i] = (byte) fill;
    }

    public static int readInt(byte[] buffer, int offset) {
        return Dialogs.getInt(buffer, offset);
    }

    /** Text of length bytes in UTF-8; a trailing zero ends it. */
    public static String readString(byte[] buffer, int offset, int length) {
        int end = offset;
        while (end < offset + length && buffer[end] != 0)
            end++;
        return new String(buffer, offset, end - offset, StandardCharsets.UTF_8);
    }
}
