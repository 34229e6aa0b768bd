// Fills a gap of Robolectric, which does not implement YuvImage.compressToJpeg (it returns false
// and writes nothing): this shadow turns an NV21 frame into a JPEG with javax.imageio, so camera
// frames reach recognition as the pictures they hold. Named in robolectric.properties.
package shadows;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class ShadowYuvImage
{
    @RealObject
    private YuvImage real;

    /** NV21: the Y plane, then V and U interleaved for each 2x2 block; full-range (JFIF) YCbCr. */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream)
    {
        byte[] data = real.getYuvData();
        int[] strides = real.getStrides();
        int chroma = strides[0] * real.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++)
        {
            for (int x = rectangle.left; x < rectangle.right; x++)
            {
                int luma = data[y * strides[0] + x] & 0xff;
                int vu = chroma + (y / 2) * strides[1] + (x & ~1);
                int v = (data[vu] & 0xff) - 128;
                int u = (data[vu + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v);
                int g = clamp(luma - 0.344136 * u - 0.714136 * v);
                int b = clamp(luma + 1.772 * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        try
        {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            ImageOutputStream out = ImageIO.createImageOutputStream(stream);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            out.flush();
            writer.dispose();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private static int clamp(double value)
    {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
