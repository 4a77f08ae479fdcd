package com.zenlabex.neoface.watch.camera.http;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;

import java.io.IOException;

/**
 * Turns NV21 preview frames: a Y plane of width*height bytes, then a plane of interleaved V,U
 * pairs, one pair per 2x2 block of pixels.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * Rotates the frame clockwise by rotation degrees (0, 90, 180 or 270), then mirrors the result
     * horizontally when flipHorizontal is set. Any other angle throws, leaving the frame as it was.
     */
    public static YuvImage createFromNV21(byte[] data, int width, int height, int rotation, boolean flipHorizontal) throws IOException {
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            throw new IOException("Unsupported rotation " + rotation);
        }
        byte[] result = new byte[width * height * 3 / 2];
        copyPlane(data, 0, result, 0, width, height, 1, rotation, flipHorizontal);
        copyPlane(data, width * height, result, width * height, width / 2, height / 2, 2, rotation, flipHorizontal);

        boolean swap = rotation == 90 || rotation == 270;
        return new YuvImage(result, ImageFormat.NV21, swap ? height : width, swap ? width : height, null);
    }

    /**
     * Fills every target cell from the source cell that the rotation and mirror bring there; a cell
     * is pixelSize bytes.
     */
    private static void copyPlane(byte[] src, int srcOffset, byte[] dst, int dstOffset,
                                  int width, int height, int pixelSize, int rotation, boolean flip) {
        boolean swap = rotation == 90 || rotation == 270;
        int newWidth = swap ? height : width;
        int newHeight = swap ? width : height;
        int target = dstOffset;
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                int rx = flip ? newWidth - 1 - x : x;
                int sx;
                int sy;
                if (rotation == 90) {
                    sx = y;
                    sy = height - 1 - rx;
                } else if (rotation == 180) {
                    sx = width - 1 - rx;
                    sy = height - 1 - y;
                } else if (rotation == 270) {
                    sx = width - 1 - y;
                    sy = rx;
                } else {
                    sx = rx;
                    sy = y;
                }
                int source = srcOffset + (sy * width + sx) * pixelSize;
                for (int i = 0; i < pixelSize; i++) {
                    dst[target++] = src[source + i];
                }
            }
        }
    }
}
