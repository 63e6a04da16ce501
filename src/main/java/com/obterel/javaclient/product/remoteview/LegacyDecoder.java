package com.obterel.javaclient.product.remoteview;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * Kind 4 video. A frame is a JPEG image of the whole screen, encoded by the device at the quality
 * that start video asks for. A block is 16x16 pixels of R G B bytes, row by row.
 */
public class LegacyDecoder {
    public int width;
    public int height;
    int mode;
    int quality = 75;
    final VideoStreamHandler handler;
    private final int[] block = new int[256];

    public LegacyDecoder(VideoStreamHandler handler) {
        this.handler = handler;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /** Returns 0, or 1001 when the frame cannot be decoded. */
    public int decodeFrame(byte[] data, int width, int height, WritableRaster raster) {
        return decodeImage(new ByteArrayInputStream(data), width, height, raster);
    }

    int decodeImage(ByteArrayInputStream in, int width, int height, WritableRaster raster) {
        try {
            BufferedImage image = ImageIO.read(in);
            if (image == null)
                return 1001;
            int w = Math.min(Math.min(width, image.getWidth()), raster.getWidth());
            int h = Math.min(Math.min(height, image.getHeight()), raster.getHeight());
            raster.setDataElements(0, 0, w, h, image.getRGB(0, 0, w, h, null, 0, w));
            return 0;
        } catch (Exception e) {
            return 1001;
        }
    }

    public void decodeBlock(int blockX, int blockY, byte[] data, int length, WritableRaster raster) {
        int x = blockX << 4, y = blockY << 4;
        int w = Math.min(16, raster.getWidth() - x), h = Math.min(16, raster.getHeight() - y);
        if (length < 768 || w <= 0 || h <= 0)
            return;
        for (int i = 0; i < 256; i++)
            block[i] = ((data[3 * i] & 0xff) << 16) | ((data[3 * i + 1] & 0xff) << 8) | (data[3 * i + 2] & 0xff);
        int[] rows = new int[w * h];
        for (int row = 0; row < h; row++)
            System.arraycopy(block, row * 16, rows, row * w, w);
        raster.setDataElements(x, y, w, h, rows);
    }
}
