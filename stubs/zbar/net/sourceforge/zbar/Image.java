// Stand-in for ZBar's Java binding (net.sourceforge.zbar), whose native library is built for Android
// only. It holds a picture as ARGB pixels ("RGB4") or as 8-bit grey ("Y800"), the two formats the
// SDK uses.
package net.sourceforge.zbar;

public class Image
{
    final int width;
    final int height;
    int[] pixels;
    byte[] grey;

    public Image(int width, int height, String format)
    {
        this.width = width;
        this.height = height;
    }

    /** Takes ARGB pixels, row by row. */
    public void setData(int[] data)
    {
        pixels = data;
    }

    /** Converts RGB4 pixels to Y800 grey (ITU-R BT.601 luma); another target format gives null. */
    public Image convert(String format)
    {
        if (!"Y800".equals(format))
        {
            return null;
        }
        Image image = new Image(width, height, format);
        image.grey = new byte[width * height];
        for (int i = 0; i < image.grey.length; i++)
        {
            int p = pixels[i];
            int luma = (77 * ((p >> 16) & 0xff) + 150 * ((p >> 8) & 0xff) + 29 * (p & 0xff)) >> 8;
            image.grey[i] = (byte) luma;
        }
        return image;
    }
}
