package com.obterel.javaclient;

import java.awt.Image;

/**
 * An image the device sent once and draws by id: type 0 is raw or palette RGB pixels with an
 * optional key colour, types 1 and 2 are encoded images.
 */
public class CachedImage {
    int type;
    int id;
    int width;
    int height;
    Image image;
    byte[] pixels;
    boolean transparent;
    int keyRed, keyGreen, keyBlue;
}
