/*
 * Copies a Bitmap's raw pixels into a new byte array sized row bytes times height, in the bitmap's
 * own pixel format.
 */
package co.solnero.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

class ImageProcessing
{
    static byte[] bitmapToByteArray(Bitmap image)
    {
        ByteBuffer bytebuffer = ByteBuffer.allocate(image.getRowBytes() * image.getHeight());
        image.copyPixelsToBuffer(bytebuffer);
        return bytebuffer.array();
    }
}
