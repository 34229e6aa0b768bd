/*
 * Bridges to a native matching library through JNI. The static block reads /proc/cpuinfo when the
 * class loads and picks the NEON build on ARMv7 with neon, or the generic build otherwise.
 */
package co.solnero.sdk;

import java.io.IOException;
import java.io.InputStream;

public class Matcher
{
    static
    {
        // check the CPU features for NEON support
        Boolean   support_neon = false;
        try
        {
            String[] args = { "/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder processBuilder = new ProcessBuilder(args);
            Process proc = processBuilder.start();
            InputStream in = proc.getInputStream();

            byte[] res = new byte[1024];
            int count;
            while ((count = in.read(res)) != -1)
            {
                String s = new String(res, 0, count);
                // Only the first 1 KB chunk that contains "Features" is checked for "neon".
                if (s.contains("Features"))
                {
                    support_neon = s.contains("neon");
                    break;
                }
            }
            in.close();
        }
        catch (IOException ex){ex.printStackTrace();}

        if (System.getProperty("os.arch").contains("armv7") && support_neon)
        {
            System.loadLibrary("matcher_neon");
        }
        else
        {
            System.loadLibrary("matcher");
        }
    }
    
    /**
     * Each native declaration must match a symbol exported by the loaded library, or calling it
     * throws UnsatisfiedLinkError.
     */
    native void recognize(byte[] image_rgb, int image_width, int image_height, int image_format);
    native int checkMatched();
    native int checkSimilar();
            
    native void setTagDir(String tag, String data);
    native int loadData();

    native String[] getNames();
    native int getTotalImages();
    native void resetSimilarity();

    native boolean applyPatch();

    native void startProfiling();
    native void stopProfiling();
}
