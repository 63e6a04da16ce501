package com.obterel.javaclient.product.remoteview;

import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;

/**
 * Kind 4 video when feature 2019 is on: the same frames and blocks as LegacyDecoder, with the
 * frame's length given.
 */
public class StreamDecoder extends LegacyDecoder {
    public StreamDecoder(VideoStreamHandler handler) {
        super(handler);
    }

    public void setQuality(int quality, int level) {
        setQuality(quality);
    }

    public int decodeFrame(byte[] data, int width, int height, int length, WritableRaster raster) {
        if (length <= 0)
            return 1001;
        return decodeImage(new ByteArrayInputStream(data, 0, length), width, height, raster);
    }

    public void decodeBlock(int blockMode, int blockX, int blockY, byte[] data, int length, WritableRaster raster) {
        decodeBlock(blockX, blockY, data, length, raster);
    }
}
