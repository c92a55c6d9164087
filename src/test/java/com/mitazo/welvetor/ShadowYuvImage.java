/*
 * Stands in for YuvImage.compressToJpeg in tests. It copies only the luma bytes of the requested
 * rectangle into a grey image and writes that with ImageIO as JPEG, ignoring quality and the
 * chroma data. An IOException from the write gives false.
 */
package com.mitazo.welvetor;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** The device's JPEG encoder, which Robolectric's graphics leave out: the Y plane as a grey JPEG. */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_BYTE_GRAY);
        byte[] yuv = real.getYuvData();
        for (int y = 0; y < rectangle.height(); y++) {
            for (int x = 0; x < rectangle.width(); x++) {
                // The Y plane holds one byte per pixel, row by row across the full image width.
                // For example, with width 640 and a rectangle at left 10, top 2, pixel (0,0) reads
                // byte 2·640+10 = 1290. The & 0xFF turns the signed byte into a value from 0 to
                // 255.
                int luma = yuv[(rectangle.top + y) * real.getWidth() + rectangle.left + x] & 0xFF;
                image.getRaster().setSample(x, y, 0, luma);
            }
        }
        try {
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }
}
