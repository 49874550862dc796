// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It holds only what the game calls, drawn through a MIDP RGB image (MicroEmulator's drawRGB
// neither clips nor blends).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private static final int FLIP_HORIZONTAL = 0x2000;
    private static final int FLIP_VERTICAL = 0x4000;
    private static final int ROTATE_90 = 90;
    private static final int ROTATE_180 = 180;
    private static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws width x height pixels of format 444 (RGB, opaque) or 4444 (ARGB) at (x, y). The
     * flips in manipulation are applied first, then its rotation, counter-clockwise; (x, y) is
     * the top-left corner of the result.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        if (format != TYPE_USHORT_444_RGB && format != TYPE_USHORT_4444_ARGB) {
            throw new IllegalArgumentException("format " + format);
        }
        boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        if (rotation != 0 && rotation != ROTATE_90 && rotation != ROTATE_180 && rotation != ROTATE_270) {
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
        int outWidth = turned ? height : width;
        int outHeight = turned ? width : height;
        int[] argb = new int[width * height];
        for (int outY = 0; outY < outHeight; outY++) {
            for (int outX = 0; outX < outWidth; outX++) {
                // The source pixel (sx, sy) of the flipped image that rotation brings here.
                int sx, sy;
                if (rotation == ROTATE_90) {
                    sx = width - 1 - outY;
                    sy = outX;
                } else if (rotation == ROTATE_180) {
                    sx = width - 1 - outX;
                    sy = height - 1 - outY;
                } else if (rotation == ROTATE_270) {
                    sx = outY;
                    sy = height - 1 - outX;
                } else {
                    sx = outX;
                    sy = outY;
                }
                if (flipX) {
                    sx = width - 1 - sx;
                }
                if (flipY) {
                    sy = height - 1 - sy;
                }
                int pixel = pixels[offset + sy * scanlength + sx] & 0xffff;
                int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? (pixel >> 12) & 15 : 15;
                argb[outY * outWidth + outX] = (alpha * 17) << 24 | ((pixel >> 8) & 15) * 17 << 16
                        | ((pixel >> 4) & 15) * 17 << 8 | (pixel & 15) * 17;
            }
        }
        Image image = Image.createRGBImage(argb, outWidth, outHeight, transparency);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
